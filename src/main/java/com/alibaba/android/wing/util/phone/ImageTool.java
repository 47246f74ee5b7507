/*
 * Saves remote images to the public DCIM gallery and reads photo rotation. saveImageToDCIM moves
 * all work onto the page's thread pool. There HttpRequest downloads the bytes synchronously, save
 * writes them to a uniquely named file and asks the media scanner to index it, and the result
 * travels back to the page as a Message. readRotationDegree maps the EXIF orientation tag to plain
 * degrees.
 */
package com.alibaba.android.wing.util.phone;

import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Message;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.util.http.HttpRequest;
import com.alibaba.android.wing.util.log.WingLOG;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image helpers: saving a remote image to the gallery and reading a photo's EXIF rotation.
 */
public class ImageTool {
    private static final String TAG = "ImageTool";

    /** Message sent to the page when the image was saved. */
    public static final int MSG_SAVE_OK = 200;
    /** Message sent to the page when saving failed. */
    public static final int MSG_SAVE_FAIL = 201;

    /**
     * Downloads {@code url} on the page's thread pool into the public DCIM directory and
     * media-scans it. Returns at once; the outcome reaches the page as message 200 (saved) or
     * 201 (failed), which shows a toast.
     */
    public static void saveImageToDCIM(final WingContextImpl ctx, final String url) {
        ctx.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // A one-element array because the anonymous callback can only capture final
                // locals; HttpRequest calls back before its constructor returns, so the value is
                // settled when it is read below.
                final boolean[] saved = {false};
                new HttpRequest(url, null, HttpRequest.Method.GET, new HttpRequest.Function() {
                    @Override
                    public void onSuccess(byte[] data, String charset) {
                        saved[0] = save(data);
                    }

                    @Override
                    public void onError(int code, String info) {
                        // A failed download leaves saved false, so the page receives the failure
                        // message.
                        WingLOG.e(TAG, "Download [" + url + "] fail: " + code + " " + info);
                    }
                });
                Message msg = Message.obtain();
                msg.what = saved[0] ? MSG_SAVE_OK : MSG_SAVE_FAIL;
                ctx.sendMessage(msg);
            }
        });
    }

    private static boolean save(byte[] data) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The return value is ignored; a directory that cannot be created makes createTempFile
        // throw, which is reported as a failure.
        dir.mkdirs();
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // createTempFile inserts a random number between prefix and suffix, so two saves
            // within the same second still get distinct files.
            File file = File.createTempFile(name, ".jpg", dir);
            FileUtils.writeByteArrayToFile(file, data);
            // The scan runs asynchronously and is not awaited, so true can be returned before the
            // gallery shows the image.
            MediaScannerConnection.scanFile(WingContainer.applicationContext,
                    new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (IOException e) {
            WingLOG.e(TAG, "Save image to [" + dir + "] fail!", e);
            return false;
        }
    }

    /**
     * @return the rotation in degrees (0, 90, 180 or 270) recorded in the photo's EXIF data; 0
     * when there is none or the file cannot be read
     */
    public static int readRotationDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations, and a missing tag read as ORIENTATION_NORMAL,
            // all fall to the default and give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            WingLOG.e(TAG, "Read EXIF of [" + path + "] fail!", e);
            return 0;
        }
    }
}
