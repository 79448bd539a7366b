package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.address.EditAddressFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///addresses/{id}/edit"})
public class AddressEditActivity extends TrackingAbstractBaseActivity {
    // The address as the JSON the list passes in "data".
    private String mAddress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EditAddressFragment.newInstance(mAddress));
    }

    protected String getScreenName() {
        return "address_edit";
    }

    public void handleDeeplink() {
        mAddress = getIntent().getStringExtra("data");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.all_delete, Menu.NONE, R.string.all_delete);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.all_delete) {
            ((EditAddressFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).deleteData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
