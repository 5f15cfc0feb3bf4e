/*
 * Lists a device's LAN interfaces, with a title row at position 0 when USE_TITLE_ITEM is set. All
 * update overloads funnel into update(int, ArrayMap), which stores the title resource and the map
 * and then rebinds every row. Overloads taking one interface wrap it in a one-entry map keyed by
 * its id, and overloads without a title pass -1. Binding reads interfaces by map index after
 * subtracting the title row.
 */
package com.dralenia.android.incontrol.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2LanInterface;

public class Ic2DeviceLanRecyclerViewAdapter extends RecyclerView.Adapter<Ic2DeviceLanRecyclerViewAdapter.ViewHolder> {
    
    /**
     * When true, position 0 is the title row and every interface row is shifted down by one.
     */
    private static final boolean USE_TITLE_ITEM = true;
    
    /**
     * The overloads that take no title pass -1, which leaves the title row blank.
     */
    private int titleStringResId = -1;
    /**
     * Keyed by interface id; rows follow the map's index order, which for Integer keys is
     * ascending id.
     */
    private ArrayMap<Integer, Ic2LanInterface> lanInterfaceArrayMap = new ArrayMap<>();
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.device_details_connection_lan, viewGroup, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        
        boolean isTitle = USE_TITLE_ITEM ? (position == 0) : false;
        int titleVisibility = isTitle ? View.VISIBLE : View.GONE;
        int lanItemVisibility = isTitle ? View.GONE : View.VISIBLE;
        int vid;
        
        if (isTitle)
            holder.mTitleTextView.setText(titleStringResId != -1 ? holder.mView.getResources().getText(titleStringResId) : null);
        else {
            // The index is shifted by the title row, so position 1 reads valueAt(0).
            Ic2LanInterface lanInterface = lanInterfaceArrayMap.valueAt(position - (USE_TITLE_ITEM ? 1 : 0));
            vid = lanInterface.getId();
            // Make the subtext concatenate an IP, a prefix and optionally a VLAN ID
            String subtext = lanInterface.getIp() + "/" + lanInterface.getPrefixLength() +
                    (vid>0 ? " (VLAN ID " + vid + ")" : "");
            String mainText = lanInterface.getName();
            // A name always wins; a nameless interface with id 0 is labelled as untagged LAN, and
            // a nameless one with any other id gets an empty primary line.
            if (mainText != null) {
                holder.mPrimaryTextView.setText(mainText);
            } else if (vid==0) {
                holder.mPrimaryTextView.setText(R.string.untagged_lan);
            } else {
                holder.mPrimaryTextView.setText(null);
            }
            holder.mSecondaryTextView.setText(subtext);
        }
        
        // Visibilities are set on every bind, so a recycled holder switches cleanly between title
        // and interface layouts.
        holder.mTitleTextView.setVisibility(titleVisibility);
        holder.mPrimaryTextView.setVisibility(lanItemVisibility);
        holder.mSecondaryTextView.setVisibility(lanItemVisibility);
    }
    
    @Override
    public int getItemCount() {
        // The title row is counted as well, so an empty map still yields one row.
        return lanInterfaceArrayMap.size() + (USE_TITLE_ITEM ? 1 : 0);
    }
    
    public void update(Ic2LanInterface lanInterface) {
        ArrayMap<Integer, Ic2LanInterface> lanInterfaceArrayMap = new ArrayMap<>();
        // A null interface gives an empty map, which leaves only the title row on screen.
        if (lanInterface != null)
            lanInterfaceArrayMap.put(lanInterface.getId(), lanInterface);
        update(-1, lanInterfaceArrayMap);
    }
    
    public void update(int titleStringResId, Ic2LanInterface lanInterface) {
        ArrayMap<Integer, Ic2LanInterface> lanInterfaceArrayMap = new ArrayMap<>();
        if (lanInterface != null)
            lanInterfaceArrayMap.put(lanInterface.getId(), lanInterface);
        update(titleStringResId, lanInterfaceArrayMap);
    }
    
    public void update(ArrayMap<Integer, Ic2LanInterface> lanInterfaceArrayMap) {
        update(-1, lanInterfaceArrayMap);
    }
    
    public void update(int titleStringResId,
                       ArrayMap<Integer, Ic2LanInterface> lanInterfaceArrayMap) {
        this.titleStringResId = titleStringResId;
        // The caller's map is kept by reference, so later changes to it show on the next bind;
        // notifyDataSetChanged then rebinds every row.
        this.lanInterfaceArrayMap = lanInterfaceArrayMap;
        notifyDataSetChanged();
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
    
        final View mView;
        final TextView mTitleTextView;
        final TextView mPrimaryTextView;
        final TextView mSecondaryTextView;
    
        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleTextView = mView.findViewById(R.id.mainDeviceConnectionLanTitleTextView);
            mPrimaryTextView = mView.findViewById(R.id.mainDeviceConnectionLanPrimaryTextView);
            mSecondaryTextView = mView.findViewById(R.id.mainDeviceConnectionLanSecondaryTextView);
        }
    }
    
}
