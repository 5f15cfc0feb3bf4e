/*
 * Checks DateHelper.parse and formatDate, which convert between epoch times and zone-less
 * "yyyy-MM-ddTHH:mm:ss" strings using the zone id passed with each call.
 */
package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;

import org.junit.Test;

/**
 * Server dates come without a zone and are read in the group's zone.
 */
public class DateHelperTest {
    /**
     * Turns an ISO instant with Z into epoch milliseconds for the expected values.
     */
    private static long utc(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void onlyTheBareFormParses() {
        assertEquals(utc("2017-02-04T07:00:27Z"), DateHelper.parse("2017-02-04T07:00:27", "UTC").getTime());
        // A trailing Z, an offset, missing seconds and null input all give null instead of
        // throwing.
        assertNull(DateHelper.parse("2017-02-04T07:00:27Z", "UTC"));
        assertNull(DateHelper.parse("2017-02-04T07:00:27+00:00", "UTC"));
        assertNull(DateHelper.parse("2017-02-04 07:00", "UTC"));
        assertNull(DateHelper.parse(null, "UTC"));
    }

    @Test
    public void eachCallUsesItsOwnZone() {
        // The same wall time of 08:00 is 00:00Z in Hong Kong (UTC+8) and 07:00Z in Oslo (UTC+1 in
        // winter).
        assertEquals(utc("2020-01-01T00:00:00Z"), DateHelper.parse("2020-01-01T08:00:00", "Asia/Hong_Kong").getTime());
        assertEquals(utc("2020-01-01T07:00:00Z"), DateHelper.parse("2020-01-01T08:00:00", "Europe/Oslo").getTime());
        assertEquals("2020-01-01T08:00:00", DateHelper.formatDate(utc("2020-01-01T00:00:00Z"), "Asia/Hong_Kong"));
        // In July, Oslo is at UTC+2, so midnight UTC formats as 02:00.
        assertEquals("2020-07-01T02:00:00", DateHelper.formatDate(utc("2020-07-01T00:00:00Z"), "Europe/Oslo"));
    }
}
