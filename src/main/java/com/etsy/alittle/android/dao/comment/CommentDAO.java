/*
 * Posts a new comment on a listing and hands the created Comment, parsed by Jackson, or the
 * VolleyError back through the caller's DAOCallback via the inherited callback helper.
 */
package com.etsy.alittle.android.dao.comment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class CommentDAO extends AbstractDAO<Comment> {

    /**
     * Add a comment to a listing
     * @param listingId The id of the listing
     * @param message The message to be added as a comment
     * @param callback The callback for this request.
     */
    public void add(int listingId, String message, final DAOCallback<Comment> callback) {
        // No null or blank check is made here, so any message the caller passes is sent under the
        // message key.
        final HttpParams params = new HttpParams();
        params.add("message", message);

        // Path example: listingId 42 gives /product/42/comments. params sits in the third argument
        // with the fourth null, the reverse of the layout the GET in CommentsDAO uses on the same
        // path.
        final ApiRequest<Comment> request =
                new ApiRequest<Comment>(
                        Request.Method.POST,
                        "/product/" + listingId + "/comments",
                        params,
                        null,
                        new JacksonRequestCallback<Comment>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Comment response,
                                                   int statusCode, VolleyError error) {
                                // Forwards the parsed Comment and any error unchanged to the DAO's
                                // callback helper.
                                CommentDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Comment.class);
                            }
                        });
        executeRequest(request);
    }

}
