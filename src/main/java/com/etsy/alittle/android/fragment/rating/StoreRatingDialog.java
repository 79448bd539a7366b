/*
 * Asks a user who rated highly whether to open the app's store page. "No" dismisses the dialog at
 * once. "Yes" opens the store page and sets a flag, so the dialog dismisses itself when the
 * fragment resumes after the user comes back. Closing it in any way also dismisses a parent
 * AppRatingDialog, which ends the rating flow.
 */
package com.etsy.alittle.android.fragment.rating;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class StoreRatingDialog extends AbstractRatingFragment {
    public static final String TAG = StoreRatingDialog.class.getSimpleName();

    @InjectView(R.id.store_rating_negative_button)
    private TextView mStoreRatingNegativeBtn;
    @InjectView(R.id.store_rating_positive_button)
    private TextView mStoreRatingPositiveBtn;

    /**
     * True between tapping Yes and the next onResume. It is cleared before dismissing, so a later
     * resume does not dismiss again.
     */
    private boolean mShouldBack = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store_rating;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No
        CompatUtil.setOnClickListener(mStoreRatingNegativeBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                dismiss();
            }
        });
        // Yes
        CompatUtil.setOnClickListener(mStoreRatingPositiveBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                Navigator.redirectToStoreAppPage(getContext());
                mShouldBack = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment resumes when the user returns from the store page, so that return is what
        // closes the dialog.
        if (mShouldBack) {
            mShouldBack = false;
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getParentFragment() instanceof AppRatingDialog) ((AppRatingDialog) getParentFragment()).dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getParentFragment() instanceof AppRatingDialog) ((AppRatingDialog) getParentFragment()).dismiss();
    }
}
