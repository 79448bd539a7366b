/*
 * Fetches lists of sellers: the current user's favourite sellers page by page, and the
 * participants of one event. Both calls parse the reply into Sellers and pass it, with any
 * VolleyError, to the inherited callback helper. Only the favorites call is paged, using the page
 * size set in the constructor.
 */
package com.etsy.alittle.android.dao.user;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Sellers;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class SellersDAO extends AbstractDAO<Sellers> {
	
	private final static String TAG = SellersDAO.class.getSimpleName();

    /**
     * hitsPerPage comes from AbstractDAO; 10 here means each favorites page asks for 10 sellers
     * through resultsByPage.
     */
    public SellersDAO () {
        hitsPerPage = 10;
    }
	
	public void getFavorites(int page, final DAOCallback<Sellers> callback) {
		// When getCurrentUserId returns null, no request is sent and the callback is never
		// invoked, so callers get no reply at all in that state.
		Integer userId = AccountService.getCurrentUserId();

        if (userId != null) {
            HttpParams httpGetParams = new HttpParams();
            // page is passed through unchecked, so its numbering base is whatever the server
            // expects.
            httpGetParams.add("page", page);
            httpGetParams.add("resultsByPage", hitsPerPage);
            executeRequest(new ApiRequest<Sellers>(Method.GET,
                    "/user/" + userId + "/favorites/sellers",
                    (HttpParams) null,
                    httpGetParams,
                    new JacksonRequestCallback<Sellers>(callback.getSourceFragment(), callback.getRequestPriority()) {
                        @Override
                        public void onResponse(Sellers response, int responseCode, VolleyError error) {
                            callback(response, error, callback);
                        }

                        @Override
                        public JavaType getReturnType() {
                            return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Sellers.class);
                        }
                    }
            ));
        }
	}
	
	/**
	 * This call is not paged: the event's participants come back in one reply with no query
	 * params.
	 */
	public void getEventParticipants(int id, final DAOCallback<Sellers> callback) {
		executeRequest(new ApiRequest<Sellers>(Method.GET,
				"/events/" + id + "/participants",
				new JacksonRequestCallback<Sellers>(callback.getSourceFragment(), callback.getRequestPriority()) {
					@Override
                    public void onResponse(Sellers response, int responseCode, VolleyError error) {
                        callback(response, error, callback);
					}
					
					@Override
					public JavaType getReturnType() {
						return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Sellers.class);
					}
				} 
		));
	}
	
}
