/*
 * Shows the logged-in user's account and saves edits to it: loadData fetches the user, fillContent
 * copies it into the name, birth date, avatar and wallet rows, and the save button shows the
 * loading dialog, whose displayed callback runs sendData. sendData compares the fields with the
 * loaded user and starts a profile update, a photo upload, or both. The two requests share
 * mUpdateProfile, mUpdateProfilePhoto and mUpdateFailed; each callback clears its own flag and
 * sets the dialog's final status only when the other request is no longer pending, so whichever
 * finishes last reports the outcome. The birth date picker writes into mUser itself, while
 * mCurrentDate keeps the loaded value to compare against.
 */
package com.etsy.alittle.android.fragment.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractRefreshLoadingFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnImageLoadedListener;
import com.etsy.alittle.android.listener.OnProgressFinished;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.FieldsUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.PhotoUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.inject.Inject;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.inject.InjectView;

public class AccountFragment extends AbstractRefreshLoadingFragment {
    private static final String TAG = AccountFragment.class.getSimpleName();
    /**
     * Set when a save starts and cleared only when the last request finishes with mUpdateFailed
     * false; while true, tapping the avatar does not open the picture dialog.
     */
    private boolean isUpdating = false;
    /**
     * True while a profile update is needed or still running; set by sendData and hasChanged, and
     * cleared by each updateProfile callback.
     */
    private boolean mUpdateProfile = false;
    /**
     * True while a photo upload is needed or still running; set from PhotoUtil's path being
     * non-empty, and cleared by each upload callback.
     */
    private boolean mUpdateProfilePhoto = false;
    // Set when either request of the current save reports an API error.
    private boolean mUpdateFailed = false;
    private User mUser;
    private PhotoUtil mPhotoUtil;
    /**
     * Birth date as last received from the server. The date picker changes mUser's birth date
     * instead, so the two differ exactly when the user picked a new date.
     */
    private Date mCurrentDate;
    private DatePickerDialog mBirthDateDialog;
    @InjectView(R.id.container_layout) private LinearLayout mContainerLayout;
    @InjectView(R.id.scroll_view) private ScrollView mScrollView;
    @Inject private LoadingDialogFragment mLoadingDialog;
    @InjectView(R.id.account_avatar) private RoundedImageView rivAvatarPicture;
    private EditText etAccountFirstName;
    private EditText etAccountLastName;
    private EditText etAccountBirthDate;
    private TextView tvWalletBalance;
    private TextView tvAccountAddresses;
    private TextView tvAccountCategories;
    @InjectView(R.id.account_save_button) private TextView btnAccountSave;
    private MaterialDialog mPictureDialog;
    private MaterialDialog mLogoutDialog;
    private View vWalletView;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMaterialDialogs();
        setLoadingDialogs();
        initContent();
        super.addMarker();
        loadData();
    }

    private void initContent() {
        // refreshData passes mViewToHide to LoaderUtil.removePlaceholder, so it must point at the
        // root view before any refresh.
        mViewToHide = mRootView;
        mPhotoUtil = new PhotoUtil(getActivity());
        // Whenever the container takes focus, the keyboard is hidden; sendData asks the container
        // for focus, so a save also closes the keyboard.
        mContainerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isHasFocus) {
                InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        // Each account row is an included layout with an info_text label and an info_secondary
        // value, so the row id is looked up first and the inner id inside it.
        etAccountFirstName = (EditText) mRootView.findViewById(R.id.account_first_name).findViewById(R.id.info_secondary);
        etAccountLastName = (EditText) mRootView.findViewById(R.id.account_last_name).findViewById(R.id.info_secondary);
        etAccountBirthDate = (EditText) mRootView.findViewById(R.id.account_birth_date).findViewById(R.id.info_secondary);
        vWalletView = mRootView.findViewById(R.id.account_wallet);
        tvWalletBalance = (TextView) vWalletView.findViewById(R.id.info_secondary);
        tvAccountAddresses = (TextView) mRootView.findViewById(R.id.account_addresses).findViewById(R.id.info_text);
        tvAccountCategories = (TextView) mRootView.findViewById(R.id.account_categories).findViewById(R.id.info_text);
        ((TextView) mRootView.findViewById(R.id.account_first_name).findViewById(R.id.info_text)).setText(getString(R.string.account_first_name));
        ((TextView) mRootView.findViewById(R.id.account_last_name).findViewById(R.id.info_text)).setText(getString(R.string.account_last_name));
        ((TextView) mRootView.findViewById(R.id.account_birth_date).findViewById(R.id.info_text)).setText(getString(R.string.account_birth_date));
        ((TextView) vWalletView.findViewById(R.id.info_text)).setText(getString(R.string.account_wallet));
        tvAccountAddresses.setText(getString(R.string.account_addresses));
        tvAccountCategories.setText(getString(R.string.account_categories));
        addCharLimits();
        addOnEmptyListener(etAccountFirstName);
        addOnEmptyListener(etAccountLastName);
        setOnFocusChange();
        setButtonsOnClick();
    }

    private void addCharLimits() {
        // The keys name the fields for FieldsUtil.addLengthFilter, which sets each field's maximum
        // length from the AccountFieldsLimitMax config entry.
        HashMap<String, EditText> mapFields = new HashMap<>();
        mapFields.put("firstName", etAccountFirstName);
        mapFields.put("lastName", etAccountLastName);
        Config configAccountFields = ConfigService.getConfigByKeys("AccountFieldsLimitMax");
        FieldsUtil.addLengthFilter(mapFields, configAccountFields);
    }

    private void setOnFocusChange() {
        etAccountLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isHandled = false;
                // The Next action on the last name opens the birth date picker through the field's
                // click listener instead of moving focus into it; returning true consumes the
                // action.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    textView.clearFocus();
                    etAccountBirthDate.performClick();
                    isHandled = true;
                }
                return isHandled;
            }
        });
        etAccountBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isHasFocus) {
                // Covers focus reaching the birth date field by other means than a tap, such as
                // keyboard navigation.
                if(isHasFocus) {
                    handleBirthDateDialog();
                }
            }
        });
        // A tap then no longer gives the field focus, so it reaches the click listener, which
        // opens the picker, and the soft keyboard never opens for this field.
        etAccountBirthDate.setFocusableInTouchMode(false);
    }

    private void setButtonsOnClick() {
        CompatUtil.setOnClickListener(etAccountBirthDate, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                handleBirthDateDialog();
            }
        });
        // The listener goes on the row's parent so the whole row is tappable, not only the label
        // text.
        CompatUtil.setOnClickListener((ViewGroup)tvAccountAddresses.getParent(), new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                Navigator.navigate(getContext(), "alm:///addresses");
            }
        });
        CompatUtil.setOnClickListener((ViewGroup)tvAccountCategories.getParent(), new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                Navigator.navigate(getContext(), "alm:///favorite-categories");
            }
        });
        CompatUtil.setOnClickListener(btnAccountSave, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Only shows the dialog; the request is sent from onLoadingDialogDisplayed, so the
                // dialog is on screen before any status is set on it.
                mLoadingDialog.show(getChildFragmentManager(), TAG + "." + LoadingDialogFragment.TAG);
            }
        });
    }

    private void setLoadingDialogs() {
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                sendData();
            }

            @Override
            public void onLoadingDialogDismissed() {

            }
        });
    }

    private void setMaterialDialogs() {
        // With a camera the dialog offers take picture, pick picture and cancel; without one, only
        // pick picture and cancel.
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mPictureDialog = new MaterialDialog.Builder(getActivity())
                    .content(getResources().getString(R.string.all_picture_dialog_content))
                    .neutralText(getResources().getString(R.string.all_cancel))
                    .negativeText(getResources().getString(R.string.all_find_picture))
                    .positiveText(getResources().getString(R.string.all_take_picture))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mPhotoUtil.dispatchMediaStoreIntent();
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mPhotoUtil.dispatchTakePictureIntent();
                            dialog.dismiss();
                        }
                    }).build();
        }
        else {
            mPictureDialog = new MaterialDialog.Builder(getActivity())
                    .content(getResources().getString(R.string.all_picture_dialog_content))
                    .negativeText(getResources().getString(R.string.all_cancel))
                    .positiveText(getResources().getString(R.string.all_find_picture))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mPhotoUtil.dispatchMediaStoreIntent();
                            dialog.dismiss();
                        }
                    }).build();
        }
        mLogoutDialog = new MaterialDialog.Builder(getActivity())
                .content(getResources().getString(R.string.account_logout_dialog_content))
                .negativeText(getResources().getString(R.string.all_cancel))
                .positiveText(getResources().getString(R.string.all_logout))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Logs out before leaving the screen, so the previous screen sees the
                        // logged-out state.
                        AccountService.logout();
                        mLogoutDialog.dismiss();
                        getActivity().onBackPressed();
                    }
                }).build();
    }

    /**
     * Trims surrounding spaces when the field loses focus, so sendData compares and sends trimmed
     * names once focus has moved to the container.
     */
    private void addOnEmptyListener(final EditText et) {
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isHasFocus) {
                if(!isHasFocus) {
                    et.setText(et.getText().toString().trim());
                }
            }
        });
    }

    @Override
    public void refreshData() {
        LoaderUtil.removePlaceholder(mViewToHide);
        mUser = null;
        mPhotoUtil.setPath("");
        loadData();
    }

    private void handleBirthDateDialog() {
        // Does nothing until the user has loaded. The picker starts on the date in the field,
        // parsed with the same default-locale format fillContent writes; an empty or unparsable
        // field leaves the calendar on today.
        if(mUser != null) {
            Calendar c = Calendar.getInstance();
            try {
                if(etAccountBirthDate.getText().length() > 0) {
                    c.setTime(DateFormat.getDateInstance().parse(etAccountBirthDate.getText().toString()));
                }
            }catch(ParseException ex) {
                Logger.e(TAG, "Could not parse date.");
            }
            mBirthDateDialog = DatePickerDialog.newInstance(onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            mBirthDateDialog.show(getChildFragmentManager(), TAG);
        }
    }

    public void showLogoutDialog() {
        mLogoutDialog.show();
    }

    /*
     * Returns true when the names, birth date or photo differ from the loaded user.
     */
    public boolean hasChanged() {
        // Returns false without comparing when no user is loaded or it has no birth date;
        // otherwise it also leaves mUpdateProfile and mUpdateProfilePhoto set from the comparison,
        // as sendData would.
        boolean hasChanged = false;
        if(mUser != null && mUser.getBirthdate() != null) {
            mUpdateProfile = !mUser.getBirthdate().equals(mCurrentDate) ||
                            !StringUtil.equals(mUser.getFirstname(), etAccountFirstName.getText().toString(), true) ||
                            !StringUtil.equals(mUser.getLastname(), etAccountLastName.getText().toString(), true);
            mUpdateProfilePhoto = !mPhotoUtil.getPath().isEmpty();
            hasChanged = mUpdateProfile || mUpdateProfilePhoto;
        }
        return hasChanged;
    }

    private void sendData() {
        // Moving focus to the container hides the keyboard and, when it takes focus, fires the
        // name fields' focus-lost trimming before their text is compared.
        mContainerLayout.requestFocus();
        // With no loaded user nothing is sent and no status is set on the dialog.
        if(mUser != null) {
            // The birth date check works because onDateSetListener changes mUser while
            // mCurrentDate keeps the loaded date; names are compared as typed, so a case-only edit
            // counts as a change here.
            mUpdateProfile = !mUser.getBirthdate().equals(mCurrentDate) ||
                             !mUser.getFirstname().equals(etAccountFirstName.getText().toString()) ||
                             !mUser.getLastname().equals(etAccountLastName.getText().toString());
            // A non-empty path means a new photo was picked and not yet uploaded.
            mUpdateProfilePhoto = !mPhotoUtil.getPath().isEmpty() ? true : false;
            if(mUpdateProfile || mUpdateProfilePhoto) {
                isUpdating = true;
                // Cleared before either request starts, since both callbacks read it to choose the
                // final status.
                mUpdateFailed = false;
                if (mUpdateProfile) {
                    updateProfile();
                }
                if (mUpdateProfilePhoto) {
                    updateProfilePicture();
                }
            }
            else {
                // Nothing changed, so the dialog gets status 3, the same value the callbacks set
                // when a save finishes without failure.
                mLoadingDialog.setStatus(3);
            }
        }
    }

    private void updateProfile() {
        AnalyticsService.sendEvent(AnalyticsService.Category.USER, "update_account_information", AnalyticsService.Gesture.TAP, null, mUser.isSeller());
        // The birth date is sent as day-month-year with two-digit day and month, so 5 March 1990
        // becomes "05-03-1990".
        AccountService.updateProfile(new SimpleDateFormat("dd-MM-yyyy").format(mUser.getBirthdate()), etAccountFirstName.getText().toString(), etAccountLastName.getText().toString(), new DAOCallback<User>() {
            @Override
            public Fragment getSourceFragment() {
                return AccountFragment.this;
            }
            @Override
            public void onResponse(User user) {
                // Adopts the user the server returned and refills the fields from it, which also
                // resets mCurrentDate, so the next save compares against the saved values.
                mUpdateProfile = false;
                mUser = user;
                mCurrentDate = mUser.getBirthdate();
                fillContent();
                // If the photo upload is still pending, its callback sets the final status
                // instead.
                if (!mUpdateProfilePhoto) {
                    mLoadingDialog.setStatus(mUpdateFailed ? 0 : 3);
                    // Stays true only if the photo request already failed, which keeps the avatar
                    // picker blocked.
                    isUpdating = mUpdateFailed;
                }
            }
            @Override
            public void onAPIError(ApiException apiException) {
                // On failure the save is marked as failed, so a later successful photo upload
                // reports the error, and if the photo request is still pending, no status is set
                // here.
                mUpdateProfile = false;
                mUpdateFailed = true;
                if (!mUpdateProfilePhoto) {
                    mLoadingDialog.setStatus(0);
                }
            }
            @Override
            public void onRequestError(VolleyError volleyError) {
                // Handled like an API error: the save is marked failed and the status is set only
                // if the photo request is no longer pending.
                mUpdateProfile = false;
                mUpdateFailed = true;
                if (!mUpdateProfilePhoto) {
                    mLoadingDialog.setStatus(0);
                }
            }
        });
    }

    private void updateProfilePicture() {
        AnalyticsService.sendEvent(AnalyticsService.Category.USER, "update_profile_picture", AnalyticsService.Gesture.TAP, null, mUser.isSeller());
        // Status 2 and a progress of 1.0 are set first; the upload starts only when the dialog
        // reports the progress finished.
        mLoadingDialog.setStatus(2);
        mLoadingDialog.setProgress(1.0f, getString(R.string.dialog_subtitle_picture_upload), new OnProgressFinished() {
            @Override
            public void onProgressFinished() {
                AccountService.updateProfilePhoto(mPhotoUtil.getPath(), new DAOCallback<User>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return AccountFragment.this;
                    }
                    @Override
                    public void onResponse(User user) {
                        mUpdateProfilePhoto = false;
                        // Clearing the path stops the next save from uploading the same photo
                        // again.
                        mPhotoUtil.setPath("");
                        // If the profile update is still pending, its callback sets the final
                        // status and reads mUpdateFailed then.
                        if (!mUpdateProfile) {
                            mLoadingDialog.setStatus(mUpdateFailed ? 0 : 3);
                            isUpdating = mUpdateFailed;
                        }
                    }
                    @Override
                    public void onAPIError(ApiException apiException) {
                        mUpdateProfilePhoto = false;
                        mUpdateFailed = true;
                        if (!mUpdateProfile) {
                            // Unlike the other failure paths, this one passes the exception to the
                            // dialog along with status 0.
                            mLoadingDialog.setStatus(0, apiException);
                        }
                    }
                    @Override
                    public void onRequestError(VolleyError volleyError) {
                        mUpdateProfilePhoto = false;
                        mUpdateFailed = true;
                        if (!mUpdateProfile) {
                            mLoadingDialog.setStatus(0);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadData() {
        // When no user is logged in, no request is made and the marker added in onViewCreated is
        // not removed here.
        if(AccountService.userIsLogged()) {
            AccountService.getAccount(new DAOCallback<User>() {
                @Override
                public Fragment getSourceFragment() {
                    return AccountFragment.this;
                }
                @Override
                public void onResponse(User user) {
                    // A failed load leaves mUser null, which keeps the birth date picker,
                    // hasChanged and sendData inactive.
                    mUser = user;
                    fillContent();
                    removeMarker();
                }
                @Override
                public void onAPIError(ApiException<User> apiException) {
                    addError(apiException.getStatusCode());
                }
                @Override
                public void onRequestError(VolleyError volleyError) {
                    addError(volleyError);
                }
            });
        }
    }

    private void fillContent() {
        // Resets the comparison baseline, so after every load or profile response a birth date
        // counts as changed only once the picker sets a new one.
        mCurrentDate = mUser.getBirthdate();
        rivAvatarPicture.load(mUser.getAvatarUrl());
        // The avatar click is attached here rather than in initContent, so the picture dialog can
        // only open after a user has loaded.
        CompatUtil.setOnClickListener(rivAvatarPicture, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (!isUpdating) {
                    mPictureDialog.show();
                }
            }
        });
        etAccountFirstName.setText(WordUtils.capitalize(mUser.getFirstname()));
        etAccountLastName.setText(WordUtils.capitalize(mUser.getLastname()));
        // A birth date at or before the epoch is treated as unset and leaves the field's text
        // unchanged.
        if(mUser.getBirthdate().getTime() > 0) {
            etAccountBirthDate.setText(DateFormat.getDateInstance().format(mUser.getBirthdate()));
        }
        // A zero or negative balance hides the whole wallet row.
        if(mUser.getWalletBalance() > 0) {
            tvWalletBalance.setText(StringUtil.formattedPrice(mUser.getWalletBalance()));
            tvWalletBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMain));
        }
        else {
            vWalletView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the picked date into mUser rather than mCurrentDate, which is what makes sendData see
     * the change. The month is zero-based as Calendar uses it, and set keeps the current time of
     * day.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int y, int m, int d) {
            // Ignores a date callback from a picker that is no longer attached and shown.
            if(datePickerDialog.isAdded() && datePickerDialog.isVisible()) {
                Calendar c = Calendar.getInstance();
                c.set(y, m, d);
                mUser.setBirthdate(c.getTime());
                etAccountBirthDate.setText(DateFormat.getDateInstance().format(mUser.getBirthdate()));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PhotoUtil handles the camera or gallery result and reports the local file path, which is
        // shown at once as the avatar preview; sendData later uploads from PhotoUtil's path.
        mPhotoUtil.onActivityResult(requestCode, resultCode, data, new OnImageLoadedListener() {
            @Override
            public void imageLoaded(String filePath) {
                rivAvatarPicture.load(Uri.fromFile(new File(filePath)));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera and gallery intents are dispatched through PhotoUtil, so it receives the
        // permission results.
        mPhotoUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
