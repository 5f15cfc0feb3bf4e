/*
 * Robolectric tests for the process-wide Session singleton. They check how choosing an
 * organization, a group and a device cascades, with each new choice clearing what was loaded below
 * it, how switching profile resets the session, and what a parcel round trip restores. Each test
 * clears the shared instance before and after, and also resets the device token afterwards.
 * selectDevice builds the whole chain in a fixed order: organizations, group list, group id, group
 * features, device list, device id, device features, then events.
 */
package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The selection cascade of the session: organization, group, device, and the profile above them.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Session session;

    @Before
    public void freshSession() {
        session = Session.getInstance();
        session.clear();
    }

    @After
    public void dropSession() {
        session.clear();
        session.setDeviceToken(null);
    }

    private static ArrayList<Ic2Organization> organizations(Ic2Organization... organizations) {
        return new ArrayList<>(Arrays.asList(organizations));
    }

    /** Selects organization o1, group 11 and device 101 with features and events loaded. */
    private void selectDevice() {
        // The device list is set before the device id because setCurrentDeviceId returns false for
        // an id that is not in the list.
        session.setIc2OrganizationArrayList(organizations(new Ic2Organization("o1", "A", "active", false),
                new Ic2Organization("o2", "B", "active", false)), false);
        // The group and device rows come from the factories in Ic2ListRulesTest, and the event
        // page from Ic2EventListTest.
        session.setIc2GroupList(new Ic2GroupList(new Ic2Group[]{Ic2ListRulesTest.group(11, "Head Office", 3)}));
        session.setCurrentGroupId(11);
        session.setIc2CurrentGroupFeatureList(Ic2Device.Feature.parse("nfc_support"));
        session.setIc2DeviceList(new Ic2DeviceList(new Ic2Device[]{Ic2ListRulesTest.device(101, "HQ Router", 1000L)}));
        assertTrue(session.setCurrentDeviceId(101));
        session.setIc2CurrentDeviceFeatureList(Ic2Device.Feature.parse("web_tunneling|web_admin_tunnel|webcli|nfc"));
        session.getIc2CurrentDeviceEventList().appendAllEvents(Ic2EventListTest.page("WAN", 2000));
    }

    @Test
    public void organizationsSortAndPickThePrimary() {
        ArrayList<Ic2Organization> list = organizations(new Ic2Organization("o3", "C", "active", false),
                new Ic2Organization("o1", "A", "active", false), new Ic2Organization("o2", "B", "active", true));
        // The caller's own list is reordered so o1 comes first, and the primary-marked o2 becomes
        // current at index 1.
        session.setIc2OrganizationArrayList(list, true);
        assertEquals("o1", list.get(0).getId());
        assertEquals(1, session.getCurrentOrganizationIndex());
        // Passing false makes the first organization current instead of the primary.
        session.setIc2OrganizationArrayList(list, false);
        assertEquals(0, session.getCurrentOrganizationIndex());
        session.setIc2OrganizationArrayList(organizations(new Ic2Organization("o1", "b", "active", false),
                new Ic2Organization("o2", "C", "active", false), new Ic2Organization("o3", null, "active", false)), true);
        // Names sort case-sensitively with a null name first, giving null, C, then b, which puts
        // o1 last.
        assertEquals("o3", session.getOrganizationNames().get(0).getId());
        assertEquals("o1", session.getOrganizationNames().get(2).getId());
        // With no primary, index 0 is chosen; an empty list gives -1.
        assertEquals(0, session.getCurrentOrganizationIndex());
        session.setIc2OrganizationArrayList(organizations(), true);
        assertEquals(-1, session.getCurrentOrganizationIndex());
    }

    @Test
    public void aNewSelectionDropsWhatHangsBelowIt() {
        selectDevice();
        assertTrue(session.isCurrentDeviceToolsEnabled());
        assertTrue(session.isCurrentDeviceRemoteWebAdminEnabled());
        assertTrue(session.isCurrentDeviceRemoteWebCLIEnabled());
        assertTrue(session.isCurrentDeviceCardReadingSupported());
        assertTrue(session.isCurrentGroupCardReadingSupported());

        // The same group keeps everything
        session.setCurrentGroupId(11);
        assertEquals(101, session.getCurrentDeviceId());
        assertEquals(1, session.getIc2CurrentDeviceEventList().size());

        // An unknown device clears the device's data and leaves its features unloaded
        assertFalse(session.setCurrentDeviceId(999));
        assertEquals(-1, session.getCurrentDeviceId());
        assertFalse(session.hasIc2CurrentDeviceFeatures());
        // The tools flag turns false once the device features are unloaded, so it depends on their
        // being loaded.
        assertFalse(session.isCurrentDeviceToolsEnabled());
        assertTrue(session.getIc2CurrentDeviceEventList().isEmpty());

        // Another group drops the device, the devices, the events and the group's features
        selectDevice();
        session.setCurrentGroupId(12);
        assertEquals(-1, session.getCurrentDeviceId());
        assertTrue(session.getIc2DeviceList().isEmpty());
        assertTrue(session.getIc2CurrentDeviceEventList().isEmpty());
        assertFalse(session.hasIc2CurrentGroupFeatures());
        assertFalse(session.isCurrentGroupCardReadingSupported());

        // Another organization, or an invalid one, drops the group and its list
        selectDevice();
        // Index 0 is already current, so the group survives; only a different index clears it.
        session.setCurrentOrganizationIndex(0);
        assertEquals(11, session.getCurrentGroupId());
        session.setCurrentOrganizationIndex(1);
        assertEquals(-1, session.getCurrentGroupId());
        assertTrue(session.getIc2GroupList().isEmpty());
        assertEquals(-1, session.getCurrentDeviceId());
        selectDevice();
        // An out-of-range index resets the index to -1 instead of keeping the old one.
        session.setCurrentOrganizationIndex(5);
        assertEquals(-1, session.getCurrentOrganizationIndex());
        assertNull(session.getCurrentOrganization());
        assertEquals(-1, session.getCurrentGroupId());
    }

    @Test
    public void anotherProfileStartsAfreshButKeepsThePushToken() {
        session.setDeviceToken("push-token");
        // Switching to the profile that is already active keeps everything loaded, down to the
        // very same group list instance.
        session.switchProfile(3);
        selectDevice();
        Ic2GroupList groups = session.getIc2GroupList();
        session.switchProfile(3);
        assertSame(groups, session.getIc2GroupList());
        assertEquals(101, session.getCurrentDeviceId());

        // A different profile gets a new group list, null organization names and no group, yet the
        // push token survives.
        session.switchProfile(4);
        assertEquals(4, session.getProfileId());
        assertNotSame(groups, session.getIc2GroupList());
        assertNull(session.getOrganizationNames());
        assertEquals(-1, session.getCurrentGroupId());
        assertEquals("push-token", session.getDeviceToken());
    }

    @Test
    public void aRestoredSessionSelectsNothingAndKeepsItsLanInterfaces() {
        ArrayMap<Integer, Ic2LanInterface> lans = new ArrayMap<>();
        lans.put(2, new Ic2LanInterface(2, "10.0.2.1", "255.255.255.0", "Guest"));
        session.setIc2LanInterfaceArrayMap(lans);
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end, so it is rewound before reading.
        parcel.setDataPosition(0);
        Session restored = Session.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The restored copy selects nothing but keeps its LAN interfaces, and the prefix length 24
        // is derived from the stored netmask.
        assertNull(restored.getCurrentOrganization());
        assertEquals("Guest", restored.getIc2LanInterfaceArrayMap().get(2).getName());
        assertEquals(24, restored.getIc2LanInterfaceArrayMap().get(2).getPrefixLength());
    }
}
