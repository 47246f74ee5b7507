package com.alibaba.android.wing.util.apibridge;

import android.net.Uri;

import com.alibaba.android.wing.exception.NoRewriteException;

/**
 * Lets the host open URLs natively, bean {@code URLFilter}.
 */
public interface URLFilter {

    /**
     * @return true when the host handled the URL
     * @throws NoRewriteException when the host declines it, so it is handled as it is
     */
    boolean doFilter(Uri uri) throws NoRewriteException;
}
