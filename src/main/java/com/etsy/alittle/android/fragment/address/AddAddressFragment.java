/*
 * Creates a new address with the shared form. It preselects a country with a no-argument spinner
 * call. The save button sets the action to add and shows the loading dialog, whose listener calls
 * sendAddEdit. That method checks the required fields, submits the form through
 * AddressService.add, and reports success with status 3 or failure with status 0.
 */
package com.etsy.alittle.android.fragment.address;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AddressService;
import com.etsy.alittle.android.util.CompatUtil;

public class AddAddressFragment extends AbstractFormAddressFragment {
    private static final String TAG = EditAddressFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called with no argument, unlike the edit screen, which passes the stored address's
        // country.
        spCountry.setSelection();

        CompatUtil.setOnClickListener(mSaveButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                sendData();
            }
        });
    }

    public void sendData() {
        // Action 0 makes the dialog listener call sendAddEdit.
        mCurrentAction = 0;
        showLoadingDialog();
    }

    @Override
    public void loadData() {
        // Nothing to do for this fragment, there is no data to load.
    }

    @Override
    public void sendAddEdit() {
        // Missing required fields end the attempt with status 0 and the message, without calling
        // the service.
        if(formHasEmptyField()) {
            mLoadingDialog.setStatus(0,
                    mMissingParamsErrorString);
        } else {
            final Address tmpAddress = getAddressBeforeSubmit();
            AddressService.add(tmpAddress, new DAOCallback<Address>() {
                @Override
                public Fragment getSourceFragment() {
                    return AddAddressFragment.this;
                }

                @Override
                public void onResponse(Address response) {
                    // Storing the submitted snapshot makes hasChanged report false for the form as
                    // it was saved.
                    mFormAddress = tmpAddress;
                    mLoadingDialog.setStatus(3);
                }

                @Override
                public void onAPIError(ApiException error) {
                    mLoadingDialog.setStatus(0, error);
                }

                @Override
                public void onRequestError(VolleyError error) {
                    mLoadingDialog.setStatus(0);
                }
            });
        }
    }

    @Override
    public void sendDelete() {
        // Nothing to do here, the delete feature only applies to the edit address fragment.
    }
}
