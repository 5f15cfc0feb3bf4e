/*
 * Builds a preference screen of tools for the session's current device: remote assistance and WLAN
 * switches, a reboot action behind a confirmation dialog, and remote web admin and web CLI entries
 * that are handed to the host activity. onCreate reads the device state from the Session
 * singleton, caches it in flags and wires the preference listeners. onCreateView creates three
 * updaters whose callbacks write results back into the Session and refresh the preferences;
 * onStart and onStop toggle them, and onDestroyView marks them obsolete and drops them. Switch
 * taps never flip the switch directly: they send a request and disable the switch until an updater
 * callback sets its state. The host pushes later device and group changes through the two
 * package-private methods at the end.
 */
package com.dralenia.android.incontrol.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.communication.updater.Ic2DevRemoteAssistanceStatusUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2DevWLANUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2FeaturesUpdater;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;

/**
 * The hosting context must implement OnDeviceDetailsToolsFragmentInteractionListener, or onAttach
 * throws.
 */
public class MainDeviceDetailsToolsFragment extends PreferenceFragmentCompat {

    /**
     * The fragment only supplies the domain, access token and serial number; opening the remote
     * session is left to the host.
     */
    public interface OnDeviceDetailsToolsFragmentInteractionListener {
        void onDeviceDetailsToolsFragmentRemoteWebAdminRequested(String domain, String accessToken, String serialNumber);
        void onDeviceDetailsToolsFragmentRemoteWebCLIRequested(String domain, String accessToken, String serialNumber);
    }

    /**
     * Loaded in onCreate from ProfileManager; while it is null no updaters are created and the
     * reboot and remote web actions do nothing.
     */
    private Profile profile = null;

    private String organizationId;
    private int groupId;
    private int deviceId;
    private String serialNumber;
    private String deviceName;

    /**
     * Separates an unknown status from a known "off": the switch stays disabled until a status
     * exists, either from the Session or from the updater callback.
     */
    private boolean isRemoteAssistanceStatusRetrieved = false;
    private boolean isRemoteAssistanceEnabled = false;

    /**
     * These flags are first read from the Session in onCreate, then refreshed by updater callbacks
     * and by onDeviceDetailsUpdated and onGroupListUpdated; the update methods derive every
     * enabled and checked state from them.
     */
    private boolean isDeviceOnline;
    private boolean isWLANConfigurable;
    private boolean isWLANSupported;
    private boolean isWLANControlEnabled;
    private boolean isToolsEnabled;
    private boolean isWebAdminEnabled;
    private boolean isWebCLIEnabled;

    private SwitchPreferenceCompat remoteAssistanceSwitchPreferenceCompat = null;
    private SwitchPreferenceCompat wLANSwitchPreferenceCompat = null;
    private Preference rebootPreference = null;

    private Preference remoteWebAdminPreference = null;
    private Preference remoteWebCLIPreference = null;

    /**
     * Updaters exist only between onCreateView and onDestroyView; the switch listeners check them
     * for null, so taps outside that window send nothing.
     */
    private Ic2DevRemoteAssistanceStatusUpdater devRemoteAssistanceStatusUpdater = null;
    private Ic2DevWLANUpdater devWLANUpdater = null;
    private Ic2FeaturesUpdater devFeaturesUpdater = null;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnDeviceDetailsToolsFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext = null;
        if (getActivity() != null) {
            appContext = getActivity().getApplicationContext();
        }
        // Without an activity the method stops here, leaving every preference without listeners
        // and every flag at its default.
        if (appContext == null) return;
        Session session = Session.getInstance();

        profile = ProfileManager.getInstance(appContext).getProfile(session.getProfileId());
        organizationId = session.getCurrentOrganizationId();
        groupId = session.getCurrentGroupId();
        deviceId = session.getCurrentDeviceId();
        serialNumber = session.getCurrentDeviceSn();
        deviceName = session.getCurrentDeviceName();

        Ic2Device device = session.getCurrentDevice();
        // The device type decides whether the WLAN switch is shown at all, while isWLANSupported
        // only decides whether it is enabled and can appear checked.
        boolean isWLANSupportedDeviceType = (device != null && device.isWlanSupportedDeviceType());
        this.isWLANSupported = (device != null && device.isWlanSupported());
        this.isWLANConfigurable = isWLANConfigurable(session);
        this.isWLANControlEnabled = !session.isCurrentDeviceWlanSuspended();
        this.isDeviceOnline = session.isCurrentDeviceOnline();
        this.isToolsEnabled = session.isCurrentDeviceToolsEnabled();
        this.isWebAdminEnabled = session.isCurrentDeviceRemoteWebAdminEnabled();
        this.isWebCLIEnabled = session.isCurrentDeviceRemoteWebCLIEnabled();

        // The preferences already exist here because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, which inflates the XML.
        final PreferenceScreen rootPreferenceScreen = findPreference(getString(R.string.pref_device_root));

        this.remoteAssistanceSwitchPreferenceCompat = findPreference(getString(R.string.pref_device_remote_assistance));
        if (this.remoteAssistanceSwitchPreferenceCompat != null) {
            // Returning false keeps the switch at its old value; the new value is applied only
            // when the updater reports back through updateRemoteAssistancePreference. Disabling
            // the switch blocks repeated taps while the request is pending.
            this.remoteAssistanceSwitchPreferenceCompat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (MainDeviceDetailsToolsFragment.this.devRemoteAssistanceStatusUpdater != null) {
                        boolean enable = (Boolean)newValue;
                        Log.i("InControl", String.format("%s remote assistance...", enable ? "Enabling" : "Disabling"));
                        MainDeviceDetailsToolsFragment.this.devRemoteAssistanceStatusUpdater.setFeatureEnable(enable);
                        if (MainDeviceDetailsToolsFragment.this.remoteAssistanceSwitchPreferenceCompat != null) MainDeviceDetailsToolsFragment.this.remoteAssistanceSwitchPreferenceCompat.setEnabled(false);
                    }
                    return false;
                }
            });
        }

        this.wLANSwitchPreferenceCompat = findPreference(getString(R.string.pref_device_wlan));
        if (this.wLANSwitchPreferenceCompat != null) {
            if (isWLANSupportedDeviceType) {
                // Initial checked state comes from the session's WLAN suspend flag, so a suspended
                // WLAN shows as off.
                this.wLANSwitchPreferenceCompat.setChecked(this.isWLANControlEnabled);
                this.wLANSwitchPreferenceCompat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // As with remote assistance, the tap does nothing without an updater.
                        if (devWLANUpdater == null) return false;
                        boolean enabled = (Boolean)newValue;
                        Log.i("InControl", String.format("Setting WLAN to %s...", enabled ? "enabled" : "disabled"));
                        devWLANUpdater.setFeatureEnable(enabled);
                        if (wLANSwitchPreferenceCompat != null) wLANSwitchPreferenceCompat.setEnabled(false);
                        return false;
                    }
                });
            } else {
                // Device types without WLAN lose the switch from the screen instead of showing it
                // disabled.
                if (rootPreferenceScreen != null) rootPreferenceScreen.removePreference(this.wLANSwitchPreferenceCompat);
            }
        }

        this.rebootPreference = findPreference(getString(R.string.pref_device_reboot));
        if (this.rebootPreference != null) {
            // appContext is reassigned above, so it is copied into a final local that the
            // anonymous listener can capture.
            final Context context = appContext;
            this.rebootPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button sends the reboot; the negative button just
                            // dismisses. The request also needs an access token and an
                            // organization id.
                            if (which == DialogInterface.BUTTON_POSITIVE && profile != null && profile.getAccessToken() != null && organizationId != null) {
                                Log.i("InControl", String.format("Requesting device %s/%d/%d reboot...", organizationId, groupId, deviceId));
                                // The outcome is only logged; the screen does not change on
                                // success or failure.
                                CommandManager.getInstance(context).rebootDevice(profile.getDomain(), profile.getAccessToken(), organizationId, groupId, deviceId, new CommandManager.CommandGenericListener() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("InControl", String.format("Device %s/%d/%d reboot requested", organizationId, groupId, deviceId));
                                    }

                                    @Override
                                    public void onFailed(int errId, String errMsg) {
                                        Log.i("InControl", String.format("Device %s/%d/%d reboot request failed", organizationId, groupId, deviceId));
                                    }
                                });
                            }
                        }
                    };

                    // The dialog is built on the activity rather than the application context,
                    // since an AlertDialog needs an activity window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.reboot_dialog_title)
                        .setMessage(String.format(getString(R.string.reboot_dialog_message_format), deviceName))
                        .setPositiveButton(R.string.reboot_dialog_action_positive, dialogClickListener)
                        .setNegativeButton(R.string.reboot_dialog_action_negative, dialogClickListener)
                        .show();
                    return false;
                }
            });
        }

        this.remoteWebAdminPreference = findPreference(getString(R.string.pref_device_remote_web_admin));
        if (this.remoteWebAdminPreference != null) {
            this.remoteWebAdminPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (profile != null && profile.getAccessToken() != null && serialNumber != null) {
                        Log.i("InControl", String.format("Requesting remote web admin for %s...", serialNumber));
                        // For a master-server profile the domain passed to the host is null; the
                        // web CLI action below always passes the profile domain.
                        String domain = profile.isMasterServer() ? null : profile.getDomain();
                        mListener.onDeviceDetailsToolsFragmentRemoteWebAdminRequested(domain, profile.getAccessToken(), serialNumber);
                    }
                    return false;
                }
            });
        }

        this.remoteWebCLIPreference = findPreference(getString(R.string.pref_device_remote_web_cli));
        if (this.remoteWebCLIPreference != null) {
            this.remoteWebCLIPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (profile != null && profile.getAccessToken() != null && serialNumber != null) {
                        Log.i("InControl", String.format("Requesting remote CLI for %s...", serialNumber));
                        mListener.onDeviceDetailsToolsFragmentRemoteWebCLIRequested(profile.getDomain(), profile.getAccessToken(), serialNumber);
                    }
                    return false;
                }
            });
        }

        // Sets the initial enabled states from the cached flags; the remote assistance switch
        // starts disabled because its status has not been retrieved yet.
        updateRemoteAssistancePreference();
        updateWLANPreference();
        updateFeaturesPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Session session = Session.getInstance();
        Context appContext = null;
        if (getActivity() != null) {
            appContext = getActivity().getApplicationContext();
        }

        // All three updaters need a context, a profile and an organization id; if any is missing
        // none is created and the switches stay inert.
        if (appContext != null && profile != null && this.organizationId != null) {
            this.devRemoteAssistanceStatusUpdater = new Ic2DevRemoteAssistanceStatusUpdater(appContext, profile, this.organizationId, this.groupId, this.deviceId, new Ic2DevRemoteAssistanceStatusUpdater.Ic2DevRemoteAssistanceStatusUpdaterListener() {
                @Override
                public void onIc2DevDetailsRemoteAssistanceStatusUpdated(boolean enabled) {
                    Log.i("InControl", String.format("Device Remote Assistance is %s", enabled ? "enabled" : "disabled"));
                    isRemoteAssistanceStatusRetrieved = true;
                    isRemoteAssistanceEnabled = enabled;
                    session.setCurrentDeviceRemoteAssistanceEnabled(enabled);
                    updateRemoteAssistancePreference();
                }

                @Override
                public void onError() {
                    Log.i("InControl", "Device Remote Assistance request failed");
                    isRemoteAssistanceStatusRetrieved = false;
                    isRemoteAssistanceEnabled = false;
                    // A null in the Session marks the status as unknown, which the session read
                    // further down turns back into "not retrieved".
                    session.setCurrentDeviceRemoteAssistanceEnabled(null);
                    updateRemoteAssistancePreference();
                }
            });
            // Only the remote assistance status is fetched explicitly here.
            this.devRemoteAssistanceStatusUpdater.getFeatureEnabled();

            this.devWLANUpdater = new Ic2DevWLANUpdater(appContext, profile, this.organizationId, this.groupId, this.deviceId, new Ic2DevWLANUpdater.Ic2DevWLANUpdaterListener() {
                @Override
                public void onIc2DevDetailsWLANStatusUpdated(boolean enabled) {
                    Log.i("InControl", String.format("Device WLAN is %s", enabled ? "enabled" : "disabled"));
                    isWLANControlEnabled = enabled;
                    // The Session stores the inverse, a suspended flag, so the next onCreate reads
                    // the same state back.
                    session.setCurrentDeviceWlanSuspended(deviceId, !enabled);
                    updateWLANPreference();
                }

                @Override
                public void onError(boolean enabled) {
                    Log.i("InControl", "Device WLAN request failed");
                    // The cached state is left unchanged, so this refresh re-enables the switch
                    // that was disabled on tap and shows the last known value again.
                    updateWLANPreference();
                }
            });


            this.devFeaturesUpdater = new Ic2FeaturesUpdater(appContext, profile, this.organizationId, this.groupId, this.deviceId, new Ic2FeaturesUpdater.Ic2FeaturesUpdaterListener() {
                @Override
                public boolean onIc2FeaturesUpdated(ArrayList<Ic2Device.Feature> features) {
                    Log.i("InControl", "Received device features");
                    // The Session derives the tools, web admin and web CLI flags from the new
                    // feature list, so they are re-read from it before refreshing the preferences.
                    session.setIc2CurrentDeviceFeatureList(features);
                    isToolsEnabled = session.isCurrentDeviceToolsEnabled();
                    isWebAdminEnabled = session.isCurrentDeviceRemoteWebAdminEnabled();
                    isWebCLIEnabled = session.isCurrentDeviceRemoteWebCLIEnabled();
                    updateFeaturesPreference();
                    return true;
                }

                @Override
                public void onError() {
                    Log.i("InControl", "Device features request failed");
                }
            });
        }

        // Re-reads remote assistance from the Session, which the updater callbacks keep current.
        // Example: null gives retrieved=false and enabled=false, so the switch is off and
        // disabled; TRUE gives a checked switch that is enabled only if the device is online with
        // tools enabled.
        Boolean isRemoteAssistanceEnabledFromSession = session.isCurrentDeviceRemoteAssistanceEnabled();

        this.isRemoteAssistanceStatusRetrieved = (isRemoteAssistanceEnabledFromSession != null);
        this.isRemoteAssistanceEnabled = (isRemoteAssistanceEnabledFromSession != null && isRemoteAssistanceEnabledFromSession);
        updateRemoteAssistancePreference();

        // Also re-reads the WLAN suspend flag, overriding the value cached in onCreate.
        this.isWLANControlEnabled = !session.isCurrentDeviceWlanSuspended();
        updateWLANPreference();

        return rootView;
    }

    /**
     * Each updater is marked obsolete and its field cleared, so later taps find no updater; fresh
     * ones are built in the next onCreateView.
     */
    public void onDestroyView() {
        if (this.devRemoteAssistanceStatusUpdater != null) {
            this.devRemoteAssistanceStatusUpdater.setObsoleted();
            this.devRemoteAssistanceStatusUpdater = null;
        }
        if (this.devWLANUpdater != null) {
            this.devWLANUpdater.setObsoleted();
            this.devWLANUpdater = null;
        }
        if (this.devFeaturesUpdater != null) {
            this.devFeaturesUpdater.setObsoleted();
            this.devFeaturesUpdater = null;
        }
        super.onDestroyView();
    }

    /**
     * Updaters are enabled only while the fragment is started, paired with the disabling in
     * onStop.
     */
    public void onStart() {
        super.onStart();
        if (this.devRemoteAssistanceStatusUpdater != null) {
            this.devRemoteAssistanceStatusUpdater.setEnabled(true);
        }
        if (this.devWLANUpdater != null) {
            this.devWLANUpdater.setEnabled(true);
        }
        if (this.devFeaturesUpdater != null) {
            this.devFeaturesUpdater.setEnabled(true);
        }
    }

    /**
     * Updaters are disabled before super.onStop so they stop while the view still exists.
     */
    public void onStop() {
        if (this.devRemoteAssistanceStatusUpdater != null) {
            this.devRemoteAssistanceStatusUpdater.setEnabled(false);

        }
        if (this.devWLANUpdater != null) {
            this.devWLANUpdater.setEnabled(false);
        }
        if (this.devFeaturesUpdater != null) {
            this.devFeaturesUpdater.setEnabled(false);
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDeviceDetailsToolsFragmentInteractionListener) {
            mListener = (OnDeviceDetailsToolsFragmentInteractionListener) context;
        } else {
            // The exception message is only the context's string form.
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.device_details_tools_pref, rootKey);
    }

    /**
     * WLAN is configurable only if the current group is known, does not suspend config updates,
     * and the device has no WLAN schedule. Example: a group with isSuspendConfigUpdate() true
     * gives false even with no schedule.
     */
    private boolean isWLANConfigurable(Session session) {
        Ic2Group group = session.getCurrentGroup();
        return (group != null && !group.isSuspendConfigUpdate() && !session.isCurrentDeviceWlanScheduleEnabled());
    }

    private void updateRemoteAssistancePreference() {
        if (this.remoteAssistanceSwitchPreferenceCompat != null) {
            // All three conditions must hold: the device is online, tools are enabled, and a
            // status has been retrieved.
            this.remoteAssistanceSwitchPreferenceCompat.setEnabled(this.isDeviceOnline && this.isToolsEnabled && this.isRemoteAssistanceStatusRetrieved);
            this.remoteAssistanceSwitchPreferenceCompat.setChecked(this.isRemoteAssistanceEnabled);
        }
    }

    private void updateWLANPreference() {
        if (this.wLANSwitchPreferenceCompat != null) {
            // The switch can be checked only when WLAN is supported, so an unsupported device
            // always shows off.
            this.wLANSwitchPreferenceCompat.setEnabled(this.isWLANSupported && this.isDeviceOnline && this.isWLANConfigurable);
            this.wLANSwitchPreferenceCompat.setChecked(this.isWLANSupported && this.isWLANControlEnabled);
        }
    }

    private void updateFeaturesPreference() {
        if (this.rebootPreference != null) {
            // Reboot depends on the same tools flag as remote assistance, while the web entries
            // depend on their own feature flags.
            this.rebootPreference.setEnabled(isDeviceOnline && isToolsEnabled);
        }
        if (this.remoteWebAdminPreference != null) {
            this.remoteWebAdminPreference.setEnabled(isDeviceOnline && isWebAdminEnabled);
        }
        if (this.remoteWebCLIPreference != null) {
            this.remoteWebCLIPreference.setEnabled(isDeviceOnline && isWebCLIEnabled);
        }
    }

    /**
     * Called by the host when device details refresh; only the online and WLAN-supported flags
     * change, but being online affects every preference, so all three update methods run.
     */
    void onDeviceDetailsUpdated(boolean isDeviceOnline, boolean isWLANSupported) {
        this.isDeviceOnline = isDeviceOnline;
        this.isWLANSupported = isWLANSupported;
        updateRemoteAssistancePreference();
        updateWLANPreference();
        updateFeaturesPreference();
    }

    /**
     * Recomputes configurability from the Session's current group, whose suspend flag may have
     * changed with the group list.
     */
    void onGroupListUpdated() {
        this.isWLANConfigurable = isWLANConfigurable(Session.getInstance());
        updateWLANPreference();
    }
}
