/*
 * Click handler for a product's add-to-cart image button. A click on an available, unblocked
 * product bounces the button, greys it, logs analytics and sends an add-to-cart request. A
 * successful response swaps in the added icon, refreshes counters and may show a go-to-cart
 * dialog. After one second it unblocks the button and restores the empty icon. Errors only restore
 * the button.
 */
package com.etsy.alittle.android.listener;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractDrawerActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.product.AddToCartDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.ui.animation.BounceAnimation;
import com.etsy.alittlemarket.android.R;

import roboguice.RoboGuice;

public class OnAddCartProductClickListener extends TrackingOnClickListener
{
    private static final String TAG = OnAddCartProductClickListener.class.getSimpleName();

    private Fragment mFragment;
    private ImageView mButton;
    /**
     * True from the start of a request until one second after success, or until an error, so
     * repeated taps are ignored.
     */
    private boolean mIsBlocked;
    private Product mModel;
    private AddToCartDialogFragment mAddToCartDialog;

    public OnAddCartProductClickListener(Fragment fragment, Product model, ImageView button) {
        mFragment = fragment;
        mModel = model;
        mButton = button;
        
        // An unavailable product starts greyed, and onViewClick ignores its clicks.
        if (!mModel.isAvailable()) {
        	setDisabled(true);
        }

        // Created once per listener, so every successful add shows this same dialog instance.
        mAddToCartDialog = new AddToCartDialogFragment();

        // Injection runs after the fields are set, using the fragment's context.
        RoboGuice.getInjector(fragment.getContext()).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewClick(final View v)
    {
    	if (!mIsBlocked && mModel.isAvailable()) {
	    	// The callback is built and then invoked immediately, so the whole flow runs
	    	// synchronously on click.
	    	OnFinishListener callback = new OnFinishListener()
	    	{
				@Override
				public void onFinish()
				{
					BounceAnimation.startBounceAnimation(v);

					// Blocked before the request is sent so a second tap during the network call
					// does nothing.
					mIsBlocked = true;
					AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT,
							"add_to_cart_from_favorites", AnalyticsService.Gesture.TAP);
					setDisabled(true);

					CartService.addToCart(mModel, new DAOCallback<Carts>()
					{
						@Override
						public Fragment getSourceFragment(){return mFragment;}

						@Override
						public Request.Priority getRequestPriority(){return Request.Priority.IMMEDIATE;}

						@Override
						public void onResponse(Carts carts)
						{
							setDisabled(false);

							FragmentActivity activity = mFragment.getActivity();
							// Counters are refreshed only when the fragment is still attached to a
							// drawer activity.
							if (activity != null && activity instanceof AbstractDrawerActivity) {
								LocalBroadcastService.sendCounters(activity, true);
							}

							AnalyticsService.sendAddToCartEvent(mModel);

							BranchService.logEvent("Add to Cart");

							// mIsBlocked is still true here, so the button shows ic_add_cart.
							updateDrawable();

							// new Handler() binds to the looper of the thread running onResponse.
							// One second later it unblocks the button, restores ic_empty_add_cart
							// and bounces again.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mIsBlocked = false;
									updateDrawable();
									BounceAnimation.startBounceAnimation(v);
								}
							}, 1000);

							if (ConfigService.isFeatureEnabled("GoToCartFromProductDialog")) {
								mAddToCartDialog.show(mFragment.getChildFragmentManager(), TAG + "." + AddToCartDialogFragment.TAG);
							}
						}

						@Override
						public void onAPIError(ApiException error)
						{
							// On either error path, the icon is not changed because updateDrawable
							// was never called.
							setDisabled(false);
							mIsBlocked = false;
						}

						@Override
						public void onRequestError(VolleyError error)
						{
							setDisabled(false);
							mIsBlocked = false;
						}
					});
				}
	    	};

	    	callback.onFinish();
    	}
    }

    /**
     * Greying multiplies the image with a light grey color, and clearing removes any filter.
     */
    private void setDisabled(boolean isDisabled) {
    	if (isDisabled) {
    		mButton.setColorFilter(ContextCompat.getColor(mFragment.getContext(), R.color.alittle_gray_lighter_plus), PorterDuff.Mode.MULTIPLY);
    	} else {
    		mButton.clearColorFilter();
    	}
    }

    private void updateDrawable() {
    	mButton.setImageDrawable(ResourcesCompat.getDrawable(AppInstance.getContext().getResources(),
		mIsBlocked ? R.drawable.ic_add_cart : R.drawable.ic_empty_add_cart, null));
    }
}
