/*
 * Turns chosen children of a ScrollView's content into full-height scrollable components and
 * routes touches between them and the outer ScrollView. Before render it sizes each indexed child
 * to the ScrollView's height, and for children implementing PageScrollSupportComponent it installs
 * a listener that scrolls the outer view by leftover deltas and raises a flag. While a child's top
 * lines up with the scroll position and the flag is clear, touches go straight to the content
 * view. Once the flag is set, the next intercept check clears it and returns true. Size changes
 * re-apply the height.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.annotation.TargetApi;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将整个ScrollView分成以分别支持各自滚动的组件集合。
 */
public class PageScrollEffectHandler extends WingHybridEffectHandler {
    public static final String EFFECT_TYPE = "page-scroll";

    /**
     * Raised by the over-scroll listener and cleared by processOnInterceptTouchEvent; both steps
     * are single atomic compare-and-set calls.
     */
    private AtomicBoolean needInterceptTouchEvent = new AtomicBoolean(false);

    public PageScrollEffectHandler(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
        super(effectModel, effectiveArea, wingContext);
    }

    @Override
    @TargetApi(11)
    protected void processInitEffectBeforeRender() {
        int[] indexArray = effectModel.getIndex();
        // With no indexes configured the effect does nothing.
        if (indexArray == null || indexArray.length == 0) {
            return;
        }

        if (!(effectiveArea instanceof ScrollView)) {
            return;
        }

        final ScrollView scrollView = (ScrollView) effectiveArea;
        // The ScrollView's first child is taken as the content container; if it is not a ViewGroup
        // the cast throws ClassCastException.
        final ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
        for (int index : indexArray) {
            // Indexes outside the content's children are skipped without error.
            if (index < 0 || index >= contentView.getChildCount()) {
                continue;
            }

            // Each indexed child must implement WingHybridComponentInterface and be a View, or the
            // casts throw.
            WingHybridComponentInterface childComponent = (WingHybridComponentInterface) contentView.getChildAt(index);
            WingHybridViewComponentModel componentModel = childComponent.getHybridViewModel();
            componentModel.setType(WingHybridViewComponentModel.ComponentType.scroll);

            View childView = (View) childComponent;
            childView.setVerticalScrollBarEnabled(true);
            childView.setHorizontalScrollBarEnabled(true);
            // Before the ScrollView's first layout its height is 0; processOnSizeChanged later
            // re-applies the real height.
            childView.getLayoutParams().height = scrollView.getHeight();
            childView.requestLayout();

            // 实现了PageScrollSupportComponent接口的view 可以往上或往下传递未经消化的Touch点击来带动整体的ScrollView滚动
            if (childView instanceof PageScrollSupportComponent) {
                PageScrollSupportComponent pageScrollSupportComponent = (PageScrollSupportComponent)childView;
                pageScrollSupportComponent.setOnOverPageScrollListener(new OnOverPageScrollListener() {
                    @Override
                    public void onOverPageScroll(int deltaY) {
                        // Nothing scrolls when moving down while the child already reaches the
                        // content bottom, or moving up while the child starts at the top. For
                        // example, with content 3000 high and a child spanning 1000–2000, a deltaY
                        // of 50 scrolls the outer view by 50.
                        if ((deltaY > 0 && contentView.getHeight() <= childView.getBottom())
                                || (deltaY < 0 && childView.getTop() <= 0)) {
                            // 不触发内容区域滚动
                            return;
                        }

                        // 当前的PageScrollEffect只需要纵向，所以滚动scrollView处理
                        scrollView.scrollBy(0,deltaY);
                        // Leaves the flag true if it was already set, so one pending intercept
                        // covers any number of leftover scrolls.
                        needInterceptTouchEvent.compareAndSet(false, true);
                    }
                });
            }
        }
    }


    @Override
    protected void processOnSizeChanged(int w, int h, int oldw, int oldh) {
        int[] indexes = effectModel.getIndex();
        if (indexes == null || indexes.length == 0) {
            return;
        }

        if (!(effectiveArea instanceof ScrollView)) {
            return;
        }

        final ScrollView scrollView = (ScrollView) effectiveArea;
        final ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
        for (int index : indexes) {
            if (index < 0 || index >= contentView.getChildCount()) {
                continue;
            }

            final View childView = contentView.getChildAt(index);
            childView.getLayoutParams().height = scrollView.getHeight();
            // The height is changed at once, but re-layout is posted to run 100 ms later on the
            // child's message queue.
            childView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    childView.requestLayout();
                }
            }, 100);
        }
    }

    @Override
    @TargetApi(11)
    protected boolean processDispatchTouchEvent(MotionEvent ev) {
        int[] indexes = effectModel.getIndex();
        if (indexes == null || indexes.length == 0) {
            return false;
        }


        if (!(effectiveArea instanceof ScrollView)) {
            return false;
        }

        final ScrollView scrollView = (ScrollView) effectiveArea;
        // When a child's top equals the scroll offset, that child starts exactly at the top of the
        // visible area.
        int scrollViewChildTopMargin = scrollView.getScrollY();

        final ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
        for (int index : indexes) {
            if (index < 0 || index >= contentView.getChildCount()) {
                continue;
            }

            View childView = contentView.getChildAt(index);
            // Touches are redirected only while no outer scroll caused by a child is waiting to be
            // intercepted.
            if (childView.getTop() == scrollViewChildTopMargin && !needInterceptTouchEvent.get()) {
                // Y轴对齐，所有Touch事件都调整给Child，交由Child的组件来选择子View处理;
                // 由子View决定是否需要触发ScrollView来处理导致的
                ev.offsetLocation(0, childView.getTop());
                // offsetLocation adds the child's top to the touch position: at scrollY 1000, a
                // touch at y 200 in the ScrollView becomes y 1200 in the content view. The event
                // itself is changed, and returning true stops the chain.
                contentView.dispatchTouchEvent(ev);
                return true;
            }
        }
        return false;
    }

    @Override
    @TargetApi(11)
    protected boolean processOnInterceptTouchEvent(MotionEvent ev) {
        // compareAndSet(true, false) consumes the flag, so each raised flag yields at most one
        // interception. It is cleared even when the check below then returns false.
        if (needInterceptTouchEvent.compareAndSet( true, false )) {
            // 只拦截由子组件带动的Scroll事件
            int[] indexes = effectModel.getIndex();
            if (indexes == null || indexes.length == 0) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Implemented by child components that can pass leftover vertical scroll to the outer
     * ScrollView.
     */
    public interface PageScrollSupportComponent {
        void setOnOverPageScrollListener(OnOverPageScrollListener onOverPageScrollListener);
    }

    /**
     * dY follows ScrollView.scrollBy: positive moves the content down the page, negative moves it
     * up.
     */
    public interface OnOverPageScrollListener {
        void onOverPageScroll(int dY);
    }
}
