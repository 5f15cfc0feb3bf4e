package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.Profile;

import java.util.ArrayList;

/**
 * Updater for fetching and merging the Ic2ClientList.
 */
public class Ic2ClientListUpdater extends Ic2BaseUpdater {
    /**
     * These flags are shared by the full-list and details requests. run() is skipped while either
     * one is pending.
     */
    private boolean isFetchingFullList = false;
    private boolean isFetchingDetails = false;

    /**
     * The API to be implemented by the caller of {@link Ic2ClientListUpdater}.
     * {@link #onError()} and {@link #onIc2ClientUpdated(String, int, int, Ic2ClientList)}
     * handle the results.
     */
    public interface Ic2ClientListUpdaterListener {
        /**
         * Called when updating is started, to determine which clients' details are to
         * be fetched.
         *
         * @return the clients whose details should be fetched, or null for none.
         */
        ArrayList<String> onIc2ClientUpdateStarted();

        /**
         * Called when the updater succeeded to fetch the complete client list,
         * merged with the fetched client details.
         * @param organizationId the organization id with which the current updater being created.
         * @param groupId the group id with which the current updater being created.
         * @param deviceId the device id with which the current updater being created.
         * @param fullClients the complete client list.
         */
        void onIc2ClientUpdated(String organizationId,
                                int groupId,
                                int deviceId,
                                Ic2ClientList fullClients);

        /**
         * Called when the updater failed to fetch the client list.
         */
        void onError();
    }

    /**
     * Create an {@link Ic2ClientListUpdater}.
     * This created updater is disabled by default. The polling (starting) would not be launched
     * unless calling {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     * You can use the returning {@link Ic2ClientListUpdater} or not, as long as you call
     * {@link Ic2BaseUpdater#setEnabled(boolean)} explicitly.
     *
     * @param context the context with which the current updater being created.
     * @param profile the InControl profile with which the current updater being created.
     * @param organizationId the organization id with which the current updater being created.
     * @param groupId the group id with which the current updater being created.
     * @param listener the updater listener.
     *
     */
    public Ic2ClientListUpdater(@NonNull final Context context, @NonNull final Profile profile,
                                String organizationId,
                                final int groupId,
                                final int deviceId,
                                final Ic2ClientListUpdaterListener listener) {
        super();
        setRunnable(new Runnable() {
            // Results of the current cycle are kept between the two callbacks. They are reset at
            // the start of each run.
            private ArrayMap<String, Ic2Client> fullMap = null;
            private Ic2ClientList fullList = null;
            private Ic2ClientList detailsList = null;

            /**
             * Merging the simple list and details list into one client list.
             */
            private Ic2ClientList getMergedClientList() {
                // When the full list never arrived, this returns only the detailed clients, on an
                // empty list and map.
                if (fullList == null) {
                    fullList = new Ic2ClientList();
                    fullMap = new ArrayMap<>();
                }

                if (detailsList != null) {
                    for (Ic2Client detailedClient : detailsList) {
                        // Clients are matched by id. A match is updated in place inside the
                        // fetched list, and any detailed client without a match is appended.
                        Ic2Client simpleClient = fullMap.get(detailedClient.getId());
                        if (simpleClient != null) {
                            simpleClient.update(null, null,
                                    detailedClient.getName(),
                                    detailedClient.getIp(),
                                    detailedClient.getUpKbps(),
                                    detailedClient.getDownKbps());
                        } else {
                            fullList.add(detailedClient);
                        }
                    }
                }
                return fullList;
            }

            @Override
            public void run() {
                // A new cycle starts only after both requests of the previous one have answered.
                // This runnable never reschedules itself.
                if (isFetchingFullList || isFetchingDetails) {
                    return;
                }

                CommandManager commandManager = CommandManager.getInstance(context);
                final String domain = profile.getDomain();
                String accessToken = profile.getAccessToken();
                // A missing token is reported even while the updater is disabled, and no request
                // is sent.
                if (accessToken == null) {
                    listener.onError();
                    return;
                }

                // Cleared so that a details result from an earlier cycle is never merged into this
                // one.
                fullMap = null;
                fullList = null;
                detailsList = null;

                ArrayList<String> listIds = null;
                // While disabled, no detail ids are requested, so only the full list is fetched.
                if (isEnabled()) {
                    listIds = listener.onIc2ClientUpdateStarted();
                }

                // Set before the request is issued. A callback that clears it can then never be
                // overwritten afterwards.
                isFetchingFullList = true;
                commandManager.getClientList(domain, accessToken,
                        organizationId, groupId, deviceId,
                        null, new CommandManager.DeviceClientListListener() {
                            @Override
                            public void onSuccess(Ic2ClientList result, ArrayMap<String, Ic2Client> clientMap) {
                                isFetchingFullList = false;
                                fullList = result;
                                fullMap = clientMap;

                                // Call the listener if no pending requests.
                                if (isEnabled() && !isFetchingDetails) {
                                    listener.onIc2ClientUpdated(organizationId, groupId, deviceId, getMergedClientList());
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String description) {
                                // The details request of the same cycle may still succeed; its
                                // clients alone are not delivered as the list.
                                isFetchingFullList = false;
                                if (isEnabled()) {
                                    listener.onError();
                                }
                            }
                        });

                // A null or empty id list skips the details request entirely.
                if (listIds != null && !listIds.isEmpty()) {
                    isFetchingDetails = true;
                    commandManager.getClientList(domain, accessToken,
                            organizationId, groupId, deviceId, listIds,
                            new CommandManager.DeviceClientListListener() {
                                @Override
                                public void onSuccess(Ic2ClientList result, ArrayMap<String, Ic2Client> clientMap) {
                                    isFetchingDetails = false;
                                    detailsList = result;

                                    // Call the listener if no pending requests and the full list
                                    // arrived.
                                    if (isEnabled() && !isFetchingFullList && fullList != null) {
                                        listener.onIc2ClientUpdated(organizationId, groupId, deviceId, getMergedClientList());
                                    }
                                }

                                @Override
                                public void onFailed(int errorCode, String description) {
                                    // The full-list request may still deliver its result after
                                    // this error.
                                    isFetchingDetails = false;
                                    if (isEnabled()) {
                                        listener.onError();
                                    }
                                }
                            });
                }
            }
        });
    }
}
