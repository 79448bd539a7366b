package com.etsy.alittle.android.dao.cms;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cms.EditorialContent;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

/**
 * EditorialContent data access object, responsible for coordinating the retrieval of content information from the api.
 */
public class EditorialContentDAO extends AbstractDAO<EditorialContent> {

    /**
     * Gets a content item by ID.
     * @param contentId The id of the content being fetched.
     * @param callback  The callback for this request.
     */
    public void get(final String contentId, final DAOCallback<EditorialContent> callback) {
        // A null or blank id yields the bare "/content/" path rather than "/content/null", so the
        // request still goes out and the server decides the outcome.
        final ApiRequest<EditorialContent> request = new ApiRequest<EditorialContent>(
                Request.Method.GET,
                "/content/"
                    + (!StringUtil.isNullOrBlank(contentId) ? contentId : ""),
                new JacksonRequestCallback<EditorialContent>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(EditorialContent response, int statusCode, VolleyError error) {
                        EditorialContentDAO.this.callback(response, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        // The returned JSON is mapped onto EditorialContent; changing the entity
                        // type here without the class type argument breaks deserialization.
                        return JacksonRequest.getObjectMapper().getTypeFactory().
                                constructType(EditorialContent.class);
                    }
                });
        executeRequest(request);
    }
}
