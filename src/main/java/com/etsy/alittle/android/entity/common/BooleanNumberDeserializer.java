/*
 * Reads a JSON value as a Boolean, accepting either a real boolean or an integer flag.
 */
package com.etsy.alittle.android.entity.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class BooleanNumberDeserializer extends JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(final JsonParser jp, final DeserializationContext context)
            throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);
        // Only boolean true or a nonzero int gives true, for example 1 or -2. The value 0, the
        // string "true" and a float such as 1.0 all give false.
        return (node.isBoolean() && node.asBoolean() || node.isInt() && node.asInt() != 0) ? true
                : false;
    }

    @Override
    public Boolean getNullValue() {
        // JSON null maps to false rather than to a null Boolean.
        return false;
    }
}
