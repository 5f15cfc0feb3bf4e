/*
 * Hosts a group's tabs in a ViewPager2: a device list, a device event log, an optional reader
 * event log and a client list. Tabs are set only once the group's features are known, either from
 * the Session or after an Ic2FeaturesUpdater stores them there and calls updateTabs. Until then a
 * loading layout is shown. The updater is enabled on start, disabled on stop and obsoleted when
 * the view is destroyed.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.communication.updater.Ic2FeaturesUpdater;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;

public class MainGroupDetailsFragment extends Fragment {

	private RelativeLayout loadingLayout;
	private Ic2FeaturesUpdater featuresUpdater = null;
	private DeviceListFragmentStateAdapter fragmentStateAdapter;

	/**
	 * Each tab is identified by its title string resource id, which picks both the tab text and
	 * the fragment that is built.
	 */
	static class DeviceListFragmentStateAdapter extends FragmentStateAdapter {
		/**
		 * Stays null until setTabs, so the adapter reports zero pages.
		 */
		private ArrayList<Integer> tabTitleResIDArrayList = null;

		public DeviceListFragmentStateAdapter(Fragment fragment) {
			super(fragment);
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// Each page fragment is built from the session's current organization and group at the
			// moment it is created.
			Session session = Session.getInstance();
			String organizationId = session.getCurrentOrganizationId();
			int groupId = session.getCurrentGroupId();
			int tabTitleResId = tabTitleResIDArrayList.get(position);
			if (tabTitleResId == R.string.tab_event_log_list) {
				return MainEventLogFragment.newInstance(organizationId, groupId,
						CommandManager.EventType.Device);
			}
			if (tabTitleResId == R.string.tab_reader_log_list) {
				return MainEventLogFragment.newInstance(organizationId, groupId,
						CommandManager.EventType.Reader);
			}
			if (tabTitleResId == R.string.tab_client_list) {
				return MainClientListFragment.newInstance(organizationId, groupId);
			}
			// Every id not matched above, which in updateTabs is only R.string.device, yields the
			// device list.
			return MainGroupDeviceListFragment.newInstance();
		}

		@Override
		public int getItemCount() {
			return tabTitleResIDArrayList != null ? tabTitleResIDArrayList.size() : 0;
		}

		int getTabTitleResId(int position) {
			// Returns 0, meaning no text, before any tabs are set.
			return tabTitleResIDArrayList != null ? tabTitleResIDArrayList.get(position) : 0;
		}

		void setTabs(ArrayList<Integer> tabTitleResIDArrayList) {
			// Only the first call takes effect, so the tab set stays fixed for the adapter's
			// lifetime; the insert notification tells the pager about every new page at once.
			if (this.tabTitleResIDArrayList == null) {
				this.tabTitleResIDArrayList = tabTitleResIDArrayList;
				notifyItemRangeInserted(0, tabTitleResIDArrayList.size());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		// Without an activity, no view is created.
		if (activity == null)
			return null;

		View rootView = inflater.inflate(R.layout.group_details, container, false);

		loadingLayout = rootView.findViewById(R.id.loadingLayout);

		fragmentStateAdapter = new DeviceListFragmentStateAdapter(this);

		ViewPager2 viewPager2 = rootView.findViewById(R.id.group_details_view_pager2);
		TabLayout tabLayout = rootView.findViewById(R.id.group_deatils_tab_layout);

		viewPager2.setAdapter(fragmentStateAdapter);

		// The mediator asks for each tab's title by position and keeps the tabs in step with pager
		// swipes.
		new TabLayoutMediator(tabLayout, viewPager2,
				new TabLayoutMediator.TabConfigurationStrategy() {
					@Override
					public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
						tab.setText(fragmentStateAdapter.getTabTitleResId(position));
					}
				}
		).attach();

		final Session session = Session.getInstance();
		// With features already cached, tabs appear at once; otherwise the loading layout stays
		// until features arrive.
		if (session.hasIc2CurrentGroupFeatures()) {
			updateTabs();
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		Context context = activity.getApplicationContext();
		Profile profile = null;
		if (context != null) {
			ProfileManager profileManager = ProfileManager.getInstance(context);
			profile = profileManager.getProfile(session.getProfileId());
		}
		String organizationId = session.getCurrentOrganizationId();
		int groupId = session.getCurrentGroupId();

		// Without a profile or an organization, no updater is made, and tabs can come only from
		// features already in the session.
		if (profile != null && organizationId != null) {
			featuresUpdater = new Ic2FeaturesUpdater(context, profile, organizationId, groupId, -1,
					new Ic2FeaturesUpdater.Ic2FeaturesUpdaterListener() {
						@Override
						public boolean onIc2FeaturesUpdated(ArrayList<Ic2Device.Feature> featureArrayList) {
							Log.i("InControl", "Received group features");
							// The features are stored before updateTabs runs, so its card-reading
							// check sees the new list.
							session.setIc2CurrentGroupFeatureList(featureArrayList);
							updateTabs();
							return false;
						}

						@Override
						public void onError() {
							Log.i("InControl", "Group features request failed");
						}
					});
		}

		return rootView;
	}

	private void updateTabs() {
		loadingLayout.setVisibility(View.GONE);
		// Builds tabs only once, in the order device, event log, reader log (when card reading is
		// supported), client list; later feature updates only hide the loading layout.
		if (fragmentStateAdapter.getItemCount() == 0) {
			ArrayList<Integer> tabTitleStringIDs = new ArrayList<>();
			tabTitleStringIDs.add(R.string.device);
			tabTitleStringIDs.add(R.string.tab_event_log_list);
			if (Session.getInstance().isCurrentGroupCardReadingSupported()) {
				tabTitleStringIDs.add(R.string.tab_reader_log_list);
			}
			tabTitleStringIDs.add(R.string.tab_client_list);
			fragmentStateAdapter.setTabs(tabTitleStringIDs);
		}
	}

	@Override
	public void onDestroyView() {
		// Marks the updater obsolete and drops it, so a later onStart for a new view does not
		// re-enable it.
		if (featuresUpdater != null) {
			featuresUpdater.setObsoleted();
			featuresUpdater = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests run only while the fragment is started.
		if (featuresUpdater != null)
			featuresUpdater.setEnabled(true);
	}

	@Override
	public void onStop() {
		if (featuresUpdater != null)
			featuresUpdater.setEnabled(false);
		super.onStop();
	}
}
