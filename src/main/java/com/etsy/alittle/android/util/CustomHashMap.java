/*
 * A String-to-String HashMap that can be built from an Object-valued map, converting each value
 * with String.valueOf, and searched in reverse from value to key.
 */
package com.etsy.alittle.android.util;

import java.util.HashMap;
import java.util.Map;

public class CustomHashMap extends HashMap<String, String> {

    private static final String TAG = CustomHashMap.class.getSimpleName();

    public CustomHashMap() {}

    public CustomHashMap(HashMap<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            this.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public String getKeyFromValue(String value) {
        for (Map.Entry<String, String> entry : this.entrySet()) {
            // value must not be null. When several keys share the value, the one HashMap iteration
            // reaches first is returned; null means no match.
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
