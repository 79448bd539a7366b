/*
 * Product detail screen that adds size selection and an overview list to the shared product page.
 * setAddToCartBanner looks up the size controls, the add-to-cart button and the stock text inside
 * whichever banner is active, and fillForm relies on those views. When the product has sizes,
 * fillForm shows either the compact spinner or the large size row, depending on
 * mSpinnerWithAddToCartEnabled. Both spinners share one adapter. The hasSizeSelected flag, raised
 * by touches or taps, separates user choices from the automatic first selection. getOverviewValues
 * builds icon-to-text rows in display order.
 */
package com.etsy.alittle.android.fragment.product;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ProductFragment extends AbstractProductFragment {

    private Spinner mProductSizeSpinner;
    private Spinner mProductSizeSpinnerLarge;
    private ViewGroup vgSizeLayoutLarge;

    public static ProductFragment newInstance(final int productId) {
        final ProductFragment fragment = new ProductFragment();
        final Bundle args = new Bundle();
        args.putInt("product_id", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void fillForm() {
        super.fillForm();

        // With sizes, exactly one of the two size controls is visible. Without sizes, both are
        // hidden and setSize is skipped, so setSize always gets a non-empty list when called from
        // here.
        if (product.getAvailableDisplaySizes() != null && !product.getAvailableDisplaySizes().isEmpty()) {
            vgSizeLayoutLarge.setVisibility(mSpinnerWithAddToCartEnabled ? View.GONE : View.VISIBLE);
            mProductSizeSpinner.setVisibility(mSpinnerWithAddToCartEnabled ? View.VISIBLE : View.GONE);
            setSize();
        } else {
            vgSizeLayoutLarge.setVisibility(View.GONE);
            mProductSizeSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setAddToCartBanner() {
        super.setAddToCartBanner();

        // Views are looked up in the sticky banner when it is enabled, otherwise in the banner
        // inside the fragment. The fields therefore point at the copy the user sees.
        final ViewGroup vgRoot = mStickyAddToCartEnabled ? bannerStickyLayout : bannerInFragment;

        vgSizeLayoutLarge = (ViewGroup) vgRoot.findViewById(R.id.size_layout_large);
        mProductSizeSpinnerLarge = (Spinner) vgRoot.findViewById(R.id.product_size_large);
        mProductSizeSpinner = (Spinner) vgRoot.findViewById(R.id.product_size);
        mAddToCart = vgRoot.findViewById(R.id.add_to_cart_button);
        mNoQuantity = (TextView) vgRoot.findViewById(R.id.no_quantity);
    }

    @Override
    protected LinkedHashMap<Integer, List<String>> getOverviewValues() {
        // LinkedHashMap keeps insertion order, so rows appear in the order they are put below.
        // Each key is an icon and each value a one-item list that may hold null. For example, the
        // money-back row holds null when isMoneyBack is false.
        LinkedHashMap<Integer, List<String>> overviewValues = new LinkedHashMap<>();

        overviewValues.put(
                R.drawable.ic_check,
                Collections.singletonList(product.isMoneyBack() ? getString(R.string.product_payment_money_back) : null)
        );

        overviewValues.put(
                R.drawable.ic_calendar,
                Collections.singletonList(product.getDeliveryDelayInHours())
        );

        // Shipping text falls back in steps. It uses the shipping price string when it is not
        // blank. Otherwise it uses a "from" text with the minimum expedition price when that price
        // is above 0. Otherwise it is null. For example, a blank price with a minimum of 4.5 gives
        // the from-string with 4.5 formatted by StringUtil.
        String shipping = product.getShippingFees().stringShippingPrice();

        if (StringUtil.isNullOrBlank(shipping)) {
            if (product.getShippingFees().getMinExpeditionPrice() > 0) {
                shipping = getString(
                        R.string.product_payment_shipping_from,
                        StringUtil.formattedPrice(product.getShippingFees().getMinExpeditionPrice())
                );
            } else {
                shipping = null;
            }
        }

        overviewValues.put(
                R.drawable.ic_truck,
                Collections.singletonList(shipping)
        );

        overviewValues.put(
                R.drawable.ic_localisation,
                Collections.singletonList(product.getSeller().getFormattedMadeIn())
        );

        overviewValues.put(
                R.drawable.ic_material,
                Collections.singletonList(product.getDisplayMaterials())
        );

        overviewValues.put(
                R.drawable.ic_color,
                Collections.singletonList(product.getDisplayColors())
        );

        return overviewValues;
    }

    private void setSize() {
        // One adapter feeds both spinners, so they list the same sizes in the same order.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                product.getAvailableDisplaySizes()
        );

        mProductSizeSpinner.setAdapter(spinnerArrayAdapter);
        mProductSizeSpinnerLarge.setAdapter(spinnerArrayAdapter);
        // Tapping the large row marks the choice as the user's and opens the large spinner's
        // dropdown.
        CompatUtil.setOnClickListener(vgSizeLayoutLarge, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                hasSizeSelected = true;
                mProductSizeSpinnerLarge.performClick();
            }
        });

        // Selects the first listed size as the default. selectSize maps the displayed value to its
        // key.
        selectSize(String.valueOf(mProductSizeSpinner.getItemAtPosition(0)));

        // The default pick above goes straight to selectSize. The listeners added here act only
        // after hasSizeSelected becomes true.
        setOnSizeSpinnerTouch(mProductSizeSpinner);
        setOnSizeSpinnerTouch(mProductSizeSpinnerLarge);
    }

    private void setOnSizeSpinnerTouch(final Spinner spinner) {
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // The touch only raises the flag. Returning false lets the spinner handle the
                // touch and open its dropdown as usual.
                hasSizeSelected = true;
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A spinner fires onItemSelected by itself after an adapter is set. This flag
                // keeps that automatic call from being logged or overriding the default size. The
                // flag is never cleared in this class, so once raised, every later selection on
                // either spinner is logged and applied.
                if (hasSizeSelected) {
                    AnalyticsService.sendEvent(
                            AnalyticsService.Category.PRODUCT, "choose_product_size",
                            AnalyticsService.Gesture.TAP
                    );
                    selectSize(String.valueOf(spinner.getItemAtPosition(position)));
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {

            }
        });
    }

    private void selectSize(final String value) {
        // Spinner entries are display values, and getKeyFromValue maps the chosen text back to the
        // size key stored on the product.
        product.setSizeSelected(product.getAvailableSizes().getKeyFromValue(value));
    }

}
