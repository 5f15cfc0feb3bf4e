/*
 * Shows a multi-choice dialog with one checkbox per Ic2PushType, pre-checked from a push-settings
 * map. Each toggle writes into that map and reports it to the listener at once, so there is no
 * confirm button. The shorter overloads fill in the missing arguments: one builds the map from
 * Session's organization settings for the given organization and group, and the shortest takes
 * both ids from Session's current selection.
 */
package com.dralenia.android.incontrol.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushType;
import com.dralenia.android.incontrol.component.Session;

class Ic2PushSettingsAlertDialogHelper {

    interface OnPushSettingsChangedListener {
        void onPushSettingsChanged(String organizationId, int groupId, Ic2PushSettingsMap pushSettingsMap);
    }

    static void show(Fragment fragment,
                     final String organizationId,
                     final int groupId,
                     final Ic2PushSettingsMap pushSettingsMap,
                     final OnPushSettingsChangedListener listener) {
        // If the fragment is not attached to an activity, no dialog is shown and the listener is
        // never called.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // The labels and checked arrays are filled in the order of the enum values, so the index
        // passed to onClick maps back to the same push type.
        final Ic2PushType[] ic2PushTypes = Ic2PushType.values();

        final String[] items = new String[ic2PushTypes.length];
        final boolean[] checked = new boolean[ic2PushTypes.length];
        for (int i = 0; i < ic2PushTypes.length; ++i) {
            items[i] = fragment.getResources().getString(ic2PushTypes[i].getStringResId());
            // A push type missing from the map starts unchecked.
            checked[i] = pushSettingsMap.get(ic2PushTypes[i], false);
        }

        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        pushSettingsMap.set(ic2PushTypes[which], isChecked);
                        // The same map object is passed on every toggle, so the listener always
                        // sees the full state after all changes made so far.
                        listener.onPushSettingsChanged(organizationId, groupId, pushSettingsMap);
                    }
                })
                .show();
    }

    static void show(Fragment fragment, String organizationId, int groupId, OnPushSettingsChangedListener listener) {

        Ic2PushSettingsMap ic2PushSettingsMap = new Ic2PushSettingsMap(Session.getInstance().getIc2PushSettingsOrganizationMap().getGroupSettings(organizationId, groupId));
        show(fragment, organizationId, groupId, ic2PushSettingsMap, listener);
    }

    static void show(Fragment fragment, OnPushSettingsChangedListener listener) {

        Session session = Session.getInstance();
        String organizationId = session.getCurrentOrganizationId();
        int groupId = session.getCurrentGroupId();

        show(fragment, organizationId, groupId, listener);
    }

}
