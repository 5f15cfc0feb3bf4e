/*
 * Drives ProfileManagerActivity, the server list opened from the login screen's servers button.
 * One test adds, edits and deletes servers through its dialogs and reads the result back after
 * resetSingletons. The other checks how picking or deleting the active server changes
 * LoginActivity. After each dialog button the main looper is idled so the list adapter is up to
 * date before rows are read, and row lays the list out first because RecyclerView has no view
 * holders before that.
 */
package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class ServersTest extends AppTest {
    @Test
    public void addEditDeleteServersKeptAcrossRestart() throws Exception {
        ProfileManagerActivity servers = openServers(startLogin());
        // Three servers are added; the second has an empty name, and its card shows the address as
        // its title.
        addServer(servers, "127.0.0.1", "Stand-in", true);
        addServer(servers, "old.example", "", false);
        addServer(servers, "gone.example", "Gone", false);
        assertEquals("old.example", title(servers, 1));

        // The card at 1 is edited into backup.example and the card at 2 is deleted through its
        // confirmation dialog, which leaves two rows.
        row(servers, 1).findViewById(R.id.server_card_edit_button).performClick();
        fillDialog("backup.example", "Backup", false);
        row(servers, 2).findViewById(R.id.server_card_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(servers).getAdapter().getItemCount());
        assertEquals("Backup", title(servers, 1));

        // The profiles are read again after resetSingletons, as after a restart.
        resetSingletons();
        // This list has one more entry than the screen shows: its first entry is none of the added
        // servers, so those added sit at 1 and 2.
        ArrayList<Profile> profiles = ProfileManager.getInstance(context).createProfileArrayList();
        assertEquals(3, profiles.size());
        assertServer(profiles.get(1), "127.0.0.1", "Stand-in", true);
        assertServer(profiles.get(2), "backup.example", "Backup", false);
    }

    @Test
    public void pickedServerOpensItsLogin() {
        // The profile is added before LoginActivity is built, so the server list shows it at
        // position 0.
        ProfileManager.getInstance(context).addProfile("127.0.0.1", "Stand-in", false);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ProfileManagerActivity servers = openServers(login);
        row(servers, 0).performClick();
        // Picking a row starts LoginActivity again; passing that intent to newIntent on the
        // existing controller makes the same login screen switch to the picked server, where
        // sign-up is hidden.
        controller.newIntent(shadowOf(servers).getNextStartedActivity());
        assertEquals("Stand-in", text(login, R.id.loginServerTextView));
        assertEquals(View.GONE, login.findViewById(R.id.loginSignUpButton).getVisibility());

        // The active server deleted, Back: the login screen is the master server's, and signs in to it.
        servers = openServers(login);
        row(servers, 0).findViewById(R.id.server_card_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // receiveResult delivers RESULT_CANCELED to the login screen for the request made with the
        // servers screen's own intent; the login screen then falls back to the master server and
        // shows sign-up again.
        servers.onBackPressed();
        shadowOf(login).receiveResult(servers.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("Master server", text(login, R.id.loginServerTextView));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginSignUpButton).getVisibility());

        // Signing in from there goes to the master server, profile id 0, and MainActivity's drawer
        // entry opens the same server list.
        MainActivity main = signIn(login, "ann", "ann-pass-1");
        assertEquals(0, Session.getInstance().getProfileId());
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_servers);
        main.onNavigationItemSelected(item);
        assertEquals(ProfileManagerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static ProfileManagerActivity openServers(LoginActivity login) {
        // Clicks the servers button and builds the started ProfileManagerActivity from its intent.
        login.findViewById(R.id.loginServersButton).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileManagerActivity.class, intent).setup().get();
    }

    private static void addServer(Activity servers, String address, String name, boolean allowUnsafe) {
        // The floating button opens the empty add dialog that fillDialog fills in.
        servers.findViewById(R.id.fab).performClick();
        fillDialog(address, name, allowUnsafe);
    }

    /** Fills the shown add/edit dialog and confirms it. */
    private static void fillDialog(String address, String name, boolean allowUnsafe) {
        // This dialog is cast to the framework android.app.AlertDialog, while the delete
        // confirmations are cast to the androidx one.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.profileDialogAddressEditText)).setText(address);
        ((TextView) dialog.findViewById(R.id.profileDialogNameEditText)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.profileDialogAllowUnsafeConnectionCheckBox)).setChecked(allowUnsafe);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish; the test fails if the dialog is still
        // open after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static RecyclerView list(Activity servers) {
        return servers.findViewById(R.id.profileManagerApplianceRecyclerView);
    }

    /**
     * Measures and lays out the list at 1080 by 1920 so findViewHolderForAdapterPosition has
     * holders to return.
     */
    private static View row(Activity servers, int position) {
        RecyclerView list = list(servers);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity servers, int position) {
        return ((TextView) row(servers, position).findViewById(R.id.server_card_title)).getText().toString();
    }

    private static void assertServer(Profile profile, String address, String name, boolean allowUnsafe) {
        assertEquals(address, profile.getDomain());
        assertEquals(name, profile.getAlias());
        assertEquals(allowUnsafe, profile.isAllowUntrustedCert());
    }
}
