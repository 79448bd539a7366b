/*
 * Reports a single product. The constructor fixes the type as product, and show stores the product
 * and its id before displaying the dialog. onViewCreated then labels the two about rows and fills
 * them with the product title and the seller's username.
 */
package com.etsy.alittle.android.fragment.reporting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittlemarket.android.R;

public class ProductReportDialogFragment extends AbstractReportDialogFragment {

    private Product mProduct;

    /**
     *  Empty constructor setting the report type
     */
    public ProductReportDialogFragment() {
        mType = "product";
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView about = (TextView) mAboutLayout.findViewById(R.id.info_text);
        about.setText(getString(R.string.product_report_dialog_about));
        about = (TextView) mAboutLayout.findViewById(R.id.info_secondary);
        about.setText(mProduct.getTitle());

        TextView aboutSeller = (TextView) mAboutSellerLayout.findViewById(R.id.info_text);
        aboutSeller.setText(getString(R.string.product_report_dialog_seller));
        aboutSeller =  (TextView) mAboutSellerLayout.findViewById(R.id.info_secondary);
        aboutSeller.setText(mProduct.getSeller().getUsername());
    }

    /**
     * Use this instead of the inherited show, because onViewCreated dereferences mProduct and its
     * seller; the boxed id is narrowed to int with intValue.
     */
    public void show(Product product, FragmentManager fragmentManager) {
        mProduct = product;
        mResourceId = product.getId().intValue();

        show(fragmentManager, "reportProduct");
    }
}
