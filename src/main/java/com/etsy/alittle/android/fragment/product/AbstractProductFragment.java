/*
 * Shows one product's detail screen: it loads the product by the id in the fragment arguments,
 * then fills every block of the layout (pictures, price, add-to-cart banner, overview,
 * description, payment info, comments, seller card, footer) from that single Product. loadData
 * fetches the product, and fillForm runs each block-filling method in turn, sharing the product
 * field and the bound views. Feature flags set in onCreate and onViewCreated choose the layout and
 * banner placement before any block is filled. Subclasses supply the overview rows through
 * getOverviewValues. Add-to-cart works in two steps: the button shows a loading dialog, and the
 * dialog appearing triggers the cart request.
 */
package com.etsy.alittle.android.fragment.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.apptimize.ApptimizeVar;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.comment.AddCommentDialogFragment;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.fragment.common.HorizontalShopFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AddProductConversationDialogFragment;
import com.etsy.alittle.android.fragment.reporting.ProductReportDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnCommentSentListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.ProductService;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.ProductSnappingLayout;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.ui.view.StrikedPriceTextView;
import com.etsy.alittle.android.util.AnalyticsUtil;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittle.android.util.ShareUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;

import io.branch.indexing.BranchUniversalObject;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public abstract class AbstractProductFragment extends AbstractLoadingFragment {

    private static final String TAG = AbstractProductFragment.class.getSimpleName();
    /**
     * Read once, when the class loads, from the application context's resources; it caps how many
     * of the seller's other products are sent to the horizontal shop list.
     */
    private static final int PRODUCT_NUMBER_BY_SELLER = AppInstance.getContext().getResources().getInteger(R.integer.shop_horizontal_product_number);

    /**
     * Set in getFeatureFlagValues; when true, the add-to-cart controls live in the sticky banner
     * instead of the in-page banner.
     */
    protected boolean mStickyAddToCartEnabled;
    protected boolean mSpinnerWithAddToCartEnabled;

    @InjectView(R.id.add_to_cart_button)
    protected View mAddToCart;

    @InjectView(R.id.product_like_button)
    private ImageView mBtnLike;

    @InjectView(R.id.about_shop_picture)
    private RoundedImageView mAboutShopPicture;
    @InjectView(R.id.seller_info_name)
    private TextView mAboutShopName;
    @InjectView(R.id.seller_info_title)
    private HidableTextView mAboutShopTitle;
    @InjectView(R.id.seller_info_made_in)
    private HidableTextView mAboutShopMadeIn;
    @InjectView(R.id.seller_info_rating_layout)
    private ViewGroup mAboutShopRatingLayout;
    @InjectView(R.id.seller_info_rating_bar)
    private RatingBar mAboutShopRatingBar;
    @InjectView(R.id.seller_info_rating_text)
    private TextView mAboutShopRatingText;
    @InjectView(R.id.about_shop_contact)
    private TextView mAboutShopContact;
    @InjectView(R.id.about_shop_see_shop)
    private TextView mAboutShopSeeShop;

    @InjectView(R.id.add_comment_button)
    private TextView mAddComment;
    @Inject
    private AddCommentDialogFragment mAddCommentDialog;

    @InjectView(R.id.list_comments)
    private LinearLayout mComments;
    @InjectView(R.id.title_comments)
    private TextView mCommentsTitle;

    @InjectView(R.id.product_name)
    private ExcerptLayout mName;
    @InjectView(R.id.product_price)
    protected PriceTextView mPrice;
    @InjectView(R.id.product_discount_price)
    protected StrikedPriceTextView mDiscountPrice;
    @InjectView(R.id.product_promo)
    private HidableTextView mPromo;
    /**
     * Looked up in setNullableViews with findViewById, so it is null when the inflated layout has
     * no secondary promo view.
     */
    private HidableTextView mPromoSecondary;
    @Inject
    private AddToCartDialogFragment mAddToCartDialog;

    @InjectView(R.id.no_quantity)
    protected TextView mNoQuantity;
    @InjectView(R.id.excerpt_layout)
    private ExcerptLayout mExcerptLayout;
    @InjectView(R.id.list_payment_info)
    private LinearLayout mPaymentInfo;

    @Inject
    private ProductReportDialogFragment mReportDialog;
    @InjectView(R.id.product_report)
    private TextView mReportProduct;

    @InjectView(R.id.product_scrollview)
    protected ScrollView mScrollView;

    @InjectView(R.id.banner_in_fragment)
    protected ViewGroup bannerInFragment;
    @InjectView(R.id.banner_sticky_layout)
    protected ViewGroup bannerStickyLayout;

    // Contact button feature
    private View contactSellerButton;
    private ViewGroup sellerRatingLayout;
    private RatingBar sellerRatingBar;
    private TextView sellerRatingText;
    // Overview feature
    protected View overviewLayout;
    protected ViewGroup overviewList;
    // Apptimize flag
    private static ApptimizeVar<Boolean> mApptimizeShowNewDesignEnabled = ApptimizeVar.createBoolean("apptimizeShowNewDesignEnabled", null);
    /**
     * Chooses the layout in getLayoutId and the row layouts for payment info and comments; it must
     * be set before the view is inflated.
     */
    private boolean mShowNewDesign;
    private static ApptimizeVar<Boolean> mApptimizeShowContactButtonEnabled = ApptimizeVar.createBoolean("apptimizeShowContactButtonEnabled", null);
    private boolean mShowContactButton;
    @Inject
    private AddProductConversationDialogFragment mContactDialog;

    @Inject
    private LoadingDialogFragment mCartLoadingDialog;

    /**
     * Read from the "product_id" argument; it is used for the product request, for comment
     * navigation, and as the container id of the seller's product list.
     */
    private int mProductId;
    protected Product product;
    private View mZoomedLayout;
    /**
     * Count of comments used by addComments and by the comment-sent listener to cap the visible
     * rows at three and to build the comments title.
     */
    private int curr;
    private ProductSnappingLayout mSnappingLayout;

    /**
     * Stays null until addSubtitle has run once after a successful load, so setUserVisibleHint can
     * tell whether there is a seller name to show yet.
     */
    private String sellerName;

    private long mAnalyticsStartTime;
    /**
     * Makes sure the "time before adding to cart" timing is sent only on the first add-to-cart tap
     * for this fragment instance.
     */
    private boolean mAnalyticsFirstClick = false;

    protected boolean hasSizeSelected;

    protected BranchUniversalObject branchUniversalObject;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && sellerName != null) {
            addSubtitle();
        }
    }

    @Override
    protected int getLayoutId() {
        return (mShowNewDesign)
            ? R.layout.fragment_product_new
            : R.layout.fragment_product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Apptimize flag
        mShowNewDesign = ConfigService.isFeatureEnabled("ProductListingPage", "showNewDesign");
        Boolean isApptimizeShowNewDesignEnabled = mApptimizeShowNewDesignEnabled.value();
        if (isApptimizeShowNewDesignEnabled != null) {
            mShowNewDesign = isApptimizeShowNewDesignEnabled.booleanValue();
        }
        // Contact button feature
        mShowContactButton = ConfigService.isFeatureEnabled("ProductListingPage", "showContactButton");
        Boolean isApptimizeShowContactButtonEnabled = mApptimizeShowContactButtonEnabled.value();
        if (isApptimizeShowContactButtonEnabled != null) {
            mShowContactButton = isApptimizeShowContactButtonEnabled.booleanValue();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getFeatureFlagValues();

        setNullableViews(view);

        // The parent of the scroll view is given to the inherited loading logic as the view to
        // hide, which covers the whole content while the product is loading or has failed.
        mViewToHide = (View) mScrollView.getParent();
        // The zoomed picture layout belongs to the activity, not to this fragment's view, so it is
        // looked up there and later given to the snapping layout.
        mZoomedLayout = getActivity().findViewById(R.id.zoomed_layout);

        mScrollView.smoothScrollTo(0, 0);

        // Without arguments there is no product id, so nothing is loaded and the cart dialog gets
        // no listener.
        if (getArguments() != null) {
            mProductId = getArguments().getInt("product_id");
            loadData();
            // The cart request starts only once the loading dialog has appeared. Its outcome is
            // shown through setStatus on the same dialog: one status on success, another carrying
            // the API error, and a third for a request failure.
            mCartLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
                @Override
                public void onLoadingDialogDisplayed() {
                    // Uses the product field as it is when the dialog appears, which is after
                    // loadData has filled it, since the button is wired only in fillForm.
                    CartService.addToCart(product, new DAOCallback<Carts>() {
                        @Override
                        public Fragment getSourceFragment() {
                            return AbstractProductFragment.this;
                        }

                        @Override
                        public void onResponse(Carts response) {
                            AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "add_to_cart_from_product", AnalyticsService.Gesture.TAP);
                            // With the go-to-cart feature on, a separate dialog is shown and the
                            // loading dialog gets a status without a title. Otherwise the loading
                            // dialog itself shows the success title.
                            if (ConfigService.isFeatureEnabled("GoToCartFromProductDialog")) {
                                mAddToCartDialog.show(getChildFragmentManager(), TAG + "." + AddToCartDialogFragment.TAG);
                                mCartLoadingDialog.setStatus(4);
                            } else {
                                mCartLoadingDialog.setStatus(3, getString(R.string.product_add_to_cart_dialog_title));
                            }
                            // Broadcasts updated counters, presumably so other screens such as the
                            // cart badge refresh after the item is added.
                            LocalBroadcastService.sendCounters(getActivity(), true);

                            // Send add to cart event
                            AnalyticsService.sendAddToCartEvent(product);
                            BranchService.logEvent("Add to Cart");
                        }

                        @Override
                        public void onAPIError(ApiException error) {
                            mCartLoadingDialog.setStatus(0, error);
                        }

                        @Override
                        public void onRequestError(VolleyError error) {
                            mCartLoadingDialog.setStatus(0);
                        }
                    });
                }

                @Override
                public void onLoadingDialogDismissed() {
                    // Nothing
                }
            });
        }
    }

    private void getFeatureFlagValues() {
        // Read on every onViewCreated, so a recreated view picks up the current config values.
        mSpinnerWithAddToCartEnabled = ConfigService.isFeatureEnabled("ProductListingPage", "spinnerWithAddToCart");
        mStickyAddToCartEnabled = ConfigService.isFeatureEnabled("ProductListingPage", "stickyAddToCart");
    }

    /**
     * Each lookup returns null when the current layout lacks that id; the set... methods check for
     * null before using these views.
     */
    protected void setNullableViews(View view) {
        mPromoSecondary = (HidableTextView) view.findViewById(R.id.product_promo_secondary);
        contactSellerButton = view.findViewById(R.id.contact_seller_button);
        sellerRatingLayout = (ViewGroup) view.findViewById(R.id.seller_rating_layout);
        sellerRatingBar = (RatingBar) view.findViewById(R.id.seller_rating_bar);
        sellerRatingText = (TextView) view.findViewById(R.id.seller_rating_text);
        overviewLayout = view.findViewById(R.id.overview_layout);
        overviewList = (ViewGroup) view.findViewById(R.id.list_overview);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.product, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // colorize light menu drawables
        ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_share, android.R.attr.textColorSecondary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_share:
                // Sharing needs the loaded product and its Branch object, so the tap is ignored
                // until loadData has succeeded.
                if (product != null) {
                    ShareUtil.share(product, branchUniversalObject, getBaseActivity());
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void loadData() {
        isLoading = true;

        addMarker();
        ProductService.get(mProductId, new DAOCallback<Product>() {

            @Override
            public Fragment getSourceFragment() {
                return AbstractProductFragment.this;
            }

            @Override
            public void onResponse(Product response) {
                isLoading = false;
                product = response;
                // The Branch object is built and its view registered before the null check, so
                // this also runs for a response with no seller.
                branchUniversalObject = ShareUtil.getBranchObject(product);

                ShareUtil.registerView(branchUniversalObject);

                // A response without a product or without a seller counts as an error, because
                // fillForm and addProductList read the seller without checking for null.
                if (product != null && product.getSeller() != null) {
                    AnalyticsUtil.sendProductViewEvent(product);
                    fillForm();
                    removeMarker();

                    // Start time for the timing sent on the first add-to-cart tap.
                    mAnalyticsStartTime = new Date().getTime();
                } else {
                    addError();
                }
            }

            @Override
            public void onAPIError(ApiException<Product> error) {
                isLoading = false;
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error) {
                isLoading = false;
                addError(error);
            }
        });
    }

    /**
     * The order matters: setAddToCartBanner has to run before setAddToCart and addQuantity,
     * because it rebinds mAddToCart and mNoQuantity to the views inside the banner that is
     * actually shown.
     */
    protected void fillForm() {
        addSubtitle();
        addProductList();
        addLikeButton();
        addSnappingLayout();
        addParallax();
        addProductTitle();
        setContactSellerButton();
        setPrice();
        setRatingBlock();
        setAddToCartBanner();
        setAddToCart();
        setOverviewBlock();
        setDescription();
        addQuantity();
        addPaymentInfo();
        addComments();
        addAboutShop();
        addFooterActions();
    }

    protected void setAddToCartBanner() {
        // Bind views to banner
        ViewGroup bannerLayout = (mStickyAddToCartEnabled)
                ? bannerStickyLayout
                : bannerInFragment;
        mAddToCart = bannerLayout.findViewById(R.id.add_to_cart_button);
        mNoQuantity = (TextView) bannerLayout.findViewById(R.id.no_quantity);
        // Set visibility of each banner
        bannerStickyLayout.setVisibility((mStickyAddToCartEnabled)
                ? View.VISIBLE
                : View.GONE);
        bannerInFragment.setVisibility((!mStickyAddToCartEnabled)
                ? View.VISIBLE
                : View.GONE);
        // The banner's height is only known after layout, so the bottom padding is applied from a
        // global layout callback. The padding stops the sticky banner from covering the end of the
        // scrolled content.
        if (mStickyAddToCartEnabled) {
            CompatUtil.addOnGlobalLayoutListener(bannerStickyLayout,
                    new OnFinishListener() {

                        @Override
                        public void onFinish() {
                            // Add bottom padding to scroll view
                            mScrollView.setPadding(0, 0, 0, bannerStickyLayout.getHeight());
                        }
                    });
        }
    }

    private void setAddToCart() {
        CompatUtil.setOnClickListener(mAddToCart, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The timing is the time from the product load to this tap, in milliseconds; for
                // example, a load at 10,000 and a tap at 25,000 send 15,000.
                if (!mAnalyticsFirstClick) {
                    AnalyticsService.sendTiming(AnalyticsService.Category.PRODUCT, new Date().getTime() - mAnalyticsStartTime,
                            "time_before_adding_product_to_cart", "Time before adding to cart");
                    mAnalyticsFirstClick = true;
                }
                // Showing the dialog is all this does; the cart request runs from the dialog
                // listener set in onViewCreated.
                mCartLoadingDialog.show(getChildFragmentManager(), "cartLoadingDialog");
            }
        });
    }

    private void setOverviewBlock() {
        if (overviewLayout != null && overviewList != null) {
            // Reset overview block
            overviewList.removeAllViews();
            LinkedHashMap<Integer, List<String>> overviewValues = getOverviewValues();
            for (Map.Entry<Integer, List<String>> entry : overviewValues.entrySet()) {
                int key = entry.getKey();
                List<String> values = entry.getValue();
                boolean hasDisplayedIcon = false;
                // Blank or null values are skipped without producing a row. The entry's key is
                // read as a drawable resource id and is drawn only on the first row that is
                // actually shown, so a group of lines shares a single icon; a key of 0 means no
                // icon.
                for (String value : values) {
                    if (StringUtil.isNullOrBlank(value)) {
                        continue;
                    }
                    View rowView = getActivity().getLayoutInflater().inflate(R.layout.item_icon_text, overviewList, false);
                    ImageView iconImageView = (ImageView) rowView.findViewById(R.id.info_icon);
                    if (key != 0 && !hasDisplayedIcon) {
                        iconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), key));
                        hasDisplayedIcon = true;
                    }
                    TextView textView = (TextView) rowView.findViewById(R.id.info_text);
                    // Values are parsed as HTML, so subclasses can include simple markup in the
                    // overview text.
                    textView.setText(Html.fromHtml(value));
                    overviewList.addView(rowView);
                }
            }
        }
    }

    private void setDescription() {
        mExcerptLayout.setAnalytics(AnalyticsService.Category.PRODUCT, "read_more_description");
        // Shows at most five lines of the description; the layout's read-more control is tracked
        // under the category and action set just above.
        mExcerptLayout.setMaxLines(5);
        mExcerptLayout.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        mExcerptLayout.setContent(product.getDescription());
    }

    private void setPrice() {
        mPrice.setText(product.getPrice(), product.getDiscountPrice());
        mDiscountPrice.setText(product.getPrice(),product.getDiscountPrice());

        // The promo percentage is worked out from the price and the discount price and stored on
        // the product, and getDisplayPromo then reads it back for display.
        product.setPromo(StringUtil.getPercentage(product.getPrice(),product.getDiscountPrice()));

        // Choose right promo to set it in the view
        HidableTextView mPromoSecondary = (this.mPromoSecondary == null || mShowContactButton)
                ? mPromo
                : this.mPromoSecondary;

        if (mPromoSecondary != null) {
            mPromoSecondary.setText(product.getDisplayPromo());
        }
    }

    private void setContactSellerButton() {
        // When the flag is on, the listener is set through CompatUtil, whose handling of a null
        // button is not shown here. When the flag is off, the button is hidden only if the layout
        // has one.
        if (mShowContactButton) {
            CompatUtil.setOnClickListener(contactSellerButton,
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        showContactSellerDialog(contactSellerButton);
                    }
                }
            );
        } else if (contactSellerButton != null) {
            contactSellerButton.setVisibility(View.GONE);
        }
    }

    private void setRatingBlock() {
        // Only the new layout has this seller rating block, so the whole step is skipped when any
        // of its views is missing.
        if (sellerRatingLayout != null
                && sellerRatingBar != null
                && sellerRatingText != null) {
            // Get seller
            User seller = product.getSeller();
            if (seller != null) {
                RatingBarUtil.setRatingBarColors(getContext(), sellerRatingBar);
                // The rating row is shown only when both the average rating and the number of
                // evaluations are positive. A seller rated 4.5 from 0 evaluations, for example,
                // hides the row.
                if (seller.getRatingValue() > 0 && seller.getNbEval() > 0) {
                    sellerRatingLayout.setVisibility(View.VISIBLE);
                    sellerRatingBar.setRating(seller.getRatingValue());
                    sellerRatingText.setText(StringUtil.format(getString(R.string.shop_evaluation_amount_for_seller),
                            seller.getNbEval()));
                } else {
                    sellerRatingLayout.setVisibility(View.GONE);
                }
                // The tap opens the seller's evaluations even though the row may have been hidden
                // just above.
                CompatUtil.setOnClickListener(sellerRatingLayout,
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_shop_ratings", AnalyticsService.Gesture.TAP);
                            Navigator.navigate(getContext(), "alm:///sellers/{id}/evaluations",
                                    new Navigator.Param("id", product.getSellerId()));
                        }
                    }
                );
            }
        }
    }

    private void addLikeButton() {
        // The last argument is passed as false here, unlike the other
        // CompatUtil.setOnClickListener calls, which use the overload without it. This method also
        // runs again from the favorite broadcast receiver.
        CompatUtil.setOnClickListener(mBtnLike, new OnLikeProductClickListener(this, product, mBtnLike, "product"), false);
    }

	private void addProductTitle() {
        mName.setAnalytics(AnalyticsService.Category.PRODUCT, "read_more_title");
        // The title is limited to two lines and has no read-more button, unlike the description.
        mName.setMaxLines(2);
        mName.displayReadMoreButton(false);
        mName.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        mName.setTextSize(R.dimen.font_normal);
        mName.setContent(product.getTitle());
	}

	private void addAboutShop() {
		User seller = product.getSeller();

		if (seller != null) {
            // Load avatar
			mAboutShopPicture.load(seller.getAvatarUrl());
            CompatUtil.setOnClickListener(mAboutShopPicture, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    mAboutShopSeeShop.performClick();
                }
            });

            // Add title
            mAboutShopTitle.setText(seller.getTitle());
            // Add country
            mAboutShopMadeIn.setText(seller.getFormattedMadeIn());

            RatingBarUtil.setRatingBarColors(getContext(), mAboutShopRatingBar);
            // Uses the same rule as setRatingBlock: the row needs both a positive rating and a
            // positive number of evaluations.
            if (seller.getRatingValue() > 0 && seller.getNbEval() > 0) {
                mAboutShopRatingLayout.setVisibility(View.VISIBLE);
                mAboutShopRatingBar.setRating(seller.getRatingValue());
                mAboutShopRatingText.setText(StringUtil.format(getString(R.string.shop_evaluation_amount),
                    seller.getNbEval()));
            } else {
                mAboutShopRatingLayout.setVisibility(View.GONE);
            }
            CompatUtil.setOnClickListener(mAboutShopRatingLayout,
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_shop_ratings", AnalyticsService.Gesture.TAP);
                        Navigator.navigate(getContext(), "alm:///sellers/{id}/evaluations",
                                new Navigator.Param("id", product.getSellerId()));
                    }
                }
            );
		}

		// The nickname and the contact and see-shop links are set up even when the seller object
		// is null.
		mAboutShopName.setText(product.getSellerNickname());
        CompatUtil.setOnClickListener(mAboutShopName, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mAboutShopSeeShop.performClick();
            }
        });

		CompatUtil.setOnClickListener(mAboutShopContact, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
                showContactSellerDialog(mAboutShopContact);
			}
		});

		CompatUtil.setOnClickListener(mAboutShopSeeShop, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
                AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_shop", AnalyticsService.Gesture.TAP);
	            Navigator.navigate(getContext(), "alm:///sellers/{seller_id}",
	                    new Navigator.Param("seller_id", product.getSellerId()));
			}
		});
	}

    /**
     * The view is used only for its resource entry name, which is sent as the analytics label so
     * the two contact buttons can be told apart.
     */
    protected void showContactSellerDialog(final View view) {
        OnFinishListener contactCallback = new OnFinishListener() {
            @Override
            public void onFinish() {
                AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "ask_question_about_product", AnalyticsService.Gesture.TAP,
                        getResources().getResourceEntryName(view.getId()));

                mContactDialog.show(product, getChildFragmentManager());
            }
        };
        // The dialog is not opened here directly; the callback is handed to the activity's login
        // check.
        getBaseActivity().checkAskLoginDialog(contactCallback);
    }

    private void addQuantity() {
        // An unavailable product hides the add-to-cart button and shows the no-quantity text in
        // the banner chosen by setAddToCartBanner. The selected quantity starts at 0 for an
        // unavailable product and at 1 otherwise.
        if (!product.isAvailable()) {
            mAddToCart.setVisibility(View.GONE);
            mNoQuantity.setVisibility(View.VISIBLE);
            product.setQuantitySelected(0);
        } else {
            product.setQuantitySelected(1);
        }
    }

    protected void addPaymentInfo() {
        // Reset payment info block
        mPaymentInfo.removeAllViews();
        // The four entries are, in order: payment methods, delivery delay with price, shipping
        // price, and the money-back text when it applies. Null entries make no row.
        List<String> listPaymentInfo = Arrays.asList(
                product.getAvailablePaymentMethods().stringMethods(),
                product.getDeliveryDelayWithPrice(),
                product.getShippingFees().stringShippingPrice(),
                (product.isMoneyBack()) ? getString(R.string.product_payment_money_back) : null
        );

        for (int i = 0; i < listPaymentInfo.size(); i++) {
            if (listPaymentInfo.get(i) != null) {
                View rowView = getActivity().getLayoutInflater().inflate(getPaymentItemLayoutRes(), mPaymentInfo, false);
                TextView textView = (TextView) rowView.findViewById(R.id.info_text);
                textView.setText(Html.fromHtml(listPaymentInfo.get(i)));
                // The position is checked in the list, not among the rows added, so the delivery
                // entry at index 1 is found even when the payment-methods entry is null. That row
                // is colored and opens the product details screen with the shipping fees.
                if (i == 1) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.alittle_blue));

                    CompatUtil.setOnClickListener(rowView, new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_shipping_details", AnalyticsService.Gesture.TAP);
                            Navigator.navigate(getContext(), "alm:///products/{id}/details",
                                    new Navigator.Param("id", product.getId()),
                                    new Navigator.Param("data", product.getShippingFees()));
                        }
                    });
                }
                mPaymentInfo.addView(rowView);
            }
        }
    }

    /**
     * Overridable so that subclasses can use their own row layout for payment info; the row must
     * contain an info_text view.
     */
    protected int getPaymentItemLayoutRes() {
        return (mShowNewDesign)
            ? R.layout.item_simple_text
            : R.layout.item_payment;
    }

	private void addParallax() {
		// The listener is added to the view tree observer, so each call adds one more listener; it
		// is called once per successful load, from fillForm.
		final ScrollView productScrollView = (ScrollView) mRootView.findViewById(R.id.product_scrollview);
	    productScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

	        @Override
	        public void onScrollChanged() {
	        	int scrollValue = productScrollView.getScrollY();
	        	RelativeLayout layoutImage = (RelativeLayout) mRootView.findViewById(R.id.infos_buy);
	        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutImage.getLayoutParams();
                int maxScrollValue = mRootView.findViewById(R.id.snapping_product).getBottom();
	        	// The scroll fraction is capped at 1, and the margin goes from 0 down to -225
	        	// pixels. For example, with scrollY 300 and the snapping layout's bottom at 600,
	        	// the fraction is 0.5 and the margin is -112, since the cast to int truncates
	        	// -112.5.
	        	float scroll = Math.min((float) scrollValue / (float) (maxScrollValue),1);
	        	// Math.min with 0 keeps the top margin from ever being positive.
	        	int parallaxY = Math.min(0,(int)(-225.0F * scroll));
	        	params.setMargins(0, parallaxY, 0, 0);
	        	layoutImage.setLayoutParams(params);
	        }
	    });
	}

	private void addFooterActions() {
		CompatUtil.setOnClickListener(mReportProduct, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				if (product != null) {
					mReportDialog.show(product, getChildFragmentManager());
				}
			}
		});
	}

	private void addComments() {
		// Reset comments block
		mComments.removeAllViews();

		// Add title comments
        if (product.getLastComments().getMeta().getTotal() == 0) {
            mCommentsTitle.setText(getString(R.string.product_no_comments));
            mComments.setVisibility(View.GONE);
        } else {
            // The title uses the singular string for exactly one comment and the plural one
            // otherwise. For example, a total of 5 gives the plural label followed by "(5)".
            mCommentsTitle.setText(StringUtil.format("%s (%d)",
                    product.getLastComments().getMeta().getTotal() > 1
                            ? getString(R.string.product_comments)
                            : getString(R.string.product_comment),
                    product.getLastComments().getMeta().getTotal()));
            mComments.setVisibility(View.VISIBLE);
        }

        // Add comments
        curr = 0;
        for (Comment comment : product.getLastComments().getComments()) {
            if (curr++ > 2) {
				break;
			}
            addComment(comment, true);
		}

        CompatUtil.setOnClickListener((ViewGroup) mCommentsTitle.getParent(), new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "view_all_comments", AnalyticsService.Gesture.TAP);
                // A tap on the title block opens the full comments screen only when at least one
                // comment row is shown.
                if (mComments.getChildCount() != 0) {
                    Navigator.navigate(getContext(), "alm:///products/{id}/comments",
                            new Navigator.Param("id", mProductId));
                }
            }
        });

        // From here on, curr counts the comments that came with the product rather than the server
        // total, and it is the count that newly sent comments are added to.
        curr = product.getLastComments().getComments().size();
        mAddCommentDialog.setOnCommentSentListener(new OnCommentSentListener() {
			@Override
			public void showComment(Comment comment) {
                mComments.setVisibility(View.VISIBLE);
				// A newly sent comment goes to the top. Once the count passes three, the row at
				// index 3 is removed so three rows stay visible. For example, with three loaded
				// comments a new one makes four, and the oldest row is dropped.
				addComment(comment, false);
				curr++;
				if (curr > 3) {
					mComments.removeViewAt(3);
				}

                mCommentsTitle.setText(StringUtil.format("%s (%d)",
                        (curr > 1 ? getString(R.string.product_comments) : getString(R.string.product_comment)),
                        curr));
			}
		});

        // Add comment
        OnFinishListener commentCallback = new OnFinishListener() {
            @Override
            public void onFinish() {
                AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "write_comment", AnalyticsService.Gesture.TAP);
                mAddCommentDialog.show(mProductId, getChildFragmentManager(), AddCommentDialogFragment.TAG);
            }
        };
        CompatUtil.setOnClickListener(mAddComment, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Writing a comment goes through the activity's login check, with the dialog
                // opening from the callback.
                getBaseActivity().checkAskLoginDialog(commentCallback);
            }
        });
	}

	private void addSubtitle() {
        // Load seller nickname
        sellerName = product.getSellerNickname();
        if (getUserVisibleHint()) {
            getBaseActivity().setActivitySubtitle(StringUtil.format(getString(R.string.product_subtitle_from_seller), sellerName));

            // Add link to the toolbar
            CompatUtil.setOnClickListener(getBaseActivity().getToolbar(), new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Checked at tap time because the toolbar belongs to the activity and keeps
                    // this listener after the product changes.
                    if (product != null && product.getSellerId() > 0) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_from_product_sticky_view", AnalyticsService.Gesture.TAP);
                        Navigator.navigate(getContext(), "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", product.getSellerId()));
                    }
                }
            });
        }
	}

	private void addProductList() {
		Fragment fragment = new HorizontalShopFragment();

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	    Bundle bundle = new Bundle();
	    // The seller id, avatar and list of products are passed as arguments so the child fragment
	    // can show them without another request.
	    bundle.putInt("userId", product.getSeller().getId());
	    if (product.getSeller().getAvatarUrl() != null) {
	    	bundle.putString("user_url", product.getSeller().getAvatarUrl());
	    }

        // Send analytics
        try {
            Products products = new Products();
            // A list shorter than the constant is passed whole; otherwise subList(0,
            // PRODUCT_NUMBER_BY_SELLER - 1) is used. For example, with a constant of 6 and 10
            // products, the first 5 are kept.
            products.setProducts(product.getSeller().getLastProducts().size() < PRODUCT_NUMBER_BY_SELLER
                            ? product.getSeller().getLastProducts()
                            : product.getSeller().getLastProducts().subList(0, PRODUCT_NUMBER_BY_SELLER - 1)
            );
            bundle.putString("user_products", JacksonRequest.getObjectMapper().writeValueAsString(products));

            AnalyticsService.sendProductImpressionsEvent(products.getProducts(), AnalyticsService.ProductList.SAME_SELLER);
        } catch (JsonProcessingException e) {
            Logger.e(TAG, "Error on JacksonRequest write value as string.");
        }

		fragment.setArguments(bundle);

        View fragmentView = mRootView.findViewById(R.id.products_list_fragment);
        if (fragmentView != null) {
            // The container is given the product id as its view id, and the replace call below
            // uses that same id, so each product fragment's container has its own id.
            fragmentView.setId(mProductId);
        }
	    // commitAllowingStateLoss lets the transaction run even if state has already been saved,
	    // which can happen because this runs from a network callback.
	    transaction.replace(mProductId, fragment).commitAllowingStateLoss();
	}

	private void addSnappingLayout() {
	    mSnappingLayout = (ProductSnappingLayout) mRootView.findViewById(R.id.snapping_product);
	    mSnappingLayout.setAnalyticsCategory(AnalyticsService.Category.PRODUCT);
	    mSnappingLayout.setAnalyticsAction("normal_picture");
	    // The pictures are shown in the snapping layout, with the activity's zoomed layout
	    // available for the enlarged view; onDestroy resets this layout.
	    mSnappingLayout.setProductSlider(product.getPictures(), mZoomedLayout);
	}

	/**
	 * addToEnd true appends, which is used for loaded comments; false inserts at index 0, which is
	 * used for a comment the user has just sent, so it appears first.
	 */
	private void addComment(Comment comment, boolean addToEnd) {
		final View rowView = getActivity().getLayoutInflater().inflate(getItemCommentLayoutRes(), mComments, false);

        RoundedImageView ivPicture = (RoundedImageView) rowView.findViewById(R.id.comment_user_picture);
        TextView tvUser = (TextView) rowView.findViewById(R.id.comment_username);
		FormattedDateTextView tvTime = (FormattedDateTextView) rowView.findViewById(R.id.comment_time);
        TextView tvContent = (TextView) rowView.findViewById(R.id.comment_content);

		if (comment.getUser() != null) {
		    ivPicture.load(comment.getUser().getAvatarUrl());
		    tvUser.setText(comment.getUser().getUsername());
            // Comments by the seller get a colored name and an avatar that opens the seller's
            // page. For other users the color is reset and the avatar's listener is cleared,
            // because the rows are inflated for each comment.
            if (!comment.getUser().isSeller()) {
                tvUser.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
                ivPicture.setOnClickListener(null);
            } else {
                tvUser.setTextColor(ContextCompat.getColor(getContext(), R.color.alittle_blue));

                CompatUtil.setOnClickListener(ivPicture, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        Navigator.navigate(getContext(), "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", comment.getUser().getId()));
                    }
                });
            }
        }

		// The time text is left as inflated when the comment has no date.
		if (comment.getDate() != null) {
            tvTime.setText(comment.getDate().getDate(), FormattedDateTextView.Format.TIME_AGO);
        }
		tvContent.setText(comment.getMessage());
        CompatUtil.setOnClickListener(rowView, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "view_single_comment", AnalyticsService.Gesture.TAP);
                Navigator.navigate(getContext(), "alm:///products/{id}/comments",
                        new Navigator.Param("id", mProductId));
            }
        });

		if (addToEnd) {
            mComments.addView(rowView);
        } else {
            mComments.addView(rowView, 0);
        }
	}

    /**
     * Overridable so that subclasses can supply their own comment row layout with the same view
     * ids.
     */
    protected int getItemCommentLayoutRes() {
        return (mShowNewDesign)
            ? R.layout.item_comment_new
            : R.layout.item_comment;
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        mLocalProductReceiver = LocalBroadcastService.registerFavoriteProduct(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only acts once the like button is bound and the product has loaded,
                // and it rebuilds the like listener from the current product.
                if (mBtnLike != null && product != null) {
                    // The flag is set now and cleared on the next main-thread pass, so only the
                    // like listener's setup for this broadcast sees it.
                    valuesFromLocalBroadcast = true;
                    addLikeButton();
                    mBtnLike.post(new Runnable() {
                        @Override
                        public void run() {
                            valuesFromLocalBroadcast = false;
                        }
                    });
                }
            }
        });
    }

	@Override
	public void onDestroy() {
        // The snapping layout exists only after a successful load, so it is reset only when it was
        // created.
        if (mSnappingLayout != null) {
            mSnappingLayout.reset();
        }
		super.onDestroy();
	}

    /**
     * Each key is a drawable resource id shown as the icon of the group's first visible line, with
     * 0 meaning no icon; each value list holds the HTML lines of that group. A LinkedHashMap keeps
     * the order in which groups are inserted.
     */
    protected abstract LinkedHashMap<Integer,List<String>> getOverviewValues();

}
