/*
 * Lists the saved profiles in two RecyclerViews and lets the user pick, edit or add one. Picking a
 * profile stores its id as the active profile through the shared ProfileManager, then opens
 * LoginActivity and closes this screen. Editing and adding share one dialog. Its address must pass
 * a domain-or-IP check before the positive button is enabled. Confirming the dialog writes through
 * ProfileManager and then refreshes only the appliance list adapter.
 */
package com.dralenia.android.incontrol.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Util;

/**
 * Serves as the row-click listener for both adapters and as the click listener of the floating add
 * button.
 */
public class ProfileManagerActivity
                extends
                    AppCompatActivity
                implements
                Ic2ProfileManagerListRecyclerViewAdapter.OnProfileClickedListener,
                    View.OnClickListener {

    /**
     * Singleton fetched in onCreate. Every handler below reads or writes profiles through it, so
     * none of them may run before onCreate.
     */
    ProfileManager profileManager;

    Ic2ProfileManagerListRecyclerViewAdapter mainRecyclerViewAdapter;
    /**
     * The two adapters differ only in the boolean flag passed at construction, and only this one
     * is refreshed after a dialog save.
     */
    Ic2ProfileManagerListRecyclerViewAdapter applianceRecyclerViewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_manager_activity);
        Toolbar mToolbar;
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Not null here, because setSupportActionBar was just given a toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation icon simply finishes this activity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileManager = ProfileManager.getInstance(getApplicationContext());

        mainRecyclerViewAdapter = new Ic2ProfileManagerListRecyclerViewAdapter(this, false, this);
        RecyclerView mainRecyclerView = findViewById(R.id.profileManagerMainRecyclerView);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mainRecyclerView.setAdapter(mainRecyclerViewAdapter);

        applianceRecyclerViewAdapter = new Ic2ProfileManagerListRecyclerViewAdapter(this, true, this);
        RecyclerView applianceRecyclerView = findViewById(R.id.profileManagerApplianceRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        applianceRecyclerView.setLayoutManager(linearLayoutManager);
        applianceRecyclerView.setAdapter(applianceRecyclerViewAdapter);
        // Only the appliance list gets row dividers.
        applianceRecyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
    }


    @Override
    public void onProfileClicked(Profile profile) {
        // The id is stored before LoginActivity starts. Finishing removes this screen from the
        // back stack, so Back from login does not return here.
        profileManager.setActiveProfileId(profile.getId());
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    @Override
    public void onProfileEditClicked(Profile profile) {
        showEditDialog(profile);
    }


    @Override
    public void onClick(View v) {
        // New profiles are allowed only while the map holds fewer than 21. For example, with 20
        // profiles the add dialog opens, while with 21 the snackbar is shown instead.
        if (profileManager.getProfileArrayMap().size() < 21) {
            showEditDialog(null);
        } else {
            Snackbar.make(v, R.string.profile_add_too_many, Snackbar.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Returns the trimmed name, or null when the field is null, empty or only whitespace. For
     * example, "  Home " gives "Home" and "   " gives null.
     */
    private String getValidatedName(TextInputEditText nameEditText) {
        Editable editable = nameEditText.getText();
        String value = (editable != null)
                       ? editable.toString().trim()
                       : null;
        return !TextUtils.isEmpty(value)
               ? value
               : null;
    }


    private String getValidatedAddress(TextInputEditText addressEditText) {
        Editable editable = addressEditText.getText();
        String value = (editable != null)
                       ? editable.toString().trim()
                       : null;
        return (Util.isDomain(value) || Util.isIP(value))
               ? value
               : null;
    }


    /**
     * A null profile means add, otherwise the profile with that id is edited. The alias may be
     * null when the name field is blank.
     */
    private void onDialogConfirmed(TextInputEditText nameEditText, TextInputEditText addressEditText,
                                   CheckBox unsafeCheckBox, Profile profile) {
        String alias = getValidatedName(nameEditText);
        String domain = getValidatedAddress(addressEditText);
        boolean isUnsafeAllowed = unsafeCheckBox.isChecked();

        // This check is what stops an invalid address on the keyboard Done path, which bypasses
        // the disabled button. When it fails, nothing is saved and no message appears.
        if (domain != null) {
            if (profile != null) {
                profileManager.editProfile(profile.getId(), domain, alias, isUnsafeAllowed);
            } else {
                profileManager.addProfile(domain, alias, isUnsafeAllowed);
            }
            applianceRecyclerViewAdapter.update();
        }
    }


    /**
     * Passing null opens an empty add dialog, and a profile pre-fills the fields for editing.
     */
    private void showEditDialog(final Profile profile) {
        final ViewGroup root = findViewById(R.id.profile_manager_root);
        LayoutInflater inflater = getLayoutInflater();
        // The root supplies layout params, but attachToRoot is false because the dialog owns the
        // view.
        View layout = inflater.inflate(R.layout.profile_manager_edit_dialog, root, false);
        final TextInputEditText addressEditText = layout.findViewById(R.id.profileDialogAddressEditText);
        final TextInputEditText nameEditText = layout.findViewById(R.id.profileDialogNameEditText);
        final CheckBox unsafeCheckBox = layout.findViewById(R.id.profileDialogAllowUnsafeConnectionCheckBox);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.profile_edit_dialog_title)
                .setPositiveButton(R.string.profile_edit_dialog_action_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogConfirmed(nameEditText, addressEditText, unsafeCheckBox, profile);
                            }
                        })
                .setNegativeButton(R.string.profile_edit_dialog_action_negative, null)
                .setView(layout)
                .create();
        // Must come before getButton, since AlertDialog creates its buttons only when shown and
        // getButton would return null earlier.
        dialog.show();

        // The fields are filled before the TextWatcher is attached, so the button state has to be
        // computed explicitly below.
        if (profile != null) {
            addressEditText.setText(profile.getDomain());
            nameEditText.setText(profile.getAlias());
            unsafeCheckBox.setChecked(profile.isAllowUntrustedCert());
        }

        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        String address = getValidatedAddress(addressEditText);
        // An empty add dialog starts with the save button disabled, and an edit dialog with a
        // valid stored address starts enabled.
        button.setEnabled(address != null);

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates the whole field on every edit, not just the changed characters.
                button.setEnabled(getValidatedAddress(addressEditText) != null);
            }


            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the dialog and saves even when the button is disabled.
                // onDialogConfirmed then drops an invalid address.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.dismiss();
                    onDialogConfirmed(nameEditText, addressEditText, unsafeCheckBox, profile);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Focus starts on the address field because the save button depends only on it.
        addressEditText.requestFocus();
    }

}
