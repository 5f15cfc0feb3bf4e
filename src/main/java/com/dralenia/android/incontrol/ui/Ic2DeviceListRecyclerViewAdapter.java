/*
 * Shows devices in a RecyclerView; each row has a bookmark spinner and a click target. update()
 * and filter() hand an Ic2DeviceListFilterWorker the raw list, the displayed list and the current
 * keyword. The worker's onFinished callback runs on the main thread: it refills the displayed
 * list, replays the recipes as item notifications and then tells the listener. Each new worker is
 * started only after the previous one is cancelled, so only the latest request reaches the screen.
 */
package com.dralenia.android.incontrol.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.util.ArrayList;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Ic2Device}.
 */
public class Ic2DeviceListRecyclerViewAdapter extends RecyclerView.Adapter<Ic2DeviceListRecyclerViewAdapter.ViewHolder>
		implements Ic2DeviceListFilterWorker.Ic2DeviceListFilterWorkerListener {
	private static final String tag = "InControl";

	interface Listener {
		void onDeviceSelected(Ic2Device d);
		void onBookmarkSelected(Ic2Device d, Ic2Device.Bookmark bookmark);
		void onFilterFinished();
	}

	/**
	 * Only this latest worker can report. It is cleared when it finishes or is cancelled.
	 */
	private Ic2DeviceListFilterWorker filterWorker = null;
	/**
	 * The list the rows are bound to. It stays the same object and is refilled in place by
	 * onFinished; it is also passed to each worker as the old list.
	 */
	private final Ic2DeviceList sortedDeviceList;
	private Ic2DeviceList rawDeviceList;
	/**
	 * Null means no search. Kept so that update() reapplies the current search to each new device
	 * list.
	 */
	private String filterKeyword = null;

	private final String clientTextFormat;
	private final int upColor;
	private final int offlineColor;
	private final Listener listener;

	/**
	 * Reads the client text format and the online and offline colours once, from the fragment's
	 * resources.
	 */
	Ic2DeviceListRecyclerViewAdapter(Fragment f, Listener listener) {
		final Resources r = f.getResources();
		this.listener = listener;

		clientTextFormat = r.getString(R.string.group_client_fmt);
		upColor = r.getColor(R.color.colorTextOnline);
		offlineColor = r.getColor(R.color.colorTextOffline);

		rawDeviceList = null;
		sortedDeviceList = new Ic2DeviceList();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.device_list_object, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {
		final Ic2Device ic2Device = sortedDeviceList.get(position);
		holder.mDeviceNameView.setText(ic2Device.getName());
		holder.mDeviceModelView.setText(ic2Device.getProductName());
		holder.mDeviceStatusView.setText(ic2Device.isUp()?R.string.online:R.string.offline);
		holder.mDeviceStatusView.setTextColor(ic2Device.isUp()?upColor:offlineColor);
		// Locale.ENGLISH keeps the count's digits the same whatever the device locale.
		holder.mDeviceClientView.setText(String.format(
				Locale.ENGLISH,
				clientTextFormat,
				ic2Device.getClientCount()
		));

		// Each bind creates a new bookmark adapter and new listeners, replacing those set for the
		// row's previous device.
		final Ic2DeviceBookmarkAdapter bookmarkAdapter = new Ic2DeviceBookmarkAdapter(Ic2Device.Bookmark.values());
		holder.mDeviceBookmarkSpinner.setAdapter(bookmarkAdapter);
		holder.mDeviceBookmarkSpinner.setSelection(bookmarkAdapter.getPosition(ic2Device.getBookmark()));
		holder.mDeviceBookmarkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Ic2Device.Bookmark b = bookmarkAdapter.getItem(position);
				// The spinner also reports its initial selection, and a reused row that of its new
				// device. Comparing with the bookmark that the device shown in the row has now keeps
				// either from being sent as a change.
				int row = holder.getBindingAdapterPosition();
				if (row != RecyclerView.NO_POSITION && b != sortedDeviceList.get(row).getBookmark()) {
					listener.onBookmarkSelected(sortedDeviceList.get(row), b);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The click handler holds the device bound here, not whatever later occupies this
		// position.
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeviceSelected(ic2Device);
			}
		});
	}

	@Override
	public int getItemCount() {
		return sortedDeviceList.size();
	}

	void update(Ic2DeviceList newDeviceList) {
		cancel();
		rawDeviceList = newDeviceList;
		// A null or empty list is cleared at once, without a worker, and the listener is told
		// straight away.
		if (rawDeviceList == null || rawDeviceList.isEmpty()) {
			sortedDeviceList.clear();
			notifyDataSetChanged();
			listener.onFilterFinished();
		} else {
			// Sorted by name, with offline devices shown. The displayed list is passed as the old list, so
			// the recipes describe the change from what is on screen.
			filterWorker = new Ic2DeviceListFilterWorker(rawDeviceList, sortedDeviceList,Ic2DeviceList.SORT_BY_NAME,filterKeyword,false,this);
		}
	}

	void filter(String newFilterKeyword) {
		// TextUtils.equals treats two nulls as equal, so repeating the same keyword, or clearing
		// an already empty one, starts no worker.
		if (!TextUtils.equals(filterKeyword, newFilterKeyword)) {
			filterKeyword = newFilterKeyword;
			if (filterWorker != null) {
				filterWorker.cancel();
			}
			// rawDeviceList may still be null here; the worker then produces an empty list.
			filterWorker = new Ic2DeviceListFilterWorker(rawDeviceList, sortedDeviceList,Ic2DeviceList.SORT_BY_NAME,filterKeyword,false,this);
		}
	}

	@Override
	public void onFinished(Ic2DeviceList listToShow, ArrayList<RecyclerNotifyRecipe> outRecipeList) {
		// Replaced before the notify calls, since the adapter's data must already match what the
		// notifications describe.
		sortedDeviceList.set(listToShow);
		Log.v(tag, "Updating device list fragment...");
		for (RecyclerNotifyRecipe r: outRecipeList) {
			// A cleared range or a refresh redraws everything. Any other action is ignored.
			if (r.action == RecyclerNotifyRecipe.REMOVED) {
				Log.v(tag, "Updating device list fragment... removing "+r.itemCount+" at "+r.position);
				notifyItemRangeRemoved(r.position, r.itemCount);
			} else if (r.action == RecyclerNotifyRecipe.ADDED) {
				Log.v(tag, "Updating device list fragment... adding "+r.itemCount+" at "+r.position);
				notifyItemRangeInserted(r.position, r.itemCount);
			} else if (r.action == RecyclerNotifyRecipe.CHANGED) {
				Log.v(tag, "Updating device list fragment... changing "+r.position);
				notifyItemChanged(r.position);
			} else if ((r.action == RecyclerNotifyRecipe.CLEARED)
				|| (r.action == RecyclerNotifyRecipe.REFRESH)) {
				Log.v(tag, "Updating device list fragment... updated");
				notifyDataSetChanged();
			}
		}
		// Cleared so that a later cancel() does not act on a worker that has already finished.
		filterWorker = null;
		listener.onFilterFinished();
	}

	/**
	 * Stops the running worker, if any, so its result is never applied. update() calls this before
	 * taking a new list.
	 */
	void cancel() {
		if (filterWorker != null) {
			filterWorker.cancel();
			filterWorker = null;
		}
	}

	/**
	 * Holds the views of one device_list_object row, looked up once when the holder is created.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final View mView;
		final TextView mDeviceNameView;
		final TextView mDeviceModelView;
		final TextView mDeviceStatusView;
		final TextView mDeviceClientView;
		final AppCompatSpinner mDeviceBookmarkSpinner;

		ViewHolder(View view) {
			super(view);
			mView = view;
			mDeviceNameView = view.findViewById(R.id.device_name);
			mDeviceModelView = view.findViewById(R.id.device_model);
			mDeviceStatusView = view.findViewById(R.id.device_status);
			mDeviceClientView = view.findViewById(R.id.device_client);
			mDeviceBookmarkSpinner = view.findViewById(R.id.device_bookmark);
		}

		@Override
		public String toString() {
			// Appends the model text to the default description, for logging.
			return super.toString() + " '" + mDeviceModelView.getText() + "'";
		}
	}
}
