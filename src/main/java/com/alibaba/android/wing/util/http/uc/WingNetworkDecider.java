package com.alibaba.android.wing.util.http.uc;

import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.uc.webview.export.internal.interfaces.INetworkDecider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WingNetworkDecider implements INetworkDecider {
    private static final String TAG = "WingNetworkDecider";

    public int chooseNetwork(String url) {
        boolean isWingNetwork = url.startsWith("wz://") || isWingHost(url);
        if (isWingNetwork) {
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "Choose [Wing Network] for url: " + url);
            }
            return 1;
        } else {
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "Choose [UC Network] for url: " + url);
            }
            return 0;
        }
    }

    /**
     * A URL that fails to parse or has a null host is not a Wing host; lowercasing with Locale.US
     * lets a host such as Shop.TRADE.example still match.
     */
    private static boolean isWingHost(String url) {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException ex) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.endsWith(".trade.example") || host.equals("100.67.31.94");
    }
}
