/*
 * Draws a centred loading overlay entirely in code, with no layout XML: a translucent rounded dark
 * box, a spinner and a text label. The three children are added in order, and each later child is
 * positioned relative to the earlier one through fixed view IDs. Sizes are given in
 * density-independent units and scaled by the display density, while horizontal offsets are
 * computed from the screen width.
 */
package com.alibaba.android.wing.uibridge.ui.webview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebWaitingView extends RelativeLayout {
    /**
     * Fixed IDs let the spinner anchor to the background and the label anchor to the spinner; they
     * must stay distinct within this layout.
     */
    private static final int LOADING_BG_ID = 101;
    private static final int LOADING_PGBAR_ID = 102;

    public WebWaitingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WebWaitingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebWaitingView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        float density = metrics.density;
        // Every dp size is multiplied by density; at density 2 the 8dp corner radius becomes 16px.
        float cornerRadius = 8 * density;

        View loadingBg = new View(context);
        loadingBg.setId(LOADING_BG_ID);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(cornerRadius);
        gd.setColor(0xff000000);
        // An alpha of 175 out of 255 leaves the black box about 69% opaque.
        gd.setAlpha(175);
        loadingBg.setBackgroundDrawable(gd);
        int width = (int) (180 * density), height = (int) (40 * density);
        LayoutParams bgParams = new LayoutParams(width, height);
        bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(loadingBg, bgParams);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(LOADING_PGBAR_ID);
        LayoutParams params = new LayoutParams((int) (30 * density), (int) (30 * density));
        params.addRule(RelativeLayout.ALIGN_LEFT);
        params.addRule(RelativeLayout.ALIGN_TOP, LOADING_BG_ID);
        params.topMargin = (int) (6 * density);
        // Centres are derived from the screen width, not this view's width; at 1080px and density
        // 2 the box spans 360 to 720, so the spinner starts at 540 - 160 = 380.
        params.leftMargin = (int) ((metrics.widthPixels) / 2 - 80 * density);
        addView(progressBar, params);

        TextView txt = new TextView(context);
        txt.setText("正在努力加载中...");
        txt.setTextColor(0xffffffff);
        // The extra 20 is in pixels, not dp, so at density 2 the label is 380px wide.
        LayoutParams paramTxt = new LayoutParams(width + 20, height);
        paramTxt.topMargin = (int) (6 * density);
        // At 1080px and density 2 the label starts at 540 - 80 = 460, to the right of the 60px
        // spinner that ends at 440.
        paramTxt.leftMargin = (int) ((metrics.widthPixels) / 2 - 40 * density);
        paramTxt.addRule(RelativeLayout.ALIGN_LEFT);
        paramTxt.addRule(RelativeLayout.ALIGN_TOP, LOADING_PGBAR_ID);
        addView(txt, paramTxt);
    }
}
