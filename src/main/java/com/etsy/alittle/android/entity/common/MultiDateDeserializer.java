/*
 * Reads the value as a JSON tree, returns a number directly as a Date, and otherwise normalises
 * the text before trying each pattern of FORMATS in turn, returning the first one that parses.
 */
package com.etsy.alittle.android.entity.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the API's date shapes: ISO 8601 with an offset ("2016-05-04T12:00:00+02:00", "...Z",
 * fraction seconds dropped), the same without offset, "2016-05-04 12:00:00[.000000]" and
 * "2016-05-04", the last three in the device's time zone; a number is epoch milliseconds.
 * Empty or unknown text gives null.
 */
public class MultiDateDeserializer extends JsonDeserializer<Date> {
    /**
     * Order matters: a shorter pattern would also match the start of a longer string, e.g.
     * "yyyy-MM-dd" reads "2016-05-04T12:00:00" as midnight and drops the time.
     */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    @Override
    public Date deserialize(final JsonParser jp, final DeserializationContext context)
            throws IOException {
        // Reading a tree consumes the whole value whatever its JSON type, so the parser is always
        // left past it.
        final JsonNode node = jp.getCodec().readTree(jp);
        if (node.isNumber()) {
            // asLong truncates a fractional number, e.g. 1.5E12 gives 1500000000000 milliseconds.
            return new Date(node.asLong());
        }
        // "Z" and "+02:00" become "+0000" and "+0200", which the Z pattern reads on every platform.
        final String text = node.asText().trim()
                .replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            try {
                // Parsing stops at the end of the pattern, so trailing text such as microseconds
                // is ignored; the longer formats are tried first.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        // A JSON null also ends here, since its asText is the word "null", which no pattern
        // parses.
        return null;
    }
}
