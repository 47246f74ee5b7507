/*
 * Runs as a JUnit test but acts as a launcher. For each URL in the url system property it builds
 * and shows WingActivity and lets the main looper run for about two seconds. It then prints the
 * window's view tree, with visibility marks and what each system web view loaded, and tears the
 * activity down before the next URL.
 */
package com.alibaba.android.wing;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: opens WingActivity with each URL given in -Durl=... (separated by spaces), one after
 * another in the same run, and prints each page's views and what each web view loaded.
 * Run with: mvn -q test -Dtest=WingStart -Durl="https://example.org/ wz://demo/"
 */
@RunWith(RobolectricTestRunner.class)
public class WingStart {

    @Test
    public void start() throws InterruptedException {
        // Trimming and then splitting on runs of whitespace means extra spaces never yield empty
        // URLs; without the property, the one default URL is opened.
        for (String url : System.getProperty("url", "https://example.org/").trim().split("\\s+")) {
            Intent intent = new Intent("com.alibaba.android.wing.action.WEBVIEW").putExtra("URL", url);
            ActivityController<WingActivity> controller = Robolectric.buildActivity(WingActivity.class, intent).setup();
            // 40 rounds of idle plus a 50 ms sleep give about 2 s of real time for background
            // loads.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Page " + url + (controller.get().isFinishing() ? " (finished)" : ""));
            print(controller.get().getWindow().getDecorView(), "");
            // Ends this activity's lifecycle before the next URL opens in the same run.
            controller.pause().stop().destroy();
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        // Only views that are not visible get a mark: GONE prints [gone], and any other
        // non-VISIBLE value prints [invisible].
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        }
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String loaded = shadowOf(web).getLastLoadedUrl();
            // HTML loaded through loadDataWithBaseURL is reported by its base URL instead of the
            // last plain URL load.
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                loaded = "html at " + shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
            }
            line.append(" loaded: ").append(loaded);
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
