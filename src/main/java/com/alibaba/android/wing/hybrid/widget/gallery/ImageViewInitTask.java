/*
 * Loads one image URL off the UI thread and shows the decoded bitmap in an ImageView.
 * doInBackground tries a static in-memory LruCache, then a static DiskLruCache keyed by hashes of
 * the URL, then the network, and writes downloaded bytes to the disk cache through doImageCache.
 * onPostExecute sets the bitmap on the view and can first resize the view's height to the image's
 * aspect ratio. The caches, the in-use map and the two-thread executor are static and shared by
 * every task. The class initializer builds the memory cache synchronously but opens the disk cache
 * on a separate thread, so early tasks may find the disk cache still null.
 */
package com.alibaba.android.wing.hybrid.widget.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.RemoteImgHelper;
import com.alibaba.android.wing.util.disklrucache.DiskLruCache;
import com.alibaba.android.wing.util.http.NetworkTool;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageViewInitTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "ImageViewInitTask";

    /**
     * Shared pool with two worker threads, so at most two loads started on it with
     * executeOnExecutor run at once and the rest queue.
     */
    public static final Executor IMG_DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(2);


    /**
     * Its capacity is counted in bytes through sizeOf below, not in entries.
     */
    public volatile static LruCache<String, Bitmap> imgMemoryCache = null;

    /**
     * Holds bitmaps decoded by tasks created with needBitmapInUseCache, keyed by the trimmed URL;
     * within this class only clearMemoryCache removes entries from it.
     */
    public static Map<String, Bitmap> usingBitmapMap = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Null until the thread started in the static initializer opens it, and left null if opening
     * fails; every use first checks for null and isClosed.
     */
    public volatile static DiskLruCache IMAGE_DISK_LRU_CACHE = null;

    static {
        try {
            // getMemoryClass is the per-app heap limit in megabytes, so dividing by 16 gives the
            // budget in megabytes, clamped to the range 1 to 4. A 32 MB class gives 2.0, a 64 MB
            // class 4.0, a 128 MB class 8.0 lowered to 4.0, and a 12 MB class 0.75 raised to 1.0.
            ActivityManager am = (ActivityManager) Setting.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            //cost 1/16 memory for image cache;
            float memory = (float) am.getMemoryClass() / 16;
            if (Float.compare(memory, 4.0f) > 0) {
                memory = 4.0f;
            } else if (Float.compare(memory, 1.0f) < 0) {
                memory = 1.0f;
            }

            if (WingConstants.isDebug) {
                WingLOG.i(TAG, "Create memory cache with " + memory + "M");
            }

            // The budget becomes bytes to match sizeOf: 4.0 MB gives 4 * 1024 * 1024 = 4194304.
            imgMemoryCache = new LruCache<String, Bitmap>((int) (memory * 1024 * 1024)) {

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    // Logs only evictions, and only in debug builds, with the size in KB rounded
                    // to two places; removals through remove pass evicted as false and are not
                    // logged.
                    if (evicted && oldValue != null && WingConstants.isDebug) {
                        BigDecimal bitmapSize = BigDecimal.valueOf(oldValue.getByteCount()).divide(BigDecimal.valueOf(1024), 2, BigDecimal.ROUND_HALF_UP);
                        WingLOG.i(TAG, "Recycle bitmap for URL [" + key + "] with size " + bitmapSize.toString() + "K");
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                protected int sizeOf(String key, Bitmap value) {
                    // API 19 and up counts the bitmap's whole allocation, which can be larger than
                    // getByteCount; older versions use getByteCount. The key length is added on
                    // top, so a 100x100 ARGB_8888 bitmap under a 30-character URL costs 40000 + 30
                    // = 40030.
                    if (Build.VERSION.SDK_INT >= 19) {
                        return key.length() + value.getAllocationByteCount();
                    } else {
                        return key.length() + value.getByteCount();
                    }
                }
            };

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Context context = Setting.getContext();
                    File file = new File(context.getCacheDir(), "http_cache");
                    try {
                        // Opens a 16 MB (16777216 byte) cache in the http_cache folder of the app
                        // cache directory, with app version 1 and one value per entry. Running it
                        // on its own thread keeps this disk I/O off whichever thread first loads
                        // the class. An IOException leaves the field null, and loads then skip the
                        // disk cache.
                        IMAGE_DISK_LRU_CACHE = DiskLruCache.open(file, 1, 1, 16 * 1024 * 1024);
                    } catch (IOException e) {
                        // Do nothing;
                    }
                }
            };
            new Thread(runnable).start();
        } catch (Exception e) {
            // A failure before the memory cache is built leaves imgMemoryCache null. doInBackground
            // checks for that.
            WingLOG.e(TAG, "Create IMAGE_DISK_LRU_CACHE fail!", e);
        }
    }

    private ImageView imageView;
    private boolean needResize;
    private boolean needBitmapInUseCache = false;

    /**
     * needResize makes onPostExecute set the view's height from the image's aspect ratio;
     * needBitmapInUseCache also records each decoded bitmap in usingBitmapMap.
     */
    public ImageViewInitTask(ImageView imageView, boolean needResize, boolean needBitmapInUseCache) {
        this.imageView = imageView;
        this.needResize = needResize;
        this.needBitmapInUseCache = needBitmapInUseCache;
    }

    /**
     * Empties the memory cache, whose evictions are logged in debug builds, then drains
     * usingBitmapMap and logs each removed bitmap's size in KB.
     */
    public static void clearMemoryCache() {
        imgMemoryCache.evictAll();

        for (String url: usingBitmapMap.keySet()) {
            Bitmap bitmap = usingBitmapMap.remove(url);
            if (WingConstants.isDebug) {
                BigDecimal bitmapSize =
                        BigDecimal.valueOf(bitmap.getByteCount()).divide(BigDecimal.valueOf(1024), 2, BigDecimal.ROUND_HALF_UP);
                WingLOG.i(TAG, "Recycle bitmap for URL [" + url + "] with size " + bitmapSize.toString() + "K");
            }
        }
    }

    /**
     * Timeouts depend on whether the network is faster than 2G: 5 s to connect and 10 s to read if
     * so, otherwise 10 s and 30 s. doInBackground then replaces both timeouts based on Wi-Fi.
     */
    private static HttpURLConnection openConnection(Uri path) throws IOException {
        URL url = new URL(path.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(NetWorkUtils.isFasterThen2G() ? 5000 : 10000);
        conn.setReadTimeout(NetWorkUtils.isFasterThen2G() ? 10000 : 30000);
        conn.setDoInput(true);
        conn.setUseCaches(true);
        return conn;
    }

    @SuppressLint("NewApi")
    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used; a null, empty or missing URL yields null without
        // touching any cache.
        if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
            return null;
        }

        // Trimmed so that a URL with surrounding whitespace maps to the same cache keys as the
        // bare URL.
        String imageURL = params[0].trim();

        Bitmap bitmap = null;
        if (imgMemoryCache != null) {
            // remove rather than get: a hit takes the entry out of the memory cache instead of
            // only reading it.
            bitmap = imgMemoryCache.remove(imageURL);
        }

        if (bitmap != null) {
            if (WingConstants.isDebug) {
                WingLOG.i(TAG, "Load [" + imageURL + "] in memory cache!");
            }
            if (needBitmapInUseCache) {
                usingBitmapMap.put(imageURL, bitmap);
            }
            return bitmap;
        } else {
            try {
                byte[] imgBytes = null;
                // The disk key joins two hex hash codes as "<hex>_<hex>": one of the URL, one of
                // the URL with a fixed suffix appended. Two URLs sharing one hashCode therefore
                // rarely share a key. doImageCache writes under this same key.
                String digestKey = Integer.toHexString(imageURL.hashCode()) + "_"
                        + Integer.toHexString(imageURL.concat("salt_string").hashCode());
                if (IMAGE_DISK_LRU_CACHE != null && !IMAGE_DISK_LRU_CACHE.isClosed()) {
                    DiskLruCache.Snapshot snapshot = IMAGE_DISK_LRU_CACHE.get(digestKey);
                    if (snapshot != null) {
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]BEGIN LOAD LOCAL IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                        }

                        try {
                            // Value index 0 is the only value, since the cache was opened with one
                            // value per entry.
                            imgBytes = IOUtils.toByteArray(snapshot.getInputStream(0));
                        } finally {
                            // Closes the entry's file stream once its bytes are read.
                            snapshot.close();
                        }

                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "Load [" + imageURL + "] in disk cache!");
                        }
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]END LOAD LOCAL IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                        }
                    }
                }
                // Reached when the disk cache is null, closed or has no entry for this key.
                if (imgBytes == null) {
                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]BEGIN DOWNLOAD IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                    }

                    RemoteImgHelper remoteImgHelper = BeanFactory.getBean("remoteImgHelper");
                    int networkType = NetworkTool.networkDetector();
                    // The helper download runs only when the bean exists and the network is not Wi-Fi.
                    if (null != remoteImgHelper && networkType != NetworkTool.TYPE_WIFI)
                    {
                        // Helper bytes are written to disk only when non-empty.
                        imgBytes = remoteImgHelper.downloadImg(imageURL);
                        if (WingConstants.isDebug) {
                            WingLOG.i(TAG, "Load [" + imageURL + "] from network!");
                        }

                        if (imgBytes != null && imgBytes.length > 0) {
                            doImageCache(imgBytes, digestKey);
                        }
                    }

                    // Falls back to a direct HTTP request on Wi-Fi or when the helper
                    // returned nothing.
                    if (networkType == NetworkTool.TYPE_WIFI || imgBytes == null || imgBytes.length == 0) {
                        HttpURLConnection conn = null;
                        InputStream stream = null;
                        try {
                            conn = openConnection(Uri.parse(imageURL));
                            // These replace the timeouts set in openConnection: Wi-Fi gets 5 s to
                            // connect and 10 s to read, any other network type 10 s and 30 s.
                            conn.setConnectTimeout(networkType == NetworkTool.TYPE_WIFI ? 5000 : 10000);
                            conn.setReadTimeout(networkType == NetworkTool.TYPE_WIFI ? 10000 : 30000);
                            conn.setDoInput(true);
                            conn.connect();

                            final int httpStatusCode = conn.getResponseCode();
                            // Any status of 300 or more, redirects included, is only logged; no
                            // body is read and nothing is written to disk.
                            if (httpStatusCode >= 300) {
                                WingLOG.e(TAG, "Image [" + imageURL + "] download fail with msg: "
                                        + httpStatusCode + " " + conn.getResponseMessage());
                            } else {
                                stream = conn.getInputStream();
                                imgBytes = IOUtils.toByteArray(stream);

                                if (WingConstants.isDebug) {
                                    WingLOG.i(TAG, "Load [" + imageURL + "] from network!");
                                }

                                // Written to disk before decoding, so the bytes stay cached even
                                // if BitmapFactory cannot decode them.
                                doImageCache(imgBytes, digestKey);
                            }
                        } finally {
                            // Stream and connection are closed whether or not the request
                            // succeeded.
                            IOUtils.closeQuietly(stream);
                            IOUtils.close(conn);
                        }

                    }
                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]END DOWNLOAD IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                    }
                }

                if (imgBytes != null) {
                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]BEGIN BITE ARRAY TO IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                    }

                    // decodeByteArray returns null for bytes it cannot decode, and the task then
                    // yields no bitmap.
                    bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    if (needBitmapInUseCache) {
                        usingBitmapMap.put(imageURL, bitmap);
                    }

                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "IMG_PERFORMANCE:[" + SystemClock.uptimeMillis() + "]END BITE ARRAY TO IMG[" + imageURL + "]!!!!!!!!!!!!!!!!");
                    }

                    if (WingConstants.allowMonitor) {
                        MonitorUtil.log("Finish Load Image", imageURL);
                    }
                    return bitmap;
                }
            } catch (Throwable e) {
                // Any error from the disk cache, the network or decoding ends here, including
                // errors such as OutOfMemoryError since Throwable is caught, and the method
                // returns null.
                WingLOG.e(TAG, "Image [" + imageURL + "] download fail with exception: ", e);
            }
        }

        return null;
    }

    /**
     * Writes the bytes as value 0 of the entry for digestKey, and does nothing while the disk
     * cache is null or closed or when no editor is returned. On an IOException from writing or
     * committing, the stream is closed and the edit aborted.
     */
    private void doImageCache(byte[] imgBytes, String digestKey) throws IOException {

        if (IMAGE_DISK_LRU_CACHE != null && !IMAGE_DISK_LRU_CACHE.isClosed()) {
            DiskLruCache.Editor editor = IMAGE_DISK_LRU_CACHE.edit(digestKey);
            if (editor != null) {
                OutputStream out = null;
                try {
                    out = editor.newOutputStream(0);
                    out.write(imgBytes, 0, imgBytes.length);
                    out.flush();
                    out.close();
                    editor.commit();
                } catch (IOException e) {
                    IOUtils.closeQuietly(out);
                    editor.abort();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread in place of onPostExecute once the task is cancelled; dropping the
        // view reference lets a discarded view be collected while the download still finishes.
        super.onCancelled();

        this.imageView = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(final Bitmap result) {
        // A null result leaves the view's current drawable, such as a placeholder, in place.
        if (result != null) {
            if (needResize) {
                // Integer arithmetic keeps the view's width and scales the height to the image's
                // ratio: a 720-wide view and a 400x300 bitmap give 720 * 300 / 400 = 540. A view
                // not yet laid out has width 0, and the height then becomes 0.
                imageView.getLayoutParams().height = imageView.getWidth() * result.getHeight() / result.getWidth();
                imageView.requestLayout();
            }

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(new BitmapDrawable(Setting.getContext().getResources(), result));
        }

        // Cleared after use so the finished task no longer holds the view.
        this.imageView = null;
    }

}
