/*
 * Runs LoginActivity under Robolectric against the loopback HTTPS server that InControlStandIn
 * starts. It covers the launcher entry, password and two-factor sign-in, rejected and accepted
 * certificate prompts, a remembered session, the master server and the demo account. A successful
 * sign-in shows up as an intent for MainActivity, which the tests build themselves, sometimes
 * after changing the server first, and then wait for group rows. Answers that arrive later are
 * awaited with waitFor, given suppliers that stay null or false until the awaited state appears;
 * error exists so that an empty message reads as null.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.InControlStandIn;

public class LoginTest extends AppTest {
    @Test
    public void launcherShowsActiveProfile() {
        // The package's launch intent must resolve to LoginActivity, and building the activity
        // from that intent starts it the way the home screen would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Before any useServer call the header names the master server; only a LoginActivity
        // started after useServer is checked for the other profile's name.
        assertEquals("Master server", text(login, R.id.loginServerTextView));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
        useServer("127.0.0.1", false);
        assertEquals("Stand-in", text(startLogin(), R.id.loginServerTextView));
    }

    @Test
    public void passwordSignInShowsOrganizationsAndGroups() {
        MainActivity main = signInAsAnn();
        assertNotNull(GroupsTest.waitForRows(main, 2));
        assertEquals(2, Session.getInstance().getOrganizationNames().size());
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnForm() {
        useServer("127.0.0.1", false);
        LoginActivity login = startLogin();
        // An empty password is caught on the form itself: the field gets an error and the progress
        // bar stays hidden.
        submit(login, "ann", "");
        assertNotNull(((TextInputLayout) login.findViewById(R.id.loginPasswordTextInputLayout)).getError());
        assertEquals(View.GONE, login.findViewById(R.id.loginProgressBar).getVisibility());
        submit(login, "ann", "wrong");
        // A wrong password does reach the server, whose 401 is shown as the error text; waitFor
        // keeps polling while error gives null, that is while the text view is still empty.
        assertEquals("Authentication error", waitFor(() -> error(login)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginFormLayout).getVisibility());
        // No activity was started, so the login screen did not hand off to MainActivity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void twoFactorCodeIsAskedAndChecked() {
        useServer("127.0.0.1", false);
        LoginActivity login = startLogin();
        // The first attempt carries no code, which checkLogin answers with 401 and X-OTP set to
        // required; the screen is expected to reveal the code field instead of an error.
        submit(login, "otto", "otto-pass-2");
        waitFor(() -> login.findViewById(R.id.loginOtpTextInputLayout).getVisibility() == View.VISIBLE);
        // A wrong code gets 401 with X-OTP invalid and no MainActivity; the retry with the right
        // code types neither username nor password again, so both must still be in their fields.
        type(login, R.id.loginOtpTextInputEditText, "000000");
        login.findViewById(R.id.loginSignInButton).performClick();
        assertEquals("Authentication error", waitFor(() -> error(login)));
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.loginOtpTextInputEditText, "123456");
        login.findViewById(R.id.loginSignInButton).performClick();
        assertNotNull(GroupsTest.waitForRows(openMain(login), 2));
    }

    @Test
    public void untrustedCertificateAsksInMainAndLogin() throws Exception {
        // useServer gives back the profile id, which the end of the test uses to read the stored
        // profile's flags.
        int id = useServer("127.0.0.1", false);
        LoginActivity login = startLogin();
        submit(login, "ann", "ann-pass-1");
        // The intent is kept but MainActivity is not built yet, so the server can be replaced
        // before MainActivity ever contacts it.
        Intent toMain = waitFor(() -> shadowOf(login).getNextStartedActivity());
        // The server's certificate changes while signed in: MainActivity asks, reject logs out
        server.stop();
        // The two-argument start binds port 443 and serves SAMPLE with the UNTRUSTED keystore, so
        // what changes for the app is the certificate it is shown.
        server = InControlStandIn.start(SAMPLE, UNTRUSTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        certificateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent toLogin = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertFalse(ProfileManager.getInstance(context).getProfile(id).hasLoggedIn());

        // On the login screen the same rejection fails the sign-in with the certificate message
        // and starts nothing.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        submit(again, "ann", "ann-pass-1");
        certificateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Invalid SSL certificate", waitFor(() -> error(again)));
        assertNull(shadowOf(again).getNextStartedActivity());

        // A second click brings the prompt back; accepting it with always-allow ticked signs in
        // and sets isAllowUntrustedCert on the profile.
        again.findViewById(R.id.loginSignInButton).performClick();
        AlertDialog dialog = certificateDialog();
        ((CheckBox) dialog.findViewById(R.id.unsafe_dialog_always_allow_check_box)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(GroupsTest.waitForRows(openMain(again), 2));
        assertTrue(ProfileManager.getInstance(context).getProfile(id).isAllowUntrustedCert());
        // The flag is checked again after resetSingletons, so it must hold beyond the current
        // ProfileManager instance.
        resetSingletons();
        assertTrue(ProfileManager.getInstance(context).getProfile(id).isAllowUntrustedCert());
    }

    @Test
    public void storedSessionSignsInWithoutForm() throws Exception {
        // After one sign-in and resetSingletons, a new LoginActivity keeps its form hidden and
        // reaches MainActivity without any typing.
        signInAsAnn();
        resetSingletons();
        LoginActivity login = startLogin();
        assertEquals(View.GONE, login.findViewById(R.id.loginFormLayout).getVisibility());
        assertNotNull(GroupsTest.waitForRows(openMain(login), 2));
    }

    @Test
    public void masterServerSignsInThroughIdService() {
        // With no useServer call the master server is used, which the session records as profile
        // id 0.
        MainActivity main = signIn(startLogin(), "ann", "ann-pass-1");
        assertNotNull(GroupsTest.waitForRows(main, 2));
        assertEquals(0, Session.getInstance().getProfileId());
    }

    @Test
    public void demoAccountWorksWithoutServer() {
        // With the server stopped and the field cleared, the demo sign-in can only work without
        // any network answer.
        server.stop();
        server = null;
        MainActivity main = signIn(startLogin(), "demo", "demo");
        RecyclerView groups = GroupsTest.waitForRows(main, 3);
        assertEquals("Demo Organization", Session.getInstance().getCurrentOrganization().getName());
        // RecyclerView creates no view holders before it is measured and laid out, so the list is
        // sized to 1080 by 1920 before its first row is clicked.
        groups.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 1080, 1920);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        NavController navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        // Clicking a group navigates to the device list and makes that group current; the devices
        // arrive later, so the last wait passes only once the adapter holds at least one row.
        waitFor(() -> navController.getCurrentDestination().getId() == R.id.mainDeviceListFragment);
        assertEquals("Branch Office", Session.getInstance().getCurrentGroupName());
        waitFor(() -> {
            RecyclerView devices = main.findViewById(R.id.mainDeviceListRecyclerView);
            return devices != null && devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0;
        });
    }

    /**
     * Types both fields and clicks sign-in; an empty string is typed as well, which is how the
     * empty-password case is produced.
     */
    private static void submit(LoginActivity login, String username, String password) {
        type(login, R.id.loginUsernameTextInputEditText, username);
        type(login, R.id.loginPasswordTextInputEditText, password);
        login.findViewById(R.id.loginSignInButton).performClick();
    }

    /**
     * Gives null for an empty error text so that waitFor, which keeps polling on null, waits for a
     * message to appear.
     */
    private static String error(LoginActivity login) {
        String error = text(login, R.id.loginErrorTextView);
        return error.isEmpty() ? null : error;
    }

    /**
     * Takes the latest dialog only while it is showing and has the always-allow check box, so
     * another dialog or a dismissed one is not taken for the certificate prompt; the cast expects
     * the androidx AlertDialog.
     */
    private static AlertDialog certificateDialog() {
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                   && dialog.findViewById(R.id.unsafe_dialog_always_allow_check_box) != null ? (AlertDialog) dialog : null;
        });
    }
}
