/*
 * Holds events as one list built from batches. Older batches are appended at the end and newer
 * ones are inserted at the front, so the list runs from the newest batch to the oldest. Alongside
 * the events it tracks the covered range in oldestDate and newestDate, in epoch milliseconds and
 * -1 when unset, plus a per-key event count. appendAllEvents and insertAllEvents refuse batches
 * with an invalid or overlapping range and update the range and the counts together. The
 * single-event add touches neither, and updateDate widens the range on its own.
 */
package com.dralenia.android.incontrol.component;

import android.util.Log;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class Ic2EventList extends ArrayList<Ic2Event> {
    private static final String tag = "InControl";

    // oldestDate and newestDate are > 0 only when this list is properly initialized
    private long oldestDate = -1;
    private long newestDate = -1;
    /**
     * Maps each event key to the number of events with that key; it is filled only by
     * appendAllEvents and insertAllEvents, and replaced by setEventType.
     */
    private final ArrayMap<String, Integer> eventTypeArrayMap = new ArrayMap<>();

    /**
     * Throws AssertionError when the list holds events but oldestDate was never set, since the
     * range checks that follow depend on it.
     */
    private void validateIntegrity() {
        if (oldestDate < 0 && size() > 0) {
            throw new AssertionError();
        }
    }

    private void addEventType(Ic2EventList eventList) {
        for (Ic2Event event : eventList) {
            String key = event.getKey();
            Integer count = eventTypeArrayMap.get(key);
            // ++count increments the unboxed value before it is boxed back, so a key seen twice
            // ends at 2.
            eventTypeArrayMap.put(key, (count != null) ? ++count : 1);
        }
    }

    /**
     * Replaces all counts with a copy of another list's counts and leaves this list's events
     * untouched.
     */
    public void setEventType(Ic2EventList eventList) {
        eventTypeArrayMap.clear();
        for (Map.Entry<String, Integer> entry : eventList.eventTypeArrayMap.entrySet()) {
            eventTypeArrayMap.put(entry.getKey(), entry.getValue());
        }
    }

    public void removeEventType(String eventType) {
        eventTypeArrayMap.remove(eventType);
    }

    public void setDateRange(long oldestDate, long newestDate) {
        this.oldestDate = oldestDate;
        this.newestDate = newestDate;
    }

    public void setDateRange(Ic2EventList eventList) {
        this.oldestDate = eventList.oldestDate;
        this.newestDate = eventList.newestDate;
    }

    /**
     * Only date is used. The first call sets both bounds and later calls widen them, so 1500
     * followed by 1200 gives a range of 1200 to 1500.
     */
    public void updateDate(String dateString, Date date) {

        long ts = date.getTime();

        if (oldestDate < 0 || ts < oldestDate) {
            oldestDate = ts;
        }

        if (newestDate < 0 || ts > newestDate) {
            newestDate = ts;
        }
    }

    public void add(
            Date date,
            String dateString,
            String sn,
            String deviceName,
            int deviceId,
            String key,
            String detail) {

        // This path updates neither the date range nor the type counts.
        Ic2Event event = new Ic2DevEvent(date, dateString, sn, deviceName, deviceId, key, detail);
        add(event);
    }

    public boolean appendAllEvents(Ic2EventList eventList) {
        // append all items in eventList to this list, assuming eventList is
        // older than this list
        long eventOldestDate = eventList.getOldestDate();
        long eventNewestDate = eventList.getNewestDate();
        validateIntegrity();
        // A non-empty batch needs a set oldest date and a newest date that is not before it.
        if (eventList.size() > 0 &&
                (eventOldestDate <= 0 || eventNewestDate < eventOldestDate)) {
            Log.w(tag, String.format("Invalid %d events %d-%d",
                    eventList.size(), eventOldestDate, eventNewestDate));
            return false;
        }

        // The batch must end strictly before this list's oldest date: with this list covering 1000
        // to 2000, a batch of 500 to 999 is accepted and 500 to 1000 is refused.
        if (oldestDate > 0 && eventNewestDate >= oldestDate) {
            Log.w(tag, String.format("Invalid %d events %d-%d for appending to %d-%d",
                    eventList.size(), eventOldestDate, eventNewestDate, oldestDate, newestDate));
            return false;
        }

        if (eventOldestDate > 0 && (oldestDate <= 0 || eventOldestDate < oldestDate)) {
            oldestDate = eventOldestDate;
        }

        // This matters when this list was empty, because newestDate of -1 then takes the batch's
        // newest date; an older batch never moves a set newestDate.
        if (eventNewestDate > newestDate) {
            newestDate = eventNewestDate;
        }

        if (eventList.size() != 0) {
            addAll(eventList);
            addEventType(eventList);
        }

        return true;
    }

    public boolean insertAllEvents(Ic2EventList eventList) {
        // insert all items in eventList to this list, assuming eventList
        // is newer than this list
        long eventOldestDate = eventList.getOldestDate();
        long eventNewestDate = eventList.getNewestDate();
        validateIntegrity();
        if (eventList.size() == 0) {
            return true;
        }

        // The batch must start strictly after this list's newest date; while newestDate is still
        // -1, any batch with a positive start passes.
        if (eventOldestDate <= 0 || eventNewestDate < eventOldestDate ||
                !(eventOldestDate > newestDate)) {
            Log.w(tag, String.format("Invalid event %d-%d for inserting to %d-%d",
                    eventOldestDate, eventNewestDate, oldestDate, newestDate));
            return false;
        }

        // newestDate is always replaced but oldestDate is set only when unset, so inserting 2001
        // to 3000 into 1000 to 2000 gives 1000 to 3000.
        if (oldestDate < 0) {
            oldestDate = eventOldestDate;
        }
        newestDate = eventNewestDate;
        // Index 0 places the newer batch ahead of the existing events.
        addAll(0, eventList);
        addEventType(eventList);

        return true;
    }

    public long getOldestDate() {
        return oldestDate;
    }

    public void setOldestDate(long oldestDate) {
        this.oldestDate = oldestDate;
    }

    public long getNewestDate() {
        return newestDate;
    }

    /**
     * Returns the milliseconds between the bounds, or 0 while either bound is unset.
     */
    public long getDuration() {
        return (newestDate > 0 && oldestDate > 0) ? (newestDate - oldestDate) : 0L;
    }

    /**
     * Returns a view backed by the counts map, so it reflects later batches and removeEventType.
     */
    public Set<String> getEventTypeSet() {
        return eventTypeArrayMap.keySet();
    }

    public int getEventCount(String eventType) {
        // A null or never-counted type gives 0.
        Integer count = (eventType != null) ? eventTypeArrayMap.get(eventType) : null;
        return (count != null) ? count.intValue() : 0;
    }
}
