/*
 * Host hook for timings: per component three phase durations, per page one total, each tagged with
 * product, version and URL.
 */
package com.alibaba.android.wing.util.apibridge;

/**
 * Records page timings to the host's tracking, bean {@code utHelper}. Times are in ms.
 */
public interface UTHelper {

    void recordComponentTime(String product, String version, String url, String component,
                             long initTime, long dataTime, long renderTime);

    void recordPageTime(String product, String version, String url, long time);
}
