/*
 * Opens the system share sheet for a product or a shop, optionally through a Branch short link.
 * The public product and shop methods choose the share text and pass it to the private share. That
 * method, when Branch links are enabled and an object is given, creates a short URL asynchronously
 * and shares from the callback; otherwise it shares the plain web URL at once. The final share
 * logs analytics and a Branch event, then starts a text chooser whose callback broadcast carries
 * the analytics category. The feature flags are read once, when the singleton is built at class
 * load.
 */
package com.etsy.alittle.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.receiver.SharingReceiver;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittlemarket.android.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class ShareUtil {

    /**
     * The singleton only holds the config flags. They are evaluated at class initialisation, so
     * config changes made later are not seen.
     */
    private static final ShareUtil INSTANCE = new ShareUtil();

    /**
     * Short links require both the Branch feature and its shortenUrls sub-flag.
     */
    private final boolean isBranchDeeplinkEnabled = ConfigService.isFeatureEnabled("Branch")
            && ConfigService.isFeatureEnabled("Branch", "shortenUrls");
    private final boolean isBranchLogsEnabled = ConfigService.isFeatureEnabled("Branch", "logEvents");
    private final boolean isBranchRedirectToStore = ConfigService.isFeatureEnabled("Branch", "redirectToStore");

    private ShareUtil() {}

    /**
     * A seller sharing their own product gets a different text. The product web URL is the
     * fallback link.
     */
    public static void share(Product product, BranchUniversalObject branchUniversalObject, Activity activity) {
        boolean isCurrentUser = AccountService.isCurrentUser(product.getSellerId());
        String shareString = activity.getString(isCurrentUser ? R.string.share_your_product_text : R.string.share_product_text);
        String marketingTitle = "Share Product";
        share(branchUniversalObject, shareString, product.getUrlProduct(), marketingTitle, activity, AnalyticsService.Category.PRODUCT);
    }

    /**
     * For a user who is not a seller, nothing happens and no share sheet opens. Another seller's
     * shop text is formatted with that seller's username.
     */
    public static void share(User seller, BranchUniversalObject branchUniversalObject, Activity activity) {
        if (seller.isSeller()) {
            boolean isCurrentUser = AccountService.isCurrentUser(seller.getId());
            String shareString;
            if (isCurrentUser) {
                shareString = activity.getString(R.string.share_your_shop_text);
            } else {
                shareString = StringUtil.format(activity.getString(R.string.share_shop_text), seller.getUsername());
            }
            String marketingTitle = "Share Shop";
            share(branchUniversalObject, shareString, seller.getShopUrl(), marketingTitle, activity, AnalyticsService.Category.SHOP);
        }
    }

    private static void share(BranchUniversalObject object, final String shareString, final String shareUrl, String marketingTitle, final Activity activity, final AnalyticsService.Category category) {
        // A null object or disabled short links fall through to an immediate share with the raw
        // web URL.
        if (object != null && INSTANCE.isBranchDeeplinkEnabled) {
            LinkProperties linkProperties = new LinkProperties()
                    .addControlParameter("$deeplink_path", object.getCanonicalIdentifier())
                    .addControlParameter("$desktop_url", object.getCanonicalUrl())
                    .addControlParameter("$marketing_title", marketingTitle)
                    .setFeature("sharing");
            // if redirect to store is false then use the canonical url as fallback on every platform
            if (!INSTANCE.isBranchRedirectToStore) {
                linkProperties.addControlParameter("$android_url", object.getCanonicalUrl())
                        .addControlParameter("$ios_url", object.getCanonicalUrl())
                        .addControlParameter("$ipad_url", object.getCanonicalUrl())
                        .addControlParameter("$always_deeplink", String.valueOf(false));
            }
            // Link creation is asynchronous, so the chooser opens only when the callback runs. A
            // blank url, which includes failures that return none, falls back to the web URL.
            object.generateShortUrl(activity, linkProperties, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    share(shareString, StringUtil.isNullOrBlank(url) ? shareUrl : url, activity, category);
                }
            });
        } else {
            share(shareString, shareUrl, activity, category);
        }
    }

    /**
     * Blank text is replaced by the generic app share text. The sent text is the share text, " :",
     * a newline and the URL; for example, "Hi" and "u" give "Hi :\nu".
     */
    public static void share(String shareText, String shareUrl, Activity activity, AnalyticsService.Category category) {
        AnalyticsService.sendEvent(category, "share", AnalyticsService.Gesture.TAP);
        BranchService.logEvent("Share Started");
        if (StringUtil.isNullOrBlank(shareText)) {
            shareText = activity.getString(R.string.share_app_text);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + " :\n" + shareUrl);
        sendIntent.setType("text/plain");
        Intent receiver = new Intent(activity, SharingReceiver.class);
        receiver.putExtra("category", category.getValue());
        // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses one PendingIntent, with
        // its extra updated to the latest category. Its sender is handed to the chooser so that
        // SharingReceiver gets the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
        activity.startActivity(CompatUtil.createChooser(sendIntent, activity.getString(R.string.all_share_to), pendingIntent.getIntentSender()));
    }

    /**
     * The identifier is the template without its scheme and with the id filled in. For example, id
     * 42 gives "product/42", which share sends as $deeplink_path.
     */
    public static BranchUniversalObject getBranchObject(Product product) {
        String uri = "alm://product/{product_id}";
        String canonicalIdentifier = uri.replace("alm://", "").replace("{product_id}", String.valueOf(product.getId()));
        String canonicalUrl = product.getUrlProduct();
        return getBranchUniversalObject(canonicalIdentifier, canonicalUrl);
    }

    /**
     * Same construction as for a product; seller id 7 gives "shop/7", with the shop URL as
     * canonical URL.
     */
    public static BranchUniversalObject getBranchObject(User seller) {
        String uri = "alm://shop/{seller_id}";
        String canonicalIdentifier = uri.replace("alm://", "").replace("{seller_id}", String.valueOf(seller.getId()));
        String canonicalUrl = seller.getShopUrl();
        return getBranchUniversalObject(canonicalIdentifier, canonicalUrl);
    }

    private static BranchUniversalObject getBranchUniversalObject(String canonicalIdentifier, String canonicalUrl) {
        BranchUniversalObject object = new BranchUniversalObject()
                .setCanonicalIdentifier(canonicalIdentifier)
                .setCanonicalUrl(canonicalUrl);
        return object;
    }

    /**
     * A view is registered only for a non-null object, and only when Branch event logging is
     * enabled.
     */
    public static void registerView(BranchUniversalObject branchUniversalObject) {
        if (branchUniversalObject != null && INSTANCE.isBranchLogsEnabled) {
            branchUniversalObject.registerView();
        }
    }
}
