package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class GroupDetailsTest extends AppTest {
    @Test
    public void devicesOfAGroup() throws Exception {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        RecyclerView devices = waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.mainDeviceListRecyclerView);
            return list != null && list.getAdapter().getItemCount() == 3 ? list : null;
        });
        View router = row(devices, "HQ Router");
        assertTrue(shows(router, "Online") && shows(router, "3 clients"));
        assertTrue(shows(row(devices, "Lobby AP"), "Offline"));

        // The circle replaces HQ Router's star on the server; the next poll of the server brings it back.
        Session session = Session.getInstance();
        assertEquals(Ic2Device.Bookmark.STAR, session.getIc2DeviceList().findById(101).getBookmark());
        ((Spinner) router.findViewById(R.id.device_bookmark)).setSelection(3);
        waitFor(() -> session.getIc2DeviceList().findById(101).getBookmark() == Ic2Device.Bookmark.CIRCLE);
        waitForPoll(session);
        assertEquals(Ic2Device.Bookmark.CIRCLE, session.getIc2DeviceList().findById(101).getBookmark());
        assertTrue(tags().contains("101=[\"office\",\"#circle\"]"));

        // Back to the star that the row was drawn with: it is sent too, and the next poll keeps it.
        Spinner bookmark = router.findViewById(R.id.device_bookmark);
        bookmark.setSelection(1);
        waitFor(() -> session.getIc2DeviceList().findById(101).getBookmark() == Ic2Device.Bookmark.STAR);
        waitForPoll(session);
        assertEquals(Ic2Device.Bookmark.STAR, bookmark.getSelectedItem());
        assertTrue(tags().contains("101=[\"office\",\"#star\"]"));

        // A search that binds a row to another device changes no bookmark on the server.
        String tags = tags();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.main_device_list_search_action).getActionView();
        search.setQuery("warehouse", false);
        waitFor(() -> devices.getAdapter().getItemCount() == 1 && row(devices, "Warehouse MAX") != null);
        search.setQuery("hq", false);
        waitFor(() -> devices.getAdapter().getItemCount() == 1 && row(devices, "HQ Router") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(tags, tags());
        row(devices, "HQ Router").performClick();
        waitFor(() -> screen(main) instanceof MainDeviceDetailsFragment);
        assertEquals(101, session.getCurrentDeviceId());
    }

    @Test
    public void eventLogReaderLogAndClientsOfAGroup() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        TabLayout tabs = tabs(main, 4);
        assertEquals("Reader log", tabs.getTabAt(2).getText().toString());

        // Newest first; the first page: 20 rows less one of the skipped type, and the loader row.
        showTab(main, 1);
        RecyclerView events = waitFor(() -> list(main, R.id.main_event_log_recycler_view, "Scanner 1 associated to Warehouse"));
        assertTrue(shows(events.getChildAt(0), "Scanner 1 associated to Warehouse"));
        assertEquals(20, events.getAdapter().getItemCount());
        assertEquals(System.currentTimeMillis() - 60000, firstEventTime(), 180000);
        events.scrollToPosition(19);
        waitFor(() -> events.getAdapter().getItemCount() == 23);

        hideEventType(main, "WAN (6)");
        waitFor(() -> events.getAdapter().getItemCount() == 17);

        showTab(main, 2);
        RecyclerView readerEvents = waitFor(() -> list(main, R.id.main_event_log_recycler_view, "04A1B2C3"));
        assertTrue(shows(readerEvents.getChildAt(0), "Ann Admin") && shows(readerEvents.getChildAt(0), "HQ Router"));

        showTab(main, 3);
        RecyclerView clients = waitFor(() -> list(main, R.id.details_client_recycler_view, "Ann's Phone"));
        assertEquals(4, clients.getAdapter().getItemCount());
        assertEquals("Scanner 1", ((Ic2ClientListRecyclerViewAdapter) clients.getAdapter()).getItem(3).getName());

        // Dates of a group in another zone, read after those of Hong Kong, are still right.
        Menu organizations = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        main.onNavigationItemSelected(organizations.getItem(1));
        openGroup(main, "Oslo Cafe");
        tabs(main, 3);
        showTab(main, 1);
        waitFor(() -> list(main, R.id.main_event_log_recycler_view, "Guest Laptop associated to Cafe Guest"));
        assertEquals(System.currentTimeMillis() - 600000, firstEventTime(), 180000);
    }

    /** Waits until the next poll of the server has replaced the session's device list. */
    private static void waitForPoll(Session session) {
        Ic2DeviceList shown = session.getIc2DeviceList();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return session.getIc2DeviceList() != shown;
        });
    }

    /** The tags of the stand-in's Head Office devices, a line "id=tags" each. */
    private String tags() throws Exception {
        URL url = new URL("https://127.0.0.1/rest/o/o1/g/11/d?access_token=" + SettingsTest.accessToken(context));
        try (InputStream in = url.openStream()) {
            JSONArray devices = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            StringBuilder tags = new StringBuilder();
            for (int i = 0; i < devices.length(); i++) {
                tags.append(devices.getJSONObject(i).getInt("id")).append('=').append(devices.getJSONObject(i).opt("tags")).append('\n');
            }
            return tags.toString();
        }
    }

    /**
     * Shows a tab of the group screen as a tap on it does, but without the animation: under
     * Robolectric the animated change now and then left ViewPager2 without the page's fragment.
     */
    private static void showTab(MainActivity main, int position) {
        ((ViewPager2) main.findViewById(R.id.group_details_view_pager2)).setCurrentItem(position, false);
    }

    private static TabLayout tabs(MainActivity main, int count) {
        return waitFor(() -> {
            TabLayout tabs = main.findViewById(R.id.group_deatils_tab_layout);
            return tabs != null && tabs.getTabCount() == count ? tabs : null;
        });
    }

    private static long firstEventTime() {
        return Session.getInstance().getIc2CurrentGroupEventList().get(0).getDate().getTime();
    }

    /** The fragment of the shown destination. */
    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The page of the shown tab of the group or device screen. */
    static Fragment page(MainActivity main) {
        for (Fragment page : screen(main).getChildFragmentManager().getFragments()) {
            if (page.isResumed()) {
                return page;
            }
        }
        return null;
    }

    /** The list of the shown tab once a row of it shows the text. */
    static RecyclerView list(MainActivity main, int id, String text) {
        Fragment page = page(main);
        RecyclerView list = page != null ? page.getView().findViewById(id) : null;
        return list != null && row(list, text) != null ? list : null;
    }

    /** Opens the event log's type filter and taps the type, which hides its events. */
    static void hideEventType(MainActivity main, String type) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.main_device_details_event_log_filter_action, 0);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        int position = 0;
        while (!types.getAdapter().getItem(position).equals(type)) {
            position++;
        }
        types.performItemClick(null, position, position);
    }

    /** Opens a group from the group list, as a tap on its row does. */
    static void openGroup(MainActivity main, String name) {
        RecyclerView groups = waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.mainGroupListRecyclerView);
            return list != null && list.getAdapter() != null && row(list, name) != null ? list : null;
        });
        row(groups, name).performClick();
    }

    /** Lays the list out and gives the row that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
