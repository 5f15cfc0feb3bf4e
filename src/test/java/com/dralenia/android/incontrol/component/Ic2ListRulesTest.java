package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sorting of the client, device and group lists, and the adapter recipes that turn the shown list
 * into a new result.
 */
@RunWith(RobolectricTestRunner.class)
public class Ic2ListRulesTest {
    private static final Object NEW_ROW = new Object();

    static Ic2Client client(String id, String name, String ip, int up, int down) {
        return new Ic2Client(id, "mac-" + id, name, null, null, "wired", "online", ip, up, down, null, Double.NEGATIVE_INFINITY);
    }

    static Ic2Device device(int id, String name, Long upSince) {
        return new Ic2Device(id, "sn" + id, name, "online", 0, null, null, null, null, "Balance One", null, null, null, null,
                upSince == null ? null : new Date(upSince), false, false, false, new ArrayList<>());
    }

    static Ic2Group group(int id, String name, int clientCount) {
        return new Ic2Group(id, name, 1, 0, clientCount, null, "UTC", null, null, 0, 0, false, false);
    }

    /** Groups named by one letter each, with the letter as id, sorted by name. */
    private static Ic2GroupList groups(String letters) {
        Ic2GroupList list = new Ic2GroupList();
        for (char letter : letters.toCharArray()) {
            list.add(group(letter, String.valueOf(letter), 0));
        }
        list.sort(Ic2GroupList.SORT_BY_NAME);
        return list;
    }

    private static String names(List<Ic2Device> list) {
        return list.stream().map(Ic2Device::getName).collect(Collectors.joining(","));
    }

    /** Replays the recipes on the shown rows as the adapters do; the rows must then show the result. */
    private static <T> void assertRecipesTurn(Ic2ObjectArrayList<T> shown, Ic2ObjectArrayList<T> result) {
        List<Object> rows = new ArrayList<>(shown);
        for (RecyclerNotifyRecipe recipe : result.createRecyclerRecipes(shown)) {
            for (int i = 0; i < recipe.itemCount; i++) {
                if (recipe.action == 1) {
                    rows.add(recipe.position, NEW_ROW);
                } else if (recipe.action == 0 || recipe.action == 3) {
                    rows.remove(recipe.position);
                } else if (recipe.action == 2) {
                    rows.set(recipe.position, NEW_ROW);
                }
            }
            if (recipe.action == 4) {
                rows = new ArrayList<>(result);
            }
        }
        assertEquals(result.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != NEW_ROW) {
                assertEquals("row " + i, result.get(i), rows.get(i));
            }
        }
    }

    @Test
    public void clientSortsAndUsageFilter() {
        Ic2ClientList list = new Ic2ClientList();
        list.add(client("c1", null, null, 0, 0));
        list.add(client("c2", "bob", "10.0.0.2", 5, 0));
        list.add(client("c3", null, "10.0.0.10", 0, 0));
        list.add(client("c4", "Alice", "10.0.0.1", -1, 20));

        // Named first ignoring case; unnamed by address, then the one without an address
        list.sort(Ic2ClientList.SORT_BY_NAME);
        assertEquals("[c4, c2, c3, c1]", list.toString());
        list.sort(Ic2ClientList.SORT_BY_NAME_REVERSED);
        assertEquals("[c1, c3, c2, c4]", list.toString());
        // Addresses compare as numbers, a missing one last
        list.sort(Ic2ClientList.SORT_BY_IP);
        assertEquals("[c4, c2, c3, c1]", list.toString());
        list.sort(Ic2ClientList.SORT_BY_IP_REVERSED);
        assertEquals("[c1, c3, c2, c4]", list.toString());
        assertEquals(4294967295L, Ic2Client.getLong(Util.getInetAddressByName("255.255.255.255")));
        // A negative rate counts as no usage; ties go by name
        list.sort(Ic2ClientList.SORT_BY_USAGE_DESC);
        assertEquals("[c2, c4, c3, c1]", list.toString());
        list.sort(Ic2ClientList.SORT_BY_USAGE_ASC);
        assertEquals("[c4, c3, c1, c2]", list.toString());
        // Unsorted and unknown types keep the order and the recorded type
        list.sort(Ic2ClientList.SORT_BY_UNSORTED);
        list.sort(99);
        assertEquals("[c4, c3, c1, c2]", list.toString());
        assertEquals(Ic2ClientList.SORT_BY_USAGE_ASC, list.lastSortByType);

        Ic2ClientList busy = (Ic2ClientList) list.clone();
        busy.removeByUsage(false);
        assertEquals("[c2]", busy.toString());
        list.removeByUsage(true);
        assertEquals("[c4, c3, c1]", list.toString());
    }

    @Test
    public void deviceAndGroupSorts() {
        Ic2DeviceList devices = new Ic2DeviceList(new Ic2Device[]{
                device(1, "beta", 3000000000L), device(2, "Alpha", 1000L), device(3, "gamma", null)});
        devices.sort(Ic2DeviceList.SORT_BY_NAME);
        assertEquals("Alpha,beta,gamma", names(devices));
        devices.sort(Ic2DeviceList.SORT_BY_NAME_REVERSED);
        assertEquals("gamma,beta,Alpha", names(devices));
        // Longest up first: the up-since times differ by more than an int holds
        devices.sort(Ic2DeviceList.SORT_BY_UPTIME_DESC);
        assertEquals("gamma,Alpha,beta", names(devices));
        devices.sort(Ic2DeviceList.SORT_BY_UPTIME_ASC);
        assertEquals("beta,Alpha,gamma", names(devices));
        devices.removeAllOffline();
        assertEquals("beta,Alpha", names(devices));

        Ic2GroupList groups = new Ic2GroupList(new Ic2Group[]{group(1, "depot", 0), group(2, "Head", 0), group(3, "alpha", 0)});
        groups.sort(Ic2GroupList.SORT_BY_NAME_REVERSED);
        assertEquals("Head", groups.get(0).getName());
        assertEquals("alpha", groups.get(2).getName());
        groups.sort(Ic2GroupList.SORT_BY_UNSORTED);
        assertEquals("Head", groups.get(0).getName());
        assertEquals(Ic2GroupList.SORT_BY_NAME_REVERSED, groups.lastSortByType);
        // A group is never equal to an object of another type
        assertFalse(groups.get(0).equals("Head"));
    }

    @Test
    public void recipesTurnTheShownListIntoTheResult() {
        // The documented example: [A,B] to [B,C] removes row 0, then inserts at 1
        ArrayList<RecyclerNotifyRecipe> recipes = groups("BC").createRecyclerRecipes(groups("AB"));
        assertEquals(2, recipes.size());
        assertEquals(0, recipes.get(0).position);
        assertEquals(0, recipes.get(0).action);
        assertEquals(1, recipes.get(1).position);
        assertEquals(1, recipes.get(1).action);

        Ic2GroupList result = groups("BCDG");
        result.set(1, group('C', "C", 9));
        assertRecipesTurn(groups("ACEG"), result);
        assertRecipesTurn(groups("ACEG"), groups("ABCDEFGH"));
        assertRecipesTurn(groups("ABCDEFGH"), groups("BDH"));
        assertRecipesTurn(groups(""), groups("ABC"));
        assertRecipesTurn(groups("ABC"), groups(""));

        // Empty to n inserts n; n to empty clears n; another order asks for a full refresh
        RecyclerNotifyRecipe fill = groups("ABC").createRecyclerRecipes(groups("")).get(0);
        assertEquals(3, fill.itemCount);
        assertEquals(1, fill.action);
        RecyclerNotifyRecipe clear = groups("").createRecyclerRecipes(groups("AB")).get(0);
        assertEquals(2, clear.itemCount);
        assertEquals(3, clear.action);
        Ic2GroupList reversed = groups("AB");
        reversed.sort(Ic2GroupList.SORT_BY_NAME_REVERSED);
        assertEquals(4, groups("AB").createRecyclerRecipes(reversed).get(0).action);

        // The shown list takes the result's order with its items
        Ic2GroupList shown = groups("A");
        shown.set(reversed);
        assertEquals(Ic2GroupList.SORT_BY_NAME_REVERSED, shown.lastSortByType);
    }
}
