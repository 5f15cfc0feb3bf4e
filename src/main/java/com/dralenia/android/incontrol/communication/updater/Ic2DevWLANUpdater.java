/*
 * Drives one WLAN on/off change to completion rather than polling on a timer. setFeatureEnable
 * records the target and posts the runnable at once. The runnable sends the target, and the reply
 * either reports the final value, reposts immediately, or reports an error. Runs come only from a
 * request, a mismatched reply, or the base class's setEnabled.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Profile;

public class Ic2DevWLANUpdater extends Ic2BaseUpdater {
    public interface Ic2DevWLANUpdaterListener {
        void onIc2DevDetailsWLANStatusUpdated(
                boolean enabled);
        void onError(boolean enabled);
    }

    /**
     * Set while a request is in flight, so reposted runs return without sending a second one.
     */
    private boolean isRunning = false;
    /**
     * Stays true if a reply arrives while the updater is disabled, so re-enabling resends the
     * pending target.
     */
    private boolean hasRequested = false;
    private boolean isSetEnable;
    public Ic2DevWLANUpdater(@NonNull Context context,
                             @NonNull Profile profile,
                             String organizationId,
                             int groupId,
                             int deviceId,
                             Ic2DevWLANUpdaterListener listener) {
        super();

        setRunnable(new Runnable() {
            @Override
            public void run() {
                if (isRunning || !hasRequested) return;
                isRunning = true;
                CommandManager commandManager = CommandManager.getInstance(context);
                String domain = profile.getDomain();
                String accessToken = profile.getAccessToken();
                commandManager.setDeviceWLANEnable(domain, accessToken, organizationId, groupId, deviceId, isSetEnable, new CommandManager.DeviceWlanListener() {
                    @Override
                    public void onSuccess(boolean enabled) {
                        isRunning = false;
                        if (!isEnabled()) return;
                        // Compares against the current target, so a target changed mid-flight by
                        // setFeatureEnable makes the reply mismatch and triggers a send with the
                        // new value.
                        if (enabled == isSetEnable) {
                            hasRequested = false;
                            listener.onIc2DevDetailsWLANStatusUpdated(enabled);
                        } else {
                            // The server has not applied the value yet, so the request is resent
                            // right away and repeats until the values match or the request fails.
                            hasRequested = true;
                            startNow();
                        }
                    }

                    @Override
                    public void onFailed(boolean enabled, int errorCode, String description) {
                        isRunning = false;
                        if (!isEnabled()) return;
                        hasRequested = false;
                        listener.onError(enabled);
                    }
                });
            }
        });
    }

    public void setFeatureEnable(boolean enabled) {
        hasRequested = true;
        isSetEnable = enabled;
        startNow();
    }
}
