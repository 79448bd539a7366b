/*
 * Base fragment that inflates the layout from getLayoutId into mRootView. It calls the
 * setLocalBroadcastReceivers hook during onCreate and unregisters the product and seller local
 * receivers in onDestroy. In onStop it cancels pending requests keyed by the concrete class's
 * simple name, so only requests tagged with that name are stopped when the fragment leaves the
 * screen.
 */
package com.etsy.alittle.android.fragment.common;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.RequestService;

import roboguice.fragment.RoboFragment;

/**
 * Base class for all the fragments.
 * It contains methods for the request events.
 */
public abstract class AbstractBaseFragment extends RoboFragment {

    protected View mRootView;
    protected boolean valuesFromLocalBroadcast = false;
    protected BroadcastReceiver mLocalSellerReceiver;
    protected BroadcastReceiver mLocalProductReceiver;

    public boolean isValuesFromLocalBroadcast() {
        return valuesFromLocalBroadcast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs after super.onCreate, so subclasses can assign mLocalSellerReceiver and
        // mLocalProductReceiver there for onDestroy to unregister.
        setLocalBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastService.unregisterReceiver(getContext(), mLocalProductReceiver);
        LocalBroadcastService.unregisterReceiver(getContext(), mLocalSellerReceiver);
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = getActivity().getLayoutInflater().inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onStop() {
        // The key is the runtime subclass name, for example a subclass named ShopFragment cancels
        // requests tagged "ShopFragment", not the base class name.
        RequestService.cancelRequests(this.getClass().getSimpleName());
        super.onStop();
    }

    protected void setLocalBroadcastReceivers() {
        // Does nothing here; subclasses override it to set up their receivers.
    }
}
