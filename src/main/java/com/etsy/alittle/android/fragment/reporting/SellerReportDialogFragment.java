/*
 * Reports a seller. The type is fixed to seller, show stores the user and the id before
 * displaying, and onViewCreated hides the second about row and writes the seller's username on the
 * first.
 */
package com.etsy.alittle.android.fragment.reporting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittlemarket.android.R;

public class SellerReportDialogFragment extends AbstractReportDialogFragment {

    private User mSeller;

    /**
     *  Empty constructor setting the report type
     */
    public SellerReportDialogFragment() {
        mType = "seller";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide second frame
        mAboutSellerLayout.setVisibility(View.GONE);

        TextView about = (TextView) mAboutLayout.findViewById(R.id.info_text);
        about.setText(getString(R.string.product_report_dialog_about));
        about = (TextView) mAboutLayout.findViewById(R.id.info_secondary);
        about.setText(mSeller.getUsername());

    }

    /**
     * mSeller must be set before the view is built, since onViewCreated reads its username; the id
     * is narrowed to int with intValue.
     */
    public void show(User seller, FragmentManager fragmentManager) {
        mSeller = seller;
        mResourceId = seller.getId().intValue();

        show(fragmentManager, "reportSeller");
    }
}
