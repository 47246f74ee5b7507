/*
 * Checks that WingActivity, opened with an https URL, loads that exact URL into its WingWebView's
 * system web view, waiting on the looper until a load is recorded.
 */
package com.alibaba.android.wing;

import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WingActivityTest {

    @Test
    public void startedWithUrlLoadsItInTheWebView() {
        WingActivity activity = TestApp.open("https://example.org/a").get();
        final WingWebView webView = activity.getWingContext().getWebView();
        TestApp.idleUntil(() -> TestApp.core(webView).getLastLoadedUrl() != null);
        assertEquals("https://example.org/a", TestApp.core(webView).getLastLoadedUrl());
    }
}
