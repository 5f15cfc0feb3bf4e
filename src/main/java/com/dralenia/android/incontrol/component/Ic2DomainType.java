/*
 * Lists the server kinds the app can talk to. Each kind holds a display name, an API domain,
 * identity-provider settings, client credentials and a flag that allows unsafe connections. parse
 * maps a domain string back to one of the constants. The nested DraleniaIDInfo holds the identity
 * domain, client ID, secret and realm for the two fixed servers.
 */
package com.dralenia.android.incontrol.component;

import com.dralenia.android.incontrol.communication.SecretKeeper;

public enum Ic2DomainType {
    MASTER("Master server", "api.master.example", new DraleniaIDInfo("id.master.example", "YOUR_MASTER_CLIENT_ID", "YOUR_MASTER_CLIENT_SECRET", "peplinkid"), SecretKeeper.getIC2ClientId(), SecretKeeper.getIC2ClientSecret(), false),
    DEV("Development server", "api.dev.example", new DraleniaIDInfo("id.dev.example", "YOUR_DEV_CLIENT_ID", "YOUR_DEV_CLIENT_SECRET", "dev"), SecretKeeper.getDevClientId(), SecretKeeper.getDevClientSecret(), true),
    /**
     * Has no fixed domain or DraleniaIDInfo, so getDomain and getDraleniaIDInfo return null for this
     * value.
     */
    APPLIANCE("Appliance", null, null, SecretKeeper.getICAClientId(), SecretKeeper.getICAClientSecret(), true);

    private final String name;
    private final String domain;
    private final DraleniaIDInfo draleniaIDInfo;
    private final String clientId;
    private final String clientSecret;
    /**
     * True for DEV and APPLIANCE, false for MASTER.
     */
    private final boolean allowUnsafeConnection;

    Ic2DomainType(String name, String domain, DraleniaIDInfo draleniaIDInfo, String clientId, String clientSecret, boolean allowUnsafeConnection) {
        this.name = name;
        this.domain = domain;
        this.draleniaIDInfo = draleniaIDInfo;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.allowUnsafeConnection = allowUnsafeConnection;
    }

    public String getName() {
        return name;
    }

    public String getDomain() { return domain; }

    public DraleniaIDInfo getDraleniaIDInfo() { return this.draleniaIDInfo; }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public boolean isAllowUnsafeConnection() {
        return allowUnsafeConnection;
    }

    // Any domain that is neither the master nor the development server is treated as an appliance
    static Ic2DomainType parse(String domain) {
        // A null domain skips both comparisons and falls through to APPLIANCE. So does any host
        // that is not an exact, case-sensitive match for MASTER's or DEV's domain.
        if (domain != null) {
            if (domain.equals(Ic2DomainType.MASTER.domain)) {
                return Ic2DomainType.MASTER;
            } else if (domain.equals(Ic2DomainType.DEV.domain)) {
                return Ic2DomainType.DEV;
            }
        }
        return APPLIANCE;
    }

    /**
     * Holds final fields set once in a package-private constructor, so instances are only created
     * inside this package, as the enum constants do.
     */
    public static class DraleniaIDInfo {
        final String domain;
        final String clientID;
        final String clientSecret;
        final String realm;

        DraleniaIDInfo(String domain, String clientID, String clientSecret, String realm) {
            this.domain = domain;
            this.clientID = clientID;
            this.clientSecret = clientSecret;
            this.realm = realm;
        }

        public String getDomain() {
            return this.domain;
        }

        public String getClientID() {
            return this.clientID;
        }

        public String getClientSecret() {
            return this.clientSecret;
        }

        public String getRealm() {
            return this.realm;
        }

        @Override
        public String toString() {
            // Returns only the identity domain, so concatenating or logging this object shows the
            // host and not the client secret.
            return this.domain;
        }
    }
}
