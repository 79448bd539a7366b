/*
 * Shows the user's addresses in a vertical recycler list with paging turned off. Each time the
 * fragment resumes, refreshData resets the list and calls loadData, which fetches the whole list
 * with one AddressService.get call. While a request is in flight, the isLoading and noPageLeft
 * flags keep a second request from starting. Errors clear the loading flag and show an error item
 * instead of data.
 */
package com.etsy.alittle.android.fragment.address;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerAddressesAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.address.Addresses;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.AddressService;
import com.etsy.alittlemarket.android.R;

public class AddressesFragment extends AbstractInfiniteLoadingVerticalFragment<Address> {
    private static final String TAG = AddressesFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With infinite loading off, the single AddressService.get response is the complete list.
        mInfiniteLoadActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setPlaceholder(R.drawable.ic_home,
                getString(R.string.all_placeholder_empty_title),
                getString(R.string.addresses_placeholder_empty_subtitle));

        init(new RecyclerAddressesAdapter(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume means the list shows any change made on another screen once
        // this one is visible again.
        refreshData();
    }

    @Override
    public void refreshData() {
        resetData();
        loadData();
    }

    @Override
    public void loadData() {
        // Skips the call while a request is already running or no page is left, so overlapping
        // responses cannot fill the list twice.
        if(!isLoading && !noPageLeft) {
            addMarker();
            isLoading = true;

            AddressService.get(new DAOCallback<Addresses>() {
                @Override
                public Fragment getSourceFragment() {
                    return AddressesFragment.this;
                }

                @Override
                public void onResponse(Addresses response) {
                    // Clears the current items before adding, so each response replaces the list
                    // instead of extending it.
                    emptyItems();

                    // A null address list leaves the list empty, and handlePlaceholder runs after
                    // this point so it sees the final item count.
                    if(response.getAddress() != null) {
                        addItems(response.getAddress());
                    }

                    removeMarker();
                    handlePlaceholder();

                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Addresses> error) {
                    // Clearing isLoading on failure lets a later refresh try again; an API error
                    // shows its status code, and a network error shows the Volley error itself.
                    isLoading = false;

                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;

                    removeMarker();
                    addError(error);
                }
            });
        }
    }
}
