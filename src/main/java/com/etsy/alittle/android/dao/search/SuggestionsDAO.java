/*
 * Fetches search suggestions by sending one batch of two Algolia queries: one against a
 * categories-and-queries index and one against a shops index. get URL-encodes the user text,
 * builds both QueryDTO entries into an AlgoliaDTO, and calls RequestService.cancelRequests with
 * the calling fragment's activity. It then posts the batch to the multi-index queries endpoint and
 * passes the parsed Suggestions or error to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.search;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dto.search.AlgoliaDTO;
import com.etsy.alittle.android.entity.algolia.Suggestions;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.algolia.AlgoliaRequest;
import com.etsy.alittle.android.service.RequestService;
import com.fasterxml.jackson.databind.JavaType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SuggestionsDAO extends AbstractDAO<Suggestions> {
    private static final String TAG = SuggestionsDAO.class.getSimpleName();

    public void get(String query, final DAOCallback<Suggestions> callback) {

        AlgoliaDTO algolia = new AlgoliaDTO();
        List<AlgoliaDTO.QueryDTO> requests = new ArrayList<>();

        // A null query stays null and ends up as the text "query=null" in both params strings.
        String encodedQuery = encode(query);

        AlgoliaDTO.QueryDTO autocompleteReq = new AlgoliaDTO.QueryDTO();
        autocompleteReq.setIndexName("alm_cats_queries_fr");
        // Algolia answers a batch in request order, so the categories result comes first and the
        // shops result second.
        autocompleteReq.setParams("query=" + encodedQuery);
        requests.add(autocompleteReq);

        AlgoliaDTO.QueryDTO shopsAutocompleteReq = new AlgoliaDTO.QueryDTO();
        shopsAutocompleteReq.setIndexName("alm_shops_fr");
        // Only shops whose countProduct is above zero are suggested.
        shopsAutocompleteReq.setParams(String.format("query=%s&numericFilters=countProduct>0", encodedQuery));
        requests.add(shopsAutocompleteReq);

        algolia.setRequests(requests);

        // Without a source fragment nothing is cancelled; with one, the cancel call runs before
        // the new request is queued.
        if (callback.getSourceFragment() != null) {
            RequestService.cancelRequests(callback.getSourceFragment().getActivity());
        }

        executeRequest(
                new AlgoliaRequest<Suggestions>(
                        Request.Method.POST,
                        "/1/indexes/*/queries",
                        algolia,
                        null,
                        new JacksonRequestCallback<Suggestions>(callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Suggestions.class);
                            }

                            @Override
                            public void onResponse(Suggestions response, int statusCode, VolleyError error) {
                                callback(response, error, callback);
                            }

                        }
                )
        );

    }

    // URL-encodes the user query so it cannot add parameters to the params string
    private static String encode(String value) {
        // Null in gives null out. Otherwise form encoding applies, so "a&b c" becomes "a%26b+c"
        // and cannot split into extra parameters.
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so returning the raw text here
            // happens only if the platform lacks it.
            return value;
        }
    }

}
