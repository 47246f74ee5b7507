package com.alibaba.android.wing.product;

import android.webkit.WebResourceResponse;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.TestApp;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.product.impl.ProductManagerImpl;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    @Before
    public void start() {
        // Runs before every test, so each test begins from what TestApp.init prepares and installs
        // its products on top of that.
        TestApp.init();
    }

    @Test
    public void installsFullGzippedAndDiffPackages() throws Exception {
        // Installs product inst at 1.0 with three files; the following diff needs an installed 1.0
        // to apply onto.
        TestApp.install("inst", "1.0", "package.json", "{}", "a.txt", "a1", "b.txt", "b1");
        assertEquals("a1", text("wz://inst/a.txt"));

        // a gzipped diff: changes a.txt, deletes b.txt, adds c.txt, keeps package.json
        BeanFactory.productManager.installProductFile(TestApp.file("inst-base-1.0_1.1.wz.gz",
                gzip(TestApp.pack("a.txt", "a2", "b.txt", null, "c.txt", "c2"))), true);
        // The file name inst-base-1.0_1.1 names a diff from 1.0 to 1.1, and the test expects the
        // installed version to take the target, 1.1.
        assertEquals("1.1", BeanFactory.productManager.getProductByName("inst").version);
        assertEquals("a2", text("wz://inst/a.txt"));
        // Read straight from the cache: text() calls getCacheAsString on the entry, so it would
        // throw on the missing entry instead of showing it as null.
        assertNull(BeanFactory.wingCache.get("wz://inst/b.txt"));
        assertEquals("c2", text("wz://inst/c.txt"));
        // package.json was not in the diff, so this checks that files the diff leaves out carry
        // over from 1.0.
        assertEquals("{}", text("wz://inst/package.json"));

        // a batch whose second file fails rolls back whole: both are reported, the old files stay
        Map<String, File> batch = new LinkedHashMap<>();
        // A full base package at 2.0, valid on its own.
        batch.put("full", TestApp.file("inst-base-2.0.wz", TestApp.pack("package.json", "{}", "a.txt", "a3")));
        // Named without -base-, which the next test shows is refused, so this entry is the failing
        // second one.
        batch.put("bad", TestApp.file("inst-2.1.wz", TestApp.pack("a.txt", "x")));
        // runInstallTemplate returns the keys it reports as failed; both keys are expected even
        // though only "bad" was broken.
        assertEquals(batch.keySet(), ((ProductManagerImpl) BeanFactory.productManager).runInstallTemplate(batch));
        // The 1.0 base file is still in the local product directory, so the rollback left the 2.0
        // package uninstalled.
        assertTrue(new File(Setting.getLocalProductDirectory(), "inst-base-1.0.wz").exists());
    }

    @Test
    public void installRefusesBadNamesAndDiffsFromAnotherVersionAndKeepsTheSameVersionUnlessForced() throws Exception {
        TestApp.install("rule", "1.0", "package.json", "{}", "a.txt", "a1");
        // The three names are refused for different reasons: no -base- part, a diff starting from
        // 2.0 while 1.0 is installed, and a diff starting from 1.1.
        for (String name : new String[]{"rule-1.1.wz", "rule-base-2.0_2.1.wz", "rule-base-1.1_1.0.wz"}) {
            try {
                BeanFactory.productManager.installProductFile(TestApp.file(name, TestApp.pack("a.txt", "x")), true);
                // fail(name) reports which file name was accepted when it should have thrown
                // ProductInstallException.
                fail(name);
            } catch (ProductInstallException expected) {
            }
        }
        // Same version 1.0 with the second argument false, that is, not forced; the test expects
        // a1 to remain instead of a2.
        BeanFactory.productManager.installProductFile(TestApp.file("rule-base-1.0.wz",
                TestApp.pack("package.json", "{}", "a.txt", "a2")), false);
        assertEquals("a1", text("wz://rule/a.txt"));
    }

    @Test
    public void productUrlsDownloadAndInstallEachPackageOrEnableDebug() throws Exception {
        final Map<String, byte[]> files = new HashMap<>();
        files.put("/dl1-base-1.0.wz.gz", gzip(TestApp.pack("package.json", "{}", "a.txt", "one")));
        files.put("/dl2-base-2.0.wz", TestApp.pack("package.json", "{}", "a.txt", "two"));
        // Binds to loopback with port 0 so the system picks a free port; the handler answers each
        // path with the bytes registered for it in files.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the address and port the server actually bound, since port 0 gave no fixed
        // number.
        String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        try {
            // Two package URLs joined by ';' with the #product fragment; the opened activity is
            // expected to be finishing at once while the downloads continue, which is why the next
            // step waits.
            assertTrue(TestApp.open(base + "dl1-base-1.0.wz.gz;" + base + "dl2-base-2.0.wz#product").get().isFinishing());
            TestApp.idleUntil(() -> BeanFactory.productManager.getAllProductName().contains("dl1")
                    && BeanFactory.productManager.getAllProductName().contains("dl2"));
            assertEquals("one", text("wz://dl1/a.txt"));
            assertEquals("two", text("wz://dl2/a.txt"));

            // A product URL with no package before the fragment still finishes the activity.
            assertTrue(TestApp.open(base + "#product").get().isFinishing());
            // The action=enabledDebug query is expected to set WingConstants.isDebug, so the wait
            // ends only once it is true.
            TestApp.open(base + "?action=enabledDebug#product");
            TestApp.idleUntil(() -> WingConstants.isDebug);
        } finally {
            // isDebug is static and would leak into later tests, so it is reset even when an
            // assertion fails; stop(0) stops the server without waiting for exchanges.
            WingConstants.isDebug = false;
            server.stop(0);
        }
    }

    @Test
    public void routesByNameOrDomainThroughProductRulesThenDefaultRulesIntoActivityGroups() throws Exception {
        TestApp.install("route", "1.0", "package.json", "{\"main\":\"page/home.html\",\"domain\":\"route.example.org\"}",
                "config/route", "^/i/(\\d+)\\.html$ /page/detail.html?id=$1\n^/j\\.html$ /static/j.html\n"
                        + "global ^/g/(\\d+)\\.html$ /page/detail.html?id=$1\n",
                "config/activity", "group /pages/detail 3\n",
                "pages/home/layouts/view.json", "{}", "pages/detail/layouts/view.json", "{}");

        // An empty path falls back to main page/home.html, which is expected as /pages/home in
        // view mode.
        assertRoute("wz://route/", "/pages/home", "view");
        ProductURL main = assertRoute("wz://route?from=x", "/pages/home", "view");
        assertEquals("x", main.getParam("from"));
        // Matched through the domain and the first rule: $1 becomes id=7, and the caller's own
        // query (from=x) is kept beside it.
        ProductURL byRule = assertRoute("https://route.example.org/i/7.html?from=x", "/pages/detail", "view");
        assertEquals("7", byRule.getParam("id"));
        assertEquals("x", byRule.getParam("from"));
        // The edit.htm suffix is expected to set view_mode to edit, while the page stays
        // /pages/detail.
        ProductURL edit = assertRoute("wz://route/page/detail/edit.htm?id=1", "/pages/detail", "edit");
        assertEquals(3, edit.getGroup());
        // main has no group line in config/activity, so its group is 0.
        assertEquals(0, main.getGroup());
        // Reached only through the global rule, because /g/8.html matches no other line.
        assertEquals("8", assertRoute("wz://route/g/8.html", "/pages/detail", "view").getParam("id"));
        // /j.html maps to /static/j.html, which is not a page, so parse gives null; assertRoute
        // would throw here, hence the direct call.
        assertNull(Router.parse("wz://route/j.html"));
        // The query value is split at the first '=' only, so t=a=b keeps "a=b".
        assertEquals("a=b", assertRoute("wz://route/?t=a=b", "/pages/home", "view").getParam("t"));
    }

    @Test
    public void servesProductFilesTheBridgeScriptAndLocalFilesToThePage() throws Exception {
        TestApp.install("serve", "1.0", "package.json", "{\"domain\":\"serve.example.org\"}", "index.html", "<p>${module}</p>",
                "pages/index/page.txt", "", "js/app.js", "var a = 1;");
        // The ?v= query is ignored for the cache lookup, and the domain URL reaches the same file.
        assertEquals("var a = 1;", text("wz://serve/js/app.js?v=1"));
        assertEquals("var a = 1;", text("https://serve.example.org/js/app.js?v=2"));

        WingWebView webView = pageWebView("wz://serve/page/index.html");
        WebResourceResponse file = intercept(webView, "https://serve.example.org/js/app.js?v=3");
        // The mime type comes from the .js extension of the intercepted URL.
        assertEquals("text/javascript", file.getMimeType());
        assertEquals("var a = 1;", body(file));
        String bridge = body(intercept(webView, "wz://wing.android.js"));
        // The bridge script is served with its ${jsbridge} placeholder already replaced.
        assertTrue(bridge.contains("win._wingNative") && !bridge.contains("${jsbridge}"));
        File local = TestApp.file("local.css", "p{}".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse css = intercept(webView, "localfile://" + local.getAbsolutePath());
        assertEquals("text/css", css.getMimeType());
        assertEquals("p{}", body(css));
        assertNull(BeanFactory.wingCache.get("file://" + local.getAbsolutePath() + "#top"));
    }

    @Test
    public void loginGatedPageSignsInAndLoadsOnTheLoginResult() throws Exception {
        // config/access.txt lists URL patterns, with * as wildcard, that need sign-in before the
        // page loads.
        TestApp.install("gate", "1.0", "package.json", "{}", "index.html", "<p>${module}</p>",
                "pages/secret/layouts/view.json", "{}", "config/access.txt", "NEED:wz://gate/page/secret*\n");
        LoginHelper login = BeanFactory.getBean("loginHelper");
        assertFalse(login.isLogin());

        // Opening the gated page is expected to sign in first; the wait on curProductURL ends when
        // the page loads with the sign-in result.
        WingContextImpl page = TestApp.open("wz://gate/page/secret.html?id=1").get().getWingContext();
        TestApp.idleUntil(() -> page.curProductURL != null);
        assertTrue(login.isLogin());
        // doingLogin must be back to false, or a later sign-in would be refused.
        assertFalse(LoginHelper.doingLogin.get());
        assertEquals("/pages/secret", page.curProductURL.getSimplePath());
    }

    @Test
    public void productApiListsInstalledProductsAndLogsPageErrors() throws Exception {
        TestApp.install("api", "1.0", "package.json", "{}", "index.html", "<p>${module}</p>", "pages/index/page.txt", "");
        JSBridgeImplEG17 bridge = (JSBridgeImplEG17) TestApp.core(pageWebView("wz://api/page/index.html"))
                .getJavascriptInterface("_wingNative");

        // syncHandler("product", "getAll") answers JSON whose data array holds the installed
        // product names.
        assertTrue(JSON.parseObject(bridge.syncHandler("product", "getAll")).getJSONArray("data").contains("api"));
        bridge.syncHandler("product", "error", "page failed");
        // The "error" call is expected to log its message under the tag js, which ShadowLog
        // records.
        assertTrue(ShadowLog.getLogsForTag("js").stream().anyMatch(log -> "page failed".equals(log.msg)));
    }

    /**
     * Checks that the URL routes to path and view_mode and returns the result for further checks;
     * it throws if parse gives null.
     */
    private static ProductURL assertRoute(String url, String path, String viewMode) {
        ProductURL routed = Router.parse(url);
        assertEquals(path, routed.getSimplePath());
        assertEquals(viewMode, routed.getParam("view_mode"));
        return routed;
    }

    /** Opens a product page and returns the web view that shows it. */
    private static WingWebView pageWebView(String url) {
        WingContextImpl page = TestApp.open(url).get().getWingContext();
        TestApp.idleUntil(() -> page.getWebView() != null);
        return page.getWebView();
    }

    /**
     * Throws NullPointerException when the URL is not in wingCache, so checks for absence read the
     * cache directly.
     */
    private static String text(String url) {
        return BeanFactory.wingCache.get(url).getCacheAsString();
    }

    private static WebResourceResponse intercept(WingWebView webView, String url) {
        // Calls the page's own web view client directly, so a URL is resolved the way the page
        // would see it without loading anything.
        return TestApp.core(webView).getWebViewClient().shouldInterceptRequest((android.webkit.WebView) webView.getCoreView(), url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        // The response's stream is closed after reading so each intercept leaves no open input.
        try (InputStream in = response.getData()) {
            return IOUtils.toString(in);
        }
    }

    private static byte[] gzip(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream before toByteArray is what writes the gzip trailer; reading
        // out inside the try would give truncated data.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }
}
