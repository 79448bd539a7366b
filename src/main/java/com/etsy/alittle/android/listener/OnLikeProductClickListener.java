/*
 * Toggles the current user's favorite flag on a product when a heart ImageView is tapped, and
 * keeps the icon, the model and LocalBroadcastService in step. The constructor syncs the model's
 * flag with LocalBroadcastService and draws the icon. A click goes through the activity's login
 * check, and that check's callback greys the button and sends an add or remove request whose
 * DAOCallback restores the button. mBlockFavorite is set while a request is pending, so further
 * taps are ignored.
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
import com.etsy.alittle.android.entity.product.Product;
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

public class OnLikeProductClickListener extends TrackingOnClickListener {

    private static final String TAG = OnLikeProductClickListener.class.getSimpleName();

    private Product mModel;
    private ImageView mBtnLike;
    private Fragment mFragment;
    /**
     * True from the moment a request is sent until one of its replies arrives while the fragment
     * is added; while it is true, onViewClick does nothing.
     */
    private boolean mBlockFavorite;
    private String mEventFrom;

    /**
     * The fragment must be an AbstractBaseFragment, and for clicks its activity must be an
     * AbstractBaseActivity, or the casts throw. With a null button nothing is synced or drawn, and
     * every click is ignored.
     */
    public OnLikeProductClickListener(Fragment fragment, Product model, ImageView btnLike, String eventFrom) {
        mFragment = fragment;
        mModel = model;
        mBtnLike = btnLike;
        mEventFrom = eventFrom;
        if (mBtnLike != null) {
            // When the fragment reads values from local broadcasts, the stored flag for this
            // product id replaces the model's flag, with the model's own flag as the fallback;
            // otherwise the model's flag is handed to the service instead.
            if (((AbstractBaseFragment)fragment).isValuesFromLocalBroadcast())
                mModel.setFavorite(LocalBroadcastService.getProductFavorite(mModel.getId(), mModel.isFavorite()));
            else
                LocalBroadcastService.setProductFavoriteIfAny(mModel.getId(), mModel.isFavorite());
            setButtonFav(model.isFavorite());
        }
    }

    @Override
    public void onViewClick(final View v) {
        if (mBtnLike != null && !mBlockFavorite) {
            OnFinishListener callback = new OnFinishListener() {
                @Override
                public void onFinish() {
                    BounceAnimation.startBounceAnimation(v);
                    mBlockFavorite = true;
                    // The flag still holds the state before the toggle, so a product not yet liked
                    // with eventFrom "feed" gives "like.feed", and a blank eventFrom gives just
                    // "like".
                    String eventName = (mModel.isFavorite() ? "unlike" : "like") + (!StringUtil.isNullOrBlank(mEventFrom) ? "." + mEventFrom : "");
                    AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, eventName, AnalyticsService.Gesture.TAP);
                    // Greys the icon until a reply arrives.
                    setDisabledFav(true);
                    if (!mModel.isFavorite())
                        FavoriteService.addProductToFavorites(mModel.getId(), getCallback(true));
                    else
                        FavoriteService.removeProductFromFavorites(mModel.getId(), getCallback(false));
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
                // Replies are ignored while the fragment is not added, so the button, the model
                // and mBlockFavorite then stay as they were.
                if (mFragment.isAdded()) {
                    setDisabledFav(false);
                    setButtonFav(setToFavorite);
                    mModel.setFavorite(setToFavorite);
                    // The model is updated before the broadcast, so the shared state and this
                    // listener's model agree.
                    LocalBroadcastService.sendFavoriteProduct(mFragment.getContext(), mModel.getId(), setToFavorite);
                    mBlockFavorite = false;
                }
            }

            @Override
            public void onAPIError(ApiException error) {
                if (mFragment.isAdded()) {
                    setDisabledFav(false);
                    // An "already in favorites" error means the server already holds the target
                    // state, so the model and the icon take that state.
                    if (error.getError() == ApiError.PRODUCT_ALREADY_IN_FAVORITES) {
                        mModel.setFavorite(setToFavorite);
                        setButtonFav(setToFavorite);
                    }
                    mBlockFavorite = false;
                }
            }

            @Override
            public void onRequestError(VolleyError error) {
                if (mFragment.isAdded()) {
                    // A network failure leaves the model and the icon on the old state; only the
                    // grey filter and the block are lifted.
                    setDisabledFav(false);
                    mBlockFavorite = false;
                }
            }
        };
    }

    /**
     * A grey MULTIPLY filter dims the icon while a request is pending; clearing the filter
     * restores the drawable's own colors.
     */
    private void setDisabledFav(boolean isDisabled) {
        if (isDisabled) {
            mBtnLike.setColorFilter(ContextCompat.getColor(mFragment.getContext(),
                    R.color.alittle_gray_lighter_plus),
                PorterDuff.Mode.MULTIPLY);
        } else {
            mBtnLike.clearColorFilter();
        }
    }

    /**
     * Change image of like button
     * @param isFavorite: whether the product is a favorite of the current user
     */
    private void setButtonFav(boolean isFavorite) {
        // The filled heart shows a favorite and the empty heart a non-favorite; no theme is passed
        // when loading the drawable.
        mBtnLike.setImageDrawable(ResourcesCompat.getDrawable(
            mFragment.getContext().getResources(),
            isFavorite ?
                R.drawable.ic_shadowed_heart :
                R.drawable.ic_empty_shadowed_heart,
            null
        ));
    }
}
