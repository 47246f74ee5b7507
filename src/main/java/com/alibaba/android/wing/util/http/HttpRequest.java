/*
 * Performs one blocking HTTP GET with HttpURLConnection and reports the outcome to a Function
 * before the constructor returns. withQuery builds the URL. A 2xx body is read whole and passed on
 * with the charset that charsetOf takes from Content-Type; any other status or any exception goes
 * to onError. Callers run it on a worker thread, since Android rejects network access on the main
 * thread.
 */
package com.alibaba.android.wing.util.http;

import com.alibaba.android.wing.util.io.IOUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A synchronous HTTP request: the constructor performs it and calls back before it returns.
 */
public class HttpRequest {
    /**
     * Applies to connecting and to each read separately, so a slow body can take longer than 10 s
     * in total.
     */
    private static final int TIMEOUT = 10000;

    public enum Method {
        GET
    }

    /** Receives the outcome of a request. */
    public interface Function {
        /** A 2xx answer: the body and the charset named by its Content-Type (null if none). */
        void onSuccess(byte[] data, String charset);

        /** Another answer (its HTTP status) or a failure (-1), with a description. */
        void onError(int code, String info);
    }

    /**
     * Performs the request on the calling thread.
     *
     * @param params query parameters added to the URL, UTF-8 encoded; may be null
     */
    public HttpRequest(String url, Map<String, String> params, Method method, Function function) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(withQuery(url, params)).openConnection();
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Sends the request and reads the status line; HttpURLConnection has already followed
            // redirects within the same protocol.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                function.onError(code, conn.getResponseMessage());
                return;
            }
            in = conn.getInputStream();
            byte[] data = IOUtils.toByteArray(in);
            function.onSuccess(data, charsetOf(conn.getContentType()));
        } catch (Exception e) {
            // Covers a malformed URL, a null parameter value, timeouts and read errors, and also
            // anything thrown by onSuccess itself, all reported as -1.
            function.onError(-1, e.toString());
        } finally {
            IOUtils.closeQuietly(in);
            // The stream is closed before the connection is disconnected; both calls ignore null,
            // as in is null when the status was not 2xx.
            IOUtils.close(conn);
        }
    }

    private static String withQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
        }
        // Drops the trailing & left by the loop.
        return sb.substring(0, sb.length() - 1);
    }

    private static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            part = part.trim();
            // Case-insensitive, so Charset=utf-8 matches too; text/html; charset="UTF-8" yields
            // UTF-8 with the quotes removed.
            if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                return part.substring(8).replace("\"", "");
            }
        }
        return null;
    }
}
