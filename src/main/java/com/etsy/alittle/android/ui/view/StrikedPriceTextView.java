/*
 * TextView for prices that draws a strike-through line by default and shows no text when the price
 * formats the same as zero.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.etsy.alittle.android.util.StringUtil;

public class StrikedPriceTextView extends TextView {
	
	private boolean striked = true;

    public StrikedPriceTextView(Context context) {
        super(context);
        init();
    }

    public StrikedPriceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrikedPriceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // OR adds the strike-through bit and keeps any other paint flags already set.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
	
	public void setStriked(boolean striked) {
		this.striked = striked;
		
		if(!this.striked) {
			// AND with the inverted bit clears only strike-through and leaves the other flags as
			// they are.
			setPaintFlags(getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
            setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
	
	/**
	 * Always turns strike-through back on, even after setStriked(false). The check compares
	 * formatted strings, not the float with 0, so it also blanks any price that formats to the
	 * same text as zero.
	 */
	public void setText(float price) {
		setStriked(true);

        String p = StringUtil.formattedPrice(price);

        if(p.equals(StringUtil.formattedPrice(0f))) {
            super.setText(null);
        } else {
            super.setText(p);
        }
	}
	
	public void setText(float price, float discount) {
		setText(discount == 0f ? discount : price);
	}
}
