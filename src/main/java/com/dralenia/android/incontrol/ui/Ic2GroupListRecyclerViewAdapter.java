/*
 * Shows groups as rows with a name, device counts, a bookmark star and, when push settings are
 * enabled, a notification bell. New data or a changed search keyword starts an
 * Ic2GroupListFilterWorker that filters by keyword and sorts by name. Its result replaces
 * sortedGroupList in place, and its recipes drive the notify calls. rawGroupList keeps the
 * unfiltered input so a later keyword can be applied to it, and filterWorker is non-null only
 * while a result is pending. Listener receives row taps, bookmark toggles and a call each time a
 * filter pass ends.
 */
package com.dralenia.android.incontrol.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;
import java.util.Locale;

class Ic2GroupListRecyclerViewAdapter extends RecyclerView.Adapter<Ic2GroupListRecyclerViewAdapter.ViewHolder>
    implements Ic2GroupListFilterWorker.Ic2GroupListFilterWorkerListener {

    private static final String tag = "InControl";
    private Ic2GroupListFilterWorker filterWorker = null;

    private final MainGroupListFragment fragment;
    private final Listener listener;
    /**
     * Used with the group id to look up push settings and to open the settings dialog.
     */
    private String organizationId;
    private boolean pushSettingsEnabled;
    private Ic2PushSettingsOrganizationMap pushSettingsOrganizationMap;

    private Ic2GroupList rawGroupList;
    /**
     * Final and only changed in place through set and clear, so every bind and notify refers to
     * this one list object.
     */
    private final Ic2GroupList sortedGroupList;

    /**
     * null means no keyword filter, and the worker then shows every group.
     */
    private String searchKeyword = null;

    Ic2GroupListRecyclerViewAdapter(MainGroupListFragment fragment, Listener listener)  {
        super();
        this.fragment = fragment;
        this.listener = listener;
        organizationId = null;
        pushSettingsEnabled = false;
        pushSettingsOrganizationMap = null;
        rawGroupList = null;

        sortedGroupList = new Ic2GroupList();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_list_object, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Ic2Group ic2Group = sortedGroupList.get(position);
        // Refreshed on every bind because holders are reused; the row click reads it at tap time.
        holder.mIc2Group = ic2Group;
        holder.mNameTextView.setText(ic2Group.getName());

        int deviceOnlineCount = ic2Group.getDeviceOnlineCount();
        int deviceOfflineCount = ic2Group.getDeviceOfflineCount();
        int deviceClientCount = ic2Group.getClientCount();

        holder.mOnlineTextView.setText(String.format(Locale.getDefault(), fragment.getString(R.string.group_online_fmt), deviceOnlineCount));
        holder.mOfflineTextView.setText(String.format(Locale.getDefault(), fragment.getString(R.string.group_offline_fmt), deviceOfflineCount));
        holder.mClientTextView.setText(String.format(Locale.getDefault(), fragment.getString(R.string.group_client_fmt), deviceClientCount));

        if (pushSettingsEnabled) {
            // Without a settings map every bell is drawn as inactive.
            Ic2PushSettingsMap ic2PushSettingsMap = pushSettingsOrganizationMap != null ?
                    pushSettingsOrganizationMap.getGroupSettings(organizationId, ic2Group.getId()) : null;

            boolean hasAlert = ic2PushSettingsMap != null && ic2PushSettingsMap.hasValues();
            setNotificationImageButton(holder.mNotificationsImageButton, hasAlert);

            // After the dialog, the chosen settings go into the session map and the row is found
            // again by id, since its position may have changed meanwhile. The rebind then redraws
            // the bell from the updated settings.
            holder.mNotificationsImageButton.setOnClickListener((View v) ->
                    Ic2PushSettingsAlertDialogHelper.show(fragment, organizationId, ic2Group.getId(), (selectedOrganizationId, selectedGroupId, selectedItems) -> {
                        fragment.onPushSettingsDialogItemsClicked(selectedOrganizationId, selectedGroupId, selectedItems);

                        Session.getInstance().getIc2PushSettingsOrganizationMap().put(selectedOrganizationId, selectedGroupId, selectedItems, true);

                        int notifyItemIndex = sortedGroupList.findIndexById(selectedGroupId);
                        if (notifyItemIndex >= 0) {
                            notifyItemChanged(notifyItemIndex);
                        }
                    }));
        }
        // Set on every bind, because a reused holder may come from a row bound under the other
        // push-settings state.
        holder.mNotificationsImageButton.setVisibility(pushSettingsEnabled ? View.VISIBLE : View.GONE);

        setBookmarkImageButtonEnabled(holder.mBookmarkImageButton, ic2Group.isFavorite());

        // Toggles the model and redraws only this button, without a notify call, then tells the
        // listener the new state.
        holder.mBookmarkImageButton.setOnClickListener((View v) -> {
            boolean bookmarked = !ic2Group.isFavorite();
            ic2Group.setFavorite(bookmarked);

            listener.onBookmarkClicked(ic2Group, bookmarked);

            setBookmarkImageButtonEnabled((ImageButton) v, bookmarked);
        });

        holder.mView.setOnClickListener((View v) ->
            listener.onGroupSelected(holder.mIc2Group)
        );

    }

    private void setNotificationImageButton(ImageButton imageButton, boolean active) {
        int tintColor = active ? R.color.colorActionOnTint : R.color.colorActionOffTint;
        imageButton.setImageResource(active ? R.drawable.ic_notifications_black_24 : R.drawable.ic_notifications_off_outline_black_24dp);
        imageButton.setColorFilter(fragment.getResources().getColor(tintColor));
    }

    private void setBookmarkImageButtonEnabled(ImageButton bookmarkButton, boolean enabled) {
        int tintColor = enabled ? R.color.colorBookmarkStar : R.color.colorActionOffTint;

        bookmarkButton.setImageResource(enabled ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
        bookmarkButton.setColorFilter(fragment.getResources().getColor(tintColor));
    }

    @Override
    public int getItemCount() {
        return sortedGroupList.size();
    }

    public void update(boolean pushSettingsEnabled, Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap) {
        // A full rebind is needed when the bell is shown before or after the change; when it is
        // off both times, no row shows it. Rows rebind on a later layout pass, after the fields
        // below are set.
        if (pushSettingsEnabled || this.pushSettingsEnabled) {
            notifyDataSetChanged();
        }
        this.pushSettingsEnabled = pushSettingsEnabled;
        this.pushSettingsOrganizationMap = ic2PushSettingsOrganizationMap;
    }

    void update(String organizationId, Ic2GroupList newGroupList) {
        this.organizationId = organizationId;
        this.rawGroupList = newGroupList;
        // Any pending worker is dropped first, so its result for the old list cannot replace the
        // new one.
        cancel();
        // A null list is handled without a worker: rows are cleared at once and the listener is
        // told directly.
        if (newGroupList == null) {
            sortedGroupList.clear();
            notifyDataSetChanged();
            listener.onFilterFinished();
        } else {
            // The current rows are passed as the old list, so the recipes describe only the
            // differences.
            filterWorker = new Ic2GroupListFilterWorker(this.rawGroupList, sortedGroupList, Ic2GroupList.SORT_BY_NAME, searchKeyword, this);
        }
    }

    void filter(String searchKeyword) {
        // TextUtils.equals treats two nulls as equal, so clearing an already cleared search does
        // nothing. If rawGroupList is still null, the worker returns an empty list.
        if (!TextUtils.equals(this.searchKeyword, searchKeyword)) {
            this.searchKeyword = searchKeyword;
            if (filterWorker != null) {
                filterWorker.cancel();
            }
            filterWorker = new Ic2GroupListFilterWorker(this.rawGroupList, sortedGroupList, Ic2GroupList.SORT_BY_NAME, this.searchKeyword, this);
        }
    }


    @Override
    public void onFinished(final Ic2GroupList filteredGroupList, ArrayList<RecyclerNotifyRecipe> recyclerViewRecipeList) {
        // Updated before the notify calls, so the view reads the new list when it asks for counts
        // and items.
        sortedGroupList.set(filteredGroupList);
        Log.v(tag, "Updating group list fragment...");
        for (RecyclerNotifyRecipe recipe : recyclerViewRecipeList) {
            switch (recipe.action) {
                case RecyclerNotifyRecipe.ADDED:
                    Log.v(tag, "Updating group list fragment... adding " + recipe.itemCount + " at " + recipe.position);
                    notifyItemRangeInserted(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.REMOVED:
                // CLEARED is handled as a range removal.
                case RecyclerNotifyRecipe.CLEARED:
                    Log.v(tag, "Updating group list fragment... removing " + recipe.itemCount + " at " + recipe.position);
                    notifyItemRangeRemoved(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.CHANGED:
                    Log.v(tag, "Updating group list fragment... changing " + recipe.position);
                    notifyItemChanged(recipe.position);
                    break;
                case RecyclerNotifyRecipe.REFRESH:
                    Log.v(tag, "Updating group list fragment... refreshing");
                    notifyDataSetChanged();
                    break;
            }
        }
        filterWorker = null;
        listener.onFilterFinished();
    }

    void cancel() {
        if (filterWorker != null) {
            filterWorker.cancel();
            filterWorker = null;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mNameTextView;
        final TextView mOnlineTextView;
        final TextView mOfflineTextView;
        final TextView mClientTextView;
        final ImageButton mNotificationsImageButton;
        final ImageButton mBookmarkImageButton;

        /**
         * The group last bound to this holder; it is not final because every bind replaces it.
         */
        Ic2Group mIc2Group;

        ViewHolder(View view) {
            super(view);

            mView = view;

            mNameTextView = view.findViewById(R.id.nameTextView);
            mOnlineTextView = view.findViewById(R.id.mainGroupDeviceOnlineTextView);
            mOfflineTextView = view.findViewById(R.id.mainGroupDeviceOfflineTextView);
            mClientTextView = view.findViewById(R.id.mainGroupDeviceClientTextView);

            mNotificationsImageButton = view.findViewById(R.id.mainGroupNotificationImageButton);
            mBookmarkImageButton = view.findViewById(R.id.mainGroupBookmarkImageButton);
        }
    }

    interface Listener {
        void onGroupSelected(Ic2Group ic2Group);
        void onFilterFinished();
        void onBookmarkClicked(Ic2Group ic2Group, boolean active);
    }

}
