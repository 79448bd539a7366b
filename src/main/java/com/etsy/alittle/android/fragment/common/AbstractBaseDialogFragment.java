/*
 * Base dialog fragment that inflates a layout supplied by the subclass, removes the dialog title
 * and resizes the window for the soft keyboard. It keeps a shown flag so that repeated show calls
 * do nothing until one of the dismiss paths clears the flag. show sets the flag before it
 * delegates, and it logs an IllegalStateException instead of letting it propagate. onDismiss,
 * dismiss and dismissAllowingStateLoss each reset the flag. onAttach records the fragment tag with
 * the crash reporting service, and onDismiss sets it back to "none" while the fragment is still
 * added.
 */
package com.etsy.alittle.android.fragment.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.etsy.alittle.android.service.CrashlyticsService;
import com.etsy.alittle.android.util.Logger;

import roboguice.fragment.RoboDialogFragment;

/**
 * Base class for all dialog fragments
 */
public abstract class AbstractBaseDialogFragment extends RoboDialogFragment {

    private static final String TAG = AbstractBaseDialogFragment.class.getSimpleName();

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(getLayoutId(), container, false);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, so it is called here as
        // the dialog is created and not later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with back or an outside tap, goes through the same
        // guarded dismissal, which also clears the shown flag.
        dismissAllowingStateLoss();
    }

    // Guards against showing the same dialog twice before it is attached
    private boolean shown = false;

    @Override
    public void show(FragmentManager manager, String tag) {
        // If show is called twice before the first transaction commits, isAdded is still false on
        // the second call, but shown is already true, so the second call is skipped.
        if (!isAdded() && !shown && !isVisible()) {
            shown = true;
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        CrashlyticsService.setDialogTag(this.getTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The crash tag reset and super.onDismiss happen only while the fragment is added. The
        // shown flag is cleared either way.
        if (isAdded()) {
            CrashlyticsService.setDialogTag("none");
            super.onDismiss(dialog);
        }
        shown = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getDialog() == null) {
            // When no dialog was created, showsDialog is switched off before
            // super.onActivityCreated so the base class does not treat the fragment as a dialog.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (isAdded()) {
            super.dismissAllowingStateLoss();
        }

        shown = false;
    }

    @Override
    public void dismiss() {
        // A plain dismiss is routed to the state-loss variant, so dismissing after the activity
        // has saved its state does not throw.
        if (isAdded()) {
            super.dismissAllowingStateLoss();
        }

        shown = false;
    }
}
