/*
 * Shows the client list for one organization, group and optional device, refreshed by an
 * Ic2ClientListUpdater. The updater is created only when the fragment's arguments match the
 * current Session. Each matching result is stored in the Session, passed to the list adapter,
 * hides the progress bar and refreshes the client details dialog if one is open. Polling is
 * enabled between onStart and onStop and is rescheduled after filtering finishes, on error, or
 * when a result is for another target. Search filters the list, the sort action saves and applies
 * an order, and onGroupListUpdated retries creating a missing updater.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.updater.Ic2ClientListUpdater;
import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.SavedSettings;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;

public class MainClientListFragment extends Fragment {
	private static final String ARG_ORGANIZATION_ID = "organization_id";
	private static final String ARG_GROUP_ID = "group_id";
	private static final String ARG_DEVICE_ID = "device_id";

	/**
	 * The -1 defaults mean no group or device; a negative deviceId makes createUpdater accept
	 * whatever device the Session holds.
	 */
	private String organizationId = null;
	private int groupId = -1;
	private int deviceId = -1;

	private LinearLayoutManager linearLayoutManager = null;
	private Ic2ClientListRecyclerViewAdapter ic2ClientRecyclerViewAdapter = null;
	private Ic2ClientListUpdater clientListUpdater = null;
	private ProgressBar progressBar;
	/**
	 * Set in onStart and cleared in onStop, so onGroupListUpdated enables a newly created updater
	 * only while the fragment is started.
	 */
	private boolean hasStarted = false;

	/**
	 * The open details dialog, its client and its adapter; update results use these three to
	 * refresh the dialog's contents.
	 */
	private AlertDialog alertDialog = null;
	private Ic2Client alertDialogClient = null;
	private Ic2ClientDetailsRecyclerViewAdapter alertDialogRecyclerViewAdapter = null;

	/**
	 * The ids are kept in the arguments Bundle so they survive re-creation of the fragment;
	 * onCreate reads them back.
	 */
	public static MainClientListFragment newInstance(String organizationId, int groupId, int deviceId) {
		Bundle args = new Bundle();
		args.putString(ARG_ORGANIZATION_ID, organizationId);
		args.putInt(ARG_GROUP_ID, groupId);
		args.putInt(ARG_DEVICE_ID, deviceId);

		MainClientListFragment fragment = new MainClientListFragment();
		fragment.setArguments(args);
		return fragment;
    }

	/**
	 * Passes -1 as the device, so the list is not tied to a device.
	 */
	public static MainClientListFragment newInstance(String organizationId, int groupId) { return newInstance(organizationId, groupId, -1); }

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Without arguments the fields keep their defaults, and createUpdater then returns null
		// because groupId is negative.
		Bundle args = getArguments();
		if (args != null) {
			organizationId = args.getString(ARG_ORGANIZATION_ID);
			groupId = args.getInt(ARG_GROUP_ID, -1);
			deviceId = args.getInt(ARG_DEVICE_ID, -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_details_client_object_list, container, false);

		RecyclerView recyclerView = view.findViewById(R.id.details_client_recycler_view);
		progressBar = view.findViewById(R.id.details_client_progress_bar);

		// Without an activity no layout manager or adapter is set up, and findVisibleClientIDs
		// then returns null.
		if (getActivity() != null) {
			final Context context = view.getContext();
			linearLayoutManager = new LinearLayoutManager(context);
			recyclerView.setLayoutManager(linearLayoutManager);
			// The initial sort order is read from the saved settings, falling back to sorting by
			// name.
			ic2ClientRecyclerViewAdapter = new Ic2ClientListRecyclerViewAdapter(SavedSettings.getDeviceClientListSortMethod(getActivity().getApplicationContext(), Ic2ClientList.SORT_BY_NAME),
																				new Ic2ClientListRecyclerViewAdapter.Listener() {
				@Override
				public void onFilterFinished() {
					// When the adapter finishes filtering, the next poll is scheduled after the
					// updater's repeat interval.
					if (clientListUpdater != null)
						clientListUpdater.startAfterRepeatInterval();
				}

				@Override
				public void onClicked(Ic2Client item) {
					// Dismiss current dialog
					if (alertDialog != null)
						alertDialog.dismiss();

					// Kept so later update results can find this client again and push fresh data
					// into the open dialog.
					alertDialogClient = item;
					alertDialogRecyclerViewAdapter = new Ic2ClientDetailsRecyclerViewAdapter(getActivity(), item);

					// The container is passed only to get layout params; attachToRoot false keeps
					// the dialog's list out of the fragment's container.
					RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.client_details_dialog, container, false);
					recyclerView.setAdapter(alertDialogRecyclerViewAdapter);
					recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

					alertDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.client_dialog_title)
						.setView(recyclerView)
						.setNeutralButton(R.string.close, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Log.i("InControl", String.format("Client dialog %s closed", alertDialogClient));
								// A dialog replaced by a newer one leaves the newer one's fields.
								if (dialog != alertDialog) return;

								alertDialog = null;
								alertDialogClient = null;
								alertDialogRecyclerViewAdapter = null;
							}
						})
						.create();
					alertDialog.show();
					Log.i("InControl", String.format("Client dialog %s shown", alertDialogClient));
				}
			});
			recyclerView.setAdapter(ic2ClientRecyclerViewAdapter);
		}

		setHasOptionsMenu(true);

		// May be null when the Session does not yet match the arguments; onGroupListUpdated
		// retries later.
		clientListUpdater = createUpdater();

		return view;
	}

	/**
	 * Collects the ids of the rows currently on screen, deduplicated through an ArraySet, for the
	 * updater to use when an update starts. For example, first 3 and last 7 with 20 items yields
	 * the ids of items 3 to 7. It returns null when nothing is laid out, when the range does not
	 * fit the adapter, or when no row has a client.
	 */
	private ArrayList<String> findVisibleClientIDs() {
		if (linearLayoutManager != null) {
			final int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
			final int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
			final int itemCount = ic2ClientRecyclerViewAdapter.getItemCount();

			// findFirstVisibleItemPosition returns -1 on an empty layout, and a last position at
			// or past itemCount means the adapter changed after layout.
			if (firstVisiblePosition < 0 || lastVisiblePosition < firstVisiblePosition || lastVisiblePosition >= itemCount)
				return null;

			ArraySet<String> visibleIDs = new ArraySet<>();

			for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
				Ic2Client client = ic2ClientRecyclerViewAdapter.getItem(i);
				if (client != null)
					visibleIDs.add(client.getId());
			}

			if (!visibleIDs.isEmpty())
				return new ArrayList<>(visibleIDs);
		}

		return null;
	}

	/**
	 * Builds an updater only if there is a context and a profile, and the Session's organization
	 * and group equal the fragment's. The Session's device must also match unless deviceId is
	 * negative. For example, arguments ("A", 5, -1) match a Session on organization "A" with group
	 * 5 and any device; otherwise it returns null.
	 */
	public Ic2ClientListUpdater createUpdater() {
		Context context = (getActivity() != null)? getActivity().getApplicationContext() : null;
		final Session session = Session.getInstance();
		final Profile profile = ((context != null)? ProfileManager.getInstance(context).getProfile(session.getProfileId()) : null);
		final String sessionOrganizationId = session.getCurrentOrganizationId();
		final Ic2Group sessionGroup = session.getCurrentGroup();
		final int sessionDeviceId = session.getCurrentDeviceId();

		if (context != null
			&& profile != null
			&& organizationId != null && !TextUtils.isEmpty(organizationId) && TextUtils.equals(sessionOrganizationId, organizationId)
			&& groupId >= 0 && sessionGroup != null && sessionGroup.getId() == groupId
			&& (deviceId < 0 || sessionDeviceId == deviceId)) {
			return new Ic2ClientListUpdater(context, profile, organizationId, groupId, deviceId, new Ic2ClientListUpdater.Ic2ClientListUpdaterListener() {
				@Override
				public ArrayList<String> onIc2ClientUpdateStarted() { return findVisibleClientIDs(); }

				@Override
				public void onIc2ClientUpdated(String organizationID, int groupID, int deviceID, Ic2ClientList ic2ClientList) {
					// A result for another organization, group or device is dropped, and the next
					// poll is scheduled.
					if (!TextUtils.equals(organizationId, organizationID) || groupId != groupID || deviceId != deviceID) {
						clientListUpdater.startAfterRepeatInterval();
						return;
					}

					Log.i("InControl", "Updating device client list...");
					// The list is also stored in the Session before it is shown. Unlike the
					// mismatch and error paths, this path does not call startAfterRepeatInterval.
					session.setIc2ClientList(ic2ClientList);

					ic2ClientRecyclerViewAdapter.update(ic2ClientList);
					progressBar.setVisibility(View.GONE);

					if (alertDialog != null && alertDialogRecyclerViewAdapter != null) {
						// The dialog's client is looked up in the new list. If it is gone, the
						// dialog stays open with its last data and a toast reports it.
						Ic2Client client = ic2ClientList.find(alertDialogClient);

						if (client != null) {
							Log.i("InControl", String.format("Client dialog %s updated", alertDialogClient));
							alertDialogRecyclerViewAdapter.update(client);
						}
						else {
							Log.i("InControl", String.format("Client dialog %s client no longer exists", alertDialogClient));
							Toast.makeText(context, R.string.client_toast_no_longer_exists, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError() {
					Log.i("InControl", "Updating device client list failed");
					// After a failure, the next attempt is scheduled after the repeat interval.
					clientListUpdater.startAfterRepeatInterval();
				}
			});
		}
		else
			return null;
	}

	@Override
	public void onDestroyView() {
		// Marks the updater obsolete and drops it, so onStart and onGroupListUpdated will not
		// touch it.
		if (clientListUpdater != null) {
			clientListUpdater.setObsoleted();
			clientListUpdater = null;
		}

		ic2ClientRecyclerViewAdapter.cancel();

		// alertDialog is nulled here, so the dismiss listener's identity check stops it from
		// clearing anything.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		alertDialogClient = null;
		alertDialogRecyclerViewAdapter = null;

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		hasStarted = true;

		// Polling is enabled only when the adapter is not busy; otherwise the updater stays
		// disabled.
		if (!ic2ClientRecyclerViewAdapter.isBusy() && clientListUpdater != null)
			clientListUpdater.setEnabled(true);
	}

	@Override
	public void onStop() {
		hasStarted = false;

		// Polling is disabled while the fragment is stopped.
		if (clientListUpdater != null)
			clientListUpdater.setEnabled(false);

		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_device_details_client_list_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.findItem(R.id.main_device_details_client_list_search_action);
		if (item != null) {
			SearchView searchView = (SearchView) item.getActionView();
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextChange(String newText) {
					// The query is trimmed before filtering. Returning false leaves the
					// SearchView's default handling in place.
					String filterString = (newText != null)? newText.trim() : null;

					if (MainClientListFragment.this.ic2ClientRecyclerViewAdapter != null)
						MainClientListFragment.this.ic2ClientRecyclerViewAdapter.filter(filterString);

					return false;
				}

				public boolean onQueryTextSubmit(String query) { return false; }
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.main_device_details_client_list_sort_action) {
			if (getActivity() != null) {
				// items and types are parallel arrays, so the chosen index selects the sort type.
				// If the current type matches neither, the index stays -1 and no choice is
				// checked.
				final String[] items = new String[]{ getString(R.string.sort_by_name), getString(R.string.sort_by_ip) };
				final int[] types = new int[]{ Ic2ClientList.SORT_BY_NAME, Ic2ClientList.SORT_BY_IP };
				int defaultSelectedIndex = -1;

				for (int i = 0; i < items.length; i++) {
					if (ic2ClientRecyclerViewAdapter.getSortByType() == types[i]) {
						defaultSelectedIndex = i;
						break;
					}
				}

				new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(items, defaultSelectedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is saved before it is applied; the save is skipped when
							// there is no activity, but the adapter is still sorted.
							int sortByType = types[which];
							if (getActivity() != null)
								SavedSettings.setDeviceClientListSortMethod(getActivity().getApplicationContext(), sortByType);
							ic2ClientRecyclerViewAdapter.sort(sortByType);
							dialog.dismiss();
						}
					})
					.show();

				return true;
			}
			// The sort action is reported as handled even when no activity is available to show
			// the dialog.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the updater only if none exists. This covers a fragment built before the Session
	 * held the matching group: once the group list updates and the Session matches, polling starts
	 * if the fragment is started.
	 */
	void onGroupListUpdated() {
		if (clientListUpdater == null) {
			clientListUpdater = createUpdater();

			if (clientListUpdater != null && hasStarted)
				clientListUpdater.setEnabled(true);
		}
	}
}
