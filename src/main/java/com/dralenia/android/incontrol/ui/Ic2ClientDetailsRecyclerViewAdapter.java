/*
 * Backs a RecyclerView of label/value rows describing one client. The constructor and update
 * derive an ordered list of title string IDs from the client, getItemCount reports its size, and
 * onBindViewHolder maps each position's ID to the matching client value. Long-pressing a row
 * copies its value to the clipboard when it has one. onCreateViewHolder stores the parent's
 * context, which binding relies on.
 */
package com.dralenia.android.incontrol.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Util;

import java.util.ArrayList;
import java.util.Locale;

class Ic2ClientDetailsRecyclerViewAdapter extends RecyclerView.Adapter<Ic2ClientDetailsRecyclerViewAdapter.ViewHolder> {
    /**
     * Caches the row's title and content views so binding avoids repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final TextView primaryTextView;
        final TextView secondaryTextView;

        ViewHolder(View v) {
            super(v);
            view = v;
            primaryTextView = v.findViewById(R.id.client_details_title);
            secondaryTextView = v.findViewById(R.id.client_details_content);
        }
    }

    private final Activity activity;
    private Context context;
    /**
     * One entry per visible row, in display order; its size is the item count.
     */
    private ArrayList<Integer> titleResIdArrayList;
    private Ic2Client ic2Client;

    /**
     * Name, IP and MAC rows always appear; traffic only when both rates are non-negative, SSID and
     * signal only for Wi-Fi clients, and device only when a device string exists. A wired client
     * with negative rates and no device string gets three rows.
     */
    private static ArrayList<Integer> createTitleResArrayList(Ic2Client client) {
        ArrayList<Integer> t = new ArrayList<>();

        t.add(R.string.client_title_name);
        t.add(R.string.client_title_ip);
        t.add(R.string.client_title_mac);

        if (client.getUpKbps() >= 0 && client.getDownKbps() >= 0)
            t.add(R.string.client_title_traffic);

        if (client.hasWiFi()) {
            t.add(R.string.client_title_ssid);
            t.add(R.string.client_title_signal);
        }

        if (client.getDevices() != null)
            t.add(R.string.client_title_device);

        return t;
    }

    Ic2ClientDetailsRecyclerViewAdapter(Activity activity, Ic2Client ic2Client) {
        super();
        this.activity = activity;
        this.ic2Client = ic2Client;
        titleResIdArrayList = createTitleResArrayList(ic2Client);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved for binding, which needs it for string lookups and the toast; RecyclerView creates
        // a holder before binding it.
        context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.client_details_dialog_object, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int titleResId = titleResIdArrayList.get(position);
        holder.primaryTextView.setText(titleResId);

        // clipboardContent stays null for rows that should not be copyable, which the long-click
        // handler checks.
        String content = null, clipboardContent = null;
        if (titleResId == R.string.client_title_name) {
            if (TextUtils.isEmpty(ic2Client.getName())) {
                // no "copy to clipboard" for empty content
                content = context.getString(R.string.client_no_name);
            } else {
                content = clipboardContent = ic2Client.getName();
            }
        } else if (titleResId == R.string.client_title_ip) {
            content = clipboardContent = ic2Client.getAllIps();
        } else if (titleResId == R.string.client_title_mac) {
            content = clipboardContent = ic2Client.getMac();
        } else if (titleResId == R.string.client_title_traffic) {
            int upKbps = ic2Client.getUpKbps();
            int downKbps = ic2Client.getDownKbps();

            // Rates are formatted as kbps: up 300 and down 1200 give "300 kbps" and "1 Mbps", and
            // the 1500 total gives "1 Mbps" after truncation.
            String upStr = Util.getBitRateString(upKbps);
            String downStr = Util.getBitRateString(downKbps);
            String totalStr = Util.getBitRateString(upKbps + downKbps);

            // Both formats take total, down and up in that order; the displayed text uses English
            // formatting while the clipboard copy uses the device locale.
            content = String.format(Locale.ENGLISH,
                    context.getString(R.string.client_traffic_fmt), totalStr, downStr, upStr);
            clipboardContent = String.format(Locale.getDefault(),
                    context.getString(R.string.client_traffic_clipboard_fmt), totalStr, downStr, upStr);
        } else if (titleResId == R.string.client_title_ssid) {
            content = clipboardContent = ic2Client.getSSID();
        } else if (titleResId == R.string.client_title_signal) {
            content = clipboardContent = Util.formatSignalString(ic2Client.getSignal());
        } else if (titleResId == R.string.client_title_device) {
            content = clipboardContent = ic2Client.getDevices();
        }
        holder.secondaryTextView.setText(content);

        // The row title doubles as the clip label.
        final String finalClipboardTitle = context.getString(titleResId);
        final String finalClipboardContent = clipboardContent;
        if (activity != null) {
            // When an activity is present, each bind sets a new listener, replacing the one left
            // from the holder's previous position.
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (finalClipboardContent != null) { // only when it has "clipboard content"
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(finalClipboardTitle, finalClipboardContent);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    // Returning false leaves the long press unconsumed for rows without clipboard
                    // content.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return titleResIdArrayList.size();
    }

    /**
     * Rows are rebuilt because the client's Wi-Fi, rate or device state may add or remove rows, so
     * the whole list is redrawn.
     */
    public void update(Ic2Client ic2Client) {
        this.ic2Client = ic2Client;
        titleResIdArrayList = createTitleResArrayList(ic2Client);
        notifyDataSetChanged();
    }
}
