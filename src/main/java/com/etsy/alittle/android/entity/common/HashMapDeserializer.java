/*
 * Reads a JSON value into a CustomHashMap. An array becomes an empty map, and anything else is
 * converted to a HashMap that is handed to the CustomHashMap constructor.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.util.CustomHashMap;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;

public class HashMapDeserializer extends JsonDeserializer<CustomHashMap> {

    private static final String TAG = HashMapDeserializer.class.getSimpleName();

    @Override
    public CustomHashMap deserialize(JsonParser jp, DeserializationContext context)
            throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);

        // An array, even a non-empty one, becomes an empty map and its elements are dropped.
        return node.isArray() ? new CustomHashMap() : new CustomHashMap(jp.getCodec().treeToValue(
                node, HashMap.class));
    }
}
