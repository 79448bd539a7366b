/*
 * Builds, without showing, the app's confirmation dialogs with the Material Dialogs builder: a
 * delete confirmation, an unsaved-changes warning and a missing-category notice. Each factory
 * returns a built MaterialDialog, so callers must call show() themselves. The two public
 * unsaved-changes factories differ only in the positive callback they pass to one private builder,
 * which fixes the title, text and Keep/Discard buttons.
 */
package com.etsy.alittle.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittlemarket.android.R;

public class Dialog {

    private static final String TAG = Dialog.class.getSimpleName();

    /**
     * The caller's callback runs on the Delete button; Cancel gets no callback here.
     */
    public static MaterialDialog createDeleteDialog(Context context, MaterialDialog.SingleButtonCallback onPositiveCallback) {
        return new MaterialDialog.Builder(context)
                .title(R.string.all_delete_general_dialog_title)
                .positiveText(R.string.all_delete)
                .negativeText(R.string.all_cancel)
                .onPositive(onPositiveCallback)
                .build();
    }

    public static MaterialDialog createWarningUnsavedDialog(final AbstractBaseActivity activity) {
        // On Discard, onSuperBackPressed runs on the activity first and the warning is dismissed
        // afterwards.
        return createWarningUnsavedDialog(activity, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                activity.onSuperBackPressed();
                dialog.dismiss();
            }
        });
    }

    public static MaterialDialog createWarningUnsavedDialog(final DialogFragment dialogFragment) {
        // On Discard the owning dialog fragment is dismissed before the warning itself; the
        // builder uses the fragment's context.
        return createWarningUnsavedDialog(dialogFragment.getContext(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialogFragment.dismiss();
                dialog.dismiss();
            }
        });
    }

    private static MaterialDialog createWarningUnsavedDialog(Context context, MaterialDialog.SingleButtonCallback onPositiveCallback) {
        return new MaterialDialog.Builder(context).title(R.string.dialog_title_warning_unsaved).content(R.string.dialog_subtitle_warning_unsaved).negativeText(R.string.all_keep).positiveText(R.string.all_discard).onPositive(onPositiveCallback).build();
    }

    /**
     * Informational only: a single OK button with no callback.
     */
    public static MaterialDialog createMissingCategoryDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .title(R.string.categories_category_selection_dialog_title)
                .content(R.string.categories_category_selection_dialog_content)
                .positiveText(R.string.all_ok)
                .build();
    }
}
