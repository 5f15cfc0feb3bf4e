/*
 * Polls a device's feature list through CommandManager and passes each result to a listener. The
 * constructor gives the base updater a Runnable that sends one getFeatures request using the
 * profile's domain and access token, plus the given org, group and device IDs. The success and
 * failure callbacks each clear the in-flight flag. Then, while isEnabled() holds, they notify the
 * listener and call startAfterRepeatInterval() to schedule the next round.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Profile;

import java.util.ArrayList;

public class Ic2DevFeaturesUpdater extends Ic2BaseUpdater {

	/**
	 * Blocks overlapping requests: a run that starts before the previous request has called back
	 * does nothing.
	 */
	private boolean isRunning = false;

	public Ic2DevFeaturesUpdater(final Context context, final Profile profile, final String orgId, final int groupId, final int deviceId, final Ic2DevFeaturesUpdaterListener listener) {
		setRunnable(new Runnable() {
			@Override
			public void run() {
                if (!isRunning) {
                    isRunning = true;
                    CommandManager.getInstance(context).getFeatures(profile.getDomain(),
                            profile.getAccessToken(), orgId, groupId, deviceId,
                            new CommandManager.DeviceFeaturesListener() {
                                @Override
                                public void onSuccess(
                                        ArrayList<Ic2Device.Feature> features) {
                                    // Cleared before the isEnabled check, so a later run can send
                                    // a new request even when this result is dropped.
                                    isRunning = false;
                                    if (isEnabled()) {
                                        listener.onIc2DevFeaturesUpdated(features);
                                        startAfterRepeatInterval();
                                    }
                                }

                                @Override
                                public void onFailed(int errorType, String errorMsg) {
                                    isRunning = false;
                                    if (isEnabled()) {
                                        listener.onError();
                                        startAfterRepeatInterval();
                                    }
                                }
                            });
                }
			}
		});
	}
	
	public interface Ic2DevFeaturesUpdaterListener {
		void onIc2DevFeaturesUpdated(ArrayList<Ic2Device.Feature> features);
		void onError();
	}
}
