// Stand-in for the UC web engine: engine set-up and the third-party network that serves requests of the web views.
package com.uc.webview.export.extension;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.uc.webview.export.internal.interfaces.EventHandler;
import com.uc.webview.export.internal.interfaces.INetwork;
import com.uc.webview.export.internal.interfaces.INetworkDecider;
import com.uc.webview.export.utility.SetupTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Engine set-up and the third-party network.
 */
public class UCCore {
    private static final String TAG = "UCCore";
    /**
     * How long a request may take through the third-party network before the core loads it itself.
     */
    private static final long NETWORK_TIMEOUT_SECONDS = 60;

    private static volatile boolean printLog;
    private static volatile INetwork network;
    private static volatile INetworkDecider decider;

    private UCCore() {
    }

    /**
     * Logs the requests that the third-party network serves.
     */
    public static void setPrintLog(boolean enable) {
        printLog = enable;
    }

    /**
     * Starts a set-up task with its first option.
     */
    public static SetupTask setup(String key, Object value) {
        return new SetupTask().setup(key, value);
    }

    /**
     * Installs the network that fetches the requests its decider claims (chooseNetwork == 1).
     */
    public static void setThirdNetwork(INetwork thirdNetwork, INetworkDecider networkDecider) {
        network = thirdNetwork;
        decider = networkDecider;
    }

    /**
     * For the stand-in web view's core: fetches url through the third-party network when its decider claims
     * it, and waits for the answer.
     *
     * @return the answer, or null when the core must load url itself (not claimed, refused, failed, timed out
     *         or a redirect, which a served response cannot carry)
     */
    public static WebResourceResponse interceptRequest(String url, String method, Map<String, String> headers) {
        INetwork net = network;
        INetworkDecider dec = decider;
        if (net == null || dec == null || dec.chooseNetwork(url) != 1) {
            return null;
        }
        if (printLog) {
            Log.d(TAG, "third network " + method + " " + url);
        }
        Map<String, String> requestHeaders = new HashMap<String, String>();
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            requestHeaders.put("Cookie", cookie);
        }
        ResponseBuffer buffer = new ResponseBuffer();
        if (!net.requestURL(buffer, url, method, false, requestHeaders, new HashMap<String, String>(),
                new HashMap<String, String>(), new HashMap<String, byte[]>(), 0, 0, 0)) {
            return null;
        }
        return buffer.toResponse(url);
    }

    /**
     * Keeps what the network reports until endData.
     */
    private static final class ResponseBuffer implements EventHandler {
        private final CountDownLatch ended = new CountDownLatch(1);
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private int code;
        private String reason;
        private Map<String, List<String>> headers;

        @Override
        public void status(int major, int minor, int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        @Override
        public void headers(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        @Override
        public void data(byte[] data, int len) {
            body.write(data, 0, len);
        }

        @Override
        public void endData() {
            ended.countDown();
        }

        WebResourceResponse toResponse(String url) {
            try {
                if (!ended.await(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    return null;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (code < 100 || code > 599 || (code >= 300 && code < 400)) {
                return null;
            }
            String mimeType = null;
            String encoding = null;
            Map<String, String> responseHeaders = new HashMap<String, String>();
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String name = entry.getKey();
                    // the body is already decoded and complete
                    if (name == null || name.equalsIgnoreCase("Content-Encoding") || name.equalsIgnoreCase("Content-Length")) {
                        continue;
                    }
                    if (name.equalsIgnoreCase("Set-Cookie")) {
                        for (String value : entry.getValue()) {
                            CookieManager.getInstance().setCookie(url, value);
                        }
                        continue;
                    }
                    String value = TextUtils.join(", ", entry.getValue());
                    if (name.equalsIgnoreCase("Content-Type")) {
                        String[] parts = value.split(";");
                        mimeType = parts[0].trim();
                        for (int i = 1; i < parts.length; i++) {
                            String part = parts[i].trim();
                            if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                                encoding = part.substring(8).trim();
                            }
                        }
                    }
                    responseHeaders.put(name, value);
                }
            }
            String phrase = TextUtils.isEmpty(reason) ? "HTTP " + code : reason;
            return new WebResourceResponse(mimeType, encoding, code, phrase, responseHeaders,
                    new ByteArrayInputStream(body.toByteArray()));
        }
    }
}
