/*
 * Holds the remote-debug state in two volatile statics, which initDownload writes and other
 * threads read through the getters. initDownload sets the server and flag first, runs the debug
 * setup, and only then starts the script download. The flag can therefore be true before the
 * script file exists.
 */
package com.alibaba.android.wing.util;

import android.net.Uri;

import com.alibaba.android.wing.product.util.DebugUtil;
import com.alibaba.android.wing.util.http.HttpDownload;

/**
 * Developer remote debugging: once a debug server is set (a {@code #wingremotedebug} URL),
 * pages are rendered by that server.
 */
public class DevelopUtil {

    private static volatile boolean remoteFlag = false;
    private static volatile String serverIP;

    /** True once a remote debug server is set. */
    public static boolean getRemoteFlag() {
        return remoteFlag;
    }

    /** The debug server as {@code scheme://host[:port]}, or null. */
    public static String getServerIP() {
        return serverIP;
    }

    /**
     * Sets the debug server from {@code url} (its scheme, host and port), turns remote render on,
     * makes the server's host the debug host and registers this device with it, and downloads the
     * debug script that {@code url} names into the weinre.js file every rendered page includes.
     */
    public static void initDownload(final String url) {
        Uri uri = Uri.parse(url);
        serverIP = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        remoteFlag = true;
        Setting.setDebugHostIP(uri.getHost());
        DebugUtil.init();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpDownload.downloadNet(url, Setting.getWeinre().substring("file://".length()));
            }
        }).start();
    }
}
