/*
 * Binds product search results in one or more columns, adapting text size, padding and picture
 * loading to the column count. The constructor sets the column-dependent dimensions through
 * setColumnNumber and reads the feature flags once. On each bind of a product row, the parent
 * adapter fills the holder first; this class then restyles the row and sets its free-shipping
 * label. The parent adapter calls handleLoadPicture to load the picture.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import com.apptimize.ApptimizeVar;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;

public class RecyclerSearchProductAdapter extends RecyclerProductAdapter {

    private static final String TAG = RecyclerSearchProductAdapter.class.getSimpleName();
    /**
     * Remote experiment value: when it returns non-null it overrides the config flag for the
     * free-shipping label, and when it returns null the config value stays.
     */
    private static ApptimizeVar<Boolean> mApptimizeShowFreeShippingEnabled =
            ApptimizeVar.createBoolean("mApptimizeShowFreeShippingEnabled", null);

    private boolean isShowFreeShippingEnabled;
    private boolean isSquareProductImageEnabled;
    private int columnNumber;
    private int fontSize;
    private int space;

    public RecyclerSearchProductAdapter(Fragment fragment, int columnNumber) {
        super(fragment);
        setColumnNumber(columnNumber);
        getFeatureFlags();
    }

    private void getFeatureFlags() {
        isShowFreeShippingEnabled = ConfigService.isFeatureEnabled("SearchIterations", "showFreeShipping");
        Boolean isApptimizeShowFreeShippingEnabled = mApptimizeShowFreeShippingEnabled.value();
        if (isApptimizeShowFreeShippingEnabled != null) {
            isShowFreeShippingEnabled = isApptimizeShowFreeShippingEnabled;
        }
        isSquareProductImageEnabled = ConfigService.isFeatureEnabled("SearchIterations", "squareProductImage");
    }

    /**
     * Derives pixel dimensions from the column count: 1 gives font_normal and space_small, while
     * any other count (for example 2) gives font_small and space_xsmall. The values are only read
     * during binding, so rows already shown keep their old style until they are bound again.
     */
    public void setColumnNumber(int number) {
        columnNumber = number;
        fontSize = mActivity.getResources().getDimensionPixelSize(
                columnNumber == 1 ? R.dimen.font_normal : R.dimen.font_small);

        space = mActivity.getResources().getDimensionPixelSize(
                columnNumber == 1 ? R.dimen.space_small : R.dimen.space_xsmall);
    }

    @Override
    protected int getColumnNumber() {
        return columnNumber;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (!(holder instanceof Footer) && !(holder instanceof Header)) {
            // Header and footer positions are skipped before the item is read, since their items
            // are not products.
            Product model = items.get(position);
            if (holder instanceof HolderProduct) {
                HolderProduct viewHolder = (HolderProduct) holder;
                updateViewsStyle(viewHolder);
                updateData(model, viewHolder);
            }
        }
    }

    private void updateViewsStyle(HolderProduct viewHolder) {
        // getDimensionPixelSize yields pixels, so the unit must be COMPLEX_UNIT_PX; the default
        // unit would read the number as sp.
        viewHolder.tvProductPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        viewHolder.tvProductName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        viewHolder.tvProductShopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        viewHolder.htvFreeShippingFee.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        viewHolder.htvFreeShippingFee.setPadding(space, space, space, space);
    }

    private void updateData(Product model, HolderProduct viewHolder) {
        // Setting null when the flag is off clears any text a recycled holder still carries from
        // an earlier product.
        viewHolder.htvFreeShippingFee.setText(isShowFreeShippingEnabled ? model.getFreeShippingString() : null);
    }

    @Override
    protected void handleLoadPicture(Product model, HolderProduct holder) {
        // A single column loads the medium picture, passing the inverted square-image flag; any
        // other column count loads a square picture.
        if (columnNumber == 1) {
            ProductPictureUtil.loadMedium(model, holder.ivProductPicture, !isSquareProductImageEnabled);
        } else {
            ProductPictureUtil.loadSquare(model, holder.ivProductPicture);
        }
    }
}
