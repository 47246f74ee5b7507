/*
 * Robolectric tests of page rendering: index.html is filled with page fields and the data that the
 * page's ds answers, and those answers are cached, shared, timed out or used to trigger sign-in.
 * The Backend below is registered as bean dataSource; it counts calls, can fail once or block on a
 * latch, and otherwise passes each request to DataSourceStandIn, which reads datasource.json on
 * every call. answers() rewrites that file, so a test changes the data between page opens. The
 * index template joins twelve placeholders with '|', so a rendered page is split on '|' to pick
 * single parts, such as index 4 for ${ds} and index 11 for ${query}.
 */
package com.alibaba.android.wing.product;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.TestApp;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.WingActivity;
import com.alibaba.android.wing.data.cache.DSEntry;
import com.alibaba.android.wing.data.cache.DiskDSLruCache;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.exception.JSONFormatException;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornerel.standin.DataSourceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Template render with the data service, its caches, and the JS API dataservice. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    /** The stand-in backend behind a counter; fails once with {@link #failure} or waits for {@link #gate}. */
    private static class Backend implements DataSource {
        /**
         * Gives the actual answers; Backend adds only counting, a one-time failure and blocking.
         */
        final DataSource standIn = new DataSourceStandIn();
        /**
         * Counts every call, including those that throw, so tests can check how many requests
         * reached the backend.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Read and cleared on each call, so a failure is thrown once and the next call answers
         * normally; volatile because calls may arrive off the test thread.
         */
        volatile Exception failure;
        /**
         * When set, calls wait on the latch; a latch of 0 lets them through at once.
         */
        volatile CountDownLatch gate;

        @Override
        public void init() {
        }

        @Override
        public void init(Product product) {
            // Delegated so the product's DSConfig entries are registered as DataSourceStandIn
            // builds them from productInfo.json.
            standIn.init(product);
        }

        @Override
        public String call(JSONObject request) throws UnLoginException, JSONFormatException {
            calls.incrementAndGet();
            Exception f = failure;
            // Cleared before throwing so the retry that follows the failure succeeds.
            failure = null;
            if (f instanceof UnLoginException) {
                throw (UnLoginException) f;
            } else if (f instanceof JSONFormatException) {
                throw (JSONFormatException) f;
            }
            // An interrupt ends the wait without error and the call still answers.
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException ignored) {
            }
            return standIn.call(request);
        }
    }

    /**
     * A new Backend for each test instance, so calls starts at 0 in every test.
     */
    private final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        TestApp.init();
        BeanFactory.setBean("dataSource", backend);
        // productInfo.json sets per-page cache config: home cacheType 0 with expiredTime 60, disk
        // cacheType 1 with 60, exp cacheType 0 with 0, and a with none; pages/two shows pages/a
        // twice with the same ds.
        TestApp.install("prd", "1.0", "package.json", "{}",
                "productInfo.json", q("{'resource':{'pages':{"
                        + "'home':{'ds':{'view':{'config':{'cache':{'cacheType':0,'expiredTime':60}}}}},"
                        + "'disk':{'ds':{'view':{'config':{'cache':{'cacheType':1,'expiredTime':60}}}}},"
                        + "'exp':{'ds':{'view':{'config':{'cache':{'cacheType':0,'expiredTime':0}}}}},"
                        + "'a':{'ds':{'view':{}}}}}}"),
                "index.html", "<meta name=\"viewport\" content=\"d\">${package}|${module}|${view}|${form}|${ds}"
                        + "|${productName}|${productRoot}|${wing.js}|${prd}|${k}|${nope}|${query}",
                "pages/home/x", "", "pages/disk/x", "", "pages/exp/x", "", "pages/a/x", "",
                "pages/two/views/view.json", q("{'center':{'views':["
                        + "{'url':'pages/a','ds':'prd.pages.a.view'},{'url':'pages/a','ds':'prd.pages.a.view'}]}}"));
    }

    @Test
    public void templateRenderFillsIndexWithPageAndData() throws Exception {
        answers("{'prd.pages.home.view':{'a':1}}");
        // The viewport query value w is expected to replace the meta content d, and k=v to fill
        // ${k}.
        ShadowWebView.LoadDataWithBaseURL page = load(TestApp.open("wz://prd/pages/home?k=v&viewport=w").get());
        assertEquals("http://prd/pages/home/view.htm", page.baseUrl);
        String[] parts = page.data.split("\\|");
        assertEquals("<meta name=\"viewport\" content=\"w\">pages|home|view|{}|{\"a\":1}|prd|wz://prd"
                + "|wz://wing.android.js|wz://prd|v|null", page.data.substring(0, page.data.lastIndexOf('|')));
        // ${query} is compared as parsed JSON so key order does not matter; view_mode is added
        // beside the caller's keys.
        assertEquals(JSON.parseObject(q("{'k':'v','viewport':'w','view_mode':'view'}")), JSON.parseObject(parts[11]));
        // One backend call for one render.
        assertEquals(1, backend.calls.get());
    }

    @Test
    public void dsCacheKeepsMemoryAndDiskEntriesUntilTheyExpire() throws Exception {
        answers("{'prd.pages.home.view':1,'prd.pages.disk.view':1,'prd.pages.exp.view':1}");
        String[] pages = {"home", "disk", "exp"};
        for (String name : pages) {
            assertEquals("1", dsOf(load(TestApp.open("wz://prd/pages/" + name).get()).data));
        }
        File disk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "dscache");
        // Exactly one cache file ending in .0 is expected, since only the disk page (cacheType 1)
        // writes to disk.
        assertEquals(1, disk.list((dir, file) -> file.endsWith(".0")).length);
        answers("{'prd.pages.home.view':2,'prd.pages.disk.view':2,'prd.pages.exp.view':2}");
        String[] again = new String[3];
        for (int i = 0; i < 3; i++) {
            again[i] = dsOf(load(TestApp.open("wz://prd/pages/" + pages[i]).get()).data);
        }
        // home and disk answer the cached 1 while exp, with expiredTime 0, asks the backend again
        // and gets 2.
        assertEquals("[1, 1, 2]", java.util.Arrays.toString(again));
        // with no external cache folder the disk cache lives in the internal one
        Context app = RuntimeEnvironment.getApplication();
        // With getExternalCacheDir returning null, the entry is expected under
        // getCacheDir()/internal instead.
        new DiskDSLruCache(new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        }, "internal", 1024).putDS("k", new DSEntry("3", 60));
        assertEquals(1, new File(app.getCacheDir(), "internal").list((dir, file) -> file.endsWith(".0")).length);
        // a disk cache whose folder cannot be opened drops what it is given
        new File(disk.getParentFile(), "blocked").createNewFile();
        DiskDSLruCache blocked = new DiskDSLruCache(app, "blocked", 1024);
        blocked.putDS("k", new DSEntry("4", 60));
        // The entry just put is expected to be lost rather than to throw.
        assertEquals(null, blocked.getDS("k"));
    }

    @Test
    public void sameKeyRendersShareOneCall() throws Exception {
        answers("{'prd.pages.a.view':{'a':3}}");
        WingActivity activity = TestApp.open("wz://prd/pages/two").get();
        final List<WingWebView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // collect finds both views that pages/two declares.
        assertEquals(2, views.size());
        TestApp.idleUntil(() -> views.stream().allMatch(v -> TestApp.core(v).getLastLoadDataWithBaseURL() != null));
        for (WingWebView view : views) {
            assertEquals("{\"a\":3}", dsOf(TestApp.core(view).getLastLoadDataWithBaseURL().data));
        }
        // Both views render the same data while the backend was called once.
        assertEquals(1, backend.calls.get());
        // a ds of a product that is not installed renders with no data and leaves no in-flight flag
        assertTrue(new Render(activity.getWingContext()).render(Router.parse("wz://prd/pages/a"), "nope.pages.a.view",
                null, BeanFactory.wingCache.get("wz://prd/index.html"), null));
        // The DS_CACHE key is the ds name with dots turned into slashes, and it holds {} for an
        // unknown product.
        assertEquals("{}", Render.DS_CACHE.get("nope/pages/a/view"));
    }

    @Test
    public void dsTimeoutShowsErrorPageAndUnLoginSignsInAndReloads() throws Exception {
        answers("{'prd.pages.a.view':{'a':4}}");
        long timeout = WingConstants.dsTimeout;
        // A latch of 1 blocks the backend, so the render runs past the timeout set next.
        backend.gate = new CountDownLatch(1);
        WingConstants.dsTimeout = 100;
        try {
            final WingWebView view = TestApp.open("wz://prd/pages/a").get().getWingContext().getWebView();
            // A timed-out ds loads the bundled error page instead of rendering.
            TestApp.idleUntil(() -> "file:///android_asset/error/error.html".equals(TestApp.core(view).getLastLoadedUrl()));
            // the call that timed out is cancelled, so the next one does not queue behind it
            WingConstants.dsTimeout = timeout;
            // A latch of 0 no longer blocks, so this open is expected to render {"a":4} at once.
            backend.gate = new CountDownLatch(0);
            assertEquals("{\"a\":4}", dsOf(load(TestApp.open("wz://prd/pages/a").get()).data));
        } finally {
            // Restored in finally because dsTimeout is static and later tests would keep the short
            // timeout.
            WingConstants.dsTimeout = timeout;
            backend.gate.countDown();
            backend.gate = null;
        }
        LoginHelper login = BeanFactory.getBean("loginHelper");
        String sid = login.getSid();
        // The first call of the next open throws UnLoginException; the reload after sign-in gets
        // the answer because failure was cleared.
        backend.failure = new UnLoginException();
        final WingContextImpl context = TestApp.open("wz://prd/pages/a").get().getWingContext();
        TestApp.idleUntil(() -> {
            ShadowWebView.LoadDataWithBaseURL page = TestApp.core(context.getWebView()).getLastLoadDataWithBaseURL();
            return page != null && dsOf(page.data).equals("{\"a\":4}");
        });
        // A new sid shows that the sign-in ran.
        assertNotEquals(sid, login.getSid());
    }

    @Test
    public void dataserviceAnswersTheDataServiceJson() throws Exception {
        // The dataservice call takes its ds from the URL path, /pages/home/view, so the key
        // includes the slash and differs from the ds names in productInfo.
        answers("{'prd./pages/home/view':{'a':5}}");
        JSBridgeImplEG17 bridge = bridge(TestApp.open("wz://prd/pages/a").get());
        assertEquals("{\"data\":{\"a\":5},\"errorCode\":0,\"success\":true}",
                bridge.syncHandler("dataservice", "wz://prd/pages/home/view.htm", "{\"k\":\"v\"}"));
    }

    @Test
    public void dataserviceErrorsGive201And202OrSignIn() throws Exception {
        answers("{}");
        final WingActivity activity = TestApp.open("wz://prd/pages/a").get();
        JSBridgeImplEG17 bridge = bridge(activity);
        // With an empty answers file the backend returns an ERR: text, which is expected back as
        // errorCode 201 with that text as message.
        assertEquals("{\"message\":\"ERR:unknown ds prd./pages/home/view\",\"errorCode\":201,\"success\":false}",
                bridge.syncHandler("dataservice", "wz://prd/pages/home/view.htm", "{}"));
        backend.failure = new JSONFormatException();
        // JSONFormatException is expected as errorCode 202.
        assertEquals(202, JSON.parseObject(bridge.syncHandler("dataservice", "wz://prd/pages/home/view.htm", "{}"))
                .getIntValue("errorCode"));
        final LoginHelper login = BeanFactory.getBean("loginHelper");
        final String sid = login.getSid();
        backend.failure = new UnLoginException();
        // UnLoginException gives no error result to check; the wait below looks for a new sid, a
        // cleared doingLogin and a reloaded page.
        bridge.syncHandler("dataservice", "wz://prd/pages/home/view.htm", "{}");
        // signed in, and the page is loaded again with the sign-in result
        TestApp.idleUntil(() -> !Objects.equals(sid, login.getSid()) && !LoginHelper.doingLogin.get()
                && TestApp.core(activity.getWingContext().getWebView()).getLastLoadDataWithBaseURL() != null);
    }

    /** The bridge object of the page's web view once the page is loaded, as the page's JS reaches it. */
    private static JSBridgeImplEG17 bridge(WingActivity activity) {
        // Waits for the page to load first, so the web view and its bridge object exist.
        load(activity);
        return (JSBridgeImplEG17) TestApp.core(activity.getWingContext().getWebView()).getJavascriptInterface("_wingNative");
    }

    private static ShadowWebView.LoadDataWithBaseURL load(WingActivity page) {
        final WingWebView view = page.getWingContext().getWebView();
        // Rendering ends in loadDataWithBaseURL, so the wait is for the first such call on that
        // view.
        TestApp.idleUntil(() -> TestApp.core(view).getLastLoadDataWithBaseURL() != null);
        return TestApp.core(view).getLastLoadDataWithBaseURL();
    }

    /** The ${ds} part of a rendered index.html. */
    private static String dsOf(String html) {
        // Index 4 holds ${ds} only while the fields before it contain no '|'.
        return html.split("\\|")[4];
    }

    private static void collect(View view, List<WingWebView> out) {
        // A WingWebView is taken as it is and not searched further; other view groups are searched
        // depth first.
        if (view instanceof WingWebView) {
            out.add((WingWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void answers(String json) throws Exception {
        // The wrapped source reads this file on every call, so new answers apply to the next
        // request without a restart.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "datasource.json").toPath(),
                q(json).getBytes(StandardCharsets.UTF_8));
    }

    private static String q(String json) {
        // Lets JSON be written in Java strings without escapes; any literal apostrophe turns into
        // a quote as well.
        return json.replace('\'', '"');
    }
}
