/*
 * Extends WebView with fluent setup methods that each return the same instance, so calls can be
 * chained after create(). create() keeps the app's night-mode setting across the WebView's
 * construction by reading the current mode from the resource configuration first and applying it
 * again afterwards. disableAutoSuggestion sets a flag that is read only when the keyboard
 * connects, and the input type is then changed so keyboards offer no suggestions.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDelegate;

import com.dralenia.android.incontrol.component.Util;

import java.util.Map;

class Ic2WebView extends WebView {

    private boolean hasAutoSuggestion = true;

    public static Ic2WebView create(Context context) {
        int nightMode = getCurrentNightMode(context);

        Ic2WebView webView = new Ic2WebView(context);
        // A plain WebViewClient makes links open inside this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // restore the night mode that was in effect before the WebView was created
        setNightMode(nightMode);

        return webView;
    }

    private static int getCurrentNightMode(Context context) {
        // MODE_NIGHT_AUTO_BATTERY is kept when night mode is not supported or the configuration
        // does not say yes or no.
        int nightMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;

        if (Util.isNightModeSupported()) {
            Configuration configuration = context.getResources().getConfiguration();
            // Only the night bits of uiMode are compared; the mask drops the device-type bits held
            // in the same field.
            int uiModeBits = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

            if (uiModeBits == Configuration.UI_MODE_NIGHT_YES) {
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            } else if (uiModeBits == Configuration.UI_MODE_NIGHT_NO) {
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            }
        }

        return nightMode;
    }

    private static void setNightMode(int nightMode) {
        if (Util.isNightModeSupported()) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    public Ic2WebView(Context context) {
        super(context);
    }

    /**
     * This must be called before the view takes keyboard focus, because the flag is read only in
     * onCreateInputConnection.
     */
    public Ic2WebView disableAutoSuggestion() {
        this.hasAutoSuggestion = false;
        return this;
    }

    public Ic2WebView enableJavaScript() {
        getSettings().setJavaScriptEnabled(true);
        return this;
    }

    public Ic2WebView enableJavaScriptDialog() {
        // A WebChromeClient must be set for the WebView to show JavaScript alert and confirm
        // dialogs.
        setWebChromeClient(new WebChromeClient());
        return this;
    }

    public Ic2WebView loadURL(String url, Map<String, String> additionalHttpHeaders) {
        loadUrl(url, additionalHttpHeaders);
        return this;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);

        if (!hasAutoSuggestion) {
            // disable autocompletion/auto-suggestion
            outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
            // After the variation bits are cleared, the web-password variation is set, which
            // keyboards treat as a password field and so show no suggestions.
            outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }

        return inputConnection;
    }

}
