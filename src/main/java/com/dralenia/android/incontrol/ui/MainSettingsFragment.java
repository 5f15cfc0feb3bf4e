/*
 * Preference screen that shows the signed-in user's name and email from the Session and the app
 * version from Util, and routes logout, push-notification and favorite-menu changes to the hosting
 * activity. The push switch works as a round trip: a user change disables it and is rejected, and
 * the host later calls onPushRegistrationChanged with the real state, which re-enables it. The
 * favorite-menu switch is stored in the default shared preferences, where
 * isShowAllOrganizationFavoriteGroupsMenu reads it without needing the fragment.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.component.UserInfo;
import com.dralenia.android.incontrol.component.Util;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    public interface SettingsFragmentInteractionListener {
        void onSettingsFragmentLogoutClicked();
        Boolean onSettingsFragmentGetPushNotificationsEnabled();
        void onSettingsFragmentPushNotificationsSwitchValueChanged(boolean value);
        void onSettingsFragmentFavoriteMenuSwitchValueChanged(boolean value);
    }

    /**
     * The same key finds the switch on the screen and reads the stored value in the static helper.
     */
    static final String PREF_KEY_FAVORITE_MENU = "favorite_menu";

    private SettingsFragmentInteractionListener mListener;
    private SwitchPreferenceCompat pushRegistrationSwitchPreference = null;

    /**
     * Returns true when the value has never been stored.
     */
    static boolean isShowAllOrganizationFavoriteGroupsMenu(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_KEY_FAVORITE_MENU, true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.main_preferences, rootKey);
    }

    //Overrides oncreateview and changes setting summary
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Preferences exist only after the superclass has built the view, so every findPreference
        // lookup below comes after this call.
        View retView = super.onCreateView(inflater, container, savedInstanceState);
        UserInfo userInfo = Session.getInstance().getUserInfo();

        Preference pref = findPreference("username");

        if (pref != null) {
            // A missing user shows an empty summary instead of failing.
            pref.setSummary(userInfo != null ? userInfo.getFullName() : "");
        }

        pref = findPreference("email");

        if(pref != null) {
            pref.setSummary(userInfo != null ? userInfo.getEmail() : "");
        }

        pref = findPreference("logout");
        if (pref != null) {

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mListener.onSettingsFragmentLogoutClicked();
                    return true;
                }
            });
        }

        pref = findPreference("version");
        if (pref != null) {
            pref.setSummary(Util.getAppVersionString());
        }

        pushRegistrationSwitchPreference = findPreference("notifications");
        if (pushRegistrationSwitchPreference != null) {

            // A null answer from the host leaves the switch's checked and enabled state as the
            // preference resource defines it.
            Boolean pushEnabled = mListener.onSettingsFragmentGetPushNotificationsEnabled();

            if (pushEnabled != null) {
                pushRegistrationSwitchPreference.setChecked(pushEnabled);
                pushRegistrationSwitchPreference.setEnabled(true);
            }

            pushRegistrationSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (mListener!=null) {
                        boolean isPushEnabled = (boolean) newValue;
                        pushRegistrationSwitchPreference.setEnabled(false);
                        mListener.onSettingsFragmentPushNotificationsSwitchValueChanged(isPushEnabled);
                    }
                    // Returning false rejects the change, so the switch keeps its old value and
                    // stays disabled until the host reports the outcome.
                    return false;
                }
            });
        }

        SwitchPreferenceCompat switchPreferenceCompat = findPreference(PREF_KEY_FAVORITE_MENU);
        if (switchPreferenceCompat != null) {
            switchPreferenceCompat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (mListener != null) {
                        boolean value = (boolean) newValue;
                        // Stored before the host rebuilds the drawer from it
                        ((SwitchPreferenceCompat) preference).setChecked(value);
                        mListener.onSettingsFragmentFavoriteMenuSwitchValueChanged(value);
                    }
                    // Returning true also lets the preference store the new value itself.
                    return true;
                }
            });
        }

        getListView().setNestedScrollingEnabled(false);

        return retView;
    }

    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsFragmentInteractionListener) {
            mListener = (SettingsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called by the host once push registration has finished. It re-enables the switch and sets
     * the checked state only when it differs. The change listener above runs only on user clicks,
     * so this does not send another request to the host.
     */
    public void onPushRegistrationChanged(boolean enabled){
        if (pushRegistrationSwitchPreference != null) {
            pushRegistrationSwitchPreference.setEnabled(true);
            if (pushRegistrationSwitchPreference.isChecked() != enabled) {
                pushRegistrationSwitchPreference.setChecked(enabled);
            }
        }
    }
}
