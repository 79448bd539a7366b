/*
 * Edits or deletes one address, which is passed to the fragment as a JSON string argument.
 * onViewCreated parses that string into mFormAddress, builds the delete confirmation dialog, wires
 * the save button and calls loadData, which fills the form or shows an error. Saving and deleting
 * are allowed only after the fields are filled. Both paths set mCurrentAction and show the loading
 * dialog, whose listener then calls sendAddEdit for an update or sendDelete for a removal.
 */
package com.etsy.alittle.android.fragment.address;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.AddressService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.Logger;

import java.io.IOException;

public class EditAddressFragment extends AbstractFormAddressFragment {
    private static final String TAG = EditAddressFragment.class.getSimpleName();

    private MaterialDialog mRemoveDialog;
    /**
     * Set only at the end of loadTextData, so it stays false when parsing failed, and save and
     * delete then do nothing.
     */
    private boolean isLoaded = false;

    /**
     * The address travels as a JSON string in the arguments and is parsed only in onViewCreated.
     */
    public static EditAddressFragment newInstance(String address) {
        EditAddressFragment fragment = new EditAddressFragment();
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Parsing runs after super.onViewCreated, so it replaces the injected address and the form
        // fields are already bound.
        try {
            mFormAddress = JacksonRequest.getObjectMapper()
                    .readValue(getArguments().getString("address"), Address.class);
        } catch (IOException e) {
            Logger.e(TAG, "Error on JacksonRequest readValue");
            // A null address makes loadData show an error instead of filling the form.
            mFormAddress = null;
        }

        mRemoveDialog = Dialog.createDeleteDialog(getContext(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The action is set before the dialog is shown, so its listener calls sendDelete
                // rather than sendAddEdit.
                mCurrentAction = 1;
                showLoadingDialog();

                dialog.dismiss();
            }
        });

        CompatUtil.setOnClickListener(mSaveButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                sendData();
            }
        });

        // Must come after super.onViewCreated, which binds the fields that loadTextData fills.
        loadData();
    }

    private void sendData() {
        // An unchanged form sends nothing and gives no feedback; the comparison is against the
        // last loaded or saved address.
        if (isLoaded && hasChanged()) {
            mCurrentAction = 0;
            showLoadingDialog();
        }
    }

    public void deleteData() {
        // Only opens the confirmation dialog; the delete request itself waits for the dialog's
        // confirm button.
        if (isLoaded) {
            mRemoveDialog.show();
        }
    }

    @Override
    public void sendDelete() {
        // This path is reachable only through deleteData, which requires isLoaded, so mFormAddress
        // is not null here.
        AddressService.delete(mFormAddress.getId(), new DAOCallback<Empties>() {
            @Override
            public Fragment getSourceFragment() {
                return EditAddressFragment.this;
            }

            @Override
            public void onResponse(Empties response) {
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

    @Override
    public void loadData() {
        if(mFormAddress == null) {
            addError();
        } else {
            loadTextData();
        }
    }

    private void loadTextData() {
        etUserFirstName.setText(mFormAddress.getFirstname());
        etUserLastName.setText(mFormAddress.getLastname());
        etAddressName.setText(mFormAddress.getAddress());
        etZipCode.setText(mFormAddress.getZipCode());
        etCity.setText(mFormAddress.getCity());
        spCountry.setSelection(mFormAddress.getCountry());

        // Company and phone are filled only when they hold text; otherwise those fields keep their
        // current content.
        if (mFormAddress.getCompanyName() != null && !mFormAddress.getCompanyName().isEmpty()) {
            etCompanyName.setText(mFormAddress.getCompanyName());
        }

        if (mFormAddress.getPhone() != null && !mFormAddress.getPhone().isEmpty()) {
            etPhone.setText(mFormAddress.getPhone());
        }

        // Set last, after every field is filled, so hasChanged compares a fully loaded form.
        isLoaded = true;
    }

    @Override
    public void sendAddEdit() {
        // Uses the same required-field check as adding: on failure the dialog gets status 0 and no
        // update is sent.
        if(formHasEmptyField()) {
            mLoadingDialog.setStatus(0,
                    mMissingParamsErrorString);
        } else {
            // The snapshot carries the original id from mFormAddress, so the update targets the
            // address being edited.
            final Address tmpAddress = getAddressBeforeSubmit();
            AddressService.update(tmpAddress, new DAOCallback<Address>() {
                @Override
                public Fragment getSourceFragment() {
                    return EditAddressFragment.this;
                }

                @Override
                public void onResponse(Address response) {
                    // Becomes the new reference, so saving again without further edits sends
                    // nothing.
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
}
