/*
 * Polls one device's feature list and hands each result to a listener, whose return value decides
 * whether polling goes on. The runnable sends one request at a time, guarded by isRunning. On
 * success it reschedules after the repeat interval if the listener returns true, and otherwise
 * marks the updater obsoleted. A failure is reported through onError and is rescheduled in the
 * same way, so errors alone never stop the polling.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;
import android.util.Log;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Profile;

import java.util.ArrayList;

public class Ic2FeaturesUpdater extends Ic2BaseUpdater {
    private static final String tag = "InControl";

    /**
     * Set when a request is sent and cleared in both callbacks before isEnabled() is checked, so a
     * disabled updater never stays blocked.
     */
    private boolean isRunning = false;

    public Ic2FeaturesUpdater(Context context, Profile profile,
                              String organizationId, int groupId, int deviceId,
                              Ic2FeaturesUpdaterListener listener) {
        setRunnable(new Runnable() {
            @Override
            public void run() {
                if (!isRunning) {
                    isRunning = true;
                    CommandManager.getInstance(context).getFeatures(
                            profile.getDomain(), profile.getAccessToken(),
                            organizationId, groupId, deviceId,
                            new CommandManager.DeviceFeaturesListener() {
                                @Override
                                public void onSuccess(ArrayList<Ic2Device.Feature> features) {
                                    Log.d(tag, String.format(
                                            "Features: %s/%d/%d: %s",
                                            organizationId, groupId, deviceId, features));

                                    isRunning = false;
                                    if (isEnabled()) {
                                        // Returning false from the listener ends polling through
                                        // setObsoleted() instead of scheduling another round.
                                        if (listener.onIc2FeaturesUpdated(features)) {
                                            startAfterRepeatInterval();
                                        } else {
                                            setObsoleted();
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(int code, String response) {
                                    // After a failure the updater reports the error and keeps
                                    // polling at the normal repeat interval while enabled.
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

    /**
     * onIc2FeaturesUpdated returns whether the updater should keep polling.
     */
    public interface Ic2FeaturesUpdaterListener {
        boolean onIc2FeaturesUpdated(ArrayList<Ic2Device.Feature> features);
        void onError();
    }
}
