package com.dralenia.android.incontrol.ui;

import android.os.Handler;
import android.os.Looper;

import com.dralenia.android.incontrol.component.Ic2Event;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ic2EventLogFilterWorker operates in the background thread and call back with the filtered event list
 * eventually.
 */
class Ic2EventLogFilterWorker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor;
	private Ic2EventLogFilterWorkerListener mListener;

	interface Ic2EventLogFilterWorkerListener {
		void onFinished(Ic2EventList listToShow, ArrayList<RecyclerNotifyRecipe> outRecipeList);
	}

	/**
	 * Perform the event filtering in a background thread
	 * @param masterEventList the source list of all events, a new subset should be obtained
	 * @param dstEventList the shown list, which the recipes apply to; a copy of it becomes the output. if null, a new list is built
	 * @param eventsInserted the number of events at the start of the masterEventList that are new
	 * @param eventsAppended the number of events at the end of the masterEventList that are new
	 * @param searchString a text filter
	 * @param excludedTypeSet a type filter
	 * @param listener the callback listener if the action is not cancelled
	 */
	public Ic2EventLogFilterWorker(final Ic2EventList masterEventList,
	                               final Ic2EventList dstEventList,
	                               final int eventsInserted,
	                               final int eventsAppended,
	                               final String searchString,
	                               final HashSet<String> excludedTypeSet,
	                               Ic2EventLogFilterWorkerListener listener) {
		mListener = listener;
		executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			private boolean isCancelled() {
				return (mListener == null);
			}
			@Override
			public void run() {
				// A copy of a given dstEventList is edited, so the shown list never changes under
				// the UI, and the recipes describe those edits. With null, a fresh list is built
				// and refreshed whole at the end.
				final Ic2EventList resultEventList = new Ic2EventList();
				if (dstEventList != null) resultEventList.addAll(dstEventList);

				resultEventList.setDateRange(masterEventList);
				final ArrayList<RecyclerNotifyRecipe> recipeArrayList = new ArrayList<>();

				int appendedCount = 0;
				if (isCancelled()) return;

				// insert
				int insertPosition = 0;
				if (eventsInserted > 0) {
					for (int i=0; i<eventsInserted; i++) {
						final Ic2Event event = masterEventList.get(i);
						if (event.isFilteredIn(searchString, excludedTypeSet)) {
							resultEventList.add(insertPosition++, event);
						}
					}
					if (dstEventList != null) {
						// Recipes are (position, count, action), so this inserts insertPosition
						// rows at 0, which may be zero rows.
						recipeArrayList.add(new RecyclerNotifyRecipe(0, insertPosition, RecyclerNotifyRecipe.ADDED));
						// notify item before was shifted
						if (insertPosition < resultEventList.size()) {
							recipeArrayList.add(new RecyclerNotifyRecipe(insertPosition, 1, RecyclerNotifyRecipe.CHANGED));
						}
					}
				}

				if (isCancelled()) return;

				// index in the master list to append from
				int i = masterEventList.size() - eventsAppended;
				// Example: with 10 master events, 3 inserted and 2 appended, an existing list
				// scans 8 and 9, while a fresh list scans 3 to 9 since 0 to 2 were already added.
				if (dstEventList == null) {
					i = eventsInserted;
				} else if (eventsInserted <= 0 && eventsAppended <= 0) {
					// remove the events no longer filtered in
					while (insertPosition < resultEventList.size()) {
						final Ic2Event event = resultEventList.get(insertPosition);
						if (event.isFilteredIn(searchString, excludedTypeSet)) {
							insertPosition++;
							continue;
						}
						// Rows are rechecked only when no events are new. Each miss becomes its
						// own one-row remove recipe at its current index.
						resultEventList.remove(insertPosition);
						recipeArrayList.add(new RecyclerNotifyRecipe(insertPosition, 1, RecyclerNotifyRecipe.REMOVED));
					}
				} else {
					// New rows go after the current end, so the insert recipe starts there.
					insertPosition = resultEventList.size();
				}

				if (isCancelled()) return;

				// apply the delta list
				for (; i < masterEventList.size(); i++) {
					final Ic2Event event = masterEventList.get(i);
					if (event.isFilteredIn(searchString, excludedTypeSet)) {
						resultEventList.add(event);
						appendedCount++;
					}
				}
				if (dstEventList != null && appendedCount > 0) {
					recipeArrayList.add(new RecyclerNotifyRecipe(insertPosition, appendedCount, RecyclerNotifyRecipe.ADDED));
				}

				// type list update
				if (isCancelled()) return;

				// change eventType list
				resultEventList.setEventType(masterEventList);

				// restore type filter
				if (excludedTypeSet != null) {
					// setEventType above rebuilds the types from the master list, so excluded
					// types must be removed again.
					for (String s: excludedTypeSet) {
						resultEventList.removeEventType(s);
					}
				}

				// Marks the row just before the appended block as changed. Example: 12 rows after
				// appending 2 gives index 9. An empty list skips this.
				int lastIndex = resultEventList.size() - appendedCount - 1;
				if (lastIndex >= 0) {
					recipeArrayList.add(new RecyclerNotifyRecipe(lastIndex, 1, RecyclerNotifyRecipe.CHANGED));
				}

				// a newly built list refreshes as a whole
				if (dstEventList == null) {
					recipeArrayList.add(new RecyclerNotifyRecipe(0, 0, RecyclerNotifyRecipe.REFRESH));
				}

				if (isCancelled()) return;

				// run on UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onFinished(resultEventList, recipeArrayList);
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	void cancel() {
		executor.shutdownNow();
		mListener = null;
	}
}
