/*
 * Toggles the current user's favorite flag on a seller from a heart ImageView, much like the
 * product listener, but it also keeps the seller's admirer count and supports two icon styles.
 * Constructors fill the fields and call init, which syncs the flag with LocalBroadcastService,
 * draws the icon and runs RoboGuice member injection. A click passes through the activity's login
 * check, then dims the button and sends an add or remove request. The reply handler restores the
 * button, updates the model and broadcasts the new state, while mBlockFavorite ignores taps as
 * long as a request is pending.
 */
package com.etsy.alittle.android.listener;

import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiError;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractBaseFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.FavoriteService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.ui.animation.BounceAnimation;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.RoboGuice;

public class OnLikeSellerClickListener extends TrackingOnClickListener {

    private static final String TAG = OnLikeSellerClickListener.class.getSimpleName();

    /**
     * When true, shadowed heart drawables with a MULTIPLY grey filter are used; when false, the
     * action heart drawables are tinted with a single color.
     */
    private boolean mDefaultIcon;
    private User mModel;
    private ImageView mBtnLike;
    private Fragment mFragment;
    private boolean mBlockFavorite;
    private String mEventFrom;
    /**
     * Color resource used to tint a non-favorite icon in the tinted style; it is blue unless the
     * third constructor supplies another.
     */
    private int mBtnLikeBaseColorRes;

    /**
     * Leaves mDefaultIcon false, so the tinted action icons are used.
     */
    public OnLikeSellerClickListener(Fragment fragment, User model, ImageView btnLike, String eventFrom) {
        mFragment = fragment;
        mModel = model;
        mBtnLike = btnLike;
        mBtnLikeBaseColorRes = R.color.alittle_blue;
        mEventFrom = eventFrom;
        init();
    }

    /**
     * Use default heart icon
     */
    public OnLikeSellerClickListener(Fragment fragment, User model, ImageView btnLike, String eventFrom, boolean defaultIcon) {
        mDefaultIcon = defaultIcon;
        mFragment = fragment;
        mModel = model;
        mBtnLike = btnLike;
        mEventFrom = eventFrom;
        mBtnLikeBaseColorRes = R.color.alittle_blue;
        init();
    }

    /**
     * Tinted icon style with a caller-chosen base color for the non-favorite state.
     */
    public OnLikeSellerClickListener(Fragment fragment, User model, ImageView btnLike, int btnLikeBaseColorRes, String eventFrom) {
        mDefaultIcon = false;
        mFragment = fragment;
        mModel = model;
        mBtnLike = btnLike;
        mEventFrom = eventFrom;
        mBtnLikeBaseColorRes = btnLikeBaseColorRes;
        init();
    }

    /**
     * Must run after every field is set, because setButtonFav reads mDefaultIcon and
     * mBtnLikeBaseColorRes. With a null button nothing happens here, not even the injection, and
     * clicks are ignored.
     */
    private void init() {
        if (mBtnLike != null) {
            if(((AbstractBaseFragment)mFragment).isValuesFromLocalBroadcast())
                mModel.setFavorite(LocalBroadcastService.getSellerFavorite(mModel.getId(), mModel.isFavorite()));
            else
                LocalBroadcastService.setSellerFavoriteIfAny(mModel.getId(), mModel.isFavorite());
            setButtonFav(mModel.isFavorite());
            RoboGuice.getInjector(mFragment.getContext()).injectMembersWithoutViews(this);
        }
    }

    @Override
    public void onViewClick(View v) {
        if (mBtnLike != null && !mBlockFavorite) {
            OnFinishListener callback = new OnFinishListener() {
                @Override
                public void onFinish() {
                    BounceAnimation.startBounceAnimation(mBtnLike);
                    // Built from the state before the toggle, so a seller not yet liked with
                    // eventFrom "shop" gives "like.shop".
                    String eventName = (mModel.isFavorite() ? "unlike" : "like") + (!StringUtil.isNullOrBlank(mEventFrom) ? "." + mEventFrom : "");
                    AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, eventName, AnalyticsService.Gesture.TAP);

                    // Set before the request is sent, so a second tap while the request is pending
                    // is ignored.
                    mBlockFavorite = true;
                    setDisabledFav(true);
                    if (!mModel.isFavorite()) {
                        FavoriteService.addSellerToFavorites(mModel.getId(), getCallback(true));
                    } else {
                        FavoriteService.removeSellerFromFavorites(mModel.getId(), getCallback(false));
                    }
                }
            };
            ((AbstractBaseActivity) mFragment.getActivity()).checkAskLoginDialog(callback);
        }
    }

    @NonNull
    private DAOCallback<Empties> getCallback(final boolean setToFavorite) {
        return new DAOCallback<Empties>() {

            @Override
            public Fragment getSourceFragment() {
                return mFragment;
            }

            @Override
            public Request.Priority getRequestPriority() {
                return Request.Priority.IMMEDIATE;
            }

            @Override
            public void onResponse(Empties response) {
                if(mFragment.isAdded()) {
                    setDisabledFav(false);
                    // The count moves by one toward the new state, so 12 becomes 13 after an add
                    // and 11 after a remove; it changes only on success.
                    mModel.setNbAdmirators(
                        mModel.getNbAdmirators() + (setToFavorite ? 1 : -1));
                    mModel.setFavorite(setToFavorite);
                    LocalBroadcastService.sendFavoriteSeller(mFragment.getContext(), mModel.getId(), setToFavorite);
                    // In the tinted style this also replaces the tint set by setDisabledFav(false)
                    // above, which was picked from the favorite flag before it was updated.
                    setButtonFav(setToFavorite);
                    mBlockFavorite = false;
                }
            }

            @Override
            public void onAPIError(ApiException error) {
                if (mFragment.isAdded()) {
                    setDisabledFav(false);
                    // The server already holds the seller as a favorite, so the requested state is
                    // adopted without changing the admirer count; any other API error leaves the
                    // model and the icon unchanged.
                    if (error.getError() == ApiError.SELLER_ALREADY_IN_FAVORITES) {
                        mModel.setFavorite(setToFavorite);
                        setButtonFav(setToFavorite);
                    }
                    mBlockFavorite = false;
                }
            }

            @Override
            public void onRequestError(VolleyError error) {
                // A network failure keeps the old state; setDisabledFav(false) restores the tint
                // that matches the unchanged flag.
                if (mFragment.isAdded()) {
                    setDisabledFav(false);
                    mBlockFavorite = false;
                }
            }
        };
    }

    /**
     * Disable like button with grey color filter
     * @param isDisabled: boolean, is disabled like button while request process
     */
    private void setDisabledFav(boolean isDisabled) {
        // In the default style the grey is multiplied over the drawable; in the tinted style the
        // single-color filter replaces the tint, so re-enabling must pick the favorite color or
        // the base color again from the model.
        if (mDefaultIcon) {
            if (isDisabled) {
                mBtnLike.setColorFilter(ContextCompat.getColor(mFragment.getContext(), R.color.alittle_gray_lighter_plus),
                    PorterDuff.Mode.MULTIPLY);
            } else {
                mBtnLike.clearColorFilter();
            }
        } else {
            // setColorFilter with one color uses SRC_ATOP, so the icon takes exactly that color:
            // grey while a request is pending, colorMain when the model is a favorite, and the
            // base color otherwise.
            mBtnLike.setColorFilter(ContextCompat.getColor(mFragment.getContext(), isDisabled ? R.color.alittle_gray_lighter_plus : (mModel.isFavorite() ? R.color.colorMain : mBtnLikeBaseColorRes)));
        }
    }

    /**
     * Change image of like button
     * @param isFavorite: whether the seller is a favorite of the current user
     */
    private void setButtonFav(boolean isFavorite) {
        // The default style swaps only drawables; the tinted style also sets the tint, colorMain
        // for a favorite and the base color otherwise, so the icon's color follows isFavorite even
        // if a filter was set before.
        if (mDefaultIcon) {
            mBtnLike.setImageDrawable(ResourcesCompat.getDrawable(
                mFragment.getContext().getResources(),
                isFavorite ?
                    R.drawable.ic_shadowed_heart :
                    R.drawable.ic_empty_shadowed_heart,
                null
            ));
        } else {
            if (isFavorite) {
                mBtnLike.setImageDrawable(ResourcesCompat.getDrawable(
                    mFragment.getContext().getResources(),
                    R.drawable.ic_action_fav_full,
                    null
                ));
                mBtnLike.setColorFilter(ContextCompat.getColor(mFragment.getContext(), R.color.colorMain));
            } else {
                mBtnLike.setImageDrawable(ResourcesCompat.getDrawable(
                    mFragment.getContext().getResources(),
                    R.drawable.ic_action_fav,
                    null
                ));
                mBtnLike.setColorFilter(ContextCompat.getColor(mFragment.getContext(), mBtnLikeBaseColorRes));
            }
        }
    }
}
