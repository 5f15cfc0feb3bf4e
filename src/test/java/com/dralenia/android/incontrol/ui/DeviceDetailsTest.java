/*
 * End-to-end Robolectric UI tests of the device details screen. They are driven through
 * MainActivity after signing in and opening a group, against the fixture data that AppTest
 * provides. Each test opens one device by tapping its row, selects a tab, and then checks
 * preferences, list rows, dialogs, the clipboard, log output, or a WebView's loaded URL and
 * headers. Each step that follows a tap is wrapped in waitFor with a supplier that yields null or
 * false until the expected view or state exists. The list, row and page helpers come from
 * GroupDetailsTest; the helpers at the end find the device row, the Tools page and preferences by
 * their string-resource keys.
 */
package com.dralenia.android.incontrol.ui;

import static com.dralenia.android.incontrol.ui.GroupDetailsTest.hideEventType;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.list;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.openGroup;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.page;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.row;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.screen;
import static com.dralenia.android.incontrol.ui.GroupDetailsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.SavedSettings;
import com.dralenia.android.incontrol.component.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.DateFormat;
import java.util.Date;

/**
 * Extends AppTest, whose context, waitFor and sign-in helper these tests use.
 */
public class DeviceDetailsTest extends AppTest {
    @Test
    public void deviceInfo() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        // The device screen has five tabs, and the info page is shown first.
        assertEquals(5, openDevice(main, "HQ Router").getTabCount());
        PreferenceFragmentCompat info = (PreferenceFragmentCompat) waitFor(() -> page(main));
        assertEquals("HQ Router", summary(info, R.string.pref_device_name));
        assertEquals("1111-2222-3333", summary(info, R.string.pref_device_serial));
        assertEquals("Balance Office", summary(info, R.string.pref_device_product));
        assertEquals("8.1.0 build 1234", summary(info, R.string.pref_device_firmware));
        assertEquals("office", summary(info, R.string.pref_device_tags));
        String firstAppeared = summary(info, R.string.pref_device_first_appeared);
        // Only the start and the time of day are checked, which leaves the rest of the summary
        // format open.
        assertTrue(firstAppeared, firstAppeared.startsWith("March 14, 2022") && firstAppeared.contains("9:30:00"));
        // The warranty ends a year after the stand-in started.
        long end = System.currentTimeMillis() + 525600 * 60000L;
        String warranty = summary(info, R.string.pref_device_warranty);
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
        // Both the computed day and the day of two minutes earlier are accepted, so the check
        // still holds if midnight passes between computing the warranty and this line.
        assertTrue(warranty, warranty.equals(format.format(new Date(end))) || warranty.equals(format.format(new Date(end - 120000))));
    }

    @Test
    public void connection() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        TabLayout tabs = openDevice(main, "Warehouse MAX");
        // On this device tab 1 is Connection, whereas on the other device the same tab opens the
        // event log.
        assertEquals("Connection", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        RecyclerView wans = waitFor(() -> list(main, R.id.mainDeviceConnectionWanRecyclerView, "Cellular (5G)"));
        View cellular = row(wans, "Cellular (5G)");
        assertTrue(shows(cellular, "Connected") && shows(cellular, "10.80.3.4"));
        ImageView signal = cellular.findViewById(R.id.mainDeviceConnectionWanStatusImageView);
        // The cellular row's icon is checked by the resource it was created from: two signal bars.
        assertEquals(R.drawable.ic_signal_cellular_2_bar_24dp, shadowOf(signal.getDrawable()).getCreatedFromResId());
        // Only two WAN rows show until the hidden links are revealed.
        assertEquals(2, wans.getAdapter().getItemCount());

        Button toggle = page(main).getView().findViewById(R.id.mainDeviceConnectionWanToggleDisabledButton);
        assertEquals("Show hidden", toggle.getText().toString());
        toggle.performClick();
        waitFor(() -> row(wans, "Disabled") != null);
        // Showing hidden links adds the disabled row, for three in total.
        assertEquals(3, wans.getAdapter().getItemCount());
        RecyclerView lans = list(main, R.id.mainDeviceConnectionLanRecyclerView, "192.168.50.1/24");
        assertNotNull(lans);

        // An update without a title leaves the title row blank
        Ic2DeviceLanRecyclerViewAdapter lan = (Ic2DeviceLanRecyclerViewAdapter) lans.getAdapter();
        lan.update(Session.getInstance().getIc2LanInterfaceArrayMap());
        Ic2DeviceLanRecyclerViewAdapter.ViewHolder title = lan.onCreateViewHolder(lans, 0);
        lan.onBindViewHolder(title, 0);
        assertEquals("", title.mTitleTextView.getText().toString());
    }

    @Test
    public void deviceClients() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        openDevice(main, "HQ Router").getTabAt(3).select();
        RecyclerView clients = waitFor(() -> list(main, R.id.details_client_recycler_view, "Ann's Phone"));
        Ic2ClientListRecyclerViewAdapter adapter = (Ic2ClientListRecyclerViewAdapter) clients.getAdapter();
        // Three clients, in the default order that puts the printer second.
        assertEquals(3, adapter.getItemCount());
        assertEquals("Printer", adapter.getItem(1).getName());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.main_device_details_client_list_search_action).getActionView();
        // The search matches a name fragment regardless of case, leaving one row; an empty query
        // brings all three back.
        search.setQuery("print", false);
        waitFor(() -> adapter.getItemCount() == 1);
        search.setQuery("", false);
        waitFor(() -> adapter.getItemCount() == 3);

        menu.performIdentifierAction(R.id.main_device_details_client_list_sort_action, 0);
        ListView sorts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing the second sort option reorders the list and stores 3 as the sort method.
        sorts.performItemClick(null, 1, 1);
        waitFor(() -> "Reception PC".equals(adapter.getItem(0).getName()));
        assertEquals(3, SavedSettings.getDeviceClientListSortMethod(context, 1));
        // The sorted list keeps its scroll anchor; the first row is back on scrolling up.
        clients.scrollToPosition(0);
        row(clients, "Reception PC").performClick();
        // Tapping a client opens a dialog whose custom view's first child is a list of its
        // details, and a long press on the hardware-address row copies that text to the clipboard.
        ViewGroup dialog = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom);
        RecyclerView details = (RecyclerView) dialog.getChildAt(0);
        waitFor(() -> row(details, "00:1A:2B:3C:4D:01")).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00:1A:2B:3C:4D:01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceEventLogAndReaderLog() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        TabLayout tabs = openDevice(main, "HQ Router");
        tabs.getTabAt(1).select();
        RecyclerView events = waitFor(() -> list(main, R.id.main_event_log_recycler_view, "WAN 1: Connected to 203.0.113.1"));
        assertTrue(shows(events.getChildAt(0), "WAN 1: Connected to 203.0.113.1"));
        // The log holds 15 rows; scrolling to position 14, the last one, brings the end-of-log row
        // into view.
        assertEquals(15, events.getAdapter().getItemCount());
        events.scrollToPosition(14);
        waitFor(() -> row(events, "End of log") != null);

        // Hiding the System type, shown with a count of 6, leaves 9 of the 15 rows.
        hideEventType(main, "System (6)");
        waitFor(() -> events.getAdapter().getItemCount() == 9);

        tabs.getTabAt(2).select();
        // The reader log tab shows card reads: the first row carries a user name and the second
        // only a card id.
        RecyclerView readerEvents = waitFor(() -> list(main, R.id.main_event_log_recycler_view, "04A1B2C3"));
        assertTrue(shows(readerEvents.getChildAt(0), "Ann Admin"));
        assertTrue(shows(readerEvents.getChildAt(1), "04FFEE11"));
    }

    @Test
    public void tools() {
        MainActivity main = signInAsAnn();
        openGroup(main, "Head Office");
        openDevice(main, "Warehouse MAX").getTabAt(4).select();
        PreferenceFragmentCompat tools = tools(main);
        SwitchPreferenceCompat assistance = preference(tools, R.string.pref_device_remote_assistance);
        SwitchPreferenceCompat wlan = preference(tools, R.string.pref_device_wlan);
        // Both switches start enabled and on once the device state arrives; each tap must end with
        // its switch enabled and off.
        waitFor(() -> assistance.isEnabled() && assistance.isChecked() && wlan.isEnabled() && wlan.isChecked());
        assistance.performClick();
        waitFor(() -> assistance.isEnabled() && !assistance.isChecked());
        wlan.performClick();
        waitFor(() -> wlan.isEnabled() && !wlan.isChecked());

        preference(tools, R.string.pref_device_reboot).performClick();
        // Confirming with the positive button sends the reboot, and the request is seen only
        // through the log line that names the organization, group and device ids.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("InControl").stream().anyMatch(log -> log.msg.equals("Device o1/11/102 reboot requested")));

        Preference cli = preference(tools, R.string.pref_device_remote_web_cli);
        waitFor(cli::isEnabled);
        cli.performClick();
        WebView web = waitFor(() -> screen(main) instanceof MainWebCLIFragment ? (WebView) screen(main).getView() : null);
        assertTrue(web instanceof Ic2WebView);
        // The Web CLI screen is an Ic2WebView that loads the device's CLI URL and sends the
        // profile's access token as a Bearer Authorization header.
        assertEquals(CommandManager.getWebCLIUrl("2222-3333-4444"), shadowOf(web).getLastLoadedUrl());
        String token = ProfileManager.getInstance(context).getProfile(Session.getInstance().getProfileId()).getAccessToken();
        assertEquals("Bearer " + token, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // Back once: the device screen again, with its tabs and the Tools page
        main.onBackPressed();
        TabLayout tabs = waitFor(() -> {
            TabLayout shown = main.findViewById(R.id.tabLayout);
            return shown != null && shown.isShown() && shown.getTabCount() == 5 ? shown : null;
        });
        // Back returns to the Tools tab at index 4, where the CLI entry is enabled again.
        assertEquals(4, tabs.getSelectedTabPosition());
        assertTrue(preference(tools(main), R.string.pref_device_remote_web_cli).isEnabled());

        // Web admin, on the device that offers it
        main.onBackPressed();
        openDevice(main, "HQ Router").getTabAt(4).select();
        Preference admin = preference(tools(main), R.string.pref_device_remote_web_admin);
        waitFor(admin::isEnabled);
        admin.performClick();
        web = waitFor(() -> screen(main) instanceof MainWebAdminFragment ? (WebView) screen(main).getView() : null);
        // The admin URL is checked only for the serial of the opened device.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("1111-2222-3333"));
    }

    /** Opens a device from the devices of the shown group, as a tap on its row does. */
    private static TabLayout openDevice(MainActivity main, String name) {
        // Waits until the device list is on screen and holds a row with this name, then taps that
        // row; the tab layout counts as ready once it has at least one tab.
        RecyclerView devices = waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.mainDeviceListRecyclerView);
            return list != null && row(list, name) != null ? list : null;
        });
        row(devices, name).performClick();
        return waitFor(() -> {
            TabLayout tabs = main.findViewById(R.id.tabLayout);
            return tabs != null && tabs.getTabCount() > 0 ? tabs : null;
        });
    }

    private static PreferenceFragmentCompat tools(MainActivity main) {
        // Returns only once the current page is the Tools fragment, not the page of a previous
        // tab.
        return (PreferenceFragmentCompat) waitFor(() -> page(main) instanceof MainDeviceDetailsToolsFragment ? page(main) : null);
    }

    /**
     * findPreference is generic, so a preference of the wrong type fails with a ClassCastException
     * where the caller assigns it.
     */
    private static <T extends Preference> T preference(PreferenceFragmentCompat page, int key) {
        return page.findPreference(page.getString(key));
    }

    private static String summary(PreferenceFragmentCompat page, int key) {
        // String.valueOf turns a null summary into the text null instead of throwing.
        return String.valueOf(preference(page, key).getSummary());
    }
}
