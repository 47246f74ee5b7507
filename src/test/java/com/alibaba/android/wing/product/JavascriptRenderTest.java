/*
 * Checks that a product whose package.json sets nativeRender gets its page HTML from the wing
 * product's port/render.js running in V8. It also checks that the bridge's nativeRender call sends
 * a URL through that script's navigate function. Where j2v8's native library does not load, it
 * checks the index.html template render instead. Each install restarts the engine, so the test
 * waits after every install until the engine is ready or its thread has ended. Only then does it
 * open the page and compare the HTML that was loaded.
 */
package com.alibaba.android.wing.product;

import com.alibaba.android.wing.TestApp;
import com.alibaba.android.wing.WingActivity;
import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eclipsesource.v8.V8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** V8 render of a nativeRender product and the JS API nativeRender; the template render where V8 has no native library. */
@RunWith(RobolectricTestRunner.class)
public class JavascriptRenderTest {

    @Test
    public void nativeRenderPageAndNavigateRunInV8OrFallBackToTheTemplate() throws Exception {
        TestApp.init();
        // The single entry is keyed by product, package, module and view name. Both the page's ds
        // and the script's own asyncDataService call read it, which is why {"a":1} appears twice
        // in the V8 result.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "datasource.json").toPath(),
                "{\"prd.pages.home.view\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8));
        // a product before wing: its install starts an engine that finds no port/render.js and gives up
        TestApp.install("other", "1.0", "package.json", "{}");
        // Lets the engine started by this install give up before the next install starts another
        // one.
        TestApp.idleUntil(JavascriptRenderTest::engineSettled);
        // each install restarts the engines
        TestApp.install("wing", "1.0", "package.json", "{}",
                "port/render.js", "var wingRender={render:function(o,cb){wingRequire('wz://wing/port/t.js');"
                        + "console.log('render '+o.module);_wingNative.asyncDataService("
                        + "{productName:o.productName,package:o.package,module:o.module,action:o.action},{k:'w'},"
                        + "function(e,r){cb(t(o,r));});},"
                        + "navigate:function(u,cb){asyncWingRequire({url:'wz://wing/port/n.js'},function(){"
                        + "_wingNative.rewrite('URL',u);cb(n(u));});}};",
                "port/t.js", "function t(o,r){return 'v8|'+o.module+'|'+JSON.stringify(o.ds)+'|'+JSON.stringify(r);}",
                "port/n.js", "function n(u){return 'nav|'+u;}");
        TestApp.idleUntil(JavascriptRenderTest::engineSettled);
        // On the fallback path, index.html is the template: ${module} and ${ds} are replaced to
        // give tpl|home|{"a":1}. The empty pages/home/x entry gives the package a pages/home
        // directory.
        TestApp.install("prd", "1.0", "package.json", "{\"wing\":{\"nativeRender\":true}}",
                "productInfo.json", "{\"resource\":{\"pages\":{\"home\":{\"ds\":{\"view\":{}}}}}}",
                "index.html", "tpl|${module}|${ds}", "pages/home/x", "");
        TestApp.idleUntil(JavascriptRenderTest::engineSettled);
        // V8 renders wherever j2v8's native library loads (x86-64); elsewhere the template render runs
        boolean v8 = v8Loads();
        // isHasInit turns true only after a runtime has actually started, so it must agree with a
        // direct load attempt.
        assertEquals(v8, JavascriptRender.isHasInit());

        final WingActivity activity = TestApp.open("wz://prd/pages/home?k=v").get();
        final WingWebView webView = activity.getWingContext().getWebView();
        TestApp.idleUntil(() -> TestApp.core(webView).getLastLoadDataWithBaseURL() != null);
        JSBridgeImplEG17 bridge = (JSBridgeImplEG17) TestApp.core(webView).getJavascriptInterface("_wingNative");
        // The reply is JSON with a success flag, plus data when the script's navigate callback
        // answered.
        JSONObject navigate = JSON.parseObject(bridge.syncHandler("nativeRender", "wz://prd/pages/home"));
        String html = TestApp.core(webView).getLastLoadDataWithBaseURL().data;
        if (v8) {
            // the page's data from Render, and the script's own call to the data service
            assertEquals("v8|home|{\"a\":1}|{\"a\":1}", html);
            assertTrue(ShadowLog.getLogsForTag("JavascriptRender").stream().anyMatch(l -> l.msg.endsWith("console log: render home")));
            assertEquals("nav|wz://prd/pages/home", navigate.getString("data"));
            // The script's rewrite('URL', u) starts an activity that carries the URL as an extra;
            // this waits until Robolectric records it.
            TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals("wz://prd/pages/home", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

            // a data source error is not cached: a repeated call, from the script or after the page's
            // own call with the same parameters, asks the source again and hands the error to the script
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "datasource.json").toPath(), "{}".getBytes());
            Map<String, String> call = new HashMap<>();
            call.put("productName", "prd");
            call.put("package", "pages");
            call.put("module", "gone");
            call.put("view", "view");
            for (int i = 0; i < 2; i++) {
                // Module "gone" has no entry in the emptied file. Both identical calls must reach
                // the source and come back with errorCode 201.
                assertTrue(JavascriptRender.render(null, new HashMap<>(call)).contains("\"errorCode\":201"));
            }
            // Declaring params ["k"] makes the page's own data call carry k=w from the URL. The
            // error from that call must still reach the script's output rather than being reused.
            TestApp.install("prd2", "1.0", "package.json", "{\"wing\":{\"nativeRender\":true}}", "index.html", "", "pages/home/x", "",
                    "productInfo.json", "{\"resource\":{\"pages\":{\"home\":{\"ds\":{\"view\":{\"params\":[\"k\"]}}}}}}");
            TestApp.idleUntil(JavascriptRenderTest::engineSettled);
            final WingWebView page = TestApp.open("wz://prd2/pages/home?k=w").get().getWingContext().getWebView();
            TestApp.idleUntil(() -> TestApp.core(page).getLastLoadDataWithBaseURL() != null);
            assertTrue(TestApp.core(page).getLastLoadDataWithBaseURL().data.contains("\"errorCode\":201"));
        } else {
            assertEquals("tpl|home|{\"a\":1}", html);
            // Without V8 there is no navigate script, so the reply has no data, only success.
            assertNull(navigate.get("data"));
        }
        assertTrue(navigate.getBooleanValue("success"));
    }

    private static boolean v8Loads() {
        try {
            // Releasing at once frees the runtime; any Throwable, such as UnsatisfiedLinkError
            // from a missing native library, counts as no V8.
            V8.createV8Runtime().release();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The engine is ready, or its thread has ended (no native library). */
    private static boolean engineSettled() {
        // Threads whose names start with V8RenderRunnable run the engine; once none is alive, a
        // failed start is final.
        return JavascriptRender.isHasInit() || Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("V8RenderRunnable") && t.isAlive());
    }
}
