package com.alibaba.android.wing.util.apibridge;

/**
 * The host's image download, bean {@code remoteImgHelper}.
 */
public interface RemoteImgHelper {

    /** @return the image bytes, or null on failure */
    byte[] downloadImg(String url);

    /** Directory where the host caches images, or null. */
    String getCachePath();
}
