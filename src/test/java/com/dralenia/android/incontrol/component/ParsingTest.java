/*
 * Unit tests under Robolectric that fix the value-conversion rules of the component package:
 * pipe-separated feature strings, bookmark tags split from device tags, product-based device
 * categories, WAN link state, display names and ordering, push setting maps per organization and
 * group, the host-to-environment mapping, defaulting JSON reads, and formatted bit rates, netmasks
 * and signal strengths. Two factories build a device or a WAN interface in which only the fields
 * under test vary, so each assertion pairs one input with its expected output. The tests share no
 * state, so they can run in any order.
 */
package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that turn server values into the app's objects: features, bookmarks, device and WAN
 * types, push settings, server domains, lenient JSON reads and display strings.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    /**
     * Builds an online device with id 1 in which only the product string and the raw tag list
     * vary; the tags go into a fresh ArrayList, which can grow or shrink, unlike the fixed-size
     * view from Arrays.asList.
     */
    private static Ic2Device device(String product, String... tags) {
        return new Ic2Device(1, "sn", "name", "online", 0, null, null, null, null, product, null, null, null, null, null,
                false, false, false, new ArrayList<>(Arrays.asList(tags)));
    }

    /**
     * Builds a WAN interface in which id, group, type, status and the enabled flag vary; the name,
     * the bracketed text and the bar count 3 stay fixed, and the display-name and signal-bar
     * checks below read them back.
     */
    private static Ic2WanInterface wan(int id, int group, String type, String status, boolean enabled) {
        return new Ic2WanInterface(id, group, type, status, "Green", enabled, "WAN 1", null, "4G", 3, null, null, false);
    }

    @Test
    public void featuresAndBookmarks() {
        // Unknown names such as foo are dropped, while repeats stay in input order, so the parsed
        // list can hold the same feature twice.
        assertEquals(Arrays.asList(Ic2Device.Feature.DPI, Ic2Device.Feature.WIFI, Ic2Device.Feature.DPI),
                Ic2Device.Feature.parse("dpi|foo|wifi|dpi"));
        // Null and empty input both give an empty list rather than null.
        assertTrue(Ic2Device.Feature.parse(null).isEmpty());
        assertTrue(Ic2Device.Feature.parse("").isEmpty());
        // Parse followed by unparse turns known names back into the same pipe-joined text, and
        // unparse of null gives the empty string.
        assertEquals("web_tunneling|nfc_support", Ic2Device.Feature.unparse(Ic2Device.Feature.parse("web_tunneling|nfc_support")));
        assertEquals("", Ic2Device.Feature.unparse(null));

        // Bookmark lookup is case-sensitive: the capitalized star tag maps to NONE, just as null
        // does.
        assertSame(Ic2Device.Bookmark.NONE, Ic2Device.Bookmark.parse((String) null));
        assertSame(Ic2Device.Bookmark.NONE, Ic2Device.Bookmark.parse("#Star"));
        // In a tag list, plain tags are skipped and the first bookmark tag wins, so heart beats
        // the later star.
        assertSame(Ic2Device.Bookmark.HEART, Ic2Device.Bookmark.parse(new ArrayList<>(Arrays.asList("x", "#heart", "#star"))));
        assertEquals(Arrays.asList("#star", "#square", "#circle", "#heart"), Arrays.asList(Ic2Device.Bookmark.tags()));
        // Removing the bookmark tags from a list that holds nothing else yields null, not an empty
        // list.
        assertNull(Ic2Device.Bookmark.removeBookmarkTags(new ArrayList<>(Arrays.asList("#star", "#circle"))));

        // A device keeps its bookmark apart from the tags the user sees
        Ic2Device device = device("Balance One", "#square", "office");
        // The bookmark tag is split off, so getTags holds only the plain tag and getBookmark
        // reports SQUARE.
        assertEquals(Arrays.asList("office"), device.getTags());
        assertSame(Ic2Device.Bookmark.SQUARE, device.getBookmark());
        // With no plain tag left, the display text falls back to a dash.
        assertEquals("-", device("Balance One", "#star").getDisplayTags());
    }

    @Test
    public void deviceAndWanTypes() {
        // The category comes from the product string; the last product here maps to the plain
        // balance category.
        assertEquals(Ic2Device.TYPE_BALANCE_MAX, device("Pepwave MAX BR1").getDeviceCategory());
        assertEquals(Ic2Device.TYPE_AP, device("Pepwave AP One").getDeviceCategory());
        assertEquals(Ic2Device.TYPE_PEPXIM, device("FusionHub Pepxim").getDeviceCategory());
        assertEquals(Ic2Device.TYPE_BALANCE, device("EPX").getDeviceCategory());
        // Type.parse matches exact lower-case names: balancemax folds into BALANCE, and upper-case
        // AP or null give OTHER.
        assertSame(Ic2Device.Type.BALANCE, Ic2Device.Type.parse("balancemax"));
        assertSame(Ic2Device.Type.AP2G, Ic2Device.Type.parse("ap2g"));
        assertSame(Ic2Device.Type.OTHER, Ic2Device.Type.parse("AP"));
        assertSame(Ic2Device.Type.OTHER, Ic2Device.Type.parse(null));

        // "No Device Detected" disables a USB or modem link only
        assertFalse(wan(1, 0, "usb", "No Device Detected", true).isEnabled());
        assertFalse(wan(1, 0, "modem", "No Device Detected", true).isEnabled());
        // The same status on an ethernet link keeps the enabled flag as it was passed.
        assertTrue(wan(1, 0, "ethernet", "No Device Detected", true).isEnabled());
        // This gobi link is connected and enabled, yet its status colour comes out GRAY.
        assertSame(Ic2WanInterface.StatusColor.GRAY, wan(1, 0, "gobi", "Connected", true).getStatusColor());
        assertSame(Ic2WanInterface.StatusColor.RED, Ic2WanInterface.StatusColor.parse("red"));
        // Type.find is case-sensitive, so capitalized Ethernet gives UNKNOWN.
        assertSame(Ic2WanInterface.Type.UNKNOWN, Ic2WanInterface.Type.find("Ethernet"));
        // A gobi link appends the fixed bracketed text to its name, while a usb link shows the
        // name alone.
        assertEquals("WAN 1 (4G)", wan(1, 0, "gobi", "Connected", true).getDisplayName());
        assertEquals("WAN 1", wan(1, 0, "usb", "Connected", true).getDisplayName());
        // A modem reports the stored bar count of 3; wifi reports -1, meaning no bar reading.
        assertEquals(3, wan(1, 0, "modem", "Connected", true).getSignalBars());
        assertEquals(-1, wan(1, 0, "wifi", "Connected", true).getSignalBars());

        // Links order by group, then type text with none last, then id
        assertTrue(wan(9, 1, "wifi", "", true).compareTo(wan(1, 2, "adsl", "", true)) < 0);
        // Within one group, adsl sorts before wifi even though the ids are 9 and 1.
        assertTrue(wan(9, 1, "adsl", "", true).compareTo(wan(1, 1, "wifi", "", true)) < 0);
        // A null type sorts after any type text.
        assertTrue(wan(1, 1, null, "", true).compareTo(wan(2, 1, "adsl", "", true)) > 0);
        // Here x comes before a, so alphabetical order of the text does not decide these two; the
        // ids 1 and 2 match the result.
        assertTrue(wan(1, 1, "x", "", true).compareTo(wan(2, 1, "a", "", true)) < 0);
    }

    @Test
    public void pushSettings() throws Exception {
        Ic2PushSettingsMap map = new Ic2PushSettingsMap();
        // Setting by name accepts only known push type names, so unknown and upper-case WAN are
        // ignored and one entry remains.
        map.set("fwupgrade", true);
        map.set("unknown", true);
        map.set("WAN", true);
        assertEquals(1, map.size());
        assertEquals(true, map.buildJSONObject().getBoolean("fwupgrade"));
        map.set(Ic2PushType.FIRMWARE_UPGRADE, false);
        map.set(Ic2PushType.WAN, false);
        // Entries stored as false still exist, yet hasValues is false, so it asks for an enabled
        // flag rather than for any entry.
        assertFalse(map.hasValues());
        // set returns the map itself, which allows the chained call.
        assertTrue(map.set(Ic2PushType.DEVICE, true).hasValues());
        map.put(Ic2PushType.AIRPROBE, null);
        // The source holds four entries after the put of null; the copy holds three.
        assertEquals(3, new Ic2PushSettingsMap(map).size());

        Ic2PushSettingsOrganizationMap organizations = new Ic2PushSettingsOrganizationMap();
        Ic2PushSettingsMap first = new Ic2PushSettingsMap();
        organizations.put("o1", 11, first);
        // The put with false does not replace an existing group entry, so the first map stays.
        organizations.put("o1", 11, new Ic2PushSettingsMap(), false);
        assertSame(first, organizations.getGroupSettings("o1", 11));
        // For an absent group, getGroupSettings hands back a map that is not stored, so changes to
        // it are lost.
        organizations.getGroupSettings("o1", 12).set(Ic2PushType.WAN, true);
        assertFalse(organizations.get("o1").containsKey(12));
        organizations.put("o1", 12, new Ic2PushSettingsMap());
        // Removing one group keeps the organization while another group remains; removing the last
        // group drops the organization key.
        organizations.removeFor("o1", 11);
        assertTrue(organizations.containsKey("o1"));
        organizations.removeFor("o1", 12);
        assertFalse(organizations.containsKey("o1"));
    }

    @Test
    public void domainsAndLenientJson() throws Exception {
        // Only exact lower-case hosts map to MASTER or DEV; a change of case, a trailing dot or
        // null falls back to APPLIANCE.
        assertSame(Ic2DomainType.MASTER, Ic2DomainType.parse("api.master.example"));
        assertSame(Ic2DomainType.DEV, Ic2DomainType.parse("api.dev.example"));
        assertSame(Ic2DomainType.APPLIANCE, Ic2DomainType.parse("API.master.example"));
        assertSame(Ic2DomainType.APPLIANCE, Ic2DomainType.parse("api.master.example."));
        assertSame(Ic2DomainType.APPLIANCE, Ic2DomainType.parse(null));

        // Every key read below is either missing or holds a value of the wrong kind, so every read
        // returns its default.
        JSONObject object = new JSONObject("{\"n\": \"abc\", \"i\": null, \"b\": 1, \"a\": 5}");
        assertEquals(7, JSONObjectHelper.getInt(object, "n", 7));
        assertEquals(7, JSONObjectHelper.getInt(object, "i", 7));
        assertEquals(7, JSONObjectHelper.getInt(object, "missing", 7));
        // A numeric 1 is not read as true, so the default false comes back.
        assertFalse(JSONObjectHelper.getBoolean(object, "b", false));
        assertEquals("d", JSONObjectHelper.getString(object, "missing", "d"));
        assertNull(JSONObjectHelper.getArray(object, "a"));
        assertNull(JSONObjectHelper.getObject(object, "n"));
        assertNull(JSONObjectHelper.getDate(object, "n", "UTC"));

        // getJSONResponse gives null when there is no response body and when the body is a JSON
        // array, and parses an object body into a JSONObject.
        assertNull(JSONObjectHelper.getJSONResponse(new VolleyError()));
        assertNull(JSONObjectHelper.getJSONResponse(new VolleyError(
                new NetworkResponse("[1]".getBytes(StandardCharsets.UTF_8)))));
        assertEquals("x", JSONObjectHelper.getJSONResponse(new VolleyError(
                new NetworkResponse("{\"m\":\"x\"}".getBytes(StandardCharsets.UTF_8)))).getString("m"));
    }

    @Test
    public void displayStrings() {
        // Rates are in kbps and step by 1000 per unit, with the fraction cut off: 1500 gives 1
        // Mbps, the sign is dropped, and Long.MAX_VALUE divided by 10^15 gives 9223 Ebps.
        assertEquals("999 kbps", Util.getBitRateString(999));
        assertEquals("1 Mbps", Util.getBitRateString(1500));
        assertEquals("2 Gbps", Util.getBitRateString(-2000000));
        assertEquals("9223 Ebps", Util.getBitRateString(Long.MAX_VALUE));
        assertEquals(24, Util.netmaskToPrefixLength("255.255.255.0"));
        assertEquals(17, Util.netmaskToPrefixLength("255.255.128.0"));
        assertEquals(0, Util.netmaskToPrefixLength("0.0.0.0"));
        assertEquals(16, Util.netmaskToPrefixLength("255.0.255.0"));
        assertEquals(0, Util.netmaskToPrefixLength((String) null));
        // Infinite or NaN readings give null; finite values keep one decimal and get a dBm suffix.
        assertNull(Util.formatSignalString(Double.NEGATIVE_INFINITY));
        assertNull(Util.formatSignalString(Double.NaN));
        assertEquals("-71.5 dBm", Util.formatSignalString(-71.5));
    }

    @Test
    public void stringMaxLenKeepsMaxCharacters() {
        // stringMaxLen keeps at most the given number of leading characters, and null becomes
        // empty.
        assertEquals("abc", Util.stringMaxLen("abcdef", 3));
        assertEquals("abc", Util.stringMaxLen("abc", 3));
        assertEquals("", Util.stringMaxLen("abc", 0));
        assertEquals("", Util.stringMaxLen(null, 3));
    }
}
