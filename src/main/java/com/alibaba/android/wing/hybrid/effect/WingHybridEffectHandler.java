/*
 * Base of a chain of scroll-view effects. Each handler holds an optional nextEffect, and each
 * public entry method runs this handler's protected process hook and then forwards to the next
 * handler. For boolean events, short-circuit || stops the chain at the first hook that returns
 * true. For the init and size-change events, every handler in the chain is called in order.
 * Subclasses override only the process hooks, which by default do nothing or return false.
 */
package com.alibaba.android.wing.hybrid.effect;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;

public abstract class WingHybridEffectHandler {

    /**
     * Next handler in the chain; null ends it. A cycle here would make every forwarding method
     * recurse without end.
     */
    protected WingHybridEffectHandler nextEffect;

    protected WingHybridEffectModel effectModel;

    /**
     * The view the effect works on; its concrete type varies, so subclasses check it before
     * casting.
     */
    protected View effectiveArea;

    protected WingContextImpl wingContext;

    public WingHybridEffectHandler(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
        this.effectModel = effectModel;
        this.effectiveArea = effectiveArea;
        this.wingContext = wingContext;
    }

    /**
     * Replaces any earlier successor; callers build the chain by linking handlers one by one.
     */
    public void setNextEffect(WingHybridEffectHandler nextEffect) {
        this.nextEffect = nextEffect;
    }

    /*
     * 设置生效区域之前接管生效区域和后续效果的控制权
     */
    public final void initEffectBeforeRender() {
        // The own hook runs before forwarding, so earlier handlers in the chain initialise before
        // later ones.
        processInitEffectBeforeRender();

        if (nextEffect != null) {
            nextEffect.initEffectBeforeRender();
        }
    }

    protected void processInitEffectBeforeRender() {
    }

    /*
     * 设置生效区域之后接管生效区域和后续效果的控制权
     */
    public final void initEffectAfterRender() {
        processInitEffectAfterRender();

        if (nextEffect != null) {
            nextEffect.initEffectAfterRender();
        }
    }

    protected void processInitEffectAfterRender() {

    }

    /*
     * 将键盘按键盘按键事件交由生效区域和后续效果处理
     *
     * @param event 键盘按键事件
     * @return 如果生效区域和后续效果消化了键盘事件中，返回true；否则返回false
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // With chain A→B→C, if B's hook returns true, C is never called and true is returned. A
        // later handler therefore never sees an event an earlier one consumed.
        return processDispatchKeyEvent(event) || (nextEffect != null && nextEffect.dispatchKeyEvent(event));
    }


    /**
     * Default hooks consume nothing, so an unconcerned subclass passes every event on.
     */
    protected boolean processDispatchKeyEvent(KeyEvent event) {
        return false;
    }


    /*
     * 将屏幕触摸事件交由生效区域和后续效果处理
     *
     * @param ev 屏幕触摸事件
     * @return 如果生效区域和后续效果消化了屏幕触摸事件，返回true；否则返回false
     */
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        return processDispatchTouchEvent(ev) || (nextEffect != null && nextEffect.dispatchTouchEvent(ev));
    }

    protected boolean processDispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    /*
     * 将scrollView的过度滚动事件交由生效区域和后续效果处理
     *
     * @return 如果生效区域和后续效果消化了scrollView过度滚动事件，返回true；否则返回false
     */
    public final boolean overScrollBy(
            int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        // All nine arguments reach every handler unchanged; no handler can adjust them for the
        // next one.
        return processOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
                || (nextEffect != null && nextEffect.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent));
    }

    protected boolean processOverScrollBy(int deltaX, int deltaY,
                                          int scrollX, int scrollY,
                                          int scrollRangeX, int scrollRangeY,
                                          int maxOverScrollX, int maxOverScrollY,
                                          boolean isTouchEvent) {
        return false;
    }


    /*
     * 将屏幕触摸事件交由生效区域和后续效果处理
     *
     * @param ev 屏幕触摸事件
     * @return 如果生效区域和后续效果消化了屏幕触摸事件，返回true；否则返回false
     */
    public final boolean onTouchEvent(MotionEvent ev, float latestDownScrollY, float latestVelocityY) {
        // latestDownScrollY and latestVelocityY come from the caller and are passed down the chain
        // as given.
        return processOnTouchEvent(ev, latestDownScrollY, latestVelocityY) || (nextEffect != null
                && nextEffect.onTouchEvent(ev, latestDownScrollY, latestVelocityY));
    }

    protected boolean processOnTouchEvent(MotionEvent ev, float latestDownScrollY, float latestVelocityY) {
        return false;
    }

    /*
     * 将scrollView滚动位置信息变化事件告知生效区域和后续效果
     *
     * @param l scrollView左边X坐标点
     * @param t scrollView顶部边Y坐标点
     * @param oldl 变化前scrollView左边X坐标点
     * @param oldt 变化前scrollView顶部边Y坐标点
     * @return 如果生效区域和后续效果消化了scrollView滚动位置信息变化事件中，返回true；否则返回false
     */
    public final boolean onScrollChanged(int l, int t, int oldl, int oldt) {
        // Stops at the first handler that returns true, so a handler returning true hides scroll
        // changes from later ones.
        return processOnScrollChanged(l, t, oldl, oldt)
                || (nextEffect != null && nextEffect.onScrollChanged(l, t, oldl, oldt));
    }

    protected boolean processOnScrollChanged(int l, int t, int oldl, int oldt) {
        return false;
    }

    /*
     * scrollView尺寸变化通知生效区域和后续效果
     *
     * @param w 变化后的scrollView的宽度
     * @param h 变化后的scrollView的高度
     * @param oldw 变化前的scrollView的宽度
     * @param oldh 变化前的scrollView的高度
     *
     */
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Not short-circuited: every handler in the chain is told the new size, whatever the hooks
        // do.
        processOnSizeChanged(w, h, oldw, oldh);

        if (nextEffect != null) {
            nextEffect.onSizeChanged(w, h, oldw, oldh);
        }
    }

    protected void processOnSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /*
     * 询问生效区域和后续效果是否需要hook屏幕触摸事件分发
     *
     * @param ev 屏幕触摸事件
     * @return 生效区域和后续效果的任何一个需要hook屏幕触摸事件分发，返回true；否则返回false
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This method, onFling, onSingleTapUp and onScroll are not final. A subclass overriding
        // one of them can stop forwarding to nextEffect.
        return processOnInterceptTouchEvent(ev)
                || (nextEffect != null && nextEffect.onInterceptTouchEvent(ev));
    }

    protected boolean processOnInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /*
     * scrollView产生滑动操作后，通知生效区域和后续效果
     *
     * @param velocityY 滑动速度
     * @return 如果生效区域和后续效果响应了滑动操作，返回true；否则返回false
     */
    public boolean onFling(float velocityY) {
        // The next handler is asked only when this handler's hook returns false.
        return processOnFling(velocityY)
                || (nextEffect != null && nextEffect.onFling(velocityY));
    }

    protected boolean processOnFling(float velocityY) {
        return false;
    }

    /**
     * Gives the tap to this handler's hook and, unless the hook consumed it, to the rest of the
     * chain.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return processOnSingleTapUp(e)
                || (nextEffect != null && nextEffect.onSingleTapUp(e));
    }

    protected boolean processOnSingleTapUp(MotionEvent e) {
        return false;
    }

    /*
     * scrollView产生竖直方向滑动事件后，通知生效区域和后续效果
     *
     * @return 如果生效区域和后续效果响应了滑动操作，返回true；否则返回false
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Same first-true-wins rule as the other boolean events; both MotionEvents and distances
        // pass through unchanged.
        return processOnScroll(e1, e2, distanceX, distanceY)
                || (nextEffect != null && nextEffect.onScroll(e1, e2, distanceX, distanceY));
    }

    protected boolean processOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
