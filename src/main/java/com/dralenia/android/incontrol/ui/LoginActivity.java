/*
 * Drives the sign-in screen for whichever server profile is active. loadActiveProfile sets up the
 * form for that profile and, when a session is stored, starts login(true) at once; the sign-in
 * button runs signIn, which checks the fields and calls login(false). Both share one listener:
 * success stores the session in onLoggedIn, waits for a push device token and opens MainActivity,
 * and failure shows the message, the OTP field or the unsafe-connection dialog. The progress bar
 * doubles as the in-flight marker that onActivityResult reads, and hasDestroyed keeps late
 * callbacks off a dead activity.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.PushHelper;
import com.dralenia.android.incontrol.component.Session;

/**
 * The app's start: signs in to the active server profile, again from its stored session when it
 * has one, else with user name and password, and then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String tag = "InControl";

    /**
     * Set in onDestroy. Network callbacks check it and return early instead of touching views.
     */
    private boolean hasDestroyed = false;

    private ProfileManager profileManager;
    private CommandManager commandManager;
    /**
     * The profile the current or last sign-in used; loadActiveProfile replaces it, and callbacks
     * read it when they arrive.
     */
    private Profile profile;

    private TextView serverTextView;
    private TextView errorTextView;
    private ProgressBar progressBar;
    private View formLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout otpLayout;
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText otpEditText;
    private Button forgotPasswordButton;
    private Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        serverTextView = findViewById(R.id.loginServerTextView);
        errorTextView = findViewById(R.id.loginErrorTextView);
        progressBar = findViewById(R.id.loginProgressBar);
        formLayout = findViewById(R.id.loginFormLayout);
        usernameLayout = findViewById(R.id.loginUsernameTextInputLayout);
        passwordLayout = findViewById(R.id.loginPasswordTextInputLayout);
        otpLayout = findViewById(R.id.loginOtpTextInputLayout);
        usernameEditText = findViewById(R.id.loginUsernameTextInputEditText);
        passwordEditText = findViewById(R.id.loginPasswordTextInputEditText);
        otpEditText = findViewById(R.id.loginOtpTextInputEditText);
        forgotPasswordButton = findViewById(R.id.loginForgotPasswordButton);
        signUpButton = findViewById(R.id.loginSignUpButton);

        findViewById(R.id.loginSignInButton).setOnClickListener(v -> signIn());
        // Request code 0 is never checked; every return from the server list goes through
        // onActivityResult.
        findViewById(R.id.loginServersButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ProfileManagerActivity.class), 0));
        findViewById(R.id.loginAboutButton).setOnClickListener(v -> Ic2AboutAlertDialogHelper.show(this));
        // profile is read at click time, so the button follows whatever profile is loaded then.
        forgotPasswordButton.setOnClickListener(v ->
                startActivity(new Intent(this, ResetPasswordActivity.class)
                        .putExtra(ResetPasswordActivity.EXTRA_NAME_PID, profile.getId())));
        signUpButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(commandManager.getDraleniaIDSignUpURL(profile.getDomain(),
                        profile.getDraleniaIDDomain(), profile.getDraleniaIDClientId(),
                        profile.getDraleniaIDInfo().getRealm())))));

        // The application context is passed so the singletons are not handed this activity.
        profileManager = ProfileManager.getInstance(getApplicationContext());
        commandManager = CommandManager.getInstance(getApplicationContext());
        loadActiveProfile();
    }

    /**
     * The server list hands a picked server back to this single instance (launchMode singleTask).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs before loadActiveProfile, which may start a new refresh sign-in for the picked
        // profile.
        commandManager.cancelLoginRequests();
        loadActiveProfile();
    }

    /**
     * Back from the server list, whose changes may have deleted or edited the active server. A
     * sign-in already under way keeps its profile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (progressBar.getVisibility() != View.VISIBLE) {
            loadActiveProfile();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the requests are cancelled, so any callback still delivered
        // returns early.
        hasDestroyed = true;
        commandManager.cancelLoginRequests();
        super.onDestroy();
    }

    private void loadActiveProfile() {
        // Must run before any request for this profile: the certificate trust setting goes to the
        // shared CommandManager here.
        profile = profileManager.getActiveProfile();
        commandManager.setTrustAllCertificates(profile.isAllowUntrustedCert());
        serverTextView.setText(profile.getDisplayName());
        int draleniaIDVisibility = profile.isUsingDraleniaID() ? View.VISIBLE : View.GONE;
        forgotPasswordButton.setVisibility(draleniaIDVisibility);
        signUpButton.setVisibility(draleniaIDVisibility);
        // The OTP field is hidden and emptied because a code asked for by one server means nothing
        // to the next.
        otpLayout.setVisibility(View.GONE);
        otpEditText.setText(null);
        errorTextView.setText(null);
        // A stored session signs in straight away and keeps the spinner up; otherwise the form is
        // shown.
        if (profile.hasLoggedIn()) {
            login(true);
        } else {
            setBusy(false);
        }
    }

    private void signIn() {
        // Both fields are checked before either result is used, so both errors can show at once.
        // An error is cleared by setting it to null once its field has text.
        usernameLayout.setError(TextUtils.isEmpty(usernameEditText.getText()) ? getString(R.string.login_field_required) : null);
        passwordLayout.setError(TextUtils.isEmpty(passwordEditText.getText()) ? getString(R.string.login_field_required) : null);
        if (usernameLayout.getError() == null && passwordLayout.getError() == null) {
            login(false);
        }
    }

    /**
     * Signs in again with the stored refresh token, or with the form's values.
     */
    private void login(final boolean refresh) {
        // Busy comes first: it hides the form, and the visible progress bar tells onActivityResult
        // that a sign-in is under way.
        setBusy(true);
        errorTextView.setText(null);
        CommandManager.LoginListener listener = new CommandManager.LoginListener() {
            @Override
            public void onSuccess(String accessToken, String refreshToken, String idToken, int expiresIn) {
                if (!hasDestroyed) {
                    onLoggedIn(accessToken, refreshToken, expiresIn);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Logged before the hasDestroyed check, so failures are recorded even after the
                // activity is gone.
                Log.i(tag, "Login failed: " + code + " " + message);
                if (hasDestroyed) {
                    return;
                }
                setBusy(false);
                // The field is shown so the next press of sign in sends its code. A refresh
                // sign-in that asks for OTP thus falls back to the form.
                if (code == CommandManager.ERROR_OTP_REQUIRED || code == CommandManager.ERROR_OTP_INVALID) {
                    otpLayout.setVisibility(View.VISIBLE);
                    otpEditText.requestFocus();
                } else if (code == CommandManager.ERROR_CERTIFICATE && profile.isDomainAllowUnsafeConnection()) {
                    Ic2UnsafeConnectionAlertDialogHelper.show(LoginActivity.this,
                            new Ic2UnsafeConnectionAlertDialogHelper.OnClickListener() {
                                @Override
                                public void onPositiveButtonClicked(boolean alwaysAllow) {
                                    // alwaysAllow stores the choice in the profile; either way
                                    // trust is turned on in the CommandManager and the same kind
                                    // of sign-in is retried.
                                    if (alwaysAllow)
                                        profileManager.editProfile(profile.getId(), true);
                                    commandManager.setTrustAllCertificates(true);
                                    login(refresh);
                                }

                                // Declining leaves the form and the error message as they are.
                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            });
                }
                // Set in every failure case, including the OTP and certificate ones.
                errorTextView.setText(message);
            }
        };
        if (refresh) {
            commandManager.refreshLogin(profile.getDomain(), profile.getClientId(), profile.getClientSecret(),
                    profile.getRefreshToken(), listener);
        } else {
            // A code is sent only when the OTP field is showing and not empty; otherwise null is
            // passed.
            String otpCode = otpLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(otpEditText.getText())
                             ? otpEditText.getText().toString()
                             : null;
            // The user name is trimmed, while the password is passed exactly as typed.
            commandManager.usernameLogin(profile.getDomain(), profile.getDraleniaIDDomain(),
                    profile.getDraleniaIDClientId(), profile.getDraleniaIDClientSecret(),
                    profile.getClientId(), profile.getClientSecret(),
                    usernameEditText.getText().toString().trim(), passwordEditText.getText().toString(),
                    otpCode, listener);
        }
    }

    private void onLoggedIn(String accessToken, String refreshToken, int expiresIn) {
        // Taken from profile, which onActivityResult leaves alone while the spinner shows.
        int id = profile.getId();
        // An answer without a refresh token keeps the stored one, since hasLoggedIn needs both.
        profileManager.setProfileSession(id, accessToken,
                refreshToken != null ? refreshToken : profile.getRefreshToken(), expiresIn);
        // The session is stored first, then the profile is made active, then Session is switched
        // to it.
        profileManager.setActiveProfileId(id);
        Session.getInstance().switchProfile(id);
        // The device token is waited for, success or failure, before this activity goes away.
        PushHelper.requestDeviceToken(this, new PushHelper.OnDeviceTokenRequestListener() {
            @Override
            public void onDeviceTokenRequestSuccess(String deviceToken) {
                Session.getInstance().setDeviceToken(deviceToken);
                openMain();
            }

            @Override
            public void onDeviceTokenRequestFailure() {
                openMain();
            }
        });
    }

    private void openMain() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops what is
        // above it. finish then takes this screen off the back stack, so back does not return to
        // it.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void setBusy(boolean busy) {
        // The spinner and the form are never shown together; the spinner's visibility is the busy
        // marker that onActivityResult checks.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        formLayout.setVisibility(busy ? View.GONE : View.VISIBLE);
    }
}
