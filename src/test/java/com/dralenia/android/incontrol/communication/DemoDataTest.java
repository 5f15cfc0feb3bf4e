/*
 * Checks the demo path in DemoData: for the demo sign-in and the tokens it issues, processLogin,
 * processGetOrganizationNames and processRefreshLogin return true and post their answer to the
 * main looper, so listeners fire only after the Robolectric looper is idled. The two listener
 * fields write into shared test state (call count, tokens, organization list), which the
 * assertions read after each idle. The first test chains the calls: the access token from login
 * feeds the organization lookup, and the refresh token feeds the refresh. Both onFailed callbacks
 * throw, so any failure answer fails the test.
 */
package com.dralenia.android.incontrol.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Organization;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The demo login: only the demo credentials sign in, the answer comes later on the main looper,
 * and the tokens it hands out are the ones the other hooks accept.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoDataTest {
    /**
     * Index 0 holds the access token and index 1 the refresh token from the latest login answer;
     * later calls in the test use them.
     */
    private final String[] tokens = new String[2];
    /**
     * Still 0 right after processLogin returns, which shows the answer is deferred; reaches 2 once
     * the refresh answer arrives.
     */
    private int loginCalls = 0;
    /**
     * Stays null until the organization answer is delivered, so a null check right after the call
     * shows the answer is deferred.
     */
    private ArrayList<Ic2Organization> organizations;

    private final CommandManager.LoginListener loginListener = new CommandManager.LoginListener() {
        @Override
        public void onSuccess(String accessToken, String refreshToken, String idToken, int expiresIn) {
            loginCalls++;
            tokens[0] = accessToken;
            tokens[1] = refreshToken;
            // Any demo login answer must carry a positive expiry.
            assertTrue(expiresIn > 0);
        }

        @Override
        public void onFailed(int code, String message) {
            throw new AssertionError(message);
        }
    };

    private final CommandManager.OrganizationNamesListener organizationListener = new CommandManager.OrganizationNamesListener() {
        @Override
        public void onSuccess(ArrayList<Ic2Organization> list) {
            organizations = list;
        }

        @Override
        public void onFailed(int code, String msg) {
            throw new AssertionError(msg);
        }
    };

    @Test
    public void demoCredentialsSignInLaterWithTokensTheHooksAccept() {
        assertTrue(DemoData.processLogin("demo", "demo", loginListener));
        // A true result with no callback yet means the answer was queued rather than given inline.
        assertEquals(0, loginCalls);

        // Running the queued main-looper tasks delivers the login answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loginCalls);
        assertNotNull(tokens[0]);
        assertNotNull(tokens[1]);

        assertTrue(DemoData.processGetOrganizationNames(tokens[0], organizationListener));
        assertNull(organizations);
        shadowOf(Looper.getMainLooper()).idle();
        // The demo data holds exactly one organization, and its status is "active".
        assertEquals(1, organizations.size());
        assertEquals("active", organizations.get(0).getStatus());

        // The refresh answer goes through the same listener, so the count rises to 2 and the
        // stored tokens are overwritten.
        assertTrue(DemoData.processRefreshLogin(tokens[1], loginListener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loginCalls);
    }

    @Test
    public void otherUsersAndTokensGoToTheServer() {
        // Only the exact pair is handled; changing either the user or the password returns false.
        assertFalse(DemoData.processLogin("demo", "wrong", loginListener));
        assertFalse(DemoData.processLogin("someone", "demo", loginListener));
        // A token DemoData did not issue is declined, and so is a null token.
        assertFalse(DemoData.processRefreshLogin("RT1", loginListener));
        assertFalse(DemoData.processGetOrganizationNames("AT1", organizationListener));
        assertFalse(DemoData.processGetOrganizationNames(null, organizationListener));

        // Idling shows nothing was queued for the declined calls, so neither listener ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, loginCalls);
        assertNull(organizations);
    }
}
