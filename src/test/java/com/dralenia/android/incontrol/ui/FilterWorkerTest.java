/*
 * Tests the group, device, client and event-log filter workers, which filter and sort on a
 * background thread and hand their result to the take callback on the main looper. take records
 * the delivered list and a text form of its notify recipes. delivered() then idles the Robolectric
 * main looper until that delivery arrives, clears it and renders the list as comma-joined names.
 * So each worker must be followed by one delivered() call before the next worker starts. In the
 * event test each delivered list, kept in last, becomes the shown rows of the next worker.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.Ic2DevEvent;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Ic2Event;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background filters of the group, device, client and event lists.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterWorkerTest {
    /**
     * Holds the latest delivery until delivered() takes it. Null means nothing is pending, which
     * is also what the cancel check at the end expects.
     */
    private final AtomicReference<List<?>> shown = new AtomicReference<>();
    /**
     * Each recipe written as "(position,itemCount,action)" and concatenated, for example
     * "(0,3,1)(3,1,2)(7,1,2)".
     */
    private final AtomicReference<String> recipes = new AtomicReference<>();
    /**
     * Still holds the delivered list after shown is cleared, so the event test can pass it as the
     * next worker's shown rows.
     */
    private List<?> last;

    /** Idles the main looper until a worker has delivered, then returns what it delivered. */
    private String delivered() throws InterruptedException {
        // Ten-second deadline. If nothing arrives by then, list below is null and stream() throws,
        // which fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (shown.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Idling runs the messages posted to the main looper so far; the worker's delivery,
            // and so take, runs among them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clearing here makes the next call wait for a new delivery instead of seeing this one
        // again.
        List<?> list = shown.getAndSet(null);
        return list.stream().map(FilterWorkerTest::name).collect(Collectors.joining(","));
    }

    /**
     * Sets recipes before shown, so by the time delivered() sees a list, the recipe text for that
     * same delivery is already in place.
     */
    private void take(List<?> list, ArrayList<RecyclerNotifyRecipe> recipeList) {
        recipes.set(recipeList.stream().map(r -> "(" + r.position + "," + r.itemCount + "," + r.action + ")")
                .collect(Collectors.joining()));
        shown.set(list);
        last = list;
    }

    /** The live threads of executors made by Executors' default factory. */
    private static Set<Thread> poolThreads() {
        // Executors' default thread factory names its threads "pool-N-thread-M", so this prefix
        // picks out those threads among all live ones.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toSet());
    }

    /**
     * Groups and devices give their name and events give their date string. Every other item goes
     * through toString; for clients the asserts expect the id, such as "c1".
     */
    private static String name(Object item) {
        if (item instanceof Ic2Group) {
            return ((Ic2Group) item).getName();
        } else if (item instanceof Ic2Device) {
            return ((Ic2Device) item).getName();
        }
        return item instanceof Ic2Event ? ((Ic2Event) item).getDateString() : item.toString();
    }

    /**
     * The serial is "sn" followed by the id, and the status is always "online". A null upSince
     * leaves the date null, and the tags go into a mutable list.
     */
    private static Ic2Device device(int id, String name, String product, Long upSince, String... tags) {
        return new Ic2Device(id, "sn" + id, name, "online", 0, null, null, null, null, product, null, null, null, null,
                upSince == null ? null : new Date(upSince), false, false, false, new ArrayList<>(Arrays.asList(tags)));
    }

    /**
     * Only the id, MAC, IP and kbps vary between clients; every other field is fixed.
     */
    private static Ic2Client client(String id, String mac, String ip, int kbps) {
        return new Ic2Client(id, mac, null, null, null, "wired", "online", ip, kbps, 0, null, Double.NEGATIVE_INFINITY);
    }

    /**
     * The times must be given newest first and there must be at least one. page("DEV", 108, 107,
     * 106) gives the range (106, 108), taken from the last and first argument.
     */
    private static Ic2EventList page(String type, long... times) {
        Ic2EventList list = new Ic2EventList();
        for (long time : times) {
            list.add(new Ic2DevEvent(new Date(time), String.valueOf(time), "sn", "HQ", 1, type, "detail " + time));
        }
        list.setDateRange(times[times.length - 1], times[0]);
        return list;
    }

    @Test
    public void groupsDevicesAndClients() throws Exception {
        // Snapshot taken before the worker starts, so pool threads that already exist are not
        // blamed on it.
        Set<Thread> threads = poolThreads();
        Ic2GroupList groups = new Ic2GroupList(new Ic2Group[]{
                new Ic2Group(11, "Head Office", 3, 1, 3, null, "Asia/Hong_Kong", null, null, 0, 0, true, false),
                new Ic2Group(12, "Depot", 1, 0, 0, null, "Asia/Hong_Kong", null, null, 0, 0, false, false)});
        // The constructor starts the work by itself. Sorting by name gives Depot before Head
        // Office. The worker is held in a variable and fenced after the thread check, so a pool
        // thread cannot vanish just because the worker was collected.
        Ic2GroupListFilterWorker worker = new Ic2GroupListFilterWorker(groups, new Ic2GroupList(), Ic2GroupList.SORT_BY_NAME, "", this::take);
        assertEquals("Depot,Head Office", delivered());
        // A finished worker leaves no thread behind
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds until every pool thread started since the snapshot has
        // ended.
        while (!threads.containsAll(poolThreads()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(threads.containsAll(poolThreads()));
        Reference.reachabilityFence(worker);
        // The query ignores case: "OFFICE" finds Head Office. "Asia" appears only in the time
        // zones, and it matches nothing.
        new Ic2GroupListFilterWorker(groups, null, Ic2GroupList.SORT_BY_NAME, "OFFICE", this::take);
        assertEquals("Head Office", delivered());
        new Ic2GroupListFilterWorker(groups, null, Ic2GroupList.SORT_BY_NAME, "Asia", this::take);
        assertEquals("", delivered());
        // With a null first list and the groups passed only as the second argument, the result is
        // empty.
        new Ic2GroupListFilterWorker(null, groups, Ic2GroupList.SORT_BY_NAME, null, this::take);
        assertEquals("", delivered());

        Ic2DeviceList devices = new Ic2DeviceList(new Ic2Device[]{device(1, "beta", "Balance One", 2000L, "Office"),
                device(2, "Alpha", "MAX BR1", 1000L), device(3, "gamma", "AP One", null, "office")});
        // Devices sort by name ignoring case: Alpha, beta, gamma.
        new Ic2DeviceListFilterWorker(devices, null, Ic2DeviceList.SORT_BY_NAME, null, false, this::take);
        assertEquals("Alpha,beta,gamma", delivered());
        // "OFFICE" matches the tags "Office" on beta and "office" on gamma, not any name.
        new Ic2DeviceListFilterWorker(devices, null, Ic2DeviceList.SORT_BY_NAME, "OFFICE", false, this::take);
        assertEquals("beta,gamma", delivered());
        // "br1" matches only Alpha's product "MAX BR1".
        new Ic2DeviceListFilterWorker(devices, null, Ic2DeviceList.SORT_BY_NAME, "br1", false, this::take);
        assertEquals("Alpha", delivered());
        // Every device matches "a". With the flag set, gamma drops out; it is the only device
        // built without an up-since date.
        new Ic2DeviceListFilterWorker(devices, null, Ic2DeviceList.SORT_BY_NAME, "a", true, this::take);
        assertEquals("Alpha,beta", delivered());

        Ic2ClientList clients = new Ic2ClientList();
        clients.addAll(Arrays.asList(client("c1", "AA:BB:CC:00:00:01", "10.0.0.1", 0),
                client("c2", "AA:BB:CC:00:00:02", "10.0.0.2", 50), client("c3", null, "192.168.1.3", 0)));
        new Ic2ClientListFilterWorker(clients, null, Ic2ClientList.SORT_BY_IP_REVERSED, null, true, true, this::take);
        assertEquals("c3,c2,c1", delivered());
        new Ic2ClientListFilterWorker(clients, null, Ic2ClientList.SORT_BY_IP, "aa:bb", true, true, this::take);
        // "aa:bb" matches the upper-case MACs; c3 has no MAC and is left out.
        assertEquals("c1,c2", delivered());
        new Ic2ClientListFilterWorker(clients, null, Ic2ClientList.SORT_BY_IP, "10.0", true, false, this::take);
        // With the last flag false, the clients at 0 kbps (c1 and c3) are left out, so "10.0"
        // keeps only c2.
        assertEquals("c2", delivered());
        new Ic2ClientListFilterWorker(clients, null, Ic2ClientList.SORT_BY_IP, null, false, true, this::take);
        // With the first flag false and the last true, c2, the one client with nonzero kbps, is
        // left out.
        assertEquals("c1,c3", delivered());
        // Only one of the two removals runs
        new Ic2ClientListFilterWorker(clients, null, Ic2ClientList.SORT_BY_IP, null, false, false, this::take);
        assertEquals("c2", delivered());
    }

    @Test
    public void eventsAreInsertedAppendedAndFiltered() throws Exception {
        Ic2EventList master = new Ic2EventList();
        master.appendAllEvents(page("DEV", 105, 104, 103, 102, 101));
        Ic2EventList rows = new Ic2EventList();
        // rows starts as the five shown events 105 to 101.
        rows.addAll(master);

        // Newer events go on top and the row they push down is redrawn
        master.insertAllEvents(page("DEV", 108, 107, 106));
        // The counts 3 and 0 match the events just inserted at the top and appended at the bottom.
        // The expected recipes insert three rows at 0, then redraw 105, now at row 3, and the last
        // row, 101 at row 7.
        new Ic2EventLogFilterWorker(master, rows, 3, 0, null, new HashSet<>(), this::take);
        assertEquals("108,107,106,105,104,103,102,101", delivered());
        assertEquals("(0,3,1)(3,1,2)(7,1,2)", recipes.get());
        // The shown rows are not edited off the main thread; the result replaces them
        assertEquals(5, rows.size());
        // The next worker diffs against what was delivered, since the old rows were left
        // untouched.
        rows = (Ic2EventList) last;

        master.appendAllEvents(page("WAN", 100, 99));
        // Two events were appended, so the bottom count is 2. The recipes are (8,2,1), inserting
        // the two new rows, and (7,1,2), redrawing 101, which is no longer last.
        new Ic2EventLogFilterWorker(master, rows, 0, 2, null, new HashSet<>(), this::take);
        assertEquals("108,107,106,105,104,103,102,101,100,99", delivered());
        assertEquals("(8,2,1)(7,1,2)", recipes.get());
        rows = (Ic2EventList) last;

        // Hiding a type removes its rows one by one and drops it from the type list
        HashSet<String> hidden = new HashSet<>(Collections.singletonList("WAN"));
        // Removing 100 and then 99 both happen at row 8, because the second row moves up into the
        // gap. After that, row 7 (101) is redrawn as the new last row.
        new Ic2EventLogFilterWorker(master, rows, 0, 0, null, hidden, this::take);
        assertEquals("108,107,106,105,104,103,102,101", delivered());
        assertEquals("(8,1,0)(8,1,0)(7,1,2)", recipes.get());
        rows = (Ic2EventList) last;
        assertEquals(Collections.singleton("DEV"), rows.getEventTypeSet());

        // A fresh list is built from the whole master list and refreshed at once
        new Ic2EventLogFilterWorker(master, null, 0, master.size(), "10", hidden, this::take);
        assertEquals("108,107,106,105,104,103,102,101", delivered());
        assertEquals("(0,0,4)", recipes.get());

        Ic2EventLogFilterWorker cancelled = new Ic2EventLogFilterWorker(master, null, 0, master.size(), null, null, this::take);
        // Cancelled right after it is built. After the wait and an idle, no delivery may have
        // reached take.
        cancelled.cancel();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown.get());
    }
}
