/*
 * Sends and registers in-process broadcasts through LocalBroadcastManager for five events: product
 * favourite, seller favourite, counter refresh, changed counters and catalog change. Favourite
 * broadcasts carry no extras. Instead, the new state is stored in two maps on the eager singleton,
 * and receivers read it back with getProductFavorite or getSellerFavorite, passing the value they
 * already hold. Each register method returns the receiver so the caller can keep it and later hand
 * it to unregisterReceiver.
 */
package com.etsy.alittle.android.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.user.Counters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LocalBroadcastService {

    public static final String TAG = LocalBroadcastService.class.getSimpleName();

    private static final LocalBroadcastService INSTANCE = new LocalBroadcastService();

    /**
     * Maps a product id to the last favourite state sent for it. Only sendFavoriteProduct adds
     * entries, and nothing in this class removes them.
     */
    private final HashMap<Integer, Boolean> favoriteProducts;
    private final HashMap<Integer, Boolean> favoriteSellers;

    /**
     * Suppresses the lint suggestion to use SparseArray for Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    private LocalBroadcastService() {
        this.favoriteProducts = new HashMap<>();
        this.favoriteSellers = new HashMap<>();
    }

    public static void sendFavoriteProduct(Context context, int productId, boolean favorite) {
        Intent intent = new Intent("event_favorite_product");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The map is written after sendBroadcast. This still works because sendBroadcast only
        // queues delivery to the main thread, so when the call is made on the main thread,
        // receivers run after this put.
        INSTANCE.favoriteProducts.put(productId, favorite);
    }

    public static void sendFavoriteSeller(Context context, int sellerId, boolean favorite) {
        Intent intent = new Intent("event_favorite_seller");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        INSTANCE.favoriteSellers.put(sellerId, favorite);
    }

    public static void sendCounters(Context context, boolean resetCounters) {
        Intent intent = new Intent("event_counters");
        // registerCounters reads this flag back and defaults it to false when it is absent.
        intent.putExtra("event_counters_reset_counters", resetCounters);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void sendCountersChanged(Context context, ArrayList<String> countersChanged) {
        Intent intent = new Intent("event_counters_changed");
        intent.putStringArrayListExtra("event_counters_changed_counters", countersChanged);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendCountersChanged(Context context, String... countersChanged) {
        // The varargs are copied into an ArrayList because putStringArrayListExtra requires that
        // type.
        sendCountersChanged(context, new ArrayList<>(Arrays.asList(countersChanged)));
    }

    /**
     * Compares the purchases, sales and messages counts in changes against
     * AppInstance.getCounters() and names the ones that differ. For example, with stored purchases
     * 2 and new purchases 3, and sales and messages equal, it sends ["purchases"]. It sends even
     * when nothing differs, in which case the list is empty. The changes argument must be
     * non-null.
     */
    public static void sendCountersChanged(Context context, Counters changes) {
        ArrayList<String> countersChanged = new ArrayList<>();
        if (changes.getPurchases() != AppInstance.getCounters().getPurchases())
            countersChanged.add("purchases");
        if (changes.getSales() != AppInstance.getCounters().getSales())
            countersChanged.add("sales");
        if (changes.getMessages() != AppInstance.getCounters().getMessages())
            countersChanged.add("messages");
        sendCountersChanged(context, countersChanged);
    }

    public static void sendCatalogChanged(Context context) {
        Intent intent = new Intent("event_catalog_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static BroadcastReceiver registerFavoriteProduct(Context context, BroadcastReceiver receiver) {
        return registerBroadcast(context, "event_favorite_product", receiver);
    }

    public static BroadcastReceiver registerFavoriteSeller(Context context, BroadcastReceiver receiver) {
        return registerBroadcast(context, "event_favorite_seller", receiver);
    }

    /**
     * Wraps the listener in a receiver that extracts the reset flag. If the listener is null, the
     * receiver is still registered but does nothing.
     */
    public static BroadcastReceiver registerCounters(Context context, final OnCountersFinishListener onFinishListener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean resetCounters = intent.getBooleanExtra("event_counters_reset_counters", false);
                if (onFinishListener != null) {
                    onFinishListener.onFinish(resetCounters);
                }
            }

        };
        return registerBroadcast(context, "event_counters", receiver);
    }

    public static BroadcastReceiver registerCountersChanged(Context context, final OnCountersChangedFinishListener onFinishListener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<String> countersChanged = intent.getStringArrayListExtra("event_counters_changed_counters");
                // A broadcast without the extra is turned into an empty list, so the listener is
                // never passed null.
                if (countersChanged == null) {
                    countersChanged = new ArrayList<>();
                }
                if (onFinishListener != null) {
                    onFinishListener.onFinish(countersChanged);
                }
            }

        };
        return registerBroadcast(context, "event_counters_changed", receiver);
    }

    public static BroadcastReceiver registerCatalogChanged(Context context, BroadcastReceiver receiver) {
        return registerBroadcast(context, "event_catalog_changed", receiver);
    }

    private static BroadcastReceiver registerBroadcast(Context context, String event, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(event));
        // Returns the receiver it was given so that callers can store it in one expression for
        // unregisterReceiver.
        return receiver;
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Makes it harmless to unregister a receiver field that was never set.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * Returns the stored state when the product has one, and otherwise the caller's value. For
     * example, stored true with given false returns true; no entry with given false returns false.
     * The inequality test only decides which of two values is returned, and both cases give the
     * stored value when one exists.
     */
    public static boolean getProductFavorite(int productId, boolean favorite) {
        return INSTANCE.favoriteProducts.containsKey(productId) && INSTANCE.favoriteProducts.get(productId) != favorite ? INSTANCE.favoriteProducts.get(productId) : favorite;
    }

    public static boolean getSellerFavorite(int sellerId, boolean favorite) {
        return INSTANCE.favoriteSellers.containsKey(sellerId) && INSTANCE.favoriteSellers.get(sellerId) != favorite ? INSTANCE.favoriteSellers.get(sellerId) : favorite;
    }

    /**
     * Only overwrites existing entries. A product never passed to sendFavoriteProduct stays
     * absent, so getProductFavorite keeps returning the caller's value for it.
     */
    public static void setProductFavoriteIfAny(int productId, boolean favorite) {
        if (INSTANCE.favoriteProducts.containsKey(productId)) {
            INSTANCE.favoriteProducts.put(productId, favorite);
        }
    }

    public static void setSellerFavoriteIfAny(int sellerId, boolean favorite) {
        if (INSTANCE.favoriteSellers.containsKey(sellerId)) {
            INSTANCE.favoriteSellers.put(sellerId, favorite);
        }
    }

    /**
     * Receives the counter names from sendCountersChanged: purchases, sales and messages from the
     * Counters overload, or whatever strings were given to the varargs overload.
     */
    public abstract static class OnCountersChangedFinishListener {

        public abstract void onFinish(ArrayList<String> countersChanged);

    }

    public abstract static class OnCountersFinishListener {

        public abstract void onFinish(boolean resetCounters);

    }

}
