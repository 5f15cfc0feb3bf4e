/*
 * Shows a single About dialog with the app name as title and the version string in its body, and
 * dismisses it on request.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Util;

class Ic2AboutAlertDialogHelper {
    /**
     * Shared across calls; non-null while a dialog is showing, so show() does nothing until that
     * dialog is dismissed.
     */
    private static AlertDialog alertDialog = null;

    static void show(Context context) {
        if (alertDialog != null)
            return;

        final View view = LayoutInflater.from(context).inflate(R.layout.about_dialog, null);

        TextView version = view.findViewById(R.id.about_version_text_view);
        version.setText(Util.getAppVersionString());

        alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setView(view)
                .setOnDismissListener(dialog -> alertDialog = null)
                .create();
        alertDialog.show();
    }

    static void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }
}
