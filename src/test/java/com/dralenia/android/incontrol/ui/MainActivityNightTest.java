/*
 * Signs in, opens MainActivity in day mode, then switches Robolectric's qualifiers to night and
 * sends a configuration change. It checks that the default night mode follows the system, that the
 * day activity is destroyed, and that the recreated one is in night mode and lists the groups
 * again.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityNightTest extends AppTest {
    @Test
    public void mainActivityFollowsTheSystemNightMode() {
        useServer("127.0.0.1", false);
        LoginActivity login = startLogin();
        type(login, R.id.loginUsernameTextInputEditText, "ann");
        type(login, R.id.loginPasswordTextInputEditText, "ann-pass-1");
        login.findViewById(R.id.loginSignInButton).performClick();
        Intent intent = waitFor(() -> shadowOf(login).getNextStartedActivity());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity day = controller.get();
        GroupsTest.waitForRows(day, 2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(day));
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        // configurationChange recreates the activity, so the controller hands out a new instance;
        // waiting until it differs from day keeps the old one from being checked.
        MainActivity night = waitFor(() -> controller.get() != day ? controller.get() : null);
        assertTrue(day.isDestroyed());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(night));
        GroupsTest.waitForRows(night, 2);
    }

    /**
     * uiMode packs several fields; the mask keeps only the night bits, giving UI_MODE_NIGHT_NO or
     * UI_MODE_NIGHT_YES.
     */
    private static int nightMode(MainActivity activity) {
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
