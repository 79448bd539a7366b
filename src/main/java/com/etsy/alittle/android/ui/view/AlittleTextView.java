/*
 * Builds a button-styled text view in code: the style and colour pair picks a style resource,
 * applied through a themed context, and the constructor then sets text size, padding, layout
 * params, font, text and click handler.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.AlittleButtonThemes;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AlittleTextView extends TextView {
    public AlittleTextView(Context context, AlittleButtonThemes.Style btnStyle, AlittleButtonThemes.Color btnColor, String text, boolean isSmall, TrackingOnClickListener onClickAction) {
        // The wrapping context must exist before the TextView is constructed, which is why the
        // style lookup is a static call inside the super(...) argument.
        super(new ContextThemeWrapper(context, getButtonDisplayStyle(btnStyle, btnColor)));

        // The dimension is already in pixels, so it is set in pixel units and not scaled a second
        // time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(isSmall ? R.dimen.font_small : R.dimen.font_normal));

        // LinearLayout params, so the view is meant to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.space_normal);
        int paddingVertical = getResources().getDimensionPixelSize(R.dimen.space_btn_small);

        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        setLayoutParams(lp);

        // Loads the font file named by a string resource from the app's assets through
        // Calligraphy.
        setTypeface(TypefaceUtils.load(AppInstance.getContext().getAssets(), getResources().getString(R.string.font_OpenSans_Semibold)));

        setText(text);

        CompatUtil.setOnClickListener(this, onClickAction);
    }

    public static int getButtonDisplayStyle(AlittleButtonThemes.Style btnStyle, AlittleButtonThemes.Color btnColor) {
        // Fallback when the style is neither FULL nor HOLLOW or the colour has no case: the main
        // text-only style.
        int style = R.style.AppButton_Main_Text;

        // Switching on an enum throws NullPointerException when btnStyle, or inside a branch
        // btnColor, is null.
        switch (btnStyle) {
            case FULL:
                switch (btnColor) {
                    case PRIMARY:
                        style = R.style.AppButton_Main;
                        break;
                    case SECONDARY:
                    // SECONDARY, ACTION and INFO share the blue style.
                    case ACTION:
                    case INFO:
                        style = R.style.AppButton_Blue;
                        break;
                    case ERROR:
                        style = R.style.AppButton_Red;
                        break;
                    case WARNING:
                        style = R.style.AppButton_Orange;
                        break;
                }
                break;

            case HOLLOW:
                // HOLLOW picks the text-only variant of each colour.
                switch (btnColor) {
                    case PRIMARY:
                        style = R.style.AppButton_Main_Text;
                        break;
                    case SECONDARY:
                    case ACTION:
                    case INFO:
                        style = R.style.AppButton_Blue_Text;
                        break;
                    case ERROR:
                        style = R.style.AppButton_Red_Text;
                        break;
                    case WARNING:
                        style = R.style.AppButton_Orange_Text;
                        break;
                }
                break;
        }

        return style;
    }
}
