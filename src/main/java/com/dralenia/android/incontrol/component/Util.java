/*
 * Static helpers shared by the app: null-tolerant comparisons of strings, string lists and dates,
 * substring searches, text formatting for device, version, signal, dates and bit rates, and IPv4
 * netmask handling. netmaskToPrefixLength(String) resolves the text through getInetAddressByName,
 * packs the bytes with inetAddressToInt, then counts bits, yielding 0 when resolution fails.
 */
package com.dralenia.android.incontrol.component;

import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    public final static String LOG_TAG = "InControl";

    public static boolean isNightModeSupported() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isDomain(String v) {
        return v != null && Patterns.DOMAIN_NAME.matcher(v).matches();
    }

    public static boolean isIP(String v) {
        return v != null && Patterns.IP_ADDRESS.matcher(v).matches();
    }

    /**
     * Two nulls are equal; a null against a non-null is not, in either order.
     */
    static boolean stringEquals(String s0, String s1) {
        if (s0 == null && s1 == null)
            return true;
        if (s0 == null)
            return false;
        return s0.equals(s1);
    }

    /**
     * Order-sensitive: sizes must match and elements must be pairwise equal under
     * TextUtils.equals, which treats two null elements as equal.
     */
    static boolean stringArrayEquals(ArrayList<String> list0, ArrayList<String> list1) {
        if (list0 == null && list1 == null)
            return true;
        if (list0 == null || list1 == null || list0.size() != list1.size())
            return false;
        for (int i = 0; i < list0.size(); i++) {
            if (!TextUtils.equals(list0.get(i), list1.get(i)))
                return false;
        }
        return true;
    }

    /**
     * A substring test, not equality: true when any element contains v. Elements and v must be
     * non-null; a null or empty list gives false.
     */
    static boolean stringArraySetContainsCaseSensitive(ArrayList<String> set, String v) {
        if (set != null && !set.isEmpty()) {
            for (String setItem : set) {
                if (setItem.contains(v))
                    return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test, lowering both sides with the default locale.
     */
    static boolean stringArrayContains(ArrayList<String> list, String v) {
        if (list != null && !list.isEmpty()) {
            String v2 = v.toLowerCase();
            for (String t : list) {
                if (t.toLowerCase().contains(v2))
                    return true;
            }
        }
        return false;
    }

    /**
     * Nulls sort last: (null, "a") gives 1 and ("a", null) gives -1.
     */
    static int stringCompareIgnoreCase(String s0, String s1) {
        if (s0 == null && s1 == null)
            return 0;
        if (s0 == null)
            return 1;
        if (s1 == null)
            return -1;
        return s0.compareToIgnoreCase(s1);
    }

    /**
     * A null string or non-positive max yields ""; ("router", 3) yields "rou".
     */
    public static String stringMaxLen(String s, int max) {
        if (s == null || max <= 0)
            return "";
        if (s.length() <= max)
            return s;
        return s.substring(0, max);
    }

    /**
     * Return the device name.
     * The format is "[Brand] [Model]/[OS Version] API [API Number]"
     * Example: "Google Pixel5/12 API 31"
     *
     * @return device name
     */
    public static String getDeviceName() {
        return String.format(Locale.ENGLISH, "%s %s/%s API %d",
                Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Running App's version.
     * The format is "[Version] build [Build Number]".
     * Example: "1.0.4 build 63"
     *
     * @return App Version string
     */
    public static String getAppVersionString() {
        return String.format(Locale.ENGLISH, "%s build %s", "1.0.4", 63);
    }

    public static String formatSignalString(double dBm) {
        // Negative infinity, and also NaN because the comparison is false, give null; -65.44
        // becomes "-65.4 dBm".
        if (dBm > Double.NEGATIVE_INFINITY) {
            return String.format(Locale.ENGLISH, "%.1f dBm", dBm);
        }
        return null;
    }

    static boolean dateEquals(Date d0, Date d1) {
        if (d0 == null && d1 == null)
            return true;
        if (d0 == null || d1 == null)
            return false;
        return (d0.getTime() == d1.getTime());
    }

    /**
     * -1 encodes a null date; toDate reverses it, so any negative time, including pre-epoch dates,
     * comes back as null.
     */
    static long toLong(Date d) {
        return (d != null) ? d.getTime() : -1L;
    }

    static Date toDate(long t) {
        return (t >= 0) ? new Date(t) : null;
    }

    public static String toLongDateString(Date d) {
        if (d != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            return dateFormat.format(d);
        }
        return null;
    }

    public static String toLongDateTimeString(Date d, String timeZoneName) {
        if (d != null) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            // A null name keeps the device zone; TimeZone.getTimeZone falls back to GMT for an
            // unknown ID.
            if (timeZoneName != null)
                dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneName));
            return dateFormat.format(d);
        }
        return null;
    }

    public static InetAddress getInetAddressByName(String address) {
        if (address != null) {
            try {
                // Literal addresses parse without a lookup; hostnames trigger a blocking DNS
                // query, and unresolvable ones return null.
                return InetAddress.getByName(address);
            } catch (UnknownHostException e) {
            }
        }
        return null;
    }

    public static int inetAddressToInt(InetAddress a) {
        byte[] addr = a.getAddress();
        return ((addr[3] & 0xFF) << 24) |
                ((addr[2] & 0xFF) << 16) |
                ((addr[1] & 0xFF) << 8) |
                (addr[0] & 0xFF);
    }

    public static int netmaskToPrefixLength(String netmask) {
        InetAddress a = getInetAddressByName(netmask);
        return (a != null) ? netmaskToPrefixLength(a) : 0;
    }

    public static int netmaskToPrefixLength(InetAddress netmask) {
        // smaller of the set-bit count and the position of the lowest set bit
        int netmaskBin = Integer.reverseBytes(inetAddressToInt(netmask));
        int prefix0 = Integer.bitCount(netmaskBin);
        int prefix1 = 32 - Integer.numberOfTrailingZeros(netmaskBin);
        return Math.min(prefix1, prefix0);
    }

    public static String urlEncode(String string) {
        try {
            // Form encoding, so a space becomes '+'.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getBitRateString(long bps) {
        // The input is treated as kbps. Each step divides by 1000, truncating, until the value is
        // under 1000 or the unit reaches E, with the sign dropped: 1500 gives "1 Mbps" and -999
        // gives "999 kbps".
        String units[] = {"k", "M", "G", "T", "P", "E"};
        String unitMax = units[5];
        long value = bps;
        if (value < 0)
            value = -value;

        String unitStr = "";
        for (int i = 0; i < units.length; i++) {
            String unit = units[i];
            if (value < 1000 || unit.equals(unitMax)) {
                unitStr = " " + unit + "bps";
                break;
            }
            value /= 1000;
        }
        return (value + unitStr);
    }
}
