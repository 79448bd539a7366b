package com.etsy.alittle.android.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the app's screens. A link's {name} parts are filled from the params of that name, and the
 * link goes through the alm:// dispatcher; every param also travels as an extra. String, number and
 * boolean extras are put as their text, any other value as its JSON (read back with readParam).
 */
public class Navigator {

    /**
     * A fixed-size list from Arrays.asList, and getDebugPages hands out this same list, so callers
     * can't add or remove entries.
     */
    private static final List<String> DEBUG_PAGES = Arrays.asList(
            "alm://home", "alm:///about", "alm:///account", "alm:///addresses", "alm:///addresses/new",
            "alm:///addresses/{id}/edit", "alm:///cart", "alm:///cart/addresses", "alm:///cart/payment_methods",
            "alm:///catalog/search", "alm:///catalog/products/new", "alm:///catalog/products/{id}",
            "alm:///favorite-categories", "alm:///favorite-categories/products", "alm:///config_flags",
            "alm:///conversations/{conversation_id}", "alm://content/{id}", "alm:///events/categories/{id}",
            "alm:///events/{id}", "alm:///events/{id}/participants", "alm:///orders/{id}",
            "alm:///products/{product_id}", "alm:///products/{id}/comments", "alm:///products/{id}/details",
            "alm:///search", "alm:///sellers/{seller_id}", "alm:///sellers/{id}/details",
            "alm:///sellers/{id}/evaluations", "alm:///shipping_fee_profiles", "alm:///zendesk",
            "alm:///activity_feed", "alm:///favorite_products", "alm:///favorite_sellers");

    /**
     * The name both fills the {name} placeholder in a link and keys the intent extra.
     */
    public static class Param {
        private final String name;
        private final Object value;

        public Param(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static void navigate(Context context, String link, Param... params) {
        for (Param param : params) {
            link = link.replace("{" + param.name + "}", Uri.encode(String.valueOf(param.value)));
        }
        // The intent explicitly targets DeepLinkActivity, which receives the filled link as its
        // data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, DeepLinkActivity.class);
        for (Param param : params) {
            putParam(intent, param);
        }
        // A context that isn't an activity has no task to join, so Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void navigateForResult(Activity activity, int requestCode, Class<? extends Activity> activityClass, Param... params) {
        // No link is built here: the target class is opened directly, and the params travel only
        // as extras.
        Intent intent = new Intent(activity, activityClass);
        for (Param param : params) {
            putParam(intent, param);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void navigateBackToResult(Activity activity, int resultCode, Param... params) {
        Intent intent = new Intent();
        for (Param param : params) {
            putParam(intent, param);
        }
        // The result intent is set before finish, so the caller's onActivityResult receives it
        // with this code.
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    public static <T> T readParam(Intent intent, String name, Class<T> type) {
        // A missing intent or extra gives null; otherwise the text is parsed as JSON, so an extra
        // "12" read as Integer.class gives 12.
        String value = intent == null ? null : intent.getStringExtra(name);
        try {
            return value == null ? null : JacksonRequest.getObjectMapper().readValue(value, type);
        } catch (java.io.IOException e) {
            // Any parse failure becomes an unchecked IllegalArgumentException that names the
            // param.
            throw new IllegalArgumentException("Bad param " + name, e);
        }
    }

    public static List<String> getDebugPages() {
        return DEBUG_PAGES;
    }

    public static void redirectToStoreAppPage(Context context) {
        openStore(context, "market://details?id=" + context.getPackageName(),
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public static void redirectToOtherApp(Context context) {
        // The publisher name is URI-encoded once and used in both the store search and its web
        // fallback.
        String publisher = Uri.encode(context.getString(R.string.app_name_default));
        openStore(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    public static void forceOpenUrlInBrowser(Context context, Uri uri) {
        // The selector asks for the browser app; if none handles it, the plain view intent below
        // lets any app open the URI.
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The market: link needs an installed store app; when none resolves, the https page opens
     * instead, and an exception from that second start is not caught.
     */
    private static void openStore(Context context, String storeLink, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void putParam(Intent intent, Param param) {
        Object value = param.value;
        // Null, strings, numbers and booleans go in as plain text, so Boolean true is stored as
        // "true" and null as a null string extra.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            intent.putExtra(param.name, value == null ? null : String.valueOf(value));
            return;
        }
        try {
            // Any other object goes in as its JSON text, which is the form readParam parses.
            intent.putExtra(param.name, JacksonRequest.getObjectMapper().writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Param " + param.name + " can't be written", e);
        }
    }
}
