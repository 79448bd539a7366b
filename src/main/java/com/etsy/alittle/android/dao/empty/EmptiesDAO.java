/*
 * Sends account actions whose responses are parsed as Empties: adding or removing favorite
 * listings and shops, deleting an address, and filing a report. The four public favorite methods
 * choose POST or DELETE and route through productFavorites or sellerFavorites to favorites. That
 * method builds the /user/{userId}/favorites/{type}/{id} path from the logged-in user id.
 * Successful favorite POSTs also emit an analytics event before the response is forwarded. Each
 * path ends in the inherited callback helper, either with the parsed response and any VolleyError
 * or, when nobody is logged in, with a locally built result and no request.
 */
package com.etsy.alittle.android.dao.empty;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.lib.logger.AnalyticsLogAttribute;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

public class EmptiesDAO extends AbstractDAO<Empties> {

    /**
     * Adds the given listing to the current user's favorite items.
     *
     * @param listingId The id of the listing to add as a favorite.
     * @param callback The execution callback.
     */
    public void addProductToFavorites(final int listingId, final DAOCallback<Empties> callback) {
        // POST creates the favorite, and the same path with DELETE removes it.
        productFavorites(listingId, Request.Method.POST, callback);
    }

    /**
     * Removes the product from the current user's favorite items.
     *
     * @param listingId The id of the listing to remove as a favorite.
     * @param callback The execution callback.
     */
    public void removeProductFromFavorites(final int listingId, final DAOCallback<Empties> callback) {
        // Only the HTTP method differs from addProductToFavorites, and because it is not POST no
        // analytics event is sent.
        productFavorites(listingId, Request.Method.DELETE, callback);
    }

    /**
     * Adds the seller to the user's favorite shop items.
     *
     * @param userId The user id of the shop to be added to the favorites.
     * @param callback The execution callback.
     */
    public void addSellerToFavorites(final int userId, final DAOCallback<Empties> callback) {
        // The id is placed in the seller segment of the path as given.
        sellerFavorites(userId, Request.Method.POST, callback);
    }

    /**
     * Removes the seller from the user's favorite shop items.
     *
     * @param userId The user id of the shop to be removed from the favorites.
     * @param callback The execution callback.
     */
    public void removeSellerFromFavorites(final int userId, final DAOCallback<Empties> callback) {
        sellerFavorites(userId, Request.Method.DELETE, callback);
    }

    /**
     * Fixes the type segment to product. The same string also selects the analytics branch in
     * favorites.
     */
    private void productFavorites(final int listingId, final int method, final DAOCallback<Empties> callback) {
        favorites(listingId, "product", method, callback);
    }

    private void sellerFavorites(final int shopId, final int method, final DAOCallback<Empties> callback) {
        favorites(shopId, "seller", method, callback);
    }

    /**
     * type must be product or seller for an analytics event to fire on success. Any other string
     * still sends the request but logs nothing.
     */
    private void favorites(final int id, final String type, final int method, final DAOCallback<Empties> callback) {
        final Integer userId = AccountService.getCurrentUserId();

        // With no logged-in user there is no id for the path, so no request is made.
        if (userId == null) {
            // this result is passed back in order to let the callback take proper actions
            final Empties result = new Empties();
            // The error is set to 0 rather than left null, so this result fails the getError() ==
            // null test that onResponse uses as its success condition.
            result.setError(0);
            // The callback runs immediately, before this method returns.
            callback(result, null, callback);
            return;
        }

        // Example: user 7 favoriting listing 42 builds /user/7/favorites/product/42. This
        // constructor overload takes no params.
        final ApiRequest<Empties> request =
                new ApiRequest<Empties>(
                        method,
                        "/user/"
                            + userId
                            + "/favorites"
                            + "/" + type
                            + "/"
                            + id,
                        new JacksonRequestCallback<Empties>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Empties response, int statusCode, VolleyError error) {
                                // Analytics fire only on a POST with no VolleyError, a non-null
                                // response and a null error field, so removals never log.
                                if (error == null
                                        && response != null
                                        && response.getError() == null
                                        && method == Request.Method.POST) {
                                    if (StringUtil.equals(type, "product")) {
                                        new AdHocEventBuilder("Favorited Item")
                                                .addAttribute(AnalyticsLogAttribute.LISTING_ID, id)
                                                .send();
                                    } else if (StringUtil.equals(type, "seller")) {
                                        new AdHocEventBuilder("Favorited Shop")
                                                .addAttribute(AnalyticsLogAttribute.SHOP_ID, id)
                                                .send();
                                    }
                                }
                                // Runs after any analytics event, and for failures too, so the
                                // caller is notified for every response.
                                EmptiesDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Empties.class);
                            }
                        });

        executeRequest(request);
    }

    /**
     * Deletes the address
     * @param addressId The id of the address to delete
     */
    public void deleteAddress(int addressId, final DAOCallback<Empties> callback) {
        // Sends DELETE on /account/address/{id} with no params, so id 5 gives /account/address/5.
        // The id is not checked before sending.
        final ApiRequest<Empties> request =
                new ApiRequest<Empties>(
                        Request.Method.DELETE,
                        "/account/address/" + addressId,
                        new JacksonRequestCallback<Empties>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Empties response, int statusCode, VolleyError error) {
                                EmptiesDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Empties.class);
                            }
                        });
        executeRequest(request);
    }

    /**
     * resourceType and id are always sent. reason, link and email are added only when non-null, so
     * an empty string is still sent while null omits the key.
     */
    public void sendReport(final String resourceType,
                           final int id,
                           final String reason,
                           final String link,
                           final String email,
                           final DAOCallback<Empties> callback) {
        final HttpParams params = new HttpParams();
        params.add("resourceType", resourceType);
        params.add("resourceId", id);

        if (reason != null) {
            params.add("reason", reason);
        }
        if (link != null) {
            params.add("link", link);
        }
        if (email != null) {
            params.add("email", email);
        }

        // params goes in the third argument with the fourth null, the same layout CommentDAO uses
        // for its POST.
        final ApiRequest<Empties> request =
                new ApiRequest<Empties>(
                        Request.Method.POST,
                        "/report",
                        params,
                        null,
                        new JacksonRequestCallback<Empties>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Empties response,
                                                   int statusCode, VolleyError error) {
                                // Forwards the parsed response and any error unchanged; no
                                // analytics event is sent for reports.
                                EmptiesDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Empties.class);
                            }
                        });

        executeRequest(request);
    }
}
