package com.etsy.alittle.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.cart.CartOrderFragment;
import com.etsy.alittle.android.fragment.cart.CartPaymentFragment;
import com.etsy.alittle.android.fragment.cart.CartRecapFragment;
import com.etsy.alittle.android.fragment.cart.CartThankFragment;
import com.etsy.alittle.android.ui.view.NoSwipeViewPager;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The checkout steps as pages: recap (0), order (1), payment (2), thank you (3). The pages change
 * only through the select methods, and each becomes visible through setUserVisibleHint.
 */
@ContentView(R.layout.activity_cart)
@DeepLink({"alm:///cart", "alm://cart"})
public class CartActivity extends TrackingAbstractBaseActivity {
    @InjectView(R.id.cart_pager)
    private NoSwipeViewPager mPager;
    private CartRecapFragment mRecap;
    private CartOrderFragment mOrder;
    private CartPaymentFragment mPayment;
    private CartThankFragment mThank;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Fragment[] pages = {mRecap = new CartRecapFragment(), mOrder = new CartOrderFragment(),
                mPayment = new CartPaymentFragment(), mThank = new CartThankFragment()};
        // Every page is kept: a recreated list page would reattach its layout manager.
        mPager.setOffscreenPageLimit(pages.length - 1);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }

    protected String getScreenName() {
        return "cart";
    }

    public void handleDeeplink() {
    }

    // Back from the address list, the order page shows the address picked there.
    protected void onResume() {
        super.onResume();
        if (mPager.getCurrentItem() == 1) {
            mOrder.loadData();
        }
    }

    // The order page shows the cart as it is now, so it is loaded each time it opens.
    public void selectOrderPage() {
        mPager.setCurrentItem(1, false);
        mOrder.loadData();
    }

    public void selectOrderPageWithError(String financingEligibilityThreshold) {
        selectOrderPage();
        mOrder.showErrorDialog(financingEligibilityThreshold);
    }

    // The page is shown first: a payment fragment created by the pager resets its data in onCreate.
    public void selectPaymentPage(String url, int orderContainerId, List<Product> products) {
        mPager.setCurrentItem(2, false);
        mPayment.setData(url, orderContainerId, products);
        mPayment.loadData();
        mPayment.sendCheckoutEvent();
    }

    public void selectThankPage(int orderContainerId, boolean isRedirect) {
        mPager.setCurrentItem(3, false);
        mThank.setData(orderContainerId, isRedirect);
        mThank.loadData();
    }

    // Back steps from the order page to the recap and asks before leaving the payment page.
    public void onBackPressed() {
        switch (mPager.getCurrentItem()) {
            case 1:
                mPager.setCurrentItem(0, false);
                mRecap.loadData();
                break;
            case 2:
                mPayment.actionOnBack();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    // The payment method screen is started from the activity, so its result (code 44) is passed on.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44) {
            mOrder.onActivityResult(requestCode, resultCode, data);
        }
    }
}
