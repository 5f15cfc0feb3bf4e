package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Profile;

/**
 * In-control 2 remote assistance status updater, for
 * Fetching and setting the state of the remote access feature.
 *
 * The {@link com.dralenia.android.incontrol.communication.updater.Ic2DevRemoteAssistanceStatusUpdater.Ic2DevRemoteAssistanceStatusUpdaterListener}
 * will be invoked when the updater gets either the feature enabled state
 * or an error response of the server.
 */
public class Ic2DevRemoteAssistanceStatusUpdater extends Ic2BaseUpdater {
    public interface Ic2DevRemoteAssistanceStatusUpdaterListener {
        void onIc2DevDetailsRemoteAssistanceStatusUpdated(
                boolean enabled);
        void onError();
    }

    /**
     * The flag to indicate the {@link Runnable} is already running at the moment.
     */
    private boolean isRunning = false;

    /**
     * The flag indicates if there is an unresolved request asking for updating the
     * feature enabled state.
     */
    private boolean hasGetAction = false;

    /**
     * The flag indicates if there is an unresolved request asking for changing the
     * feature enabled state.
     */
    private boolean hasSetAction = false;

    /**
     * The feature enabled state to set.
     */
    private boolean isSetEnabled = false;

    /**
     * Create an {@link Ic2DevRemoteAssistanceStatusUpdater}.
     * This created updater is disabled by default. The polling (starting) would not be launched
     * unless calling {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     * You can use the returning {@link Ic2DevRemoteAssistanceStatusUpdater} or not, as long as you call
     * {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     *
     * @param context the context with which the current updater being created.
     * @param profile the InControl profile with which the current updater being created.
     * @param organizationId the organization id with which the current updater being created.
     * @param groupId the group id with which the current updater being created.
     * @param deviceId the device id with which the current updater being created.
     * @param listener the updater listener.
     *
     */
    public Ic2DevRemoteAssistanceStatusUpdater(@NonNull Context context,
                                               @NonNull Profile profile,
                                               String organizationId,
                                               int groupId,
                                               int deviceId,
                                               Ic2DevRemoteAssistanceStatusUpdaterListener listener) {
        super();

        setRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs happen only on request. With neither flag set, a posted run does nothing
                // and nothing is rescheduled.
                if (isRunning) return;
                String domain = profile.getDomain();
                String accessToken = profile.getAccessToken();
                CommandManager commandManager = CommandManager.getInstance(context);
                // A pending set is served before a pending get. The get stays flagged and runs
                // after the set's reply.
                if (hasSetAction) {
                    isRunning = true;
                    commandManager.setDeviceRemoteAssistance(domain, accessToken, organizationId, groupId, deviceId, isSetEnabled, new CommandManager.DeviceRemoteAssistanceListener() {
                        @Override
                        public void onSuccess(boolean enabled) {
                            isRunning = false;
                            if (!isEnabled()) return;
                            // isSetEnabled is read when the reply arrives. A setFeatureEnable call
                            // made during the request therefore changes the value compared against
                            // and triggers another round.
                            if (enabled == isSetEnabled) {
                                // The endpoint reports the requested value.
                                hasSetAction = false;
                                listener.onIc2DevDetailsRemoteAssistanceStatusUpdated(enabled);
                            } else {
                                // The endpoint didn't update the value immediately.
                                // Should not forget the unfinished action.
                                hasSetAction = true;
                            }

                            // Unfinished set and even get action might queue up during the last network transaction.
                            if (hasSetAction || hasGetAction) {
                                // This reruns immediately with no delay. A mismatching server
                                // keeps the set request repeating until it matches or fails.
                                startNow();
                            }
                        }

                        @Override
                        public void onFailed(boolean enabled, int errorCode, String description) {
                            isRunning = false;
                            if (!isEnabled()) return;
                            // Only the set is dropped. A pending get keeps its flag and is served
                            // by an immediate rerun.
                            hasSetAction = false;
                            listener.onError();
                            if (hasGetAction) startNow();
                        }
                    });
                } else if (hasGetAction) {
                    isRunning = true;
                    commandManager.getDeviceRemoteAssistanceStatus(domain, accessToken, organizationId, groupId, deviceId, new CommandManager.DeviceRemoteAssistanceListener() {
                        @Override
                        public void onSuccess(boolean enabled) {
                            isRunning = false;
                            if (!isEnabled()) return;
                            // The get result is discarded while a set is pending. hasGetAction
                            // stays true, so the get is repeated after the set.
                            if (hasSetAction) {
                                // Queue up the unfinished set action.
                                startNow();
                            } else {
                                hasGetAction = false;
                                listener.onIc2DevDetailsRemoteAssistanceStatusUpdated(enabled);
                            }
                        }

                        @Override
                        public void onFailed(boolean enabled, int errorCode, String description) {
                            isRunning = false;
                            if (!isEnabled()) return;
                            if (hasSetAction) {
                                // Queue up the unfinished set action.
                                startNow();
                            } else {
                                hasGetAction = false;
                                listener.onError();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Set the {@link #hasGetAction} to let this updater retrieve the status of the
     * feature enabled state.
     *
     * The polling will start immediately without waiting for the retry interval.
     */
    public void getFeatureEnabled() {
        hasGetAction = true;
        // When a request is already in flight, this run is skipped. The flag is picked up when
        // that request's callback calls startNow.
        startNow();
    }

    /**
     * Set the state of feature enabled.
     * The updater repeats the request until the server reports the given
     * feature enable, or the request fails.
     *
     * The polling will start immediately without waiting for the retry interval.
     * @param enabled whether to enable the feature or not.
     */
    public void setFeatureEnable(boolean enabled) {
        // Both fields are written before startNow so the run sees this request. A newer call
        // replaces the value of an unfinished one.
        hasSetAction = true;
        isSetEnabled = enabled;
        startNow();
    }
}
