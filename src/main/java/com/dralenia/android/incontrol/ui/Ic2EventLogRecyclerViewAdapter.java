/*
 * Keeps a master list of log events and a shown, filtered copy. Each change, whether new data, a
 * type filtered out or a type shown again, cancels any running Ic2EventLogFilterWorker and starts
 * a new one with this adapter as its listener. The worker's result arrives in onFinished, which
 * swaps in the filtered list, replays the worker's notify recipes on the RecyclerView and clears
 * filterWorker. So a non-null filterWorker means a result is still pending. When the placeholder
 * flag is set, one extra row is counted after the last event, and subclasses bind rows through the
 * divider, time and placeholder helpers.
 */
package com.dralenia.android.incontrol.ui;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.component.DateHelper;
import com.dralenia.android.incontrol.component.Ic2Event;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

abstract class Ic2EventLogRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements Ic2EventLogFilterWorker.Ic2EventLogFilterWorkerListener
{
    private static final String tag = "InControl";

    private boolean USE_IMAGINARY_LOADER_PLACEHOLDER_ITEM = true;
    /**
     * Row position of the extra trailing row, or -1 when none is shown; onFinished sets it to the
     * filtered list size.
     */
    protected int placeHolderItemIndex;

    private Listener listener;

    private Ic2EventList masterIc2EventList;
    protected Ic2EventList filteredIc2EventList;

    /**
     * Event types hidden from the shown list; reset keeps it, so a new data set is filtered the
     * same way.
     */
    private final HashSet<String> filteredOutTypeSet;

    protected DateFormat shortTimeFormat;
    protected DateFormat shortDateFormat;

    /**
     * Becomes false once a caller reports there are no older events; only reset can set it back to
     * true.
     */
    protected boolean hasMoreOldEvents;

    /**
     * Worker whose result is pending, or null when the shown list is up to date.
     */
    private Ic2EventLogFilterWorker filterWorker = null;

    Ic2EventLogRecyclerViewAdapter(Listener listener) {
        super();
        placeHolderItemIndex = -1;
        this.listener = listener;
        masterIc2EventList = new Ic2EventList();
        filteredIc2EventList = new Ic2EventList();
        filteredOutTypeSet = new HashSet<>();
        shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        hasMoreOldEvents = true;
    }

    @Override
    public int getItemCount() {
        // Example: 20 filtered events with the placeholder at index 20 give 21 rows. Before the
        // first result the index is -1 and the count is just the list size.
        int placeHolderItemCount = USE_IMAGINARY_LOADER_PLACEHOLDER_ITEM && placeHolderItemIndex >= 0 ? 1 : 0;
        return placeHolderItemCount + filteredIc2EventList.size();
    }

    /**
     * Position 0 always gets a divider, and a later event gets one when its day differs from the
     * previous event's day. Positions at or past the list size, such as the placeholder, get none.
     */
    boolean isDividerNeeded(int position) {
        if (position == 0) {
            return true;
        } else if (position > 0 && position < filteredIc2EventList.size()) {
            Ic2Event currentItem = filteredIc2EventList.get(position);
            Ic2Event previousItem = filteredIc2EventList.get(position -1);

            return previousItem == null || !DateHelper.isDayEquals(previousItem.getDate(), currentItem.getDate());
        }

        return false;
    }

    boolean isPlaceHolder(int position) {
        return position == placeHolderItemIndex;
    }

    /**
     * Position must be an event row; the placeholder position lies past the end of the filtered
     * list.
     */
    protected String getDividerString(int position) {
        return shortDateFormat.format(filteredIc2EventList.get(position).getDate());
    }

    protected String getTimeString(int position) {
        return shortTimeFormat.format(filteredIc2EventList.get(position).getDate());
    }

    void filterOut(String excludedEventType) {
        filteredOutTypeSet.add(excludedEventType);

        // While a worker is still running, the shown list is about to be replaced, so null is
        // passed instead of it.
        Ic2EventList currentEventList = filteredIc2EventList;
        if (filterWorker != null) {
            filterWorker.cancel();
            currentEventList = null;
        }
        filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, currentEventList, 0, 0, null, filteredOutTypeSet, this);
    }

    void filterIn(String excludedEventType) {
        filteredOutTypeSet.remove(excludedEventType);

        // Unlike filterOut, this never hands the shown list to the worker, so the result is
        // rebuilt from the master list, which still holds events of the type being shown again.
        if (filterWorker != null) {
            filterWorker.cancel();
        }
        filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, null, 0, 0, null, filteredOutTypeSet, this);
    }

    void reset(Ic2EventList eventList, boolean hasNoOlderEvents) {
        masterIc2EventList = eventList;
        // The shown list is emptied and the view notified at once, so old rows vanish while the
        // worker filters the new master list.
        filteredIc2EventList = new Ic2EventList();
        placeHolderItemIndex = -1;
        hasMoreOldEvents = !hasNoOlderEvents;
        notifyDataSetChanged();

        if (filterWorker != null) {
            filterWorker.cancel();
        }
        filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, null, 0, masterIc2EventList.size(), null, filteredOutTypeSet, this);
    }

    void insert(Ic2EventList eventList, int insertIndex) {
        masterIc2EventList = eventList;

        // A pending result means the shown list and insertIndex no longer line up, so the whole
        // master list is filtered again instead of merging only the new part.
        if (filterWorker != null) {
            filterWorker.cancel();
            filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, null, 0, masterIc2EventList.size(), null, filteredOutTypeSet, this);
        } else {
            filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, filteredIc2EventList, insertIndex, 0, null, filteredOutTypeSet, this);
        }
    }

    void append(Ic2EventList eventList, int appendIndex, boolean hasNoOlderEvents) {
        masterIc2EventList = eventList;
        // Example: true becomes false when hasNoOlderEvents is true, and then stays false on later
        // calls whatever is passed.
        hasMoreOldEvents &= !hasNoOlderEvents;

        if (filterWorker != null) {
            filterWorker.cancel();
            filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, null, 0, 0, null, filteredOutTypeSet, this);
        } else {
            filterWorker = new Ic2EventLogFilterWorker(masterIc2EventList, filteredIc2EventList, 0, appendIndex, null, filteredOutTypeSet, this);
        }
    }

    void insertFailed() {
        // Reports only when no worker is pending, since otherwise onFinished will call the same
        // pair later.
        if (listener != null && filterWorker == null) {
            listener.beforeFilterFinished();
            listener.onFilterFinished();
        }
    }

    void appendFailed() {
        // Same rule as insertFailed: a pending worker will make these calls itself.
        if (listener != null && filterWorker == null) {
            listener.beforeFilterFinished();
            listener.onFilterFinished();
        }
    }

    @Override
    public void onFinished(Ic2EventList resultEventList, ArrayList<RecyclerNotifyRecipe> recyclerViewRecipeList) {
        // beforeFilterFinished runs before any notify call, and onFilterFinished runs after
        // filterWorker is cleared.
        if (listener != null) {
            listener.beforeFilterFinished();
        }

        boolean refreshedAll = false;
        // The old placeholder is removed first, while its index still matches the rows the view
        // knows about.
        if (USE_IMAGINARY_LOADER_PLACEHOLDER_ITEM && placeHolderItemIndex >= 0) {
            notifyItemRemoved(placeHolderItemIndex);
            placeHolderItemIndex = -1;
        }

        filteredIc2EventList = resultEventList;
        Log.v(tag, "Updating device event list " + filteredIc2EventList.size() + " items...");

        if (USE_IMAGINARY_LOADER_PLACEHOLDER_ITEM) {
            // The placeholder goes after the last event, e.g. index 20 for 20 events.
            placeHolderItemIndex = filteredIc2EventList.size();
        }

        for (RecyclerNotifyRecipe recipe : recyclerViewRecipeList) {
            switch (recipe.action) {
                case RecyclerNotifyRecipe.ADDED:
                    Log.v(tag, "Updating device event list... adding " + recipe.itemCount + " items at " + recipe.position);
                    notifyItemRangeInserted(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.REMOVED:
                    Log.v(tag, "Updating device event list... removing " + recipe.itemCount + " items from " + recipe.position);
                    notifyItemRangeRemoved(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.CHANGED:
                    Log.v(tag, "Updating device event list... updated " + recipe.itemCount + " items at " + recipe.position);
                    notifyItemChanged(recipe.position);
                    break;
                case RecyclerNotifyRecipe.REFRESH:
                    Log.v(tag, "Updating device event list... updated all");
                    notifyDataSetChanged();
                    refreshedAll = true;
                    break;
            }
        }

        // Skipped after a REFRESH, since notifyDataSetChanged already reloads every row, the
        // placeholder included.
        if (USE_IMAGINARY_LOADER_PLACEHOLDER_ITEM && placeHolderItemIndex >= 0 && !refreshedAll) {
            // we should remove the placeholder on the next load
            notifyItemInserted(placeHolderItemIndex);
        }

        filterWorker = null;

        if (listener != null) {
            listener.onFilterFinished();
        }
    }

    /**
     * Also drops the listener, so the failure methods and any later result stop reporting to it.
     */
    public void cancel() {
        if (filterWorker != null) {
            filterWorker.cancel();
            filterWorker = null;
        }
        listener = null;
    }

    /**
     * These master-list getters count types the filter hides, while getFilteredEventTypes reads
     * only what is shown.
     */
    long getMasterEventListNewestDate() {
        return masterIc2EventList.getNewestDate();
    }

    Set<String> getMasterEventTypes() {
        return masterIc2EventList.getEventTypeSet();
    }

    int getMasterEventTypeCount(String eventType) { return masterIc2EventList.getEventCount(eventType); }

    Set<String> getFilteredEventTypes() { return filteredIc2EventList.getEventTypeSet(); }

    public interface Listener {
        void beforeFilterFinished();
        void onFilterFinished();
    }


}
