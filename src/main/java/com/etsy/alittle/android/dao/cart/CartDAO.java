/*
 * Sends cart requests to the /cart/container API endpoints to fetch, add, remove, edit and check
 * out carts and to remove vouchers, and returns each parsed Carts response through the caller's
 * DAOCallback. Each public method builds an HttpParams, wraps it in an ApiRequest and passes it to
 * executeRequest. An anonymous JacksonRequestCallback tells Jackson to parse the body as Carts.
 * When the response has a non-null carts list, the callback first recomputes the app-wide cart
 * product counter and broadcasts it, then forwards the response and error through callback(...).
 * Requests are asynchronous, so each method returns before its result arrives.
 */
package com.etsy.alittle.android.dao.cart;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AnalyticsService.Category;
import com.etsy.alittle.android.service.AnalyticsService.Gesture;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CartDAO extends AbstractDAO<Carts> {

    private static final String TAG = CartDAO.class.getSimpleName();

    /**
     * get sends the ordinal of this value as the summary parameter, so RECAP sends 0 and ORDER
     * sends 1; reordering the constants changes what the server receives.
     */
    public enum Page { RECAP, ORDER }

    /**
     * Form field names used by edit, filled in with String.format: QUANTITY and SIZE take the cart
     * id and then the cart product id, BUYER_MESSAGE and SHIPPING_MODE take only the cart id, and
     * the other three have no placeholders.
     */
    public enum Param {

        QUANTITY("cartContainer[carts][%d][products][%d][qte]"),
        SIZE("cartContainer[carts][%d][products][%d][size]"),
        DESTINATION("cartContainer[destination]"),
        BILLING_ADDRESS_ID("cartContainer[billingAddressId]"),
        SHIPPING_ADDRESS_ID("cartContainer[shippingAddressId]"),
        BUYER_MESSAGE("cartContainer[carts][%d][buyerMessage]"),
        SHIPPING_MODE("cartContainer[carts][%d][shippingMode]");

        private final String value;
        public String getValue() { return value; }

        private Param(String value) { this.value = value; }
        /**
         * Matches against the raw template string, not the enum name, so only an exact unformatted
         * pattern such as cartContainer[destination] is found; anything else, including a key
         * whose numbers are already filled in, returns null.
         */
        public static Param fromString(String param) {
            for (Param p : Param.values()) {
                if (p.getValue().equals(param))
                    return p;
            }
            return null;
        }
    }

    /**
     * Always adds the apps.cb3x feature, set to on or off from the Financing feature in
     * ConfigService; get and checkout both call it.
     */
    private void addParamFinancing(HttpParams params) {
        params.addFeature("apps.cb3x", ConfigService.isFeatureEnabled("Financing") ? "on" : "off");
    }

    /**
     * Adds the template feature only when Financing is enabled; the Financing/template config
     * entry is dereferenced directly, so it must exist whenever the feature is on.
     */
    private void addParamFinancingTemplate(HttpParams params) {
        if (ConfigService.isFeatureEnabled("Financing")) {
            String template = ConfigService.getConfigByKeys("Financing", "template").getStringValue();
            params.addFeature("apps.cb3x.testtemplateonprod", template);
        }
    }

    /**
     * page must not be null because its ordinal is read.
     */
    public void get(Page page, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();
        params.add("summary", page.ordinal());

        addParamFinancing(params);

        executeRequest(new ApiRequest<Carts>(Method.GET, "/cart/container", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                // Only a response that has a carts list updates the counter; on an error or a body
                // with no carts list, the counter keeps its previous value and the error is still
                // passed on.
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                // Tells the Jackson request to deserialize the body as a single Carts object.
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * Posts the chosen payment method; unlike get, it adds both the Financing flag and, when
     * Financing is enabled, the template feature.
     */
    public void checkout(String paymentMethodId, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();
        params.add("paymentMethodId", paymentMethodId);

        addParamFinancing(params);
        addParamFinancingTemplate(params);

        executeRequest(new ApiRequest<Carts>(Method.POST, "/cart/container/checkout", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                // The counter is recomputed from whatever carts the server returns after checkout.
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * Wraps each item in a one-element list; a null cart or product becomes a list holding null,
     * which the list version skips.
     */
    public void remove(Cart cart, Product product, boolean moveToFavorites, final DAOCallback<Carts> callback) {
        remove(Collections.singletonList(cart), Collections.singletonList(product), moveToFavorites, callback);
    }

    /**
     * Null lists and null entries are skipped, so either id list may be sent empty; the two lists
     * are built independently, with no pairing by position.
     */
    public void remove(List<Cart> carts, List<Product> products, boolean moveToFavorites, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();

        ArrayList<String> productIds = new ArrayList<String>();
        if (products != null) {
            for (Product product : products) {
                if (product != null) {
                    productIds.add(String.valueOf(product.getId()));
                }
            }
        }

        ArrayList<String> cartIds = new ArrayList<String>();
        if (carts != null) {
            for (Cart cart : carts) {
                if (cart != null) {
                    cartIds.add(String.valueOf(cart.getCartId()));
                }
            }
        }

        // Both lists are always added, even when empty, while moveToFavorites is sent as 1 only
        // when true and left out otherwise.
        params.add("productIds", productIds);
        params.add("cartIds", cartIds);
        if (moveToFavorites) {
            params.add("moveToFavorites", 1);
        }

        // Uses the same path as get and add but with DELETE, so the method alone decides the
        // operation.
        executeRequest(new ApiRequest<Carts>(Method.DELETE, "/cart/container", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * product must not be null, because the list version dereferences every entry without a null
     * check.
     */
    public void add(Product product, final DAOCallback<Carts> callback) {
        add(Collections.singletonList(product), callback);
    }

    /**
     * A null list sends an empty productIds list; each product adds its id, plus optional quantity
     * and size fields keyed by its id.
     */
    public void add(List<Product> products, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();
        ArrayList<String> productIds = new ArrayList<String>();
        if (products != null) {
            for (Product product : products) {
                productIds.add(String.valueOf(product.getId()));
                // Quantity is sent only when it is set and non-zero; for example, product 42 with
                // quantity 2 adds productQuantities[42]=2, while a null or 0 quantity leaves the
                // field out.
                if (product.getQuantitySelected() != null && product.getQuantitySelected() != 0) {
                    params.add(StringUtil.format("productQuantities[%d]", product.getId()), product.getQuantitySelected());
                }
                // Size is sent under productSizes[id] only when it is non-null and non-empty.
                if (product.getSizeSelected() != null && !product.getSizeSelected().isEmpty()) {
                    params.add(StringUtil.format("productSizes[%d]", product.getId()), product.getSizeSelected());
                }
            }
        }
        params.add("productIds", productIds);

        executeRequest(new ApiRequest<Carts>(Method.POST, "/cart/container", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * Sends one field change as a PUT; param picks both the analytics event and the form key, and
     * it must not be null because a switch on a null enum throws.
     */
    public void edit(int cartId, int cartProductId, Param param, String value, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();

        switch (param) {
            case QUANTITY:
                // Integer.valueOf parses value, so QUANTITY needs a numeric string; a non-numeric
                // value throws NumberFormatException before any request is sent.
                AnalyticsService.sendEvent(Category.CART, "update_product_quantity", Gesture.TAP, null, Integer.valueOf(value));
                // For example, cartId 12, cartProductId 3 and value 2 send
                // cartContainer[carts][12][products][3][qte]=2.
                params.add(String.format(Param.QUANTITY.getValue(), cartId, cartProductId), value);
                break;
            case SIZE:
                AnalyticsService.sendEvent(Category.CART, "update_product_size", Gesture.TAP);
                params.add(String.format(Param.SIZE.getValue(), cartId, cartProductId), value);
                break;
            case DESTINATION:
                AnalyticsService.sendEvent(Category.CART, "update_destination", Gesture.TAP);
                // Destination and the two address ids are keys for the whole container, so cartId
                // and cartProductId are ignored for them.
                params.add(Param.DESTINATION.getValue(), value);
                break;
            case BILLING_ADDRESS_ID:
                AnalyticsService.sendEvent(Category.CART, "update_billing_address", Gesture.TAP);
                params.add(Param.BILLING_ADDRESS_ID.getValue(), value);
                break;
            case SHIPPING_ADDRESS_ID:
                AnalyticsService.sendEvent(Category.CART, "update_shipping_address", Gesture.TAP);
                params.add(Param.SHIPPING_ADDRESS_ID.getValue(), value);
                break;
            case BUYER_MESSAGE:
                // Records only the message length, with 0 for a null message, and not the text
                // itself.
                AnalyticsService.sendEvent(Category.CART, "update_buyer_message", Gesture.TAP, null, Integer.valueOf(value != null ? value.length() : 0));
                // Buyer message and shipping mode are set per cart, so only cartId fills the
                // template.
                params.add(String.format(Param.BUYER_MESSAGE.getValue(), cartId), value);
                break;
            case SHIPPING_MODE:
                AnalyticsService.sendEvent(Category.CART, "update_shipping_mode", Gesture.TAP);
                params.add(String.format(Param.SHIPPING_MODE.getValue(), cartId), value);
                break;
            // No current constant reaches this case; a Param added without its own case would
            // still send the PUT with no fields.
            default:
                break;
        }

        executeRequest(new ApiRequest<Carts>(Method.PUT, "/cart/container", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * Removes a voucher by id and type; the returned Carts refreshes the counter in the same way
     * as the other cart calls.
     */
    public void removeVoucher(int voucherId, String voucherType, final DAOCallback<Carts> callback) {

        HttpParams params = new HttpParams();
        params.add("voucherId", voucherId);
        params.add("voucherType", voucherType);

        executeRequest(new ApiRequest<Carts>(Method.DELETE, "/cart/container/discount-vouchers", null, params,
                new JacksonRequestCallback<Carts>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Carts response, int httpStatus, VolleyError error) {
                if (response != null && response.getCarts() != null) {
                    updateCartCounter(response);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Carts.class);
            }

        }));
    }

    /**
     * Sums getSelectedQuantity over every product of every cart; for example, two carts holding
     * quantities 1+2 and 3 give 6. Callers check that getCarts() is non-null, but each cart's
     * getProducts() must also be non-null.
     */
    private void updateCartCounter(Carts carts) {
        int nbr = 0;
        for (Cart cart : carts.getCarts()) {
            for (Cart.CartProduct product : cart.getProducts()) {
                nbr += product.getSelectedQuantity();
            }
        }
        // The count is stored before the broadcast, so receivers of the broadcast read the new
        // value.
        AppInstance.getCounters().setCartProducts(nbr);
        LocalBroadcastService.sendCounters(AppInstance.getContext(), false);
    }
}
