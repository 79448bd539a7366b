/*
 * Base screen for the address create and edit forms: it builds a form of labelled rows, gathers
 * their values into an Address, and runs the save or delete request behind a loading dialog.
 * onViewCreated must run first, because it registers the dialog listener and binds every field
 * that the other methods read. A subclass sets mCurrentAction and calls showLoadingDialog. Once
 * the dialog reports that it is displayed, the listener calls sendAddEdit or sendDelete, and the
 * subclass reports the outcome through mLoadingDialog.setStatus. When the dialog is dismissed with
 * status 3, the host activity is finished.
 */
package com.etsy.alittle.android.fragment.address;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.ui.view.CountrySpinner;
import com.etsy.alittle.android.util.FieldsUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class AbstractFormAddressFragment extends AbstractLoadingFragment {
    private static final String TAG = AbstractFormAddressFragment.class.getSimpleName();

    @InjectView(R.id.container_layout)
    private LinearLayout mContainerLayout;
    @InjectView(R.id.scroll_view)
    private ScrollView mScrollView;

    /**
     * Reference copy of the address: hasChanged compares the current form against it,
     * getAddressBeforeSubmit copies its id, and subclasses replace it after loading or saving.
     */
    @Inject
    protected Address mFormAddress;
    /**
     * Message passed to the loading dialog when a required field is empty, in which case no
     * request is sent.
     */
    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    protected String mMissingParamsErrorString;

    // INFO FIELDS
    protected EditText etUserFirstName;
    /**
     * All form fields stay null until initForm binds them in onViewCreated, so nothing may read
     * them earlier.
     */
    protected EditText etUserLastName;
    protected EditText etAddressName;
    protected EditText etZipCode;
    protected EditText etCity;
    protected EditText etCompanyName;
    protected EditText etPhone;
    protected CountrySpinner spCountry;

    @InjectView(R.id.address_save_button) protected TextView mSaveButton;
    // 0 = add/edit, 1 = delete
    protected int mCurrentAction;

    @Inject protected LoadingDialogFragment mLoadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_address_form;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // super.onViewCreated fills the @InjectView fields, so mScrollView can only be handed to
        // the inherited mViewToHide after that call.
        mViewToHide = mScrollView;

        // Listening to focus change for hiding keyboard
        mContainerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        setLoadingDialogs();

        initForm();
    }

    private void setLoadingDialogs() {
        // Requests are sent only from the displayed callback, so the dialog already exists when a
        // response calls setStatus on it.
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                if (mCurrentAction == 0) {
                    sendAddEdit();
                } else {
                    sendDelete();
                }
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Status 3: request finished successfully
                if (mLoadingDialog.getStatus() == 3) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Initialize the form.
     */
    private void initForm() {
        // SETTING LABELS
        ((TextView) mRootView.findViewById(R.id.address_user_first_name)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_user_first_name));
        ((TextView) mRootView.findViewById(R.id.address_user_last_name)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_user_last_name));
        ((TextView) mRootView.findViewById(R.id.address_address_name)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_address_name));
        ((TextView) mRootView.findViewById(R.id.address_zip_code)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_zip_code));
        ((TextView) mRootView.findViewById(R.id.address_city)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_city));
        ((TextView) mRootView.findViewById(R.id.address_country)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_country));
        ((TextView) mRootView.findViewById(R.id.address_company_name)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_company_name));
        ((TextView) mRootView.findViewById(R.id.address_phone)
                .findViewById(R.id.info_text))
                .setText(getString(R.string.address_phone));

        // GETTING SECONDARIES
        etUserFirstName = (EditText) mRootView.findViewById(R.id.address_user_first_name)
                .findViewById(R.id.info_secondary);
        // Every row uses the same info_text and info_secondary ids, so each lookup starts from the
        // row's own id to find the right child.
        etUserLastName = (EditText) mRootView.findViewById(R.id.address_user_last_name)
                .findViewById(R.id.info_secondary);
        etAddressName = (EditText) mRootView.findViewById(R.id.address_address_name)
                .findViewById(R.id.info_secondary);
        etZipCode = (EditText) mRootView.findViewById(R.id.address_zip_code)
                .findViewById(R.id.info_secondary);
        etCity = (EditText) mRootView.findViewById(R.id.address_city)
                .findViewById(R.id.info_secondary);
        // The country row's secondary view is a CountrySpinner, not an EditText, so it gets no
        // input type, length limit or trimming.
        spCountry = (CountrySpinner) mRootView.findViewById(R.id.address_country)
                .findViewById(R.id.info_secondary);
        etCompanyName = (EditText) mRootView.findViewById(R.id.address_company_name)
                .findViewById(R.id.info_secondary);
        etPhone = (EditText) mRootView.findViewById(R.id.address_phone)
                .findViewById(R.id.info_secondary);

        // SET INPUT TYPE
        etUserFirstName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etUserLastName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etAddressName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_TEXT);
        // The zip code gets a numeric keyboard and the phone gets the phone keypad; the other
        // fields use plain text input.
        etZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_TEXT);
        etCompanyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_TEXT);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);

        // Must run after the fields are bound, because addCharLimits puts them into its map.
        addCharLimits();

        // TRIM ON FOCUS LOSS
        addOnEmptyListener(etUserFirstName);
        // Trimming matters for validation: a field holding only spaces becomes empty once focus
        // leaves it, so formHasEmptyField then counts it as missing.
        addOnEmptyListener(etUserLastName);
        addOnEmptyListener(etAddressName);
        addOnEmptyListener(etZipCode);
        addOnEmptyListener(etCity);
        addOnEmptyListener(etCompanyName);
        addOnEmptyListener(etPhone);

        // Next on the city field skips the usual move to the next text field and opens the country
        // picker instead.
        etCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mContainerLayout.requestFocus(); // Force focus on layout
                    spCountry.performClick(); // Open spinner country
                    // Returning true consumes the action, so the default focus move does not also
                    // happen.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Set the length filters on the different fields of the form.
     */
    private void addCharLimits() {
        // Keys are the field names looked up in the limits config; the phone field has no entry
        // here, so it gets no length filter.
        HashMap<String, EditText> mapFields = new HashMap<String, EditText>();
        mapFields.put("firstName", etUserFirstName);
        mapFields.put("lastName", etUserLastName);
        mapFields.put("street", etAddressName);
        mapFields.put("city", etCity);
        mapFields.put("zipCode", etZipCode);
        mapFields.put("companyName", etCompanyName);

        Config configAccountFields = ConfigService.getConfigByKeys("AccountFieldsLimitMax");

        // FieldsUtil applies the configured maximum lengths to the fields in the map, matched by
        // key.
        FieldsUtil.addLengthFilter(mapFields, configAccountFields);
    }

    /**
     * Listener for removing surrounding spaces when edit text is not focused.
     */
    private void addOnEmptyListener(final EditText et) {
        // This replaces any focus listener already on the field, since a view holds only one.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (!hasFocus) {
                    // For example "  Lyon " becomes "Lyon", and "   " becomes "".
                    et.setText(et.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Check if the form has some empty fields.
     */
    protected boolean formHasEmptyField() {
        // Only first name, last name, street, zip code and city are required. A form with company
        // and phone left blank passes, while a blank city alone fails.
        return etUserFirstName.getText().length() == 0
                || etUserLastName.getText().length() == 0
                || etAddressName.getText().length() == 0
                || etZipCode.getText().length() == 0
                || etCity.getText().length() == 0;
    }

    /**
     * Check if the form has all its fields empty.
     */
    public boolean formIsEmpty() {
        // Checks the same five fields, so a form with only company or phone filled in still counts
        // as empty.
        return etUserFirstName.getText().length() == 0
                && etUserLastName.getText().length() == 0
                && etAddressName.getText().length() == 0
                && etZipCode.getText().length() == 0
                && etCity.getText().length() == 0;
    }

    /**
     * Check whether the form has changed or not.
     */
    public boolean hasChanged() {
        // Rebuilds an address from the current fields; the result depends on how Address.equals
        // compares it with mFormAddress.
        Address previousAddress = getAddressBeforeSubmit();

        return !previousAddress.equals(mFormAddress);
    }

    /**
     * This method is called when clicking on "SAVE"
     */
    public abstract void sendAddEdit();

    /**
     * This method is called when sending a request for deleting an address.
     */
    public abstract void sendDelete();

    /**
     * Get the form address from the different fields of the form.
     */
    protected Address getAddressBeforeSubmit() {
        Address address = new Address();
        // Keeps the reference address's id, so an update made from this snapshot targets the same
        // record.
        address.setId(mFormAddress.getId());
        address.setFirstname(etUserFirstName.getText().toString());
        address.setLastname(etUserLastName.getText().toString());
        address.setAddress(etAddressName.getText().toString());
        address.setZipCode(etZipCode.getText().toString());
        address.setCity(etCity.getText().toString());
        // The country comes from the spinner's current selection rather than from typed text.
        address.setCountry(spCountry.getSelectedCountry());
        address.setCompanyName(etCompanyName.getText().toString());
        address.setPhone(etPhone.getText().toString());

        return address;
    }

    /**
     * Show the loading dialog.
     */
    protected void showLoadingDialog() {
        // No request is sent here; sendAddEdit or sendDelete runs from the listener once the
        // dialog reports it is displayed.
        mLoadingDialog.show(getChildFragmentManager(), "formAddressDialog");
    }
}
