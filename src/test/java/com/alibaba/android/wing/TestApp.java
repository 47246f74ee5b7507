/*
 * Shared test helpers that start the runtime the way a host does, build .wz package bytes, write
 * them to temporary files and install them through BeanFactory.productManager. They also open
 * WingActivity with a URL and drive the Robolectric main looper until a condition holds. The tests
 * call init first, then install, then open, then idle or idleUntil so the page's work can finish.
 */
package com.alibaba.android.wing;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the app as it starts on a device, and builds and installs product packages.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Starts the runtime with the application context, as a host does before its first page. */
    public static void init() {
        // applicationContext is static, so it stays set for the rest of the run until the next
        // init assigns it again.
        WingContainer.applicationContext = RuntimeEnvironment.getApplication();
        Setting.init(RuntimeEnvironment.getApplication());
    }

    /**
     * A .wz package: a 4-byte big-endian index length, the index ("path:size" lines), then the bodies.
     * Arguments alternate path and content; a null content is a deletion (size -1) in a diff package.
     */
    public static byte[] pack(String... pathsAndContents) {
        StringBuilder index = new StringBuilder();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException when the
        // last path is read.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            String content = pathsAndContents[i + 1];
            byte[] body = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
            // Sizes are byte counts, not character counts. ("a.txt", "hi") gives the index line
            // a.txt:2 and the body bytes hi, while ("b", null) gives b:-1 and no body.
            index.append(pathsAndContents[i]).append(':').append(content == null ? -1 : body.length).append('\n');
            bodies.write(body, 0, body.length);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
            // Layout: 4 big-endian bytes of index length, then the index, then every body in
            // argument order. For the single entry a.txt:2 the index is 8 bytes with its newline,
            // so the package is 4 + 8 + 2 = 14 bytes.
            data.writeInt(indexBytes.length);
            data.write(indexBytes);
            bodies.writeTo(data);
            return out.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream stay in memory; the checked IOException that
            // DataOutputStream declares only becomes a test failure here.
            throw new AssertionError(e);
        }
    }

    /** Writes bytes to a new file of that name in a fresh temporary folder. */
    public static File file(String fileName, byte[] bytes) {
        try {
            // A fresh directory on each call lets the file carry exactly the given name, with no
            // clash between calls.
            File dir = java.nio.file.Files.createTempDirectory("wz").toFile();
            File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs the package {@code <name>-base-<version>.wz} holding the given files. */
    public static void install(String name, String version, String... pathsAndContents) throws Exception {
        // The file is named <name>-base-<version>.wz, for example demo-base-1.0.wz.
        BeanFactory.productManager.installProductFile(file(name + "-base-" + version + ".wz", pack(pathsAndContents)), true);
    }

    /** Opens a page as a link does: WingActivity with the "URL" extra. */
    public static ActivityController<WingActivity> open(String url) {
        Intent intent = new Intent(WingConstants.ACTION_WEBVIEW).putExtra("URL", url);
        // setup() takes the activity through create, start, resume and visible, so the controller
        // holds an activity that is already shown.
        return Robolectric.buildActivity(WingActivity.class, intent).setup();
    }

    /** Runs the main looper, letting background threads work, until the condition holds (at most 5 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // Runs at most 250 rounds of about 20 ms each, about 5 s in all. The condition is checked
        // before each round, so a condition that already holds costs no idling.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        // Fails the test with "condition not reached" when time runs out.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper for about the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Sleeping between idles gives background threads real time to post their results. The
        // do-while idles at least once even for 0 ms, and the last idle runs tasks posted during
        // the final sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system web view inside an app web view, as Robolectric records it. */
    public static ShadowWebView core(com.uc.webview.export.WebView webView) {
        // The cast lets Robolectric's shadowOf reach the loads recorded on the underlying system
        // web view.
        return shadowOf((WebView) webView.getCoreView());
    }
}
