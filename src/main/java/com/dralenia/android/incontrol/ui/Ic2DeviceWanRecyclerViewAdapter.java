/*
 * Lists a device's WAN interfaces under a title row, hiding interfaces that are not visible unless
 * asked to show them. update(ArrayMap) builds two sorted lists, one with every interface and one
 * with only the visible ones. Each list gets a null title placeholder at index 0, and the list
 * matching showHidden is submitted to an AsyncListDiffer; update(boolean) swaps between the two.
 * The differ computes item changes off the main thread and notifies this adapter, and its current
 * list is what getItemCount and onBindViewHolder read.
 */
package com.dralenia.android.incontrol.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2WanInterface;

import java.util.ArrayList;
import java.util.Collections;

public class Ic2DeviceWanRecyclerViewAdapter extends RecyclerView.Adapter<Ic2DeviceWanRecyclerViewAdapter.ViewHolder> {

    /**
     * When true, position 0 of every submitted list is a null entry drawn as the title row.
     */
    private static final boolean USE_TITLE_ITEM = true;
    /**
     * Kept from onCreateViewHolder only to reach resources when binding. A view is created before
     * it is bound, so this is set by then.
     */
    private ViewGroup parent;

    /**
     * Both lists are replaced, never edited, on each map update, so a list already submitted to
     * the differ does not change afterwards.
     */
    ArrayList<Ic2WanInterface> allIc2WanInterfaceArrayList = new ArrayList<>();
    ArrayList<Ic2WanInterface> enabledIc2WanInterfaceArrayList = new ArrayList<>();

    /**
     * True when the full list is longer than the visible one, meaning at least one interface is
     * hidden.
     */
    private boolean hasHidden = false;

    /**
     * AsyncListDiffer handles null entries itself, so these callbacks see only real interfaces. An
     * interface is matched across updates by id, and its row is redrawn when equals fails.
     */
    private final AsyncListDiffer<Ic2WanInterface> asyncListDiffer = new AsyncListDiffer<>(this,
            new DiffUtil.ItemCallback<Ic2WanInterface>() {
        @Override
        public boolean areItemsTheSame(Ic2WanInterface oldItem, Ic2WanInterface newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(Ic2WanInterface oldItem, Ic2WanInterface newItem) {
            return oldItem.equals(newItem);
        }
    });

    Ic2DeviceWanRecyclerViewAdapter () {
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.parent = parent;
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_details_connection_wan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {
        // A recycled holder may have shown the title or an interface before, so every bind sets
        // the visibility of both sets of views.
        boolean isTitle = USE_TITLE_ITEM && (position == 0);
        int titleVisibility = isTitle ? View.VISIBLE : View.GONE;
        int wanVisibility = isTitle ? View.GONE : View.VISIBLE;

        holder.mTitleTextView.setVisibility(titleVisibility);
        holder.mStatusImageView.setVisibility(wanVisibility);
        holder.mNameTextView.setVisibility(wanVisibility);
        holder.mIpTextView.setVisibility(wanVisibility);
        holder.mStatusTextView.setVisibility(wanVisibility);

        if (isTitle) {
            return;
        }

        // The null title entry at position 0 returned above, so this entry is an interface.
        Ic2WanInterface iwi = asyncListDiffer.getCurrentList().get(position);

        String status = iwi.getStatus();
        int statusIconResId = getStatusIconResId(iwi);
        String ip = iwi.getIp();

        holder.mStatusImageView.setImageResource(statusIconResId);
        // getStatusColorResId gives a colour resource id, which is resolved here into the tint.
        holder.mStatusImageView.setColorFilter(parent.getResources().getColor(getStatusColorResId(iwi)));
        String displayName = iwi.getDisplayName();
        holder.mNameTextView.setText(displayName);
        if(ip != null) {
            holder.mIpTextView.setText(ip);
        }
        else {
            holder.mIpTextView.setText(R.string.no_ip);
        }
        holder.mStatusTextView.setText(status);
    }

    @Override
    public int getItemCount() {
        return asyncListDiffer.getCurrentList().size();
    }

    boolean hasHiddenItems() {
        return hasHidden;
    }

    /**
     * For wireless WAN and WLAN types, the icon depends first on visibility and then on whether
     * the status starts with "Connected". Any other type matches its whole status text.
     * getStatus() is dereferenced on every path, so the status must not be null.
     */
    private int getStatusIconResId(Ic2WanInterface iwi) {
        int iconResId;
        String status = iwi.getStatus();
        if(iwi.isWWanType()) {
            if(iwi.isVisible()) {
                if(status.startsWith("Connected")) {
                    // The bar count maps one step down: 4 bars show the 3-bar icon and 5 show the
                    // 4-bar icon. Any other count, such as 0, 1 or 6, shows the 0-bar icon.
                    switch (iwi.getSignalBars()) {
                        case 2:
                            iconResId = R.drawable.ic_signal_cellular_1_bar_24dp;
                            break;
                        case 3:
                            iconResId = R.drawable.ic_signal_cellular_2_bar_24dp;
                            break;
                        case 4:
                            iconResId = R.drawable.ic_signal_cellular_3_bar_24dp;
                            break;
                        case 5:
                            iconResId = R.drawable.ic_signal_cellular_4_bar_24dp;
                            break;
                        default:
                            iconResId = R.drawable.ic_signal_cellular_0_bar_24dp;
                    }
                }
                else {
                    iconResId = R.drawable.ic_signal_cellular_connected_no_internet_4_bar_24dp;
                }
            }
            else {
                iconResId = R.drawable.ic_signal_cellular_off_24dp;
            }
        } else if (iwi.isWLanType()) {
            if(iwi.isVisible()) {
                if(status.startsWith("Connected")) {
                    iconResId = R.drawable.ic_signal_wifi_4_bar_24dp;
                }
                else {
                    iconResId = R.drawable.ic_perm_scan_wifi_24dp;
                }
            }
            else {
                iconResId = R.drawable.ic_signal_wifi_off_24dp;
            }
        } else {
            // Only exact matches count. "Connected" shows the check icon, but a longer text such
            // as "Connected (x)" falls to the default error icon, which "No Cable Detected" also
            // uses.
            switch (status) {
                case "Disabled":
                    iconResId = R.drawable.ic_cancel_black_24dp;
                    break;
                case "No Cable Detected":
                    iconResId = R.drawable.ic_error_black_24dp;
                    break;
                case "Connected":
                    iconResId = R.drawable.ic_check_circle_black_24dp;
                    break;
                default:
                    iconResId = R.drawable.ic_error_black_24dp;
            }
        }
        return iconResId;
    }

    private int getStatusColorResId(Ic2WanInterface iwi) {
        // Only GREEN and RED have their own tint; any other status colour uses the disabled tint.
        switch (iwi.getStatusColor()) {
            case GREEN:
                return R.color.colorIconOnlineTint;
            case RED:
                return R.color.colorIconOfflineTint;
            default:
                return R.color.colorIconDisabledTint;
        }
    }

    /**
     * Starts false, so only visible interfaces are listed until update(true) is called.
     */
    private boolean showHidden = false;
    void update(boolean showHidden) {
        // A list is resubmitted only on a change. The other list is a different object, so the
        // differ diffs and animates the switch.
        if(this.showHidden != showHidden) {
            this.showHidden = showHidden;
            ArrayList<Ic2WanInterface> list = showHidden ? allIc2WanInterfaceArrayList : enabledIc2WanInterfaceArrayList;
            asyncListDiffer.submitList(list);
        }
    }

    void update(ArrayMap<Integer,Ic2WanInterface> wanInterfaceArrayMap) {
        // Both lists are sorted by compareTo. The all list keeps every map value, while the
        // visible list also drops null values.
        allIc2WanInterfaceArrayList = sortInterfaces(wanInterfaceArrayMap, true);
        enabledIc2WanInterfaceArrayList = sortInterfaces(wanInterfaceArrayMap, false);

        if(USE_TITLE_ITEM) {
            // The placeholder must be added before submission, because a list must not change once
            // the differ holds it.
            allIc2WanInterfaceArrayList.add(0, null);
            enabledIc2WanInterfaceArrayList.add(0, null);
        }

        // The title entry is in both lists, so it cancels out. For example, 4 interfaces with 1
        // hidden give 5 against 4, and hasHidden becomes true.
        hasHidden =  allIc2WanInterfaceArrayList.size() > enabledIc2WanInterfaceArrayList.size();

        // A fresh list object is submitted each time, so the differ always diffs it against what
        // is shown.
        ArrayList<Ic2WanInterface> list = showHidden ? allIc2WanInterfaceArrayList : enabledIc2WanInterfaceArrayList;
        asyncListDiffer.submitList(list);
    }

    private ArrayList<Ic2WanInterface> sortInterfaces(ArrayMap<Integer,Ic2WanInterface> wanInterfaceArrayMap, boolean includeNotVisible) {
        ArrayList<Ic2WanInterface> wanInterfaceArrayList;
        if(includeNotVisible) {
            wanInterfaceArrayList = new ArrayList<>(wanInterfaceArrayMap.values());
        }
        else {
            wanInterfaceArrayList = new ArrayList<>();
            for (Ic2WanInterface v : wanInterfaceArrayMap.values()){
                if(v != null && v.isVisible()) {
                    wanInterfaceArrayList.add(v);
                }
            }
        }
        Collections.sort(wanInterfaceArrayList, Ic2WanInterface::compareTo);
        return wanInterfaceArrayList;
    }

    boolean isShowHidden() {
        return showHidden;
    }

    /**
     * Each row layout holds both the title view and the interface views; onBindViewHolder shows
     * one set and hides the other.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleTextView;
        final ImageView mStatusImageView;
        final TextView mNameTextView;
        final TextView mIpTextView;
        final TextView mStatusTextView;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleTextView = view.findViewById(R.id.mainDeviceConnectionWanTitleTextView);
            mStatusImageView = view.findViewById(R.id.mainDeviceConnectionWanStatusImageView);
            mNameTextView = view.findViewById(R.id.mainDeviceConnectionWanNameTextView);
            mIpTextView = view.findViewById(R.id.mainDeviceConnectionWanIpTextView);
            mStatusTextView = view.findViewById(R.id.mainDeviceConnectionWanStatusTextView);
        }
    }
}
