/*
 * Lists each push notification type with its wire key, which is used in JSON and when parsing, and
 * a string resource for its on-screen label.
 */
package com.dralenia.android.incontrol.component;

import com.dralenia.android.incontrol.R;

public enum Ic2PushType {
    WAN("wan", R.string.push_settings_wan),
    SPEEDFUSION("speedfusion", R.string.push_settings_speedfusion),
    DEVICE("device", R.string.push_settings_device),
    IP_SEC_VPN("ipsecvpn", R.string.push_settings_ip_sec_vpn),
    AIRPROBE("airprobe", R.string.push_settings_airprobe),
    FIRMWARE_UPGRADE("fwupgrade", R.string.push_settings_firmware_upgrade);

    static Ic2PushType parse(String str) throws EnumConstantNotPresentException {
        // A linear search for an exact, case-sensitive match: "wan" finds WAN, but "WAN" does not.
        // A null or unknown key throws, and Ic2PushSettingsMap.set(String, boolean) catches that.
        for (Ic2PushType type : values()) {
            if (type.key.equals(str)) {
                return type;
            }
        }
        throw new EnumConstantNotPresentException(Ic2PushType.class, str);
    }

    final String key;
    final int stringResId;

    Ic2PushType(String key, int stringResId) {
        this.key = key;
        this.stringResId = stringResId;
    }

    public int getStringResId() {
        return stringResId;
    }
}
