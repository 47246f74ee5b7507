/*
 * Robolectric tests that drive the _wingNative bridge object the way page script does, through
 * syncHandler, asyncHandler, uiHandler and the event methods. They then check the JavaScript the
 * bridge evaluates back into the WebView, the intents it starts, the Android shadows and the
 * storage database. Helpers open a product page or a plain web page through TestApp, use idleUntil
 * to wait until a condition holds, and read or seed the storage table directly. The xhdpi
 * qualifier fixes the screen density at 2, which the content-height check relies on.
 */
package com.alibaba.android.wing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alibaba.android.wing.exception.NoRewriteException;
import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.storage.impl.StorageImpl;
import com.alibaba.android.wing.uibridge.ui.webview.WebWaitingView;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.android.wing.util.apibridge.UrlConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's bridge {@code _wingNative}: transport, events, and the storage, loader, shake, rewrite,
 * popupWindow, huoyan, loading and tooltip APIs, called as a page calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class JSBridgeTest {

    /**
     * Prefix of the script the bridge evaluates to hand an event to the page; a delivered event
     * reads ON + 'name','data');.
     */
    private static final String ON = "if(typeof _wingNativeEventOnHandler==='function')_wingNativeEventOnHandler(";

    @Test
    public void transportAnswersCallsAndCarriesEventsBetweenPages() throws Exception {
        // Both views belong to one activity, so events between them exercise bridge-to-bridge
        // delivery inside a page.
        List<WingWebView> views = productPage();
        WingWebView a = views.get(0);
        WingWebView b = views.get(1);
        // a sync call answers an unknown API with null and a failing one with its message
        assertNull(bridge(a).syncHandler("nothing"));
        // The loader with no URL fails; only the prefix is compared because the message text is
        // not fixed here.
        assertTrue(bridge(a).syncHandler("loader").startsWith("{\"success\":false,\"errorCode\":0,\"message\":"));
        // an async call calls the page back with the result
        bridge(a).asyncHandler(7, "storage", "get", "demo", "none");
        // Callback id 7 comes back as the first argument of _wingClient.call, followed by the same
        // JSON the sync call returns.
        awaitJs(a, "_wingClient.call(7,{\"success\":false,\"errorCode\":204,\"message\":\"Storage.get fail.\"});");
        // and with the error when the handler fails
        bridge(a).asyncHandler(8, "loader");
        // The failure reaches the page through callback 8 in the same shape as a sync failure.
        TestApp.idleUntil(() -> lastJs(a).startsWith("_wingClient.call(8,{\"success\":false,\"errorCode\":0,\"message\":"));

        bridge(b).on("hello");
        // The event crosses from a's bridge to b's page because b called on for the name.
        bridge(a).trigger("hello", "d1");
        awaitJs(b, ON + "'hello','d1');");
        // a request to a name b has not registered waits until b answers to it
        bridge(a).request("ask", "q", "1");
        // The request's last argument, 1, is the callback id used to build the reply name below;
        // b's queue fills because b has not registered ask.
        TestApp.idleUntil(() -> !b.waitingEventQueue.isEmpty());
        // response registers b for ask, which releases the queued request to b's page.
        bridge(b).response("ask");
        // The reply name joins _WHCB_, a's component id and the callback id; triggering it
        // delivers an event named '1' to a.
        String callback = "_WHCB_" + a.getComponentId() + ":1";
        String asked = "if(typeof _wingNativeEventRequestHandler==='function')_wingNativeEventRequestHandler('ask','q','" + callback + "');";
        awaitJs(b, asked);
        bridge(b).trigger(callback, "answer");
        awaitJs(a, ON + "'1','answer');");
        // after off, the name waits in the queue instead of reaching the page
        bridge(b).off("hello");
        bridge(a).trigger("hello", "d2");
        TestApp.idleUntil(() -> b.waitingEventQueue.stream().anyMatch(m -> "d2".equals(m.getData())));
        // b's last script is still the request, which proves d2 never reached its page.
        assertEquals(asked, lastJs(b));

        // 300 CSS pixels times density 2 gives the 600 layout pixels checked next.
        bridge(a).reflushContentHeight(300);
        assertEquals(600, a.getLayoutParams().height);
        // an event for a page whose bridge is gone is dropped
        bridge(a).destroy();
        // Passes as long as the late event throws nothing.
        bridge(a).fireEvent("late", null);
    }

    @Test
    public void storageKeepsValuesPerProduct() {
        JSBridgeImplEG17 page = bridge(webPage());
        // Arguments after the API name are method, product, key and value.
        assertEquals("{\"success\":true,\"errorCode\":0}", page.syncHandler("storage", "put", "p1", "k", "v"));
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":\"v\"}", page.syncHandler("storage", "get", "p1", "k"));
        assertEquals("{\"success\":false,\"errorCode\":204,\"message\":\"Storage.get fail.\"}", page.syncHandler("storage", "get", "p2", "k"));
        // putWithCheck replaces v with w only because v is current; the next call expects v again
        // and fails against w.
        assertTrue(page.syncHandler("storage", "putWithCheck", "p1", "k", "v", "w").startsWith("{\"success\":true"));
        assertTrue(page.syncHandler("storage", "putWithCheck", "p1", "k", "v", "x").startsWith("{\"success\":false"));
        // a value held in memory is checked and kept when the new one gets an expiry
        page.syncHandler("storage", "put", "p1", "cas", "a");
        assertTrue(page.syncHandler("storage", "putWithCheck", "p1", "cas", "a", "b", "60").startsWith("{\"success\":true"));
        // The new value is returned even though its expiry moved it out of memory.
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":\"b\"}", page.syncHandler("storage", "get", "p1", "cas"));
        assertTrue(page.syncHandler("storage", "remove", "p1", "k").startsWith("{\"success\":true"));
        assertTrue(page.syncHandler("storage", "get", "p1", "k").startsWith("{\"success\":false"));
        // a value with an expiry goes to the database, one without stays in memory
        page.syncHandler("storage", "put", "p1", "mem", "1", "0");
        // The trailing argument is a lifetime in seconds, with 0 meaning none.
        page.syncHandler("storage", "put", "p1", "db", "2", "60");
        assertEquals(-1, rowExpiry("p1", "mem"));
        long expiry = rowExpiry("p1", "db") - System.currentTimeMillis();
        // 60 s is stored as an absolute time in ms, so the remaining time must lie in (50000,
        // 60000], leaving 10 s of slack for a slow run.
        assertTrue(expiry > 50000 && expiry <= 60000);
    }

    @Test
    public void storageExpiresValuesAndRefusesOverAYear() {
        JSBridgeImplEG17 page = bridge(webPage());
        // A row that expired 1 ms ago: reading it fails and also deletes the row.
        storeRow("old", "k", "v", System.currentTimeMillis() - 1);
        assertTrue(page.syncHandler("storage", "get", "old", "k").startsWith("{\"success\":false"));
        assertEquals(-1, rowExpiry("old", "k"));
        // 31536000 s is 365 × 86400, the largest lifetime accepted; one second more is refused.
        assertTrue(page.syncHandler("storage", "put", "old", "k", "v", "31536000").startsWith("{\"success\":true"));
        assertTrue(page.syncHandler("storage", "put", "old", "k", "v", "31536001").startsWith("{\"success\":false"));
    }

    /** Rows an earlier run of the app stored with an expiry, touched first in this run. */
    @Test
    public void storageReadsValuesStoredByAnEarlierRun() {
        JSBridgeImplEG17 page = bridge(webPage());
        long later = System.currentTimeMillis() + 60000;
        // Rows are written straight into the database, so no copy exists in memory; each product
        // is then touched first by a different operation.
        storeRow("run1", "k", "v", later);
        storeRow("run2", "k", "v", later);
        storeRow("run3", "k", "v", later);
        storeRow("run4", "k", "v", later);
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":\"v\"}", page.syncHandler("storage", "get", "run1", "k"));
        assertTrue(page.syncHandler("storage", "putWithCheck", "run2", "k", "v", "w", "60").startsWith("{\"success\":true"));
        assertTrue(page.syncHandler("storage", "remove", "run3", "k").startsWith("{\"success\":true"));
        // remove deletes the stored row as well.
        assertEquals(-1, rowExpiry("run3", "k"));
        // removeWithCheck is called on the storage bean itself rather than through the bridge.
        assertTrue(BeanFactory.storage.removeWithCheck("run4", "k", "v"));
        assertEquals(-1, rowExpiry("run4", "k"));
    }

    @Test
    public void loaderReturnsAProductFilesText() throws Exception {
        JSBridgeImplEG17 page = bridge(productPage().get(0));
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":{\"protocol\":\"wz\",\"url\":\"wz://demo/data/t.txt\",\"content\":\"hello\"}}",
                page.syncHandler("loader", "text://demo/data/t.txt"));
        // A missing file still yields a content field, empty.
        assertTrue(page.syncHandler("loader", "text://demo/none.txt").contains("\"content\":\"\""));
    }

    @Test
    public void shakeCallsBackOnEachShakeAndVibratesOnce() {
        WingWebView webView = webPage();
        SensorManager sensors = (SensorManager) Setting.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(accelerometer);
        // start answers callback 9 at once with empty data and keeps the id for later shakes.
        bridge(webView).asyncHandler(9, "shake", "start");
        awaitJs(webView, "_wingClient.call(9,{\"success\":true,\"errorCode\":0,\"data\":{}});");
        // Two readings, x=0 then x=100, spaced by 100 ms of idle time, are enough for a shake.
        for (float x : new float[] {0, 100}) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
            TestApp.idle(100);
        }
        awaitJs(webView, "_wingClient.call(9,{\"success\":true,\"errorCode\":0,\"data\":{\"callback\":\"onShake\"}});");

        // music answers success, vibrates once for 350 ms and stops listening to the sensor.
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":{\"callback\":\"success\"}}", bridge(webView).syncHandler("shake", "music"));
        Vibrator vibrator = (Vibrator) Setting.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowSensors.getListeners().isEmpty());
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":{}}", bridge(webView).syncHandler("shake", "vibrator"));

        // start registers the sensor listener again, and silent removes it.
        bridge(webView).syncHandler("shake", "start");
        assertFalse(shadowSensors.getListeners().isEmpty());
        bridge(webView).syncHandler("shake", "silent");
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    @Test
    public void rewriteSendsThePageActionToThePage() throws Exception {
        install();
        ActivityController<WingActivity> controller = TestApp.open("https://example.org/a");
        WingWebView webView = webView(controller.get());
        ShadowActivity activity = shadowOf(controller.get());
        bridge(webView).syncHandler("rewrite", "load", "file://example.org/b");
        TestApp.idleUntil(() -> "http://example.org/b".equals(TestApp.core(webView).getLastLoadedUrl()));

        // The action and the request code, given as text, are passed to startActivityForResult.
        bridge(webView).syncHandler("rewrite", "startForResult", "com.example.PICK", "7");
        TestApp.idle(50);
        ShadowActivity.IntentForResult forResult = activity.getNextStartedActivityForResult();
        assertEquals("com.example.PICK", forResult.intent.getAction());
        assertEquals(7, forResult.requestCode);
        // Cycles the activity back to the foreground before the next start is checked.
        controller.pause().resume();

        // The URL and the JSON parameters travel as the URL and PARAMS extras of an ACTION_WEBVIEW
        // intent.
        bridge(webView).syncHandler("rewrite", "URL", "wz://demo/page/a.html", "{\"x\":1}");
        TestApp.idle(50);
        Intent page = activity.getNextStartedActivity();
        assertEquals(WingConstants.ACTION_WEBVIEW, page.getAction());
        assertEquals("wz://demo/page/a.html", page.getStringExtra("URL"));
        assertEquals("{\"x\":1}", page.getStringExtra("PARAMS"));
        controller.pause().resume();

        bridge(webView).syncHandler("rewrite", "REDIRECT", "wz://demo/page/a.html");
        TestApp.idle(50);
        assertEquals("wz://demo/page/a.html", activity.getNextStartedActivity().getStringExtra("URL"));
        // REDIRECT also finishes the current activity.
        assertTrue(controller.get().isFinishing());
    }

    /** A URL the converter maps natively is left to the filter; one the filter declines goes to the page. */
    @Test
    public void rewriteHandsConvertedUrlsToTheFilter() {
        ActivityController<WingActivity> controller = TestApp.open("https://example.org/a");
        WingWebView webView = webView(controller.get());
        BeanFactory.setBean("UrlConverter", (UrlConverter<Context>) (context, url) -> url.replace("https://native.", "native://"));
        BeanFactory.setBean("URLFilter", (URLFilter) uri -> {
            if (uri.getPath().equals("/declined")) {
                throw new NoRewriteException();
            }
            return true;
        });
        try {
            bridge(webView).syncHandler("rewrite", "URL", "https://native.example.org/taken");
            // A URL the filter took makes the page close itself when its body is empty.
            awaitJs(webView, "(function() { if (!document.body.innerHTML.trim()) { console.log('__closeForRedirect__') } })();");
            bridge(webView).syncHandler("rewrite", "action", "https://native.example.org/declined");
            TestApp.idle(50);
            // The declined URL starts an activity whose intent action is the unconverted URL.
            assertEquals("https://native.example.org/declined", shadowOf(controller.get()).getNextStartedActivity().getAction());
        } finally {
            // BeanFactory is static, so the beans are reset even on failure, leaving other tests
            // unaffected.
            BeanFactory.setBean("UrlConverter", null);
            BeanFactory.setBean("URLFilter", null);
        }
    }

    @Test
    public void popupWindowCallsBackWithTheTappedLabel() {
        WingWebView webView = webPage();
        // Callback id 4, with one button per label, each tagged with its label.
        bridge(webView).uiHandler(4, "popupWindow", "Share", "Save");
        TestApp.idle(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewWithTag("Save").performClick();
        // The tapped label returns as a JSON string, and the popup closes.
        awaitJs(webView, "_wingClient.call(4,\"Save\");");
        assertFalse(popup.isShowing());
    }

    @Test
    public void huoyanStartsTheQrScanner() {
        ActivityController<WingActivity> controller = TestApp.open("https://example.org/a");
        bridge(webView(controller.get())).syncHandler("huoyan");
        // The scanner is reached through an implicit intent with this action.
        assertEquals("android.alibaba.action.capturecode", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void loadingShowsAndHidesTheOverlay() {
        ActivityController<WingActivity> controller = TestApp.open("https://example.org/a");
        WingWebView webView = webView(controller.get());
        List<WebWaitingView> overlays = new ArrayList<>();
        find(controller.get().getWindow().getDecorView(), WebWaitingView.class, overlays);
        View overlay = overlays.get(0);
        bridge(webView).uiHandler(0, "loading", "hide");
        TestApp.idleUntil(() -> overlay.getVisibility() == View.GONE);
        bridge(webView).uiHandler(0, "loading", "show");
        TestApp.idleUntil(() -> overlay.getVisibility() == View.VISIBLE);
        // a hide right after a show is not lost
        bridge(webView).uiHandler(0, "loading", "hide");
        TestApp.idle(100);
        // After the earlier hide has settled, show and hide are sent with no idling between them,
        // and the overlay must end hidden.
        bridge(webView).uiHandler(0, "loading", "show");
        bridge(webView).uiHandler(0, "loading", "hide");
        TestApp.idle(100);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void tooltipShowsAToast() {
        bridge(webPage()).uiHandler(0, "tooltip", "Saved");
        TestApp.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    private static void install() throws Exception {
        TestApp.init();
        // Arguments after the version are file-name and content pairs; the index layout lists two
        // views, page/a.html and page/b.html.
        TestApp.install("demo", "1.0", "package.json", "{}", "index.html", "<p>${module}</p>",
                "pages/index/views/view.json", "{\"center\":{\"views\":[{\"url\":\"page/a.html\"},{\"url\":\"page/b.html\"}]}}",
                "pages/a/layouts/view.json", "{}", "pages/b/layouts/view.json", "{}", "data/t.txt", "hello");
    }

    /** A product page whose centre holds two web views, each with its own page. */
    private static List<WingWebView> productPage() throws Exception {
        install();
        WingActivity activity = TestApp.open("wz://demo/page/index.html").get();
        List<WingWebView> views = new ArrayList<>();
        TestApp.idleUntil(() -> {
            // find appends, so the list is emptied on each poll.
            views.clear();
            find(activity.getWindow().getDecorView(), WingWebView.class, views);
            // Ready once both views exist and each has loaded its content through
            // loadDataWithBaseURL.
            return views.size() == 2 && views.stream().allMatch(v -> TestApp.core(v).getLastLoadDataWithBaseURL() != null);
        });
        return views;
    }

    private static WingWebView webPage() {
        return webView(TestApp.open("https://example.org/a").get());
    }

    private static WingWebView webView(WingActivity activity) {
        WingWebView webView = activity.getWingContext().getWebView();
        // Waits until the web view has been told to load a URL.
        TestApp.idleUntil(() -> TestApp.core(webView).getLastLoadedUrl() != null);
        return webView;
    }

    private static JSBridgeImplEG17 bridge(WingWebView webView) {
        return (JSBridgeImplEG17) TestApp.core(webView).getJavascriptInterface("_wingNative");
    }

    private static String lastJs(WingWebView webView) {
        return TestApp.core(webView).getLastEvaluatedJavascript();
    }

    private static void awaitJs(WingWebView webView, String script) {
        TestApp.idleUntil(() -> script.equals(lastJs(webView)));
    }

    /**
     * Depth-first, so matches come in view-tree order.
     */
    private static <T> void find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    private static SQLiteDatabase storageDb() {
        return ((StorageImpl) BeanFactory.storage).getWritableDatabase();
    }

    private static void storeRow(String product, String key, String value, long expiry) {
        ContentValues row = new ContentValues();
        row.put("product", product);
        row.put("key", key);
        row.put("value", value);
        // expire holds absolute epoch milliseconds as text.
        row.put("expire", Long.toString(expiry));
        storageDb().insertOrThrow("cache_db", null, row);
    }

    /** The stored expiry of a row, or -1 when the database holds none. */
    private static long rowExpiry(String product, String key) {
        try (android.database.Cursor cursor = storageDb().rawQuery(
                "SELECT expire FROM cache_db WHERE product=? AND key=?", new String[] {product, key})) {
            // The cursor is closed by try-with-resources; when there is no row, -1 is returned.
            return cursor.moveToNext() ? Long.parseLong(cursor.getString(0)) : -1;
        }
    }
}
