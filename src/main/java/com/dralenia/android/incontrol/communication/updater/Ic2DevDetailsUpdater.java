package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2LanInterface;
import com.dralenia.android.incontrol.component.Ic2WanInterface;
import com.dralenia.android.incontrol.component.Profile;

/**
 * In-control 2 Device Details updater
 */
public class Ic2DevDetailsUpdater extends Ic2BaseUpdater {
    public interface Ic2DevDetailsUpdaterListener {
        void onIc2DevDetailsUpdated(Ic2Device device,
                                 ArrayMap<Integer, Ic2WanInterface> interfaces,
                                 ArrayMap<Integer, Ic2LanInterface> lans);
        void onError();
    }

    /**
     * Guards against overlapping requests. It is cleared in both callbacks, so a reply must always
     * arrive before the next fetch.
     */
    private boolean isRunning = false;

    /**
     * Create an {@link Ic2DevDetailsUpdater}.
     * This created updater is disabled by default. The polling (starting) would not be launched
     * unless calling {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     * You can use the returning {@link Ic2DevDetailsUpdater} or not, as long as you call
     * {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     *
     * @param context the context with which the current updater being created.
     * @param profile the InControl profile with which the current updater being created.
     * @param organizationId the organization id with which the current updater being created.
     * @param groupId the group id with which the current updater being created.
     * @param timezone the time zone id string.
     * @param listener the updater listener.
     *
     */
    public Ic2DevDetailsUpdater(@NonNull final Context context, @NonNull final Profile profile,
                                String organizationId,
                                final int groupId,
                                final int deviceId,
                                final String timezone,
                                final Ic2DevDetailsUpdaterListener listener) {
        super();
        setRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs posted while a request is in flight are dropped. Rescheduling happens only
                // from the callbacks.
                if (isRunning) return;
                isRunning = true;
                CommandManager commandManager = CommandManager.getInstance(context);
                String domain = profile.getDomain();
                String accessToken = profile.getAccessToken();
                commandManager.getDeviceDetails(domain, accessToken, organizationId, groupId, timezone, deviceId, new CommandManager.DeviceDetailsListener() {
                    @Override
                    public void onSuccess(Ic2Device currentDevice, ArrayMap<Integer, Ic2WanInterface> networks, ArrayMap<Integer, Ic2LanInterface> lans) {
                        isRunning = false;
                        // A reply that arrives after disabling is dropped and polling stops until
                        // setEnabled(true).
                        if (!isEnabled()) return;
                        listener.onIc2DevDetailsUpdated(currentDevice,
                                networks,
                                lans);
                        // The next poll is counted from the reply, 10 s by default, not at a fixed
                        // rate.
                        startAfterRepeatInterval();
                    }

                    @Override
                    public void onFailed(int errorCode, String description) {
                        isRunning = false;
                        if (!isEnabled()) return;
                        // This code does not reach the listener. It is retried every 5 s for as
                        // long as it recurs.
                        if (errorCode == CommandManager.ERROR_RESULT_NOT_READY) {
                            // A result that is not ready yet is retried after the short retry delay.
                            startAfterRetryDelay();
                        } else {
                            // Other errors are reported, and polling continues at the normal
                            // interval.
                            listener.onError();
                            startAfterRepeatInterval();
                        }
                    }
                });
            }
        });
    }
}
