/*
 * URL routing operations offered to the host: processOther handles the special URLs that
 * canProcessOther recognises, processUI opens a URL from a context, and exists checks for an
 * installed product.
 */
package com.alibaba.android.wing.util.apibridge;

import android.content.Context;

/**
 * URL helpers offered to the host, bean {@code wingURLUtilAPI}.
 */
public interface WingURLUtilAPI {

    /** True for the special {@code #product} and {@code #wingremotedebug} URLs. */
    boolean canProcessOther(String url);

    void processOther(String url);

    void processUI(Context context, String url);

    /** An identifier of the current page, or null. */
    String getCurrentURLCharacter();

    /** True when {@code url} routes to an installed product. */
    boolean exists(String url);
}
