/*
 * Owns one loading overlay that is stretched over a container and shown or hidden around page
 * loads. setLoadingView must run first, because show and hide do nothing while loadingView is
 * null. Both show and hide post their work onto the overlay's own message queue, so the isLoading
 * flag and the visibility change happen on the UI thread in posting order. showLoadingView stamps
 * the context's beginLoadingTime, and hideLoadingView finishes the activity instead of hiding when
 * the context's NEED_FIRE_BACK flag is set.
 */
package com.alibaba.android.wing.uibridge;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.uibridge.ui.webview.WebWaitingView;

public class UIBridge {
    public View             loadingView;
    private volatile boolean isLoading = false;
    private WingContextImpl  wingContext;

    public UIBridge(WingContextImpl wingContext) {
        this.wingContext = wingContext;
    }

    public void setLoadingView(ViewGroup containerView, Context context) {
        setLoadingView(null, containerView, context);
    }

    public void setLoadingView(View view, ViewGroup containerView, Context context) {
        // A null view falls back to a new WebWaitingView built from the given context.
        if (view == null) {
            loadingView = new WebWaitingView(context);
        } else {
            loadingView = view;
        }
        // The overlay starts hidden, and only showLoadingView makes it visible.
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A view that already has a parent cannot be added to another one, so it is detached from
        // its old container first; this lets the same view move between containers.
        if (loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        containerView.addView(loadingView, rlp);
    }

    public void showLoadingView() {
        showLoadingView(false);
    }

    public void showLoadingView(final boolean isForce) {
        if (loadingView != null && wingContext != null) {
            loadingView.post(new Runnable() {
                @Override
                public void run() {

                    // Checked on the UI thread, in posting order: a show while already shown
                    // would otherwise overwrite beginLoadingTime.
                    if(wingContext == null||isLoading){
                        return;
                    }
                    wingContext.beginLoadingTime = SystemClock.uptimeMillis();
                    // The timestamp and isLoading are set even when the overlay stays hidden,
                    // which is what happens for a native context unless isForce is true.
                    if (isForce || !wingContext.isNative) {
                        loadingView.bringToFront();
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    isLoading = true;
                }
            });
        }
    }

    public void showEmptyLoadingView() {
        showLoadingView();
    }

    public void hideLoadingView(final Activity mActivity) {
        if (loadingView != null && wingContext != null) {
            // compareAndSet clears the flag as it reads it, so one pending back request finishes
            // the activity once; in that case the overlay is left as it is and isLoading stays
            // set.
            if (wingContext.NEED_FIRE_BACK.compareAndSet(true, false)) {
                if (mActivity != null) {
                    mActivity.finish();
                }
            } else {
                loadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!isLoading){
                            return;
                        }
                        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        isLoading = false;
                    }
                });
            }
        }
    }

    public View getLoadingView() {
        return this.loadingView;
    }

    public boolean isLoading() {
        return isLoading;
    }
}
