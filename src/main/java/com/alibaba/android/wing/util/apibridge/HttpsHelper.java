package com.alibaba.android.wing.util.apibridge;

/**
 * Chooses http or https for scheme-less URLs, bean {@code httpsHelper}.
 */
public interface HttpsHelper {

    /** Turns {@code //host/path} into a full URL with {@code http:} or {@code https:}. */
    String fixSchema(String url);
}
