/*
 * Robolectric UI tests that sign in through AppTest and drive the main activity's group screens.
 * They cover choosing an organization in the drawer, the group list's counts and search, starred
 * groups becoming drawer favorites, and a group's alert types being saved on the server from the
 * bell. Lists are found by polling with waitFor, which retries while a lambda returns null or
 * false. Rows are matched by the text of their name view after the list is laid out at a fixed
 * 1080x1920 size. The drawer is read from the NavigationView's menu and the screen from the nav
 * controller's current destination.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2PushType;
import com.dralenia.android.incontrol.component.Session;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupsTest extends AppTest {
    @Test
    public void organizationPickedInTheDrawerShowsItsGroups() {
        MainActivity main = signInAsAnn();
        waitForRows(main, 2);
        Menu organizations = drawer(main).findItem(R.id.main_nav_menu_organization_header).getSubMenu();
        // The organization submenu fills in after sign-in, so the test waits until both entries
        // are there before reading them.
        MenuItem nordic = waitFor(() -> organizations.size() == 2 ? organizations.getItem(1) : null);
        assertEquals("Harbour Logistics", organizations.getItem(0).getTitle().toString());
        assertEquals("Nordic Cafes", nordic.getTitle().toString());
        // Called the same way a drawer tap calls it; the list then changes to the one group of
        // Nordic Cafes.
        main.onNavigationItemSelected(nordic);
        RecyclerView groups = waitForRows(main, 1);
        waitFor(() -> row(groups, "Oslo Cafe"));
    }

    @Test
    public void groupListShowsCountsFiltersAndOpensAGroup() {
        MainActivity main = signInAsAnn();
        RecyclerView groups = waitForRows(main, 2);
        View headOffice = waitFor(() -> row(groups, "Head Office"));
        assertEquals("2 online", text(headOffice, R.id.mainGroupDeviceOnlineTextView));
        assertEquals("1 offline", text(headOffice, R.id.mainGroupDeviceOfflineTextView));
        assertEquals("5 clients", text(headOffice, R.id.mainGroupDeviceClientTextView));
        // These totals are read from the activity's list header, not from a row.
        assertEquals("3 online", text(main, R.id.groupListDeviceOnlineTextView));
        assertEquals("6 clients", text(main, R.id.groupListClientTextView));
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.main_group_list_search_action).getActionView();
        // Passing false applies the text as a filter without submitting it. "dep" leaves one row,
        // and the empty query brings both rows back.
        search.setQuery("dep", false);
        assertNotNull(row(waitForRows(main, 1), "Depot"));
        search.setQuery("", false);
        waitForRows(main, 2);
        waitFor(() -> row(groups, "Head Office")).performClick();
        waitFor(() -> destination(main) == R.id.mainDeviceListFragment);
    }

    @Test
    public void starredGroupsAreListedOnceInTheDrawerAndOpenTheirDevices() {
        MainActivity main = signInAsAnn();
        RecyclerView groups = waitForRows(main, 2);
        // Taps the bookmark button on the Depot row, then waits until Depot appears among the
        // drawer favorites.
        waitFor(() -> row(groups, "Depot")).findViewById(R.id.mainGroupBookmarkImageButton).performClick();
        waitFor(() -> favorites(main).contains("Depot"));
        waitFor(() -> row(groups, "Head Office")).performClick();
        main.onBackPressed();
        SettingsTest.openSettings(main);
        main.onBackPressed();
        waitForRows(main, 2);
        // Favorites are grouped under one header per organization. Head Office is listed before
        // Depot even though only Depot was starred in this test, and Oslo Cafe is under Nordic
        // Cafes.
        assertEquals(Arrays.asList("Favorites of Harbour Logistics", "Head Office", "Depot", "Favorites of Nordic Cafes", "Oslo Cafe"),
                favorites(main));
        // Opening a favorite from another organization moves to its device list and makes group 21
        // current; its two devices then load.
        main.onNavigationItemSelected(item(drawer(main), "Oslo Cafe"));
        waitFor(() -> destination(main) == R.id.mainDeviceListFragment);
        assertEquals(21, Session.getInstance().getCurrentGroupId());
        waitFor(() -> {
            RecyclerView devices = main.findViewById(R.id.mainDeviceListRecyclerView);
            return devices != null && devices.getAdapter().getItemCount() == 2;
        });
        // Clicking this preference turns the drawer into one "Favorite groups" header, which then
        // holds only Oslo Cafe.
        SettingsTest.openSettings(main).findPreference("favorite_menu").performClick();
        assertEquals(Arrays.asList("Favorite groups", "Oslo Cafe"), favorites(main));
    }

    @Test
    public void groupAlertTypesChangedWithTheBellAreSavedOnTheServer() {
        MainActivity main = signInAsAnn();
        waitForRows(main, 2);
        // Push is turned on first, so the row's bell can take the notifications icon checked
        // below.
        SettingsTest.switchPush(main, true);
        main.onBackPressed();
        RecyclerView groups = waitForRows(main, 2);
        // The bell rings once the server's alert settings of the group are in
        ImageButton bell = waitFor(() -> {
            View row = row(groups, "Depot");
            ImageButton button = row != null ? row.findViewById(R.id.mainGroupNotificationImageButton) : null;
            return button != null && button.getVisibility() == View.VISIBLE
                    && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_notifications_black_24 ? button : null;
        });
        bell.performClick();
        // The dialog's list is laid out so its count and checked rows can be read. It has one row
        // per Ic2PushType, at that type's ordinal.
        ListView types = layout(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        assertEquals(Ic2PushType.values().length, types.getCount());
        assertFalse(types.isItemChecked(Ic2PushType.WAN.ordinal()));
        assertTrue(types.isItemChecked(Ic2PushType.DEVICE.ordinal()));
        types.performItemClick(null, Ic2PushType.WAN.ordinal(), 0);
        String accessToken = SettingsTest.accessToken(context);
        // Polls the server's saved settings for group 12 of organization o1 until WAN is on;
        // DEVICE must still be on afterwards.
        waitFor(() -> SettingsTest.pushSettings(context, accessToken).getGroupSettings("o1", 12).get(Ic2PushType.WAN, false));
        assertTrue(SettingsTest.pushSettings(context, accessToken).getGroupSettings("o1", 12).get(Ic2PushType.DEVICE, false));
    }

    /** Titles of the drawer's favorite headers and groups, in order. */
    static List<String> favorites(MainActivity main) {
        List<String> titles = new ArrayList<>();
        Menu menu = drawer(main);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem header = menu.getItem(i);
            // The organization header is skipped. Every other header that has a submenu adds its
            // own title and then its items' titles.
            if (header.hasSubMenu() && header.getItemId() != R.id.main_nav_menu_organization_header) {
                titles.add(header.getTitle().toString());
                for (int j = 0; j < header.getSubMenu().size(); j++) {
                    titles.add(header.getSubMenu().getItem(j).getTitle().toString());
                }
            }
        }
        return titles;
    }

    static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Depth first: a match inside a submenu wins over its parent item, and null means no
            // item at any depth has the title.
            MenuItem found = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (found != null || title.equals(item.getTitle().toString())) {
                return found != null ? found : item;
            }
        }
        return null;
    }

    static int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    static RecyclerView waitForRows(MainActivity main, int count) {
        return waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.mainGroupListRecyclerView);
            // Yields null, so waitFor keeps polling, until the adapter exists and holds exactly
            // count rows.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count ? list : null;
        });
    }

    /** Lays the list out and gives the row of the named group, or null. */
    static View row(RecyclerView list, String name) {
        // Rows only become child views once the list is laid out, and only rows that fit the
        // 1920-pixel height are searched.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.nameTextView))) {
                return row;
            }
        }
        return null;
    }

    static <T extends View> T layout(T view) {
        // Exact specs force the view to exactly 1080 by 1920 pixels, whatever the window's own
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    static String text(View view, int id) {
        // The view must have a TextView with this id; otherwise the cast fails or getText throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
