/*
 * Shows a paged, filterable list of device or reader events for one organization and group, and
 * optionally one device. newInstance packs the target into arguments, onCreate unpacks them, and
 * onCreateView builds the swipe-refresh list and its adapter, then creates an Ic2EventListUpdater,
 * but only if the session's current organization and group match those arguments. The updater's
 * listener passes reset, prepend and append results into the adapter. Scrolling to the last row,
 * or a list too short to fill the screen, requests older events. onStart and onStop enable and
 * disable the updater, onDestroyView obsoletes it, and onGroupListUpdated retries its creation
 * later.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.communication.updater.Ic2EventListUpdater;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class MainEventLogFragment extends Fragment {

	private static final String ARG_ORGANIZATION_ID = "organization_id";
	private static final String ARG_GROUP_ID = "group_id";
	private static final String ARG_DEVICE_ID = "device_id";
	private static final String ARG_TYPE_ID = "type_id";

	/**
	 * -1 marks "none" for both ids, and null marks no organization; createEventListUpdater
	 * requires a non-empty organization and groupId >= 0, and uses a device list only for deviceId
	 * >= 0.
	 */
	private String organizationId = null;
	private int groupId = -1;
	private int deviceId = -1;
	private CommandManager.EventType type = CommandManager.EventType.Device;

	private LinearLayoutManager linearLayoutManager = null;
	private Ic2EventLogRecyclerViewAdapter ic2EventLogRecyclerViewAdapter;
	private AlertDialog filterDialog = null;
	/**
	 * These two are kept parallel: entry i of filterTypeStringArray is the label for type i of the
	 * sorted filterTypeList, and the array is rewritten in place while the dialog shows it.
	 */
	private ArrayList<String> filterTypeList = null;
	private String[] filterTypeStringArray = null;

	private Ic2EventListUpdater eventListUpdater = null;
	private Ic2EventListUpdater.Listener eventListUpdaterListener;
	/**
	 * True only between onStart and onStop, so an updater created late in onGroupListUpdated is
	 * enabled only while the fragment is started.
	 */
	private boolean hasStarted = false;

	public MainEventLogFragment() {
	}

	/**
	 * The event type travels as its ordinal; onCreate turns it back into an enum.
	 */
	public static MainEventLogFragment newInstance(String organizationId, int groupId, int deviceId, CommandManager.EventType type) {
		Bundle args = new Bundle();
		args.putString(ARG_ORGANIZATION_ID, organizationId);
		args.putInt(ARG_GROUP_ID, groupId);
		args.putInt(ARG_DEVICE_ID, deviceId);
		args.putInt(ARG_TYPE_ID, type.ordinal());

		MainEventLogFragment fragment = new MainEventLogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Passes deviceId -1, which makes the fragment show the group-wide list.
	 */
	public static MainEventLogFragment newInstance(String organizationId, int groupId, CommandManager.EventType type) {
		return newInstance(organizationId, groupId, -1, type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.organizationId = args.getString(ARG_ORGANIZATION_ID);
			this.groupId = args.getInt(ARG_GROUP_ID, -1);
			this.deviceId = args.getInt(ARG_DEVICE_ID, -1);
			// Only the Reader ordinal maps to Reader; any other stored value, including the -1
			// default for a missing key, becomes Device.
			this.type = args.getInt(ARG_TYPE_ID, -1) == CommandManager.EventType.Reader.ordinal() ? CommandManager.EventType.Reader : CommandManager.EventType.Device;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.device_details_eventlog_object_list, container, false);

		final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.main_event_log_swipe_refresh_layout);
		// The spinner shows from the start and is cleared only in onFilterFinished, after the
		// adapter has processed its first list.
		swipeRefreshLayout.setRefreshing(true);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// While no updater exists, a pull-to-refresh requests nothing.
				if (eventListUpdater != null)
					eventListUpdater.fetchLatestEvents();
			}
		});

		// Set the adapter
		RecyclerView recyclerView = view.findViewById(R.id.main_event_log_recycler_view);
		final Context context = view.getContext();
		linearLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linearLayoutManager);

		Ic2EventLogRecyclerViewAdapter.Listener ic2EventLogRecyclerViewAdapterListener = new Ic2EventLogRecyclerViewAdapter.Listener() {
			// Holds state between the two callbacks: whether the list was at the very top before
			// filtering, so newly prepended events stay in view instead of pushing the top away.
			boolean scrollToTop = false;

			@Override
			public void beforeFilterFinished() {
				// Position 0 is reported only when the first row is fully visible, so a partly
				// scrolled list does not snap back.
				scrollToTop = linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
			}

			@Override
			public void onFilterFinished() {
				swipeRefreshLayout.setRefreshing(false);
				if (scrollToTop)
					linearLayoutManager.scrollToPosition(0);
				// in case the items do not fill the container
				if (eventListUpdater != null &&
						!eventListUpdater.isEndOfData() && isLastEventItemVisible()) {
					// A list whose last row is already visible produces no scroll events, so older
					// events are requested here instead.
					eventListUpdater.fetchOldEvents();
				}
			}
		};
		// Reader events get their own adapter; every other type uses the device adapter.
		switch (type) {
			case Reader:
				ic2EventLogRecyclerViewAdapter = new Ic2ReaderEventLogRecyclerViewAdapter(ic2EventLogRecyclerViewAdapterListener);
				break;
			default:
				ic2EventLogRecyclerViewAdapter = new Ic2DevEventLogRecyclerViewAdapter(ic2EventLogRecyclerViewAdapterListener);
				break;
		}
		recyclerView.setAdapter(ic2EventLogRecyclerViewAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (isLastEventItemVisible() &&
						eventListUpdater != null &&
						!eventListUpdater.isEndOfData()) {
					eventListUpdater.fetchOldEvents();
				}
			}
		});

		// The listener must exist before createEventListUpdater runs because it is passed to the
		// updater's constructor; onGroupListUpdated also reads it as a sign that the view still
		// exists.
		eventListUpdaterListener = new Ic2EventListUpdater.Listener() {
			@Override
			public void onIc2EventListUpdaterConnected(Ic2EventList ic2EventList, boolean isEndOfData) {
				// re-setup the master list
				ic2EventLogRecyclerViewAdapter.reset(ic2EventList, isEndOfData);
			}

			@Override
			public void onIc2EventListUpdaterPrependedEvents(String organizationId, int groupId, int deviceId, Ic2EventList ic2EventList, int addedCount) {
				Log.i("InControl", String.format("Retrieved %d new events (total %d) for %s/%d/%d", addedCount, ic2EventList.size(), organizationId, groupId, deviceId));
				// prepend only new items
				ic2EventLogRecyclerViewAdapter.insert(ic2EventList, addedCount);
				updateFilterDialog();
			}

			@Override
			public void onIc2EventListUpdaterAppendedEvents(String organizationId, int groupId, int deviceId, Ic2EventList fullItemList, Ic2EventList addedItemList, boolean isEndOfData) {
				Log.i("InControl", String.format("Retrieved %d old events for %s/%d/%d", fullItemList.size(), organizationId, groupId, deviceId));
				// append only old items
				ic2EventLogRecyclerViewAdapter.append(fullItemList, addedItemList.size(), isEndOfData);
				updateFilterDialog();
			}

			@Override
			public void onIc2EventListUpdaterFetchNewEventsFailed(String organizationId, int groupId, int deviceId) {
				Log.i("InControl", String.format("Fetching new event list for %s/%d/%d failed", organizationId, groupId, deviceId));
				ic2EventLogRecyclerViewAdapter.insertFailed();
			}

			@Override
			public void onIc2EventListUpdaterFetchOldEventsFailed(String organizationId, int groupId, int deviceId) {
				Log.i("InControl", String.format("Fetching old event list for %s/%d/%d failed", organizationId, groupId, deviceId));
				ic2EventLogRecyclerViewAdapter.appendFailed();
			}
		};

		eventListUpdater = createEventListUpdater();

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Returns null when there is no activity, the organization is empty, groupId is negative, no
	 * profile is found, or the session's current organization or group differs from this
	 * fragment's arguments. The device-specific list is chosen only when deviceId >= 0 and equals
	 * the session's current device. For example, with deviceId 5 while the session's current
	 * device is 7, the group list is used.
	 */
	private Ic2EventListUpdater createEventListUpdater() {
		Context context = null;
		if (getActivity() != null)
			context = getActivity().getApplicationContext();

		if (context != null &&
				!TextUtils.isEmpty(organizationId) &&
				groupId >= 0) {
			Session session = Session.getInstance();
			ProfileManager profileManager = ProfileManager.getInstance(context);
			Profile profile = profileManager.getProfile(session.getProfileId());
			String sessionOrganizationId = session.getCurrentOrganizationId();
			Ic2Group group = session.getCurrentGroup();
			int sessionDeviceId = session.getCurrentDeviceId();
			if (profile != null &&
					TextUtils.equals(sessionOrganizationId, organizationId) &&
					group != null && group.getId() == groupId) {
				Ic2EventList ic2EventList = null;
				boolean isDeviceSelected = deviceId >= 0 && sessionDeviceId == deviceId;
				switch (type) {
					case Reader: {
						if (isDeviceSelected)
							ic2EventList = session.getIc2CurrentDeviceReaderEventList();
						else
							ic2EventList = session.getIc2CurrentGroupReaderEventList();
						break;
					}
					default: {
						if (isDeviceSelected)
							ic2EventList = session.getIc2CurrentDeviceEventList();
						else
							ic2EventList = session.getIc2CurrentGroupEventList();
						break;
					}
				}
				// The group's timezone is handed to the updater along with the selected list.
				return new Ic2EventListUpdater(type, ic2EventList, context, profile, organizationId, groupId, deviceId, group.getTimezone(), eventListUpdaterListener);
			}
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		// Teardown runs in this order: close the dialog, obsolete the updater, drop the listener
		// so onGroupListUpdated cannot create a new updater, then cancel the adapter's pending
		// work.
		if (filterDialog != null) {
			filterDialog.dismiss();
			filterDialog = null;
		}
		if (eventListUpdater != null) {
			eventListUpdater.setObsoleted();
			eventListUpdater = null;
		}
		eventListUpdaterListener = null;
		ic2EventLogRecyclerViewAdapter.cancel();
		setHasOptionsMenu(false);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recorded before enabling so onGroupListUpdated can tell whether a newly created updater
		// should start at once.
		hasStarted = true;
		if (eventListUpdater != null) {
			eventListUpdater.setEnabled(true);
		}
	}

	@Override
	public void onStop() {
		// Cleared before disabling, which mirrors onStart.
		hasStarted = false;
		if (eventListUpdater != null) {
			eventListUpdater.setEnabled(false);
		}
		super.onStop();
	}

	/**
	 * Does nothing unless the dialog is open and at least one label text changed; the adapter is
	 * then told to redraw from the rewritten array.
	 */
	private void updateFilterDialog() {
		if (filterDialog != null &&
				updateFilterTypeStringArray()) {
			ListView listView = filterDialog.getListView();
			((ArrayAdapter<String>) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds each label from the format string, the type name and the adapter's count for that
	 * type in the master list, and returns true if any label differed. Once one label differs,
	 * every later label is rewritten as well. Only types captured when the dialog opened are
	 * covered; types that arrive afterwards get no entry until the dialog is reopened.
	 */
	private boolean updateFilterTypeStringArray() {
		boolean changed = false;
		if (filterTypeList != null && filterTypeStringArray != null) {
			String item;
			for (int i = 0; i < filterTypeList.size(); i++) {
				item = filterTypeList.get(i);
				String formattedString = String.format(Locale.getDefault(), getString(R.string.event_filter_dialog_type_fmt), item, ic2EventLogRecyclerViewAdapter.getMasterEventTypeCount(item));
				if (changed || !TextUtils.equals(formattedString, filterTypeStringArray[i])) {
					changed = true;
					filterTypeStringArray[i] = formattedString;
				}
			}
		}
		return changed;
	}

	private void showFilterDialog() {
		// Any open dialog is replaced, so the labels and checks are rebuilt from the adapter's
		// current type sets.
		if (filterDialog != null) {
			filterDialog.dismiss();
			filterDialog = null;
		}
		Set<String> masterTypeSet = ic2EventLogRecyclerViewAdapter.getMasterEventTypes();
		// No dialog appears when the master list has no event types yet.
		if (getActivity() != null && !masterTypeSet.isEmpty()) {
			filterTypeList = new ArrayList<>(masterTypeSet);
			// Sorting gives the dialog rows a stable order, which the index-based click handler
			// depends on.
			Collections.sort(filterTypeList);

			filterTypeStringArray = new String[filterTypeList.size()];
			updateFilterTypeStringArray();
			Set<String> filterTypeSet = ic2EventLogRecyclerViewAdapter.getFilteredEventTypes();
			boolean[] filterTypeChecked = new boolean[filterTypeList.size()];
			for (int i = 0; i < filterTypeList.size(); i++) {
				// A row starts checked when its type is in the adapter's current filter set.
				filterTypeChecked[i] = filterTypeSet.contains(filterTypeList.get(i));
			}

			filterDialog = new AlertDialog.Builder(getActivity())
					.setMultiChoiceItems(filterTypeStringArray, filterTypeChecked, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Guards the index before it is mapped back to a type name in the
							// sorted list.
							if (which >= 0 && which < filterTypeList.size()) {
								String item = filterTypeList.get(which);
								if (isChecked) {
									ic2EventLogRecyclerViewAdapter.filterIn(item);
								} else {
									ic2EventLogRecyclerViewAdapter.filterOut(item);
								}
							}
						}
					})
					.setNeutralButton(R.string.event_filter_dialog_action_neutral, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clearing the reference stops updateFilterDialog from touching a
							// closed dialog.
							filterDialog = null;
						}
					})
					.create();
			filterDialog.show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.main_device_details_eventlog_menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.main_device_details_event_log_filter_action) {
			showFilterDialog();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Package-private hook for callers that learn the group list changed.
	 */
	void onGroupListUpdated() {
		// create the updater if it could not be created while the view was set up
		if (eventListUpdater == null && eventListUpdaterListener != null) {
			eventListUpdater = createEventListUpdater();
			// Enables the new updater only when the fragment is already started; otherwise onStart
			// enables it.
			if (eventListUpdater != null && hasStarted) {
				eventListUpdater.setEnabled(true);
			}
		}
	}

	/**
	 * Returns true only when the last visible position is the adapter's final index; for example,
	 * with 20 items a last visible position of 19 gives true. A negative position, such as when
	 * nothing is laid out, gives false.
	 */
	private boolean isLastEventItemVisible() {
		boolean ret = false;
		if (linearLayoutManager != null) {
			int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
			if (lastVisibleItemPosition >= 0) {
				ret = lastVisibleItemPosition == (ic2EventLogRecyclerViewAdapter.getItemCount() - 1);
			}
		}
		return ret;
	}
}
