/*
 * Adds size and quantity pickers on top of the shared cart-row filling. It shows any size error
 * label, offers a size spinner when the product has sizes, and offers a quantity spinner capped at
 * 100. Both spinners share holder.canSelect: it is cleared while adapters and selections are set
 * in code, and set again on touch or on a click of the wrapping button. This way onItemSelected
 * calls recapFragment.editCart only for choices the user made. Edits are sent only when the cart
 * id is non-zero and the choice differs from the current value.
 */
package com.etsy.alittle.android.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.fragment.cart.CartRecapFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

public class RecyclerProductCartAdapter extends AbstractRecyclerProductCartAdapter {

    private static final String TAG = RecyclerProductCartAdapter.class.getSimpleName();

    public RecyclerProductCartAdapter(final CartRecapFragment fragment) {
        super(fragment);
    }

    @Override
    protected void fillProduct(final CartRecapFragment recapFragment,
                               final View cartProductItem,
                               final HolderCart holder,
                               final Cart model,
                               final Cart.CartProduct cp) {
        super.fillProduct(recapFragment, cartProductItem, holder, model, cp);

        final ViewGroup vgSizeBtn = (ViewGroup) cartProductItem.findViewById(R.id.size_button);
        final HidableTextView htvErrorSize = (HidableTextView) cartProductItem.findViewById(R.id.error_size);
        final Spinner sProductSize = (Spinner) cartProductItem.findViewById(R.id.product_size);
        final ViewGroup vgQuantityLayout = (ViewGroup) cartProductItem.findViewById(R.id.quantity_layout);
        final Spinner sProductQuantity = (Spinner) cartProductItem.findViewById(R.id.product_quantity);
        TextView tvProductQuantity = (TextView) cartProductItem.findViewById(R.id.product_text_quantity);

        // Cleared first so a recycled row does not keep an earlier product's message. If several
        // size errors match, the last one wins.
        htvErrorSize.setText(null);
        for (final com.etsy.alittle.android.entity.cart.Error e : cp.getErrors()) {
            if (e.getType() != null && (e.getType().equals("cart_entry.size_missing") || e.getType().equals("cart_entry.not_allowed_size"))) {
                htvErrorSize.setText(e.getLabel());
            }
        }

        // With no sizes, the button is hidden and its listener removed so a recycled row is not
        // left clickable.
        if (cp.getAvailableSizes().isEmpty()) {
            vgSizeBtn.setVisibility(View.GONE);
            vgSizeBtn.setOnClickListener(null);
        } else {
            vgSizeBtn.setVisibility(View.VISIBLE);
            CompatUtil.setOnClickListener(vgSizeBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View v) {
                    // allow spinner to trigger event listener
                    holder.canSelect = true;
                    sProductSize.performClick();
                }
            });

            // Cleared before setAdapter and setSelection so the selection events these calls raise
            // are not sent as edits.
            holder.canSelect = false;
            ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, cp.getAvailableDisplaySizes());
            sProductSize.setAdapter(spinnerArrayAdapter);

            // When no size is chosen, the key of the first displayed size is stored locally on cp,
            // not sent to the server.
            if (cp.getSelectedSize() == null || cp.getSelectedSize().isEmpty()) {
                cp.setSelectedSize(cp.getAvailableSizes().getKeyFromValue(String.valueOf(sProductSize.getItemAtPosition(0))));
            }

            // Finds the index of the display text for the selected key. If none matches, the
            // spinner stays on its default first item.
            if (cp.getAvailableSizes() != null && cp.getAvailableSizes().containsKey(cp.getSelectedSize())) {
                int i = 0;
                for (final String size : cp.getAvailableDisplaySizes()) {
                    if (size.equals(cp.getAvailableSizes().get(cp.getSelectedSize()))) {
                        sProductSize.setSelection(i);
                        break;
                    }
                    i++;
                }
            }

            sProductSize.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // allow spinner to trigger event listener
                    holder.canSelect = true;

                    // Returning false lets the spinner still handle the touch and open its
                    // dropdown.
                    return false;
                }
            });
            sProductSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The spinner holds display text, so the choice is mapped back to its size key
                    // before comparing or sending.
                    final String value = cp.getAvailableSizes().getKeyFromValue(String.valueOf(adapterView.getItemAtPosition(pos)));
                    if (holder.canSelect && cp.getSelectedSize() != null && !cp.getSelectedSize().equals(value)) {
                        if (model.getCartId() != 0) {
                            recapFragment.editCart(model.getCartId(), cp.getProductId(), CartDAO.Param.SIZE, value);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Do nothing
                }
            });
        }

        final ArrayList<String> spinnerArray = new ArrayList<>();
        // Caps the choices at 100. For example, 250 available gives 1 to 100, 7 gives 1 to 7, and
        // 0 or less gives an empty list.
        final int maxQuantity = cp.getAvailableQuantity() > 100 ? 100 : cp.getAvailableQuantity();

        for (int i = 1; i <= maxQuantity; i++) {
            spinnerArray.add(String.valueOf(i));
        }

        // With zero or one possible quantity, the picker is hidden but keeps its space
        // (INVISIBLE), and the plain quantity text is shown instead.
        if (spinnerArray.isEmpty() || spinnerArray.size() == 1) {
            vgQuantityLayout.setVisibility(View.INVISIBLE);
            vgQuantityLayout.setOnClickListener(null);
            tvProductQuantity.setVisibility(View.VISIBLE);
            // no need for quantity spinner
        } else {
            vgQuantityLayout.setVisibility(View.VISIBLE);
            CompatUtil.setOnClickListener(vgQuantityLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View v) {
                    // allow spinner to trigger event listener
                    holder.canSelect = true;
                    sProductQuantity.performClick();
                }
            });

            tvProductQuantity.setVisibility(View.INVISIBLE);

            holder.canSelect = false;
            final ArrayAdapter<String> spinnerArrayAdapter =
                    new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            sProductQuantity.setAdapter(spinnerArrayAdapter);
            // Clamps to the list size. For example, a selected quantity of 120 with a cap of 100
            // selects index 99, the entry "100".
            final int selectedQuantity = (cp.getSelectedQuantity() > maxQuantity) ? maxQuantity : cp.getSelectedQuantity();
            sProductQuantity.setSelection(selectedQuantity - 1);

            sProductQuantity.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // allow spinner to trigger event listener
                    holder.canSelect = true;
                    return false;
                }
            });
            sProductQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    if (holder.canSelect) {
                        // Positions are zero-based, so pos 2 means quantity 3; nothing is sent
                        // when that already equals the selected quantity.
                        if (cp.getSelectedQuantity() - 1 != pos && model.getCartId() != 0) {
                            recapFragment.editCart(model.getCartId(), cp.getProductId(), CartDAO.Param.QUANTITY, String.valueOf(pos + 1));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Do nothing
                }
            });
        }
    }
}
