/*
 * Shows the device list for the session's current organization and group in a RecyclerView and
 * keeps it fresh with two pollers: a group-list updater and a device-list updater. The group
 * updater is built in onCreateView when a profile and organization are known. The device updater
 * is built there too if the current group is already known, otherwise on the first group result
 * that finds it. onStart and onStop enable and disable both, and onDestroyView marks them
 * obsoleted. A search box filters the list, and the notification menu item opens a push-settings
 * dialog whose result goes to the host activity.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.updater.Ic2DeviceListUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2GroupListUpdater;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;
import java.util.List;

public class MainGroupDeviceListFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every use checks for null because
     * adapter and dialog callbacks can arrive while the fragment is detached.
     */
    private OnDeviceListFragmentInteractionListener mListener;

    /**
     * Kept from onCreateOptionsMenu so updatePushSettingsMenuIcon can reach the notification item;
     * while it is null, that method does nothing.
     */
    private Menu menu = null;
    private Ic2DeviceListRecyclerViewAdapter ic2DeviceListRecyclerViewAdapter = null;
    private TextView deviceOnlineTextView = null;
    private TextView deviceOfflineTextView = null;
    private TextView clientTextView = null;

    /**
     * Only ever hidden in this class, either when a filter pass finishes or when a device-list
     * fetch fails.
     */
    private ProgressBar progressBar = null;

    /**
     * Null when there was no application context, profile or organization id at view creation, and
     * again after onDestroyView.
     */
    private Ic2GroupListUpdater groupListUpdater = null;
    /**
     * Created in onCreateView if the session already has the current group, otherwise lazily in
     * the first group-list callback that finds it; null after onDestroyView.
     */
    private Ic2DeviceListUpdater deviceListUpdater = null;

    public static MainGroupDeviceListFragment newInstance() {
        return new MainGroupDeviceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.device_list, viewGroup, false);

        progressBar = view.findViewById(R.id.main_device_list_progress_bar);

        RecyclerView recyclerView = view.findViewById(R.id.mainDeviceListRecyclerView);

        final Session session = Session.getInstance();

        if (recyclerView != null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Device taps go to the host activity, bookmark changes go through the device updater,
            // and a finished filter pass restarts the device polling schedule.
            ic2DeviceListRecyclerViewAdapter = new Ic2DeviceListRecyclerViewAdapter(this, new Ic2DeviceListRecyclerViewAdapter.Listener() {
                @Override
                public void onDeviceSelected(Ic2Device device) {
                    if (mListener != null) {
                        mListener.onFragmentDeviceSelected(device);
                    }
                }

                @Override
                public void onBookmarkSelected(Ic2Device device, Ic2Device.Bookmark bookmark) {
                    if (deviceListUpdater != null) {
                        deviceListUpdater.setDeviceBookmark(device.getId(), bookmark);
                    }
                }

                @Override
                public void onFilterFinished() {
                    if (deviceListUpdater != null)
                        deviceListUpdater.startAfterRepeatInterval();
                    progressBar.setVisibility(View.GONE);
                }
            });
            recyclerView.setAdapter(ic2DeviceListRecyclerViewAdapter);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);

            Ic2DeviceList ic2DeviceList = session.getIc2DeviceList();
            // Shows the device list already cached in the session, so the screen is filled before
            // the first fetch returns.
            if (!ic2DeviceList.isEmpty()) {
                ic2DeviceListRecyclerViewAdapter.update(ic2DeviceList);
            }
        }

        // Null when the fragment has no activity; in that case no updater is created and only the
        // cached session list is shown.
        final Context applicationContext = getActivity() != null ? getActivity().getApplicationContext() : null;
        Profile profile = null;
        if (applicationContext != null) {
            profile = ProfileManager.getInstance(applicationContext).getProfile(session.getProfileId());
        }

        // The ids are captured once; later callbacks compare results and the session's current
        // group against these values instead of re-reading the session.
        final String currentOrganizationId = session.getCurrentOrganizationId();
        final int currentGroupId = session.getCurrentGroupId();

        if (applicationContext != null && profile != null && currentOrganizationId != null) {
            // Final copy so the anonymous listener can pass the profile to
            // createDeviceListUpdater.
            final Profile sessionProfile = profile;
            groupListUpdater = new Ic2GroupListUpdater(applicationContext, profile, currentOrganizationId, new Ic2GroupListUpdater.Listener() {

                @Override
                public void onIc2GroupUpdated(String updatedOrgId, Ic2GroupList ic2GroupList) {
                    Log.i("InControl", "Retrieved group list for " + updatedOrgId);
                    // A group list for any other organization is logged but not stored.
                    if (updatedOrgId.equals(currentOrganizationId)) {
                        session.setIc2GroupList(ic2GroupList);
                    }

                    // The summary and the lazy device updater apply only while the session's
                    // current group still has the captured id; for example, captured 5 with
                    // current 7 skips both.
                    Ic2Group ic2Group = session.getCurrentGroup();
                    if (ic2Group != null && ic2Group.getId() == currentGroupId) {
                        updateSummaryDetails(ic2Group);
                    }

                    // Sibling fragments in the same fragment manager read the refreshed group list
                    // from the session, so they are notified only after it has been stored.
                    List<MainEventLogFragment> mainEventLogFragments = findAllSiblingFragments(MainEventLogFragment.class);
                    for (MainEventLogFragment mainEventLogFragment : mainEventLogFragments) {
                        mainEventLogFragment.onGroupListUpdated();
                    }

                    MainClientListFragment mainClientListFragment = findSiblingFragment(MainClientListFragment.class);
                    if (mainClientListFragment != null) {
                        mainClientListFragment.onGroupListUpdated();
                    }

                    if (groupListUpdater != null) {
                        groupListUpdater.startAfterRepeatInterval();
                    }

                    // The updater is enabled here directly because onStart only enables updaters
                    // that already existed when it ran.
                    if (deviceListUpdater == null && ic2Group != null && ic2Group.getId() == currentGroupId) {
                        deviceListUpdater = createDeviceListUpdater(applicationContext, sessionProfile, currentOrganizationId, currentGroupId, ic2Group.getTimezone());
                        deviceListUpdater.setEnabled(true);
                    }
                }

                @Override
                public void onIc2GroupBookmarkUpdated(int groupId, boolean bookmarked) {
                    // do nothing
                }

                @Override
                public void onIc2GroupUpdateFailed() {
                    Log.i("InControl", "Updating group failed");
                    if (groupListUpdater != null) {
                        groupListUpdater.startAfterRepeatInterval();
                    }
                }

                @Override
                public void onIc2GroupBookmarkUpdateFailed(int groupId, boolean bookmarked) {
                    // do nothing
                }
            });

            // An updater created here is not enabled yet; onStart enables it.
            Ic2Group ic2Group = session.getCurrentGroup();
            if (ic2Group != null && ic2Group.getId() == currentGroupId) {
                deviceListUpdater = createDeviceListUpdater(applicationContext, profile, currentOrganizationId, currentGroupId, ic2Group.getTimezone());
            }
        }

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        deviceOnlineTextView = view.findViewById(R.id.deviceListDeviceOnlineTextView);
        deviceOfflineTextView = view.findViewById(R.id.deviceListDeviceOfflineTextView);
        clientTextView = view.findViewById(R.id.deviceListClientTextView);

        return view;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findSiblingFragment(Class<T> clazz) {
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (clazz.isInstance(fragment)) {
                return clazz.cast(fragment);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> List<T> findAllSiblingFragments(Class<T> clazz) {
        List<T> fragments = new ArrayList<>();
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (clazz.isInstance(fragment)) {
                fragments.add(clazz.cast(fragment));
            }
        }
        return fragments;
    }

    /**
     * The listener captures organizationId and groupId and uses them to drop results that belong
     * to another organization or group.
     */
    private Ic2DeviceListUpdater createDeviceListUpdater(Context context, Profile profile, String organizationId, int groupId, String timezone) {
        final Session session = Session.getInstance();
        return new Ic2DeviceListUpdater(context, profile, organizationId, groupId, timezone, new Ic2DeviceListUpdater.Ic2DeviceUpdaterListener() {
            @Override
            public void onIc2DeviceListUpdated(String updatedOrgId, int updatedGroupId, Ic2DeviceList ic2DeviceList) {
                Log.i("InControl", String.format("Retrieved device list for %s:%d (%d devices)", updatedOrgId, updatedGroupId, ic2DeviceList.size()));
                // A result for another organization or group is ignored, but the next poll is
                // still scheduled below.
                if (updatedOrgId.equals(organizationId) && updatedGroupId == groupId) {
                    session.setIc2DeviceList(ic2DeviceList);
                    ic2DeviceListRecyclerViewAdapter.update(ic2DeviceList);
                }
                // The field is read when the callback runs, so after onDestroyView nulls it, no
                // further poll is scheduled.
                if (deviceListUpdater != null) {
                    deviceListUpdater.startAfterRepeatInterval();
                }
            }

            @Override
            public void onIc2DeviceListUpdateFailed() {
                // No reschedule is done here; the device poll starts again only when a later
                // filter pass finishes.
                Log.i("InControl", "Retrieving device list failed");
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onDeviceBookmarkUpdated(int deviceId, Ic2Device.Bookmark bookmark) {
                // Mirrors a confirmed bookmark change into the session's cached device data.
                session.setDeviceBookmark(deviceId, bookmark);
            }

            @Override
            public void onDeviceBookmarkUpdateFailed(int deviceId, Ic2Device.Bookmark bookmark) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs only while the fragment is started; onStop disables both updaters.
        if (groupListUpdater != null)
            groupListUpdater.setEnabled(true);
        if (deviceListUpdater != null)
            deviceListUpdater.setEnabled(true);
    }

    @Override
    public void onStop() {
        if (groupListUpdater != null)
            groupListUpdater.setEnabled(false);
        if (deviceListUpdater != null)
            deviceListUpdater.setEnabled(false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // stop updater
        ic2DeviceListRecyclerViewAdapter.cancel();
        if (groupListUpdater != null) {
            groupListUpdater.setObsoleted();
            groupListUpdater = null;
        }
        if (deviceListUpdater != null) {
            deviceListUpdater.setObsoleted();
            deviceListUpdater = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener; otherwise attaching fails with the
        // context's string as the message.
        if (context instanceof OnDeviceListFragmentInteractionListener) {
            mListener = (OnDeviceListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The stored menu lets updatePushSettingsMenuIcon change the notification item later
        // without rebuilding the menu.
        this.menu = menu;
        menuInflater.inflate(R.menu.main_device_list_menu, menu);

        super.onCreateOptionsMenu(menu, menuInflater);

        MenuItem searchItem = menu.findItem(R.id.main_device_list_search_action);
        if (searchItem != null) {
            // Every text change trims the query and refilters the adapter; a null query is passed
            // through as null.
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit handling to the SearchView's default behavior.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    s = s != null ? s.trim() : null;
                    if (ic2DeviceListRecyclerViewAdapter != null) {
                        ic2DeviceListRecyclerViewAdapter.filter(s);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu, so the
        // notification icon follows the latest session state.
        updatePushSettingsMenuIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_device_list_notification_action) {
            if (getActivity() == null)
                return false;

            // On a dialog result the host is told first, then the settings are stored in the
            // session's organization map, then the menu is invalidated so onPrepareOptionsMenu
            // redraws the icon; nothing happens while detached.
            Ic2PushSettingsAlertDialogHelper.show(this, (organizationId, groupId, ic2PushSettingsMap) -> {
                if (mListener != null) {
                    mListener.onFragmentDevicePushSettingsChanged(organizationId, groupId, ic2PushSettingsMap);

                    Session.getInstance().getIc2PushSettingsOrganizationMap().put(organizationId, groupId, ic2PushSettingsMap, true);

                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            return true;
        }
        // Any other menu item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void updateSummaryDetails(Ic2Group ic2Group) {
        // Each view is null-checked because this can run from an updater callback; the counts are
        // inserted into format strings from resources.
        if (deviceOnlineTextView != null)
            deviceOnlineTextView.setText(String.format(getResources().getString(R.string.group_online_fmt), ic2Group.getDeviceOnlineCount()));
        if (deviceOfflineTextView != null)
            deviceOfflineTextView.setText(String.format(getResources().getString(R.string.group_offline_fmt), ic2Group.getDeviceOfflineCount()));
        if (clientTextView != null)
            clientTextView.setText(String.format(getResources().getString(R.string.count_clients_fmt), ic2Group.getClientCount()));
    }

    /**
     * The item is visible only when push settings are enabled; the filled icon shows only when the
     * current group also has stored settings. For example, enabled with no values gives a visible
     * outline icon, and disabled hides the item.
     */
    public void updatePushSettingsMenuIcon() {
        if (menu != null) {
            final Session session = Session.getInstance();

            boolean isPushSettingsEnabled = session.isIc2PushSettingsEnabled();
            // The current group's stored settings are wrapped in a new Ic2PushSettingsMap only to
            // test whether they hold any values.
            boolean isAlertSettingsExists = new Ic2PushSettingsMap(session.getIc2PushSettingsOrganizationMap().getGroupSettings(session.getCurrentOrganizationId(), session.getCurrentGroupId())).hasValues();

            MenuItem item = menu.findItem(R.id.main_device_list_notification_action);
            if (item != null) {
                item.setVisible(isPushSettingsEnabled);
                item.setIcon(isPushSettingsEnabled && isAlertSettingsExists ? R.drawable.ic_notifications_primary_24dp : R.drawable.ic_notifications_off_outline_primary_24dp);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDeviceListFragmentInteractionListener {
        /**
         * Called when a device row is tapped in the list.
         */
        void onFragmentDeviceSelected(Ic2Device ic2Device);
        /**
         * Called with the organization, group and settings the push-settings dialog returned.
         */
        void onFragmentDevicePushSettingsChanged(String organizationId, int groupId, Ic2PushSettingsMap ic2PushSettingsMap);
    }
}
