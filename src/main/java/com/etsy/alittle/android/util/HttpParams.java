/*
 * Collects request parameters as a map from each key to its list of values and turns them into a
 * url-encoded body. Every add form goes through add(String, String), which appends to the key's
 * list, so order is kept both within a key and across keys. encodeParameters then walks every key
 * and value in that order.
 */
package com.etsy.alittle.android.util;

import com.etsy.alittle.android.dto.AbstractDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Request parameters, kept in insertion order. A key added twice is sent twice, and a
 * collection goes under "key[]", so "ids" [1, 2] is encoded as ids[]=1&ids[]=2. Being a DTO, it
 * is also the more specific match when a request constructor gets a null body.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class HttpParams extends AbstractDTO {

    /**
     * Lombok's equals compares this map, so two instances match when each key holds the same
     * values in the same order, whatever the order of the keys.
     */
    private final LinkedHashMap<String, List<String>> mParams = new LinkedHashMap<>();

    /**
     * A null value is kept and encoded as "key=".
     */
    public void add(String key, String value) {
        List<String> values = mParams.get(key);
        if (values == null) {
            values = new ArrayList<>();
            mParams.put(key, values);
        }
        values.add(value);
    }

    public void add(String key, Number value) {
        add(key, value != null ? value.toString() : null);
    }

    /**
     * A null collection is sent as a null value under the plain key; an empty one adds nothing.
     */
    public void add(String key, Collection<?> values) {
        if (values == null) {
            // The cast picks the String overload, since a bare null would fit several overloads.
            add(key, (String) null);
        } else {
            for (Object value : values) {
                // A null element is sent as "ids[]=".
                add(key + "[]", value != null ? value.toString() : null);
            }
        }
    }

    /**
     * Feature flags go under "features[name]", e.g. features[apps.cb3x]=on.
     */
    public void addFeature(String feature, String value) {
        add("features[" + feature + "]", value);
    }

    public List<String> get(String key) {
        // The list returned is the one held in the map, so changing it changes the parameters.
        return mParams.get(key);
    }

    public List<String> remove(String key) {
        return mParams.remove(key);
    }

    public boolean containsKey(String key) {
        return mParams.containsKey(key);
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }

    public int size() {
        // Counts keys, not values: ids[] with two values counts as 1.
        return mParams.size();
    }

    /**
     * Live entries: setting an entry's value changes these parameters.
     */
    public Set<Map.Entry<String, List<String>>> entrySet() {
        return mParams.entrySet();
    }

    /**
     * Url-encodes the parameters as key=value pairs joined by '&'.
     */
    public byte[] encodeParameters(String paramsEncoding) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : mParams.entrySet()) {
                for (String value : entry.getValue()) {
                    if (encoded.length() > 0) {
                        encoded.append('&');
                    }
                    // Keys are encoded too, so "ids[]" goes out as "ids%5B%5D", and URLEncoder
                    // writes a space as '+'.
                    encoded.append(URLEncoder.encode(entry.getKey(), paramsEncoding)).append('=');
                    if (value != null) {
                        encoded.append(URLEncoder.encode(value, paramsEncoding));
                    }
                }
            }
            return encoded.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, e);
        }
    }
}
