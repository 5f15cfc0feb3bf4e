/*
 * Shows the stored profiles as cards in a RecyclerView, reading them from the ProfileManager
 * singleton into a cached list. In appliance mode it lists each profile after the first, since
 * index 0 is treated as the master, and gives each card delete and edit buttons. Otherwise it
 * shows a single card for index 0 with the master-server label and hides both buttons. Card and
 * edit taps go to OnProfileClickedListener. A delete is confirmed in a dialog and applied through
 * ProfileManager, and then the cached list is rebuilt and every row is redrawn; update() does the
 * same rebuild for changes made elsewhere.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;

import java.util.ArrayList;

public class Ic2ProfileManagerListRecyclerViewAdapter extends RecyclerView.Adapter<Ic2ProfileManagerListRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the title, subtitle and the two buttons of one inflated profile card, so binding does
     * not repeat the findViewById lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final View view;

        final TextView titleTextView;
        final TextView subtitleTextView;
        final ImageButton deleteImageButton;
        final ImageButton editImageButton;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            titleTextView = view.findViewById(R.id.server_card_title);
            subtitleTextView = view.findViewById(R.id.server_card_subtitle);
            deleteImageButton = view.findViewById(R.id.server_card_delete_button);
            editImageButton = view.findViewById(R.id.server_card_edit_button);
        }

    }

    /**
     * Receives taps from the card as a whole and from its edit button, each with the profile that
     * was bound to that card.
     */
    interface OnProfileClickedListener {
        void onProfileClicked(Profile profile);
        void onProfileEditClicked(Profile profile);
    }

    private final boolean applianceMode;
    private final OnProfileClickedListener listener;

    private final Context context;
    private final ProfileManager profileManager;

    /**
     * The list is replaced by a fresh one from ProfileManager after each change, never edited in
     * place, so row positions always match the manager's current order.
     */
    private ArrayList<Profile> profileArrayList;

    Ic2ProfileManagerListRecyclerViewAdapter(Context context, boolean applianceMode, OnProfileClickedListener listener) {
        this.context = context;
        this.applianceMode = applianceMode;
        this.listener = listener;

        this.profileManager = ProfileManager.getInstance(context);
        this.profileArrayList = profileManager.createProfileArrayList();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_manager_object, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // In appliance mode row positions are shifted past the master, so position 0 reads index 1
        // and position 2 reads index 3; in the other mode every row reads index 0.
        int profileArrayListIndex = applianceMode ? position + 1 : 0;  // the first one is master
        int visibility = applianceMode ? View.VISIBLE : View.GONE;
        final Profile profile = profileArrayList.get(profileArrayListIndex);
        // The alias is preferred over the domain, and the same text is used for the card title and
        // inside the removal dialog.
        String title = profile.getAlias() != null ? profile.getAlias() : profile.getDomain();
        View.OnClickListener deleteClicked = applianceMode ? v -> {
            DialogInterface.OnClickListener dialogOnClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        profileManager.removeProfile(profile.getId());
                        // Removing a profile shifts every later index, so the list is fetched
                        // again and all rows are rebound rather than just one.
                        profileArrayList = profileManager.createProfileArrayList();
                        notifyDataSetChanged();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String titleString = String.format(context.getString(R.string.profile_remove_dialog_title_fmt), title);
            String message = String.format(context.getString(R.string.profile_remove_dialog_details_fmt), title);
            builder
                    .setTitle(titleString)
                    .setMessage(message)
                    .setPositiveButton(R.string.profile_remove_dialog_action_positive, dialogOnClickListener)
                    .setNegativeButton(R.string.profile_remove_dialog_action_negative, dialogOnClickListener)
                    .show();
        } : null;

        // A subtitle of zero max lines shows no text, so the domain appears only when an alias has
        // taken the title.
        int subtitleMaxLines;
        if (applianceMode) {
            holder.titleTextView.setText(title);

            if (profile.getAlias() != null) {
                holder.subtitleTextView.setText(profile.getDomain());
                subtitleMaxLines = 1;
            } else {
                subtitleMaxLines = 0;
            }
        } else {
            holder.titleTextView.setText(R.string.profile_master_server_name);
            subtitleMaxLines = 0;
        }
        holder.subtitleTextView.setMaxLines(subtitleMaxLines);

        holder.deleteImageButton.setVisibility(visibility);
        // Outside appliance mode the listener is null, and holders are recycled, so every bind
        // resets both button listeners.
        holder.deleteImageButton.setOnClickListener(deleteClicked);

        holder.editImageButton.setVisibility(visibility);
        holder.editImageButton.setOnClickListener(v -> listener.onProfileEditClicked(profile));

        holder.view.setOnClickListener(v -> listener.onProfileClicked(profile));
    }

    @Override
    public int getItemCount() {
        // Example: with four stored profiles appliance mode shows three rows, and the master is
        // left out.
        return applianceMode ? profileArrayList.size() - 1 : 1;
    }

    public void update() {
        profileArrayList = profileManager.createProfileArrayList();
        notifyDataSetChanged();
    }

}
