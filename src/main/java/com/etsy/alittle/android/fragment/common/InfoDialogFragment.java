/*
 * Read-only info popup. show stores a title and an HTML content string and then shows the
 * fragment, and onViewCreated writes the title and the parsed content into their views. The back
 * view only dismisses, with no confirmation.
 */
package com.etsy.alittle.android.fragment.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class InfoDialogFragment extends TrackingAbstractBaseDialogFragment {
    public static final String TAG = InfoDialogFragment.class.getSimpleName();

    /**
     * Filled only by show(title, content, ...), so that overload has to be used instead of the
     * inherited show for the views to get text.
     */
    private String mInfoTitleString;
    private String mInfoContentString;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;
    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    @InjectView(R.id.dialog_info_content)
    private TextView tvContent;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_info;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle.setText(mInfoTitleString);
        // Tags such as <b> in the content are rendered as styling rather than shown as literal
        // text.
        tvContent.setText(Html.fromHtml(mInfoContentString));

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window's title bar; this has to happen before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void show(String title, String content, FragmentManager manager, String tag) {
        mInfoTitleString = title;
        mInfoContentString = content;
        show(manager, tag);
    }
}
