/*
 * Checks that Ic2FavoriteGroupList.put lists organizations in the order they were added, not by id
 * or name, each with groups built from the given ArrayMap.
 */
package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;

import androidx.collection.ArrayMap;

import org.junit.Test;

public class Ic2FavoriteGroupListTest {
    @Test
    public void keepsOrganizationsInTheOrderPut() {
        Ic2FavoriteGroupList list = new Ic2FavoriteGroupList();
        ArrayMap<Integer, String> groups = new ArrayMap<>();

        groups.put(7, "Seven");
        groups.put(3, "Three");
        // All three organizations are given the same group map.
        list.put("o2", "Zeta", groups);
        list.put("o3", "Alpha", groups);
        list.put("o1", "Mid", groups);

        // The order o2, o3, o1 follows neither id order nor name order, only the order of the put
        // calls.
        assertEquals(3, list.getOrganizations().size());
        assertEquals("o2", list.getOrganizations().get(0).getId());
        assertEquals("Alpha", list.getOrganizations().get(1).getName());
        assertEquals("o1", list.getOrganizations().get(2).getId());

        // Groups follow the map's own order, which is by key
        Ic2FavoriteGroupList.Group first = list.getOrganizations().get(0).getGroups().get(0);
        assertEquals(3, first.getId());
        assertEquals("Three", first.getName());
    }
}
