/*
 * Loads one organization's group list and sends changes to group bookmarks. setGroupBookmark
 * queues a change and starts the runnable. Each run sends every queued change and moves it to the
 * working list. The group list is requested only when no bookmark request is outstanding, so the
 * list it returns already includes the finished changes; otherwise the run is retried after the
 * retry delay. Both lists and isRunning are shared between the runnable and the callbacks.
 */
package com.dralenia.android.incontrol.communication.updater;

import android.content.Context;

import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Profile;

import java.util.ArrayList;

public class Ic2GroupListUpdater extends Ic2BaseUpdater {
    public interface Listener {
        void onIc2GroupUpdated(
                String organizationId, Ic2GroupList ic2GroupList);

        void onIc2GroupUpdateFailed();

        void onIc2GroupBookmarkUpdated(int groupId, boolean enabled);

        void onIc2GroupBookmarkUpdateFailed(int groupId, boolean enabled);
    }

    /**
     * Changes queued but not yet sent; each run sends them all and then clears this list.
     */
    private final ArrayList<Bookmark> bookmarkPendingArrayList =
            new ArrayList<>();

    /**
     * Changes sent and awaiting a reply; remove() matches entries through Bookmark.equals, so it
     * removes the first equal entry.
     */
    private final ArrayList<Bookmark> bookmarkWorkingArrayList =
            new ArrayList<>();

    private boolean isRunning;

    public Ic2GroupListUpdater(Context context, Profile profile,
                               String organizationId, Listener listener) {
        final CommandManager commandManager = CommandManager.getInstance(context);

        isRunning = false;

        setRunnable(new Runnable() {
            @Override
            public void run() {
                for (final Bookmark bookmark : bookmarkPendingArrayList) {
                    bookmarkWorkingArrayList.add(bookmark);

                    commandManager.setGroupBookmarkEnable(
                            profile.getDomain(), profile.getAccessToken(),
                            organizationId,
                            bookmark.groupId, bookmark.enabled,
                            new CommandManager.CommandGenericListener() {
                                @Override
                                public void onSuccess() {
                                    bookmarkWorkingArrayList.remove(bookmark);

                                    // Success is reported only when the last outstanding change
                                    // finishes, and it carries that change's group and value. With
                                    // several changes in flight, the earlier ones are not reported
                                    // on their own.
                                    if (isEnabled() &&
                                            bookmarkWorkingArrayList.isEmpty()) {
                                        listener.onIc2GroupBookmarkUpdated(
                                                bookmark.groupId, bookmark.enabled);
                                    }
                                }

                                @Override
                                public void onFailed(int code, String response) {
                                    bookmarkWorkingArrayList.remove(bookmark);

                                    // While disabled, a failed change goes back into the pending
                                    // list so a later run resends it; while enabled, it is
                                    // reported and dropped.
                                    if (!isEnabled()) {
                                        bookmarkPendingArrayList.add(bookmark);
                                    } else {
                                        listener.onIc2GroupBookmarkUpdateFailed(
                                                bookmark.groupId, bookmark.enabled);
                                    }
                                }
                            });
                }
                bookmarkPendingArrayList.clear();

                if (!isRunning) {
                    // The group list is not fetched while bookmark requests are outstanding; the
                    // run retries after the retry delay instead.
                    if (bookmarkWorkingArrayList.isEmpty()) {
                        isRunning = true;

                        commandManager.getGroupList(
                                profile.getDomain(), profile.getAccessToken(), organizationId,
                                new CommandManager.GroupListListener() {
                                    @Override
                                    public void onSuccess(Ic2GroupList ic2GroupList, int totalCount) {
                                        isRunning = false;

                                        if (isEnabled()) {
                                            // If a bookmark change was sent while the list was
                                            // loading, the result is dropped and the fetch is
                                            // retried.
                                            if (bookmarkWorkingArrayList.isEmpty()) {
                                                listener.onIc2GroupUpdated(
                                                        organizationId, ic2GroupList);
                                            } else {
                                                startAfterRetryDelay();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailed(int code, String response) {
                                        isRunning = false;

                                        if (isEnabled()) {
                                            // A failure is reported only when no bookmark change
                                            // is outstanding; otherwise the fetch is retried.
                                            if (bookmarkWorkingArrayList.isEmpty()) {
                                                listener.onIc2GroupUpdateFailed();
                                            } else {
                                                startAfterRetryDelay();
                                            }
                                        }
                                    }
                                });
                    } else {
                        startAfterRetryDelay();
                    }
                }
            }
        });
    }

    public void setGroupBookmark(int groupId, boolean enabled) {
        // A new entry is added even when an identical change is already queued, so each call sends
        // its own request.
        bookmarkPendingArrayList.add(new Bookmark(groupId, enabled));
        startNow();
    }

    /**
     * Two bookmarks are equal when groupId and enabled both match, which is how the working list
     * finds the entry to remove.
     */
    private static class Bookmark {
        final int groupId;
        final boolean enabled;

        Bookmark(int groupId, boolean enabled) {
            this.groupId = groupId;
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Bookmark) {
                Bookmark bookmark = (Bookmark) obj;
                return groupId == bookmark.groupId &&
                        enabled == bookmark.enabled;
            }

            return false;
        }
    }
}
