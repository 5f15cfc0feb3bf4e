/*
 * Shows a device's network clients in a RecyclerView and hands sorting and keyword filtering to a
 * background filter worker, then applies the worker's results as fine-grained change
 * notifications. update() stores the raw list and either empties the display at once or starts a
 * worker if none is running. filter() and sort() cancel any running worker and start a new one,
 * but only when the keyword or sort type really changes. The worker calls back onFinished(), which
 * copies the result into sortedClientList, replays its notify recipes, drops the worker reference
 * and tells the listener. An empty result is still shown as one row so the "no client" message can
 * appear.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.RecyclerNotifyRecipe;
import com.dralenia.android.incontrol.component.Util;

import java.util.ArrayList;

public class Ic2ClientListRecyclerViewAdapter
        extends RecyclerView.Adapter<Ic2ClientListRecyclerViewAdapter.ViewHolder>
        implements Ic2ClientListFilterWorker.Ic2ClientListFilterWorkerListener {
    
    // Set the behavior processing empty list, either
    //   - Show a "No Client" message
    //   - Show an empty list
    
    private static final boolean SHOW_NO_CLIENT_MESSAGE = true;
    
    /**
     * Callbacks to the hosting screen: onClicked gets the client of a tapped row, and
     * onFilterFinished fires after an update or a filter pass has been applied to the displayed
     * list.
     */
    interface Listener {
        
        void onClicked(Ic2Client client);
        void onFilterFinished();
        
    }
    
    private static final String tag = "InControl";
    
    private final Listener listener;
    
    /**
     * Taken from the parent in onCreateViewHolder and used by onBindViewHolder to resolve the
     * fallback client name, so it is set before the first bind.
     */
    private Context context;
    private Ic2ClientList rawClientList;        //  unfiltered client list
    private Ic2ClientList sortedClientList;     //  client list to display. Is updated by the filter worker
    /**
     * Non-null exactly while a filter pass is in progress; isBusy reports this, and onFinished and
     * cancel reset it to null.
     */
    private Ic2ClientListFilterWorker filterWorker = null;
    /**
     * Null means no keyword; filter compares with TextUtils.equals, so a repeated keyword, null
     * included, starts no new work.
     */
    private String searchKeyword = null;
    private int sortByType;
    
    Ic2ClientListRecyclerViewAdapter(int sortByType, Listener listener) {
        this.listener = listener;
        this.rawClientList = null;
        this.sortedClientList = null;
        this.sortByType = sortByType;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.device_details_client_object, viewGroup, false);
        this.context = viewGroup.getContext();
        return new ViewHolder(view);
    }
    
    /**
     *  Notes on onBindViewHolder
     *
     *  - It binds a client object to a view holder in the recycler view
     *  - In addition, it binds a click listener to every client object
     *  - The click listener is always cleared on every update
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        
        Ic2Client ic2Client;
        int connectionIconId, noClientTextViewVisibility, datarateIndicatorVisibility;
        String clientName=null, clientIP=null, clientMAC=null, clientSSID=null, downRate=null, upRate=null, signal=null;
        
        // Cleared first because holders are recycled: a placeholder row or the early return below
        // must not keep a previous client's click handler.
        holder.mView.setOnClickListener(null);
        
        if (sortedClientList == null)
            return;  // No update yet!
        
        // getItemCount reports one row for an empty list, so position 0 becomes the placeholder;
        // with 0 clients the count is 1 and this branch binds it, leaving every text null so old
        // content is wiped.
        if ((position == 0) && (sortedClientList.size() == 0)) {
            if (SHOW_NO_CLIENT_MESSAGE) {
                // Resource id 0 leaves the icon empty.
                connectionIconId = 0;
                noClientTextViewVisibility = View.VISIBLE;
                datarateIndicatorVisibility = View.GONE;
            } else {
                // Display empty list instead
                connectionIconId = 0;
                noClientTextViewVisibility = View.GONE;
                datarateIndicatorVisibility = View.GONE;
            }
        } else {
            ic2Client = sortedClientList.get(position);
            connectionIconId = getConnectionTypeIconResId(ic2Client.getConnectionType());
            noClientTextViewVisibility = View.GONE;
            datarateIndicatorVisibility = View.VISIBLE;
            
            clientName = ic2Client.getDisplayName(context.getString(R.string.client_no_name));
            clientIP = ic2Client.getIp()!=null ? ic2Client.getIp() : "N/A";
            clientMAC = ic2Client.getMac();
            // An empty MAC is turned into null so the view shows nothing rather than an empty
            // string.
            if (clientMAC==null || clientMAC.length()<=0)
                clientMAC = null;
            // If either rate is negative both are treated as unknown: up 1200 with down -1 gives
            // two null texts and hidden arrow symbols, so one direction is never shown alone.
            if (ic2Client.getUpKbps()>=0 &&
                    ic2Client.getDownKbps()>=0) {
                upRate = Util.getBitRateString(ic2Client.getUpKbps());
                downRate = Util.getBitRateString(ic2Client.getDownKbps());
            } else {
                upRate = downRate = null;
                datarateIndicatorVisibility = View.GONE;
            }
            // SSID and signal are filled only for Wi-Fi clients; for others they stay null and the
            // views are blanked.
            if (ic2Client.hasWiFi()) {
                clientSSID = ic2Client.getSSID();
                signal = Util.formatSignalString(ic2Client.getSignal());
            }
            
            // The handler captures this row's client object, not its position, so a tap reports
            // the client that was bound here.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClicked(ic2Client);
                }
            });
        }
        
        // Every view is written on every bind, nulls included, so a recycled holder never shows
        // another client's data.
        holder.mNoClientTextView.setVisibility(noClientTextViewVisibility);
        holder.mUpSymbolTextView.setVisibility(datarateIndicatorVisibility);
        holder.mDownSymbolTextView.setVisibility(datarateIndicatorVisibility);
        holder.mIconImageView.setImageResource(connectionIconId);
        holder.mIpTextView.setText(clientIP);
        holder.mNameTextView.setText(clientName);
        holder.mMacAddrTextView.setText(clientMAC);
        holder.mUpTextView.setText(upRate);
        holder.mDownTextView.setText(downRate);
        holder.mSSIDTextView.setText(clientSSID);
        holder.mSignalTextView.setText(signal);

    }
    
    @Override
    public int getItemCount() {
        // Null means no result yet, so no rows; otherwise at least one row, e.g. 0 clients gives 1
        // (the placeholder) and 5 clients give 5.
        return sortedClientList == null ? 0 : Math.max(sortedClientList.size(),1);
    }
    
    /**
     * Returns null for the placeholder position and before any list is loaded, so callers must
     * check for null.
     */
    Ic2Client getItem(int position) {
        if (sortedClientList == null || position >= sortedClientList.size())
            return null;
        return sortedClientList.get(position);
    }
    
    /**
     * Unknown type strings get the warning icon plus a debug log; a null type gets the warning
     * icon without logging.
     */
    private int getConnectionTypeIconResId(String connectionType) {
        
        int resId;
        
        if (connectionType != null) {
            switch (connectionType) {
                case "ethernet": {
                    resId = R.drawable.ic_settings_ethernet_black_24dp;
                    break;
                }
                case "wireless": {
                    resId = R.drawable.ic_wifi_black_24dp;
                    break;
                }
                case "stroute": {
                    resId = R.drawable.ic_compare_arrows_black_24dp;
                    break;
                }
                case "l2tp": {
                    resId = R.drawable.ic_vpn_key_24dp;
                    break;
                }
                case "bz": {
                    resId = R.drawable.ic_contactless_black;
                    break;
                }
                default:
                    resId = R.drawable.ic_warning_24dp;
                    Log.d(tag, "*** Unknown connectionType " + connectionType);
            }
        } else {
            resId = R.drawable.ic_warning_24dp;
        }
        
        return resId;
    }
    
    /**
     * The list must not be null, since isEmpty is called on it directly. An empty list is applied
     * synchronously: any worker is cancelled, the shown list is cleared in place and the listener
     * is told at once. A non-empty list starts a worker only when none is running; while one runs,
     * only rawClientList is replaced here.
     */
    void update(Ic2ClientList clientList) {
        
        rawClientList = clientList;
        
        if (rawClientList.isEmpty()) {
            // no filtering is needed if the new client list is empty
            cancel();
            if (sortedClientList!=null)
                sortedClientList.clear();
            else sortedClientList = new Ic2ClientList();
            notifyDataSetChanged();
            listener.onFilterFinished();
        }
        else if (filterWorker==null)
            // work is not started
            filterWorker = new Ic2ClientListFilterWorker(rawClientList,
                    sortedClientList, sortByType, searchKeyword, true, true, this);
    }
    
    void filter(String keyword) {
        if (!TextUtils.equals(searchKeyword, keyword)) {
            searchKeyword = keyword;
            if (filterWorker!=null)
                filterWorker.cancel();
            filterWorker = new Ic2ClientListFilterWorker(rawClientList,
                    sortedClientList, sortByType, searchKeyword, true, true, this);
        }
    }
    
    /**
     * Work restarts only when the sort type changes. The running worker is cancelled first.
     */
    void sort(int sortByType) {
        // The parameter shadows the field, so the field is updated before the new worker is built
        // with the same value.
        if (this.sortByType != sortByType) {
            this.sortByType = sortByType;
            if (filterWorker!=null)
                filterWorker.cancel();
            filterWorker = new Ic2ClientListFilterWorker(rawClientList,
                    sortedClientList, sortByType, searchKeyword, true, true, this);
        }
    }
    
    int getSortByType() {
        return sortByType;
    }
    
    /**
     * Reuses the displayed list object and replays the worker's recipes instead of swapping in a
     * new list.
     */
    @Override
    public void onFinished(Ic2ClientList resultClientList, ArrayList<RecyclerNotifyRecipe> notifyRecipes) {
        
        //  this step avoids simply replacing the whole array to sortedClientList
        //  hence avoid force-update of the whole list
        
        if (sortedClientList!=null) {
            // An empty old list was shown as one placeholder row, which is removed first; e.g. 0
            // clients (1 row) then removal gives 0, and an ADDED recipe for 3 gives 3, matching
            // getItemCount.
            if (sortedClientList.size() == 0)
                notifyItemRemoved(0);
        } else sortedClientList=new Ic2ClientList();
        sortedClientList.set(resultClientList);
        
        Log.v(tag, "Updating device client list fragment...");
        // Notify the updates
        for (RecyclerNotifyRecipe recipe : notifyRecipes) {
            // A cleared range or a refresh redraws everything. Any other action is ignored.
            switch (recipe.action) {
                case RecyclerNotifyRecipe.REMOVED:
                    notifyItemRangeRemoved(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.ADDED:
                    notifyItemRangeInserted(recipe.position, recipe.itemCount);
                    break;
                case RecyclerNotifyRecipe.CHANGED:
                    notifyItemChanged(recipe.position);
                    break;
                case RecyclerNotifyRecipe.CLEARED:
                case RecyclerNotifyRecipe.REFRESH:
                    notifyDataSetChanged();
                    break;
            }
        }
        Log.v(tag, String.format("Updated device client list fragment with %d recipes", notifyRecipes.size()));
        // An empty result needs the placeholder row back, so it is inserted after the recipes to
        // bring the count from 0 to the 1 that getItemCount reports.
        if (resultClientList.size() == 0)
            notifyItemInserted(0);
        
        // Clearing the reference marks the adapter idle, so isBusy turns false and the next update
        // may start a worker.
        filterWorker = null;
        listener.onFilterFinished();
        
    }
    
    /**
     * Stops any running worker and drops its reference so isBusy returns false; this method itself
     * does not call the listener.
     */
    void cancel() {
        if (filterWorker!=null) {
            filterWorker.cancel();
            filterWorker = null;
        }
    }
    
    boolean isBusy() {
        return filterWorker != null;
    }
    
    /**
     *  View Holder
     */
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        
        final View mView;
        final ImageView mIconImageView;
        final TextView mIpTextView;
        final TextView mNameTextView;
        final TextView mMacAddrTextView;
        final TextView mUpSymbolTextView;
        final TextView mDownSymbolTextView;
        final TextView mUpTextView;
        final TextView mDownTextView;
        final TextView mSSIDTextView;
        final TextView mSignalTextView;
        final TextView mNoClientTextView;
        
        ViewHolder(View view) {
            super(view);
            
            mView = view;
            // Each view is looked up once when the holder is created and reused on every bind.
            mIconImageView = view.findViewById(R.id.connection_icon);
            mIpTextView = view.findViewById(R.id.ip_name);
            mNameTextView = view.findViewById(R.id.client_name);
            mMacAddrTextView = view.findViewById(R.id.mac_address);
            mUpSymbolTextView = view.findViewById(R.id.up_rate_symbol);
            mDownSymbolTextView = view.findViewById(R.id.down_rate_symbol);
            mUpTextView = view.findViewById(R.id.up_rate);
            mDownTextView = view.findViewById(R.id.down_rate);
            mSSIDTextView = view.findViewById(R.id.client_ssid);
            mSignalTextView = view.findViewById(R.id.client_signal);
            mNoClientTextView = view.findViewById(R.id.no_client);
        }
    }
    
}
