/*
 * Wraps the listener given to the spinner so it hears a selection only after a tap has opened the
 * dropdown. performClick raises a flag, and the wrapper lets the next selection through and lowers
 * the flag. Selections made by layout, adapter changes or code are dropped.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner whose listener hears only selections the user makes after opening it, not the default
 * selection a Spinner reports on its first layout or when its data changes.
 */
public class NoDefaultSelectionSpinner extends Spinner {

    private boolean mOpenedByUser = false;

    public NoDefaultSelectionSpinner(Context context) {
        super(context);
    }

    public NoDefaultSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSelectionSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // The flag is set before super opens the dropdown, so it is already up when the choice
        // arrives.
        mOpenedByUser = true;
        return super.performClick();
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // A null listener is passed on as null, so clearing the listener still works.
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cleared before the call, so selections caused by the listener itself stay quiet.
                if (mOpenedByUser) {
                    mOpenedByUser = false;
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
