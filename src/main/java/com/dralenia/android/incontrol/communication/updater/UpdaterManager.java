/*
 * Holds one user-info updater and one push-settings updater for the whole app and passes calls on
 * to them. Starting a new updater marks the old one obsoleted, replaces it and enables the new
 * one. Until then each slot holds a DummyUpdater, so the typed calls check instanceof and do
 * nothing, or return null, when no real updater has been started. pauseAll and resumeAll switch
 * both updaters' enabled state together.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import com.dralenia.android.incontrol.component.Ic2Organization;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.component.UserInfo;

import java.util.ArrayList;

public class UpdaterManager {
	private static UpdaterManager ourInstance;
	
	private Ic2BaseUpdater ic2UserInfoUpdater = new DummyUpdater();
	private Ic2BaseUpdater ic2PushSettingsUpdater = new DummyUpdater();
	
	/**
	 * The single instance is created on the first call.
	 */
	public static UpdaterManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new UpdaterManager();
		}
		return ourInstance;
	}
	
	public void startUserInfoUpdater(final Context context, final Profile profile, UserInfo userInfo, ArrayList<Ic2Organization> organizationArrayList, Ic2UserInfoUpdater.Ic2UserInfoUpdaterListener listener) {
		// The old updater is marked obsoleted before the slot is pointed at its replacement.
		ic2UserInfoUpdater.setObsoleted();
		// If both userInfo and organizationArrayList are non-null, the listener is already called
		// here, before setEnabled.
		ic2UserInfoUpdater = new Ic2UserInfoUpdater(context, profile, userInfo, organizationArrayList, listener);
		ic2UserInfoUpdater.setEnabled(true);
	}
	
	public void startPushSettingsUpdater(final Context context, final Profile profile, final Session session, final Ic2PushSettingsUpdater.Ic2PushSettingsUpdaterListener listener) {
		ic2PushSettingsUpdater.setObsoleted();
		ic2PushSettingsUpdater = new Ic2PushSettingsUpdater(context, profile, session, listener);
		ic2PushSettingsUpdater.setEnabled(true);
	}
	
	public void resumeAll() {
		ic2UserInfoUpdater.setEnabled(true);
		ic2PushSettingsUpdater.setEnabled(true);
	}
	
	public void pauseAll() {
		ic2UserInfoUpdater.setEnabled(false);
		ic2PushSettingsUpdater.setEnabled(false);
	}
	
	/**
	 * The references are kept, so later typed calls still reach these obsoleted updaters, because
	 * instanceof still holds for them.
	 */
	public void destroyAll() {
		ic2UserInfoUpdater.setObsoleted();
		ic2PushSettingsUpdater.setObsoleted();
	}
	
	public void getFavoriteGroups() {
		if (ic2UserInfoUpdater instanceof Ic2UserInfoUpdater) {
			((Ic2UserInfoUpdater)ic2UserInfoUpdater).getFavoriteGroups();
		}
	}

	/**
	 * A null result can mean that no push updater has been started, or that the push updater has
	 * not yet finished its first check.
	 */
	public Boolean getPushNotificationsEnabled() {
		if (ic2PushSettingsUpdater instanceof Ic2PushSettingsUpdater) {
			return ((Ic2PushSettingsUpdater)ic2PushSettingsUpdater).getPushNotificationsEnabled();
		} else {
			return null;
		}
	}
	
	public void submitPushNotificationsEnabled(boolean bEnabled) {
		if (ic2PushSettingsUpdater instanceof Ic2PushSettingsUpdater) {
			((Ic2PushSettingsUpdater)ic2PushSettingsUpdater).setPushNotificationsEnabled(bEnabled);
		}
	}

	/**
	 * The edit is queued in the current push updater and sent on a later run.
	 */
	public void submitGroupPushSettings(String organizationId, int groupId, Ic2PushSettingsMap pushSettings) {
		if (ic2PushSettingsUpdater instanceof Ic2PushSettingsUpdater) {
			((Ic2PushSettingsUpdater)ic2PushSettingsUpdater).setPushSettings(organizationId, groupId, pushSettings);
		}
	}
}
