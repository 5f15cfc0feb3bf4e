/*
 * Tests the login screen's links. Forgot-password opens a reset screen that checks the address and
 * reports the server's answer. Sign-up opens a browser registration page, and both links are
 * hidden once the test switches to a server at 127.0.0.1. The about dialog shows the app version.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginLinksTest extends AppTest {
    @Test
    public void resetPasswordOfMasterProfile() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.loginForgotPasswordButton).performClick();
        // The tap only records the started intent; the reset screen is then built from that intent
        // with Robolectric.
        Intent intent = shadowOf(login).getNextStartedActivity();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        View button = reset.findViewById(R.id.resetPasswordButton);
        TextInputLayout email = reset.findViewById(R.id.emailTextInputLayout);

        // Text without an "@" leaves the reset button disabled.
        type(reset, R.id.emailTextInputEditText, "ann.example.com");
        assertFalse(button.isEnabled());

        type(reset, R.id.emailTextInputEditText, "nobody@example.com");
        button.performClick();
        // An unknown address comes back as the field's error text; waitFor polls until the error
        // is set.
        assertEquals(reset.getString(R.string.reset_password_email_not_found),
                waitFor(() -> email.getError()).toString());

        type(reset, R.id.emailTextInputEditText, "ann@example.com");
        button.performClick();
        // A known address ends in a dialog whose message contains the address and the code
        // "RESET-1".
        Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("ann@example.com") && message.contains("RESET-1"));
    }

    @Test
    public void signUpOpensRegistrationInBrowserOnlyForIdServiceProfiles() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.loginSignUpButton).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Sign-up hands a VIEW intent for the registration page to another app instead of opening
        // a screen of its own.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://id.master.example/auth/realms/"
                + "peplinkid/protocol/openid-connect/registrations?client_id=YOUR_MASTER_CLIENT_ID&"));

        useServer("127.0.0.1", false);
        login = startLogin();
        // After useServer switches the server, a newly started login screen hides both the sign-up
        // and the forgot-password buttons.
        assertEquals(View.GONE, login.findViewById(R.id.loginSignUpButton).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginForgotPasswordButton).getVisibility());
    }

    @Test
    public void aboutShowsVersion() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.loginAboutButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.0.4 build 63", ((TextView) dialog.findViewById(R.id.about_version_text_view)).getText().toString());
        Ic2AboutAlertDialogHelper.dismiss();
    }
}
