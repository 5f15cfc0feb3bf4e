/*
 * Asks the user whether to go on with a connection flagged as unsafe, using a custom layout with
 * an always-allow checkbox, and reports the choice to the listener. Because the dialog cannot be
 * cancelled, it closes only through one of its two buttons.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.dralenia.android.incontrol.R;

class Ic2UnsafeConnectionAlertDialogHelper {

    interface OnClickListener {
        void onPositiveButtonClicked(boolean alwaysAllow);
        void onNegativeButtonClicked();
    }

    static void show(Context context, OnClickListener listener) {

        // The layout is inflated with no parent, because the AlertDialog hosts it through setView.
        View certDialogView = LayoutInflater.from(context).inflate(R.layout.cert_dialog, null);

        CheckBox checkbox = certDialogView.findViewById(R.id.unsafe_dialog_always_allow_check_box);

        // The checkbox is read when the button is clicked, so the listener gets its final state;
        // any button other than positive is treated as a refusal.
        DialogInterface.OnClickListener dialogOnClickListener = (dialog, which) -> {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    listener.onPositiveButtonClicked(checkbox.isChecked());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    listener.onNegativeButtonClicked();
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(R.string.cert_dialog_title)
                .setView(certDialogView)
                .setPositiveButton(R.string.cert_dialog_action_positive, dialogOnClickListener)
                .setNegativeButton(R.string.cert_dialog_action_negative, dialogOnClickListener)
                .setCancelable(false)
                .show();
    }

}
