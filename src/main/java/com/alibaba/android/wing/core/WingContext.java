/*
 * Gives native APIs the page's Activity and a way to start other activities with a per-call result
 * listener, instead of overriding onActivityResult. The two nested interfaces are the callbacks
 * for results and for the back key.
 */
package com.alibaba.android.wing.core;

import android.app.Activity;
import android.content.Intent;

/**
 * A wing page as seen by native APIs: its Activity and activity results.
 */
public interface WingContext {

    Activity getActivity();

    /**
     * Starts {@code intent} from the page's Activity; {@code listener} gets the result.
     */
    void startActivityForResult(Intent intent, int requestCode, OnActivityResultListener listener);

    /** Gets the back key first; true means it was handled. */
    interface OnBackListener {
        boolean onBack();
    }

    interface OnActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
