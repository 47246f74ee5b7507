/*
 * Shows a full-screen, two-step guide overlay above an activity. The constructor sets the
 * highlight areas in dp and builds the view tree, and show() attaches the popup to the activity's
 * decor view. PopLayout.onDraw paints the current step's optional bitmap, dims everything, and
 * cuts a rounded hole over btnrect. It then draws an arrow, a caption and a dashed box of three
 * lines. The first tap switches to the second step, with the right area, rightbmp and other texts.
 * A second tap or Back dismisses the popup, and dismissal recycles both bitmaps, so setBitmap has
 * to be called before show().
 */
package com.alibaba.android.wing.hybrid.product.plugin.dynamiccircle.modules.header;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.util.log.WingLOG;

public class FirstGuidePopWindows extends PopupWindow implements View.OnTouchListener, View.OnKeyListener, PopupWindow.OnDismissListener {

    private final Activity context;
    private LinearLayout rootlayout;
    private Rect rect_left, rect_right, btnrect;
    /**
     * These defaults are replaced by the constructor's call to setArea.
     */
    private int boxwidth = 100, boxheight = 100, titleheight = 0, bottomheight = 0;
    /**
     * 0 means the first step; onTouch raises it to 1 for the second step, and setArea resets it.
     */
    private int clickcount = 0;
    private PopLayout layout;
    private Bitmap leftbmp;
    private Bitmap rightbmp;

    public FirstGuidePopWindows(Activity context) {
        this.context = context;
        // Left highlight is 180×60 dp at the top-left and the right one spans 150–280 dp across by
        // 10–60 dp down. The title and bottom bands are 48 dp each, and the dashed box is 280×220
        // dp.
        setArea(new Rect(dip2px(0), dip2px(0), dip2px(180), dip2px(60)), new Rect(dip2px(150), dip2px(10), dip2px(280), dip2px(60)), dip2px(48), dip2px(48), dip2px(280), dip2px(220));
        initView();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initView() {
        layout = new PopLayout(context);
        layout.setOnTouchListener(this);
        rootlayout = new LinearLayout(context);
        rootlayout.setPadding(0, 0, 0, 0);
        // setBackground exists from API 16; older releases fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            rootlayout.setBackground(getBackgroundShape());
        } else {
            this.rootlayout.setBackgroundDrawable(getBackgroundShape());
        }
        rootlayout.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= 16) {
            layout.setBackground(getBackgroundShape());
        } else {
            layout.setBackgroundDrawable(getBackgroundShape());
        }
        setContentView(rootlayout);
        setOnDismissListener(this);
    }

    /**
     * 设置背景图
     *
     * @param leftbmp
     * @param rightbmp
     */

    public void setBitmap(Bitmap leftbmp, Bitmap rightbmp) {
        // A null argument keeps the previously set bitmap, so one side can be replaced alone.
        if ((leftbmp != null)) {
            this.leftbmp = leftbmp;
        }
        if (rightbmp != null) {
            this.rightbmp = rightbmp;
        }
    }

    public void reset() {
        layout.invalidate();
    }

    public void show() {

        // Full-screen size, focus and the key listener on layout are set here so Back presses
        // reach onKey while the popup is shown.
        View root = context.getWindow().getDecorView();
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setOutsideTouchable(false);
        this.setFocusable(true);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(this);
        showAtLocation(root, Gravity.TOP | Gravity.LEFT, 0, 0);
    }

    public void setArea(Rect rect_left, Rect rect_right, int titleheight, int bottomheight, int boxwidth, int boxheight) {
        this.rect_left = rect_left;
        this.rect_right = rect_right;
        this.titleheight = titleheight;
        this.bottomheight = bottomheight;
        this.boxwidth = boxwidth;
        this.boxheight = boxheight;
        // The highlight restarts on the left area and the step counter goes back to the first
        // step.
        btnrect = rect_left;
        clickcount = 0;
    }

    /**
     * 获取popwindow的背景色
     */
    private Drawable getBackgroundShape() {
        // Besides building the drawable, makes the popup focusable. The returned colour is fully
        // transparent, so all dimming comes from onDraw.
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        return dw;
    }

    /**
     * Dismisses on the Back key and leaves every other key unconsumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            result = true;
        }
        return result;
    }

    /**
     * Only ACTION_UP advances the guide, so each tap counts once; every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            if (clickcount == 0) {
                btnrect = rect_right;
                clickcount++;
                layout.reset();
            } else {
                dismiss();
            }
        }
        return true;
    }


    /**
     * Recycled bitmaps can no longer be drawn; onDraw checks isRecycled before using them.
     */
    @Override
    public void onDismiss() {
        if (leftbmp != null)
            leftbmp.recycle();
        if (rightbmp != null)
            rightbmp.recycle();
    }

    /**
     * Draws the whole guide in onDraw from the outer class's step counter, areas and bitmaps.
     */
    class PopLayout extends RelativeLayout {
        /**
         * About 70% opaque black, used for the dimming layer.
         */
        private final int bgcolor = 0xB3000000;
        private View vwindow;

        public PopLayout(Context context) {
            super(context);
        }

        public void reset() {
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            WingLOG.d("time", "draw start" + System.currentTimeMillis());
            Rect frame = new Rect();
            View decorView = context.getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(frame);
            // frame.top is the status bar height, and loc[1] is the popup's top on screen.
            int statusBarHeight = frame.top;
            int[] loc = new int[2];
            rootlayout.getLocationOnScreen(loc);
            // If the popup starts at the screen top with a 72-px status bar, offsety is 72 and all
            // drawing shifts below the bar. If it already starts below the bar, offsety is 0.
            int offsety = statusBarHeight - loc[1];

            Rect r = new Rect();
            getLocalVisibleRect(r);

            String text = "";
            String[] boxtexts = null;
            if (clickcount == 0) {
                text = "查看我收藏交易过的店铺的上新、优惠";
                boxtexts = new String[3];
                boxtexts[0] = "店铺上新、优惠";
                boxtexts[1] = "第一时间查看";
                boxtexts[2] = "生意机会不错过！";
            } else {
                text = "查看市场热门商家的动态，收藏感兴趣的好商";
                boxtexts = new String[3];
                boxtexts[0] = "好商上新、优惠";
                boxtexts[1] = "按行业轻松查看";
                boxtexts[2] = "生意机会不错过！";
            }
            int width = getWidth();
            // Height of the drawable area excluding that offset.
            int height = getHeight() - offsety;
            paint = new Paint();
            paint.setAntiAlias(true);
            Bitmap bgbmp = null;
            if (clickcount == 0) {
                bgbmp = leftbmp;
            } else {
                bgbmp = rightbmp;
            }
            // A white backing is drawn first, so any part of the area the bitmap does not cover
            // shows white under the dimming.
            if ((bgbmp != null) && (!bgbmp.isRecycled())) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(0, titleheight + offsety, width, height + offsety - bottomheight, paint);
                int bmpw = width;
                // Scales to the view width and keeps the aspect ratio. A 540×960 bitmap on a
                // 1080-px-wide view becomes 1080×1920.
                int bmph = (int) (((float) width / bgbmp.getWidth()) * bgbmp.getHeight());
                Bitmap scaledBmp = Bitmap.createScaledBitmap(bgbmp, bmpw, bmph, true);
                // Keeps only the top part that fits between the title and bottom bands; an image
                // shorter than that area is kept whole.
                Bitmap croppedBmp = Bitmap.createBitmap(scaledBmp, 0, 0, bmpw, Math.min(bmph, height - titleheight - bottomheight));
                // Both temporary bitmaps are recycled right after drawing; the source bitmap is
                // kept for later frames.
                canvas.drawBitmap(croppedBmp, 0, titleheight + offsety, paint);
                scaledBmp.recycle();
                croppedBmp.recycle();
            }
            paint.setColor(bgcolor);
            // The dimming layer covers everything, including the bitmap drawn above.
            canvas.drawRect(0, 0 + offsety, width, height + offsety, paint);

            // draw transparent rectangle
            Paint trpaint = new Paint();
            trpaint.setAntiAlias(true);
            // CLEAR mode erases the dimming inside the rounded rectangle, so the highlighted area
            // stands out.
            trpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            trpaint.setStyle(Paint.Style.FILL);
            RectF trrectf = new RectF(btnrect.left, btnrect.top + offsety, btnrect.right, btnrect.bottom + offsety);
            int trr = dip2px(7);
            canvas.drawRoundRect(trrectf, trr, trr, trpaint);
            // draw arrow

            float aw = 24;
            float ah = 24;
            // The arrow is centred horizontally on the highlight. Its vertical position is fixed
            // 14 dp below the title band rather than taken from btnrect.
            float cx = btnrect.left + btnrect.width() / 2;
            float cy = titleheight + dip2px(14) + offsety;
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(3);
            // Four segments form two stacked upward chevrons, with apexes at cy and at cy + 12.
            // The 24-unit size is in raw pixels and is not scaled by density.
            float[] pts = new float[16];
            pts[0] = cx - aw / 2;
            pts[1] = ah / 2 + cy;
            pts[2] = cx;
            pts[3] = cy;

            pts[4] = cx;
            pts[5] = cy;

            pts[6] = aw / 2 + cx;
            pts[7] = ah / 2 + cy;

            pts[8] = cx - aw / 2;
            pts[9] = cy + ah;
            pts[10] = cx;
            pts[11] = ah / 2 + cy;

            pts[12] = cx;
            pts[13] = ah / 2 + cy;

            pts[14] = aw / 2 + cx;
            pts[15] = cy + ah;
            canvas.drawLines(pts, paint);
            // draw info text
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dip2px(14));
            // The caption baseline sits 22 dp below the arrow's lower end.
            canvas.drawText(text, width / 2, cy + ah + dip2px(22), paint);

            int areah = height;
            // The three box lines are spaced 38 dp apart around the area's middle and shifted down
            // 10 dp.
            int centery = areah / 2;
            int suby = dip2px(10);
            paint.setTextSize(dip2px(14));
            drawTextInCenter(boxtexts[0], canvas, paint, width / 2, centery - dip2px(38) + suby + offsety);
            drawTextInCenter(boxtexts[1], canvas, paint, width / 2, centery + suby + offsety);
            drawTextInCenter(boxtexts[2], canvas, paint, width / 2, centery + dip2px(38) + suby + offsety);
            //画虚线框
            paint.setStyle(Paint.Style.STROKE);
            PathEffect effects = new DashPathEffect(new float[]{dip2px(4),
                    dip2px(4)}, 1);
            paint.setPathEffect(effects);
            // The dashed box is centred on the same middle point, boxwidth × boxheight pixels.
            RectF rectf = new RectF((width - boxwidth) / 2, centery - boxheight / 2 + offsety, (boxwidth + width) / 2, boxheight / 2 + centery + offsety);
            canvas.drawRoundRect(rectf, dip2px(7), dip2px(7), paint);
            WingLOG.d("time", "draw end" + System.currentTimeMillis());
        }

        private void drawArrow(Canvas canvas) {

        }

        /**
         * Draws text centred on cx. The baseline is cy minus the font's bottom metric, so the
         * lowest glyph extent ends at cy.
         */
        private void drawTextInCenter(String text, Canvas canvas, Paint paint, int cx, int cy) {
            int len = dip2px(10);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float ty = cy + 0 * (fontMetrics.descent - fontMetrics.ascent) - fontMetrics.bottom;
            canvas.drawText(text, cx, ty, paint);
        }

        /**
         * Recreated on every onDraw call.
         */
        private Paint paint;
    }


    /**
     * Adds 0.5 before truncating to round. 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
     */
    public int dip2px(int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 39 px at density 2.75 gives 14.18 + 0.5, truncated
     * to 14 dp.
     */
    public int px2dip(int pxValue) {
        final float scale = context.getResources()
                .getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
