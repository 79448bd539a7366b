/*
 * Reads a JSON value as a Float, treating boolean false, empty text and JSON null as zero.
 */
package com.etsy.alittle.android.entity.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class FalseFloatDeserializer extends JsonDeserializer<Float> {
    private static final String TAG = FalseFloatDeserializer.class.getSimpleName();

    @Override
    public Float deserialize(final JsonParser jp, final DeserializationContext context)
            throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);
        if (!node.isNumber() && (node.isBoolean() && !node.asBoolean())) {
            return Float.valueOf(0.0f);
        } else {
            // Any other node is parsed from its text, so 2.5 or "2.5" give 2.5 and empty text
            // gives 0. Boolean true gives the text "true", which Float.valueOf rejects with a
            // NumberFormatException.
            final String num = node.asText().equals("") == false ? node.asText() : "0";
            return Float.valueOf(num);
        }
    }

    @Override
    public Float getNullValue() {
        // JSON null maps to 0 rather than to a null Float.
        return 0.0f;
    }
}
