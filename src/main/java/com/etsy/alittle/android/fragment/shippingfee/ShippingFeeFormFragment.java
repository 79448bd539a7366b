/*
 * Edits one shipping fee through a form in which each row opens a picker dialog. Each picker's
 * callback writes the chosen value both into the row's text and into currentFee. A switch chooses
 * between free shipping, which zeroes and hides both prices, and paid shipping. For mode id 18,
 * prices are never typed by hand: once a country and a positive weight are known,
 * mMondialRelayDialog is shown, and its display runs computeMondialRelay to fetch and fill in the
 * price. Saving goes through mSaveDialog: showing it runs save, and its dismissal hands currentFee
 * back to the caller only after a successful request has set status 3.
 */
package com.etsy.alittle.android.fragment.shippingfee;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractSimpleListDialogFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.NumberPickerDialogFragment;
import com.etsy.alittle.android.fragment.common.PricePickerDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LabelTextChangedListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.ShippingFeeService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ShippingFeeFormFragment extends TrackingAbstractBaseFragment {

	/**
	 * Fee being edited; every picker callback writes into it, and a successful save or price fetch
	 * updates it, so it is the object returned to the caller on success.
	 */
	private ShippingFee currentFee;
	/**
	 * Passed to addFee and updateFee, so it must be set before the user can save.
	 */
	private int profileId;

    @InjectView(R.id.shipping_mode_form_free_shipping_switch)
    private SwitchCompat mFreeShippingSwitch;
    
	@InjectView(R.id.shipping_mode_form_country_layout)
	private View mCountryLayout;
	@InjectView(R.id.shipping_mode_form_country_label)
	private TextView mCountryLabel;
	@InjectView(R.id.shipping_mode_form_country_value)
	private TextView mCountryValue;
	
    @InjectView(R.id.shipping_mode_form_mode_layout)
    private View mModeLayout;
    @InjectView(R.id.shipping_mode_form_mode_label)
    private TextView mModeLabel;
    @InjectView(R.id.shipping_mode_form_mode_value)
    private TextView mModeValue;
    
    @InjectView(R.id.shipping_mode_form_weight_layout)
    private View mWeightLayout;
    @InjectView(R.id.shipping_mode_form_weight_label)
    private TextView mWeightLabel;
    @InjectView(R.id.shipping_mode_form_weight_value)
    private TextView mWeightValue;
    
    @InjectView(R.id.shipping_mode_form_prices_layout)
    private View mPricesLayout;
    
    @InjectView(R.id.shipping_mode_form_price_layout)
    private View mPriceLayout;
    @InjectView(R.id.shipping_mode_form_price_label)
    private TextView mPriceLabel;
    @InjectView(R.id.shipping_mode_form_price_value)
    private TextView mPriceValue;
    
    @InjectView(R.id.shipping_mode_form_additional_price_layout)
    private View mAdditionalPriceLayout;
    @InjectView(R.id.shipping_mode_form_additional_price_label)
    private TextView mAdditionalPriceLabel;
    @InjectView(R.id.shipping_mode_form_additional_price_value)
    private TextView mAdditionalPriceValue;
    
    @InjectView(R.id.shipping_mode_form_save_button)
    private View mSaveButton;
    /**
     * Loading dialog that drives saving: its display starts save(), and the status left on it
     * decides at dismissal whether the screen closes.
     */
    @Inject
    private LoadingDialogFragment mSaveDialog;
    
	@InjectResource(R.string.api_error_MISSING_PARAMETERS)
	private String mErrorMissingFieldsString;
	@InjectResource(R.string.error_no_connection)
	private String mErrorNoConnectionString;
    
	@Inject
	private CountriesDialogFragment mCountriesDialogFragment;
    @Inject
    private ShippingModesDialogFragment mShippingModesDialog;
    @Inject
    private PricePickerDialogFragment mPriceDialog;
    /**
     * Separate instance from mPriceDialog so each picker keeps its own text listener and target
     * field.
     */
    @Inject
    private PricePickerDialogFragment mAdditionalPriceDialog;
    @Inject
    private NumberPickerDialogFragment mWeightDialog;
    /**
     * Showing this dialog is what starts computeMondialRelay; the form shows it from several
     * places whenever mode 18 has a country and a positive weight.
     */
    @Inject
    private LoadingDialogFragment mMondialRelayDialog;
    
    /**
     * Built once in onViewCreated and reused: the price and additional-price rows each set their
     * own content before showing it.
     */
    private MaterialDialog mMondialRelayInfoDialog;
    /**
     * True only while computeMondialRelay unchecks the switch, so the switch listener does not
     * show mMondialRelayDialog again and start a second price request.
     */
    private boolean mSettingSwitchFromPrice;

    /**
     * Call before onViewCreated for an existing fee to be prefilled; if none is set, onViewCreated
     * creates an empty ShippingFee with no id, which later makes save() add rather than update.
     */
    public void setCurrentFee(ShippingFee currentFee) {
        this.currentFee = currentFee;
    }
    
    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shipping_fee_form;
    }

    /**
     * currentFee is made non-null here first because every listener set up below reads it without
     * a null check.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (currentFee == null) {
            currentFee = new ShippingFee();
        }
        
        // Not cancelable, so it closes only through its OK button.
        mMondialRelayInfoDialog = new MaterialDialog.Builder(getActivity())
            .title(R.string.catalog_shipping_fee_form_dialog_mondial_relay_information_title)
            .positiveText(android.R.string.ok)
            .cancelable(false)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    mMondialRelayInfoDialog.dismiss();
                }
			}).build();
        
        // fillForm calls setChecked on the switch before the listener below is attached, so the
        // initial switch state neither zeroes the fee's prices nor triggers a price request.
        fillForm();

        mFreeShippingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPricesLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                
                // Checked means free shipping: both prices are zeroed in the fee and their texts
                // cleared, so a later save sends 0 and 0.
                if (isChecked) {
                    currentFee.setPrice(0);
                    currentFee.setAdditionalPrice(0);
                    mPriceValue.setText(null);
                    mAdditionalPriceValue.setText(null);
                } else if (!mSettingSwitchFromPrice
                        && currentFee.getShippingMode() != null 
                        && currentFee.getShippingMode().getId() == 18
                        && currentFee.getCountry() != null
                        && currentFee.getWeight() > 0) {
                    // Unchecking with mode 18 and complete inputs fetches the price instead of
                    // letting the user type one.
                    mMondialRelayDialog.show(getChildFragmentManager(), "mondialRelayDialog");
                }
            }
        });
        
        CompatUtil.setOnClickListener(mSaveButton, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
                // Only shows the dialog; the request itself starts from the dialog's displayed
                // callback below.
                mSaveDialog.show(getChildFragmentManager(), "shippingFeeSaveDialog");
			}
        });
        
        mSaveDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				save();
			}
			@Override
			public void onLoadingDialogDismissed() {
				// add() and edit() set status 3 only on a successful response, so the screen
				// closes only then; failures set status 0 and keep the user on the form with
				// currentFee unchanged.
				if (mSaveDialog.getStatus() == 3) {
					Navigator.navigateBackToResult(getActivity(), Activity.RESULT_OK, new Navigator.Param("data", currentFee));
				}
			}
        });

        mMondialRelayDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The price request starts once the dialog is up, and its callbacks report back by
                // setting this dialog's status.
                computeMondialRelay();
            }

            @Override
            public void onLoadingDialogDismissed() {
            }
        });
    }
    
    /**
     * Attaches label listeners, row click handlers and picker callbacks, then shows the values of
     * an existing fee, or the free-shipping default for a new one.
     */
    private void fillForm() {

        // Listeners are added before the texts are cleared below, so each label listener also runs
        // for the initial empty value.
        mCountryValue.addTextChangedListener(new LabelTextChangedListener(mCountryLabel, mCountryValue));
        mModeValue.addTextChangedListener(new LabelTextChangedListener(mModeLabel, mModeValue));
        mWeightValue.addTextChangedListener(new LabelTextChangedListener(mWeightLabel, mWeightValue));
        mPriceValue.addTextChangedListener(new LabelTextChangedListener(mPriceLabel, mPriceValue));
        mAdditionalPriceValue.addTextChangedListener(new LabelTextChangedListener(mAdditionalPriceLabel, mAdditionalPriceValue));
        
        mCountryValue.setText(null);
        mModeValue.setText(null);
        mWeightValue.setText(null);
        mPriceValue.setText(null);
        mAdditionalPriceValue.setText(null);

        CompatUtil.setOnClickListener(mCountryLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {

				// The countries dialog works with Country while the fee stores
				// ShippingFee.Country, so the fee's id goes into name and its label into
				// displayName, the reverse of the mapping in onSelect; with no country yet, null
				// is passed.
				Country current = null;
				
				if (currentFee.getCountry() != null) {
					current = new Country();
					current.setName(currentFee.getCountry().getId());
					current.setDisplayName(currentFee.getCountry().getLabel());
				}
				
				mCountriesDialogFragment.show(mCountryLabel.getText().toString(), current, getChildFragmentManager(), "shippingCountriesDialog");
			}
        });
        
        CompatUtil.setOnClickListener(mModeLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
                mShippingModesDialog.show(mModeLabel.getText().toString(), currentFee.getShippingMode(), getChildFragmentManager(), "shippingModesDialog");
			}
        });
        
        CompatUtil.setOnClickListener(mWeightLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
                // Limits the weight from 0 to 20000 when no mode is chosen or the mode is 18,
                // otherwise to 9999999; the float weight is cast to int for the start value, so
                // 1250.7 opens at 1250.
                mWeightDialog.show((int)currentFee.getWeight(), 0, (currentFee.getShippingMode() == null || currentFee.getShippingMode().getId() == 18) ? 20000 : 9999999,
                        String.format("%s (grammes)", mWeightLabel.getText().toString()), getChildFragmentManager(), "shippingFeeWeightDialog");
			}
        });
        
        CompatUtil.setOnClickListener(mPriceLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
	            // For mode 18 the price comes from computeMondialRelay, so the tap only shows an
	            // explanation instead of opening the picker.
	            if (currentFee.getShippingMode() != null && currentFee.getShippingMode().getId() == 18){
	                mMondialRelayInfoDialog.setContent(R.string.catalog_shipping_fee_form_dialog_mondial_relay_information_price_text);
	                mMondialRelayInfoDialog.show();
	            } else {
	                // Manual prices are limited to the range 0 to 9999.
	                mPriceDialog.show(currentFee.getPrice(), 0.00f, 9999.00f, mPriceLabel.getText().toString(), "", getChildFragmentManager(), "shippingFeePriceDialog");
	            }
			}
        });
        
        CompatUtil.setOnClickListener(mAdditionalPriceLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
	            if (currentFee.getShippingMode() != null && currentFee.getShippingMode().getId() == 18){
	                mMondialRelayInfoDialog.setContent(R.string.catalog_shipping_fee_form_dialog_mondial_relay_information_additional_price_text);
	                mMondialRelayInfoDialog.show();
	            } else {
	                mAdditionalPriceDialog.show(currentFee.getAdditionalPrice(), 0.00f, 9999.00f, mAdditionalPriceLabel.getText().toString(), "", getChildFragmentManager(), "shippingFeeAdditionalPriceDialog");
	            }
			}
        });
        
        // An id marks an existing fee; its country and mode are dereferenced without null checks,
        // so a fee passed in with an id must carry both.
        if (currentFee.getId() != null) {
        	
            mCountryValue.setText(currentFee.getCountry().getLabel());
            mModeValue.setText(currentFee.getShippingMode().getLabel());
            mWeightValue.setText(StringUtil.formattedWeightShortUnit(currentFee.getWeight()));
            
            // A price of 0 or less counts as free shipping, and the additional price is shown only
            // when the price is positive; for example, price 0 with additional price 2 shows the
            // switch on and both prices hidden.
            if (currentFee.getPrice() > 0) {
            	mFreeShippingSwitch.setChecked(false);
            	mPricesLayout.setVisibility(View.VISIBLE);
            	mPriceValue.setText(StringUtil.formattedPrice(currentFee.getPrice()));
            	mAdditionalPriceValue.setText(StringUtil.formattedPrice(currentFee.getAdditionalPrice()));
            } else {
            	mFreeShippingSwitch.setChecked(true);
            	mPricesLayout.setVisibility(View.GONE);
            }
        } else {
        	// Par défaut
        	mFreeShippingSwitch.setChecked(true);
        	mPricesLayout.setVisibility(View.GONE);
        }
        
        mCountriesDialogFragment.setOnItemSelected(new AbstractSimpleListDialogFragment.OnItemSelected<Country>() {
			@Override
			public void onSelect(Country selected) {
				
				// Converts the dialog's Country back into the fee's own country type, id from name
				// and label from displayName.
				ShippingFee.Country country = new ShippingFee.Country();
				country.setId(selected.getName());
				country.setLabel(selected.getDisplayName());
				
                mCountryValue.setText(selected.getDisplayName());
                currentFee.setCountry(country);

                // Changing the country changes the price for mode 18, so the price is fetched
                // again when a weight is already set.
                if (currentFee.getShippingMode() != null
                		&& currentFee.getShippingMode().getId() == 18
                		&& currentFee.getWeight() > 0) {
                	mMondialRelayDialog.show(getChildFragmentManager(), "mondialRelayDialog");
                }
			}
        });
        
        mShippingModesDialog.setOnItemSelected(new AbstractSimpleListDialogFragment.OnItemSelected<ShippingFee.ShippingMode>() {
			@Override
			public void onSelect(ShippingFee.ShippingMode selected) {
				mModeValue.setText(selected.getLabel());
                currentFee.setShippingMode(selected);
                
                // Picking mode 18 shows a non-cancelable notice whose OK handler first caps the
                // weight at 20000, matching the weight picker's limit for this mode, and then
                // fetches the price if a country is set; a weight of 35000 becomes 20000 before
                // the request.
                if (currentFee.getShippingMode().getId() == 18) 
                {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.shipping_fee_form_dialog_mondial_relay_title)
                    .content(R.string.shipping_fee_form_dialog_mondial_relay_content)
                    .positiveText(android.R.string.ok)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (currentFee.getWeight() > 20000.0F) {
                                currentFee.setWeight(20000.0F);
                                mWeightValue.setText(StringUtil.formattedWeightShortUnit(20000.0F));
							}
							
							if (currentFee.getWeight() > 0
									&& currentFee.getCountry() != null) {
								mMondialRelayDialog.show(getChildFragmentManager(), "mondialRelayDialog");
							}
						}
					})
					.build();
                    dialog.show();
                }
			}
        });
        
        // The picker's text is parsed twice, once for display and once for the fee, and a changed
        // weight fetches the mode 18 price again when a country is set.
        mWeightDialog.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
            public void textChanged(String text) {
                mWeightValue.setText(StringUtil.formattedWeightShortUnit(Float.valueOf(text)));
                currentFee.setWeight(Float.valueOf(text));

                if (currentFee.getShippingMode() != null
                		&& currentFee.getShippingMode().getId() == 18
                		&& currentFee.getCountry() != null
                		&& currentFee.getWeight() > 0) {
                	mMondialRelayDialog.show(getChildFragmentManager(), "mondialRelayDialog");
                }
            }
        });
        mWeightDialog.setIncrementValue(100);
        
        // Only reachable when the mode is not 18, because the price row then opens this picker
        // instead of the information dialog.
        mPriceDialog.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
            public void textChanged(String text) {
                mPriceValue.setText(StringUtil.formattedPrice(Float.valueOf(text)));
                currentFee.setPrice(Float.valueOf(text));
            }
        });
        
        mAdditionalPriceDialog.setOnTextChangedListener(new OnTextChangedListener() {
			@Override
            public void textChanged(String text) {
                mAdditionalPriceValue.setText(StringUtil.formattedPrice(Float.valueOf(text)));
                currentFee.setAdditionalPrice(Float.valueOf(text));
            }
        });
    }
    
    /**
     * Runs from mSaveDialog's displayed callback; an existing id means update, no id means add.
     */
    private void save() {
        if (currentFee.getId() != null) {
            edit();
        } else {
            add();
        }
    }
    
    private void add() {
        // Checks locally before any request: a country with an id and a mode are required, and
        // mode 18 also needs a nonzero weight; on failure status 0 shows the missing-parameters
        // text and nothing is sent.
        if (currentFee.getCountry() == null || currentFee.getCountry().getId() == null || currentFee.getShippingMode() == null || (currentFee.getShippingMode().getId() == 18 && currentFee.getWeight() == 0)) {
            mSaveDialog.setStatus(0, mErrorMissingFieldsString);
        } else {
            ShippingFeeService.addFee(profileId, currentFee, new DAOCallback<ShippingFee>() {

                @Override
                public Fragment getSourceFragment() {
                    return ShippingFeeFormFragment.this;
                }

                @Override
                public void onResponse(ShippingFee response) {
                    // The server's copy replaces currentFee, so the fee returned on dismissal
                    // carries the new id and stored values.
                    currentFee = response;
                    mSaveDialog.setStatus(3);
                }

                @Override
                public void onAPIError(ApiException<ShippingFee> error) {
                    // With validation errors, only the first value in the map's iteration order is
                    // shown; otherwise the exception's own message is used.
                    if (error.getResponse().getValidationErrors() != null && !error.getResponse().getValidationErrors().isEmpty()) {
                        mSaveDialog.setStatus(0, new ArrayList<String>(error.getResponse().getValidationErrors().values()).get(0));
                    } else {
                        mSaveDialog.setStatus(0, error.getErrorMessage());
                    }
                }

                @Override
                public void onRequestError(VolleyError error) {
                    // Transport failures, as opposed to API errors, show the no-connection text.
                    mSaveDialog.setStatus(0, mErrorNoConnectionString);
                }
            });
        }
    }
    
    private void edit() {
    	
        // Only the mode 18 weight rule is checked here; the mode is dereferenced without a null
        // check, like the prefill in fillForm.
        if (currentFee.getShippingMode().getId() == 18 && currentFee.getWeight() == 0) {
            mSaveDialog.setStatus(0, mErrorMissingFieldsString);
        } else {
            ShippingFeeService.updateFee(profileId, currentFee, new DAOCallback<ShippingFee>() {

                @Override
                public Fragment getSourceFragment() {
                    return ShippingFeeFormFragment.this;
                }

                @Override
                public void onResponse(ShippingFee response) {
                    // Same as in add(): the response becomes currentFee before status 3 lets the
                    // dismissal return it.
                    currentFee = response;
                    mSaveDialog.setStatus(3);
                }

                @Override
                public void onAPIError(ApiException<ShippingFee> error) {
                    if (error.getResponse().getValidationErrors() != null && !error.getResponse().getValidationErrors().isEmpty()) {
                        mSaveDialog.setStatus(0, new ArrayList<String>(error.getResponse().getValidationErrors().values()).get(0));
                    } else {
                        mSaveDialog.setStatus(0, error.getErrorMessage());
                    }
                }

                @Override
                public void onRequestError(VolleyError error) {
                    mSaveDialog.setStatus(0, mErrorNoConnectionString);
                }
            });
        }
    }
    
    /**
     * Sends currentFee to getMondialRelayPrice and reports the outcome through
     * mMondialRelayDialog's status: 0 for an API error, a request error or a null response, 4
     * after the price is applied.
     */
    private void computeMondialRelay() {
    	ShippingFeeService.getMondialRelayPrice(currentFee, new DAOCallback<ShippingFee>() {

			@Override
			public Fragment getSourceFragment() {
				return ShippingFeeFormFragment.this;
			}

			@Override
			public void onAPIError(ApiException<ShippingFee> error) {
                mMondialRelayDialog.setStatus(0);
			}

			@Override
			public void onRequestError(VolleyError error) {
                mMondialRelayDialog.setStatus(0, mErrorNoConnectionString);
			}

			@Override
			public void onResponse(ShippingFee response) {
				if (response != null) {
		            // Only the fetched price is kept; the additional price is always reset to 0
		            // with this mode.
		            currentFee.setPrice(response.getPrice());
		            currentFee.setAdditionalPrice(0);
		            
                    // Unchecking the switch here fires its listener, which only shows the
                    // prices; the flag keeps it from requesting the price again.
                    mSettingSwitchFromPrice = true;
                    // With the flag set, the listener only makes the prices visible; it neither
                    // zeroes the fee nor shows the dialog again.
                    mFreeShippingSwitch.setChecked(false);
                    mSettingSwitchFromPrice = false;
                    // Texts are set after the switch change so they match the prices just stored
                    // in currentFee.
                    mPriceValue.setText(StringUtil.formattedPrice(response.getPrice()));
                    mAdditionalPriceValue.setText(StringUtil.formattedPrice(0));
                    
                    mMondialRelayDialog.setStatus(4);
				} else {
					mMondialRelayDialog.setStatus(0);
				}
			}
    	});
    }
}
