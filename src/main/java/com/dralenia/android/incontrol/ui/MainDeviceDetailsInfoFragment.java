/*
 * Shows the Session's current device as preference summaries on a screen loaded from XML.
 * onCreateView fills the summaries once the preferences exist. The parent details fragment calls
 * onDeviceDetailsUpdated again after new details arrive, and each call re-reads the device from
 * the Session.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.component.Util;

public class MainDeviceDetailsInfoFragment extends PreferenceFragmentCompat {
    /**
     * Pairs a preference key's string resource with the text to show as that preference's summary.
     */
    private static class InfoMap {
        int keyResId;
        String value;
        public InfoMap(int keyStringId, String v) { keyResId = keyStringId; value = v; }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.device_details_info_pref, rootKey);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        onDeviceDetailsUpdated();
        return view;
    }

    public void onDeviceDetailsUpdated() {
        final Session session = Session.getInstance();
        final Ic2Device device = session.getCurrentDevice();

        // With no current device the summaries are left as they were.
        if (device != null) {
            // The first-appeared time is shown in the current group's timezone. The warranty
            // expiry is shown as a date only.
            InfoMap[] infoMapList = new InfoMap[] {
                    new InfoMap(R.string.pref_device_name, device.getName()),
                    new InfoMap(R.string.pref_device_serial, device.getSn()),
                    new InfoMap(R.string.pref_device_product, device.getProductName()),
                    new InfoMap(R.string.pref_device_first_appeared, Util.toLongDateTimeString(device.getFirstAppear(), session.getCurrentGroupTimeZone())),
                    new InfoMap(R.string.pref_device_firmware, device.getFwVer()),
                    new InfoMap(R.string.pref_device_warranty, Util.toLongDateString(device.getExpiryDate())),
                    new InfoMap(R.string.pref_device_tags, device.getDisplayTags()),
            };

            for (InfoMap map : infoMapList) {
                // Keys are resolved from string resources. A key with no matching preference in
                // the XML is skipped.
                Preference pref = findPreference(getString(map.keyResId));
                if (pref != null) {
                    pref.setSummary(map.value);
                }
            }
        }
    }
}
