package com.etsy.alittle.android.fragment.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.CartAddressesActivity;
import com.etsy.alittle.android.adapter.RecyclerCartAddressesAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.address.Addresses;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.AddressService;
import com.etsy.alittlemarket.android.R;

/**
 * Lists the user's addresses for cart checkout in a single unpaged request, with a placeholder
 * when none exist.
 */
public class CartAddressesFragment extends AbstractInfiniteLoadingVerticalFragment<Address> {
    private static final String TAG = CartAddressesFragment.class.getSimpleName();

    private CartAddressesActivity mCartAddressActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInfiniteLoadActivated = false;
        // Host must be a CartAddressesActivity; its address id and param drive the adapter.
        mCartAddressActivity = (CartAddressesActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setPlaceholder(R.drawable.ic_home, getString(R.string.all_placeholder_empty_title),
                getString(R.string.addresses_placeholder_empty_subtitle));

        init(new RecyclerCartAddressesAdapter(this, mCartAddressActivity.getAddressId(),
                mCartAddressActivity.getParam()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so addresses edited elsewhere show on return.
        refreshData();
    }

    @Override
    public void refreshData() {
        resetData();
        loadData();
    }

    @Override
    public void loadData() {
        // Guards against overlapping requests; isLoading is reset on every outcome below.
        if (!isLoading && !noPageLeft) {
            addMarker();
            isLoading = true;

            AddressService.get(new DAOCallback<Addresses>() {
                @Override
                public Fragment getSourceFragment() {
                    return CartAddressesFragment.this;
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    addError(error);
                }

                @Override
                public void onAPIError(ApiException<Addresses> error) {
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onResponse(Addresses response) {
                    // The full list is replaced, not appended, since the service returns all
                    // addresses at once.
                    emptyItems();

                    // A null address list leaves the list empty and lets the placeholder show.
                    if (response.getAddress() != null) {
                        addItems(response.getAddress());
                    }

                    removeMarker();
                    handlePlaceholder();

                    isLoading = false;
                }
            });
        }
    }
}
