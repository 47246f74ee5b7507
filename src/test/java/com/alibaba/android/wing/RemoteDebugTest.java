/*
 * Checks the remote-debug start path end to end under Robolectric. A loopback HTTP server serves a
 * debug script and a renderRemote endpoint, and a WebSocket server on loopback port 3000 collects
 * device messages. Opening the script URL with the wingremotedebug fragment must save the script
 * to the file that Setting.getWeinre() names and send a register message over the socket. Later
 * page opens must take their HTML from renderRemote while it answers 200, and must render locally
 * from the installed package once it answers 404.
 */
package com.alibaba.android.wing;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.phone.PhoneInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebugTest {

    /**
     * Declares the UTF-8 byte count as the response length, not the string length, so multi-byte
     * text is not cut short; closing ends the exchange for the client.
     */
    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Depth-first search that returns the first WingWebView in child order, or null. A view that
     * is not a ViewGroup ends the loop at once because the instanceof test fails.
     */
    private static WingWebView webView(View view) {
        if (view instanceof WingWebView) {
            return (WingWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WingWebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the product's page; returns the HTML its web view loads. */
    private static String openPage() {
        // Takes the Robolectric shadow of the system web view inside the demo page's WingWebView.
        // Its HTML arrives through loadDataWithBaseURL, so the test idles until such a load is
        // recorded.
        ShadowWebView core = TestApp.core(webView(TestApp.open("wz://demo/").get().getWindow().getDecorView()));
        TestApp.idleUntil(() -> core.getLastLoadDataWithBaseURL() != null);
        return core.getLastLoadDataWithBaseURL().data;
    }

    /**
     * The debug host: its render server is the loopback server the test starts; its device socket is on port
     * 3000, which the code fixes.
     */
    @Test
    public void remoteDebugUrlSetsUpDebugScriptDeviceSocketAndRemoteRender() throws Exception {
        List<String> socketMessages = new CopyOnWriteArrayList<>();
        // Binds loopback port 3000 because the code under test fixes that port. Only text messages
        // are kept, in a copy-on-write list, because the server thread adds to it while the test
        // thread reads it.
        WebSocketServer socketServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3000)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                socketMessages.add(message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        // Lets a later run bind port 3000 again while an earlier socket on it is still closing.
        socketServer.setReuseAddr(true);
        socketServer.start();
        List<String> renders = new CopyOnWriteArrayList<>();
        // Switches the renderRemote answer: true gives 200 with remote HTML, and false gives 404
        // with an empty body, which shows the local fallback.
        AtomicBoolean remoteUp = new AtomicBoolean(true);
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/debug.js", exchange -> answer(exchange, 200, "window.debugged = true;"));
        server.createContext("/renderRemote", exchange -> {
            // Keeps the raw query of each render request so the test can check the js and url
            // parameters that were sent.
            renders.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, remoteUp.get() ? 200 : 404, remoteUp.get() ? "<p>rendered remotely</p>" : "");
        });
        server.start();
        try {
            TestApp.init();
            // The index template holds ${module} and ${weinre.js}; the fallback assertion shows
            // them filled with a (from page/a.html in view.json) and the weinre file URL.
            TestApp.install("demo", "1.0", "package.json", "{}", "index.html", "<p>${module}</p><script src='${weinre.js}'></script>",
                    "pages/index/views/view.json", "{\"center\":{\"views\":[{\"url\":\"page/a.html\"}]}}",
                    "pages/a/layouts/view.json", "{}");
            // The #wingremotedebug fragment on the /debug.js URL starts debug mode.
            TestApp.open("http://localhost:" + server.getAddress().getPort() + "/debug.js#wingremotedebug");

            // Setting.getWeinre() gives a URI string, so it is turned into a File. The wait ends
            // once the downloaded script has been written and the first socket message has
            // arrived.
            File weinre = new File(URI.create(Setting.getWeinre()));
            TestApp.idleUntil(() -> weinre.length() > 0 && !socketMessages.isEmpty());
            assertEquals("window.debugged = true;", new String(Files.readAllBytes(weinre.toPath()), StandardCharsets.UTF_8));
            // The register message is the literal resister: prefix followed by the device's
            // Android id.
            assertEquals("resister:" + PhoneInfo.getAndroidId(RuntimeEnvironment.getApplication()), socketMessages.get(0));

            assertEquals("<p>rendered remotely</p>", openPage());
            // The query itself is the failure message, so a failed check shows what was sent.
            assertTrue(renders.get(0), renders.get(0).startsWith("js=wz://wing.android.js&url="));
            // From here renderRemote answers 404, so the next open must render from the installed
            // package.
            remoteUp.set(false);
            assertEquals("<p>a</p><script src='" + Setting.getWeinre() + "'></script>", openPage());
        } finally {
            // Both servers stop even when an assertion fails, which frees port 3000 for later
            // tests; stop(0) does not wait for open exchanges.
            server.stop(0);
            socketServer.stop();
        }
    }
}
