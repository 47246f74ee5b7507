package com.alibaba.android.wing;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import com.alibaba.android.wing.hybrid.widget.gallery.ImageViewInitTask;
import com.alibaba.android.wing.hybrid.widget.gallery.ImageViewPager;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.apibridge.RemoteImgHelper;
import com.alibaba.android.wing.util.http.HttpClient;
import com.alibaba.android.wing.util.io.IOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** Heads (request line and headers) of the requests the loopback server received, in order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.close();
        }
        BeanFactory.setBean("remoteImgHelper", null);
    }

    /**
     * Starts a loopback server that answers each request with the bytes answer gives for its head (a plain
     * socket, so header names keep their case as a server writes them); returns its host:port.
     */
    private String serve(Function<String, byte[]> answer) throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over one, and the backlog
        // of 50 holds queued connections while one is served.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server = socket;
        new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    // ISO-8859-1 maps each byte to exactly one char, so the head reads without
                    // decoding errors whatever bytes arrive.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    // The head ends at the first empty line; a request body is never read, which
                    // is enough for the GET requests sent here.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        head.append(line).append('\n');
                    }
                    // The head is recorded before answering, so once a client call returns, its
                    // head is already in requests.
                    requests.add(head.toString());
                    // Try-with-resources closes the socket right after this write, matching the
                    // Connection: close header every response carries.
                    s.getOutputStream().write(answer.apply(head.toString()));
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        // A literal IP is returned, so a URL naming localhost with the same port reaches this
        // server under a different host name.
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private static byte[] response(int code, byte[] body, String... headers) {
        // Example: response(401, new byte[0]) gives the status line "HTTP/1.1 401 Status",
        // Connection: close and Content-Length: 0, then each extra header, every line ended by
        // CRLF, and an empty line before the body.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " Status\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        byte[] headBytes = head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        // copyOf pads the head with zeros up to the full length, and arraycopy then overwrites
        // that tail with the body.
        byte[] all = Arrays.copyOf(headBytes, headBytes.length + body.length);
        System.arraycopy(body, 0, all, headBytes.length, body.length);
        return all;
    }

    /** Installs the product "net" whose domain is the given host:port. */
    private static void installProduct(String domain) throws Exception {
        TestApp.init();
        TestApp.install("net", "1.0", "package.json", "{\"domain\":\"" + domain + "\"}", "index.html", "<p/>");
    }

    @Test
    public void httpClientGetsProductUrlWithLoginCookieAndSignsInOn401() throws Exception {
        // The server answers 200 only to a request carrying a Cookie header, so any request
        // without a session gets 401.
        installProduct(serve(head -> head.contains("\nCookie: ")
                ? response(200, "data".getBytes()) : response(401, new byte[0])));
        LoginHelper login = BeanFactory.getBean("loginHelper");

        // The first request goes without a session, gets 401 and yields null; the login check
        // after it shows the 401 made the client sign in, and index 1 below is the retry with the
        // session.
        assertNull(HttpClient.sendGetWithBytesResult("wz://net/api?x=1"));
        assertTrue(login.isLogin());
        assertEquals("data", HttpClient.sendGetWithStringResult("wz://net/api?x=1"));
        String head = requests.get(1);
        assertTrue(head.startsWith("GET /api?x=1 "));
        assertTrue(head.contains("\nCookie: sid=" + login.getSid() + "\n"));
        // The user agent holds the default one followed by a space and more text.
        assertTrue(head.contains(Setting.DEFAULT_UA + " "));
        assertTrue(head.contains("\nW-remote-env: android_"));
        // another host gets no session
        HttpClient.sendGetWithStringResult("http://localhost:" + server.getLocalPort() + "/other");
        assertFalse(requests.get(2).contains("Cookie"));
    }

    @Test
    public void webEngineFetchesClaimedRequestsThroughTheAdapter() throws Exception {
        // The body is gzip-compressed, so the text asserted below only matches if the adapter
        // decodes by Content-Encoding.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("<p>from server</p>".getBytes(StandardCharsets.UTF_8));
        }
        installProduct(serve(head -> response(200, gz.toByteArray(), "Content-Type: text/html; charset=UTF-8",
                "Content-Encoding: gzip", "Set-Cookie: sid=server", "Set-Cookie: kept=1")));
        WingWebView webView = TestApp.open("https://example.org/a").get().getWingContext().getWebView();
        // A cookie put in the engine's store for the product URL must travel in the Cookie header
        // of the fetched request.
        CookieManager.getInstance().setCookie("wz://net/", "page=1");

        WebResourceResponse response = TestApp.core(webView).getWebViewClient()
                .shouldInterceptRequest((android.webkit.WebView) webView.getCoreView(), "wz://net/data.html");

        assertEquals("<p>from server</p>", IOUtils.toString(response.getData()));
        // The mime type is the Content-Type without its charset parameter.
        assertEquals("text/html", response.getMimeType());
        String head = requests.get(0);
        assertTrue(head.startsWith("GET /data.html "));
        assertTrue(head.contains("\nCookie: page=1"));
        assertTrue(head.contains(Setting.DEFAULT_UA + " "));
        // Of the two Set-Cookie headers, kept=1 reaches the engine's cookie store and sid=server
        // does not.
        String cookies = CookieManager.getInstance().getCookie("wz://net/");
        assertTrue(cookies.contains("kept=1"));
        assertFalse(cookies.contains("sid=server"));
    }

    @Test
    public void failedEngineRequestIsReportedToTheEngine() throws Exception {
        String domain = serve(head -> new byte[0]);
        // Closing the server before installing the product makes every connection to that port
        // fail.
        server.close();
        installProduct(domain);
        WingWebView webView = TestApp.open("https://example.org/a").get().getWingContext().getWebView();

        long start = System.currentTimeMillis();
        // A failed request yields null rather than a response, and the 10 s bound checks that the
        // call returns instead of waiting on it.
        assertNull(TestApp.core(webView).getWebViewClient()
                .shouldInterceptRequest((android.webkit.WebView) webView.getCoreView(), "wz://net/data.html"));
        assertTrue("the engine waited for a request that had failed", System.currentTimeMillis() - start < 10000);
        // a product that is not installed has no host to ask
        assertNull(TestApp.core(webView).getWebViewClient()
                .shouldInterceptRequest((android.webkit.WebView) webView.getCoreView(), "wz://missing/data.html"));
    }

    private static void setWifi(boolean wifi) {
        // The active network set on the shadow is always connected; only its type switches between
        // Wi-Fi and mobile.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Shows the URL as the image pager does; returns the bitmap the view shows once it is loaded. */
    private static Bitmap load(String url) {
        ImageView view = new ImageViewPager.AutoLoadPhotoView(RuntimeEnvironment.getApplication(), 0, url);
        // The view first shows a placeholder bitmap; loading is done once the drawable holds a
        // different bitmap object.
        Bitmap placeholder = ((BitmapDrawable) view.getDrawable()).getBitmap();
        TestApp.idleUntil(() -> ((BitmapDrawable) view.getDrawable()).getBitmap() != placeholder);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static byte[] png() throws IOException {
        return IOUtils.toByteArray(NetworkTest.class.getClassLoader().getResourceAsStream("res/drawable/nopic.png"));
    }

    @Test
    public void imagesLoadFromMemoryThenDiskThenNetwork() throws Exception {
        byte[] png = png();
        String host = serve(head -> response(200, png));
        TestApp.init();
        setWifi(true);
        // The disk cache is opened asynchronously; without this wait the second load could miss it
        // and reach the server again.
        TestApp.idleUntil(() -> ImageViewInitTask.IMAGE_DISK_LRU_CACHE != null);
        String url = "http://" + host + "/a.png";

        load(url);
        assertEquals(1, requests.size());
        // Counts this process's open descriptors through /proc, which needs a Linux host, to show
        // the disk hit leaves no file open.
        int openFiles = new java.io.File("/proc/self/fd").list().length;
        load(url);
        assertEquals("the second load comes from the disk cache", 1, requests.size());
        assertTrue("the disk hit closes its file", new java.io.File("/proc/self/fd").list().length <= openFiles);
        Bitmap inMemory = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A bitmap put in the memory cache under the URL must come back as that same object, with
        // no request made.
        ImageViewInitTask.imgMemoryCache.put(url, inMemory);
        assertSame(inMemory, load(url));
    }

    @Test
    public void imagesOffWifiComeFromTheRemoteImgHelper() throws Exception {
        byte[] png = png();
        String host = serve(head -> response(200, png));
        TestApp.init();
        List<String> asked = new CopyOnWriteArrayList<>();
        // The stub records each URL it is asked for and has every image except /none.png.
        BeanFactory.setBean("remoteImgHelper", new RemoteImgHelper() {
            @Override
            public byte[] downloadImg(String url) {
                asked.add(url);
                return url.endsWith("/none.png") ? null : png;
            }

            @Override
            public String getCachePath() {
                return null;
            }
        });

        // Off Wi-Fi, b.png comes from the helper (asked 1, requests 0); none.png is asked of it
        // too, gets null and goes to the server (asked 2, requests 1).
        setWifi(false);
        load("http://" + host + "/b.png");
        assertEquals(1, asked.size());
        assertEquals(0, requests.size());
        load("http://" + host + "/none.png");
        assertEquals("a helper without the image falls back to the network", 1, requests.size());
        // On Wi-Fi, c.png goes straight to the server: asked stays 2 and requests becomes 2.
        setWifi(true);
        load("http://" + host + "/c.png");
        assertEquals(2, asked.size());
        assertEquals(2, requests.size());
    }
}
