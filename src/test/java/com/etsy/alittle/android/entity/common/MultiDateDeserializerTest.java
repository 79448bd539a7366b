/*
 * Checks that the User birthdate field accepts each date form the API sends, read through the same
 * ObjectMapper the requests use. A helper wraps a raw JSON value into a one-field object, and
 * another parses expected times in the default time zone.
 */
package com.etsy.alittle.android.entity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.request.JacksonRequest;

import org.junit.Test;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MultiDateDeserializerTest {

    private static Date birthdate(String json) throws IOException {
        return JacksonRequest.getObjectMapper().readValue("{\"birthdate\": " + json + "}", User.class).getBirthdate();
    }

    private static Date local(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
    }

    @Test
    public void theApiDateFormatsAreRead() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A time with an offset is converted to an instant: 12:00 at +02:00 is 10:00 UTC.
        assertEquals(utc.parse("2016-03-01 10:00:00"), birthdate("\"2016-03-01T12:00:00+02:00\""));
        assertEquals(utc.parse("2016-03-01 10:00:00"), birthdate("\"2016-03-01T10:00:00.250Z\""));
        // A timestamp with no zone and microsecond digits is read in the default time zone, which
        // is why it is compared with local().
        assertEquals(local("2016-03-01 12:00:00"), birthdate("\"2016-03-01 12:00:00.000000\""));
        // A date on its own is midnight in the default time zone.
        assertEquals(local("2016-03-01 00:00:00"), birthdate("\"2016-03-01\""));
        // A bare number is read as epoch milliseconds.
        assertEquals(new Date(1456826400000L), birthdate("1456826400000"));
    }

    @Test
    public void anEmptyOrUnreadableDateIsNoDate() throws Exception {
        // Both an empty string and text that matches no format give a null date, with no
        // exception.
        assertNull(birthdate("\"\""));
        assertNull(birthdate("\"yesterday\""));
    }
}
