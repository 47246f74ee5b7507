/*
 * Center-region ScrollView that offers key, touch, intercept, scroll and over-scroll events to an
 * optional effect handler first, falling back to the ScrollView default only when the handler is
 * absent, disabled or returns false. The isEffectOn flag gates those calls and is switched by
 * lifecycle messages, which arrive because the constructor registers the view with the context.
 * The VelocityTracker exists only from onResume to onStop. onInterceptTouchEvent records where the
 * last touch landed, and onSizeChanged scrolls to keep that point visible. A background event can
 * request a smooth scroll, and scrollBy drops scrolls coming from requestChildFocus or onLayout.
 */
package com.alibaba.android.wing.uibridge.ui.layout;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridLifecycleInterface;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;

@SuppressLint("ClickableViewAccessibility")
public class WingHybridCenterScrollView extends ScrollView implements WingHybridLifecycleInterface {

    private static final String TAG = "WingHybridCenterScrollView";

    /**
     * Stays null until the first onResume message and is recycled and nulled again on onStop.
     */
    private volatile VelocityTracker vt; // 速度监控

    /**
     * Starts true, becomes false on onStop and true again 500 ms after onResume; the gesture
     * listener below does not check it.
     */
    private volatile boolean isEffectOn = true; // 中间区域是否默认启用效果

    /**
     * Y of the latest ACTION_DOWN in this view's coordinates, handed to the handler on every
     * onTouchEvent.
     */
    private float latestDownScrollY = 0; // 最近一次按下时触摸点的Y坐标

    private float latestVelocityY = 0; // 最近一次滑动的速度

    private int latestTouchPosToViewTop = -1; // 最新触摸点距离中间区域view顶部的距离

    private int latestTouchPosToViewBottom = -1; // 最新触摸点距离中间区域view底部的距离

    /**
     * Equals the distance to the view top plus scrollY, so it is a position in content coordinates
     * that survives scrolling.
     */
    private int latestTouchPosTop = -1; // 最近一次触摸点距离整个滚动view顶点的位置

    /**
     * When null, every override behaves like a plain ScrollView.
     */
    private WingHybridEffectHandler wingHybridEffectHandler;

    private WingContextImpl wingContext;

    public WingHybridCenterScrollView(WingContextImpl wingContext) {
        super(wingContext.getActivity());
        this.wingContext = wingContext;
        this.setBackgroundColor(Color.TRANSPARENT);

        setVerticalScrollBarEnabled(false);

        // Paired with unregister in the onDestroy branch of onEventMainThread.
        this.wingContext.register(this);

        // The touch listener runs before onTouchEvent; when the handler consumes a fling, tap or
        // scroll through the gesture detector, onTouchEvent is skipped for that event.
        this.setOnTouchListener(new View.OnTouchListener() {

            GestureDetector mGestureDetector = new GestureDetector(getContext(), new VelocityDetectorGestureDetector());

            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    public void initEffect() {
        if(wingHybridEffectHandler != null) {
            wingHybridEffectHandler.initEffectBeforeRender();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler.dispatchKeyEvent(event)) || super
            .dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before dispatch, so onTouchEvent for the same down event already sees the new
        // value.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            latestDownScrollY = ev.getY();
        }

        return (isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler.dispatchTouchEvent(ev))
            || super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        // With no tracker, latestVelocityY keeps its last value and is still passed to the
        // handler.
        if(vt != null) {
            if(action == MotionEvent.ACTION_DOWN) {
                vt.clear();
                latestVelocityY = 0;
                vt.addMovement(ev);
            } else if(action == MotionEvent.ACTION_MOVE) {
                vt.addMovement(ev);
            } else if(action == MotionEvent.ACTION_UP) {
                // Units of 1000 give pixels per second, and the magnitude is capped at 500, so a
                // fling measured at 1200 px/s is reported as 500 (or -500).
                vt.computeCurrentVelocity(1000, 500);
                latestVelocityY = vt.getYVelocity();
            }
        }

        boolean wingHybridEffectHandlerResult = (isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler
            .onTouchEvent(ev, latestDownScrollY, latestVelocityY));

        boolean result;

        if(wingHybridEffectHandlerResult) {
            result = true;
        } else {
            // An exception from the default handling is swallowed and the event counted as
            // consumed; it is logged only in debug builds.
            try {
                result = super.onTouchEvent(ev);
            } catch(Exception e) {
                result = true;

                if(WingConstants.isDebug) {
                    WingLOG.w(TAG, "onTouchEvent error!", e);
                }
            }
        }

        return result;
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
        int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        return (isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler.overScrollBy(deltaX, deltaY,
            scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent))
            || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // When the handler returns true, the default ScrollView handling of the scroll change is
        // skipped.
        if(isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler.onScrollChanged(l, t, oldl, oldt)) {

        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public WingHybridEffectHandler getWingHybridEffectHandler() {
        return wingHybridEffectHandler;
    }

    public void setWingHybridEffectHandler(WingHybridEffectHandler wingHybridEffectHandler) {
        this.wingHybridEffectHandler = wingHybridEffectHandler;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Example: scrollY 300, touch at y 200, height 800 gives 200 to the top, 600 to the bottom
        // and 500 in content coordinates.
        int latestScrollY = getScrollY(); // 最近的滚动条距离view的顶部

        int targetYToTopView; // 触摸点距离view顶部的距离
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            targetYToTopView = (int)ev.getAxisValue(MotionEvent.AXIS_Y);
        } else {
            targetYToTopView = (int)ev.getY();
        }
        latestTouchPosToViewTop = targetYToTopView;
        latestTouchPosTop = latestTouchPosToViewTop + latestScrollY;
        latestTouchPosToViewBottom = getHeight() - targetYToTopView;

        return (isEffectOn && wingHybridEffectHandler != null && wingHybridEffectHandler.onInterceptTouchEvent(ev))
            || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(isEffectOn && wingHybridEffectHandler != null) {
            wingHybridEffectHandler.onSizeChanged(w, h, oldw, oldh);
        }

        int targetScrollY;

        // Uses the new height with positions from the last intercepted touch. Example: height
        // drops to 400 with top 200, bottom 600, content 500; min 200 times 2 is 400, so the
        // nearer-top branch scrolls to 300 and the point stays 200 from the top. If the new height
        // is below twice the smaller distance, the point is centered instead.
        if(getHeight() >= Math.min(latestTouchPosToViewTop, latestTouchPosToViewBottom) * 2) {
            if(latestTouchPosToViewTop < latestTouchPosToViewBottom) {
                targetScrollY = latestTouchPosTop - latestTouchPosToViewTop;
            } else {
                targetScrollY = latestTouchPosTop - getHeight() + latestTouchPosToViewBottom;
            }
        } else {
            targetScrollY = latestTouchPosTop - getHeight() / 2;
        }

        // ScrollView clamps the target into its child's range, so the negative value reached
        // before any touch, when every field is -1, ends at the top.
        scrollTo(0, targetScrollY);
    }

    @Override
    public void onEventMainThread(HybridLifecycleMessage message) {
        // Only messages without a layer id are handled, and onCreate, onRestart and onStart are
        // ignored; onPause changes nothing.
        if(message.getLayerId() == null && !HybridLifecycleMessage.LifecycleType.onCreate.equals(message.getType())
            && !HybridLifecycleMessage.LifecycleType.onRestart.equals(message.getType())
            && !HybridLifecycleMessage.LifecycleType.onStart.equals(message.getType())) {

            if(HybridLifecycleMessage.LifecycleType.onResume.equals(message.getType())) {
                if(vt == null) {
                    vt = VelocityTracker.obtain();
                }

                // 延迟0.5秒再启用中间区域效果
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isEffectOn = true;
                    }
                }, 500);

            } else if(HybridLifecycleMessage.LifecycleType.onPause.equals(message.getType())) {
            } else if(HybridLifecycleMessage.LifecycleType.onStop.equals(message.getType())) {
                // Disabling effects and dropping the tracker means onTouchEvent stops collecting
                // velocity until the next onResume.
                isEffectOn = false;
                if(vt != null) {
                    vt.recycle();
                    vt = null;
                }
            } else if(HybridLifecycleMessage.LifecycleType.onDestroy.equals(message.getType())) {
                // Unregisters from the context, then detaches this view from its parent if it is a
                // ViewGroup.
                wingContext.unregister(this);

                ViewParent parent = getParent();
                if(parent instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup)parent;
                    parentViewGroup.removeView(this);
                }
            }
        }
    }

    public void onEventBackgroundThread(HybridBackgroundThreadMessage message) {
        if(message instanceof HybridEventMessage) {
            HybridEventMessage eventMessage = (HybridEventMessage)message;
            String eventName = eventMessage.getName();

            if("_wingCenterScrollTo".equals(eventName)) {
                String dataStr = eventMessage.getData();

                // Only non-empty all-digit strings pass, so signs and decimals are rejected; a
                // digit string above Integer.MAX_VALUE makes parseInt throw NumberFormatException
                // on this background thread.
                if(!TextUtils.isEmpty(dataStr) && TextUtils.isDigitsOnly(dataStr)) {
                    final int intValue = Integer.parseInt(dataStr);

                    // The message arrives on a background thread, so the scroll is posted to the
                    // UI thread.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            smoothScrollTo(0, intValue);
                        }
                    });
                }
            }
        }

    }

    /**
     * Only vertical fling velocity is forwarded; onDown is not overridden and returns false.
     */
    private final class VelocityDetectorGestureDetector extends GestureDetector.SimpleOnGestureListener {

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return wingHybridEffectHandler != null && wingHybridEffectHandler.onFling(velocityY);
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return wingHybridEffectHandler != null && wingHybridEffectHandler.onSingleTapUp(e);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return wingHybridEffectHandler != null && wingHybridEffectHandler.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    // 忽略由 requestChildFocus 或 onLayout 触发的滚动
    @Override
    public void scrollBy(int x, int y) {
        // Scans at most the first 10 frames of the current thread's stack, which include
        // getStackTrace and scrollBy themselves, so callers nested deeper are not filtered.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        if(stackTraces != null) {
            for(int i = 0; i < 10 && i < stackTraces.length; i++) {
                StackTraceElement element = stackTraces[i];

                // Matches by the fully qualified class name, so renaming or moving this class
                // changes what is filtered.
                if("com.alibaba.android.wing.uibridge.ui.layout.WingHybridCenterScrollView".equals(element.getClassName())) {
                    if("requestChildFocus".equals(element.getMethodName()) || "onLayout".equals(element.getMethodName())) {
                        return;
                    }
                }
            }
        }

        super.scrollBy(x, y);
    }

    /**
     * Overridden so that a stack frame of this class appears for scrollBy to detect; without it
     * the frame would name ScrollView and the check would not match.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * Overridden for the same reason as requestChildFocus: scrollBy looks for this method name on
     * this class.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // 忽略保存的状态，使用当前状态恢复
        super.onRestoreInstanceState(super.onSaveInstanceState());
    }
}
