/*
 * Keeps this device's push registration and its per-organization, per-group push settings in step
 * with the server, sending one network request per run of the runnable. Each run takes the first
 * task that applies, in this order: the initial registration check, a pending register or
 * unregister, one queued settings change, then a settings fetch. Callers queue work with
 * setPushNotificationsEnabled and setPushSettings, and each success callback calls startNow while
 * hasPendingTasks holds. Most failures call startAfterRetryDelay. Callbacks that arrive while
 * isEnabled is false return early and leave the pending work for a later run.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.component.Util;

import java.util.Iterator;
import java.util.Locale;

public class Ic2PushSettingsUpdater extends Ic2BaseUpdater {

	/**
	 * The boolean returned by onIc2PushRegistrationFailed is read only after a failed unregister:
	 * true stops the delayed retry, and false lets it go ahead.
	 */
	public interface Ic2PushSettingsUpdaterListener {
		void onIc2PushRegistrationUpdated(boolean bRegistered);
		void onIc2PushSettingsUpdated(Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap);
		boolean onIc2PushRegistrationFailed();
	}
	
	/**
	 * Edits queued by setPushSettings, keyed by organization id and then by group id; an entry is
	 * removed when its request is sent and put back if that request fails.
	 */
	private Ic2PushSettingsOrganizationMap pendingSettingsMap = new Ic2PushSettingsOrganizationMap();
	/**
	 * A null value means no request is waiting, true means register and false means unregister;
	 * the latest call to setPushNotificationsEnabled replaces any earlier one.
	 */
	private Boolean pendingRegisterAction = null;
	/**
	 * This starts as true, but the first successful check replaces it with hasRegistered, so a
	 * device that is not registered does not fetch settings.
	 */
	private boolean hasPendingFetchAction = true;
	
	private boolean hasInitialized = false;
	private boolean hasRegistered = false;
	/**
	 * This is true while one request is in flight, so a second run cannot start another request
	 * until the callback clears it.
	 */
	private boolean isRunning = false;
	
	public Ic2PushSettingsUpdater(final Context context, final Profile profile, final Session session, final Ic2PushSettingsUpdaterListener listener) {
		super();
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A skipped run is not lost, because the callback of the request in flight calls
				// startNow or startAfterRetryDelay.
				if (isRunning) return;
				
				// No other branch runs before initialization succeeds, so queued register actions
				// and settings edits wait for it.
				if (!hasInitialized) {
					// Initialize, check for push registration status
					isRunning = true;
					CommandManager.getInstance(context).getPushDevices(profile.getDomain(), profile.getAccessToken(), session.getDeviceToken(),
							new CommandManager.GetPushDevicesListener() {
								@Override
								public void onSuccess(boolean bOwn) {
									isRunning = false;
									
									if (!isEnabled()) {
										return;
									}
									
									hasInitialized = true;
									hasRegistered = bOwn;
									// A registered device gets a fetch of its current settings,
									// and an unregistered one does not.
									hasPendingFetchAction = hasRegistered;
									
									listener.onIc2PushRegistrationUpdated(bOwn);
									
									if (hasPendingTasks()) {
										startNow();
									}
								}

								@Override
								public void onFailed(int errorcode, String resultCode, String reason) {
									isRunning = false;
									
									if (!isEnabled()) {
										return;
									}
									
									// A failed check is retried after the delay, and
									// hasInitialized stays false until one succeeds.
									startAfterRetryDelay();
								}
							}
					);
				} else if (pendingRegisterAction != null) {
					// DO register action if requested
					isRunning = true;
					if (pendingRegisterAction) {
						CommandManager.getInstance(context).registerPushDevice(profile.getDomain(), profile.getAccessToken(), session.getDeviceToken(),
								Util.getDeviceName(), Util.getAppVersionString(),
								new CommandManager.RegisterPushDeviceListener() {
									@Override
									public void onSuccess(String userId, String appVersion,
														  String deviceType, String deviceName,
														  boolean enabled) {
										isRunning = false;
										hasRegistered = true;

										if (!isEnabled()) {
											return;
										}

										// The pending action is checked again because
										// setPushNotificationsEnabled(false) may have been called
										// during the request; in that case the false value stays,
										// hasPendingTasks is true, and the next run unregisters.
										if (pendingRegisterAction != null && pendingRegisterAction) {
											listener.onIc2PushRegistrationUpdated(true);
											pendingRegisterAction = null;
											hasPendingFetchAction = true;
										}

										if (hasPendingTasks()) {
											startNow();
										}
									}

									@Override
									public void onFailed(int errorcode,
														 String resultCode,
														 String details) {
										isRunning = false;
										Log.i("InControl", String.format(Locale.ENGLISH, "Error registering push device: %s: %s", resultCode, details));

										if (!isEnabled()) {
											return;
										}

										// A failed register is always retried after the delay; the
										// listener is not asked first.
										startAfterRetryDelay();
									}
								});
					} else {
						CommandManager.getInstance(context).unregisterPushDevice(profile.getDomain(), profile.getAccessToken(), session.getDeviceToken(),
								new CommandManager.CommandGenericListener() {
									@Override
									public void onSuccess() {
										isRunning = false;
										hasRegistered = false;

										if (!isEnabled()) {
											return;
										}

										// If a register request arrived during the unregister, it
										// is kept so the next run registers again; otherwise the
										// queued edits are dropped and the listener gets an empty
										// settings map.
										if (pendingRegisterAction == null || !pendingRegisterAction) {
											pendingRegisterAction = null;
											pendingSettingsMap.clear();
											hasPendingFetchAction = false;

											listener.onIc2PushRegistrationUpdated(false);
											listener.onIc2PushSettingsUpdated(new Ic2PushSettingsOrganizationMap());
										}

										if (hasPendingTasks()) {
											startNow();
										}
									}

									@Override
									public void onFailed(int errorcode, String errormsg) {
										isRunning = false;
										Log.i("InControl", String.format(Locale.ENGLISH, "Error unregistering push device: %d: %s", errorcode, errormsg));

										if (!isEnabled()) {
											return;
										}

										// When the listener returns true, no retry is scheduled,
										// and pendingRegisterAction stays false until a later
										// startNow.
										if (!listener.onIc2PushRegistrationFailed()) {
											startAfterRetryDelay();
										}
									}
								});
					}
				} else if (!pendingSettingsMap.isEmpty()) {
					// Apply the changes
					Ic2PushSettingsOrganizationMap settingsMapCopy = new Ic2PushSettingsOrganizationMap(pendingSettingsMap);
					
					// Only the first organization in the copy is handled in each run; iterating
					// over copies lets removeFor change pendingSettingsMap safely.
					Iterator<String> orgIdIterator = settingsMapCopy.keySet().iterator();
					if (orgIdIterator.hasNext()) {
						final String organizationId = orgIdIterator.next();
						
						ArrayMap<Integer, ?> groupMap = pendingSettingsMap.get(organizationId);
						if (groupMap != null) {
							ArrayMap<Integer, ?> groupMapCopy = new ArrayMap<>(groupMap);
							Iterator<Integer> groupIdIterator = groupMapCopy.keySet().iterator();
							
							while (groupIdIterator.hasNext()) {
								final Integer groupId = groupIdIterator.next();
								
								// Taking the settings out before sending means an edit queued
								// again for the same group during the request is kept as a
								// separate edit; groups that return null are skipped.
								final Ic2PushSettingsMap pushSettings = pendingSettingsMap.removeFor(organizationId, groupId);
								if (pushSettings != null) {
									
									isRunning = true;
									CommandManager.getInstance(context).setPushSettings(profile.getDomain(), profile.getAccessToken(), session.getDeviceToken(),
											organizationId, groupId, pushSettings, new CommandManager.CommandGenericListener() {
										@Override
										public void onSuccess() {
											isRunning = false;
											
											if (!isEnabled()) {
												return;
											}
											
											// After each successful send a fetch is marked, and
											// startNow either sends the next queued edit or
											// reaches the fetch once the queue is empty.
											hasPendingFetchAction = true;
											startNow();
										}

										@Override
										public void onFailed(int errorcode, String errormsg) {
											isRunning = false;
											// The settings are put back so the delayed retry sends
											// this group again.
											pendingSettingsMap.put(organizationId, groupId.intValue(), pushSettings, false);
											
											if (!isEnabled()) {
												return;
											}
											
											startAfterRetryDelay();
										}
									});
									
									// This stops after the first request, so the next group waits
									// for this callback. For example, with edits for groups 1 and
									// 2 of one organization, one run sends group 1, and its
									// success starts the run that sends group 2.
									break;
								}
							}
						}
					}
					
					// Nothing was sent, for example because the organization held no groups. That
					// organization's entry is dropped so that it cannot keep this branch selected
					// forever; the edits queued for other organizations stay.
					if (!isRunning) {
						pendingSettingsMap.remove(settingsMapCopy.keyAt(0));
						startNow();
					}
				} else if (hasPendingFetchAction) {
					// Fetch updated settings
					isRunning = true;
					CommandManager.getInstance(context).getPushSettings(profile.getDomain(), profile.getAccessToken(), session.getDeviceToken(),
							new CommandManager.GetPushSettingsListener() {
								@Override
								public void onSuccess(Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap) {
									isRunning = false;

									if (!isEnabled()) {
										return;
									}

									// If edits were queued during the fetch, the fetched map is
									// discarded and hasPendingFetchAction stays true, so the
									// queued edits are sent first and then a new fetch follows.
									if (pendingSettingsMap.isEmpty()) {
										hasPendingFetchAction = false;
										listener.onIc2PushSettingsUpdated(ic2PushSettingsOrganizationMap);
									}

									if (hasPendingTasks()) {
										startNow();
									}
								}

								@Override
								public void onFailed(int errorcode, String resultCode, String reason) {
									isRunning = false;

									if (!isEnabled()) {
										return;
									}

									startAfterRetryDelay();
								}
							});
				}
			}
		};
		
		setRunnable(runnable);
	}

	private boolean hasPendingTasks() {
		// This is the test that decides whether a success callback starts another run.
		return hasPendingFetchAction || !pendingSettingsMap.isEmpty() || pendingRegisterAction != null;
	}
	
	/**
	 * Only the latest intent is kept; for example, calling with true and then false before a run
	 * sends only the unregister.
	 */
	public void setPushNotificationsEnabled(boolean bEnabled) {
		pendingRegisterAction = bEnabled;
		startNow();
	}

	/**
	 * @return null if not initialized, true if enabled, false otherwise
	 */
	public Boolean getPushNotificationsEnabled() {
		return hasInitialized? hasRegistered : null;
	}

	/**
	 * Edits can be queued before initialization, but they are sent only after it and after any
	 * pending register action; a successful unregister discards them.
	 */
	public void setPushSettings(String organizationId, int groupId, Ic2PushSettingsMap pushSettings) {
		pendingSettingsMap.put(organizationId, groupId, pushSettings);
		startNow();
	}
}
