package com.etsy.alittle.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.fragment.shippingfee.ShippingFeeProfileFormFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
public class ShippingFeeProfileFormActivity extends TrackingAbstractBaseActivity {
    private ShippingFeeProfileFormFragment mFragment;
    private ShippingFeeProfile mProfile;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFragment = new ShippingFeeProfileFormFragment();
        mFragment.setCurrentProfile(mProfile);
        loadContainerFragment(mFragment);
    }

    protected String getScreenName() {
        return "shipping_fee_profile_form";
    }

    // Without a profile the form is for a new one (no id).
    public void handleDeeplink() {
        mProfile = Navigator.readParam(getIntent(), "data", ShippingFeeProfile.class);
        if (mProfile == null) {
            mProfile = new ShippingFeeProfile();
        }
    }

    // Fees are saved on their own form, so leaving hands the profile with its current fees back.
    public void onBackPressed() {
        mFragment.updateCurrentProfile();
        Navigator.navigateBackToResult(this, Activity.RESULT_OK, new Navigator.Param("data", mFragment.getCurrentProfile()));
    }

    // Request code 1: a fee added or edited on ShippingFeeFormActivity.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mFragment.updateMode(Navigator.readParam(data, "data", ShippingFee.class));
        }
    }
}
