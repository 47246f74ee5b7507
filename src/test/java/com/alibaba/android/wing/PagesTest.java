/*
 * Each test opens pages through TestApp, mostly of the "detail" product that install writes with
 * its config and view JSON files, then drives them as the engine would: loaded checks that a view
 * rendered its current URL, finish and error call the web view client's callbacks, link follows a
 * link, send posts a Message and back presses the back key at a chosen event time. The main looper
 * runs only when a test lets it, idled until a condition holds or moved on by advance, so timed
 * steps such as layer animations and delayed layer creation happen only then. Beans set on
 * BeanFactory are cleared by the test that sets them.
 */
package com.alibaba.android.wing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.uibridge.ui.WingHybridLayerFactory;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.WingLayerViewControl;
import com.alibaba.android.wing.uibridge.ui.layout.WingHybridCenterScrollView;
import com.alibaba.android.wing.uibridge.ui.webview.WebWaitingView;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.ErrorHelper;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page container from the start activity: web pages, hybrid and three-row layouts, layers, effects, the back
 * key, errors, navigation and duplicate pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The asset page the container loads into the main web view on a page error, on a 408 message,
     * or with no network at start, when no errorHelper bean is set.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error/error.html";

    @Test
    public void webPageLoadsInTheWapViewAndHidesLoadingWhenFinished() {
        WingContextImpl ctx = TestApp.open("https://example.org/a").get().getWingContext();
        WingWebView web = ctx.getWebView();
        // Waits until the URL has reached the engine before checking the view's state.
        TestApp.idleUntil(() -> "https://example.org/a".equals(TestApp.core(web).getLastLoadedUrl()));
        assertEquals(WingHybridViewComponentModel.ComponentType.wap, web.getHybridViewModel().getType());
        // Pages loaded from file URLs get no access to other origins.
        assertFalse(core(web).getSettings().getAllowUniversalAccessFromFileURLs());
        View loading = find(ctx.getWingHybridLayoutView(), WebWaitingView.class);
        // The waiting view stays visible until onPageFinished, which finish sends, ends the
        // loading state.
        assertEquals(View.VISIBLE, loading.getVisibility());
        finish(web);
        TestApp.idleUntil(() -> !ctx.isLoading());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void hybridLayoutBuildsItsAreasAndRendersTheLayersAfterTheFirstRender() throws Exception {
        install();
        WingContextImpl ctx = TestApp.open("wz://detail/page/hybrid.html").get().getWingContext();
        WingHybridViewControl control = ctx.getWingHybridLayoutView();
        // The "default" layer is the page itself, holding the top, centre and bottom areas.
        WingLayerViewControl page = (WingLayerViewControl) control.getLayer().get("default");
        WingWebView top = (WingWebView) page.getTopArea().getChildAt(0);
        ViewGroup center = page.getCenterArea();
        // The centre area sits in a scroll view, so its views scroll as one.
        assertTrue(center.getParent() instanceof WingHybridCenterScrollView);
        // pages/extraInfo of this product has a native plugin view
        assertTrue(center.getChildAt(0)
                instanceof com.alibaba.android.wing.hybrid.product.plugin.detail.pages.extraInfo.view);
        WingWebView bottom = (WingWebView) page.getBottomArea().getChildAt(0);
        assertEquals("pages/part", top.getHybridViewModel().getUrl());
        // Heights in the JSON are in dp: 50 becomes 50 times the screen density in pixels, e.g.
        // 100 at density 2.
        assertEquals((int) (50 * Setting.getScreenDensity()), bottom.getLayoutParams().height);
        TestApp.idleUntil(() -> loaded(top) && loaded(bottom) && loaded((WingWebView) center.getChildAt(1)));
        // Views of the layer section don't exist when the areas render; moving the clock 500 ms
        // creates them.
        assertNull(control.getLayer().get("pop"));
        advance(500);
        WingWebView pop = (WingWebView) control.getLayer().get("pop");
        // tip is given as a bare URL string and pop as an object; both forms yield a web view
        // layer.
        WingWebView tip = (WingWebView) control.getLayer().get("tip");
        // The pop layer starts hidden below the screen, shifted down by the full screen height.
        assertEquals(Setting.getScreenHeight(), pop.getTranslationY(), 0);
        TestApp.idleUntil(() -> loaded(pop) && loaded(tip));
    }

    @Test
    public void threeRowPageShowsHeaderMainAndFooter() throws Exception {
        install();
        // The query's backgroundColor becomes a script run in the header once it finishes, as the
        // last assertion shows.
        WingContextImpl ctx = TestApp.open("wz://detail/page/rows.html?backgroundColor=red").get().getWingContext();
        WingLayerViewControl page = (WingLayerViewControl) ctx.getWingHybridLayoutView().getChildAt(0);
        WingWebView header = (WingWebView) page.getTopArea().getChildAt(0);
        WingWebView main = (WingWebView) page.getCenterArea().getChildAt(0);
        WingWebView footer = (WingWebView) page.getBottomArea().getChildAt(0);
        assertEquals("pages/part", header.getHybridViewModel().getUrl());
        assertSame(main, ctx.getWebView());
        assertEquals((int) (50 * Setting.getScreenDensity()), footer.getLayoutParams().height);
        TestApp.idleUntil(() -> loaded(header) && loaded(main) && loaded(footer));
        // index.html's ${module} is filled per view, so each view's rendered data names its own
        // page.
        assertTrue(TestApp.core(main).getLastLoadDataWithBaseURL().data.contains("rows"));
        assertTrue(TestApp.core(header).getLastLoadDataWithBaseURL().data.contains("part"));
        finish(header);
        assertEquals("document.documentElement.style.background=\"red\"", TestApp.core(header).getLastEvaluatedJavascript());
    }

    @Test
    public void layerOpensOverAMaskAndClosesByBackKeyOrMaskTap() throws Exception {
        install();
        WingActivity activity = TestApp.open("wz://detail/page/rows.html").get();
        WingHybridViewControl control = activity.getWingContext().getWingHybridLayoutView();
        // Loading is finished first, so the layer and the back key act on a ready page.
        finishLoading(activity.getWingContext());
        WingHybridLayerModel layer = openLayer();
        WingWebView view = (WingWebView) control.getLayer().get("pop");
        // The mask is added to the layout view itself, over the page.
        assertSame(control, layer.getMaskView().getParent());
        advance(1000);
        // After 1000 ms the open animation has ended at translation 0 with status SHOW.
        assertEquals(WingHybridLayerModel.Status.SHOW, layer.getStatus());
        assertEquals(0, view.getTranslationY(), 0);
        TestApp.idleUntil(() -> loaded(view));
        // the back key closes it
        back(activity, 0);
        advance(1000);
        // The back press closed the layer instead of the page: the mask is detached and the view
        // hidden.
        assertNull(layer.getMaskView().getParent());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertFalse(activity.isFinishing());
        // opened again, it shows the same view; a tap on the mask closes it
        layer = openLayer();
        // The layer's view is kept while closed, so opening the layer again reuses that object.
        assertSame(view, control.getLayer().get("pop"));
        advance(1000);
        // An ACTION_UP on the mask closes the layer; after this close no layer model is registered
        // under pop.
        layer.getMaskView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        advance(1000);
        assertNull(control.getLayerModel("pop"));
        // a layer not kept and opened without a mask leaves nothing over the page once closed
        WingHybridLayerModel plain = JSON.parseObject("{id:'plain',url:'pages/part',height:100,single:false,needMask:false}",
                WingHybridLayerModel.class);
        WingHybridLayerFactory.open(plain);
        advance(1000);
        WingHybridLayerFactory.hide("plain");
        advance(1000);
        assertNull(plain.getMaskView().getParent());
        // refreshed, it renders again
        view.loadUrl("about:blank");
        WingHybridLayerFactory.refresh("pop");
        TestApp.idleUntil(() -> loaded(view));
    }

    @Test
    public void effectsOfTheViewsJsonActOnTheCentreAndTop() throws Exception {
        install();
        // fixed (its page's centre has no effects): the top area collapses, its view shown as the "fixed" layer
        WingHybridViewControl fixed = TestApp.open("wz://detail/page/fixed.html").get().getWingContext()
                .getWingHybridLayoutView();
        advance(500);
        WingLayerViewControl fixedPage = (WingLayerViewControl) fixed.getLayer().get("default");
        assertEquals(0, fixedPage.getTopArea().getLayoutParams().height);
        assertSame(fixedPage, ((View) fixed.getLayer().get("fixed")).getParent());
        WingActivity activity = TestApp.open("wz://detail/page/effects.html").get();
        WingContextImpl ctx = activity.getWingContext();
        WingHybridViewControl control = ctx.getWingHybridLayoutView();
        WingLayerViewControl page = (WingLayerViewControl) control.getLayer().get("default");
        ViewGroup content = page.getCenterArea();
        // The centre area's parent is the scroll view the effects watch.
        ScrollView scroll = (ScrollView) content.getParent();
        // Index 3 is the pager view, not yet rendered.
        WingWebView lazy = (WingWebView) content.getChildAt(3);
        TestApp.idleUntil(() -> loaded((WingWebView) content.getChildAt(0)));
        finish((WingWebView) content.getChildAt(0));
        // The pinned layer is created 500 ms after the first render, like other layers.
        advance(500);
        // top-pin: the pinned layer moves into the scroll content
        assertSame(content, ((View) control.getLayer().get("pin")).getParent());
        // page-scroll: the child scrolls itself, one viewport tall
        WingWebView paged = (WingWebView) content.getChildAt(2);
        assertEquals(WingHybridViewComponentModel.ComponentType.scroll, paged.getHybridViewModel().getType());
        assertEquals(scroll.getHeight(), paged.getHeight());
        // top-parallax: the first child moves at half the scroll speed
        scroll.scrollTo(0, 100);
        assertEquals(50, content.getChildAt(0).getTranslationY(), 0);
        // pager: the last child loads only once scrolled into view
        assertFalse(loaded(lazy));
        // Scrolling to the pager view's top brings it into view, which starts its render.
        scroll.scrollTo(0, lazy.getTop());
        TestApp.idleUntil(() -> loaded(lazy));
        // pull-to-full-page: the page asks for full page, the back key returns to normal
        ctx.triggerHybridMessage("_wingPullToFullPage.changeStatus", "FULL_PAGE");
        TestApp.idleUntil(() -> scroll.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT);
        // Cleared so that the back press below is not taken by a keyboard that just closed.
        ctx.keyboardHideTime = 0;
        back(activity, 0);
        // Back resets the scroll view's height parameter to 0 without closing the activity.
        assertEquals(0, scroll.getLayoutParams().height);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToTheKeyboardThenComponentsThenThePage() throws Exception {
        install();
        // pressed while loading, it finishes the page once loaded
        WingActivity home = TestApp.open("wz://detail/page/home.html").get();
        // The press made while loading is held: the activity finishes only after onPageFinished.
        assertTrue(home.getWingContext().isLoading());
        back(home, 0);
        assertFalse(home.isFinishing());
        WingWebView main = home.getWingContext().getWebView();
        TestApp.idleUntil(() -> loaded(main));
        finish(main);
        TestApp.idleUntil(home::isFinishing);
        // a group-1 page: the keyboard just closed takes the press, then a component listening for the key
        home = TestApp.open("wz://detail/page/home.html").get();
        // config/activity puts pages/home and pages/next in group 1; rows is in no group.
        WingContextImpl ctx = home.getWingContext();
        finishLoading(ctx);
        View root = ctx.getWingHybridLayoutView();
        // Shrinking the root by 400 px and growing it back is read as the keyboard showing then
        // hiding, so the press at 10000 ms goes to the keyboard.
        root.layout(0, 0, root.getWidth(), root.getHeight() - 400);
        root.layout(0, 0, root.getWidth(), root.getHeight() + 400);
        back(home, 10000);
        ctx.keyboardHideTime = 0;
        // A non-zero callback id marks a component listening for the back key; it takes this
        // press.
        ctx.getWebView().setCallbackId(3);
        back(home, 10000);
        assertFalse(home.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // then the page: a toast after the first press, closed by a second within 1.5 s
        ctx.getWebView().setCallbackId(0);
        back(home, 10000);
        // The toast ends with the product title from package.json.
        assertEquals("再按一次返回键退出Detail", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // This press comes 1500 ms after the first and closes the page.
        back(home, 11500);
        assertTrue(home.isFinishing());
        // other pages close at once
        WingActivity rows = TestApp.open("wz://detail/page/rows.html").get();
        finishLoading(rows.getWingContext());
        back(rows, 10000);
        assertTrue(rows.isFinishing());
    }

    @Test
    public void errorsLoadTheErrorPageOrCallTheErrorHelper() throws Exception {
        install();
        // a page error, then a data timeout
        WingContextImpl ctx = TestApp.open("wz://detail/page/rows.html").get().getWingContext();
        WingWebView main = ctx.getWebView();
        // onReceivedError loads the error page into the main view.
        error(main);
        TestApp.idleUntil(() -> ERROR_PAGE.equals(TestApp.core(main).getLastLoadedUrl()));
        // Loading about:blank first lets the next check see the 408 message load the error page
        // again.
        main.loadUrl("about:blank");
        // A 408 message with no action counts as a data timeout.
        send(ctx, 408, null, null, null);
        assertEquals(ERROR_PAGE, TestApp.core(main).getLastLoadedUrl());
        // offline at start
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, opening a web page loads the error page straight away.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WingWebView offline = TestApp.open("https://example.org/a").get().getWingContext().getWebView();
        assertEquals(ERROR_PAGE, TestApp.core(offline).getLastLoadedUrl());
        // with an errorHelper bean, the host shows its own pages
        List<String> calls = new ArrayList<>();
        BeanFactory.setBean("errorHelper", new ErrorHelper() {
            public void handler404(Activity activity, String query) {
                calls.add("404 " + query);
            }

            public void handlerTimeout(Activity activity, String query) {
                calls.add("timeout " + query);
            }

            public void handlerOtherError(Activity activity, String query) {
                calls.add("other " + query);
            }
        });
        error(main);
        send(ctx, 408, null, null, null);
        // Cleared before asserting, so a failed assertion cannot leave the helper set for later
        // tests.
        BeanFactory.setBean("errorHelper", null);
        // The 404 handler gets the error code and description as a query; the timeout handler gets
        // null.
        assertEquals(Arrays.asList("404 errorCode=404&description=Not Found", "timeout null"), calls);
    }

    @Test
    public void linksOpenPagesAsNewActivitiesAndOtherSchemesInSystemApps() throws Exception {
        install();
        ActivityController<WingActivity> controller = TestApp.open("wz://detail/page/rows.html");
        WingActivity rows = controller.get();
        finishLoading(rows.getWingContext());
        WingWebView main = rows.getWingContext().getWebView();
        List<Uri> filtered = new ArrayList<>();
        // The filter takes only app: URIs, recording them and returning true; such a link starts
        // no activity.
        BeanFactory.setBean("URLFilter", (URLFilter) uri -> "app".equals(uri.getScheme()) && filtered.add(uri));
        String[] links = {"http://detail.example.org/page/part.html", "tel:123", "sms:123?body=hi",
                "mailto:a@example.org", "geo:1,2", "app://x", "market://x"};
        List<Intent> started = new ArrayList<>();
        for (String link : links) {
            // Every link in this list is taken by the app rather than loaded in the page.
            assertTrue(link(main, link));
            Intent intent = shadowOf(rows).getNextStartedActivity();
            if (intent != null) {
                started.add(intent);
            }
            controller.pause().resume();
        }
        BeanFactory.setBean("URLFilter", null);
        assertEquals(Arrays.asList(Uri.parse("app://x")), filtered);
        assertEquals(6, started.size());
        // The http link opens a new container activity with the link in its URL extra.
        assertEquals(WingConstants.ACTION_WEBVIEW, started.get(0).getAction());
        assertEquals(links[0], started.get(0).getStringExtra("URL"));
        // tel: dials, sms: moves its body query into sms_body, and mailto: and geo: keep the link
        // as the intent data.
        assertEquals(Intent.ACTION_DIAL, started.get(1).getAction());
        assertEquals("hi", started.get(2).getStringExtra("sms_body"));
        assertEquals(Uri.parse(links[3]), started.get(3).getData());
        assertEquals(Uri.parse(links[4]), started.get(4).getData());
        assertEquals(Intent.ACTION_VIEW, started.get(5).getAction());
        assertEquals(Uri.parse(links[6]), started.get(5).getData());
        // a link to an ordinary web page stays in this page
        assertFalse(link(main, "https://example.org/b"));
        assertFalse(rows.isFinishing());
        // a page asked to close after a new page, and a page of the same group and product, close
        rows.getWingContext().closeAfterNewPage = true;
        link(main, links[0]);
        assertTrue(rows.isFinishing());
        WingActivity home = TestApp.open("wz://detail/page/home.html").get();
        finishLoading(home.getWingContext());
        // home and next share a group, so going from home to next closes home.
        link(home.getWingContext().getWebView(), "http://detail.example.org/page/next.html");
        assertTrue(home.isFinishing());
    }

    @Test
    public void message300DoesWhatItsActionNames() throws Exception {
        install();
        ActivityController<WingActivity> controller = TestApp.open("wz://detail/page/rows.html");
        WingActivity rows = controller.get();
        WingContextImpl ctx = rows.getWingContext();
        finishLoading(ctx);
        ShadowActivity shadow = shadowOf(rows);
        // The URL action starts a new page carrying both URL and PARAMS as extras.
        send(ctx, 300, "URL", "wz://detail/page/part.html", "a=1");
        Intent page = shadow.getNextStartedActivity();
        assertEquals("wz://detail/page/part.html", page.getStringExtra("URL"));
        assertEquals("a=1", page.getStringExtra("PARAMS"));
        controller.pause().resume();
        send(ctx, 300, "URL", "market://x", null);
        assertEquals(Uri.parse("market://x"), shadow.getNextStartedActivity().getData());
        controller.pause().resume();
        // The "action" action starts an intent whose action is the message's URL field.
        send(ctx, 300, "action", "com.example.OPEN", null);
        assertEquals("com.example.OPEN", shadow.getNextStartedActivity().getAction());
        controller.pause().resume();
        // startForResult takes its request code from PARAMS: "7" becomes 7.
        send(ctx, 300, "startForResult", "com.example.PICK", "7");
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);
        controller.pause().resume();
        // reload renders the page again, load shows another page in it
        WingWebView main = ctx.getWebView();
        main.loadUrl("about:blank");
        send(ctx, 300, "reload", null, null);
        TestApp.idleUntil(() -> loaded(main));
        // load keeps the activity but changes its view URL and swaps in a new main web view for
        // it.
        send(ctx, 300, "load", "wz://detail/page/home.html", null);
        assertEquals("wz://detail/page/home.html", ctx.getViewURL());
        TestApp.idleUntil(() -> ctx.getWebView() != main && loaded(ctx.getWebView()));
        assertFalse(rows.isFinishing());
        // REDIRECT starts the page and then finishes this activity.
        send(ctx, 300, "REDIRECT", "wz://detail/page/part.html", null);
        assertEquals("wz://detail/page/part.html", shadow.getNextStartedActivity().getStringExtra("URL"));
        assertTrue(rows.isFinishing());
    }

    @Test
    public void aThirdCopyOfAPageClosesTheOldest() throws Exception {
        install();
        // a copy that went on to another page counts no more
        TestApp.open("wz://detail/page/solo.html").get().getWingContext().loadURL("wz://detail/page/next.html");
        WingActivity first = TestApp.open("wz://detail/page/solo.html").get();
        WingActivity second = TestApp.open("wz://detail/page/solo.html").get();
        assertFalse(first.isFinishing());
        // The third copy still showing solo.html finishes the oldest, first; the copy moved on to
        // next.html is not counted.
        WingActivity third = TestApp.open("wz://detail/page/solo.html").get();
        TestApp.idleUntil(first::isFinishing);
        assertFalse(second.isFinishing());
        assertFalse(third.isFinishing());
    }

    /**
     * Waits for the page's main web view to load and finishes it. The page's first layout counts as the keyboard
     * closing, which takes back presses for 0.5 s: that time is let pass.
     */
    private static void finishLoading(WingContextImpl ctx) {
        TestApp.idleUntil(() -> loaded(ctx.getWebView()));
        finish(ctx.getWebView());
        TestApp.idleUntil(() -> !ctx.isLoading());
        ctx.keyboardHideTime = 0;
    }

    private static WingHybridLayerModel openLayer() {
        // Only id, url and height are set, so single and needMask keep their defaults, which give
        // this layer a mask.
        WingHybridLayerModel layer = JSON.parseObject("{id:'pop',url:'pages/part',height:100}",
                WingHybridLayerModel.class);
        WingHybridLayerFactory.open(layer);
        return layer;
    }

    /** Presses and releases the back key at the given time. */
    private static void back(WingActivity activity, long time) {
        // Both events carry the same time, which the back handling compares between presses for
        // its 1.5 s window.
        activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Follows a link in the page as the web view does; true when the app took it. */
    private static boolean link(WingWebView view, String url) {
        return TestApp.core(view).getWebViewClient().shouldOverrideUrlLoading(core(view), url);
    }

    /** The page fails to load, as the web view reports it. */
    private static void error(WingWebView view) {
        // The view's last URL is reported as failing; 404 and Not Found become the errorHelper's
        // query.
        TestApp.core(view).getWebViewClient().onReceivedError(core(view), 404, "Not Found", view.getLastUrl());
    }

    /** Sends the page a message as the code's senders do. */
    private static void send(WingContextImpl ctx, int what, String action, String url, String params) {
        Message message = Message.obtain();
        message.what = what;
        // Absent values are stored as null under the keys the handler reads.
        message.getData().putString("ACTION", action);
        message.getData().putString("URL", url);
        message.getData().putString("PARAMS", params);
        ctx.sendMessage(message);
        // Idling the main looper makes the handler run before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install() throws Exception {
        TestApp.init();
        // Arguments after the version are file path and content pairs; Views JSON describes areas,
        // effects and layers, and layouts JSON the three-row pages.
        TestApp.install("detail", "1.0", "package.json", "{title:'Detail'}", "index.html", "<html>${module}</html>",
                "config/activity", "group pages/home:pages/next 1",
                "pages/next/layouts/view.json", "{}",
                "pages/solo/layouts/view.json", "{main:{}}",
                "pages/home/layouts/view.json", "{main:{}}",
                "pages/part/layouts/view.json", "{}",
                "pages/extraInfo/layouts/view.json", "{}",
                "pages/hybrid/views/view.json", "{top:{views:[{url:'pages/part'}]},"
                        + "center:{views:[{url:'pages/extraInfo'},{url:'pages/part'}]},"
                        + "bottom:{views:[{url:'pages/part',height:50}]},"
                        + "layer:{pop:{url:'pages/part'},tip:'pages/part'}}",
                "modules/header/layouts/view.json", "{}",
                "pages/fixed/views/view.json", "{top:{effects:[{type:'fixed',index:[0]}],"
                        + "views:[{url:'modules/header'}]},center:{views:[{url:'pages/part'}]}}",
                "pages/effects/views/view.json", "{center:{effects:[{type:'top-parallax',index:[0]},"
                        + "{type:'pull-to-full-page'},{type:'page-scroll',index:[2]},{type:'top-pin',index:[1]},"
                        + "{type:'pager',index:[3]}],views:[{url:'pages/part',height:300},"
                        + "{url:'pages/part',height:300,param:{'top-pin':{layerId:'pin'}}},"
                        + "{url:'pages/part'},{url:'pages/part'}]},layer:{pin:{url:'pages/part'}}}",
                "pages/rows/layouts/view.json",
                "{header:{url:'pages/part'},main:{},footer:{url:'pages/part',height:50}}");
    }

    private static boolean loaded(WingWebView view) {
        // A view counts as loaded only when its last rendered base URL equals its current URL, so
        // loading about:blank resets it.
        return TestApp.core(view).getLastLoadDataWithBaseURL() != null
                && TestApp.core(view).getLastLoadDataWithBaseURL().baseUrl.equals(view.getLastUrl());
    }

    /** The page finishes loading, as the web view reports it. */
    private static void finish(WingWebView view) {
        TestApp.core(view).getWebViewClient().onPageFinished(core(view), view.getLastUrl());
    }

    private static android.webkit.WebView core(WingWebView view) {
        return (android.webkit.WebView) view.getCoreView();
    }

    /** Runs the main looper with its clock moved on by the given time. */
    private static void advance(long millis) {
        // The looper clock moves on by millis and every task due by then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order: returns the first match, or null when none is found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
