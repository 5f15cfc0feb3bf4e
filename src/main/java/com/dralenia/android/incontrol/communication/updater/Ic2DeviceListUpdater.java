/*
 * Polls one organization group's device list and changes a device's bookmark tags without letting
 * the two race. setDeviceBookmark raises a counter for each change in flight, and that change's
 * final callback lowers it. While the counter is nonzero, a run defers itself by the repeat
 * interval, and a list that arrives is dropped for a retry after the shorter retry delay, so no
 * list is delivered while a change is pending. A failed fetch notifies the listener and reposts
 * after the repeat interval.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;
import android.util.Log;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Profile;

/**
 * In-control 2 device list updater
 */
public class Ic2DeviceListUpdater extends Ic2BaseUpdater {
    public interface Ic2DeviceUpdaterListener {
        void onIc2DeviceListUpdated(String organizationId, int groupId, Ic2DeviceList deviceList);
        void onIc2DeviceListUpdateFailed();
        void onDeviceBookmarkUpdated(int deviceId, Ic2Device.Bookmark bookmark);
        void onDeviceBookmarkUpdateFailed(int deviceId, Ic2Device.Bookmark bookmark);
    }
    private final Context mContext;
    private final Profile mProfile;
    private final String mOrganizationId;
    private final int mGroupId;
    private final Ic2DeviceUpdaterListener listener;
    /**
     * Guards against overlapping fetches. Both callbacks clear it before the enabled check, so
     * disabling the updater during a fetch does not block later runs.
     */
    private boolean isRunning;
    /**
     * Number of bookmark changes not yet reported. For example, two quick calls raise it to 2, and
     * runs keep deferring until both callbacks bring it back to 0.
     */
    private int setBookmarkReferenceCount = 0;

    public Ic2DeviceListUpdater(final Context context,
                                final Profile profile,
                                String organizationId,
                                int groupId,
                                final String timezone,
                                final Ic2DeviceUpdaterListener listener) {
        super();
        this.listener = listener;
        this.isRunning = false;
        this.mContext = context;
        this.mProfile = profile;
        this.mOrganizationId = organizationId;
        this.mGroupId = groupId;
        setRunnable(new Runnable() {
            @Override
            public void run() {
                if (isRunning) return;
                if (setBookmarkReferenceCount != 0) {
                    // Defer polling during setting the tag of the device.
                    startAfterRepeatInterval();
                    return;
                }

                isRunning = true;

                CommandManager.getInstance(mContext).getDeviceList(profile.getDomain(), profile.getAccessToken(),
                        mOrganizationId, mGroupId, timezone, new CommandManager.DeviceListListener() {
                            @Override
                            public void onSuccess(Ic2DeviceList deviceList) {
                                isRunning = false;
                                if (!isEnabled()) return;
                                // Read again here because a bookmark change may have started while
                                // the fetch was in flight.
                                if (setBookmarkReferenceCount == 0) {
                                    listener.onIc2DeviceListUpdated(mOrganizationId, mGroupId, deviceList);
                                } else {
                                    // Retry shortly while a bookmark change is still pending.
                                    startAfterRetryDelay();
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String description) {
                                isRunning = false;
                                if (!isEnabled()) return;
                                listener.onIc2DeviceListUpdateFailed();
                                // With the default intervalMs, this reposts 10000 ms later.
                                startAfterRepeatInterval();
                            }
                        });
            }
        });
    }

    /**
     * Sends the tag requests whether or not the updater is enabled; only the listener
     * notifications depend on isEnabled.
     */
    public void setDeviceBookmark(int deviceId, Ic2Device.Bookmark bookmark) {
        // Guarantee the device tag, because of asynchronous flow,
        // polling device list process shall be deferred while the referenceCount != 0
        String domain = mProfile.getDomain();
        String accessToken = mProfile.getAccessToken();

        // Raised before any request is sent, so a run posted in the meantime already sees the
        // change as pending.
        setBookmarkReferenceCount++;
        // Ends a change: both methods lower the counter, so this listener must be reached once per
        // call, either directly for NONE or through the chained listener below.
        CommandManager.CommandGenericListener callback = new CommandManager.CommandGenericListener() {
            @Override
            public void onSuccess() {
                Log.i("InControl", String.format("Device %d tagged %s successfully", deviceId, bookmark.toString()));
                setBookmarkReferenceCount--;
                if (isEnabled())
                    listener.onDeviceBookmarkUpdated(deviceId, bookmark);
            }

            @Override
            public void onFailed(int errorCode, String description) {
                Log.i("InControl", String.format("Device %d tagging %s failed", deviceId, bookmark.toString()));
                setBookmarkReferenceCount--;
                if (isEnabled())
                    listener.onDeviceBookmarkUpdateFailed(deviceId, bookmark);
            }
        };
        // Every tag in Bookmark.tags() is removed first. Any value but NONE then adds the single tag
        // given by its toString(), so it replaces the old bookmark.
        CommandManager.getInstance(mContext).removeDeviceTags(domain, accessToken, mOrganizationId, mGroupId, deviceId, Ic2Device.Bookmark.tags(),
                bookmark == Ic2Device.Bookmark.NONE ? callback : new CommandManager.CommandGenericListener() {
            @Override
            public void onSuccess() {
                // Removal succeeded, and the add reports its outcome through the shared callback.
                // For a non-NONE bookmark, the counter drops only after this add answers.
                CommandManager.getInstance(mContext).addDeviceTags(domain, accessToken, mOrganizationId, mGroupId, deviceId, new String[]{bookmark.toString()}, callback);
            }

            @Override
            public void onFailed(int errorCode, String description) {
                // A failed removal skips the add and still lowers the counter through the shared
                // callback.
                callback.onFailed(errorCode, description);
            }
        });
    }

    public String getOrganizationId() {
        return mOrganizationId;
    }

    public int getGroupId() {
        return mGroupId;
    }
}
