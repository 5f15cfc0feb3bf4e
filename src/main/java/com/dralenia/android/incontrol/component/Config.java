/*
 * Fixed build-time settings: a boolean flag and the chosen ID API version, whose enum maps each
 * version to a lowercase path segment.
 */
package com.dralenia.android.incontrol.component;

public class Config {
    public static final DraleniaIDApiVersion DRALENIA_ID_API_VERSION = DraleniaIDApiVersion.V2;
    public static final boolean API_EVENT_LOG_HACK = true;

    public enum DraleniaIDApiVersion {
        V1("v1"), V2("v2");

        private final String path;

        DraleniaIDApiVersion(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
