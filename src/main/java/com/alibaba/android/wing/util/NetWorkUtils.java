/*
 * Classifies the device's active connection as one of the labels "none", "wifi", "2g", "3g" or
 * "4g", and also offers integer-based connectivity checks. getNetWork asks ConnectivityManager for
 * the active NetworkInfo through the application context held by Setting. It maps a Wi-Fi type
 * name directly and hands a lowercased mobile subtype name to getMobileType, which tries the 2G,
 * 3G and 4G name lists in that order. isFasterThen2G is built on getNetWork, while isAvailable and
 * getNetworkType take a caller's Context and work with Android's numeric network types. Setting
 * must hold an application context before getNetWork or isFasterThen2G is called.
 */
package com.alibaba.android.wing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.Locale;

public class NetWorkUtils {

    /**
     * These constants are the only values getNetWork returns, always as these same references,
     * which is what lets isFasterThen2G compare them with ==.
     */
    public interface NetWork {
        public static final String TYPE_NONE = "none";
        public static final String TYPE_WIFI = "wifi";
        public static final String TYPE_4G = "4g";
        public static final String TYPE_3G = "3g";
        public static final String TYPE_2G = "2g";
    }

    /**
     * Lowercase radio subtype names, matched exactly (or, for "cdma", by prefix) against the
     * lowercased value of NetworkInfo.getSubtypeName().
     */
    private static final String LTE = "lte";
    private static final String LTE_CA = "lte_ca";
    private static final String NR = "nr";
    private static final String UMB = "umb";
    private static final String HSPA_PLUS = "hspa+";
    private static final String UMTS = "umts";
    private static final String ONEXRTT = "1xrtt";
    private static final String EHRPD= "ehrpd";
    private static final String EVDO0 = "evdo0";
    private static final String EVDOA = "evdoa";
    private static final String EVDOB = "evdob";
    private static final String HSUPA = "hsupa";
    private static final String HSDPA = "hsdpa";
    private static final String HSPA = "hspa";
    private static final String WIFI = "wifi";
    private static final String MOBILE = "mobile";
    private static final String GSM = "gsm";
    private static final String GPRS = "gprs";
    private static final String EDGE = "edge";
    private static final String CDMA = "cdma";

    /**
     * 获取当前网络状态
     */
    public static String getNetWork() {
        Context context = Setting.getApplicationContext();
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getActiveNetworkInfo();
        String netWork = NetWork.TYPE_NONE;
        if (info != null) {
            String typeName = info.getTypeName();
            if (TextUtils.isEmpty(typeName)) {
                return NetWork.TYPE_NONE;
            }
            // Locale.US keeps the lowercasing independent of the device language, so "MOBILE"
            // still becomes "mobile" under locales with special casing rules for the letter I.
            typeName = typeName.toLowerCase(Locale.US);
            if (typeName.equals(WIFI)) {
                netWork = NetWork.TYPE_WIFI;
            } else if (typeName.equals(MOBILE)) {
                // For example a subtype of "LTE" becomes "lte" and is classed as "4g"; a subtype
                // that matches no list gives "none" even though a mobile link is active.
                String subTypeName = info.getSubtypeName().toLowerCase(Locale.US);
                netWork = getMobileType(subTypeName);
            }
        }
        return netWork;
    }

    public static boolean isFasterThen2G() {
        String type = NetWorkUtils.getNetWork();
        // Returns false for "2g" and for "none".
        return type == NetWork.TYPE_WIFI || type == NetWork.TYPE_4G || type == NetWork.TYPE_3G;
    }

    /**
     * Detect if network is available or not. Note: This method must have "android.permission.ACCESS_NETWORK_STATE" permission before use.
     */
    public static boolean isAvailable(Context context) {
        // Any non-negative type counts as available; only the -9 sentinel means no usable
        // connection.
        return getNetworkType(context) < 0 ? false : true;
    }

    /**
     * Get the type of current network. Note:This method must have "android.permission.ACCESS_NETWORK_STATE".
     *
     * @param context Context
     *
     * @return -9 if the context is null, there is no ConnectivityManager or no active connection;
     * otherwise the type of the active network as reported by {@link NetworkInfo#getType()}
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return -9;
        }

        // -9 is kept when there is no active network info or it is neither connected nor
        // connecting; a network that is still connecting already reports its type.
        int type = -9;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            type = -9;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                type = info.getType();
            }
        }
        return type;
    }

    private static boolean has3g(String subTypeName) {
        // Names starting with "cdma" count as 3G whatever follows; all other names must match
        // exactly.
        return subTypeName.startsWith(CDMA)|| subTypeName.equals(UMTS) || subTypeName.equals(ONEXRTT) || subTypeName.equals(EHRPD)
                || subTypeName.equals(EVDO0) || subTypeName.equals(EVDOA) || subTypeName.equals(EVDOB)
                || subTypeName.equals(HSUPA) || subTypeName.equals(HSDPA) || subTypeName.equals(HSPA);
    }

    private static boolean has4g(String subTypeName) {
        // "hspa+" is 4G here while plain "hspa" is 3G; exact matching keeps the two apart.
        return subTypeName.equals(LTE) || subTypeName.equals(UMB) || subTypeName.equals(HSPA_PLUS)
                || subTypeName.equals(LTE_CA) || subTypeName.equals(NR);
    }

    /**
     * Tries 2G, then 3G, then 4G; the lists share no name, so the order changes no result. An
     * empty or unknown subtype yields "none".
     */
    private static String getMobileType(String subTypeName) {
        String netWork = NetWork.TYPE_NONE;
        if (has2g(subTypeName)) {
            netWork = NetWork.TYPE_2G;
        } else if (has3g(subTypeName)) {
            netWork = NetWork.TYPE_3G;
        } else if (has4g(subTypeName)) {
            netWork = NetWork.TYPE_4G;
        }
        return netWork;
    }

    private static boolean has2g(String subtypeName) {
        return subtypeName.equals(GSM) || subtypeName.equals(GPRS) || subtypeName.equals(EDGE);
    }
}
