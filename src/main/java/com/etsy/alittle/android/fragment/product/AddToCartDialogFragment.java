/*
 * Two-button dialog built from the dialog_add_to_cart layout. One button opens the cart through
 * the app's navigator; the other only closes the dialog. Both dismiss first and then log a tap
 * event in the cart category with a distinct action name, so the two choices can be told apart in
 * analytics.
 */
package com.etsy.alittle.android.fragment.product;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class AddToCartDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = AddToCartDialogFragment.class.getSimpleName();

    @InjectView(R.id.continue_shopping)
    private TextView mContinueShoppingButton;

    @InjectView(R.id.go_to_cart)
    private TextView mGoToCartButton;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_add_to_cart;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached after super.onViewCreated, because RoboGuice injects the two
        // button fields during that call.
        setContentActions();
    }

    private void setContentActions() {
        CompatUtil.setOnClickListener(mGoToCartButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {

                // dismissAllowingStateLoss still closes the dialog if the activity has already
                // saved its state, where a plain dismiss would throw. Navigation to the internal
                // cart route follows the dismissal.
                dismissAllowingStateLoss();

                Navigator.navigate(
                        getContext(),
                        "alm:///cart"
                );
                AnalyticsService.sendEvent(
                        AnalyticsService.Category.CART,"go_to_cart_from_product_add_to_cart_dialog",
                        AnalyticsService.Gesture.TAP);
            }
        });

        CompatUtil.setOnClickListener(mContinueShoppingButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {

                // Continue shopping does not navigate; the user stays on the screen underneath.
                dismissAllowingStateLoss();

                AnalyticsService.sendEvent(
                        AnalyticsService.Category.CART,"continue_shopping_from_product_add_to_cart_dialog",
                        AnalyticsService.Gesture.TAP);
            }
        });
    }
}
