/*
 * Click handler that toggles whether a home-widget category is liked. Each click logs an analytics
 * event, greys the background image and blocks further clicks. Logged-in users get a server add or
 * remove request whose callbacks restore the image, update the model's selected flag and unblock.
 * Logged-out users toggle the flag locally and save it to a private SharedPreferences file.
 */
package com.etsy.alittle.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.error.ApiError;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.HomeService;
import com.etsy.alittle.android.ui.animation.BounceDisappearAnimation;
import com.etsy.alittlemarket.android.R;

import java.util.Collections;

import roboguice.RoboGuice;

public class OnLikeCategoryClickListener extends TrackingOnClickListener
{
    private static final String TAG = OnLikeCategoryClickListener.class.getSimpleName();

    /**
     * One animation instance per listener, reused for every bounce this listener starts.
     */
    private BounceDisappearAnimation anim = new BounceDisappearAnimation();
	private Context mContext;
    private Fragment mFragment;
    private ImageView mBackgroundImage;
    /**
     * Set at the start of a click and cleared on every completion path, including both error
     * callbacks, so overlapping requests cannot start.
     */
    private boolean mBlockFavorite;
    private ViewGroup mBtnLike;
    private Widget.Template.AdditionalContent.Category mModel;
    private boolean mFromThumbnail;
	/**
	 * The preferences file name comes from a string resource; each entry maps a category id to its
	 * liked flag.
	 */
	private SharedPreferences mSharedLikedCategories;

    public OnLikeCategoryClickListener(Context context, Fragment fragment, Widget.Template.AdditionalContent.Category model, ViewGroup btnLike, ImageView backgroundImage, boolean fromThumbnail) {
        mContext = context;
    	mFragment = fragment;
        mModel = model;
        mBtnLike = btnLike;
        mBackgroundImage = backgroundImage;
        mFromThumbnail = fromThumbnail;

		mSharedLikedCategories = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs_liked_categories), Context.MODE_PRIVATE);

        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewClick(final View view) {
    	if (!mBlockFavorite) {
			mBlockFavorite = true;
			// The name uses the state before toggling: an unselected category logs "unlike", a
			// selected one "like". A thumbnail source appends "_from_vignette", so a selected
			// category tapped from a thumbnail logs "like_from_vignette".
			String event = (!mModel.isSelected() ? "unlike" : "like") + (mFromThumbnail ? "_from_vignette" : "");
			AnalyticsService.sendEvent(AnalyticsService.Category.CATEGORY, event, AnalyticsService.Gesture.TAP);
    		setDisabledFav(true);

			if (AccountService.userIsLogged()) {
				if (!mModel.isSelected()) {
					// The add request sends a one-element list holding just this category's id.
					HomeService.addCategories(Collections.singletonList(mModel.getId()), new DAOCallback<Widget.Template.AdditionalContent.CategoryItems>() {
						@Override
						public Fragment getSourceFragment() {
							return mFragment;
						}

						@Override
						public Request.Priority getRequestPriority() {
							return Request.Priority.IMMEDIATE;
						}

						@Override
						public void onResponse(Widget.Template.AdditionalContent.CategoryItems response) {
							anim.startBounceAnimation(mBtnLike, false);
							setDisabledFav(false);
							mModel.setSelected(true);
							mBlockFavorite = false;
						}

						@Override
						public void onAPIError(ApiException error) {
							setDisabledFav(false);

							// An already-in-favorites error is handled like success: the button
							// bounces and the model is marked selected.
							if (error.getError() == ApiError.SELLER_ALREADY_IN_FAVORITES) {
								anim.startBounceAnimation(mBtnLike, false);
								mModel.setSelected(true);
							}

							mBlockFavorite = false;
						}

						// A network failure leaves the selected flag unchanged and only restores
						// the image and unblocks.
						@Override
						public void onRequestError(VolleyError error) {
							setDisabledFav(false);
							mBlockFavorite = false;
						}
					});
				} else {
					HomeService.removeCategories(Collections.singletonList(mModel.getId()), new DAOCallback<Widget.Template.AdditionalContent.CategoryItems>() {
						@Override
						public Fragment getSourceFragment() {
							return mFragment;
						}

						@Override
						public Request.Priority getRequestPriority() {
							return Request.Priority.IMMEDIATE;
						}

						@Override
						public void onResponse(Widget.Template.AdditionalContent.CategoryItems response) {
							// The bounce flag is true for removal and false for adding, matching
							// the logged-out branch, which passes the pre-toggle selected state.
							anim.startBounceAnimation(mBtnLike, true);
							setDisabledFav(false);
							mModel.setSelected(false);
							mBlockFavorite = false;
						}

						@Override
						public void onAPIError(ApiException error) {
							setDisabledFav(false);
							mBlockFavorite = false;
						}

						@Override
						public void onRequestError(VolleyError error) {
							setDisabledFav(false);
							mBlockFavorite = false;
						}
					});
				}
			}
			// not logged in: store the category's liked state in the shared preference file
			else {
				// The bounce starts with the pre-toggle state: true when the category was liked
				// and is being unliked.
				anim.startBounceAnimation(mBtnLike, mModel.isSelected());

				if (!mModel.isSelected()) {
					setDisabledFav(false);
					mModel.setSelected(true);
					mBlockFavorite = false;
				} else {
					setDisabledFav(false);
					mModel.setSelected(false);
					mBlockFavorite = false;
				}
				// Runs after the toggle, so it stores the new state under the category id as a
				// string, e.g. id 12 now liked stores "12" → true.
				mSharedLikedCategories.edit().putBoolean(String.valueOf(mModel.getId()), mModel.isSelected()).apply();
			}
		}
    }

    /**
     * Greys the background image with a multiplied light grey filter or clears the filter. It uses
     * the stored context, not the fragment's.
     */
    private void setDisabledFav(boolean isDisabled) {
    	if (isDisabled) {
    		mBackgroundImage.setColorFilter(ContextCompat.getColor(mContext, R.color.alittle_gray_lighter_plus), PorterDuff.Mode.MULTIPLY);
    	} else {
    		mBackgroundImage.clearColorFilter();
    	}
    }
}
