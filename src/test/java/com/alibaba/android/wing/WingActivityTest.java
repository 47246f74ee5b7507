package com.alibaba.android.wing;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.WingConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WingActivityTest {

    @Test
    public void startedWithUrlLoadsItInTheWebView() throws InterruptedException {
        Intent intent = new Intent(WingConstants.ACTION_WEBVIEW).putExtra("URL", "https://example.org/a");
        WingActivity activity = Robolectric.buildActivity(WingActivity.class, intent).setup().get();
        WingWebView webView = activity.getWingContext().getWebView();
        assertNotNull(webView);
        for (int i = 0; i < 100 && shadowOf((android.webkit.WebView) webView.getCoreView()).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("https://example.org/a", shadowOf((android.webkit.WebView) webView.getCoreView()).getLastLoadedUrl());
    }
}
