package com.dralenia.android.incontrol.communication;

/**
 * Client ids and secrets of the InControl servers. These are placeholders; they are read while
 * Ic2DomainType loads, so none of them may throw.
 */
public class SecretKeeper {
    public static String getIC2ClientId() {
        return "YOUR_MASTER_IC2_CLIENT_ID";
    }

    public static String getIC2ClientSecret() {
        return "YOUR_MASTER_IC2_CLIENT_SECRET";
    }

    public static String getDevClientId() {
        return "YOUR_DEV_IC2_CLIENT_ID";
    }

    public static String getDevClientSecret() {
        return "YOUR_DEV_IC2_CLIENT_SECRET";
    }

    public static String getICAClientId() {
        return "YOUR_APPLIANCE_CLIENT_ID";
    }

    public static String getICAClientSecret() {
        return "YOUR_APPLIANCE_CLIENT_SECRET";
    }
}
