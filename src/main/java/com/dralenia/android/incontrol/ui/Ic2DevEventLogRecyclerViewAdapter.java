/*
 * Renders a device's event log rows on top of the shared event-log adapter base, which supplies
 * the filtered event list, the load-more flag and the time and divider helpers. Each position is
 * bound as one of three row kinds: a real event, a placeholder past the events that shows either a
 * loading spinner or an end-of-log message, or a blank row. One layout serves all kinds, and
 * visibility flags switch between them on every bind.
 */
package com.dralenia.android.incontrol.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2DevEvent;

public class Ic2DevEventLogRecyclerViewAdapter extends Ic2EventLogRecyclerViewAdapter {
    
    Ic2DevEventLogRecyclerViewAdapter(Listener listener) {
        super(listener);
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.device_details_eventlog_object, viewGroup, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        
        // The base signature takes a plain RecyclerView.ViewHolder; the cast holds because
        // onCreateViewHolder here only creates this class's ViewHolder.
        ViewHolder holder = (ViewHolder) viewHolder;
        int iconVisibility, textVisibility, dividerVisibility, moreVisibility, messageVisibility, deviceNameVisibility;
        
        // Positions below the filtered list size are real events; anything else is a placeholder
        // or a blank row.
        if (position < filteredIc2EventList.size()) {
            
            // The list elements are cast to device events, so this adapter expects only
            // Ic2DevEvent entries in the filtered list.
            Ic2DevEvent ic2Event = ((Ic2DevEvent)filteredIc2EventList.get(position));
            
            iconVisibility = View.VISIBLE;
            textVisibility = View.VISIBLE;
            // A divider is shown only where the base class says one is needed, with its text from
            // getDividerString.
            dividerVisibility = isDividerNeeded(position) ? View.VISIBLE : View.GONE;
            messageVisibility = View.GONE;
            moreVisibility = View.GONE;
            deviceNameVisibility = View.GONE;
            
            holder.iconImageView.setImageResource(getIconResId(ic2Event.getEventType()));
            holder.eventTypeTextView.setText(ic2Event.getEventType());
            holder.detailTextView.setText(ic2Event.getDetail());
            holder.timeTextView.setText(getTimeString(position));
            holder.dividerTextView.setText(getDividerString(position));
            // The name line is shown only for a non-null, non-empty device name; otherwise it
            // stays hidden as set above.
            if (ic2Event.getDeviceName()!=null && !ic2Event.getDeviceName().isEmpty()) {
                holder.nameTextView.setText(ic2Event.getDeviceName());
                deviceNameVisibility = View.VISIBLE;
            }
            
        } else if (isPlaceHolder(position)) {
            
            // While older events can still be loaded the row shows only the progress bar; once
            // none are left it shows only the end-of-log message.
            if (this.hasMoreOldEvents) {
                iconVisibility = textVisibility = messageVisibility = dividerVisibility = View.GONE;
                moreVisibility = View.VISIBLE;
                deviceNameVisibility = View.GONE;
            } else {
                holder.messageTextView.setText(R.string.event_log_end_of_log);
                iconVisibility = textVisibility = dividerVisibility = moreVisibility = View.GONE;
                messageVisibility = View.VISIBLE;
                deviceNameVisibility = View.GONE;
            }
            
        } else { //  blank item
            // Blank rows show the icon and text views but set no content for them here.
            textVisibility = iconVisibility = View.VISIBLE;
            dividerVisibility = moreVisibility = messageVisibility = deviceNameVisibility = View.GONE;
        }
        
        // All eight views get a visibility on every bind, so a holder recycled from another row
        // kind is fully reset.
        holder.iconImageView.setVisibility(iconVisibility);
        holder.eventTypeTextView.setVisibility(textVisibility);
        holder.detailTextView.setVisibility(textVisibility);
        holder.timeTextView.setVisibility(textVisibility);
        holder.nameTextView.setVisibility(deviceNameVisibility);
        holder.dividerTextView.setVisibility(dividerVisibility);
        holder.moreProgressBar.setVisibility(moreVisibility);
        holder.messageTextView.setVisibility(messageVisibility);
        
    }
    
    /**
     * Groups event types into warning, Wi-Fi, VPN, sensor, NFC and geofence icons. Because default
     * shares the info case, any non-null type not listed gets the info icon; only a null type
     * reaches the help icon at the end.
     */
    private int getIconResId(String eventType) {
        if (eventType != null) {
            switch (eventType) {
                case "WAN":
                case "MAC address conflict":
                case "IP conflict":{
                    return R.drawable.ic_warning_24dp;
                }
                case "DDNS":
                case "DHCP":
                case "System":
                case "Switch Port":
                case "HA":
                default:{
                    return R.drawable.ic_info_24dp;
                }
                case "WLAN":
                case "AP controller":{
                    return R.drawable.ic_wifi_black_24dp;
                }
                case "IPsec":
                case "L2TP/IPsec":
                case "PPTP":
                case "PepVPN":
                case "IPsecVPN":{
                    return R.drawable.ic_vpn_key_24dp;
                }
                case "AirProbe":{
                    return R.drawable.ic_sensors_24dp;
                }
                case "NFC":
                case "nfc":
                case "Smart Reader":
                case "Smart Terminal":{
                    return R.drawable.ic_nfc_24dp;
                }
                case "Geofence":{
                    return R.drawable.ic_public_24dp;
                }
            }
        }
        
        return R.drawable.ic_help_24dp;
        
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        
        final View mView;
        final TextView dividerTextView;
        final ImageView iconImageView;
        final TextView eventTypeTextView;
        final TextView detailTextView;
        final TextView timeTextView;
        final TextView nameTextView;
        final ProgressBar moreProgressBar;
        final TextView messageTextView;
        
        ViewHolder(View view) {
            super(view);
    
            mView = view;
            dividerTextView = view.findViewById(R.id.mainDeviceEventLogDivider);
            iconImageView = view.findViewById(R.id.mainDeviceEventLogIcon);
            eventTypeTextView = view.findViewById(R.id.mainDeviceEventLogType);
            detailTextView = view.findViewById(R.id.mainDeviceEventLogDetail);
            timeTextView = view.findViewById(R.id.mainDeviceEventLogTime);
            nameTextView = view.findViewById(R.id.mainDeviceEventLogName);
            moreProgressBar = view.findViewById(R.id.mainDeviceEventLogMoreProgressBar);
            messageTextView = view.findViewById(R.id.mainDeviceEventLogMessage);
            
        }
        
        @Override
        public String toString() {
            // Adds the detail text to the default description so holders can be told apart in
            // logs.
            return super.toString() + " '" + detailTextView.getText() + "'";
        }
    }
    
}
