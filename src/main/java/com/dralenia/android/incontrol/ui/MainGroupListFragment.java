/*
 * Shows the current organization's groups in a list, keeps that list refreshed by polling, and
 * shows total online devices, offline devices and clients. onCreateView builds the list adapter
 * and, when a profile and organization are available, an Ic2GroupListUpdater whose callbacks write
 * results into the shared Session, refresh the adapter and reschedule the next poll. onStart and
 * onStop switch polling on and off. onDestroyView or clearGroupList retire the updater. Group
 * selection, bookmark results and push-settings clicks are forwarded to the hosting activity, and
 * a search field in the options menu filters the list.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.updater.Ic2GroupListUpdater;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

public class MainGroupListFragment extends Fragment {

    /**
     * The hosting activity must implement this, or onAttach throws; every call is skipped while
     * the fragment is detached.
     */
    public interface OnGroupListFragmentInteractionListener {
        void onFragmentGroupListUpdated();
        void onFragmentGroupListUpdateFailed();
        void onFragmentGroupBookmarkChanged(Ic2Group ic2Group, boolean isBookmarked);
        void onFragmentGroupSelected(Ic2Group ic2Group);
        void onFragmentGroupPushSettingsItemsClicked(String organizationId, int groupId, Ic2PushSettingsMap map);
    }

    /**
     * Stays null if the layout has no recycler view, which is why later methods check it before
     * use.
     */
    private Ic2GroupListRecyclerViewAdapter ic2GroupRecyclerViewAdapter = null;
    /**
     * Null when no context, profile or organization was available in onCreateView, and again after
     * clearGroupList or onDestroyView.
     */
    private Ic2GroupListUpdater groupListUpdater = null;
    private OnGroupListFragmentInteractionListener mListener;

    private TextView deviceOnlineTextView = null;
    private TextView deviceOfflineTextView = null;
    private TextView clientTextView = null;

    public MainGroupListFragment() { }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.group_list, container, false);
        final Session session = Session.getInstance();

        RecyclerView recyclerView = view.findViewById(R.id.mainGroupListRecyclerView);
        if (recyclerView != null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Selections go straight to the host, but bookmark clicks go to the updater first; the
            // Session and the host learn of the change only when the updater reports success.
            ic2GroupRecyclerViewAdapter = new Ic2GroupListRecyclerViewAdapter(this, new Ic2GroupListRecyclerViewAdapter.Listener() {
                @Override
                public void onGroupSelected(Ic2Group ic2Group) {
                    if (mListener != null) {
                        mListener.onFragmentGroupSelected(ic2Group);
                    }
                }

                @Override
                public void onBookmarkClicked(Ic2Group ic2Group, boolean isBookmarked) {
                    if (groupListUpdater != null) {
                        groupListUpdater.setGroupBookmark(ic2Group.getId(), isBookmarked);
                    }
                }

                @Override
                public void onFilterFinished() {
                }
            });
            // Seeds push-settings state from the Session before attaching, so rows show it from
            // the first layout.
            ic2GroupRecyclerViewAdapter.update(session.isIc2PushSettingsEnabled(), session.getIc2PushSettingsOrganizationMap());
            recyclerView.setAdapter(ic2GroupRecyclerViewAdapter);
            DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
            recyclerView.addItemDecoration(divider);
        }

        // The application context comes from the activity, so the profile lookup and updater
        // creation need the fragment to be attached to an activity.
        Context context = null;
        Profile profile = null;

        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        if (context != null) {
            profile = ProfileManager.getInstance(context).getProfile(session.getProfileId());
        }

        final String currentOrganizationId = session.getCurrentOrganizationId();

        // All three values are needed; if any is missing no updater is created, and the list is
        // never fetched or refreshed.
        if (context != null && profile != null && currentOrganizationId != null) {
            groupListUpdater = new Ic2GroupListUpdater(context, profile, currentOrganizationId, new Ic2GroupListUpdater.Listener() {
                @Override
                public void onIc2GroupUpdated(String organizationId, Ic2GroupList ic2GroupList) {
                    Log.i("InControl", "Retrieved group list for "+organizationId);
                    // Results for an organization other than the one captured at creation are
                    // neither stored nor shown, but the poll is still rescheduled and the summary
                    // counts still update from them.
                    if (organizationId.equals(currentOrganizationId)) {
                        session.setIc2GroupList(ic2GroupList);
                        ic2GroupRecyclerViewAdapter.update(organizationId, ic2GroupList);
                        if (mListener != null) {
                            mListener.onFragmentGroupListUpdated();
                        }
                    }
                    // Rescheduling after each success and each failure keeps polling going; the
                    // null check stops it once the updater has been dropped.
                    if (groupListUpdater != null) {
                        groupListUpdater.startAfterRepeatInterval();
                    }
                    updateSummaryDetails(ic2GroupList);
                }

                @Override
                public void onIc2GroupUpdateFailed() {
                    Log.i("InControl", "Updating group failed");
                    if (mListener != null) {
                        mListener.onFragmentGroupListUpdateFailed();
                    }
                    if (groupListUpdater != null) {
                        groupListUpdater.startAfterRepeatInterval();
                    }
                }

                @Override
                public void onIc2GroupBookmarkUpdated(int groupId, boolean isBookmarked) {
                    Log.i("InControl", String.format("Updated group %d bookmark %b", groupId, isBookmarked));
                    // The Session is updated before the lookup, and the host is told only if the
                    // group exists in the Session's current list.
                    session.setGroupBookmark(groupId, isBookmarked);
                    Ic2Group ic2Group = session.getIc2Group(groupId);
                    if (mListener != null && ic2Group != null) {
                        mListener.onFragmentGroupBookmarkChanged(ic2Group, isBookmarked);
                    }
                }

                @Override
                public void onIc2GroupBookmarkUpdateFailed(int groupId, boolean isBookmarked) {
                    // A failed bookmark update is only logged; the Session, the adapter and the
                    // host are left unchanged.
                    Log.i("InControl", String.format("Updated group %d bookmark %b failed", groupId, isBookmarked));
                }
            });
        }

        // Without this the options-menu callbacks never run, so the search field would not appear.
        setHasOptionsMenu(true);

        deviceOnlineTextView = view.findViewById(R.id.groupListDeviceOnlineTextView);
        deviceOfflineTextView = view.findViewById(R.id.groupListDeviceOffineTextView);
        clientTextView = view.findViewById(R.id.groupListClientTextView);

        return view;
    }

    /**
     * Polling runs only between onStart and onStop, so it pauses while the fragment is not
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (groupListUpdater != null) {
            groupListUpdater.setEnabled(true);
        }
    }

    @Override
    public void onStop() {
        if (groupListUpdater != null) {
            groupListUpdater.setEnabled(false);
        }
        super.onStop();
    }

    /**
     * Nulling the field also stops any later updater callback from rescheduling, since each
     * callback checks it first.
     */
    @Override
    public void onDestroyView() {
        if (groupListUpdater != null) {
            groupListUpdater.setObsoleted();
            groupListUpdater = null;
        }
        ic2GroupRecyclerViewAdapter.cancel();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGroupListFragmentInteractionListener) {
            mListener = (OnGroupListFragmentInteractionListener) context;
        } else {
            // Fails fast when the host does not implement the listener interface, with the
            // context's description as the message.
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main_group_list_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.main_group_list_search_action);
        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Input is trimmed before filtering, so "  core " filters as "core"; a null
                    // query is passed on as null.
                    String trimmed = null;
                    if (newText != null) {
                        trimmed = newText.trim();
                    }
                    if (ic2GroupRecyclerViewAdapter != null) {
                        ic2GroupRecyclerViewAdapter.filter(trimmed);
                    }
                    // Returning false leaves the SearchView to its default handling.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Totals the per-group counts, for example groups with 3 and 2 online, 1 and 0 offline, and 5
     * and 4 clients give 5, 1 and 9, each put into its string resource's format.
     */
    private void updateSummaryDetails(Ic2GroupList ic2GroupList) {

        int onlineCount = 0;
        int offlineCount = 0;
        int clients = 0;

        for (Ic2Group ic2Group : ic2GroupList) {
            onlineCount += ic2Group.getDeviceOnlineCount();
            offlineCount += ic2Group.getDeviceOfflineCount();
            clients += ic2Group.getClientCount();
        }

        if (deviceOnlineTextView != null) {
            deviceOnlineTextView.setText(String.format(getResources().getString(R.string.group_online_fmt), onlineCount));
        }
        if (deviceOfflineTextView != null) {
            deviceOfflineTextView.setText(String.format(getResources().getString(R.string.group_offline_fmt), offlineCount));
        }
        if (clientTextView != null) {
            clientTextView.setText(String.format(getResources().getString(R.string.count_clients_fmt), clients));
        }
    }

    /**
     * After this nothing recreates the updater until onCreateView runs again, so the list stays
     * empty and is not polled.
     */
    public void clearGroupList() {
        if (groupListUpdater != null) {
            groupListUpdater.setObsoleted();
            groupListUpdater = null;
        }
        if (ic2GroupRecyclerViewAdapter != null) {
            ic2GroupRecyclerViewAdapter.update(null, null);
        }
    }

    /**
     * Lets the host push new push-settings state into the rows; ignored when no adapter exists.
     */
    public void onPushSettingsUpdated(boolean enabled, Ic2PushSettingsOrganizationMap ic2PushSettingsOrganizationMap) {
        if (ic2GroupRecyclerViewAdapter != null) {
            ic2GroupRecyclerViewAdapter.update(enabled, ic2PushSettingsOrganizationMap);
        }
    }

    /**
     * Forwards a push-settings item click to the host, and drops it while the fragment is
     * detached.
     */
    void onPushSettingsDialogItemsClicked(String organizationId, int groupId, Ic2PushSettingsMap settingsMap) {
        if (mListener != null) {
            mListener.onFragmentGroupPushSettingsItemsClicked(organizationId, groupId, settingsMap);
        }
    }

}
