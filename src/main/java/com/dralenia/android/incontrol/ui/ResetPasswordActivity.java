/*
 * Collects an email address, checks it with the platform email pattern, and enables the reset
 * button only while it matches. Inline errors on the field stay hidden until the field first loses
 * focus or a submit happens. After that, every edit refreshes them. Submitting swaps the button
 * for a progress bar and calls CommandManager.resetPassword with the profile's domain and
 * DraleniaID credentials. Success shows a dialog whose dismissal closes the screen, and failure
 * maps the error code to a message. The profile is looked up at the end of onCreate, after every
 * listener is wired. The hasDestroyed flag keeps late server callbacks from touching a destroyed
 * screen.
 */
package com.dralenia.android.incontrol.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2DomainType;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;

import java.util.Locale;

/**
 * Asks the server for a password-reset email for the profile given by EXTRA_NAME_PID. The screen
 * closes straight away if that profile lacks a domain or DraleniaID info.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Key of an int profile id in the launching intent. When it is absent the id becomes -1 and no
     * profile is looked up.
     */
    static final String EXTRA_NAME_PID = "PID";

    /**
     * Turns true on the field's first loss of focus or on a submit. From then on the TextWatcher
     * refreshes the error after each edit.
     */
    private boolean showEmailError = false;
    /**
     * Set in onDestroy and checked first in both request callbacks, which may arrive after the
     * screen is gone.
     */
    private boolean hasDestroyed = false;

    private String domain = null;
    /**
     * Both this and domain must be non-null, or onCreate finishes the activity. The click handler
     * relies on that.
     */
    Ic2DomainType.DraleniaIDInfo draleniaIDInfo = null;

    private TextView errorTextView;
    private ProgressBar progressBar;
    private Button button;
    private TextInputLayout textInputLayout;
    private TextInputEditText textInputEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        Toolbar mToolbar;
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textInputLayout = findViewById(R.id.emailTextInputLayout);
        textInputEditText = findViewById(R.id.emailTextInputEditText);
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }


            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button tracks validity on every keystroke, independently of whether errors
                // are shown yet.
                boolean isValidEmail = getEmail(charSequence.toString()) != null;
                button.setEnabled(isValidEmail);
                if (showEmailError) {
                    updateEmailError();
                }
            }


            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        textInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the first loss of focus matters. Later ones change nothing, because the
                // watcher already keeps the error current.
                if (!hasFocus && !showEmailError) {
                    showEmailError = true;
                    updateEmailError();
                }
            }
        });
        textInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done submits only a valid address. Returning false otherwise leaves the key to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = getEmail(textInputEditText.getText());
                    if (email != null) {
                        // Routes through the same click handler so both submit paths behave
                        // identically.
                        button.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        button = findViewById(R.id.resetPasswordButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = getEmail(textInputEditText.getText());
                if (email == null) {
                    return;
                }
                Log.i("InControl", "Requesting password reset for " + email + " at " + domain);

                // After any submit attempt, the email error updates live while typing.
                showEmailError = true;

                // Hides the button and clears errors from a previous attempt before the new
                // request starts.
                setProgressBarEnabled(true);
                errorTextView.setVisibility(View.GONE);
                errorTextView.setText(null);
                textInputLayout.setError(null);
                // draleniaIDInfo cannot be null here, because onCreate finishes when it is null.
                CommandManager.getInstance(getApplicationContext())
                        .resetPassword(domain, draleniaIDInfo.getDomain(),
                                draleniaIDInfo.getClientID(), draleniaIDInfo.getClientSecret(),
                                email, new CommandManager.ResetPasswordListener() {
                            @Override
                            public void onSuccess(String referenceCode) {
                                Log.i("InControl", "Requested password reset for " + email);
                                // Logging still happens, but the UI is left alone once the
                                // activity is destroyed.
                                if (hasDestroyed) {
                                    return;
                                }
                                setProgressBarEnabled(false);
                                if (TextUtils.isEmpty(referenceCode)) {
                                    referenceCode = getString(R.string.reset_password_default_reference_code);
                                }
                                String message = String.format(Locale.getDefault(),
                                        getString(R.string.reset_password_success_message_fmt),
                                        email, referenceCode);
                                // Closing the dialog in any way, including Back or an outside tap,
                                // also finishes the activity.
                                new AlertDialog.Builder(ResetPasswordActivity.this)
                                        .setTitle(R.string.reset_password_success_title)
                                        .setMessage(message)
                                        .setNeutralButton(R.string.close, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }


                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                Log.i("InControl", "Request password reset failed for " + email +
                                        ": " + errorMessage);
                                if (hasDestroyed) {
                                    return;
                                }
                                setProgressBarEnabled(false);
                                int messageResId;
                                // An unknown user puts its message on the email field, and
                                // messageResId 0 hides the general error text. An unreachable
                                // server gets its own message, and every other code uses the
                                // generic failure text.
                                switch (errorCode) {
                                case CommandManager.ERROR_SERVER_UNREACHABLE:
                                    messageResId = R.string.reset_password_message_try_later;
                                    break;
                                case CommandManager.ERROR_INVALID_USER:
                                    messageResId = 0;
                                    textInputLayout.setError(getString(R.string.reset_password_email_not_found));
                                    break;
                                default:
                                    messageResId = R.string.reset_password_message_failed;
                                    break;
                                }
                                // Text is set only for a real resource. The old text was already
                                // cleared on submit, so the invalid-user case leaves it empty.
                                if (messageResId > 0) {
                                    errorTextView.setText(messageResId);
                                }
                                errorTextView.setVisibility(messageResId > 0
                                        ? View.VISIBLE
                                        : View.GONE);
                            }
                        });
            }
        });
        // Starts disabled because the field starts empty, and the watcher enables it once the text
        // matches.
        button.setEnabled(false);

        progressBar = findViewById(R.id.resetPasswordProgressBar);
        errorTextView = findViewById(R.id.resetPasswordErrorTextView);

        Bundle extras = getIntent().getExtras();
        ProfileManager profileManager = ProfileManager.getInstance(getApplicationContext());
        // Negative or missing ids skip the lookup, leaving profile null and the activity finishing
        // below.
        int pid = extras != null && extras.containsKey(EXTRA_NAME_PID)
                  ? extras.getInt(EXTRA_NAME_PID)
                  : -1;
        Profile profile = pid >= 0
                          ? profileManager.getProfile(pid)
                          : null;
        if (profile != null) {
            domain = profile.getDomain();
            draleniaIDInfo = profile.getDraleniaIDInfo();
        }
        // Finishes when the profile is missing or lacks either value. The listeners above are
        // already attached, but the screen closes.
        if (domain == null || draleniaIDInfo == null) {
            Log.w("InControl", String.format("Password reset not supported (%d:%s/%s)",
                    pid, domain, draleniaIDInfo));
            finish();
        } else {
            Log.i("InControl", String.format("Password reset service for profile %d:%s/%s",
                    pid, domain, draleniaIDInfo.getDomain()));
        }
    }


    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so any callback checking afterwards sees true.
        hasDestroyed = true;
        super.onDestroy();
    }


    private void updateEmailError() {
        boolean isValid = getEmail(textInputEditText.getText()) != null;
        String error = isValid
                       ? null
                       : getString(R.string.reset_password_invalid_email);
        // Disabling error mode on a valid address removes the error and the space reserved for it,
        // not just the text.
        textInputLayout.setErrorEnabled(!isValid);
        textInputLayout.setError(error);
    }


    private void setProgressBarEnabled(boolean enabled) {
        // While a request runs, the input is locked and the button is swapped for the progress
        // bar, and the reverse happens when it ends.
        textInputLayout.setEnabled(!enabled);
        button.setVisibility(enabled
                             ? View.GONE
                             : View.VISIBLE);
        progressBar.setVisibility(enabled
                                  ? View.VISIBLE
                                  : View.GONE);
    }


    /**
     * Converts a possibly-null Editable and delegates to the String version.
     */
    private static String getEmail(Editable editable) {
        String string = editable != null
                        ? editable.toString()
                        : null;
        return getEmail(string);
    }


    private static String getEmail(String s) {
        String ret = null;
        if (s != null) {
            s = s.trim();
            if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                ret = s;
            }
        }
        return ret;
    }

}
