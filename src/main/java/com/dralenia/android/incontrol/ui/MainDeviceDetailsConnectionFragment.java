/*
 * Shows the current device's WAN and LAN interfaces in two cards, filled from the Session in
 * onStart and from onDeviceDetailsUpdated afterwards. Each card holds its own RecyclerView with
 * dividers and nested scrolling turned off. The WAN card has a button that shows or hides hidden
 * interfaces; the button is visible only when the WAN adapter reports hidden items after an
 * update. A card is hidden when its map is empty, and the progress bar shows only while both maps
 * are empty.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2LanInterface;
import com.dralenia.android.incontrol.component.Ic2WanInterface;
import com.dralenia.android.incontrol.component.Session;

public class MainDeviceDetailsConnectionFragment extends Fragment {
	private ProgressBar progressBar;
	private CardView wanCardView;
	private CardView lanCardView;
	private Button wanToggleDisabledButton;

	private Ic2DeviceWanRecyclerViewAdapter wanRecyclerViewAdapter;
	private Ic2DeviceLanRecyclerViewAdapter lanRecyclerViewAdapter;

	public static MainDeviceDetailsConnectionFragment newInstance() { return new MainDeviceDetailsConnectionFragment(); }

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
	}

	/**
	 * Sets up one interface list with a vertical linear layout and matching dividers. Nested
	 * scrolling is disabled on the list.
	 */
	private RecyclerView initializeRecyclerView(View view, int id) {
		final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext()) {
			@Override
			public void setAutoMeasureEnabled(boolean autoMeasureEnabled) {
				super.setAutoMeasureEnabled(autoMeasureEnabled);
			}
		};
		RecyclerView recyclerView = view.findViewById(id);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
		recyclerView.setNestedScrollingEnabled(false);
		return recyclerView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_details_connection, container, false);

		progressBar = view.findViewById(R.id.mainDeviceConnectionProgressBar);
		wanCardView = view.findViewById(R.id.mainDeviceConnectionWanCardView);
		lanCardView = view.findViewById(R.id.mainDeviceConnectionLanCardView);

		wanRecyclerViewAdapter = new Ic2DeviceWanRecyclerViewAdapter();

		RecyclerView recyclerView = initializeRecyclerView(view, R.id.mainDeviceConnectionWanRecyclerView);
		recyclerView.setAdapter(wanRecyclerViewAdapter);

		wanToggleDisabledButton = view.findViewById(R.id.mainDeviceConnectionWanToggleDisabledButton);
		wanToggleDisabledButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the adapter's show-hidden state. The label then names the next action, so
				// it reads "hide" while hidden items are shown.
				boolean showDisabled = !wanRecyclerViewAdapter.isShowHidden();
				int textId = (showDisabled)? R.string.hide_hidden : R.string.show_hidden;
				wanRecyclerViewAdapter.update(showDisabled);
				wanToggleDisabledButton.setText(textId);
			}
		});

		lanRecyclerViewAdapter = new Ic2DeviceLanRecyclerViewAdapter();
		recyclerView = initializeRecyclerView(view, R.id.mainDeviceConnectionLanRecyclerView);
		recyclerView.setAdapter(lanRecyclerViewAdapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Session session = Session.getInstance();
		// Refills both lists from the Session each time the fragment starts, so data stored there
		// while the fragment was stopped appears.
		updateNetworkLists(session.getIc2WanInterfaceArrayMap(), session.getIc2LanInterfaceArrayMap());
	}

	public void onDeviceDetailsUpdated(Ic2Device ic2Device, ArrayMap<Integer, Ic2WanInterface> ic2WanInterfaceArrayMap, ArrayMap<Integer, Ic2LanInterface> ic2LanInterfaceArrayMap) {
		updateNetworkLists(ic2WanInterfaceArrayMap, ic2LanInterfaceArrayMap);
	}

	public void onDeviceDetailsUpdateError() {
	}

	/**
	 * Example: an empty WAN map and a LAN map with two entries hide the WAN card, show the LAN
	 * card and hide the progress bar. With both maps empty, both cards are hidden and the progress
	 * bar shows.
	 */
	private void updateNetworkLists(ArrayMap<Integer, Ic2WanInterface> ic2WanInterfaceArrayMap, ArrayMap<Integer, Ic2LanInterface> ic2LanInterfaceArrayMap) {
		wanRecyclerViewAdapter.update(ic2WanInterfaceArrayMap);
		// Checked after the adapter update so the button's visibility reflects the new data.
		wanToggleDisabledButton.setVisibility((wanRecyclerViewAdapter.hasHiddenItems())? View.VISIBLE : View.GONE);
		final boolean showWanInterfaces = ic2WanInterfaceArrayMap.size() > 0;
		wanCardView.setVisibility((showWanInterfaces)? View.VISIBLE : View.GONE);

		final boolean showLanInterfaces = ic2LanInterfaceArrayMap.size() > 0;
		// The LAN adapter also takes a string resource for the interface label.
		lanRecyclerViewAdapter.update(R.string.lan_interface, ic2LanInterfaceArrayMap);
		lanCardView.setVisibility((showLanInterfaces)? View.VISIBLE : View.GONE);

		progressBar.setVisibility((showWanInterfaces || showLanInterfaces)? View.GONE : View.VISIBLE);
	}
}
