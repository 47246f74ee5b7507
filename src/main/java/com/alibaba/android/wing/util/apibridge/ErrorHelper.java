/*
 * Host callbacks that show an error page inside the given activity, for a missing page, a
 * timed-out load or any other failure.
 */
package com.alibaba.android.wing.util.apibridge;

import android.app.Activity;

/**
 * Shows the host's error pages, bean {@code errorHelper}. {@code query} is
 * {@code errorCode=<code>&description=<text>}, or null.
 */
public interface ErrorHelper {

    void handler404(Activity activity, String query);

    void handlerTimeout(Activity activity, String query);

    void handlerOtherError(Activity activity, String query);
}
