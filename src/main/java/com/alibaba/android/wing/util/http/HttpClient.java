package com.alibaba.android.wing.util.http;

import android.os.Build;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.util.EnvMode;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.io.ByteArrayOutputStream;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class HttpClient {
    private static final String TAG = "HttpClient";

    private static final int NET_CONNECTION_TIMEOUT = 30000;
    private static final int NET_DATARETRIEVAL_TIMEOUT = 30000;

    /**
     * This prefix is used both to rewrite render URLs and to decide which requests carry the
     * session cookie.
     */
    public static final String RENDER_SERVER_HOST = (WingConstants.envMode==EnvMode.PREPARE? "http://renders.1688.com" : "http://renders.1688.com");

    public static void sendGet(String url) {
        HttpClient.getResponseBytes(url);
    }

    public static void sendGet(String url, Map<String, String> httpHeaders) {
        HttpClient.getResponseBytes(url,httpHeaders);
    }


    public static byte[] sendGetWithBytesResult(String url) {
        return HttpClient.getResponseBytes(url);
    }

    /**
     * Decodes with the platform default charset, and an empty string stands for both a failed
     * request and an empty body.
     */
    public static String sendGetWithStringResult(String url) {
        byte[] bytes=HttpClient.getResponseBytes(url);
        return bytes!=null?new String(bytes):"";
    }

    public static byte[] sendGetWithBytesResult(String url, Map<String,String> httpHeaders){
        return HttpClient.getResponseBytes(url, httpHeaders);
    }

    public static String sendGetWithStringResult(String url, Map<String, String> httpHeaders) {
        byte[] bytes=HttpClient.getResponseBytes(url, httpHeaders);
        return bytes!=null?new String(bytes):"";
    }

    private static byte[] getResponseBytes(String url, Map<String, String> httpHeaders) {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (WingConstants.allowMonitor) {
                MonitorUtil.log("HTTPCLIENT START GET URL", url);
            }
            // The prefix checked here is 25 characters long, so substring(25) keeps everything
            // after the host and places it under "/winport" on the render server.
            if (url.startsWith("http://winport.m.1688.com")) {
                url = RENDER_SERVER_HOST + "/winport" + url.substring(25);
            }
            else if (url.startsWith("wz://winport")) {
                url = RENDER_SERVER_HOST + url.substring(4);
            } else if (url.startsWith("wz://")) {
                int idx = url.indexOf('/', 6);
                String productName = url.substring(5, idx);
                String domain = BeanFactory.productManager.getProductByName(productName).domain;
                url = "http://" + domain + url.substring(idx);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (httpHeaders != null) {
                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Caller headers go in first, and the cookie is also added with addRequestProperty, so
            // a caller Cookie header stays alongside the sid.
            LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
            // the session goes only to the render server and the hosts of installed products
            if (loginHelper != null && (url.startsWith(RENDER_SERVER_HOST) || BeanFactory.productManager.getProductByUrlString(url) != null)) {
                String sid = loginHelper.getSid();
                if (sid != null) {
                    connection.addRequestProperty("Cookie", "sid=" + sid);
                }
            }
            WingContextImpl context = Setting.getWingContext();
            StringBuilder stringBuilder = new StringBuilder();
            //build user-agent
            stringBuilder
                    .append("Android/").append(Build.VERSION.RELEASE)
                    .append(" (")
                    .append(Build.BRAND)
                    .append(" ")
                    .append(Build.MODEL)
                    .append(";")
                    .append(Locale.getDefault().toString())
                    .append(") ")
                    .append(Setting.DEFAULT_UA)
                    .append(' ')
                    .append(context != null ? context.getExtUserAgent() : "");
            //build network detection
            int networkType = NetworkTool.networkDetector();
            // Any result other than 2G, 3G or 4G, including disconnected and unknown, is sent as
            // "wifi".
            String network = "wifi";
            switch (networkType) {
                case NetworkTool.TYPE_2G:
                    network = "2g";
                    break;
                case NetworkTool.TYPE_3G:
                    network = "3g";
                    break;
                case NetworkTool.TYPE_4G:
                    network = "4g";
                    break;
            }
            StringBuilder envBuilder = new StringBuilder();
            // For SDK 28 on LTE with a 1080 by 1920 screen, the value starts
            // "android_28_4g_1080_1920_" and ends with the screen density.
            envBuilder.append("android_").append(Build.VERSION.SDK_INT).append("_").append(network)
                    .append("_").append(Setting.getScreenWidth())
                    .append("_").append(Setting.getScreenHeight())
                    .append("_").append(Setting.getScreenDensity());
            String networkDetect = envBuilder.toString();
            //set params
            connection.setRequestProperty("User-agent", stringBuilder.toString());
            connection.setRequestProperty("W-remote-env", networkDetect);
            connection.getDoInput();
            // Connecting and reading are each limited to 30 seconds, so a call can block for up to
            // about a minute.
            connection.setConnectTimeout(NET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NET_DATARETRIEVAL_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (WingConstants.allowMonitor) {
                MonitorUtil.log(new StringBuilder("HTTPCLIENT GET ").append(responseCode).append(" RESPONSE").toString(), url);
            }
            // Redirects have already been followed, and only a final 200 counts as success; any
            // other code, 204 included, returns null.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                if (WingConstants.isDebug) {
                    WingLOG.e(TAG, "SEND [" + url + "] GET WITH RESULT SUCCESS!");
                }
                in = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copyLarge(in, baos);
                byte[] bytes = baos.toByteArray();
                if (WingConstants.allowMonitor) {
                    MonitorUtil.log("HTTPCLIENT FINISH DOWNLOAD URL WITH CONTENT LENGTH: " + bytes.length, url);
                }
                return bytes;
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                // The login is only started; the request is not retried and this call still
                // returns null.
                if (loginHelper != null) {
                    loginHelper.doLogin(null);
                }
            } else {
                if (WingConstants.isDebug) {
                    WingLOG.e(TAG, "SEND [" + url + "] GET WITH RESULT FAIL(RESPONSE CODE: " + responseCode + ")!");
                }
            }
        } catch (Exception e) {
            WingLOG.e(TAG, "SEND GET WITH RESULT FAIL!", e);
        } finally {
            // Runs on every path, so the stream and connection are closed after success, HTTP
            // errors and exceptions alike.
            IOUtils.closeQuietly(in);
            IOUtils.close(connection);
        }
        return null;
    }

    private static byte[] getResponseBytes(String url) {
        return getResponseBytes(url,null);
    }

}
