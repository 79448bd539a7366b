package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.account.AccountFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_home)
@DeepLink({"alm:///account"})
public class AccountActivity extends AbstractDrawerActivity {
    private AccountFragment mFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(mFragment = new AccountFragment());
    }

    protected String getScreenName() {
        return "account";
    }

    public void handleDeeplink() {
    }

    // PhotoUtil asks for the storage permission from the activity; the fragment continues it.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.all_logout, Menu.NONE, R.string.all_logout);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.all_logout) {
            mFragment.showLogoutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
