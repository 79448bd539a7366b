package com.etsy.alittle.android.request.auth;

import android.util.Base64;

import java.util.HashMap;

// a class that takes care of preparing the header needed by the auth api
public class HeadersBuilder {

  // method to build up the necessary headers for a call
  public static HashMap<String, String> build() {
    final HashMap<String, String> res = new HashMap<>();

    // Client id and secret are joined with a colon, as HTTP Basic auth requires.
    final String payload = Config.CLIENT_ID + ":" + Config.CLIENT_SECRET;
    // NO_WRAP is needed because a line break inside the header value would corrupt the header.
    final String base64Encoded = Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
    // With id "a" and secret "b" the header value is "Basic YTpi".
    final String authBasic = String.format("Basic %s", base64Encoded);

    res.put("Authorization", authBasic);

    return res;
  }
}
