/*
 * Drives the native plugin views of several products inside WingActivity under Robolectric.
 * Packages are built and installed through TestApp, and backend answers are written to
 * datasource.json in the app's files directory. A loopback HTTP server, started for each test,
 * serves PNG bytes for .png paths and a share-picture page for anything else, and answers 404 for
 * paths that contain missing. Each test installs its product, writes its data and opens a wz URL,
 * then taps, clicks or posts event-bus and hybrid messages and checks fields read by reflection.
 * The helpers at the end find layers, the centre scroll view, the top view, the pager and menu
 * rows in the view tree.
 */
package com.alibaba.android.wing.hybrid.product.plugin;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.TestApp;
import com.alibaba.android.wing.WingActivity;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.widget.gallery.ImageViewPager;
import com.alibaba.android.wing.hybrid.widget.gallery.VerticalGalleryViewAdapter;
import com.alibaba.android.wing.uibridge.ui.WingLayerViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.fastjson.JSONObject;
import com.dornerel.standin.DataSourceStandIn;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native plugin views of the detail, dynamiccircle, wingui and winport products, on pages
 * that the start Activity opens from packages the tests install.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginViewsTest {

    /**
     * Detail layout: a header fixed over top index 0, and a centre of the gallery followed by a
     * 2000-high extraInfo page, with the pull-to-full-page effect.
     */
    private static final String DETAIL_PAGE = "{'top':{'views':[{'url':'modules/header'}],'effects':[{'type':'fixed','index':[0]}]},"
            + "'center':{'views':[{'url':'modules/gallery'},{'url':'pages/extraInfo','height':2000}],'effects':[{'type':'pull-to-full-page'}]}}";
    /** The shop's data, keyed by its data source (infoauth once signed in, infonoauth before). */
    private static final String WINPORT_SHOP = "{'data':{'winport.pages.company.%s':{'hasWinport':'true','winportStatus':'enable',"
            + "'loginId':'shop','companyId':'7','memberId':'m1','userId':'u1','companyName':'Shop','logo':'//img.example/logo.png',"
            + "'appData':{'backgroundSelect':{'backgroundPic':''}},'shili':'true','tpYear':'3','beFaved':'false','beFavedCount':'12500'}}}";

    /**
     * Created in setUp and stopped in tearDown for each test. host is its base URL; it goes into
     * image lists so that image fetches reach this server.
     */
    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        TestApp.init();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            // Answers any .png path with the nopic.png bytes read from the test classpath.
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                try (InputStream png = getClass().getClassLoader().getResourceAsStream("res/drawable/nopic.png")) {
                    body = png.readAllBytes();
                }
            } else {
                // the shop's share picture page, asked for through the proxy
                body = "<img src=\"//img.example/share.png\">".getBytes(StandardCharsets.UTF_8);
            }
            // Paths that contain missing get 404 with the same body, which the failing
            // save-picture case uses.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Clears the proxy that the winport menu test sets, so later tests do not route HTTP to a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void detailHeaderFadesInWithTheCentreAndOpensItsMenu() throws Exception {
        WingActivity activity = openDetail();
        View header = layer(activity, "fixed");
        ImageView back = field(header, "backBtnImg");

        center(activity).scrollTo(0, 240); // three quarters of the 320 px screen width
        // 191 matches 255 × 240 / 320 = 191.25 cut to an integer, so the title background's alpha
        // follows the scroll as a share of 320.
        assertEquals(191, ((RelativeLayout) field(header, "titleLayout")).getBackground().getAlpha());
        // At this scroll the back button shows the bitmap stored under return, at half alpha.
        Bitmap dark = ((com.alibaba.android.wing.hybrid.product.plugin.detail.modules.header.view) header).getBitmapFromMap("return");
        assertNotNull(dark);
        assertSame(dark, ((BitmapDrawable) back.getDrawable()).getBitmap());
        assertEquals(0.5f, back.getAlpha(), 0.01f);

        ((View) field(header, "menuBtnLayout")).performClick();
        // Robolectric records the latest popup on the application shadow. The menu rows are
        // compared in order by their label texts.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(Arrays.asList("产品二维码", "收藏夹", "旺旺", "意见反馈", "帮助", "首页"), texts(menu.getContentView()));

        ((View) field(header, "jinhuodanBtnLayout")).performClick();
        // The cart button starts the home action with tag_skip set to tag_skip_product_list.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.alibaba.action.home", home.getAction());
        assertEquals("tag_skip_product_list", home.getStringExtra("tag_skip"));

        ((View) field(header, "backBtnLayout")).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailGalleryShowsItsDataPullsToFullPageAndOpensThePager() throws Exception {
        WingActivity activity = openDetail();
        ViewGroup gallery = centerView(activity, 0);
        // priceDisplay 12.50 from openDetail's data is shown with a ￥ prefix.
        assertEquals("￥12.50", field(gallery, "price"));
        assertEquals(Arrays.asList(host + "/a.png", host + "/b.png"), field(gallery, "curOrgImgList"));
        // The gallery starts 320 high, square on the 320 px screen.
        assertEquals(320, gallery.getHeight());

        // A tap in the middle pulls the gallery to full page; after 400 ms of animation its height
        // equals the whole layout view's height.
        tap(gallery, 160, 160);
        advance(400);
        int layoutHeight = activity.getWingContext().getWingHybridLayoutView().getHeight();
        assertEquals(layoutHeight, gallery.getHeight());

        // A tap at y 100 in full page opens the image pager, fully opaque after 600 ms. The back
        // key closes it, and after 800 ms it is gone from the layout.
        tap(gallery, 160, 100);
        advance(600);
        ImageViewPager pager = pager(activity);
        assertEquals(1f, pager.getAlpha(), 0f);
        pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(800);
        assertNull(pager(activity));

        // A tap near the bottom of the full-page gallery returns it to 320 high.
        tap(gallery, 160, layoutHeight - 10);
        advance(400);
        assertEquals(320, gallery.getHeight());

        // the page reloads while the network is down: the next load of the gallery fetches its data again
        Object backend = BeanFactory.getBean("dataSource");
        AtomicBoolean down = new AtomicBoolean(true);
        // Only the first /pages/index call throws; getAndSet turns down false, so later calls go
        // through the normal path and the wait below ends once the failing call has happened.
        BeanFactory.setBean("dataSource", new DataSourceStandIn() {
            @Override
            public String call(JSONObject request) {
                if ("/pages/index".equals(request.getString("ds")) && down.getAndSet(false)) {
                    throw new IllegalStateException("network down");
                }
                return super.call(request);
            }
        });
        // New data with the single image c.png, so a successful refetch is visible in
        // curOrgImgList.
        data("{'detail./pages/index':{'ret':['SUCCESS::调用成功'],'data':{'detail.pages.index.view':{'result':{"
                + "'visitorPicAuth':'open','visitorPriceAuth':'auth','imageList':[{'originalImageURI':'" + host + "/c.png'}]}}}}}");
        WingContextImpl context = activity.getWingContext();
        // Reloads the page's view URL, which makes the call that fails.
        context.loadURL(context.getViewURL(), null, false);
        TestApp.idleUntil(() -> !down.get());
        TestApp.idle(100);
        // An onload message for the centre area of the default layer makes the gallery fetch
        // again; it must now show c.png.
        context.postEventBusMessage(new HybridOnLoadMessage(new HybridViewModel(WingHybridLayoutAreaModel.AreaType.center,
                null, null, -1, "default"), context.curProductURL, null));
        TestApp.idleUntil(() -> Arrays.asList(host + "/c.png").equals(field(gallery, "curOrgImgList")));
        BeanFactory.setBean("dataSource", backend);

        // a row first shown without data is reused for an image, then for a new list's image
        VerticalGalleryViewAdapter adapter = new VerticalGalleryViewAdapter();
        List<View> clicked = new ArrayList<>();
        adapter.setOnClickListener(clicked::add);
        VerticalGalleryViewAdapter.ImageListView row = (VerticalGalleryViewAdapter.ImageListView) adapter.getView(0, null, gallery);
        adapter.setImageDatas(Arrays.asList(host + "/a.png"));
        tap(adapter.getView(0, row, gallery), 10, 10);
        assertEquals(1, clicked.size());
        adapter.setImageDatas(Arrays.asList(host + "/b.png"));
        adapter.getView(0, row, gallery);
        assertEquals(host + "/b.png", row.picUrl);
    }

    @Test
    public void detailGalleryAnswersItsEventsAndThePagerSavesPictures() throws Exception {
        WingActivity activity = openDetail();
        WingContextImpl context = activity.getWingContext();
        View gallery = centerView(activity, 0);

        // showSkuImg takes an image list and a start index and opens the pager; consumeCount 1
        // shows that exactly one handler took the message.
        HybridEventMessage sku = new HybridEventMessage("showSkuImg", -1, "{'imageList':['" + host + "/a.png'],'index':0}", null);
        context.postEventBusMessage(sku);
        TestApp.idleUntil(() -> pager(activity) != null);
        assertEquals(1, sku.getConsumeCount().get());
        // Presses the save button near the pager's bottom right. The success toast and one file in
        // the public DCIM directory confirm the save.
        saveShownPicture(pager(activity));
        TestApp.idleUntil(() -> "图片保存到相册成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list().length);

        pager(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(400);
        // The server answers the missing path with 404, so the same save ends with the failure
        // toast.
        context.postEventBusMessage(new HybridEventMessage("showSkuImg", -1, "{'imageList':['" + host + "/missing.png'],'index':0}", null));
        TestApp.idleUntil(() -> pager(activity) != null);
        saveShownPicture(pager(activity));
        TestApp.idleUntil(() -> "图片保存到相册失败".equals(ShadowToast.getTextOfLatestToast()));

        // _wingHideView and _wingShowView take a list of product:module names and switch the
        // gallery between GONE and VISIBLE.
        context.postEventBusMessage(new HybridEventMessage("_wingHideView", -1, "['detail:modules/gallery']", null));
        TestApp.idleUntil(() -> gallery.getVisibility() == View.GONE);
        context.postEventBusMessage(new HybridEventMessage("_wingShowView", -1, "['detail:modules/gallery']", null));
        TestApp.idleUntil(() -> gallery.getVisibility() == View.VISIBLE);
    }

    @Test
    public void extraInfoBackToTopButtonScrollsTheCentreToTheTop() throws Exception {
        WingActivity activity = openDetail();
        ScrollView center = center(activity);
        View extraInfo = centerView(activity, 1);
        // Moves the centre away from the top so the back-to-top button has something to undo.
        center.scrollTo(0, 600);
        // The button sits 69 px in from the right and bottom on a 720-wide scale. For a 320-wide
        // view that is 69 × 320 / 720 ≈ 30.7 px.
        float ratio = extraInfo.getWidth() / 720f;
        // touches reach the page's core, which hands them to the web view
        tap(((WingWebView) extraInfo).getCoreView(), extraInfo.getWidth() - 69 * ratio, extraInfo.getHeight() - 69 * ratio);

        // Each round moves the clock 50 ms and draws one frame, because the smooth scroll only
        // advances when the view is drawn. The wait ends at scroll 0.
        TestApp.idleUntil(() -> {
            advance(50);
            draw(activity);
            return center.getScrollY() == 0;
        });
    }

    @Test
    public void dynamicCircleTabsSwitchTheViewsAndShowTheGuideOnce() throws Exception {
        // The centre view refers to wingui:modules/switchviews, so the wingui product is installed
        // first with an empty module page.
        install("wingui", "modules/switchviews/index.html", "");
        install("dynamiccircle", "pages/index/views/view.json", "{'top':{'views':[{'url':'modules/header','height':48}]},"
                + "'center':{'views':[{'url':'wingui:modules/switchviews','height':360}]}}",
                "pages/index/index.html", "", "modules/header/index.html", "");
        String dynamic = com.alibaba.android.wing.hybrid.product.plugin.dynamiccircle.modules.header.view.PAGE_DYNAMICPAGE;
        String shops = com.alibaba.android.wing.hybrid.product.plugin.dynamiccircle.modules.header.view.PAGE_SHOP_LIST;
        WingActivity activity = TestApp.open("wz://dynamiccircle/page/index.html").get();
        TestApp.idle(100);

        // The first open of the page shows the guide popup.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        // a background picture wider than the screen is drawn whole, above the bottom band
        ((com.alibaba.android.wing.hybrid.product.plugin.dynamiccircle.modules.header.FirstGuidePopWindows) guide)
                .setBitmap(Bitmap.createBitmap(640, 40, Bitmap.Config.ARGB_8888), null);
        guide.getContentView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        // Two taps close the guide and store first-head-show as false in wing-client-config, so
        // the guide is not shown on later opens.
        tap(guide.getContentView(), 10, 10);
        tap(guide.getContentView(), 10, 10);
        assertTrue(!guide.isShowing());
        assertTrue(!activity.getSharedPreferences("wing-client-config", 0).getBoolean("first-head-show", true));

        // the page starts on the hot tab, shown in group 1
        assertEquals(shops, shownUrl(activity));
        tap(top(activity), 130, 24); // the dynamic tab asks for login first; the page reloads signed in
        // Waits on the loginHelper bean until login has completed, then lets the signed-in reload
        // settle.
        TestApp.idleUntil(() -> ((com.alibaba.android.wing.util.apibridge.LoginHelper)
                BeanFactory.getBean("loginHelper")).isLogin());
        TestApp.idle(100);
        // The header is looked up again after the reload so the taps reach the newest layer's
        // view.
        View tabs = top(activity);
        tap(tabs, 130, 24);
        tap(tabs, 130, 24);
        assertEquals(dynamic, shownUrl(activity));
        // The selected dynamic tab's text colour is checked by its exact ARGB value.
        assertEquals(0xffff7300, ((TextView) field(tabs, "tvDynamic")).getCurrentTextColor());

        // A switchtab URL that carries a query still selects the shop list page.
        activity.getWingContext().triggerHybridMessage("switchviews.switchtab", "{'url':'" + shops + "?from=page'}");
        TestApp.idleUntil(() -> shops.equals(shownUrl(activity)));

        // on a wider screen the tabs stay centred: a tap on the dynamic tab selects it
        tabs.layout(0, 0, 640, 48);
        tap(tabs, 270, 24);
        TestApp.idleUntil(() -> dynamic.equals(shownUrl(activity)));
    }

    @Test
    public void switchviewsStacksWebViewsAndBringsTheAskedGroupToFront() throws Exception {
        install("wingui", "pages/index/views/view.json", "{'center':{'views':[{'url':'modules/switchviews','height':400,"
                + "'param':{'url':'" + host + "/first'}}]}}", "pages/index/index.html", "", "modules/switchviews/index.html", "",
                "pages/plain/views/view.json", "{'center':{'views':[{'url':'modules/switchviews','height':400}]}}", "pages/plain/index.html", "");
        WingActivity activity = TestApp.open("wz://wingui/page/index.html").get();
        WingContextImpl context = activity.getWingContext();
        // The first group shows the param url preloaded from view.json.
        assertEquals(host + "/first", shownUrl(activity));

        // A load into group 9 brings its view to the front. A load with no group returns to the
        // first page, and the view stack is not enlarged.
        context.triggerHybridMessage("switchviews.loadurl", "{'url':'" + host + "/second','group':9}");
        TestApp.idleUntil(() -> (host + "/second").equals(shownUrl(activity)));
        context.triggerHybridMessage("switchviews.loadurl", "{'url':'" + host + "/first'}");
        TestApp.idleUntil(() -> (host + "/first").equals(shownUrl(activity)));
        // A load for group 10 neither comes to the front nor adds a child: the stack keeps its two
        // web views.
        context.triggerHybridMessage("switchviews.loadurl", "{'url':'" + host + "/third','group':10}");
        TestApp.idle(100);
        assertEquals(host + "/first", shownUrl(activity));
        assertEquals(2, ((ViewGroup) centerView(activity, 0)).getChildCount());

        // with no url preloaded, the view that a load makes for group 0 gets the page's events
        WingActivity plain = TestApp.open("wz://wingui/page/plain.html").get();
        plain.getWingContext().triggerHybridMessage("switchviews.loadurl", "{'url':'" + host + "/first'}");
        TestApp.idleUntil(() -> ((ViewGroup) centerView(plain, 0)).getChildCount() == 1);
        EventBus bus = field(field(plain.getWingContext(), "CONTEXT_EVENT_BUS"), "bus");
        assertTrue(bus.isRegistered(((ViewGroup) centerView(plain, 0)).getChildAt(0)));
    }

    @Test
    public void winguiHeaderShowsTheTitleAndTheDefaultMenu() throws Exception {
        install("wingui", "pages/index/views/view.json", "{'top':{'views':[{'url':'pages/header'}]},'center':{'views':[{'url':'pages/index','height':300}]}}",
                "pages/index/index.html", "", "pages/header/index.html", "");
        // The title query parameter, URL-decoded, becomes the header title.
        WingActivity activity = TestApp.open("wz://wingui/page/index.html?title=My%20Shop").get();
        View header = top(activity);
        assertEquals("My Shop", ((TextView) field(header, "titleText")).getText().toString());

        ((View) field(header, "menuBtnLayout")).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(Arrays.asList("旺旺", "意见反馈", "帮助", "首页"), texts(menu.getContentView()));
        // The home row closes the menu within 300 ms and loads the home URL with
        // tag_skip=tag_skip_home into the main web view.
        row(menu.getContentView(), "首页").performClick();
        advance(300);
        assertTrue(!menu.isShowing());
        assertEquals("http://home.example/index.htm?tag_skip=tag_skip_home",
                TestApp.core(activity.getWingContext().getWebView()).getLastLoadedUrl());

        ((View) field(header, "backBtnLayout")).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void winportMenuSharesTheShopAndAddsItToTheDesktop() throws Exception {
        // the shop's share picture page is asked for at a host named in the code: the proxy setting sends it here
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        WingActivity activity = openWinport("card", "modules/menu", "&title=Card");
        View bar = top(activity);
        assertEquals("Card", ((TextView) field(bar, "titleText")).getText().toString());

        ((View) field(bar, "menuBtnLayout")).performClick();
        ((View) field(bar, "menuBtnLayout")).performClick(); // a second tap while the menu loads
        // The popup opens asynchronously, so the test waits for it and then idles further before
        // reading its rows.
        TestApp.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        TestApp.idle(500);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(Arrays.asList("店铺名片", "分享", "进货单", "旺旺", "意见反馈", "帮助", "1688首页", "添加到桌面"), texts(menu));

        row(menu, "分享").performClick();
        // Share starts a chooser. Its wrapped intent's text holds the shop name, the
        // protocol-relative picture address from the server's page completed with https, and the
        // shop page URL for memberId m1.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Shop") && text.contains("https://img.example/share.png")
                && text.contains("http://winport.m.1688.com/page/index.html?memberId=m1"));

        row(menu, "添加到桌面").performClick();
        // Add-to-desktop pins a shortcut whose intent carries the shop page in the URL extra, the
        // same extra that TestApp.open uses.
        Intent shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals("http://winport.m.1688.com/page/index.html?memberId=m1", shortcut.getStringExtra("URL"));
    }

    @Test
    public void winportHeaderShowsTheShopAndAnswersItsControls() throws Exception {
        WingActivity activity = openWinport("index", "pages/header", "");
        View header = top(activity);
        assertEquals(Arrays.asList("Shop", "3年", "1.2", "万"), Arrays.asList(text(header, "companyNameText"),
                text(header, "yearnum"), text(header, "fansNum"), text(header, "fansNumUnit")));
        Paint searchWhite = field(field(header, "searchbg"), "paint");
        // The search background paint is drawn at alpha 150 before any scroll.
        assertEquals(150, Color.alpha(searchWhite.getColor()));
        // The logo arrives later, so the test waits until the image view has a drawable.
        TestApp.idleUntil(() -> ((ImageView) field(header, "logoimg")).getDrawable() != null);

        ((View) field(header, "collectionView")).performClick();
        // Favouriting uses the dofav answer: the label changes, and beFavedCount 13000 is shown as
        // 1.3.
        assertEquals(Arrays.asList("已收藏", "1.3"), Arrays.asList(text(header, "collectionInfo"), text(header, "fansNum")));

        ((View) field(header, "searchBox")).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        // The search box opens the offer search page for the same memberId.
        assertEquals("http://winport.m.1688.com/page/offersearch.html?memberId=m1", search.getStringExtra("URL"));

        ((View) field(header, "menuBnt")).performClick();
        assertEquals(Arrays.asList("店铺名片", "分享", "进货单", "旺旺", "意见反馈", "帮助", "1688首页", "添加到桌面"),
                texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));

        WingWebView main = activity.getWingContext().getWebView();
        ((View[]) field(header, "tabs"))[1].performClick();
        TestApp.idleUntil(() -> TestApp.core(main).getLastLoadDataWithBaseURL() != null
                && TestApp.core(main).getLastLoadDataWithBaseURL().baseUrl.contains("/modules/offerlist/"));

        RelativeLayout.LayoutParams brand = field(header, "brandParam");
        // Overscrolling the main web view by 500 moves the brand area to a top margin of -123 and
        // the search border line to alpha 200. A small reverse overscroll and 200 ms bring the
        // margin back to 0.
        main.coreOverScrollBy(0, 500, 0, 0, 0, 0, 0, 0, true);
        assertEquals(-123, brand.topMargin);
        assertEquals(200, ((View) field(header, "searchBorderLine")).getBackground().getAlpha());
        main.coreOverScrollBy(0, -10, 0, 0, 0, 0, 0, 0, true);
        advance(200);
        assertEquals(0, brand.topMargin);

        // a shop answer without beFaved still builds the header, with the favourite button off
        data("{'winport.pages.company.infonoauth':" + String.format(WINPORT_SHOP, "infonoauth").replace("'beFaved':'false',", "")
                + ",'winport.pages.company.infoauth':" + String.format(WINPORT_SHOP, "infoauth").replace("'beFaved':'false',", "") + "}");
        View unfaved = top(TestApp.open("wz://winport/page/index.html?memberId=m1").get());
        assertEquals(Color.rgb(255, 115, 0), ((ColorDrawable) ((View) field(unfaved, "collectionView")).getBackground()).getColor());
    }

    /**
     * Installs winport with the chosen page's layout and header module, writes both shop answers
     * and the dofav answer, opens the page for memberId m1 with any extra query, and idles 100 ms
     * so the header can build.
     */
    private WingActivity openWinport(String page, String header, String query) throws Exception {
        install("winport", "index.html", "<body></body>", "pages/" + page + "/layouts/view.json", "{'header':{'url':'" + header + "'},'main':{}}",
                "pages/" + page + "/index.html", "<p>shop</p>", "modules/menu/index.html", "", "pages/header/index.html", "",
                "modules/offerlist/index.html", "<p>offers</p>", "pages/index/img/barcode.png", "", "pages/index/img/share.png", "",
                "pages/index/img/cart.png", "", "pages/index/img/add2desktop.png", "");
        data("{'winport.pages.company.infonoauth':" + String.format(WINPORT_SHOP, "infonoauth") + ",'winport.pages.company.infoauth':"
                + String.format(WINPORT_SHOP, "infoauth") + ",'winport.pages.company.dofav':"
                + "{'data':{'winport.pages.company.dofav':{'faved':'true','beFavedCount':'13000'}}}}");
        WingActivity activity = TestApp.open("wz://winport/page/" + page + ".html?memberId=m1" + query).get();
        TestApp.idle(100);
        return activity;
    }

    /**
     * Sends only an ACTION_DOWN, 64 px in from the bottom right on a 720-wide scale; the tests see
     * the save start from this down alone.
     */
    private static void saveShownPicture(ImageViewPager pager) {
        float scale = pager.getWidth() / 720f;
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pager.getWidth() - 64 * scale,
                pager.getHeight() - 64 * scale, 0));
    }

    /**
     * Installs detail with DETAIL_PAGE and data for two images on the local server, opens offer
     * 42, and returns once the gallery has its vgAdapter.
     */
    private WingActivity openDetail() throws Exception {
        install("detail", "pages/index/views/view.json", DETAIL_PAGE, "pages/index/index.html", "<p>offer</p>",
                "modules/header/index.html", "", "modules/gallery/index.html", "", "pages/extraInfo/index.html", "<p>more</p>");
        data("{'detail./pages/index':{'ret':['SUCCESS::调用成功'],'data':{'detail.pages.index.view':{'result':{"
                + "'visitorPicAuth':'open','visitorPriceAuth':'auth','priceDisplay':'12.50',"
                + "'imageList':[{'originalImageURI':'" + host + "/a.png'},{'originalImageURI':'" + host + "/b.png'}]}}}}}");
        WingActivity activity = TestApp.open("wz://detail/page/index.html?offerId=42").get();
        advance(600); // the fixed header is laid on 500 ms after the page
        TestApp.idleUntil(() -> ReflectionHelpers.getField(centerView(activity, 0), "vgAdapter") != null);
        return activity;
    }

    // --- helpers

    private static void install(String product, String... files) throws Exception {
        // Every package gets an empty package.json first, then the given files, at version 1.0.0.
        List<String> all = new ArrayList<>(Arrays.asList("package.json", "{}"));
        all.addAll(Arrays.asList(files));
        TestApp.install(product, "1.0.0", all.toArray(new String[0]));
    }

    private static void data(String json) throws Exception {
        // Each call replaces the whole file, so a later call must repeat every answer still
        // needed, as the unfaved winport check does with both shop keys.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "datasource.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper with its clock moved on, so delayed tasks and animations run. */
    private static void advance(long millis) {
        // TestApp.idle waits on the real clock; this instead moves the looper's clock, so a task
        // posted 500 ms ahead runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the screen once, as a frame does; scroll views move on their running scrolls when drawn. */
    private static void draw(WingActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's own size, so the decor must already be laid out:
        // createBitmap rejects a width or height of 0.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The URL of the front web view of the page's switchviews. */
    private static String shownUrl(WingActivity activity) {
        ViewGroup views = centerView(activity, 0);
        TestApp.idle(50);
        // The last child is the one at the front of the stack. The 50 ms idle lets a pending load
        // record its URL first.
        return ((WingWebView) views.getChildAt(views.getChildCount() - 1)).getLastUrl();
    }

    private static <T> T field(Object object, String name) {
        // Reads a private field by name with no type check; a wrong T fails with
        // ClassCastException at the caller.
        return ReflectionHelpers.getField(object, name);
    }

    private static View layer(WingActivity activity, String id) {
        return activity.getWingContext().getWingHybridLayoutView().getLayer().get(id);
    }

    private static ScrollView center(WingActivity activity) {
        return (ScrollView) ((WingLayerViewControl) layer(activity, "default")).getCenterArea().getParent();
    }

    /** The view on top of the page's newest layer. */
    private static View top(WingActivity activity) {
        ViewGroup control = activity.getWingContext().getWingHybridLayoutView();
        // Walks backwards from the last child so that the newest WingLayerViewControl is found;
        // its top area's first child is returned.
        for (int i = control.getChildCount() - 1; ; i--) {
            if (control.getChildAt(i) instanceof WingLayerViewControl) {
                return ((WingLayerViewControl) control.getChildAt(i)).getTopArea().getChildAt(0);
            }
        }
    }

    private static String text(View view, String textField) {
        return ((TextView) field(view, textField)).getText().toString();
    }

    private static <T extends View> T centerView(WingActivity activity, int index) {
        // Unchecked cast to the caller's view type. In these tests index 0 is the first view
        // listed in view.json's centre, and index 1 is the next.
        return (T) ((ViewGroup) ((WingLayerViewControl) layer(activity, "default")).getCenterArea()).getChildAt(index);
    }

    private static ImageViewPager pager(WingActivity activity) {
        ViewGroup control = activity.getWingContext().getWingHybridLayoutView();
        // Scans only the direct children of the layout view. It returns null when no pager is
        // shown, which the back-key checks rely on.
        for (int i = 0; i < control.getChildCount(); i++) {
            if (control.getChildAt(i) instanceof ImageViewPager) {
                return (ImageViewPager) control.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // A down and an up 50 ms apart at the same point make a click; the idle afterwards lets
        // posted click work run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle(50);
    }

    /** The menu row of the given label. */
    private static View row(View menu, String label) {
        // A label match returns the TextView's parent, the clickable row. The search is
        // depth-first, keeps the first match and returns null when nothing matches.
        if (menu instanceof TextView && label.equals(((TextView) menu).getText().toString())) {
            return (View) menu.getParent();
        }
        for (int i = 0; menu instanceof ViewGroup && i < ((ViewGroup) menu).getChildCount(); i++) {
            View row = row(((ViewGroup) menu).getChildAt(i), label);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth-first. A TextView's own text is taken without searching further,
        // and views that are neither TextView nor ViewGroup add nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
