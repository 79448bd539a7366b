/*
 * Formats prices through StringUtil.formattedPrice. One method shows a single price, another picks
 * the discount price when there is one, and setSingleText builds a spannable with the discount
 * price and the struck original side by side.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.etsy.alittle.android.util.StringUtil;

/**
 * Price label; with a discount it shows the price to pay (see StrikedPriceTextView for the
 * striked original).
 */
public class PriceTextView extends TextView {

    public PriceTextView(Context context) {
        super(context);
    }

    public PriceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(float price) {
        setText(StringUtil.formattedPrice(price));
    }

    /**
     * A discount of 0 means none: the price is shown, otherwise the discount price.
     */
    public void setText(float price, float discount) {
        // The ternary yields a float, so this calls setText(float). Price 20 with discount 15
        // shows 15, and only an exact 0f counts as no discount.
        setText(discount == 0f ? price : discount);
    }

    /**
     * Both prices in this one view: the discount price followed by the striked original, or the
     * price alone when there is no discount.
     */
    public void setSingleText(float price, float discount) {
        if (discount == 0f) {
            setText(price);
        } else {
            SpannableStringBuilder text = new SpannableStringBuilder(StringUtil.formattedPrice(discount)).append(' ');
            // Taken after the space, so for discount 15 and price 20 the strike covers only the
            // second price and not the space between them.
            int start = text.length();
            text.append(StringUtil.formattedPrice(price));
            text.setSpan(new StrikethroughSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(text);
        }
    }
}
