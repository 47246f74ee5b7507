/*
 * Paints a round button over the bottom-right corner of the web page and handles touches on it. A
 * press darkens the button, and a release scrolls the page back to the top and posts a
 * "_wingCenterScrollTo" event with payload "0" to the context's event bus. The touch path sets
 * isBackIconPressed and requests a redraw when it changes; dispatchDraw reads it to pick the fill.
 * All sizes are scaled from a 720-pixel-wide layout.
 */
package com.alibaba.android.wing.hybrid.product.plugin.detail.pages.extraInfo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

public class view extends WingWebView {

    /**
     * Written by coreDispatchTouchEvent and read by dispatchDraw to choose a grey or white fill.
     */
    private volatile boolean isBackIconPressed = false;

    public view(WingContextImpl wingContext, int id) {
        super(wingContext, id);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // On a 1080-px-wide view ratio is 1.5, so the radius 42 becomes 63 px and the centre sits
        // 103.5 px in from the right and bottom edges. The scroll offsets are added so the button
        // stays fixed on screen while the content scrolls.
        float ratio = getWidth() / 720.0f;
        float circlecx = getWidth() - 69 * ratio + getScrollX();
        float circlecy = getHeight() - 69 * ratio + getScrollY();


        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        if (isBackIconPressed) {
            circlePaint.setARGB(235, 235, 235, 235);
        } else {
            circlePaint.setARGB(235, 255, 255, 255);
        }
        // This stroke pass exists only to cast the grey shadow ring around the disc.
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(1);
        circlePaint.setShadowLayer(6.0f * ratio, 0, 0, Color.GRAY);
        canvas.drawCircle(circlecx, circlecy, 42.0f * ratio, circlePaint);

        // The same circle is filled again without a shadow, so the shadow shows only outside the
        // disc.
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setShadowLayer(0, 0, 0, Color.GRAY);
        canvas.drawCircle(circlecx, circlecy, 42.0f * ratio, circlePaint);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 102, 102, 102);
        linePaint.setStrokeWidth(3 * ratio);
        // Moves the icon's reference point 10 units above the button centre.
        circlecy -= 10 * ratio;

        float len = 18.0f * ratio;
        // Each group of four floats is one segment: a bar 6 units above the reference point, two
        // diagonals running down-left and down-right from it, and a 35-unit vertical stem.
        canvas.drawLines(new float[]{circlecx - len, circlecy - 6 * ratio, circlecx + len, circlecy - 6 * ratio, circlecx, circlecy, circlecx - len, circlecy + len, circlecx, circlecy, circlecx + len, circlecy + len, circlecx, circlecy, circlecx, circlecy + 35.0f * ratio},
                linePaint);

        // draw joinkey
        Paint pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setARGB(255, 102, 102, 102);
        pointPaint.setStrokeWidth(0);
        // Small dots at the segment ends round off the line joints.
        canvas.drawCircle(circlecx - len, circlecy - 6 * ratio, 1.5f * ratio, pointPaint);
        canvas.drawCircle(circlecx + len, circlecy - 6 * ratio, 1.5f * ratio, pointPaint);
        canvas.drawCircle(circlecx, circlecy, 1.5f * ratio, pointPaint);
        canvas.drawCircle(circlecx - len, circlecy + len, 1.5f * ratio, pointPaint);
        canvas.drawCircle(circlecx + len, circlecy + len, 1.5f * ratio, pointPaint);
        canvas.drawCircle(circlecx, circlecy + 35.0f * ratio, 1.5f * ratio, pointPaint);
    }

    @Override
    public boolean coreDispatchTouchEvent(MotionEvent ev) {
        boolean oldpress = isBackIconPressed;
        // Uses the same centre as dispatchDraw but without scroll offsets, because event
        // coordinates are relative to the view rather than its content.
        float ratio = getWidth() / 720.0f;
        float circlecx = getWidth() - 69 * ratio;
        float circlecy = getHeight() - 69 * ratio;
        boolean inBackIconArea = false;
        float mx = ev.getX();
        float my = ev.getY();
        // The hit test is a square of side 84 × ratio, so its corners outside the disc also count.
        if (Math.abs(mx - circlecx) <= 42 * ratio && Math.abs(my - circlecy) <= 42 * ratio) {
            inBackIconArea = true;
        }
        // A move outside the button clears the pressed state, so a release fires the action only
        // if the last position was inside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && inBackIconArea == true) {
            isBackIconPressed = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && isBackIconPressed == true) {
            isBackIconPressed = false;
            scrollTo(0, 0);
            HybridEventMessage msg = new HybridEventMessage("_wingCenterScrollTo", getComponentId(), "0", null);
            getWingContext().postEventBusMessage(msg);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (inBackIconArea == true) {
                isBackIconPressed = true;
            } else {
                isBackIconPressed = false;
            }
        }
        // Redraws only when the pressed state actually flipped.
        if (oldpress != isBackIconPressed) {
            postInvalidate();
        }
        // Touches inside the square are consumed and never reach the page; all other touches go to
        // the web view.
        return inBackIconArea == false ? super.coreDispatchTouchEvent(ev) : true;
    }

}
