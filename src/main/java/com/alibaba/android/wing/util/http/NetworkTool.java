/*
 * Classifies the active network as disconnected, Wi-Fi, a mobile generation or unknown, using the
 * platform connectivity and telephony services. Both services are reached through
 * Setting.getContext(), which must already be set. HttpClient uses the result to label each
 * request's environment header.
 */
package com.alibaba.android.wing.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.android.wing.util.Setting;

public class NetworkTool {
    /**
     * Return codes of networkDetector; TYPE_UNKNOW also covers an active network that is neither
     * Wi-Fi nor mobile.
     */
    public static final int TYPE_DISCONNECT = -1;
    public static final int TYPE_UNKNOW = 0;
    public static final int TYPE_2G = 1;
    public static final int TYPE_3G = 2;
    public static final int TYPE_4G = 3;
    public static final int TYPE_WIFI = 4;

    public static int networkDetector() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Setting.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        int type = TYPE_UNKNOW;
        // No active network gives TYPE_DISCONNECT. A connection type other than Wi-Fi or mobile,
        // such as Ethernet, skips both branches and keeps TYPE_UNKNOW.
        if (info == null) {
            type = TYPE_DISCONNECT;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = TYPE_WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) Setting.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Maps the radio technology onto a generation. Mobile types not listed here, including
            // any newer than LTE, match no case and keep TYPE_UNKNOW from its initial value.
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN://(api level 8): Current network is iDen
                {
                    type = TYPE_2G;
                }
                break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B://(api level 9): Current network is EVDO revion B
                case TelephonyManager.NETWORK_TYPE_EHRPD://eHRPD:    Current network is eHRPD
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                {
                    type = TYPE_3G;
                }
                break;
                // LTE is the only radio type counted as 4G.
                case TelephonyManager.NETWORK_TYPE_LTE://(api level 11): Current network is LTE
                {
                    type = TYPE_4G;
                }
                break;
                // The platform reports NETWORK_TYPE_UNKNOWN when it cannot tell the type; this
                // case only repeats the initial value.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                    type = TYPE_UNKNOW;
                }
            }
        }
        return type;
    }
}
