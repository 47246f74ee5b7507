package com.alibaba.android.wing.util;

/**
 * Framework-wide settings. The host app may change the non-final fields before it starts the
 * framework.
 */
public class WingConstants {

    /** Intent action of the app's page Activity; new pages open through it. */
    public static final String ACTION_WEBVIEW = "com.alibaba.android.wing.action.WEBVIEW";

    /** Debug mode: verbose logs, bridge files rebuilt on each start. */
    public static boolean isDebug = false;

    /** Writes timing lines through MonitorUtil. */
    public static boolean allowMonitor = false;

    /** Keeps fetched remote page resources in the disk cache. */
    public static boolean allowRemoteCache = false;

    /** The server environment. */
    public static EnvMode envMode = EnvMode.RELEASE;

    /** How long a page waits for its data-service call, in ms. */
    public static long dsTimeout = 10000;

    /** Full URL that photo uploads are POSTed to. */
    public static String photoUploadHost = "http://localhost/upload";
}
