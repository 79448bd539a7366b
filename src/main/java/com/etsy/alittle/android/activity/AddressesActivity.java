package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.address.AddressesFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///addresses"})
public class AddressesActivity extends TrackingAbstractBaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(newList());
    }

    protected Fragment newList() {
        return new AddressesFragment();
    }

    protected String getScreenName() {
        return "addresses";
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shipping_profiles, menu);
        return true;
    }

    // The list's Add action opens the new address form; the list reloads when it comes back.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        Navigator.navigate(this, "alm:///addresses/new");
        return true;
    }

    public void handleDeeplink() {
    }
}
