/*
 * Hosts the payment step of the cart flow in a WebView. setData must run after onCreate and before
 * loadData so that the URL, order container id and product list are set. loadData loads the URL,
 * and every finished page has its path checked against success, cancel and error endpoints. Each
 * match sends an analytics event and moves CartActivity to the thank-you page or back to the order
 * page. Screen capture is blocked while the fragment is visible to the user, and back presses go
 * through a confirmation dialog.
 */
package com.etsy.alittle.android.fragment.cart;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.util.CartStepIndicatorUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.WebViewUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectView;

public class CartPaymentFragment extends AbstractLoadingFragment {
    private static final String TAG = CartPaymentFragment.class.getSimpleName();

    @InjectView(R.id.web_view)
    private WebView mWebView;
    private CartActivity mActivity;
    private MaterialDialog mExitDialog;
    private String mUrl;
    private int mOrderContainerId;
    private List<Product> mProductList;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called while the fragment is not attached to an activity, and then the
        // window flags are left alone.
        if (getActivity() != null) {
            // Block screenshots while the payment page is visible
            if (isVisibleToUser) {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                // Clearing the flag when hidden lets other pages in the same activity window be
                // captured again.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate resets these values to -1 and null, so a setData call made before onCreate is
        // lost.
        mUrl = null;
        mOrderContainerId = -1;
        mProductList = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's inflater is used instead of the one passed in. The base class field
        // mRootView is returned, not the result of super.
        super.onCreateView(getActivity().getLayoutInflater(),
                container, savedInstanceState);
        // The host must be a CartActivity; the exit dialog and the page handlers call into it.
        mActivity = (CartActivity) getActivity();
        return mRootView;
    }

    //////////////////////////////////
    ///  Callbacks implementations ///
    //////////////////////////////////
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cart_payment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks the third step (index 2) in the cart step indicator.
        CartStepIndicatorUtil.setSelection(view, 2);

        mViewToHide = mWebView;

        // Positive is "no" and only dismisses; negative is "yes" and leaves payment for the order
        // page.
        mExitDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.all_delete_general_dialog_title)
                .content(R.string.cart_exit_payment_dialog_content)
                .positiveText(R.string.all_no)
                .negativeText(R.string.all_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mActivity.selectOrderPage();
                        dialog.dismiss();
                    }
                })
                .build();

        WebViewUtil.initWebView(mWebView);
    }

    @Override
    public void loadData() {
        // The marker added here is removed in onPageFinished after every page, including pages
        // that match no endpoint.
        addMarker();

        // A new client replaces the previous one on each loadData call.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = null;
                // Uri.parse throws NullPointerException for a null url; catching it lets the
                // handler still remove the loading markers.
                try {
                    uri = Uri.parse(url);
                } catch (NullPointerException e) {
                    Logger.e(TAG, "Error parsing url");
                }

                if (uri != null && uri.getPath() != null) {
                    Logger.d(TAG, uri.getPath());
                    // Paths are matched by substring in the order success, cancel, error, and the
                    // first match wins. Pages matching none stay in the WebView.
                    if (uri.getPath().contains("/api/cart/payment/success")) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.CART, "payment_status_success", AnalyticsService.Gesture.NONE);
                        mActivity.selectThankPage(mOrderContainerId, false);
                    } else if (uri.getPath().contains("/api/cart/payment/cancel")) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.CART, "payment_status_cancel", AnalyticsService.Gesture.NONE);
                        mActivity.selectOrderPage();
                    } else if (uri.getPath().contains("/api/cart/payment/error")) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.CART, "payment_status_error", AnalyticsService.Gesture.NONE);
                        // The expiration query value is passed on as is and is null when the
                        // parameter is absent.
                        mActivity.selectOrderPageWithError(uri.getQueryParameter("expiration"));
                    }
                }

                // Both loader markers are cleared after every finished page, whatever the path.
                LoaderUtil.removeLoadingMarker(mWebView);

                removeMarker();
            }
        });

        // mUrl is still null here if setData was never called.
        mWebView.loadUrl(mUrl);
    }
    //////////////////////////////////////////
    /// End Callbacks view implementations ///
    //////////////////////////////////////////

    public void actionOnBack() {
        if (isAdded()) {
            mExitDialog.show();
        }
    }

    public void setData(String url, int orderContainerId, List<Product> productList) {
        mUrl = url;
        mOrderContainerId = orderContainerId;
        mProductList = productList;
    }

    /**
     * Sends checkout step 4 for the products given to setData, with null as the third argument.
     */
    public void sendCheckoutEvent() {
        AnalyticsService.sendCheckoutEvent(mProductList, 4, null);
    }
}
