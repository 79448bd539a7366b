package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.DecimalDigitsInputFilter;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Dialog for entering a decimal price; the default range runs from 0.50 to 999999.
 */
public class PricePickerDialogFragment extends FormDialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = PricePickerDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_edit_text)
    protected EditText etNumber;
    @InjectView(R.id.dialog_info)
    protected HidableTextView tvInfo;

    protected OnTextChangedListener onTextChangedListener;
    protected String mInfo;
    protected float mNumber;
    protected float mMinNumber = 0.50F;
    protected float mMaxNumber = 999999F;


    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_price_picker;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvInfo.setText(mInfo);
        // The input filter is built from the maximum set by show, so show must run before the view
        // is created.
        etNumber.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(mMaxNumber)});

        CompatUtil.addOnGlobalLayoutListener(etNumber, new OnFinishListener() {
            @Override
            public void onFinish() {
                etNumber.setHint(StringUtil.formattedPrice(0.0F));
                // The formatted value is written once layout is done, with a zero price used as
                // the hint.
                etNumber.setText(StringUtil.decimalFormattedValue(mNumber, true));
            }
        });
    }

    /**
     * Show the dialog
     *
     * @param number  The number to show in the dialog by default
     * @param min     Minimum of the range
     * @param max     Maximum of the range
     * @param title   The title of the dialog
     * @param info    Extra info about the dialog
     * @param manager The FragmentManager
     * @param tag     The fragment tag
     */
    public void show(float number, float min, float max, String title, String info, FragmentManager manager, String tag) {
        mNumber = number;
        mMinNumber = min;
        mMaxNumber = max;
        mInfo = info;

        show(title, manager, tag);
    }

    @Override
    protected boolean hasChanged() {
        // Compares against the same formatting used to fill the field, so an untouched field
        // counts as unchanged.
        return !etNumber.getText().toString().equals(StringUtil.decimalFormattedValue(mNumber, true));
    }

    @Override
    protected void submit() {
        if (null != onTextChangedListener) {
            // Commas become dots and all whitespace is removed, so "1 234,5" is sent as "1234.5".
            String text = etNumber.getText().toString()
                    .replaceAll(",", ".")
                    .replaceAll("\\s+", "");
            // A trailing separator is padded, so "12." is sent as "12.00"; with no dot, indexOf
            // gives -1, which only matches an empty string, and that becomes "00".
            if (text.indexOf(".") == (text.length() - 1)) {
                text += "00";
            }
            // A price below the minimum is raised to it in the field, as the number picker does,
            // and the dialog stays open.
            if (Float.valueOf(text) < mMinNumber) {
                etNumber.setText(StringUtil.decimalFormattedValue(mMinNumber, true));
                return;
            }

            onTextChangedListener.textChanged(text);
        }

        dismiss();
    }
}
