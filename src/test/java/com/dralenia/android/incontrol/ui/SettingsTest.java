/*
 * Tests MainSettingsFragment after a sign-in: the account summaries, turning push registration on
 * and off, logging out with push on after a visit to the web admin screen, and the manifest route
 * of a Firebase message to MessagingService. Push state is checked by asking the server through
 * CommandManager.getPushDevices with the session's device token, so the assertions do not rest on
 * what the switch shows. Replies that arrive through listeners are gathered in an AtomicReference
 * and awaited with waitFor, and screens are found by looking for a resumed fragment under the
 * navigation host.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.SwitchPreferenceCompat;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.service.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends AppTest {
    @Test
    public void settingsShowTheAccountAndSwitchPushOnAndOff() {
        MainActivity main = signInAsAnn();
        GroupsTest.waitForRows(main, 2);
        MainSettingsFragment settings = openSettings(main);
        assertEquals("Ann Admin", settings.findPreference("username").getSummary().toString());
        assertEquals("ann@example.com", settings.findPreference("email").getSummary().toString());
        assertEquals("1.0.4 build 63", settings.findPreference("version").getSummary().toString());
        // The token is read once and reused, since registered needs it for each question to the
        // server.
        String accessToken = accessToken(context);
        switchPush(main, true);
        assertTrue(registered(context, accessToken));
        switchPush(main, false);
        assertFalse(registered(context, accessToken));
    }

    @Test
    public void logoutWithPushOnAfterTheWebAdminUnregistersFirst() {
        MainActivity main = signInAsAnn();
        GroupsTest.waitForRows(main, 2);
        switchPush(main, true);
        String accessToken = accessToken(context);
        // The web admin screen is opened with a domain, token and device serial, and Back then
        // returns to Settings, the state in which logout is tried.
        NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.ARG_PARAM_DOMAIN, "localhost");
        bundle.putString(MainActivity.ARG_PARAM_ACCESS_TOKEN, accessToken);
        bundle.putString(MainActivity.ARG_PARAM_DEVICE_SN, "1111-2222-3333");
        navController.navigate(R.id.mainWebAdminFragment, bundle);
        waitFor(() -> fragment(main, MainWebAdminFragment.class));
        main.onBackPressed();
        waitFor(() -> fragment(main, MainSettingsFragment.class)).findPreference("logout").performClick();
        // While unregistering, the loading text reads logging_out and nothing has been started
        // yet; peek leaves the queue as it is, and the wait then takes the LoginActivity intent
        // once logout completes.
        assertEquals(main.getString(R.string.logging_out), text(main, R.id.mainLoadingTextView));
        assertNull(shadowOf(main).peekNextStartedActivity());
        Intent login = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // InControlStandIn never drops tokens, so the old access token still lets registered
        // confirm the device registration was removed.
        assertFalse(registered(context, accessToken));
    }

    @Test
    public void pushMessageIsTakenIn() {
        // The manifest must route the MESSAGING_EVENT action in this package to MessagingService;
        // the message is then handed in directly, and its three data entries appear in the log
        // line as size 3.
        ResolveInfo handler = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(MessagingService.class.getName(), handler.serviceInfo.name);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("organization_id", "o1");
        data.put("group_id", "11");
        data.put("device_id", "101");
        service.onMessageReceived(new RemoteMessage("sender-1", data, new RemoteMessage.Notification("WAN down", "HQ Router")));
        assertTrue(ShadowLog.getLogsForTag("InControl").stream()
                .anyMatch(log -> log.msg.equals("Message: From sender-1 size 3")));
    }

    static MainSettingsFragment openSettings(MainActivity main) {
        // Selects the settings item in the drawer and waits until the fragment is resumed.
        main.onNavigationItemSelected(GroupsTest.drawer(main).findItem(R.id.nav_settings));
        return waitFor(() -> fragment(main, MainSettingsFragment.class));
    }

    /** Flips the push switch in Settings and waits until the server's answer re-enables it. */
    static void switchPush(MainActivity main, boolean on) {
        MainSettingsFragment settings = fragment(main, MainSettingsFragment.class);
        if (settings == null) {
            settings = openSettings(main);
        }
        SwitchPreferenceCompat push = settings.findPreference("notifications");
        waitFor(push::isEnabled);
        // The switch must start in the opposite state, so the click really flips it; it is read
        // only after it is enabled again.
        assertEquals(!on, push.isChecked());
        push.performClick();
        waitFor(() -> push.isEnabled() && push.isChecked() == on);
    }

    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Destinations live among the navigation host's child fragments; only a resumed one of the
        // type counts, so a fragment kept on the back stack is passed over, and null means not
        // there yet.
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        for (Fragment each : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(each) && each.isResumed()) {
                return type.cast(each);
            }
        }
        return null;
    }

    static String accessToken(Context context) {
        // The token comes from the profile that the session is currently using.
        return ProfileManager.getInstance(context).getProfile(Session.getInstance().getProfileId()).getAccessToken();
    }

    /** Asks the server whether this device's push registration is kept. */
    static boolean registered(Context context, String accessToken) {
        // The answer arrives through the listener, so it is kept in an AtomicReference and waited
        // for; null means no answer yet, and onFailed fails the test with the server's
        // description.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        CommandManager.getInstance(context).getPushDevices("localhost", accessToken, Session.getInstance().getDeviceToken(),
                new CommandManager.GetPushDevicesListener() {
                    @Override
                    public void onSuccess(boolean registered) {
                        answer.set(registered);
                    }

                    @Override
                    public void onFailed(int code, String resultCode, String description) {
                        throw new AssertionError(description);
                    }
                });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Reads this device's alert settings from the server. */
    static Ic2PushSettingsOrganizationMap pushSettings(Context context, String accessToken) {
        // Same pattern as registered; waitFor returns the settings once the listener has stored
        // them.
        AtomicReference<Ic2PushSettingsOrganizationMap> answer = new AtomicReference<>();
        CommandManager.getInstance(context).getPushSettings("localhost", accessToken, Session.getInstance().getDeviceToken(),
                new CommandManager.GetPushSettingsListener() {
                    @Override
                    public void onSuccess(Ic2PushSettingsOrganizationMap settings) {
                        answer.set(settings);
                    }

                    @Override
                    public void onFailed(int code, String resultCode, String description) {
                        throw new AssertionError(description);
                    }
                });
        return waitFor(answer::get);
    }
}
