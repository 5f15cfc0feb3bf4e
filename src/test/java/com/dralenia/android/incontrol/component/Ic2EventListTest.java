package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging of an event list: older pages are appended, newer ones prepended, each only when its
 * range fits.
 */
@RunWith(RobolectricTestRunner.class)
public class Ic2EventListTest {
    /** A page of events of one type, newest first, whose range spans the given times. */
    static Ic2EventList page(String type, long... times) {
        Ic2EventList list = new Ic2EventList();
        for (long time : times) {
            list.add(new Ic2DevEvent(new Date(time), "t" + time, "sn", "HQ", 1, type, "detail " + time));
        }
        if (times.length > 0) {
            list.setDateRange(times[times.length - 1], times[0]);
        }
        return list;
    }

    @Test
    public void olderPagesAreAppendedOnlyBelowTheOldest() {
        Ic2EventList list = new Ic2EventList();
        assertTrue(list.appendAllEvents(page("WAN", 2000, 1000)));
        assertFalse(list.appendAllEvents(page("WAN", 1000, 500)));
        Ic2EventList older = page("Device", 999, 500);
        assertTrue(list.appendAllEvents(older));
        assertEquals(4, list.size());
        assertSame(older.get(0), list.get(2));
        assertEquals(2, list.getEventCount("WAN"));
        assertEquals(1500, list.getDuration());

        // A non-empty page needs a valid range; an empty one still moves the oldest date back
        Ic2EventList broken = page("WAN", 400);
        broken.setDateRange(400, 300);
        assertFalse(list.appendAllEvents(broken));
        Ic2EventList empty = new Ic2EventList();
        empty.setDateRange(100, 200);
        assertTrue(list.appendAllEvents(empty));
        assertEquals(100, list.getOldestDate());
        assertEquals(4, list.size());
    }

    @Test
    public void newerPagesArePrependedOnlyAboveTheNewest() {
        Ic2EventList list = new Ic2EventList();
        assertTrue(list.insertAllEvents(page("WAN", 2000, 1000)));
        assertEquals(1000, list.getOldestDate());
        assertFalse(list.insertAllEvents(page("WAN", 2500, 2000)));
        Ic2EventList newer = page("Device", 2500, 2001);
        assertTrue(list.insertAllEvents(newer));
        assertSame(newer.get(0), list.get(0));
        assertEquals(2500, list.getNewestDate());
        assertEquals(2, list.getEventCount("Device"));
        assertTrue(list.insertAllEvents(new Ic2EventList()));
        assertEquals(4, list.size());
    }
}
