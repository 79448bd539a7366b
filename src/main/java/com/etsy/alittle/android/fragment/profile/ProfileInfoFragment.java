/*
 * Shows a seller's profile details on a pull-to-refresh screen hosted by ProfileInfoActivity. The
 * activity owns the profile user, and every section is built from mActivity.getProfileUser(). When
 * the view is created, the fragment renders that user straight away if it already has a username.
 * Otherwise it fetches the user by id through SellerService, stores the result back in the
 * activity, and then renders. fillContent rebuilds the sections in a fixed order and hides the
 * loading marker last. Each list section first clears its container, so a refresh replaces rows
 * instead of appending duplicates.
 */
package com.etsy.alittle.android.fragment.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ProfileInfoActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractRefreshLoadingFragment;
import com.etsy.alittle.android.fragment.messaging.AddUserConversationDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.SellerService;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class ProfileInfoFragment extends AbstractRefreshLoadingFragment {
    private static final String TAG = ProfileInfoFragment.class.getSimpleName();
    @InjectView(R.id.shop_name) private TextView tvShopName;
    @InjectView(R.id.excerpt_layout) private ExcerptLayout excerptLayout;
    @InjectView(R.id.list_shop_info) private LinearLayout listShopInfo;
    @InjectView(R.id.shop_benefits) private TextView tvShopBenefits;
    @InjectView(R.id.list_shop_benefits) private LinearLayout listShopBenefits;
    @InjectView(R.id.list_cdv) private LinearLayout listCdv;
    @InjectView(R.id.contact_seller_1) private TextView mContactSellerBtn1;
    @InjectView(R.id.contact_seller_2) private TextView mContactSellerBtn2;
    @Inject private AddUserConversationDialogFragment mContactDialog;

    /**
     * Created once in onViewCreated from the alittle_blue color, and used by fillUsername to color
     * only the username part of the shop title.
     */
    private ForegroundColorSpan mFcs;
    /**
     * The cast in onViewCreated means this fragment only works inside ProfileInfoActivity. The
     * activity is the shared holder of the user that loadData writes and every fill method reads.
     */
    private ProfileInfoActivity mActivity;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_info;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFcs = new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.alittle_blue));
        mActivity = (ProfileInfoActivity) getActivity();
        mViewToHide = refreshLayout;
        // A non-null username is taken to mean the user is already loaded, so no request is made.
        // An id of -1 means there is nothing to fetch either, and the screen closes.
        if (mActivity.getProfileUser().getUsername() != null) {
            fillContent();
        } else if (mActivity.getProfileUser().getId() != -1) {
            loadData();
        } else {
            Logger.e(TAG, "A userId or a user must be passed to this class.");
            mActivity.finish();
        }
    }

    @Override
    public void refreshData() {
        // Clears any error view left by a previous failure before the new request starts.
        removeError();
        loadData();
    }

    @Override
    public void loadData() {
        // During a pull-to-refresh the refresh indicator already shows progress, so the marker is
        // only added for normal loads. The error callbacks below mirror this by removing the
        // marker only when not refreshing.
        if (!isRefreshing()) {
            addMarker();
        }
        SellerService.get(mActivity.getProfileUser().getId(), new DAOCallback<User>() {
            @Override
            public Fragment getSourceFragment() {
                return ProfileInfoFragment.this;
            }

            @Override
            public void onResponse(User response) {
                // A response without an id counts as a failure. Since there is no HTTP status to
                // report, addError gets 0.
                if (response == null || response.getId() == null) {
                    removeMarker();
                    addError(0);
                } else {
                    // The user must be stored in the activity before fillContent, because every
                    // fill method reads it back from there.
                    mActivity.setUser(response);
                    fillContent();
                }
            }

            @Override
            public void onAPIError(ApiException<User> error) {
                if (!isRefreshing()) {
                    removeMarker();
                }
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error) {
                if (!isRefreshing()) {
                    removeMarker();
                }
                addError(error);
            }
        });
    }

    /**
     * removeMarker runs only after all sections are filled, so the loading marker stays visible
     * until the whole page is built.
     */
    private void fillContent() {
        fillUsername();
        fillReadMore();
        fillListShopInfo();
        fillListShopBenefits();
        fillListCdv();
        fillContactSeller();
        removeMarker();
    }

    private void fillUsername() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getString(R.string.shop_more_info_shop));
        sb.append(" ");
        sb.append(mActivity.getProfileUser().getUsername());
        // The span starts one character after the label to skip the separating space. For example,
        // with a 4-character label and the username "anna", the text is 9 characters long and the
        // span covers positions 5 to 9, which colors just "anna".
        sb.setSpan(mFcs, getString(R.string.shop_more_info_shop).length()+1, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvShopName.setText(sb);
    }

    private void fillReadMore() {
        excerptLayout.setAnalytics(AnalyticsService.Category.SHOP, "read_more_description");
        // The description is cut to six lines, and the excerpt layout handles the read-more
        // expansion tracked under "read_more_description".
        excerptLayout.setMaxLines(6);
        excerptLayout.setContent(mActivity.getProfileUser().getDescription());
    }

    private void fillListShopInfo() {
        listShopInfo.removeAllViews();

        // LinkedHashMap keeps insertion order, so rows show as date, sales, rating, admirators.
        // The keys are the localized labels, and the rating row is later found by its label.
        LinkedHashMap<String, String> shopInfoList = new LinkedHashMap<>();
        // The row appears only when the shop creation date is set, and the value is taken from
        // the shop creation date.
        if (mActivity.getProfileUser().getShopCreationDate() != null && mActivity.getProfileUser().getShopCreationDate().getDate() != null) {
            // DateFormat.getDateInstance() formats in the device's default locale with the default
            // date style.
            shopInfoList.put(getString(R.string.shop_more_info_date_of_creation), DateFormat.getDateInstance().format(mActivity.getProfileUser().getShopCreationDate().getDate()));
        }
        // Zero values are treated as absent, so a shop with no sales, rating or admirators shows
        // none of those rows. A rating of 4, for example, is shown as "4/5".
        if (mActivity.getProfileUser().getNbSales() != 0) {
            shopInfoList.put(getString(R.string.shop_more_info_sales), String.valueOf(mActivity.getProfileUser().getNbSales()));
        }
        if (mActivity.getProfileUser().getRatingValue() != 0) {
            shopInfoList.put(getString(R.string.shop_more_info_evaluation), mActivity.getProfileUser().getRatingValue() + "/5");
        }
        if (mActivity.getProfileUser().getNbAdmirators() != 0) {
            shopInfoList.put(getString(R.string.shop_more_info_admirators), String.valueOf(mActivity.getProfileUser().getNbAdmirators()));
        }

        for (Map.Entry<String, String> info : shopInfoList.entrySet()) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_info, listShopInfo, false);
            TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
            TextView textValue = (TextView) rowView.findViewById(R.id.info_secondary);
            textTitle.setText(info.getKey());
            textValue.setText(info.getValue());

            // The rating row is recognized by comparing its key with the rating label. Only that
            // row gets the blue value and a tap handler that logs the event and opens the
            // evaluations route, with the user's id substituted for {id}.
            if (getString(R.string.shop_more_info_evaluation).equals(info.getKey())) {
                textValue.setTextColor(ContextCompat.getColor(getContext(),R.color.alittle_blue));
                CompatUtil.setOnClickListener(rowView, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(final View v) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP,"view_shop_ratings", AnalyticsService.Gesture.TAP);
                        Navigator.navigate(ProfileInfoFragment.this.getContext(), "alm:///sellers/{id}/evaluations", new Navigator.Param("id", mActivity.getProfileUser().getId()));
                    }
                });
            }

            listShopInfo.addView(rowView);
        }

        // The payment row is added after all info rows. It uses the single-text item_payment
        // layout and only appears when the user has at least one payment method.
        if (mActivity.getProfileUser().getAvailablePaymentMethods() != null && !mActivity.getProfileUser().getAvailablePaymentMethods().getMethods().isEmpty()) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_payment, listShopInfo, false);

            TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
            textTitle.setText(mActivity.getProfileUser().getAvailablePaymentMethods().stringMethods());

            listShopInfo.addView(rowView);
        }
    }

    private void fillListShopBenefits() {
        listShopBenefits.removeAllViews();
        ArrayList<String> benefitsList = new ArrayList<>();

        // getCustomerBenefits() is dereferenced with no null check here and below, so the user
        // must carry a benefits object before this runs.
        if (mActivity.getProfileUser().getCustomerBenefits().getDiscountVouchers() != null) {
            for (User.CustomerBenefits.Vouchers v : mActivity.getProfileUser().getCustomerBenefits().getDiscountVouchers()) {
                StringBuilder s = new StringBuilder(StringUtil.format(getString(R.string.product_payment_discount_voucher), v.getReduction(), v.getCode()));
                // When a limit or a date exists, "\n\n" is added once, and then each extra starts
                // on its own "\n". With both present the text reads base, three newlines, limit,
                // newline, date; with neither it is only the formatted reduction and code.
                if (v.getLimit() != null || v.getDate() != null) s.append("\n\n");
                if (v.getLimit() != null) {
                    s.append("\n");
                    s.append(v.getLimit());
                }
                if (v.getDate() != null) {
                    s.append("\n");
                    s.append(v.getDate());
                }

                // Each voucher gets its own expandable row and is added before the plain benefit
                // rows, so vouchers always come first in the list.
                View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_expend, listShopBenefits, false);
                ExcerptLayout excerptVoucher = (ExcerptLayout) rowView.findViewById(R.id.excerpt_layout);
                excerptVoucher.setAnalytics(AnalyticsService.Category.SHOP, "read_more_discount_info");
                excerptVoucher.setTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));
                excerptVoucher.setContent(s.toString());
                listShopBenefits.addView(rowView);
            }
        }

        if (mActivity.getProfileUser().getCustomerBenefits().isMoneyBack()) {
            benefitsList.add(getString(R.string.product_payment_money_back));
        }
        if (mActivity.getProfileUser().getCustomerBenefits().isFreeReturn()) {
            benefitsList.add(getString(R.string.product_payment_free_return));
        }
        if (mActivity.getProfileUser().getCustomerBenefits().getFreeShipping() != null) {
            for (Map.Entry<String, User.CustomerBenefits.CountryShipping> entry : mActivity.getProfileUser().getCustomerBenefits().getFreeShipping().entrySet()) {
                // The map key is used as the country in the text. When a minimum amount is
                // required it is formatted as a price; otherwise the from-zero wording is used.
                benefitsList.add(entry.getValue().isRequireMinimumAmount() ? StringUtil.format(getString(R.string.product_payment_free_shipping_from_country), StringUtil.formattedPrice(entry.getValue().getMinimumAmount()), entry.getKey()) : StringUtil.format(getString(R.string.product_payment_free_shipping_from_zero_from_country), entry.getKey()));
            }
        }

        // The benefits header shows if there is any plain benefit or at least one voucher,
        // matching the cases in which rows were added to listShopBenefits.
        tvShopBenefits.setVisibility(!benefitsList.isEmpty() ||
                (mActivity.getProfileUser().getCustomerBenefits().getDiscountVouchers() != null && mActivity.getProfileUser().getCustomerBenefits().getDiscountVouchers().size() > 0) ? View.VISIBLE : View.GONE
        );

        for (String text : benefitsList) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_payment, listShopBenefits, false);
            TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
            textTitle.setText(text);
            listShopBenefits.addView(rowView);
        }
    }

    private void fillListCdv() {
        listCdv.removeAllViews();
        LinkedHashMap<String, String> cdvList = new LinkedHashMap<>();

        // The legal status row is always present. Pro sellers add company name and registration
        // number rows; other sellers add a shop row with their username.
        cdvList.put(getString(R.string.shop_more_info_seller_condition_legal_status), mActivity.getProfileUser().stringLegalStatus());
        if (mActivity.getProfileUser().isPro()) {
            cdvList.put(getString(R.string.shop_more_info_seller_condition_company), mActivity.getProfileUser().getCompanyName());
            cdvList.put(getString(R.string.shop_more_info_seller_condition_siret), mActivity.getProfileUser().getCompanyRegistrationNumber());
        } else {
            cdvList.put(getString(R.string.shop_more_info_seller_condition_shop), mActivity.getProfileUser().getUsername());
        }

        for (Map.Entry<String, String> info : cdvList.entrySet()) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_info, listCdv, false);
            TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
            TextView textValue = (TextView) rowView.findViewById(R.id.info_secondary);
            textTitle.setText(info.getKey());
            textValue.setText(info.getValue());
            listCdv.addView(rowView);
        }

        View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_expend, listCdv, false);
        ExcerptLayout excerptCgv = (ExcerptLayout) rowView.findViewById(R.id.excerpt_layout);
        excerptCgv.setAnalytics(AnalyticsService.Category.SHOP, "read_more_cgv");
        excerptCgv.setMaxLines(6);
        excerptCgv.setTextColor(ContextCompat.getColor(getContext(),R.color.textColorPrimary));
        // A null or empty cgv falls back to the placeholder string, so this excerpt row is never
        // blank.
        excerptCgv.setContent(mActivity.getProfileUser().getCgv() != null && !mActivity.getProfileUser().getCgv().isEmpty() ? mActivity.getProfileUser().getCgv() : getString(R.string.shop_more_info_seller_condition_placeholder_cgv));
        listCdv.addView(rowView);
    }


    private void fillContactSeller() {
        // The analytics event and the dialog are wrapped in an OnFinishListener handed to
        // checkAskLoginDialog, so they run only when that method calls onFinish.
        TrackingOnClickListener contactClick = new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                OnFinishListener callback = new OnFinishListener() {
                    @Override
                    public void onFinish() {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "ask_question_about_shop", AnalyticsService.Gesture.TAP);
                        // The child fragment manager ties the injected dialog to this fragment
                        // rather than to the activity.
                        mContactDialog.show(mActivity.getProfileUser(), getChildFragmentManager());
                    }
                };
                getBaseActivity().checkAskLoginDialog(callback);
            }
        };
        // Both contact buttons share one listener, so they behave identically.
        CompatUtil.setOnClickListener(mContactSellerBtn1,contactClick);
        CompatUtil.setOnClickListener(mContactSellerBtn2,contactClick);
    }
}
