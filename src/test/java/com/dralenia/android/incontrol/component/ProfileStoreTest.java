/*
 * Robolectric tests for how server profiles and their login sessions are stored in the private
 * session SharedPreferences, both through ProfileManagerStore directly and through the cached
 * ProfileManager singleton. Each test begins and ends by clearing the singleton's static instance
 * by reflection, so getInstance has to rebuild it from preferences. Some tests write keys straight
 * into preferences to feed in prepared or wrongly typed values. Keys are Profile plus the profile
 * id plus a short suffix, with ProfileOrder holding the space-separated custom ids and
 * ProfileDefault the active id.
 */
package com.dralenia.android.incontrol.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server profiles and their sessions as kept in the "session" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private Context context;
    private SharedPreferences preferences;

    @Before
    public void freshStore() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // This is the file name and mode the store reads, so edits made here are seen by the code
        // under test.
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        restartProfileManager();
    }

    @After
    public void dropProfileManager() throws Exception {
        restartProfileManager();
    }

    /** Drops the cached manager, as a restart of the app does. */
    private static void restartProfileManager() throws Exception {
        // Nulls the private static ourInstance field, so the next getInstance call must reload
        // everything from preferences.
        Field instance = ProfileManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void customProfilesTakeTheFirstFreeIdAndLeaveNoKeysBehind() {
        ProfileManagerStore store = new ProfileManagerStore(context);
        assertTrue(store.getCustomProfileIdArrayList().isEmpty());
        // Ids are space-separated, and the non-numeric token is skipped.
        preferences.edit().putString("ProfileOrder", "1 x 3").commit();
        assertEquals(Arrays.asList(1, 3), store.getCustomProfileIdArrayList());

        // A new profile takes the lowest unused id, here 2 between 1 and 3, and is appended to the
        // end of the order.
        assertEquals(2, store.addCustomProfile("nas.example", "NAS"));
        assertEquals("1 3 2", preferences.getString("ProfileOrder", null));
        assertEquals("nas.example", preferences.getString("Profile2Domain", null));
        // Invalid and null domains are refused with -1 and leave the order untouched.
        assertEquals(-1, store.addCustomProfile("not a domain", "Bad"));
        assertEquals(-1, store.addCustomProfile(null, "Bad"));
        assertEquals("1 3 2", preferences.getString("ProfileOrder", null));

        store.setUntrustedCertAllowed(2, true);
        store.setLoginSession(2, "AT", "RT", 3600, 100);
        // Removal drops the id from the order and every key with its prefix, including the
        // certificate flag and the session set just before.
        store.removeCustomProfile(2);
        assertEquals("1 3", preferences.getString("ProfileOrder", null));
        for (String key : preferences.getAll().keySet()) {
            assertFalse(key, key.startsWith("Profile2"));
        }

        StringBuilder all = new StringBuilder();
        // This fills ids 1 through 99; with all of them taken, adding returns -1, so no id above
        // 99 is handed out.
        for (int id = 1; id < 100; id++) {
            all.append(id).append(' ');
        }
        preferences.edit().putString("ProfileOrder", all.toString()).commit();
        assertEquals(-1, store.addCustomProfile("full.example", "Full"));
        assertEquals(99, store.getCustomProfileIdArrayList().size());
    }

    @Test
    public void sessionsReadBackAndBadTypesGiveDefaults() {
        ProfileManagerStore store = new ProfileManagerStore(context);
        store.setLoginSession(0, "AT", "RT", 3600, 1234);
        assertEquals("RT", store.getSessionRefreshToken(0));
        assertEquals(3600, store.getSessionExpiresIn(0));
        assertEquals(1234, store.getSessionLastRefreshTime(0));

        // Values of the wrong type read as defaults: 0 for the expiry, null for the token, and
        // active profile 0 when ProfileDefault holds a string.
        preferences.edit().putString("Profile0EI", "3600").putInt("Profile0AT", 5).putString("ProfileDefault", "2").commit();
        assertEquals(0, store.getSessionExpiresIn(0));
        assertNull(store.getSessionAccessToken(0));
        assertEquals(0, store.getActiveProfileId());
    }

    @Test
    public void aNewServerKeepsItsAllowUntrustedFlag() throws Exception {
        // The allow-untrusted flag given to addProfile is persisted, so the rebuilt manager still
        // sees it on profile 1.
        ProfileManager.getInstance(context).addProfile("appliance.example", "Lab", true);
        restartProfileManager();
        assertTrue(ProfileManager.getInstance(context).getProfile(1).isAllowUntrustedCert());
    }

    @Test
    public void profilesSurviveARestart() throws Exception {
        ProfileManager manager = ProfileManager.getInstance(context);
        // Profile 0 is in the list without being added, so the two adds get ids 1 and 2.
        manager.setProfileSession(0, "AT0", "RT0", 3600);
        manager.addProfile("nas.example", "NAS", false);
        manager.addProfile("lab.example", null, false);
        assertEquals(Arrays.asList(0, 1, 2), manager.getProfileIdArrayList());
        manager.editProfile(0, "other.example", "Other", true);
        manager.editProfile(1, "nas2.example", "NAS 2", true);
        // The session of a profile that is not cached is still stored
        manager.setProfileSession(7, "AT7", "RT7", 60);
        assertEquals("RT7", preferences.getString("Profile7RT", null));
        // The last-refresh time is stored in seconds and lies within a minute of now.
        assertTrue(Math.abs(preferences.getInt("Profile0LRT", 0) - System.currentTimeMillis() / 1000) < 60);

        // The first server with that exact address becomes the active one
        assertFalse(manager.setActiveProfileId("LAB.example"));
        assertTrue(manager.setActiveProfileId("lab.example"));
        assertEquals(2, manager.getActiveProfile().getId());
        // With a null name, the display name falls back to the domain.
        assertEquals("lab.example", manager.getActiveProfile().getDisplayName());

        // The master profile ignores both its stored untrusted flag and its earlier edit: after
        // the reload it has the MASTER domain and no untrusted flag, while profile 1 keeps its
        // edits.
        preferences.edit().putBoolean("Profile0AUC", true).commit();
        restartProfileManager();
        manager = ProfileManager.getInstance(context);
        assertEquals(2, manager.getActiveProfile().getId());
        Profile master = manager.getProfile(0);
        assertEquals(Ic2DomainType.MASTER.getDomain(), master.getDomain());
        assertTrue(master.hasLoggedIn());
        assertFalse(master.isAllowUntrustedCert());
        assertEquals("nas2.example", manager.getProfile(1).getDomain());
        assertTrue(manager.getProfile(1).isAllowUntrustedCert());
        // Profile 1 never had a session set, so it is not logged in.
        assertFalse(manager.getProfile(1).hasLoggedIn());

        // A removed active server falls back to the master; a server without an address is left out
        manager.removeProfile(2);
        assertEquals(0, manager.getActiveProfile().getId());
        preferences.edit().putString("ProfileOrder", "1 5").commit();
        restartProfileManager();
        manager = ProfileManager.getInstance(context);
        // An id in ProfileOrder stays in the id list even without a stored domain, but getProfile
        // gives null for it and createProfileArrayList leaves it out, leaving 0 and 1.
        assertEquals(Arrays.asList(0, 1, 5), manager.getProfileIdArrayList());
        assertNull(manager.getProfile(5));
        assertEquals(2, manager.createProfileArrayList().size());
    }
}
