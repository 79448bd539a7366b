/*
 * Base for form dialogs where the back view, the system back key and a cancel all follow one rule.
 * If the layout has a submit button and the subclass's hasChanged reports edits, the
 * unsaved-changes warning dialog is shown instead of closing; otherwise the dialog is dismissed.
 * The submit button calls the subclass's submit only when something changed, and closes the dialog
 * otherwise. Callers open it with show(title, ...), which stores the title for onViewCreated to
 * write into the title view.
 */
package com.etsy.alittle.android.fragment.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Abstract class to use which implements check and back button behaviour
 */
public abstract class FormDialogFragment extends TrackingAbstractBaseDialogFragment {
    private static final String TAG = FormDialogFragment.class.getSimpleName();

    /**
     * Set by show before the fragment is shown and read in onViewCreated; when null, the title
     * view keeps whatever text the layout gives it.
     */
    private String mDialogTitle;

    @InjectView(R.id.dialog_back_button)
    protected ViewGroup mBack;
    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    protected TextView mSend;
    protected MaterialDialog mExitDialog;

    /**
     * True only once onViewCreated has found a view with id dialog_submit_button, so forms without
     * a submit button close without the unsaved-changes check.
     */
    protected boolean hasToCheck() {
        return mSend != null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed makes the system back key go through the same change check as
        // the back view, instead of the default cancel.
        Dialog dialog = new Dialog(getActivity(), this.getTheme()){
            @Override
            public void onBackPressed() {
                if (hasToCheck() && hasChanged()) {
                    mExitDialog.show();
                } else {
                    dismiss();
                }
            }
        };
        // Must run before any content is set on the window, which is why it happens while the
        // dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The window is resized when the soft keyboard opens, rather than being covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSend = (TextView) view.findViewById(R.id.dialog_submit_button);
        // Turns off the dialog's own cancelling so that closing goes through the handlers in this
        // class.
        setCancelable(false);
        mExitDialog = com.etsy.alittle.android.util.Dialog.createWarningUnsavedDialog(this);

        if (mDialogTitle != null) {
            mTitle.setText(mDialogTitle);
        }

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (hasToCheck() && hasChanged()) {
                    mExitDialog.show();
                } else {
                    dismiss();
                }
            }
        });

        if (mSend != null) {
            CompatUtil.setOnClickListener(mSend, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    if (hasChanged()) {
                        submit();
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (hasToCheck() && hasChanged()) {
            mExitDialog.show();
        } else {
            super.onCancel(dialog);
        }
    }

    protected abstract boolean hasChanged();

    public void show(String dialogTitle, FragmentManager manager, String tag) {
        mDialogTitle = dialogTitle;
        show(manager, tag);
    }

    protected abstract void submit();
}
