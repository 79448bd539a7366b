/*
 * Loads one page of comments for a listing with a GET on /product/{id}/comments and delivers the
 * parsed Comments, or the error, to the caller's DAOCallback.
 */
package com.etsy.alittle.android.dao.comment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.comment.Comments;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class CommentsDAO extends AbstractDAO<Comments> {

    /**
     * page is passed through as given, with no bounds check. The page size comes from hitsPerPage,
     * inherited through AbstractDAO.
     */
    public void get(int listingId, int page, final DAOCallback<Comments> callback) {
        final HttpParams params = new HttpParams();
        params.add("page", page);
        params.add("commentsByPage", hitsPerPage);

        // Both values travel in the fourth argument with the third left null. For listingId 42 and
        // page 2 the request targets /product/42/comments with page set to 2 and commentsByPage
        // set to the page size.
        final ApiRequest<Comments> request =
                new ApiRequest<Comments>(
                        Request.Method.GET,
                        "/product/" + listingId + "/comments",
                        (HttpParams) null,
                        params,
                        new JacksonRequestCallback<Comments>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Comments response,
                                                   int statusCode, VolleyError error) {
                                // Passes the page and any error on unchanged; no merging with
                                // earlier pages happens here.
                                CommentsDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Comments.class);
                            }
                        });

        executeRequest(request);
    }
}
