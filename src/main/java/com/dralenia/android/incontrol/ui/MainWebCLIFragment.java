/*
 * Shows a device's web command-line page for a serial number in an Ic2WebView with JavaScript
 * enabled and auto-suggestion disabled. The request carries an authorization header built from the
 * access token. Unlike the web admin screen it takes no domain and does not enable JavaScript
 * dialogs.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dralenia.android.incontrol.communication.CommandManager;

public class MainWebCLIFragment extends Fragment {

    private String accessToken;
    private String serialNumber;

    public MainWebCLIFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accessToken = getArguments().getString("param_access_token");
            serialNumber = getArguments().getString("param_device_sn");
        }
        // Missing arguments are replaced with defaults, so both the URL and the header are always
        // built from non-null values.
        if (accessToken == null) {
            accessToken = "";
        }
        if (serialNumber == null) {
            serialNumber = "0000-0000-0000";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is created while the fragment has no activity.
        if (getActivity() == null) {
            return null;
        }
        return Ic2WebView.create(getActivity()).disableAutoSuggestion().enableJavaScript().loadURL(CommandManager.getWebCLIUrl(serialNumber), CommandManager.getAuthorizationHeader(accessToken));
    }
}
