/*
 * Renders reader access events for an event-log list, building on Ic2EventLogRecyclerViewAdapter
 * for the filtered event list, the paging flag and the time and divider helpers. A position inside
 * filteredIc2EventList shows the event's status icon, user, card id, time, an optional device
 * name, and a date divider when the base class asks for one. A placeholder position after the
 * events shows a progress bar while older events remain, or an end-of-log message when there are
 * none. Visibility values are worked out first and applied together at the end, so a recycled
 * holder has every view's state reset.
 */
package com.dralenia.android.incontrol.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Ic2ReaderEvent;

class Ic2ReaderEventLogRecyclerViewAdapter extends Ic2EventLogRecyclerViewAdapter {

    Ic2ReaderEventLogRecyclerViewAdapter(Listener listener) {
        super(listener);
    }

    /**
     * GRANTED and DENIED get their own icons, and any other status falls back to the help icon.
     */
    private int getIconResId(Ic2ReaderEvent.Status status) {
        switch (status) {
            case GRANTED:
                return R.drawable.ic_check_black;
            case DENIED:
                return R.drawable.ic_block_black_24dp;
            default:
                return R.drawable.ic_help_24dp;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_details_reader_log_object, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        ViewHolder holder = (ViewHolder) rawHolder;

        // These defaults describe a normal event row with no divider, device name, progress bar or
        // message.
        int logRowTextVisible = View.VISIBLE;
        int moreBarVisible = View.GONE;
        int endOfListTextVisible = View.GONE;
        int dividerTextViewVisible = View.GONE;
        int deviceNameVisible = View.GONE;

        // Positions below the filtered list size are events; the row after them is checked as the
        // placeholder.
        if (position < filteredIc2EventList.size()) {
            Ic2ReaderEvent readerEvent = (Ic2ReaderEvent) filteredIc2EventList.get(position);

            if (isDividerNeeded(position)) {
                dividerTextViewVisible = View.VISIBLE;
            }

            holder.iconImageView.setImageResource(getIconResId(readerEvent.getStatus()));
            holder.userNameTextView.setText(readerEvent.getUser());
            holder.cardIdTextView.setText(readerEvent.getCardId());
            holder.timeTextView.setText(getTimeString(position));
            // Divider text is set on every event row, but it shows only where isDividerNeeded
            // allowed it.
            holder.dividerTextView.setText(getDividerString(position));
            // The device name shows only when it is not empty, and otherwise stays GONE so a
            // recycled row does not show an old name.
            if (!TextUtils.isEmpty(readerEvent.getDeviceName())) {
                holder.deviceNameTextView.setText(readerEvent.getDeviceName());
                deviceNameVisible = View.VISIBLE;
            }
        } else if (isPlaceHolder(position)) {
            if (hasMoreOldEvents) {
                logRowTextVisible = View.GONE;
                moreBarVisible = View.VISIBLE;
            } else {
                logRowTextVisible = View.GONE;
                endOfListTextVisible = View.VISIBLE;

                holder.messageTextView.setText(R.string.event_log_end_of_log);
            }
        }

        holder.iconImageView.setVisibility(logRowTextVisible);
        holder.cardIdTextView.setVisibility(logRowTextVisible);
        holder.timeTextView.setVisibility(logRowTextVisible);
        holder.userNameTextView.setVisibility(logRowTextVisible);

        holder.deviceNameTextView.setVisibility(deviceNameVisible);

        holder.dividerTextView.setVisibility(dividerTextViewVisible);

        holder.moreProgressBar.setVisibility(moreBarVisible);

        holder.messageTextView.setVisibility(endOfListTextVisible);
    }

    /**
     * One layout serves event rows, the loading row and the end-of-log row, and binding only
     * switches which of these views are visible.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dividerTextView;

        final ImageView iconImageView;
        final TextView timeTextView;
        final TextView userNameTextView;
        final TextView deviceNameTextView;
        final TextView cardIdTextView;
        final ProgressBar moreProgressBar;
        final TextView messageTextView;

        final View mView;

        ViewHolder(View view) {
            super(view);
            mView = view;
            dividerTextView = view.findViewById(R.id.mainDeviceReaderLogDivider);
            iconImageView = view.findViewById(R.id.mainDeviceReaderLogIcon);
            timeTextView = view.findViewById(R.id.mainDeviceReaderLogTime);
            userNameTextView = view.findViewById(R.id.mainDeviceReaderLogUserName);
            deviceNameTextView = view.findViewById(R.id.mainDeviceReaderLogDeviceName);
            cardIdTextView = view.findViewById(R.id.mainDeviceReaderLogCardId);
            moreProgressBar = view.findViewById(R.id.mainDeviceReaderLogMoreProgressBar);
            messageTextView = view.findViewById(R.id.mainDeviceReaderLogMessage);
        }
    }

}
