package com.etsy.alittle.android.dao.feed;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.feed.Feed;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;

/**
 * FeedDAO
 *
 * <p>Manages connections with the API and communicates results to an associated fragment
 * or activity.  Provides mechanisms for interacting with the current account's feed.</p>
 */
public class FeedDAO extends AbstractDAO<Feed>
{
  /**
   * This API endpoint allows an authenticated user to get the Activities on his feed,
   * optionally relative to a given activity.
   *
   * GET /activity-feed
   */
  public void get(final Integer activityId, final String timeDirection, final List<String> types,
                  final DAOCallback<Feed> callback)
  {
    // When nobody is logged in the method returns without a request and the callback is never
    // invoked, so callers must not wait for it.
    if (!AccountService.userIsLogged()) {
      return;
    }

    final HttpParams httpParams = new HttpParams();
    // timeDirection is only meaningful relative to an activity, so it is sent only when activityId
    // is given; without an id the feed is fetched from its default position.
    if (activityId != null) {
      httpParams.add("activityIdFlag", activityId);
      httpParams.add("timeDirection", timeDirection);
    }

    // types is added every time, even when null or empty; how HttpParams encodes that is decided
    // in that class.
    httpParams.add("types", types);

    executeRequest(new ApiRequest<Feed>(Request.Method.GET,
                                        "/activity-feed",
                                        null,
                                        httpParams,
                                        new JacksonRequestCallback<Feed>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                          @Override
                                          public void onResponse(Feed response, int statusCode, VolleyError e) {
                                            callback(response, e, callback);
                                          }

                                          @Override
                                          public JavaType getReturnType() {
                                            // Feed.class must match the type argument of the
                                            // request.
                                            return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Feed.class);
                                          }
                                        }));

  }
}
