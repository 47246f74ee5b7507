/*
 * Drives each native API of the page bridge under Robolectric and checks what it does. Calls go
 * through the bridge's syncHandler, uiHandler or asyncHandler. Results are read either from the
 * returned JSON string or from the last script a web view evaluated. setUp installs a small demo
 * product whose home page has a header row and a main row, so ui and menu calls can be made from
 * one row and observed in the other. Photo tests register the Media provider as the media store
 * before opening a page. Upload and save tests start a loopback HttpServer, which tearDown stops,
 * and most asynchronous effects only show after TestApp idles the main looper.
 */
package com.alibaba.android.wing;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.jsbridge.nativeapi.UIHandler;
import com.alibaba.android.wing.product.model.Layout;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native APIs a page calls through the bridge object its web view exposes as _wingNative (ui, camera, album,
 * location, loginhelper, view, device, appinfo, keyboard, nativeMenu).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {

    /**
     * A product page URL in the installed demo; its home layout has header and main rows, so row()
     * can find both.
     */
    private static final String HOME = "wz://demo/page/home.html";
    /**
     * A plain web URL, used where a test needs the single web view from getWebView() rather than
     * product rows.
     */
    private static final String WEB = "https://example.org/a";
    /**
     * The exact string the bridge returns for a successful call that carries no data; tests
     * compare it as text, so key order matters.
     */
    private static final String OK = "{\"success\":true,\"errorCode\":0}";

    /**
     * Set only by tests that need HTTP and left null otherwise, which tearDown checks before
     * stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before install and before any page opens, so every test starts from the same
        // app state.
        TestApp.init();
        // Installs product demo version 1.0.0 as path and content pairs; the home layout declares
        // a header row with an empty url plus a main row, while the other page has only a main
        // row, which the ui open and layerOpen tests load.
        TestApp.install("demo", "1.0.0",
                "package.json", "{\"name\":\"demo\"}",
                "index.html", "<html>${body}</html>",
                "img/icon.png", "icon",
                "pages/home/layouts/view.json", "{\"header\":{\"url\":\"\"},\"main\":{}}",
                "pages/other/layouts/view.json", "{\"main\":{}}");
    }

    @After
    public void tearDown() {
        // Stops with zero delay so the port and handlers do not outlive the test that created
        // them.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void uiCallbackRunsTheFunctionInTheNamedRow() {
        // get() returns the created activity, and its rows resolve from its current product URL.
        WingActivity page = TestApp.open(HOME).get();
        WingWebView header = row(page, Layout.Type.header);
        // ui callback names the header row and a function; main gets OK at once, but the script
        // only runs on the header after the looper idles.
        assertEquals(OK, sync(row(page, Layout.Type.main), "ui", "callback", "header", "refresh"));
        TestApp.idle(0);
        assertEquals("refresh();", js(header));
        // Extra arguments are quoted with single quotes and an apostrophe is escaped, so it's
        // becomes 'it\'s' inside the evaluated call.
        sync(row(page, Layout.Type.main), "ui", "callback", "header", "show", "it's");
        TestApp.idle(0);
        assertEquals("show('it\\'s');", js(header));
    }

    @Test
    public void uiOpenAnswersWithWhatTheOpenedPageReturns() {
        WingActivity page = TestApp.open(HOME).get();
        WingWebView main = row(page, Layout.Type.main);
        // Both results are parsed to JSON objects, so field order in the event payload does not
        // matter; finish carries returnData, while cancel carries only returnType.
        assertEquals(JSON.parseObject("{\"returnType\":\"finish\",\"returnData\":{\"k\":1}}"),
                openAndReturn(page, main, "finish", "{\"k\":1}"));
        assertEquals(JSON.parseObject("{\"returnType\":\"cancel\"}"), openAndReturn(page, main, "cancel"));
    }

    @Test
    public void uiSetsViewPropertiesAndTheClipboard() {
        WingActivity page = TestApp.open(HOME).get();
        WingWebView main = row(page, Layout.Type.main);
        WingWebView header = row(page, Layout.Type.header);
        // The header subscribes to _wingCenterScrollTo, so centerScrollTo from main is expected to
        // reach the header as a native event.
        bridge(header).on("_wingCenterScrollTo");
        // Scrolls away from the top first, so the zero scrollY asserted later can only come from
        // the ui calls that follow.
        main.getCoreView().scrollTo(0, 40);
        // The color is sent as the decimal string of a signed int, and the core view is expected
        // to hold that same int afterwards.
        sync(main, "ui", "setBackgroundColor", String.valueOf(0x80ffffff));
        // Leading and trailing spaces show that the text is trimmed before it reaches the
        // clipboard.
        sync(main, "ui", "addToClipboard", "  copied ");
        sync(main, "ui", "zoomToNormal");
        sync(main, "ui", "centerScrollTo", "12");
        sync(main, "ui", "setCloseAfterNewPage", "true");
        sync(main, "ui", "setMonitorHeightChange", "true");
        TestApp.idle(0);
        // Only the last evaluated script is kept, so the monitor script from
        // setMonitorHeightChange, the last call on main, is what js(main) shows here.
        assertEquals("if(typeof window._wingReflushWebViewHeight===\"object\"){window._wingReflushWebViewHeight.startMonitor()}", js(main));
        assertEquals(0x80ffffff, TestApp.core(main).getBackgroundColor());
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, main.getCoreView().getScrollY());
        // The argument 12 arrives quoted as a string in the native event call on the header.
        assertEquals("if(typeof _wingNativeEventOnHandler==='function')_wingNativeEventOnHandler('_wingCenterScrollTo','12');", js(header));
        assertTrue(page.getWingContext().closeAfterNewPage);
        // Hiding a row is checked after idling, since the view change happens on the looper rather
        // than during the call.
        sync(main, "ui", "setVisibility", "false");
        TestApp.idle(0);
        assertEquals(View.GONE, main.getVisibility());
        // Hidden means collapsed: GONE and a zero layout height, not just invisible.
        assertEquals(0, main.getLayoutParams().height);
    }

    @Test
    public void uiLayerOpenShowsTheLayerAndLayerCloseHidesIt() {
        WingActivity page = TestApp.open(HOME).get();
        WingWebView main = row(page, Layout.Type.main);
        WingHybridViewControl control = page.getWingContext().getWingHybridLayoutView();
        // uiHandler with callback id 0; the layer JSON names the layer pop, loads the other
        // product page and gives it a height of 100.
        bridge(main).uiHandler(0, "ui", "layerOpen", "{\"id\":\"pop\",\"url\":\"page/other.html\",\"height\":100}");
        // Advances the main looper by one second of fake time so delayed work posted by the layer
        // call runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(control.getLayerModel("pop"));
        assertEquals(View.VISIBLE, control.getLayer().get("pop").getVisibility());
        bridge(main).uiHandler(0, "ui", "layerClose", "pop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing drops the layer model but keeps the view in getLayer(), only made INVISIBLE.
        assertNull(control.getLayerModel("pop"));
        assertEquals(View.INVISIBLE, control.getLayer().get("pop").getVisibility());
    }

    @Test
    public void cameraFiresOnCameraWithThePhotoTheWebViewServes() throws Exception {
        // Registers Media under the media store authority so the app's resolver queries and
        // inserts reach its in-memory table.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        // with no folder the photo goes to the default one
        assertNull(sync(web, "camera"));
        // The EXTRA_OUTPUT uri of the capture intent holds the target path; only its DCIM
        // subfolder and JPEG_ file prefix are checked.
        assertTrue(shadowOf(page).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains("/DCIM/1688/JPEG_"));
        assertNull(sync(web, "camera", "shop"));
        // getNextStartedActivityForResult consumes each started intent, so this is the capture
        // started for the shop folder.
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo, the media scanner indexes it
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Indexes the file the camera would have written, in album shop with taken time 1000,
        // before the result is delivered.
        long id = addPhoto(photo, "shop", 1000);
        // Returns RESULT_OK with a null data intent, yet the fired photo must still carry the id
        // that addPhoto got back.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestApp.idle(0);
        JSONObject taken = event(js(web), "onCamera").getJSONObject("photo");
        assertEquals(String.valueOf(id), taken.getString("id"));
        // Thumbnail and original differ only in the type query parameter, t or o, after the same
        // id and extension.
        assertEquals("storage://album/" + id + ".jpeg?type=t", taken.getString("thumbnail"));
        assertEquals("storage://album/" + id + ".jpeg?type=o", taken.getString("original"));
        // Fetches the original through the web view client's request interception and checks that
        // the bytes start like a JPEG.
        assertJpeg(serve(web, taken.getString("original")));
    }

    @Test
    public void albumListsAlbumsAndPhotosAndServesThem() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "shop");
        // Two photos in album shop taken at 1000 and 2000, plus one under the temp directory in
        // album cache.
        long older = addPhoto(new File(dcim, "a.jpg"), "shop", 1000);
        long newer = addPhoto(new File(dcim, "b.jpg"), "shop", 2000);
        addPhoto(new File(Setting.getTempDirectory(), "cached.jpg"), "cache", 3000);
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        JSONArray albums = data(sync(web, "album", "getAlbums"));
        // Only shop is listed, so the photo under the temp directory is left out of the albums.
        assertEquals(1, albums.size());
        assertEquals("shop", albums.getJSONObject(0).getString("name"));
        // The cover is the thumbnail of the photo taken at 2000, the latest DATE_TAKEN in the
        // album.
        assertEquals("storage://album/" + newer + ".jpeg?type=t", albums.getJSONObject(0).getString("cover"));
        // The album id from getAlbums is passed back to list that album's photos.
        JSONArray photos = data(sync(web, "album", "getPhotos", albums.getJSONObject(0).getString("id")));
        assertEquals(2, photos.size());
        // Photos come newest first: index 0 is the one taken at 2000 and index 1 the one taken at
        // 1000.
        assertEquals("storage://album/" + newer + ".jpeg?type=o", photos.getJSONObject(0).getString("original"));
        assertEquals("storage://album/" + older + ".jpg?type=t", photos.getJSONObject(1).getString("thumbnail"));
        byte[] thumbnail = serve(web, photos.getJSONObject(1).getString("thumbnail"));
        assertJpeg(thumbnail);
        // The source image is 8 by 6, so equal width and height show the thumbnail is cut to a
        // square.
        BufferedImage square = ImageIO.read(new java.io.ByteArrayInputStream(thumbnail));
        assertEquals(square.getWidth(), square.getHeight());
        // A URL with no type parameter still serves JPEG bytes.
        assertJpeg(serve(web, "storage://album/" + older + ".jpg"));
        // getPhotoBase64 looks the photo up by id and returns Base64 text in data; flag 0 means
        // default decoding.
        assertJpeg(Base64.decode(JSON.parseObject(sync(web, "album", "getPhotoBase64", String.valueOf(older))).getString("data"), 0));
    }

    @Test
    public void albumUploadsPhotosToThePhotoServer() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // A one-element array lets the handler lambda record the request body for the assertions
        // made afterwards.
        final String[] request = new String[1];
        server = server();
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body can be searched as text
            // without decoding errors.
            request[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // The reply is encoded as GBK; since the JSON is plain ASCII, its bytes are the same
            // as in UTF-8.
            byte[] reply = "{\"success\":true,\"imageUrl\":\"http://img.example/1.jpg\"}".getBytes(Charset.forName("GBK"));
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Points uploads at the loopback server; this is a static field, so it stays set for later
        // tests in the same JVM.
        WingConstants.photoUploadHost = url("/upload");
        // Only this photo is indexed, so 999 in the upload list has no matching row.
        long id = addPhoto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "up.jpg"), "b", 1);
        WingWebView web = TestApp.open(WEB).get().getWingContext().getWebView();
        // Starting the upload answers OK at once, and 999 is cancelled right after.
        assertEquals(OK, sync(web, "album", "uploadPhotos", "m1", "[\"" + id + "\",\"999\"]"));
        assertEquals(OK, sync(web, "album", "cancelUploadPhotos", "[\"999\"]"));
        final String[] status = new String[1];
        // Idles and polls checkUploadStatus until an answer contains 100, taken as the sign that
        // an upload reached full progress.
        TestApp.idleUntil(() -> {
            String answer = sync(web, "album", "checkUploadStatus");
            if (answer.contains("100")) {
                status[0] = answer;
            }
            return status[0] != null;
        });
        // The data holds only the real photo id, at progress 100 with the imageUrl from the
        // server's reply; the cancelled 999 does not appear.
        assertEquals("{\"" + id + "\":{\"progress\":100,\"url\":\"http://img.example/1.jpg\"}}", JSON.parseObject(status[0]).getString("data"));
        // A second check reports success false once the finished status has been read.
        assertFalse(JSON.parseObject(sync(web, "album", "checkUploadStatus")).getBooleanValue("success"));
        // The multipart body carries memberId as a UTF-8 text part and the photo as an image/jpeg
        // part named imageBytes with file name upload.jpg.
        assertTrue(request[0].contains("name=\"memberId\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nm1\r\n"));
        assertTrue(request[0].contains("name=\"imageBytes\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpeg\r\n"));
    }

    @Test
    public void albumSavesPhotosIntoDcim() throws Exception {
        // The same bytes are served and later compared with the saved file byte for byte.
        final byte[] jpeg = jpeg();
        server = server();
        server.createContext("/p.jpg", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            exchange.close();
        });
        WingWebView web = TestApp.open(WEB).get().getWingContext().getWebView();
        // savePhotos takes a DCIM subfolder name and a JSON array of URLs; the file is checked
        // right after with no idling, so the download finishes before OK is returned.
        assertEquals(OK, sync(web, "album", "savePhotos", "saved", "[\"" + url("/p.jpg") + "\"]"));
        // Exactly one file must appear in the new saved folder under DCIM.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "saved").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
        // A media scanner broadcast must have been sent for the saved file's uri.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                scan -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(scan.getAction()) && Uri.fromFile(saved[0]).equals(scan.getData())));
    }

    @Test
    public void cameraAndSavePhotosRefuseFoldersOutsideDcim() {
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        // A folder with a parent-directory step makes camera return null and start no capture
        // activity.
        assertNull(sync(web, "camera", "../outside"));
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        // savePhotos reports failure for the same folder, while a plain folder with an empty list
        // succeeds, so the refusal comes from the folder alone.
        assertFalse(JSON.parseObject(sync(web, "album", "savePhotos", "../outside", "[]")).getBooleanValue("success"));
        assertEquals(OK, sync(web, "album", "savePhotos", "inside", "[]"));
    }

    @Test
    public void locationFiresTheFixOrAnError() {
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        LocationManager lm = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        // with location turned off, the page hears of the failure
        shadowOf(lm).setLocationEnabled(false);
        // The option argument is the string null; with location off the failure arrives only after
        // idling.
        assertNull(sync(web, "location", "null"));
        TestApp.idle(0);
        assertEquals("window.Wing.fireDocumentEvent('error',null);", js(web));
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A high-accuracy request with GPS enabled; no event is expected until a fix arrives.
        assertNull(sync(web, "location", "{\"enableHighAccuracy\":true,\"address\":false}"));
        TestApp.idle(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(120.25);
        // Simulates a GPS fix; after idling, the location event carries its coordinates under
        // coords.
        shadowOf(lm).simulateLocation(fix);
        TestApp.idle(0);
        JSONObject coords = event(js(web), "location").getJSONObject("coords");
        // Delta 0, since the values are expected to pass through unchanged.
        assertEquals(30.5, coords.getDoubleValue("latitude"), 0);
        assertEquals(120.25, coords.getDoubleValue("longitude"), 0);
        // A second request waits for a fix; disabling GPS while it waits makes the page hear the
        // error event again.
        sync(web, "location", "null");
        TestApp.idle(0);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestApp.idle(0);
        assertEquals("window.Wing.fireDocumentEvent('error',null);", js(web));
    }

    @Test
    public void loginhelperLogsInThroughTheLoginBean() {
        WingWebView web = TestApp.open(WEB).get().getWingContext().getWebView();
        // Before login, data is the string false, not a boolean.
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":\"false\"}", sync(web, "loginhelper", "isLogin"));
        // doLogin answers null and completes on the looper; after idling, isLogin reports the
        // string true.
        assertNull(sync(web, "loginhelper", "doLogin"));
        TestApp.idle(0);
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":\"true\"}", sync(web, "loginhelper", "isLogin"));
    }

    @Test
    public void viewLoadsWebAndProductPagesIntoTheMainArea() {
        WingActivity page = TestApp.open(HOME).get();
        WingWebView main = row(page, Layout.Type.main);
        sync(main, "view", "loadURL", "https://example.org/w");
        // Waits until the web URL reaches the core view, which must be loaded with Cache-Control
        // max-age=0.
        TestApp.idleUntil(() -> "https://example.org/w".equals(TestApp.core(main).getLastLoadedUrl()));
        assertEquals("max-age=0", TestApp.core(main).getLastAdditionalHttpHeaders().get("Cache-Control"));
        sync(main, "view", "loadURL", "wz://demo/page/other.html");
        TestApp.idleUntil(() -> TestApp.core(main).getLastLoadDataWithBaseURL() != null
                && "http://demo/pages/other/view.htm".equals(TestApp.core(main).getLastLoadDataWithBaseURL().baseUrl));
    }

    @Test
    public void deviceAndAppinfoDescribeThePlatformAndApp() {
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        JSONObject device = JSON.parseObject(sync(web, "device")).getJSONObject("data");
        assertEquals("Android", device.getString("platform"));
        assertEquals(Build.VERSION.RELEASE, device.getString("version"));
        // Screen width in the device data is the layout view's pixel width divided by screen
        // density, compared with no tolerance.
        int width = page.getWingContext().getWingHybridLayoutView().getWidth();
        assertTrue(width > 0);
        assertEquals(width / Setting.getScreenDensity(), device.getJSONObject("screen").getFloatValue("width"), 0);
        // The app fields are compared as a parsed object, so their order does not matter.
        assertEquals(JSON.parseObject("{\"id\":\"com.dornerel\",\"version\":\"1.0\",\"wingVersion\":\"1.0.0\"}"),
                device.getJSONObject("app"));
        // appinfo returns the app version after an Android_ prefix, compared as exact text.
        assertEquals("{\"success\":true,\"errorCode\":0,\"data\":{\"version\":\"Android_1.0\"}}", sync(web, "appinfo"));
    }

    @Test
    public void keyboardListensForBackAndEnterAndShowsHidesAndFinishes() {
        WingActivity page = TestApp.open(WEB).get();
        WingWebView web = page.getWingContext().getWebView();
        // Marks the page finished on the web view client before the keyboard listener is
        // registered, the order this test keeps.
        TestApp.core(web).getWebViewClient().onPageFinished((android.webkit.WebView) web.getCoreView(), WEB);
        // asyncHandler with callback id 7; the first script seen is the bare _wingClient.call(7),
        // an acknowledgement without data.
        bridge(web).asyncHandler(7, "keyboard", "listener");
        TestApp.idleUntil(() -> "_wingClient.call(7);".equals(js(web)));
        // the first layout counts as the keyboard closing, and a back press within 0.5 s of that only closes the keyboard
        TestApp.idle(600);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(0);
        // The listener answers callback 7 with status true and the activity does not finish, so
        // the back press was taken by the page.
        assertEquals("_wingClient.call(7,{\"success\":true,\"errorCode\":0,\"data\":{\"status\":true}});", js(web));
        assertFalse(page.isFinishing());
        bridge(web).asyncHandler(8, "keyboard", "enter", "13");
        TestApp.idleUntil(() -> "_wingClient.call(8);".equals(js(web)));
        // An editor action through the core view's input connection triggers the enter listener,
        // which answers with the code it was given, 13.
        web.getCoreView().onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idle(0);
        assertEquals("_wingClient.call(8,{\"success\":true,\"errorCode\":0,\"data\":{\"code\":\"13\"}});", js(web));
        InputMethodManager imm = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
        // uiHandler calls take effect at once here, so soft input visibility is checked without
        // idling.
        bridge(web).uiHandler(0, "keyboard", "show");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge(web).uiHandler(0, "keyboard", "hide");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // go finishes the page; a fresh activity is opened so finish is checked on its own.
        sync(web, "keyboard", "go");
        assertTrue(page.isFinishing());
        WingActivity other = TestApp.open(WEB).get();
        sync(other.getWingContext().getWebView(), "keyboard", "finish");
        assertTrue(other.isFinishing());
    }

    @Test
    public void nativeMenuShowsProductIconsAndATapOpensTheUrlOrPostsTheEvent() {
        WingActivity page = TestApp.open(HOME).get();
        WingWebView header = row(page, Layout.Type.header);
        bridge(header).on("menuPing");
        // Two items: Go has a product-qualified icon and a url, Ping has a relative icon and a
        // triggerevent; 10 is passed as the first argument.
        bridge(row(page, Layout.Type.main)).uiHandler(0, "nativeMenu", "show", "10",
                "[{\"label\":\"Go\",\"icon\":\"demo:img/icon.png\",\"url\":\"http://demo.example.org/page/other.html\"},"
                        + "{\"label\":\"Ping\",\"icon\":\"img/icon.png\",\"triggerevent\":\"menuPing\"}]");
        // The popup is taken from Robolectric's record of the latest popup window shown by the
        // app.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View ping = menuRow(popup.getContentView(), "Ping");
        // A row's first child is its icon, which must have a drawable loaded from the product
        // file.
        assertNotNull(((ImageView) ((ViewGroup) ping).getChildAt(0)).getDrawable());
        ping.performClick();
        TestApp.idle(0);
        // Tapping Ping posts menuPing to the header with '0' as its argument.
        assertEquals("if(typeof _wingNativeEventOnHandler==='function')_wingNativeEventOnHandler('menuPing','0');", js(header));
        menuRow(popup.getContentView(), "Go").performClick();
        // Tapping Go starts an activity whose URL extra is the item's url.
        assertEquals("http://demo.example.org/page/other.html", shadowOf(page).getNextStartedActivity().getStringExtra("URL"));
    }

    /** Opens another page with ui open, lets it answer with the given ui action, and returns what reaches this page. */
    private static JSONObject openAndReturn(WingActivity page, WingWebView main, String... action) {
        // ui open must answer OK and start the other page for result with OPEN_ACTIVITY_CODE.
        assertEquals(OK, sync(main, "ui", "open", "wz://demo/page/other.html"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(UIHandler.OPEN_ACTIVITY_CODE, started.requestCode);
        // Builds the opened page from a copy of the started intent and runs it through setup, so
        // its rows are created.
        WingActivity opened = Robolectric.buildActivity(WingActivity.class, new Intent(started.intent)).setup().get();
        // The action is a ui call and its optional data, such as finish with {"k":1}; it must
        // finish the opened page.
        sync(row(opened, Layout.Type.main), "ui", action);
        assertTrue(opened.isFinishing());
        // Hands the opened page's result code and intent back to the opener, as the system would
        // on return.
        shadowOf(page).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        TestApp.idle(0);
        // The result arrives on main as the onOpenReturn document event.
        return event(js(main), "onOpenReturn");
    }

    /** The web view of a row of the product page the activity shows, once the page is rendered into it. */
    private static WingWebView row(WingActivity page, Layout.Type type) {
        // Reads the row's view from the layout of the current product URL; the cast assumes the
        // row holds a WingWebView.
        WingWebView web = (WingWebView) page.getWingContext().curProductURL.getLayout().get(type).getView();
        // Only the main row waits until its rendered page is loaded as data; the header is
        // returned as found.
        if (type == Layout.Type.main) {
            TestApp.idleUntil(() -> TestApp.core(web).getLastLoadDataWithBaseURL() != null);
        }
        return web;
    }

    private static JSBridgeImplEG17 bridge(WingWebView web) {
        // The bridge is the JavaScript interface registered on the core view under JS_NAME, cast
        // to the implementation the tests drive.
        return (JSBridgeImplEG17) TestApp.core(web).getJavascriptInterface(WingWebView.JS_NAME);
    }

    private static String sync(WingWebView web, String api, String... args) {
        // Returns the bridge's raw string answer, which is null for calls that answer later
        // through script.
        return bridge(web).syncHandler(api, args);
    }

    /** The last script the web view evaluated. */
    private static String js(WingWebView web) {
        // Only the most recent script is kept, so each check must come before any other evaluation
        // on the same view.
        return TestApp.core(web).getLastEvaluatedJavascript();
    }

    private static JSONObject event(String js, String name) {
        // For window.Wing.fireDocumentEvent('x',{"a":1}); with name x, this strips the prefix and
        // the closing ); and parses {"a":1}.
        String prefix = "window.Wing.fireDocumentEvent('" + name + "',";
        // Fails with the whole script as message when it is not that event, or not a complete
        // call.
        assertTrue(js, js.startsWith(prefix) && js.endsWith(");"));
        return JSON.parseObject(js.substring(prefix.length(), js.length() - 2));
    }

    private static JSONArray data(String result) {
        JSONObject json = JSON.parseObject(result);
        // Fails with the raw answer as message when success is false, before data is read as an
        // array.
        assertTrue(result, json.getBooleanValue("success"));
        return json.getJSONArray("data");
    }

    /** The body the web view client serves for the URL. */
    private static byte[] serve(WingWebView web, String url) throws Exception {
        android.webkit.WebView core = (android.webkit.WebView) web.getCoreView();
        // shouldInterceptRequest must return a response for the URL; its stream is closed by the
        // try-with-resources block.
        try (InputStream in = TestApp.core(web).getWebViewClient().shouldInterceptRequest(core, url).getData()) {
            return in.readAllBytes();
        }
    }

    private static void assertJpeg(byte[] bytes) {
        // Checks the JPEG start-of-image marker 0xFF 0xD8; masking with 0xff compares the bytes as
        // unsigned values.
        assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
    }

    /** A menu row of the popup, found by its label. */
    private static View menuRow(View view, String label) {
        // A label match returns its parent, the row that holds both icon and label.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        // Searches children depth-first; the first match wins, and null means no row has the
        // label.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = menuRow(((ViewGroup) view).getChildAt(i), label);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 6 RGB image, all black, matching the WIDTH and HEIGHT that addPhoto records.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Writes a photo and indexes it in the media store, as the media scanner does; returns its id. */
    private static long addPhoto(File file, String album, long takenAt) throws Exception {
        // Creates the folder first, since DCIM subfolders such as shop may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The bucket id is the album name's hashCode, so photos with the same album name share a
        // bucket.
        values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenAt);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, 8);
        values.put(MediaStore.Images.Media.HEIGHT, 6);
        // Inserts through the app's resolver, which reaches Media only when the test has
        // registered it first.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Media returns the uri with the new row id appended, which parseId reads back.
        return ContentUris.parseId(uri);
    }

    private static HttpServer server() throws Exception {
        // Binds the loopback address on port 0 so the system picks a free port, which url() later
        // reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    private String url(String path) {
        // Builds a URL from the bound address and port, so server must be set and started before
        // this is called.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** The device's media store: image rows in a table, queried with the selection, order, distinct and limit given. */
    public static class Media extends ContentProvider {
        /**
         * Created in onCreate; create(null) gives an in-memory database, so rows last only as long
         * as this provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names follow the media store, so values keyed by MediaStore constants land in
            // matching columns.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, bucket_id TEXT,"
                    + " bucket_display_name TEXT, datetaken INTEGER, _size INTEGER, width INTEGER, height INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // distinct and limit come from the uri's query parameters, distinct only when it is
            // exactly true; no grouping is applied.
            return db.query("true".equals(uri.getQueryParameter("distinct")), "images", projection, selection, args,
                    null, null, order, uri.getQueryParameter("limit"));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the uri it was given, which is what callers parse back as
            // the photo id.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
