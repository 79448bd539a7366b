/*
 * Base for the rating dialogs. Once the view exists, it wires the back button to close the dialog
 * and fills the title with the colored app name. The extra show overload keeps a finish listener
 * for subclasses and shows the dialog only when a user is logged in. Otherwise nothing is shown,
 * and the listener is neither stored nor called.
 */
package com.etsy.alittle.android.fragment.rating;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public abstract class AbstractRatingFragment extends TrackingAbstractBaseDialogFragment {
    private static final String TAG = AbstractRatingFragment.class.getSimpleName();

    @InjectView(R.id.dialog_title)
    protected TextView mTitle;
    @InjectView(R.id.dialog_back_button)
    protected ViewGroup mBack;

    /**
     * Set only by the show overload below. Subclasses call it when their step of the flow ends,
     * and it stays null when the plain DialogFragment show is used.
     */
    protected OnFinishListener onDialogFinishedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Dismissing while allowing state loss avoids the exception a normal dismiss
                // throws after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });
        // Set title with colors
        mTitle.setText(StringUtil.getColoredAppName(getContext()));
    }

    public void show(OnFinishListener onDialogFinishedListener, FragmentManager fragmentManager, String tag) {
        if (AccountService.userIsLogged()) {
            this.onDialogFinishedListener = onDialogFinishedListener;
            this.show(fragmentManager, tag);
        }
    }
}
