/*
 * Filters, sorts and diffs a device list on its own background thread, then hands the result to a
 * listener on the main thread. The constructor starts the work at once. cancel() clears the
 * listener, which both the task and the posted callback check, so a cancelled worker does not
 * report.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Handler;
import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ic2DeviceListFilterWorker operates in the background thread and call back with the filtered/sorted device list
 * eventually.
 */
public class Ic2DeviceListFilterWorker {
	/**
	 * Bound to the main looper, so onFinished runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor;
	private Ic2DeviceListFilterWorkerListener mListener;

	interface Ic2DeviceListFilterWorkerListener {
		void onFinished(Ic2DeviceList listToShow, ArrayList<RecyclerNotifyRecipe> outRecipeList);
	}

	public Ic2DeviceListFilterWorker(final Ic2DeviceList newList,
	                                 final Ic2DeviceList oldList,
	                                 final int orderBy,
	                                 final String searchKeyword,
	                                 final boolean hideOffline,
	                                 Ic2DeviceListFilterWorkerListener listener) {

		mListener = listener;
		// Each worker gets its own thread. The shutdown() below lets this single task finish and
		// then ends the thread.
		executor = Executors.newSingleThreadExecutor();
		executor.submit(new Runnable() {
			private boolean isCancelled() {
				return (mListener == null);
			}
			@Override
			public void run() {
				if (isCancelled()) return;

				// 1. build a dst list sharing all references
				Ic2DeviceList dstList;
				// The whole list is cloned only when there is no keyword. With a keyword, the list
				// starts empty and step 2 adds the matches in their original order. A null newList
				// yields an empty list.
				if (newList != null && searchKeyword == null) {
					dstList = (Ic2DeviceList) newList.clone();
				} else {
					dstList = new Ic2DeviceList();
				}

				if (isCancelled()) return;

				// 2. filter into the dst list
				if (newList != null && searchKeyword != null) {
					for (Ic2Device d : newList) {
						if (d.matches(searchKeyword)) {
							dstList.add(d);
						}
					}
				}

				if (isCancelled()) return;

				// 3. hide offline
				if (hideOffline) {
					dstList.removeAllOffline();
				}

				if (isCancelled()) return;

				// 4. reorder (in memory)
				dstList.sort(orderBy);

				if (isCancelled()) return;

				// 5. build recipes
				final ArrayList<RecyclerNotifyRecipe> recipeArrayList = dstList.createRecyclerRecipes(oldList);

				if (isCancelled()) return;

				// run on UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again here because cancel() may run after the post but before
						// this runnable.
						if (mListener != null) {
							mListener.onFinished(dstList, recipeArrayList);
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	/**
	 * shutdownNow interrupts the thread, but the task stops only at its next isCancelled check.
	 * Clearing mListener is what suppresses the callback.
	 */
	void cancel() {
		executor.shutdownNow();
		mListener = null;
	}
}
