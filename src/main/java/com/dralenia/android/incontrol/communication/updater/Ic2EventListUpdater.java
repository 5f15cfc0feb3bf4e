/*
 * Keeps one device's Ic2EventList filled by paging through its event logs in two directions: newer
 * events above the newest loaded date, and older events below the oldest loaded date.
 * fetchLatestEvents and fetchOldEvents set request flags and start the shared runnable. The
 * runnable sends at most one request at a time and serves newer events first. The callback for
 * each direction clears its flag, merges the page into the list and reports to the Listener. It
 * then restarts the runnable if the other direction is still pending. The constructor either
 * reports already loaded data at once or queues a first fetch of older events.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;
import android.util.Log;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.Profile;

import java.util.ArrayList;
import java.util.Collections;

public class Ic2EventListUpdater extends Ic2BaseUpdater {
    private static final String tag = "InControl";

    /**
     * Passed only to the non-reader device request, together with the one fixed entry it holds.
     */
    private final static ArrayList<String> ignoredEventTypes =
            new ArrayList<>(Collections.singletonList("AP controller"));

    /**
     * The callbacks for fetched pages and failures fire only while isEnabled() is true;
     * onIc2EventListUpdaterConnected is called from inside the constructor.
     */
    public interface Listener {
        void onIc2EventListUpdaterConnected(
                Ic2EventList ic2EventList, boolean isEndOfData);

        void onIc2EventListUpdaterPrependedEvents(
                String organizationId, int groupId, int deviceId,
                Ic2EventList ic2EventList, int prependedNum);

        void onIc2EventListUpdaterAppendedEvents(
                String organizationId, int groupId, int deviceId,
                Ic2EventList ic2EventList, Ic2EventList appendedEventList,
                boolean isEndOfData);

        void onIc2EventListUpdaterFetchNewEventsFailed(
                String organizationId, int groupId, int deviceId);

        void onIc2EventListUpdaterFetchOldEventsFailed(
                String organizationId, int groupId, int deviceId);
    }

    private final Ic2EventList mIc2EventList;

    /**
     * Reset to false at the start of each successful older fetch, then set again when no older
     * events are expected or more than 31 days are loaded.
     */
    private boolean isEndOfData = false;

    /**
     * Pending-request flags, set by the public fetch methods and cleared only by a callback of the
     * same direction while enabled; when both are set, the runnable serves the latest direction
     * first.
     */
    private boolean hasFetchLatestAction;
    private boolean hasFetchOldAction;

    /**
     * Chooses the constructor path; it becomes true after any successful fetch.
     */
    private boolean hasFetched;
    /**
     * Marks a request in flight; every callback clears it before checking isEnabled(), so a later
     * start can send again even after the updater was disabled.
     */
    private boolean isRunning;

    public Ic2EventListUpdater(CommandManager.EventType eventType,
                               Ic2EventList ic2EventList,
                               Context context, Profile profile,
                               String organizationId, int groupId, int deviceId, String deviceSerial,
                               Listener listener) {
        mIc2EventList = ic2EventList;

        // A list that already has a positive oldest date counts as loaded, so no initial fetch is
        // queued.
        hasFetched = mIc2EventList.getOldestDate() > 0;
        isRunning = false;
        hasFetchLatestAction = false;
        hasFetchOldAction = false;

        final CommandManager.EventLogsListener latestListener = new CommandManager.EventLogsListener() {
            @Override
            public void onSuccess(Ic2EventList ic2EventList, long timeFrom, long timeTo) {
                Log.d(tag, String.format(
                        "Received logs for o/%s/g/%d/d/%d(%s) range %d-%d: %d events",
                        organizationId, groupId, deviceId, eventType, timeFrom, timeTo, ic2EventList.size()));

                isRunning = false;
                if (isEnabled()) {
                    hasFetchLatestAction = false;
                    hasFetched = true;
                    // If insertAllEvents returns false, the answer is reported as a failed fetch
                    // of new events even though the request itself succeeded.
                    if (mIc2EventList.insertAllEvents(ic2EventList)) {
                        listener.onIc2EventListUpdaterPrependedEvents(
                                organizationId, groupId, deviceId,
                                mIc2EventList, ic2EventList.size());
                    } else {
                        listener.onIc2EventListUpdaterFetchNewEventsFailed(
                                organizationId, groupId, deviceId);
                    }

                    // An older-events request made while this one was running was skipped by the
                    // runnable, so it is resumed here.
                    if (hasFetchOldAction) {
                        startNow();
                    }
                }
            }

            @Override
            public void onFailed(int code, String response) {
                Log.d(tag, String.format(
                        "Failed receiving logs for o/%s/g/%d/d/%d(%s)",
                        organizationId, groupId, deviceId, eventType));

                isRunning = false;
                if (isEnabled()) {
                    hasFetchLatestAction = false;
                    listener.onIc2EventListUpdaterFetchNewEventsFailed(
                            organizationId, groupId, deviceId);

                    if (hasFetchOldAction) {
                        startNow();
                    }
                }
            }
        };

        final CommandManager.EventLogsListener oldListener = new CommandManager.EventLogsListener() {
            @Override
            public void onSuccess(Ic2EventList ic2EventList, long timeFrom, long timeTo) {
                Log.d(tag, String.format(
                        "Received more logs for o/%s/g/%d/d/%d(%s) range %d-%d: %d events",
                        organizationId, groupId, deviceId, eventType, timeFrom, timeTo, ic2EventList.size()));

                isRunning = false;
                if (isEnabled()) {
                    hasFetched = true;
                    hasFetchOldAction = false;
                    isEndOfData = false;

                    // A positive timeTo means the request had an upper bound; the first request
                    // for an empty list is sent with timeTo -1.
                    if (timeTo > 0) {
                        // An empty reader page gets an oldest date one week minus one second below
                        // timeTo, for example T - 604799000. Other event types take an empty
                        // bounded page as the end of the data.
                        if (ic2EventList.isEmpty() && ic2EventList.getOldestDate() <= 0) {
                            if (eventType.equals(CommandManager.EventType.Reader)) {
                                // one week minus one second
                                ic2EventList.setOldestDate(timeTo - 604799000L);
                            } else {
                                isEndOfData = true;
                            }
                        }
                    } else {
                        // An unbounded request that returns nothing means the device has no events
                        // at all.
                        if (ic2EventList.isEmpty()) {
                            isEndOfData = true;
                        }
                    }

                    boolean appended = mIc2EventList.appendAllEvents(ic2EventList);
                    // stop paging once more than 31 days are loaded
                    if (mIc2EventList.getDuration() > 2678400000L) {
                        isEndOfData = true;
                    }
                    if (appended) {
                        listener.onIc2EventListUpdaterAppendedEvents(
                                organizationId, groupId, deviceId,
                                mIc2EventList, ic2EventList, isEndOfData);
                    } else {
                        listener.onIc2EventListUpdaterFetchOldEventsFailed(
                                organizationId, groupId, deviceId);
                    }

                    // A latest-events request made while this one was running is resumed here.
                    if (hasFetchLatestAction) {
                        startNow();
                    }
                }
            }

            @Override
            public void onFailed(int code, String response) {
                Log.d(tag, String.format(
                        "Failed receiving more logs for o/%s/g/%d/d/%d(%s)",
                        organizationId, groupId, deviceId, eventType));

                isRunning = false;
                if (isEnabled()) {
                    hasFetchOldAction = false;
                    listener.onIc2EventListUpdaterFetchOldEventsFailed(
                            organizationId, groupId, deviceId);

                    if (hasFetchLatestAction) {
                        startNow();
                    }
                }
            }
        };

        setRunnable(() -> {
            // While a request is in flight nothing is sent; the pending flag stays set, and the
            // running request's callback calls startNow() to pick it up.
            if (!isRunning) {
                String accessToken = profile.getAccessToken();

                // Without an access token nothing is sent and both flags stay set for a later run.
                if (accessToken != null) {
                    String domain = profile.getDomain();

                    // A value of -1 means the request is unbounded on that side.
                    long timeFrom = -1;
                    long timeTo = -1;
                    boolean isLatest = false;
                    CommandManager.EventLogsListener nextListener = null;

                    if (hasFetchLatestAction) {
                        // The window starts one second after the newest date and ends a week minus
                        // one second later. For example, newest N gives from N+1000 to
                        // N+604799000. An empty list sends both bounds as -1.
                        if (mIc2EventList.getNewestDate() > 0) {
                            timeTo = mIc2EventList.getNewestDate() + 604799000L;
                            timeFrom = mIc2EventList.getNewestDate() + 1000L;
                        }
                        isLatest = true;
                        nextListener = latestListener;
                    } else if (hasFetchOldAction) {
                        if (mIc2EventList.getOldestDate() > 0) {
                            // The window ends one second below the oldest date; timeFrom stays -1,
                            // so the window is bounded only from above.
                            timeTo = mIc2EventList.getOldestDate() - 1000L;
                        }
                        isLatest = false;
                        nextListener = oldListener;
                    }

                    // When neither flag is set, the run does nothing.
                    if (nextListener != null) {
                        isRunning = true;

                        switch (eventType) {
                            case Reader:
                                CommandManager.getInstance(context).getReaderEventLogs(
                                        domain, accessToken, organizationId, groupId, deviceSerial, deviceId,
                                        timeFrom, timeTo,
                                        isLatest, nextListener);
                                break;
                            default:
                                CommandManager.getInstance(context).getDevEventLogs(
                                        domain, accessToken, organizationId, groupId, deviceSerial, deviceId,
                                        timeFrom, timeTo,
                                        ignoredEventTypes,
                                        isLatest, nextListener);
                                break;
                        }
                    }
                }
            }
        });

        // When already loaded, the listener is told at once during construction; otherwise the
        // runnable set above is started to fetch the first older page.
        if (hasFetched) {
            listener.onIc2EventListUpdaterConnected(mIc2EventList, isEndOfData);
        } else {
            hasFetchOldAction = true;
            startNow();
        }
    }

    /**
     * Calls made before the request completes coalesce into one request, because they only set the
     * same flag.
     */
    public void fetchLatestEvents() {
        hasFetchLatestAction = true;
        startNow();
    }

    public void fetchOldEvents() {
        hasFetchOldAction = true;
        startNow();
    }

    public boolean isEndOfData() {
        return isEndOfData;
    }
}
