/*
 * Shows a device's web admin page for a domain and serial number in an Ic2WebView with JavaScript
 * and JavaScript dialogs enabled. The request carries an authorization header built from the
 * access token. onCreate reads all three values from the fragment arguments, and onCreateView
 * builds the URL and the header from them.
 */
package com.dralenia.android.incontrol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dralenia.android.incontrol.communication.CommandManager;

public class MainWebAdminFragment extends Fragment {

    private String domain;
    private String accessToken;
    private String serialNumber;

    public MainWebAdminFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            domain = getArguments().getString("param_domain");
            accessToken = getArguments().getString("param_access_token");
            serialNumber = getArguments().getString("param_device_sn");
        }
        // A missing token becomes an empty string, so the header is still built from a non-null
        // value.
        if (accessToken == null) {
            accessToken = "";
        }
        // A fixed default serial is used when the arguments have none, so the URL is still built.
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
        return Ic2WebView.create(getActivity()).enableJavaScript().enableJavaScriptDialog().loadURL(CommandManager.getWebAdminUrl(domain, serialNumber), CommandManager.getAuthorizationHeader(accessToken));
    }
}
