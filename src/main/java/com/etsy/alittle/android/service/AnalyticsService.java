/*
 * Sends app usage to Google Analytics through one lazily created tracker, and also passes
 * completed orders to Appboy and Answers. Every public send method fetches the shared tracker from
 * getTracker, builds a hit and sends it. A hit is an event, a timing, a screen view or an
 * ecommerce product action, and every product hit is built through createProduct. Screen views
 * read the activity's referrer to attach campaign parameters. Order IDs already reported are
 * stored in a private shared-preferences file, which sendTransactionEvents checks and init clears,
 * so a marked order is skipped until the next init.
 */
package com.etsy.alittle.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.fragment.feed.FavoriteProductsFragment;
import com.etsy.alittle.android.fragment.feed.FavoriteShopsFragment;
import com.etsy.alittle.android.fragment.product.CategoryProductsFragment;
import com.etsy.alittle.android.fragment.product.ProductsFragment;
import com.etsy.alittle.android.fragment.profile.ProfileProductsFragment;
import com.etsy.alittle.android.fragment.profile.ShopsFragment;
import com.etsy.alittle.android.fragment.search.SearchProductsFragment;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Analytics tracking
 */
public class AnalyticsService {
    /**
     * Event categories; the string value, not the constant name, is what goes into the hit's
     * category field.
     */
    public enum Category {
        UX("UX"), CART("Cart"), PRODUCT("Product"), SHOP("Shop"), CATEGORY("Category"),
        SEARCH("Search"), APP("App"), USER("User"), FEED("Feed"), HOME("Home"), CATALOG("Catalog"),
        ORDERS("Orders"), SALES("Sale"), PURCHASES("Purchase"), EVENT("Event"), DEEPLINKING("Deeplinking"),
        WEB("Web"), NOTIFICATION("Notification"), ZENDESK("Zendesk"), REQUEST("Request"), PICTURES("Picture"),
        RATING("Rating"), STATS("Statistics"), EDITORIAL("Editorial"), EXPERIMENT("Experiment");

        private String value;

        public String getValue() {
            return value;
        }

        Category(String value) {
            this.value = value;
        }

        /**
         * Linear, case-sensitive match on the sent value, not the constant name: "Cart" gives
         * CART, while "CART" or an unknown string gives null, so callers must handle null.
         */
        public static Category fromString(String value) {
            for (Category category : Category.values()) {
                if (category.value.equals(value)) {
                    return category;
                }
            }
            return null;
        }
    }

    /**
     * Optional suffix for event actions; sendEvent appends "." plus the value for every gesture
     * except NONE, whose null value is never read there.
     */
    public enum Gesture {
        NONE(null), TAP("tap"), DOUBLE_TAP("double_tap"), LONG_CLICK("long_click"),
        SCROLL("scroll"), SWIPE("swipe"), DRAG("drag"), PINCH("pinch");

        private String value;

        public String getValue() {
            return value;
        }

        Gesture(String value) {
            this.value = value;
        }
    }

    /**
     * Names of product lists as they appear in impression and click hits.
     */
    public enum ProductList {
        NONE("Undefined"), HOME("Home Page"), HOME_HORIZONTAL("Home Horizontal"), SEARCH("Search Results"),
        SELLER("Seller Shop"), FAVORITE_PRODUCTS("Favorite Products"), FAVORITE_CATEGORIES("Favorite Categories"),
        FAVORITE_SELLERS("Favorite Sellers"), SAME_SELLER("Product Same Seller"), PRODUCT_LIST("Product List (not set)"),
        SELLER_LIST("Seller Last Products List (not set)"), EDITORIAL("Editorial");

        private String value;

        public String getValue() {
            return value;
        }

        ProductList(String value) {
            this.value = value;
        }

        /**
         * Checks run in this order and the first match wins, so a fragment that is an instance of
         * several listed classes gets the earliest one. A null fragment or any other fragment
         * yields NONE. CategoryProductsFragment maps to FAVORITE_CATEGORIES.
         */
        public static ProductList fromSource(Fragment source) {
            ProductList list = NONE;
            if (source instanceof SearchProductsFragment) {
                list = SEARCH;
            } else if (source instanceof ProfileProductsFragment) {
                list = SELLER;
            } else if (source instanceof FavoriteProductsFragment) {
                list = FAVORITE_PRODUCTS;
            } else if (source instanceof ProductsFragment) {
                list = PRODUCT_LIST;
            } else if (source instanceof CategoryProductsFragment) {
                list = FAVORITE_CATEGORIES;
            } else if (source instanceof FavoriteShopsFragment) {
                list = FAVORITE_SELLERS;
            } else if (source instanceof ShopsFragment) {
                list = SELLER_LIST;
            }
            return list;
        }
    }

    private static final String TAG = AnalyticsService.class.getSimpleName();
    /**
     * Built when the class is first loaded, and the constructor reads AppInstance.getContext(), so
     * the application context must exist before any static method here is first called.
     */
    private static final AnalyticsService INSTANCE = new AnalyticsService();
    private final Context mContext;
    /**
     * Trackers created on demand by getTrackerInternal, one per TrackerName; every access goes
     * through synchronized methods.
     */
    private final HashMap<TrackerName, Tracker> mTrackers;

    public enum TrackerName {
        APP_TRACKER,
    }

    private AnalyticsService() {
        mTrackers = new HashMap<>();
        mContext = AppInstance.getContext();
    }

    /**
     * Clears the transaction-analytics preferences, dropping every order ID recorded by
     * sendTransactionEvents, so those orders can be reported again afterwards; returns the
     * singleton.
     */
    public static AnalyticsService init() {
        return INSTANCE.initInternal();
    }

    private AnalyticsService initInternal() {
        SharedPreferences transactionAnalyticsPreferences = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs_transaction_analytics), Context.MODE_PRIVATE);
        transactionAnalyticsPreferences.edit().clear().apply();
        return this;
    }

    /**
     * Locks on the class here and on INSTANCE inside getTrackerInternal, so concurrent first calls
     * create only one tracker per name.
     */
    public static synchronized Tracker getTracker(TrackerName trackerId) {
        return INSTANCE.getTrackerInternal(trackerId);
    }

    private synchronized Tracker getTrackerInternal(TrackerName trackerId) {
        // The tracker ID is read from the GoogleAnalytics/trackerID config entry only when the
        // tracker is first created; later config changes don't reach an existing tracker.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppInstance.getContext());
            Tracker t = analytics.newTracker(
                    ConfigService.getConfigByKeys(
                            "GoogleAnalytics",
                            "trackerID"
                    ).getStringValue()
            );
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Sets the tracker's user ID from the current session, or null when there is no session, user
     * or user ID. It then sends a "user_id_sent" event whose custom dimension 1 classifies the
     * user.
     */
    public static void setUserId() {
        final User user = AccountService.getCurrentSession() != null ? AccountService.getCurrentSession().getUser() : null;
        final String userId = (user != null && user.getId() != null) ? String.valueOf(user.getId()) : null;
        final Tracker tracker = getTracker(TrackerName.APP_TRACKER);

        // Set on the tracker rather than on one hit, so the ID goes with every later hit from this
        // tracker.
        tracker.set("&uid", userId);

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(Category.USER.getValue())
                .setAction("user_id_sent");
        String userStatus = "Anonymous";

        // No user stays "Anonymous". A seller with purchases becomes "Seller & Buyer" and one
        // without is "Seller"; a non-seller with purchases is "Buyer" and one with none is
        // "Prospect".
        if (user != null) {
            if (user.isSeller()) {
                userStatus = "Seller";
                if (user.getPurchaseCount() > 0) {
                    userStatus += " & Buyer";
                }
            } else {
                if (user.getPurchaseCount() > 0) {
                    userStatus = "Buyer";
                } else {
                    userStatus = "Prospect";
                }
            }
        }

        eventBuilder.setCustomDimension(1, userStatus);
        // One Experiment event per variant, with the variant name as action and its value as
        // label; these are sent before the user event below.
        for (Map.Entry<String, String> variant : ApptimizeService.getVariants().entrySet()) {
            sendEvent(Category.EXPERIMENT, variant.getKey(), Gesture.NONE, variant.getValue());
        }

        tracker.send(eventBuilder.build());
    }

    /**
     * Determine if the current activity is being opened from Google's AppCrawler.
     * If this is true, disable appboy.
     */
    public static void blockActionsToCrawlerIndexing(AbstractBaseActivity context) {
        // Only referrers with the android-app scheme are inspected; a null referrer leaves Appboy
        // untouched.
        Uri uri = context.getReferrer();
        if (uri != null && uri.getScheme().equals("android-app")) {
            // this is a deep link being passed to us from an android app
            AndroidAppUri aUri = AndroidAppUri.newAndroidAppUri(uri);
            final String referrerPackage = aUri.getPackageName();
            if ("com.google.appcrawler".equals(referrerPackage)) {
                // This was called by AppCrawler.
                // Disable all communication with appboy.
                AppboyService.disableAppboyRequests();
            }
        }
    }


    /**
     * setScreenName stays on the tracker, so later hits that don't set a screen are also
     * attributed to this name.
     */
    public static void sendScreen(AbstractBaseActivity context, String screenName) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder hitBuilder = getViewScreenViewBuilder(context);
        tracker.send(hitBuilder.build());
    }

    /**
     * Helper to extract referral information from the referrer of this activity.
     */
    @NonNull
    private static HitBuilders.ScreenViewBuilder getViewScreenViewBuilder(AbstractBaseActivity context) {
        // Maps the referrer to utm_medium/utm_source campaign parameters. Web referrers become
        // organic from google.com or a referral from their host. The Google search app becomes a
        // referral from google_app, and AppCrawler gets none. This app's own package uses the
        // intent data, and any other app package becomes a referral from its package name. No
        // referrer leaves the builder empty.
        String host;
        Uri uri = context.getReferrer();
        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
        if (uri != null) {
            if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                host = uri.getHost();
                if (host.equals("www.google.com")) {
                    hitBuilder.setCampaignParamsFromUrl(
                            String.format("?%s=%s&%s=%s", "utm_medium", "organic", "utm_source", "google.com")
                    );
                } else {
                    // For a referrer host h the parameters are
                    // "?utm_medium=referral&utm_source=h".
                    hitBuilder.setCampaignParamsFromUrl(
                            String.format("?%s=%s&%s=%s", "utm_medium", "referral", "utm_source", host)
                    );
                }
            } else if (uri.getScheme().equals("android-app")) {
                // this is a deep link being passed to us from an android app
                AndroidAppUri aUri = AndroidAppUri.newAndroidAppUri(uri);
                final String referrerPackage = aUri.getPackageName();
                if ("com.google.android.googlequicksearchbox".equals(referrerPackage)) {
                    hitBuilder.setCampaignParamsFromUrl(
                            String.format("?%s=%s&%s=%s", "utm_medium", "referral", "utm_source", "google_app")
                    );
                } else if ("com.google.appcrawler".equals(referrerPackage)) {
                    // This was called by AppCrawler: no campaign params.
                } else if ("com.etsy.alittlemarket.android".equals(referrerPackage)) {
                    Uri originUri = null;
                    if (context.getIntent() != null) {
                        originUri = context.getIntent().getData();
                    }
                    // The intent's own URL carries the campaign parameters. It is read as-is
                    // first, then rewritten without them, so a later call on the same activity
                    // finds no utm parameters in its data.
                    if (originUri != null) {
                        hitBuilder.setCampaignParamsFromUrl(originUri.toString());
                        // Decodes the URL, deletes each utm_ pair with its leading &, then turns a
                        // leftover "?&" into "?": "?utm_source=a&id=5" becomes "?&id=5" and then
                        // "?id=5".
                        String noQueryUrl = android.net.Uri.decode(originUri.toString()).replaceAll("(&?utm_[^&]+=[^&]+)", "").replaceFirst("\\?&", "?");
                        context.getIntent().setData(Uri.parse(noQueryUrl));
                    }
                } else {
                    hitBuilder.setCampaignParamsFromUrl(
                            String.format("?%s=%s&%s=%s", "utm_medium", "referral", "utm_source", referrerPackage)
                    );
                }
            }
        }
        return hitBuilder;
    }

    /**
     * All overloads end in the Long version: here there is no label and no value. Below,
     * true/false become 1/0, and a null Integer stays a null value.
     */
    public static void sendEvent(Category category, String action, Gesture gesture) {
        sendEvent(category, action, gesture, null, (Long) null);
    }

    public static void sendEvent(Category category, String action, Gesture gesture, String label) {
        sendEvent(category, action, gesture, label, (Long) null);
    }

    public static void sendEvent(Category category, String action, Gesture gesture, String label, boolean value) {
        sendEvent(category, action, gesture, label, value ? 1L : 0L);
    }

    public static void sendEvent(Category category, String action, Gesture gesture, String label, Integer value) {
        sendEvent(category, action, gesture, label, value != null ? Long.valueOf(value) : null);
    }

    public static void sendEvent(Category category, String action, Gesture gesture, String label, Long value) {
        // A missing category or action drops the event silently.
        if (category == null || action == null) {
            return;
        }
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        // Normalises the action: " Add To Cart " with TAP becomes "add_to_cart.tap". Only spaces
        // are replaced; other characters pass through.
        action = action.trim().toLowerCase().replaceAll(" ", "_");
        if (gesture != Gesture.NONE) {
            action += "." + gesture.getValue();
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category.getValue())
                .setAction(action);

        if (label != null) {
            eventBuilder.setLabel(label);
        }
        if (value != null) {
            eventBuilder.setValue(value);
        }

        tracker.send(eventBuilder.build());
        // Mirrors each sent event into the Crashlytics log as "category ; action".
        CrashlyticsService.log(category.getValue() + " ; " + action);
    }

    public static void sendTiming(Category category, long interval, String name, String label) {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);

        // interval is sent as the timing value; unlike sendEvent, category has no null check here.
        HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                .setCategory(category.getValue())
                .setValue(interval)
                .setVariable(name)
                .setLabel(label);

        tracker.send(timingBuilder.build());
    }

    /**
     * Reports the orders of a container once to Analytics, Appboy and Answers; a null container or
     * a non-positive ID is ignored.
     */
    public static void sendTransactionEvents(Summary.OrderContainer orderContainer) {
        if (orderContainer == null || orderContainer.getId() <= 0) {
            return;
        }

        // Do not send transaction event twice
        SharedPreferences sharedPreferences = AppInstance.getContext().getSharedPreferences(AppInstance.getContext().getString(R.string.shared_prefs_transaction_analytics), Context.MODE_PRIVATE);
        // Container IDs are stored as boolean keys; a key already set to true means this container
        // was reported before.
        if (sharedPreferences.getBoolean(String.valueOf(orderContainer.getId()), false)) {
            return;
        }

        boolean success = true;
        final String currency = ConfigService.getConfigByKeys("CurrencyCode").getStringValue();
        // The three sends run in this order, and an exception from any of them is swallowed. The
        // ID is recorded only when all three finish, so after a failure a later call repeats all
        // three, including those that already succeeded.
        try {
            AnalyticsService.sendTransactionEvent(orderContainer, currency);
            AppboyService.sendTransactionEvent(orderContainer, currency);
            AnswersService.sendTransactionEvent(orderContainer, currency);
        } catch (Exception e) {
            success = false;
        } finally {
            // Save this transaction event in shared preferences
            if (success) {
                sharedPreferences.edit().putBoolean(String.valueOf(orderContainer.getId()), true).apply();
            }
        }

    }

    /**
     * Sends one screen-view hit holding an impression per product, positioned from startIndex:
     * with startIndex 20 the third product gets position 22. An empty list sends nothing.
     */
    public static void sendProductImpressionsEvent(List<Product> products, ProductList fromList, int startIndex) {
        if (products.isEmpty()) {
            return;
        }

        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(product, startIndex + i);
            builder.addImpression(analyticsProduct, fromList.getValue());
        }
        tracker.send(builder.build());
    }

    /**
     * Positions start at 0, for a list shown from its top.
     */
    public static void sendProductImpressionsEvent(List<Product> products, ProductList fromList) {
        sendProductImpressionsEvent(products, fromList, 0);
    }

    /**
     * Click hit for a single product at the given position in fromList.
     */
    public static void sendProductClickEvent(Product product, ProductList fromList, int position) {
        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);

        com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(product, position);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_CLICK)
                .setProductActionList(fromList.getValue());

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(analyticsProduct)
                .setProductAction(productAction);
        tracker.send(builder.build());
    }

    public static void sendProductViewEvent(Product product) {
        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);
        // No list is attached to this detail hit, and the position is fixed at 1.
        int position = 1;

        com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(product, position);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(analyticsProduct)
                .setProductAction(productAction);
        tracker.send(builder.build());
    }

    public static void sendAddToCartEvent(Product product) {
        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);
        // Same shape as the detail hit, with position fixed at 1 and an add action.
        int position = 1;

        com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(product, position);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(analyticsProduct)
                .setProductAction(productAction);
        tracker.send(builder.build());
    }

    public static void sendRemoveFromCartEvent(List<Product> products) {
        if (products.isEmpty()) {
            return;
        }

        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_REMOVE);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setProductAction(productAction);
        // Positions here are zero-based list indices, unlike the fixed 1 of the single-product
        // hits.
        for (int i = 0; i < products.size(); i++) {
            com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(products.get(i), i);
            builder.addProduct(analyticsProduct);
        }
        tracker.send(builder.build());
    }

    public static void sendCheckoutEvent(List<Product> products, int step, String option) {
        if (products.isEmpty()) {
            return;
        }

        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);

        // step is passed as-is; a null option leaves the checkout options unset.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(step);
        if (option != null) {
            productAction.setCheckoutOptions(option);
        }

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setProductAction(productAction);
        for (int i = 0; i < products.size(); i++) {
            com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(products.get(i), i);
            builder.addProduct(analyticsProduct);
        }
        tracker.send(builder.build());
    }

    /**
     * Records only the option chosen at a checkout step, without products.
     */
    public static void sendCheckoutOptionEvent(int step, String option) {
        Tracker tracker = AnalyticsService.getTracker(TrackerName.APP_TRACKER);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT_OPTION).setCheckoutStep(step);
        if (option != null) {
            productAction.setCheckoutOptions(option);
        }

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setProductAction(productAction);
        tracker.send(builder.build());
    }


    /**
     * Sends one purchase hit per order, with revenue, shipping, tax fixed at 0 and the seller ID
     * as affiliation. The affiliation is null when the seller or its ID is missing. It also sends
     * one Cart event per entry, recording whether the bought product was a favourite.
     */
    private static void sendTransactionEvent(Summary.OrderContainer orderContainer, String currencyCode) {
        final Tracker tracker = AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER);

        // The currency is set on the tracker itself, so it also applies to any later hit from it.
        tracker.set("&cu", currencyCode);

        int i = 1;
        for (Order order : orderContainer.getOrders()) {

            String transactionId = String.valueOf(order.getId());
            float revenue = order.getMeta().getTotal();
            float tax = 0;
            float shipping = order.getMeta().getTotalShipping();
            String affiliation = ((order.getSeller() != null) && order.getSeller().getId() != null) ? String.valueOf(order.getSeller().getId()) : null;

            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(transactionId).setTransactionAffiliation(affiliation).setTransactionRevenue(revenue).setTransactionTax(tax).setTransactionShipping(shipping);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setProductAction(productAction);
            int j = 1;
            for (Order.Entry entry : order.getEntries()) {
                Product product = entry.getProduct();
                // Position is the product of the order and entry counters, both starting at 1. The
                // third entry of the second order gets 6, and the first entry of the second order
                // shares position 2 with the second entry of the first.
                com.google.android.gms.analytics.ecommerce.Product analyticsProduct = createProduct(product, i * j)
                        .setCategory(entry.getProductCategoryId())
                        .setPrice(product.getPrice())
                        .setQuantity(entry.getQuantity());

                builder.addProduct(analyticsProduct);
                // Boolean overload, so the value is 1 for a favourite and 0 otherwise.
                AnalyticsService.sendEvent(
                        AnalyticsService.Category.CART, "bought_favorite_product", AnalyticsService.Gesture.NONE, null, entry.getProduct().isFavorite()
                );
                j++;
            }

            tracker.send(builder.build());
            i++;
        }
    }

    /**
     * Builds the ecommerce product used by every product hit. It sets the ID, the title as name
     * and the seller ID as brand; both IDs are turned into strings with String.valueOf.
     */
    private static com.google.android.gms.analytics.ecommerce.Product createProduct(Product product, int position) {
        return new com.google.android.gms.analytics.ecommerce.Product()
                .setId(String.valueOf(product.getId()))
                .setName(product.getTitle())
                .setBrand(String.valueOf(product.getSellerId()))
                .setPosition(position);
    }

    /**
     * Forwards the activity start to the Analytics singleton obtained from that activity;
     * reportActivityStop below forwards the matching stop.
     */
    public static void reportActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void reportActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }
}
