/*
 * Lazily loads and caches two shared bitmaps, a placeholder and a no-picture image, decoded from
 * image files on the class path of Setting's class loader. Each getter checks the cached bitmap
 * without locking, then checks again under the class lock before decoding, so threads that miss
 * together decode once. A recycled bitmap counts as missing and is decoded again. The fields are
 * volatile so a bitmap written under the lock is seen by later unlocked reads.
 */
package com.alibaba.android.wing.hybrid.widget.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.io.IOUtils;

import java.io.InputStream;

public class ImageHelper {
    private static final String TAG = "ImageHelper";
    private static volatile Bitmap placeholder = null;
    private static volatile Bitmap noPic = null;
    private static final String PLACEHOLDER_CLASSPATH = "res/drawable/waiting.png";
    private static final String NOPIC_CLASSPATH = "res/drawable/nopic.png";

    /**
     * Returns the cached placeholder, decoding it first when absent or recycled; on a load error
     * the error is logged and the field is returned as it stands.
     */
    public static Bitmap getPlaceholder() {
        if (placeholder == null || placeholder.isRecycled()) {
            synchronized (ImageHelper.class) {
                // Second check under the lock: another thread may have decoded the image while
                // this one waited.
                if (placeholder == null || placeholder.isRecycled()) {
                    InputStream inputStream = null;
                    try {
                        //从apk中找图片
                        inputStream = Setting.class.getClassLoader().getResourceAsStream(PLACEHOLDER_CLASSPATH);
                        placeholder = BitmapFactory.decodeStream(inputStream);
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Placeholder: ", throwable);
                    } finally {
                        // The stream is closed on every path, including after a decode error.
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
        }
        return placeholder;
    }

    /**
     * Same double-checked loading as getPlaceholder, applied to the no-picture image.
     */
    public static Bitmap getNoPic() {
        if (noPic == null || noPic.isRecycled()) {
            synchronized (ImageHelper.class) {
                if (noPic == null || noPic.isRecycled()) {
                    InputStream inputStream = null;
                    try {
                        //从apk中找图片
                        inputStream = Setting.class.getClassLoader().getResourceAsStream(NOPIC_CLASSPATH);
                        noPic = BitmapFactory.decodeStream(inputStream);
                    } catch (Throwable throwable) {
                        Log.e(TAG, "noPic: ", throwable);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
        }
        return noPic;
    }
}
