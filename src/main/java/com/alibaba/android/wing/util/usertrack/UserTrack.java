/*
 * Host tracking hook called with the pipeline point a call comes from and the URL; ON_PAGE_STARTED
 * is the only defined source.
 */
package com.alibaba.android.wing.util.usertrack;

/**
 * Page tracking of the host, bean {@code userTrack}.
 */
public interface UserTrack {

    void doTrack(Source source, String url);

    /** Where a tracking call comes from. */
    enum Source {
        ON_PAGE_STARTED
    }
}
