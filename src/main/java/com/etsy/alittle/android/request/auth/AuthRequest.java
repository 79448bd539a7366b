package com.etsy.alittle.android.request.auth;

import com.android.volley.AuthFailureError;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Auth API request object that extends {@link ApiRequest}.
 *
 */
public class AuthRequest<T extends AbstractEntity> extends ApiRequest<T> {

  /**
   * Creates a new {@link AuthRequest}.
   *
   * @param method
   *          HTTP request method
   * @param url
   *          API endpoint URL
   * @param callback
   *          asynchronous operation callback
   */
  public AuthRequest(final int method, final String url, final JacksonRequestCallback<T> callback) {
    // Adds nothing over ApiRequest; only getHeaders differs, so every constructor yields a request
    // that carries Basic auth.
    super(method, url, callback);
  }

  /**
   * Creates a new {@link AuthRequest} object.
   *
   * @param method
   *          HTTP method constant
   * @param url
   *          API endpoint URL
   * @param params
   *          {@link HttpParams} object
   * @param queryParams
   *          {@link HttpParams} object
   * @param callback
   *          asynchronous operation callback
   */
  public AuthRequest(final int method, final String url, final HttpParams params, final HttpParams queryParams,
                     final JacksonRequestCallback<T> callback) {
    // Form parameters and query parameters go to the superclass unchanged.
    super(method, url, params, queryParams, callback);
  }

  /**
   * Creates a new {@link AuthRequest} object.
   *
   * @param method
   *          HTTP method constant
   * @param url
   *          API endpoint URL
   * @param dto
   *          DTO object
   * @param queryParams
   *          {@link HttpParams} object
   * @param callback
   *          asynchronous operation callback
   */
  public AuthRequest(final int method, final String url, final AbstractDTO dto, final HttpParams queryParams,
                     final JacksonRequestCallback<T> callback) {
    // The DTO body is passed through; the auth header is added later, in getHeaders.
    super(method, url, dto, queryParams, callback);
  }

  /**
   * Creates a new {@link AuthRequest} object.
   *
   * @param method
   *          HTTP method constant
   * @param url
   *          API endpoint URL
   * @param params
   *          {@link HttpParams} object
   * @param queryParams
   *          {@link HttpParams} object
   * @param headers
   *          {@link HashMap} instance with headers
   * @param callback
   *          asynchronous operation callback
   */
  public AuthRequest(final int method, final String url, final HttpParams params, final HttpParams queryParams,
                     final HashMap<String, String> headers, final JacksonRequestCallback<T> callback) {
    // Headers given here can be overwritten by the Authorization header that getHeaders merges in.
    super(method, url, params, queryParams, headers, callback);
  }

  /**
   * Returns headers to be used with this request.
   */
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // The map from the superclass gets the auth headers merged into it, so it must be mutable;
    // putAll means an Authorization header set earlier by the superclass or passed to the
    // constructor is replaced.
    final Map<String, String> headers = super.getHeaders();
    // A new header map is built on every call, so credentials are read from Config each time the
    // request asks for its headers.
    final HashMap<String, String> customHeaders = HeadersBuilder.build();
    headers.putAll(customHeaders);
    return headers;
  }
}
