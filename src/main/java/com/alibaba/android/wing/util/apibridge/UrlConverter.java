package com.alibaba.android.wing.util.apibridge;

import android.content.Context;

/**
 * Maps a web URL to the host's native URL, bean {@code UrlConverter}.
 */
public interface UrlConverter<T extends Context> {

    /** @return the converted URL, or {@code url} itself when no native page applies */
    String convertUrlWithUrl(T context, String url);
}
