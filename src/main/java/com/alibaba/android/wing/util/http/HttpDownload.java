/*
 * Downloads a URL straight into a file. Failures are logged rather than thrown, and the file is
 * deleted when the error comes after the file was opened.
 */
package com.alibaba.android.wing.util.http;

import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownload {
    private static final String TAG = "HttpDownload";

    public static void downloadNet(String url, String outputFilePath) {
        URLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            connection = new URL(url).openConnection();
            // Connecting may take at most half a second, while reading the body may take up to a
            // minute.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();
            // If opening the file fails, fos stays null and nothing is deleted; any failure before
            // this line leaves an existing file at outputFilePath untouched.
            fos = new FileOutputStream(outputFilePath);
            IOUtils.copy(is, fos);
            fos.flush();
        } catch (Exception e) {
            WingLOG.e(TAG, "Download error!", e);
            // A partly written file is removed, so callers find no file rather than a broken one.
            if (fos != null) {
                IOUtils.closeQuietly(fos);
                new File(outputFilePath).delete();
            }
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
            IOUtils.close(connection);
        }
    }
}
