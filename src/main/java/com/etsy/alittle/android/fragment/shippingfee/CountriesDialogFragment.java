/*
 * Dialog that lists zones and then countries from the country data held by AppInstance, each group
 * under its own title row. It reports the tapped entry to the caller and then closes. The adapter
 * is built in onViewCreated and filled right after the superclass setup.
 */
package com.etsy.alittle.android.fragment.shippingfee;

import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerCountryAdapter;
import com.etsy.alittle.android.adapter.RecyclerSimpleListAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.Countries;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.fragment.common.AbstractSimpleListDialogFragment;
import com.etsy.alittlemarket.android.R;

/**
 * A fragment that displays a list of countries and zones
 */
public class CountriesDialogFragment extends AbstractSimpleListDialogFragment<Country> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mAdapter is assigned before super.onViewCreated, so it is already set when the
        // superclass code runs. A selection goes to onItemSelected, and then the dialog closes
        // even if its state was already saved.
        mAdapter = new RecyclerCountryAdapter(this, mCurrentItem, new RecyclerSimpleListAdapter.OnItemSelected<Country>() {
            @Override
            public void onSelect(Country country) {
                CountriesDialogFragment.this.onItemSelected.onSelect(country);
                dismissAllowingStateLoss();
            }
        });

        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    /**
     * Title rows are plain Country objects that carry only an id and a display label.
     */
    private void loadData() {
        Country zones = new Country();
        Country countries = new Country();
        zones.setId(-4);
        zones.setDisplayName(getString(R.string.countries_dialog_zones));

        countries.setId(-4);
        countries.setDisplayName(getString(R.string.countries_dialog_countries));
        Countries localCountries = AppInstance.getCountries();
        // With no country data loaded, the list stays empty.
        if (localCountries != null) {

            mAdapter.addItem(zones, false);
            mAdapter.addAll(localCountries.getZones(), false);

            mAdapter.addItem(countries, false);
            mAdapter.addAll(localCountries.getCountries(), false);

            // The count is both title rows plus every entry: 5 zones and 200 countries give 207
            // rows starting at position 0.
            mAdapter.notifyItemRangeInserted(0, 2 + localCountries.getZones().size() + localCountries.getCountries().size());
        }
    }
}
