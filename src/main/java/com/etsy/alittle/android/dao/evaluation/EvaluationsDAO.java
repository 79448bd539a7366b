/*
 * Builds one GET request for a page of a shop's evaluations and hands the decoded result to the
 * caller's callback. The query always asks for evaluations of type RECEIVED ordered by SELLER, and
 * takes its page size from the inherited hitsPerPage field. The anonymous JacksonRequestCallback
 * carries the caller's fragment and priority into the request and declares Evaluations as the JSON
 * target type. It then forwards the decoded object, or the Volley error, to the inherited callback
 * helper.
 */
package com.etsy.alittle.android.dao.evaluation;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.evaluation.Evaluations;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

/**
 * EvaluationsDAO
 *
 * <p>DAO for the evaluation API endpoint.</p>
 */
public class EvaluationsDAO extends AbstractDAO<Evaluations>
{
  /**
   * An API endpoint for retrieving all Evaluations according to a page for a specified shop.
   *
   * GET /seller/:shopId/evaluations
   */
  public void get(final int shopId, final int page, final DAOCallback<Evaluations> callback)
  {
    final HttpParams httpParams = new HttpParams();
    // This class never assigns hitsPerPage, so the page size is whatever value AbstractDAO leaves
    // in it.
    httpParams.add("resultsByPage", hitsPerPage);
    httpParams.add("type", "RECEIVED");
    httpParams.add("order", "SELLER");
    // The page number is sent exactly as given; nothing here checks its range.
    httpParams.add("page", page);

    executeRequest(new ApiRequest<Evaluations>(Request.Method.GET,
                                               "/seller/" + shopId + "/evaluations",
                                                null,
                                                httpParams,
                                                new JacksonRequestCallback<Evaluations>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                  @Override
                                                  public void onResponse(Evaluations response, int statusCode, VolleyError e) {
                                                    callback(response, e, callback);
                                                  }

                                                  @Override
                                                  public JavaType getReturnType() {
                                                    // Must name the same class as the ApiRequest type
                                                    // argument, so the body decodes into the Evaluations
                                                    // object that onResponse receives.
                                                    return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Evaluations.class);
                                                  }
                                                }));
  }
}
