/*
 * Serves the web engine's network requests itself instead of letting the UC engine fetch them.
 * requestURL wraps the engine's arguments in a WingRequestAdapter through formatRequest, then
 * sendRequest rewrites the URL to a real HTTP address and submits a task to a shared thread pool.
 * The task opens an HttpURLConnection and adds the engine's headers, a session cookie from
 * LoginHelper, a user agent and a device description, then uploads any POST data. It reports
 * status, filtered headers and body back through the request's EventHandler and ends every
 * exchange with endData. WingNetworkDecider decides which URLs get the session cookie.
 */
package com.alibaba.android.wing.util.http.uc;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.http.HttpClient;
import com.alibaba.android.wing.util.http.NetworkTool;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.uc.webview.export.internal.interfaces.EventHandler;
import com.uc.webview.export.internal.interfaces.INetwork;
import com.uc.webview.export.internal.interfaces.IRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

public class WingNetworkAdapter implements INetwork {
    private static final String TAG = "WingNetworkAdapter";
    /**
     * At most four transfers run at once; further submissions wait in the pool's queue, shared by
     * every adapter instance.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(4);

    public void clearUserSslPrefTable() {}

    public void cancelPrefetchLoad() {}

    public String getVersion() {
        return "1.0";
    }

    public int getNetworkType() {
        return 1;
    }

    /**
     * Builds the request and sends it in one step, so the result is that of sendRequest: true once
     * the transfer is queued, not once the response arrives.
     */
    public boolean requestURL(EventHandler e, String url, String method,
            boolean isUCProxy, Map<String, String> headers, Map<String, String> ucHeaders,
            Map<String, String> uploadFileMap, Map<String, byte[]> uploadDataMap, long uploadFileTotalLen,
            int requestType, int loadType) {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "requestURL: " + url);
        }
        IRequest iRequest = formatRequest(e, url, method, isUCProxy, headers, ucHeaders, uploadFileMap,
                uploadDataMap, uploadFileTotalLen, requestType, loadType);
        return sendRequest(iRequest);
    }

    public IRequest formatRequest(EventHandler e, String url, String method,
            boolean isUCProxy, Map<String, String> headers, Map<String, String> ucHeaders,
            Map<String, String> uploadFileMap, Map<String, byte[]> uploadDataMap, long uploadFileTotalLen,
            int requestType, int loadType) {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "formatRequest: " + url);
        }
        return new WingRequestAdapter(e, url, method, isUCProxy, headers, ucHeaders,
                uploadFileMap, uploadDataMap, uploadFileTotalLen, requestType, loadType);
    }

    /**
     * Only requests made by formatRequest can be sent; any other IRequest implementation is
     * refused with false and nothing is fetched.
     */
    public boolean sendRequest(IRequest iRequest) {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "sendRequest: " + iRequest.getUrl());
        }
        if (iRequest instanceof WingRequestAdapter) {
            return sendRequest((WingRequestAdapter) iRequest);
        }
        return false;
    }

    /**
     * Maps the engine's URL to a fetchable one, then queues the transfer, so every response or
     * failure reaches the EventHandler on a pool thread, not on the caller's.
     */
    private boolean sendRequest(final WingRequestAdapter wingRequest) {
        String tmpUrl = wingRequest.getUrl();

        if (tmpUrl.startsWith("http://winport.m.trade.example")) {
            tmpUrl = HttpClient.RENDER_SERVER_HOST + "/winport" + tmpUrl.substring(30);
        } else if (tmpUrl.startsWith("wz://winport")) {
            tmpUrl = HttpClient.RENDER_SERVER_HOST + tmpUrl.substring(4);
        } else if (tmpUrl.startsWith("wz://")) {
            int firstSlashIndex = tmpUrl.indexOf('/', 6);
            String productName = tmpUrl.substring(5, firstSlashIndex);
            Product product = BeanFactory.productManager.getProductByName(productName);
            // a product that is not installed has no host: the request is not taken
            if (product == null) {
                return false;
            }
            tmpUrl = "http://" + product.domain + tmpUrl.substring(firstSlashIndex);
        }
        final String url = tmpUrl;

        final EventHandler e = wingRequest.getEventHandler();
        Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(url).openConnection();

                    httpURLConnection.setRequestMethod(wingRequest.getMethod());

                    // A non-empty Cookie header from the engine is held back so the session values
                    // can be merged into it and sent as a single Cookie header; an empty one falls
                    // to the else branch and is passed through unchanged.
                    String cookie = null;
                    if (wingRequest.getHeaders() != null) {
                        Iterator<Map.Entry<String, String>> iterator = wingRequest.getHeaders().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String name = entry.getKey();
                            String value = entry.getValue();
                            if ("Cookie".equals(name) && !TextUtils.isEmpty(value)) {
                                cookie = value;
                            } else {
                                httpURLConnection.addRequestProperty(name, value);
                            }
                        }
                    }

                    LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
                    if (null != loginHelper) {
                        String sid = loginHelper.getSid();
                        // the session goes only to the product and trade hosts the decider claims
                        if (null != sid && new WingNetworkDecider().chooseNetwork(wingRequest.getUrl()) == 1) {
                            if (null == cookie) {
                                cookie = "sid=" + sid + ";wap_session_id=" + sid;
                            } else {
                                if (!cookie.contains("sid=")) {
                                    cookie += ";sid=" + sid;
                                }

                                if (!cookie.contains("wap_session_id=")) {
                                    cookie += ";wap_session_id=" + sid;
                                }
                            }
                        }
                    }
                    if (null != cookie) {
                        httpURLConnection.addRequestProperty("Cookie", cookie);
                    }

                    WingContextImpl wingContext = Setting.getWingContext();
                    String networkType;
                    // Any detector result other than 2G, 3G or 4G is reported as wifi.
                    switch (NetworkTool.networkDetector()) {
                        case NetworkTool.TYPE_2G:
                            networkType = "2g";
                            break;
                        case NetworkTool.TYPE_3G:
                            networkType = "3g";
                            break;
                        case NetworkTool.TYPE_4G:
                            networkType = "4g";
                            break;
                        default:
                            networkType = "wifi";
                            break;
                    }
                    // Fields joined by underscores in a fixed order: SDK level, network type,
                    // screen width, height, density, as in
                    // android_<sdk>_4g_<width>_<height>_<density>.
                    String remoteEnv = "android_" + Build.VERSION.SDK_INT + "_" + networkType + "_" + Setting.getScreenWidth()
                            + "_" + Setting.getScreenHeight() + "_" + Setting.getScreenDensity();
                    // Without a context, the space after DEFAULT_UA is followed by an empty
                    // string.
                    String userAgent = "Android/" + Build.VERSION.RELEASE + " (" + Build.BRAND + " " + Build.MODEL + ";" + Locale.getDefault().toString()
                            + ") " + Setting.DEFAULT_UA + ' ' + ((wingContext != null) ? wingContext.getExtUserAgent() : (""));
                    httpURLConnection.addRequestProperty("User-agent", userAgent);
                    httpURLConnection.addRequestProperty("W-remote-env", remoteEnv);
                    // Only POST uploads a body; setDoOutput has to be set before connect, and
                    // other methods never open the output stream.
                    boolean doOutput = "POST".equals(wingRequest.getMethod());
                    if (doOutput) {
                        httpURLConnection.setDoOutput(true);
                    }

                    // Thirty seconds each for connecting and for every read; exceeding either
                    // throws and ends in the catch block below.
                    int connectTimeout = 30000;
                    int readTimeout = 30000;
                    httpURLConnection.setConnectTimeout(connectTimeout);
                    httpURLConnection.setReadTimeout(readTimeout);
                    // A 3xx response is not followed: it falls into the below-400 branch and is
                    // handed to the engine with its headers and body like a success.
                    httpURLConnection.setInstanceFollowRedirects(false);

                    httpURLConnection.connect();
                    // The upload map's values are written back to back in the map's iteration
                    // order with no separators; keys are ignored and uploadFileMap is not read.
                    if (doOutput) {
                        out = httpURLConnection.getOutputStream();
                        Iterator<Map.Entry<String, byte[]>> it = wingRequest.getUploadDataMap().entrySet().iterator();
                        while (it.hasNext()) {
                            out.write(it.next().getValue());
                        }
                        out.flush();
                        out.close();
                    }

                    int responseCode = httpURLConnection.getResponseCode();
                    if (WingConstants.allowMonitor) {
                        MonitorUtil.log("HTTPCLIENT GET " + responseCode + " RESPONSE", url);
                    }

                    // Starts empty, so the 401 and error branches pass the engine no headers at
                    // all.
                    Map<String, List<String>> filteredHeaderFields = new HashMap<String, List<String>>();
                    if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {//200-399，正常HTTP处理
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "SEND [" + url + "] GET WITH RESULT SUCCESS!");
                        }
                        // Status goes out before headers and body, the order the engine receives
                        // them in all three branches.
                        e.status(0, 0, responseCode, "");

                        //filter cookie
                        Iterator<Map.Entry<String, List<String>>> it = httpURLConnection.getHeaderFields().entrySet().iterator();
                        // Set-Cookie values starting with sid or wap_session_id are dropped, so
                        // the engine never stores the session cookie this adapter adds itself; a
                        // Set-Cookie key whose values are all dropped is left out, and every other
                        // header is copied unchanged.
                        while (it.hasNext()) {
                            Map.Entry<String, List<String>> entry = it.next();
                            String key = entry.getKey();
                            List<String> values = entry.getValue();
                            if ("Set-Cookie".equals(key)) {
                                List<String> cookieList = new ArrayList<String>(entry.getValue().size());
                                Iterator<String> it2 = values.iterator();
                                while (it2.hasNext()) {
                                    String cookieItem = it2.next();
                                    if (!cookieItem.startsWith("sid") && !cookieItem.startsWith("wap_session_id")) {
                                        cookieList.add(cookieItem);
                                    }
                                }
                                if (cookieList.size() > 0) {
                                    filteredHeaderFields.put(key, cookieList);
                                }
                            } else {
                                filteredHeaderFields.put(key, entry.getValue());
                            }
                        }

                        e.headers(filteredHeaderFields);

                        // Decompression happens only when one of the Content-Encoding values is
                        // exactly gzip; any other encoding is passed on undecoded.
                        List<String> ces = httpURLConnection.getHeaderFields().get("Content-Encoding");
                        if (ces != null && ces.contains("gzip")) {
                            in = new GZIPInputStream(httpURLConnection.getInputStream());
                        } else {
                            in = httpURLConnection.getInputStream();
                        }
                        // The whole body is buffered in memory and handed over in a single data
                        // call.
                        byte[] resultBytes = IOUtils.toByteArray(in);
                        if (resultBytes != null) {
                            e.data(resultBytes, resultBytes.length);
                        }
                        if (WingConstants.allowMonitor) {
                            MonitorUtil.log("HTTPCLIENT FINISH DOWNLOAD URL WITH CONTENT LENGTH: " + resultBytes.length, url);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // A 401 starts a login with a null argument and is reported to the engine
                        // as 404 with no headers and no body, so the engine never sees the 401
                        // code.
                        if (null != loginHelper) {
                            loginHelper.doLogin(null);
                        }

                        e.status(0, 0, HttpURLConnection.HTTP_NOT_FOUND, "");
                        e.headers(filteredHeaderFields);
                    } else {//其他，HTTP异常时返回
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "SEND [" + url + "] GET WITH RESULT FAIL(RESPONSE CODE: " + responseCode + ")!");
                        }

                        // Codes of 400 and above other than 401 are reported with their real value
                        // but no headers or body.
                        e.status(0, 0, responseCode, "");
                        e.headers(filteredHeaderFields);
                    }
                    // Every exchange that got a response ends here whatever its status, and true
                    // becomes the Future's value.
                    e.endData();
                    return true;
                } catch (Exception ex) {
                    WingLOG.e(TAG, "SEND GET WITH RESULT FAIL!", ex);
                    // end the request so the engine does not wait for it
                    e.endData();
                } finally {
                    // Runs on every path; out was already closed after the upload, and closing it
                    // quietly again covers a write that threw.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                    IOUtils.close(httpURLConnection);
                }
                // Reached only after an exception, which makes the Future's value false.
                return false;
            }
        };

        // The Future is kept on the request, and true is returned as soon as the task is queued,
        // whatever the HTTP outcome.
        Future<Boolean> future = EXECUTOR_SERVICE.submit(task);
        wingRequest.setFuture(future);
        return true;
    }
}
