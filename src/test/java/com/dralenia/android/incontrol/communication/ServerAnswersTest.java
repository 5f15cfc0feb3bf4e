/*
 * Signs in through CommandManager.usernameLogin on localhost, then issues device, device-list,
 * push-settings and event-log calls and checks how their answers are read into the app's objects.
 * Answers arrive asynchronously, so each listener stores its result in an AtomicReference and the
 * test blocks in waitFor until the values are set. Every onFailed throws, so an error answer fails
 * the test instead of leaving it waiting. Server times are read in the group's zone, and the
 * expected UTC instants reflect that.
 */
package com.dralenia.android.incontrol.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.collection.ArrayMap;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Ic2DomainType;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.Ic2LanInterface;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.Ic2WanInterface;

import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * CommandManager reads the stand-in's answers for group 11 "Head Office" (Asia/Hong_Kong) into the
 * app's objects.
 */
public class ServerAnswersTest extends AppTest {
    /**
     * Shared by every call; ZONE is the group's zone passed along so server times are read in it.
     */
    private static final String HOST = "localhost";
    private static final String ZONE = "Asia/Hong_Kong";

    /**
     * Logs in with the appliance client id and secret and returns the access token that the later
     * calls need.
     */
    private String signIn(CommandManager commandManager) {
        AtomicReference<String> token = new AtomicReference<>();
        commandManager.usernameLogin(HOST, null, null, null, Ic2DomainType.APPLIANCE.getClientId(),
                Ic2DomainType.APPLIANCE.getClientSecret(), "ann", "ann-pass-1", null, new CommandManager.LoginListener() {
                    @Override
                    public void onSuccess(String accessToken, String refreshToken, String idToken, int expiresIn) {
                        token.set(accessToken);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        throw new AssertionError(message);
                    }
                });
        // Blocks until the listener has stored the token, then returns it.
        return waitFor(token::get);
    }

    @Test
    public void devicesLinksAndSettings() {
        CommandManager commandManager = CommandManager.getInstance(context);
        String token = signIn(commandManager);
        // The details listener delivers three values at once, so they share one array: device, WAN
        // map, LAN map.
        AtomicReference<Object[]> details = new AtomicReference<>();
        AtomicReference<Ic2DeviceList> devices = new AtomicReference<>();
        AtomicReference<Ic2PushSettingsOrganizationMap> settings = new AtomicReference<>();

        // Organization "o1", group 11, device 101; the device list below uses the same
        // organization and group.
        commandManager.getDeviceDetails(HOST, token, "o1", 11, ZONE, 101, new CommandManager.DeviceDetailsListener() {
            @Override
            public void onSuccess(Ic2Device device, ArrayMap<Integer, Ic2WanInterface> wans, ArrayMap<Integer, Ic2LanInterface> lans) {
                details.set(new Object[]{device, wans, lans});
            }

            @Override
            public void onFailed(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        commandManager.getDeviceList(HOST, token, "o1", 11, ZONE, new CommandManager.DeviceListListener() {
            @Override
            public void onSuccess(Ic2DeviceList deviceList) {
                devices.set(deviceList);
            }

            @Override
            public void onFailed(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        // A registration the server does not know has no settings yet
        commandManager.getPushSettings(HOST, token, "not-registered", new CommandManager.GetPushSettingsListener() {
            @Override
            public void onSuccess(Ic2PushSettingsOrganizationMap map) {
                settings.set(map);
            }

            @Override
            public void onFailed(int code, String resultCode, String description) {
                throw new AssertionError(description);
            }
        });
        // All three requests are in flight together; this waits until every one has answered.
        waitFor(() -> details.get() != null && devices.get() != null && settings.get() != null);

        Ic2Device device = (Ic2Device) details.get()[0];
        assertEquals(Arrays.asList("office"), device.getTags());
        assertSame(Ic2Device.Bookmark.STAR, device.getBookmark());
        // The server's zone-less time, read in ZONE, must land on this UTC instant, compared as
        // epoch milliseconds.
        assertEquals(Instant.parse("2022-03-14T01:30:00Z").toEpochMilli(), device.getFirstAppear().getTime());
        @SuppressWarnings("unchecked")
        ArrayMap<Integer, Ic2WanInterface> wans = (ArrayMap<Integer, Ic2WanInterface>) details.get()[1];
        // WAN maps are keyed by interface id: 1 is enabled and green, 2 and 4 are disabled, and 3
        // is cellular with its display name and 4 signal bars.
        assertTrue(wans.get(1).isEnabled());
        assertSame(Ic2WanInterface.StatusColor.GREEN, wans.get(1).getStatusColor());
        assertFalse(wans.get(2).isEnabled());
        assertEquals("Cellular 1 (LTE)", wans.get(3).getDisplayName());
        assertEquals(4, wans.get(3).getSignalBars());
        assertFalse(wans.get(4).isEnabled());
        // Device 101 reports two LAN interfaces.
        assertEquals(2, ((ArrayMap<?, ?>) details.get()[2]).size());

        // WLAN control needs a WLAN device type that reports its WLAN state
        Ic2DeviceList list = devices.get();
        assertFalse(list.findById(101).isWlanSupported());
        assertTrue(list.findById(102).isWlanSupported());
        // Device 103 is offline and carries the HEART bookmark.
        assertFalse(list.findById(103).isOnline());
        assertSame(Ic2Device.Bookmark.HEART, list.findById(103).getBookmark());

        assertTrue(settings.get().isEmpty());
    }

    /**
     * Asks for device 103's events before 2001-01-01, passing -1 in the slot before it; the page
     * comes back empty but still carries a date range.
     */
    @Test
    public void anEmptyOlderPageWithoutEndTimeIsAccepted() {
        CommandManager commandManager = CommandManager.getInstance(context);
        String token = signIn(commandManager);
        AtomicReference<Ic2EventList> page = new AtomicReference<>();
        long before = Instant.parse("2001-01-01T00:00:00Z").toEpochMilli();
        commandManager.getDevEventLogs(HOST, token, "o1", 11, ZONE, 103, -1, before, null, false, new CommandManager.EventLogsListener() {
            @Override
            public void onSuccess(Ic2EventList eventList, long fromTime, long toTime) {
                page.set(eventList);
            }

            @Override
            public void onFailed(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        Ic2EventList events = waitFor(page::get);
        assertTrue(events.isEmpty());
        assertTrue(events.getOldestDate() > 0);
        // With no events, the range collapses to a single positive instant.
        assertEquals(events.getOldestDate(), events.getNewestDate());
    }
}
