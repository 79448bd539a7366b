/*
 * Lets the user pick an integer between mMinNumber and mMaxNumber with minus and plus buttons or
 * by typing, starting from the number given to show. Button presses go through setQuantity, which
 * clamps to the range and rewrites the text, and the text watcher sends out-of-range or unparsable
 * input back through it. The field text is the only live value: hasChanged compares it with the
 * starting number, and submit passes it to the listener as a string.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class NumberPickerDialogFragment extends FormDialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = NumberPickerDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_catalog_product_quantity_minus)
    protected FrameLayout flMinus;
    @InjectView(R.id.dialog_catalog_product_quantity_plus)
    protected FrameLayout flPlus;
    @InjectView(R.id.dialog_edit_text)
    protected EditText etNumber;

    protected int mNumber;
    protected OnTextChangedListener onTextChangedListener;

    /**
     * Step for both buttons; the defaults give a range of 0 to 9999 until show replaces the
     * bounds.
     */
    protected int incrementValue = 1;
    protected int mMinNumber = 0;
    protected int mMaxNumber = 9999;


    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public void setIncrementValue(int incrementValue) {
        this.incrementValue = incrementValue;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_number_picker;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CompatUtil.addOnGlobalLayoutListener(etNumber, new OnFinishListener() {
            @Override
            public void onFinish() {
                // The starting value is written once layout is done and is not clamped here, but
                // the watcher catches it, so show(15, 0, 10, ...) ends with 10 in the field.
                etNumber.setText(String.valueOf(mNumber));
            }
        });

        CompatUtil.setOnClickListener(flMinus, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                try {
                    // Steps from the field's current text; if that does not parse, for example
                    // when the field is empty, the catch resets to the minimum.
                    setQuantity(Integer.parseInt(etNumber.getText().toString()) - incrementValue);
                } catch (Exception e) {
                    setQuantity(mMinNumber);
                }
            }
        });

        CompatUtil.setOnClickListener(flPlus, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                try {
                    // With 9999 in the field, a step of 1 and the default maximum, the 10000
                    // produced here is clamped back to 9999.
                    setQuantity(Integer.parseInt(etNumber.getText().toString()) + incrementValue);
                } catch (Exception e) {
                    setQuantity(mMinNumber);
                }
            }
        });

        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only acts on non-empty text that is out of range; setQuantity writes the field
                // again, which fires this watcher once more, and since the rewritten value is in
                // range this check is what stops that from repeating forever.
                if (s.length() > 0) {
                    try {
                        int currQuantity = Integer.parseInt(s.toString());

                        // In-range text is left as typed, while out-of-range text is clamped, so
                        // typing 12345 with the default maximum leaves 9999.
                        if (currQuantity < mMinNumber || currQuantity > mMaxNumber) {
                            setQuantity(currQuantity);
                        }
                    } catch (Exception e) {
                        // Text that does not parse, including a number too large for int, is
                        // replaced by the minimum.
                        setQuantity(mMinNumber);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setQuantity(int quantity) {
        if (quantity < mMinNumber) {
            quantity = mMinNumber;
        } else if (quantity > mMaxNumber) {
            quantity = mMaxNumber;
        }

        etNumber.setText(String.valueOf(quantity));
        // Moves the cursor to the end after the rewrite so further typing appends to the number.
        etNumber.setSelection(etNumber.getText().length());
    }

    /**
     * Show the dialog
     *
     * @param number  The number to show in the dialog by default
     * @param min     Minimum of the range
     * @param max     Maximum of the range
     * @param title   The title of the dialog
     * @param manager The FragmentManager
     * @param tag     The fragment tag
     */
    public void show(int number, int min, int max, String title, FragmentManager manager, String tag) {
        // The bounds are stored on the fragment, where the buttons and watcher read them for
        // clamping.
        mNumber = number;
        mMinNumber = min;
        mMaxNumber = max;

        show(title, manager, tag);
    }

    @Override
    protected boolean hasChanged() {
        // The check compares text, so an empty field differs from any starting number.
        return !etNumber.getText().toString().equals(String.valueOf(mNumber));
    }

    @Override
    protected void submit() {
        if (null != onTextChangedListener) {
            // An empty field is reported as "0"; any other text is passed on as typed, and the
            // dialog is dismissed whether or not a listener is set.
            onTextChangedListener.textChanged(etNumber.getText().toString().isEmpty() ? "0" : etNumber.getText().toString());
        }

        dismiss();
    }
}
