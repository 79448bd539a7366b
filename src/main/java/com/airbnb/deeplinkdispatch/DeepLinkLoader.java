/*
 * Holds a fixed table that maps deep-link URI patterns to the activity classes that handle them,
 * and finds the entry for a given URI. load fills the registry in one pass, and parseUri then
 * walks it in that same order and returns the first entry whose matches test accepts the URI. load
 * must run before parseUri; until it does, the registry is empty and every lookup returns null.
 * Many activities can be reached through more than one pattern, often a triple-slash form plus a
 * parallel double-slash form.
 */
package com.airbnb.deeplinkdispatch;

import com.etsy.alittle.android.activity.AboutActivity;
import com.etsy.alittle.android.activity.AccountActivity;
import com.etsy.alittle.android.activity.AddressAddActivity;
import com.etsy.alittle.android.activity.AddressEditActivity;
import com.etsy.alittle.android.activity.AddressesActivity;
import com.etsy.alittle.android.activity.ApiActivity;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.activity.CartAddressesActivity;
import com.etsy.alittle.android.activity.CartPaymentMethodsActivity;
import com.etsy.alittle.android.activity.CatalogProductActivity;
import com.etsy.alittle.android.activity.CategoriesActivity;
import com.etsy.alittle.android.activity.CategoryProductsActivity;
import com.etsy.alittle.android.activity.CommentsActivity;
import com.etsy.alittle.android.activity.ConfigFlagsActivity;
import com.etsy.alittle.android.activity.ConversationActivity;
import com.etsy.alittle.android.activity.DebugActivity;
import com.etsy.alittle.android.activity.EditorialActivity;
import com.etsy.alittle.android.activity.EvaluationsActivity;
import com.etsy.alittle.android.activity.EventActivity;
import com.etsy.alittle.android.activity.EventParticipantsActivity;
import com.etsy.alittle.android.activity.EventsActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.activity.OrderInfoActivity;
import com.etsy.alittle.android.activity.ProductActivity;
import com.etsy.alittle.android.activity.ProductInfoActivity;
import com.etsy.alittle.android.activity.ProfileActivity;
import com.etsy.alittle.android.activity.ProfileInfoActivity;
import com.etsy.alittle.android.activity.SearchActivity;
import com.etsy.alittle.android.activity.SearchCatalogActivity;
import com.etsy.alittle.android.activity.ShippingFeeProfilesActivity;
import com.etsy.alittle.android.activity.TextActivity;
import com.etsy.alittle.android.activity.WebActivity;
import com.etsy.alittle.android.activity.ZendeskActivity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class DeepLinkLoader {
    /**
     * Ordered list of every known entry. A LinkedList keeps insertion order, which is the order
     * parseUri tries entries in, and nothing here ever removes one.
     */
    private final List<DeepLinkEntry> registry = new LinkedList<>();

    /**
     * Appends with add, so a second call adds the whole set again after the first. Lookups still
     * return the earlier copies because parseUri stops at the first match, but a failed scan then
     * walks twice as many entries. Every entry is built with Type.CLASS, the activity class
     * itself, and a null fourth argument.
     */
    void load() {
        // Position in this list matters: if two patterns both accept one URI, parseUri returns the
        // one added first, so moving lines can change which activity a URI opens.
        this.registry.add(new DeepLinkEntry("alm:///about", DeepLinkEntry.Type.CLASS, AboutActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///account", DeepLinkEntry.Type.CLASS, AccountActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///addresses/new", DeepLinkEntry.Type.CLASS, AddressAddActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///addresses/{id}/edit", DeepLinkEntry.Type.CLASS, AddressEditActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///addresses", DeepLinkEntry.Type.CLASS, AddressesActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///api", DeepLinkEntry.Type.CLASS, ApiActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///cart", DeepLinkEntry.Type.CLASS, CartActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://cart", DeepLinkEntry.Type.CLASS, CartActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///cart/addresses", DeepLinkEntry.Type.CLASS, CartAddressesActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///cart/payment_methods", DeepLinkEntry.Type.CLASS, CartPaymentMethodsActivity.class, null));
        // This literal new pattern and the {id} pattern below both lead to CatalogProductActivity,
        // so their relative order never changes which activity is chosen.
        this.registry.add(new DeepLinkEntry("alm:///catalog/products/new", DeepLinkEntry.Type.CLASS, CatalogProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///catalog/products/{id}", DeepLinkEntry.Type.CLASS, CatalogProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///favorite-categories", DeepLinkEntry.Type.CLASS, CategoriesActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///favorite-categories/products", DeepLinkEntry.Type.CLASS, CategoryProductsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///products/{id}/comments", DeepLinkEntry.Type.CLASS, CommentsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///config_flags", DeepLinkEntry.Type.CLASS, ConfigFlagsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///conversations/{conversation_id}", DeepLinkEntry.Type.CLASS, ConversationActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://conversation/{conversation_id}", DeepLinkEntry.Type.CLASS, ConversationActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///debug", DeepLinkEntry.Type.CLASS, DebugActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://content/{id}", DeepLinkEntry.Type.CLASS, EditorialActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///sellers/{id}/evaluations", DeepLinkEntry.Type.CLASS, EvaluationsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///events/{id}", DeepLinkEntry.Type.CLASS, EventActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://event/{id}", DeepLinkEntry.Type.CLASS, EventActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///events/{id}/participants", DeepLinkEntry.Type.CLASS, EventParticipantsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///events/categories/{id}", DeepLinkEntry.Type.CLASS, EventsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://event_category/{id}", DeepLinkEntry.Type.CLASS, EventsActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://home", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://home_buyer", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://home_seller", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///activity_feed", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///favorite_products", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///favorite_sellers", DeepLinkEntry.Type.CLASS, HomeActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///orders/{id}", DeepLinkEntry.Type.CLASS, OrderInfoActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://order/{id}", DeepLinkEntry.Type.CLASS, OrderInfoActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///products", DeepLinkEntry.Type.CLASS, ProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///products/{product_id}", DeepLinkEntry.Type.CLASS, ProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://product/{product_id}", DeepLinkEntry.Type.CLASS, ProductActivity.class, null));
        // Patterns like this one put several braced names and fixed text into a single segment;
        // how braces are matched is decided inside DeepLinkEntry.matches, not here.
        this.registry.add(new DeepLinkEntry("alm://{categoryName}/{productName}-{product_id}.html", DeepLinkEntry.Type.CLASS, ProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://sell_display.php?sell_id={product_id}", DeepLinkEntry.Type.CLASS, ProductActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///products/{id}/details", DeepLinkEntry.Type.CLASS, ProductInfoActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///sellers/{seller_id}", DeepLinkEntry.Type.CLASS, ProfileActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://shop/{seller_id}", DeepLinkEntry.Type.CLASS, ProfileActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://seller/shop/{sellerName}-{seller_id}.html", DeepLinkEntry.Type.CLASS, ProfileActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///sellers/{id}/details", DeepLinkEntry.Type.CLASS, ProfileInfoActivity.class, null));
        // SearchActivity has five entries, including two {query} patterns that differ only in
        // their .shtml and .thtml suffixes.
        this.registry.add(new DeepLinkEntry("alm:///search", DeepLinkEntry.Type.CLASS, SearchActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://page/search_creation/search_creation.php", DeepLinkEntry.Type.CLASS, SearchActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://{query}.shtml", DeepLinkEntry.Type.CLASS, SearchActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://{query}.thtml", DeepLinkEntry.Type.CLASS, SearchActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm://creations.html", DeepLinkEntry.Type.CLASS, SearchActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///catalog/search", DeepLinkEntry.Type.CLASS, SearchCatalogActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///shipping_fee_profiles", DeepLinkEntry.Type.CLASS, ShippingFeeProfilesActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///text", DeepLinkEntry.Type.CLASS, TextActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///web", DeepLinkEntry.Type.CLASS, WebActivity.class, null));
        this.registry.add(new DeepLinkEntry("alm:///zendesk", DeepLinkEntry.Type.CLASS, ZendeskActivity.class, null));
    }

    /**
     * A linear scan in registry order that returns the first entry whose matches(uri) is true.
     * Nothing here throws for an unknown URI, so callers must handle null. Example: a URI that no
     * entry accepts is tested against all 54 entries before null comes back.
     */
    DeepLinkEntry parseUri(String uri) {
        Iterator<DeepLinkEntry> it = this.registry.iterator();
        while (it.hasNext()) {
            DeepLinkEntry entry = it.next();
            if (entry.matches(uri)) {
                return entry;
            }
        }
        // Reached when the loop runs out of entries without a match, and also whenever load has
        // not been called.
        return null;
    }
}
