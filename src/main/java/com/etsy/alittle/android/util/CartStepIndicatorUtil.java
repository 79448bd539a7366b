/*
 * Highlights the cart checkout progress indicator up to a given step, or hides the whole indicator
 * when the "CartStepsIndicator" feature is off in ConfigService. The public setSelection finds
 * each step's title, selected circle and separators under the root view. It passes them to the
 * private overload, which recolours them with colorMain and makes the circle visible. Steps add
 * up: selecting a later step also marks every earlier one.
 */
package com.etsy.alittle.android.util;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittlemarket.android.R;

public class CartStepIndicatorUtil {

    /**
     * Check if the feature is enabled
     *
     * @return
     */
    private static boolean checkIfActivated() {
        return ConfigService.isFeatureEnabled("CartStepsIndicator");
    }

    /**
     * Select the correct state on the indicator
     *
     * @param rootView
     * @param step
     */
    public static void setSelection(final View rootView, final int step) {
        if (null != rootView) {
            if (checkIfActivated()) {
                // The cases have no break until case 1. Step 3 marks the thank-you, payment and
                // order steps, step 2 marks payment and order, and step 1 marks only order. Any
                // other step value changes nothing.
                switch (step) {
                    case 3:
                        setSelection((TextView) rootView.findViewById(R.id.cart_indicator_thank_title),
                                rootView.findViewById(R.id.circle_end_selected),
                                rootView.findViewById(R.id.separator_thank_1),
                                rootView.findViewById(R.id.separator_thank_2));
                    case 2:
                        setSelection((TextView) rootView.findViewById(R.id.cart_indicator_payment_title),
                                rootView.findViewById(R.id.circle_center_selected),
                                rootView.findViewById(R.id.separator_payment_1),
                                rootView.findViewById(R.id.separator_payment_2));
                    case 1:
                        setSelection((TextView) rootView.findViewById(R.id.cart_indicator_order_title),
                                rootView.findViewById(R.id.circle_start_selected));
                        break;
                }
            } else {
                // When the feature is off, the indicator container is hidden. The result of
                // findViewById is used directly here, so the layout must contain
                // cart_steps_indicator.
                rootView.findViewById(R.id.cart_steps_indicator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner method that sets the indicator to selected
     *
     * @param titleTextView
     * @param indicatorSelected
     * @param separators
     */
    private static void setSelection(final TextView titleTextView, final View indicatorSelected, final View... separators) {
        // Each view may be null when a layout lacks that id, so each one is checked before use.
        // The order step passes no separators, which leaves the varargs array empty.
        if (null != titleTextView) {
            titleTextView.setTextColor(ContextCompat.getColor(titleTextView.getContext(), R.color.colorMain));
        }
        if (0 != separators.length) {
            for (final View separator : separators) {
                if (null != separator) {
                    separator.setBackgroundColor(ContextCompat.getColor(separator.getContext(), R.color.colorMain));
                }
            }
        }
        if (null != indicatorSelected) {
            indicatorSelected.setVisibility(View.VISIBLE);
        }
    }
}
