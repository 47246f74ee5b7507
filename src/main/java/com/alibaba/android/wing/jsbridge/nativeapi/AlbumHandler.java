/*
 * Serves the web page's album bridge calls: handler switches on params[0] to list image buckets,
 * list one bucket's photos, save downloaded images under DCIM, return one photo as base64 JPEG,
 * and start, poll or cancel uploads. Uploads are queued as UploadPhotoProgressTask on one shared
 * thread. Each task shrinks the photo with readZoomImage and then fixBitmap, posts it through
 * MultipartEntity, and writes its progress into the UploadStatus filed in UPLOAD_STATUS_MAP under
 * the calling web view and photo id. A page must call uploadPhotos before checkUploadStatus or
 * cancelUploadPhotos find anything, and each poll drops entries that have finished or failed.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.BaseWebView;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.RemoteImgHelper;
import com.alibaba.android.wing.util.http.HttpRequest;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.phone.ImageTool;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All upload state is static, so every instance and every web view share one status map and one
 * upload thread.
 */
@SuppressLint("SimpleDateFormat")
@TargetApi(9)
public class AlbumHandler implements JSNativeInterface {

    /**
     * Decodes imgPath subsampled so its longer side ends up near limitedSize. A bounds-only pass
     * reads the size, and inSampleSize is then the longer side divided by limitedSize, rounded,
     * and at least 1. Example: 4000x3000 with a limit of 1280 gives 3.125, rounded to 3, so about
     * 1333x1000 is decoded; that can still be above the limit, which is why fixBitmap follows.
     * Rounding means a 1700-pixel image (ratio 1.33) is not subsampled at all. An unreadable file
     * yields -1 bounds, a sample size of 1 and a null return.
     */
    public static Bitmap readZoomImage(String imgPath, int limitedSize) {
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        // 通过是否真正decode：有bitmap或只有bitmap的宽高，通过后再次decode
        bfOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight. The recycle
        // below covers any bitmap it still returns before the options are reused.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, bfOptions);
        int outWidth = bfOptions.outWidth;
        int outHeight = bfOptions.outHeight;
        float ratio = (float) (outHeight > outWidth ? outHeight : outWidth) / limitedSize;
        int sampleSize = Math.round(ratio);
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        bfOptions.inSampleSize = sampleSize;
        // Clearing the flag makes the second decodeFile allocate pixels at the chosen sample size.
        bfOptions.inJustDecodeBounds = false;
        if (null != bitmap) {
            bitmap.recycle();
        }
        return BitmapFactory.decodeFile(imgPath, bfOptions);
    }

    /**
     * Reads only the header bounds, so no pixel memory is allocated; the Rect holds -1 sizes when
     * the file cannot be decoded.
     */
    public static Rect readImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    // 图片进行缩放和旋转
    public static Bitmap fixBitmap(Bitmap bitmap, int limitedSize, int rotation) {
        // The passed bitmap is consumed: each time a new bitmap is made, the previous one is
        // recycled, so callers must use only the return value. That value is the same object when
        // nothing needed changing. Scaling keeps the aspect ratio, e.g. 1333x1000 with a limit of
        // 1280 gives factor 0.96 and 1280x960. A positive rotation of 90 or 270 then swaps the
        // sides to 960x1280. A null bitmap throws here, and both callers catch it.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int actualSize = width > height ? width : height;
        if (actualSize > limitedSize) {
            float scaleFactor = (float) limitedSize / actualSize;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleFactor, scaleFactor);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            bitmap.recycle();
            bitmap = resizedBitmap;
        }
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap rotationBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotationBitmap;
        }
        return bitmap;
    }

    // 获取图片的旋转角度
    public static int readRotationDegree(String imageFilePath) {
        // Maps the EXIF orientation tag to clockwise degrees for fixBitmap. A missing tag,
        // mirrored orientations, a null path, or a file whose EXIF cannot be read all give 0; the
        // last case is logged first.
        int rotationDegree = 0;
        if (imageFilePath != null) {
            try {
                ExifInterface exif = new ExifInterface(imageFilePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationDegree = 270;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                WingLOG.e("AlbumHandler.readRotationDegree", "readRotationDegree error", e);
            }
        }
        return rotationDegree;
    }

    /**
     * The API name under which this handler answers script calls.
     */
    @Override
    public String getAPIName() {
        return "album";
    }

    /**
     * Longest edge in pixels for images returned as base64 or uploaded; used both as the decode
     * target and as the scale limit.
     */
    public static final int maxSize = 1280;

    /**
     * Dispatches on params[0], which must be present. The result starts as a failure and only
     * branches that complete set success, so an unknown method returns failure with no data. The
     * context must be a JSBridgeWebViewContext, and its web view is the key for upload state, so
     * polls and cancels only see uploads started from the same web view.
     */
    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        JSNativeResult result = new JSNativeResult();
        result.setSuccess(false);

        JSBridgeWebViewContext webViewContext = (JSBridgeWebViewContext) context;
        WingWebView webView = webViewContext.getWebView();
        WingContextImpl wingContextImpl = webView.getWingContext();
        final Activity ac = wingContextImpl.getActivity();
        final ExecutorService threadPool = wingContextImpl.getThreadPool();
        String method = params[0];
        // getAlbums returns one JSON object per image bucket with id, name and, when found, a
        // cover path. An optional params[1] narrows the list to buckets with that display name.
        // distinct=true is appended to the content URI to ask for one row per bucket rather than
        // one per image.
        if ("getAlbums".equals(method)) {
            JSONArray albumsList = new JSONArray();
            Uri bucketUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
            Cursor cusor;

            // 特殊处理下，如果图片在 缓存目录下则不显示给用户
            String exclude = Setting.getTempDirectory().getAbsolutePath();
            // Images whose path starts with the app's temp directory are left out, or the remote
            // image cache path instead when that helper has one. The path is placed into the
            // selection text as a LIKE prefix.
            RemoteImgHelper remoteImgHelper = BeanFactory.getBean("remoteImgHelper");
            if (remoteImgHelper != null && remoteImgHelper.getCachePath() != null) {
                exclude = remoteImgHelper.getCachePath();
            }

            // With a non-empty params[1], the name is a bound argument and no order is given;
            // otherwise every bucket is listed, ordered by display name.
            if (params.length > 1 && params[1] != null && params[1].length() > 0) {
                String album = params[1];
                cusor = MediaStore.Images.Media.query(ac.getContentResolver(), bucketUri,
                        new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?" + " and _data NOT LIKE '" + exclude + "%'", new String[]{album}, null);
            } else {
                cusor = MediaStore.Images.Media.query(ac.getContentResolver(), bucketUri,
                        new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, "_data NOT LIKE '" + exclude + "%'", MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            }

            if (cusor != null) {
                if (cusor.moveToFirst()) {
                    do {
                        JSONObject album = new JSONObject();
                        album.put("id", cusor.getString(0));
                        album.put("name", cusor.getString(1));

                        // 查出封面
                        Uri coverUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build();
                        // The cover is the bucket's newest image by DATE_TAKEN, limited to one row
                        // by the limit query parameter.
                        Cursor coverCusor = MediaStore.Images.Media.query(ac.getContentResolver(), coverUri,
                                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.BUCKET_ID
                                        + "=" + "'" + album.getString("id") + "'", null, MediaStore.Images.ImageColumns.DATE_TAKEN
                                        + " DESC");

                        if (coverCusor != null) {
                            if (coverCusor.moveToFirst()) {
                                String type = coverCusor.getString(1);
                                if (type != null) {
                                    int index = type.indexOf('/');
                                    type = type.substring(index + 1);
                                }
                                album.put("cover", "storage://album/" + coverCusor.getString(0) + '.' + type + "?type=t");
                            }
                            // Each cover cursor is closed inside the loop, so only one is open at
                            // a time alongside the outer cursor.
                            coverCusor.close();
                        }

                        albumsList.add(album);
                    } while (cusor.moveToNext());
                }
                cusor.close();
            }

            // A null cursor or no matching rows still reports success, with an empty array.
            result.data = albumsList;
            result.setSuccess(true);

        } else if ("getPhotos".equals(method)) {

            // getPhotos takes params[1] as a bucket id as returned by getAlbums; photos come
            // newest first.
            String albumId = params[1];
            JSONArray photoList = new JSONArray();

            Cursor cusor = MediaStore.Images.Media.query(ac.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE}, MediaStore.Images.Media.BUCKET_ID
                            + "=?", new String[]{String.valueOf(albumId)}, MediaStore.Images.ImageColumns.DATE_TAKEN
                            + " DESC");
            if (cusor != null) {
                if (cusor.moveToFirst()) {
                    do {
                        JSONObject photo = new JSONObject();
                        String id = cusor.getString(0);
                        photo.put("id", id);
                        // substring(6) drops the first six characters of the MIME type, turning
                        // image/jpeg into jpeg, so it relies on an image/ prefix. The original
                        // path keeps that extension with type=o, while the thumbnail path is
                        // always .jpg with type=t.
                        photo.put("original", "storage://album/" + id + '.' + cusor.getString(1).substring(6) + "?type=o");
                        photo.put("thumbnail", "storage://album/" + id + '.' + "jpg" + "?type=t");
                        photoList.add(photo);
                    } while (cusor.moveToNext());
                }
                cusor.close();
            }

            result.data = photoList;
            result.setSuccess(true);

        } else if ("checkUploadStatus".equals(method)) {
            // checkUploadStatus copies the web view's photoId-to-UploadStatus map before pruning,
            // so the page sees a finished (100) or failed (-1) entry in the poll that removes it,
            // and later polls no longer include it. The copy holds the same UploadStatus objects,
            // so in-flight progress values can still move. An absent or empty map returns failure,
            // which doubles as nothing pending.
            if (UPLOAD_STATUS_MAP.containsKey(webView)) {
                ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(webView);
                if (uploadStatus.isEmpty()) {
                    result.setSuccess(false);
                } else {
                    // 复制一份出去,快照
                    result.data = new HashMap<String, UploadStatus>(uploadStatus);
                    result.setSuccess(true);
                    Iterator<Map.Entry<String, UploadStatus>> iterator = uploadStatus.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, UploadStatus> entry = iterator.next();

                        // 对于已经成功和已经失败的图片信息清除掉
                        if (entry.getValue().progress == 100 || entry.getValue().progress == -1) {
                            iterator.remove();
                        }
                    }
                }
            } else {
                result.setSuccess(false);
            }
        } else if ("uploadPhotos".equals(method)) {
            // uploadPhotos takes params[1] as the member id sent with every upload and params[2]
            // as a JSON array of MediaStore image ids. The per-web-view map is created with a
            // second check inside a lock on UPLOAD_STATUS_MAP, the same lock its synchronized
            // wrapper uses. That way two concurrent calls cannot each install a map and lose the
            // other's entries.
            String memberId = params[1];
            String photos = params[2];
            JSONArray photoList = JSON.parseArray(photos);
            if (!UPLOAD_STATUS_MAP.containsKey(webView)) {
                synchronized (UPLOAD_STATUS_MAP) {
                    if (!UPLOAD_STATUS_MAP.containsKey(webView)) {
                        UPLOAD_STATUS_MAP.put(webView, new ConcurrentHashMap<String, UploadStatus>());
                    }
                }
            }

            int length = photoList.size();
            ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(webView);
            if (uploadStatus != null) {
                // Each id gets a fresh status at 0 before lookup, replacing any earlier entry for
                // the same id. An id with a file path is queued on the single upload thread, so
                // uploads run one after another in request order. An id with no row is marked -1
                // at once, so the next poll reports it as failed.
                for (int i = 0; i < length; i++) {
                    String photoId = photoList.getString(i);
                    UploadStatus uploadStatu = new UploadStatus();
                    uploadStatus.put(photoId, uploadStatu);
                    Cursor cursor = MediaStore.Images.Media.query(ac.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + "=?", new String[]{photoId}, null);
                    String photoFilePath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            photoFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            new UploadPhotoProgressTask(webView, photoId, memberId, new File(photoFilePath)).executeOnExecutor(UPLOAD_PHOTO_SERVICE);
                        }
                        cursor.close();
                    }
                    if (photoFilePath == null) {
                        uploadStatu.progress = -1;
                    }
                }
            }

            // Success here means the uploads were queued, not finished; the page learns the
            // outcomes by polling.
            result.setSuccess(true);
        } else if ("cancelUploadPhotos".equals(method)) {
            // cancelUploadPhotos works only by removing entries. A running task's next progress
            // callback finds no entry and sets its thread's interrupt flag. Tasks still queued
            // run, but find no entry and record nothing. The call reports success even when
            // nothing was registered.
            if (UPLOAD_STATUS_MAP.containsKey(webView)) {
                ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(webView);
                String photos = params[1];
                JSONArray photoList = JSON.parseArray(photos);
                int length = photoList.size();
                for (int i = 0; i < length; i++) {
                    String photoId = photoList.getString(i);
                    uploadStatus.remove(photoId);
                }
            }
            result.setSuccess(true);
        } else if ("savePhotos".equals(method)) {
            // savePhotos with three params uses params[1] as the DCIM subfolder and params[2] as
            // the URL array; with two params, params[1] holds the array and the default folder is
            // used.
            String groupDir = "1688";
            JSONArray photoList;
            if (params.length > 2) {
                groupDir = params[1];
                photoList = JSON.parseArray(params[2]);
            } else {
                photoList = JSON.parseArray(params[1]);
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File picDir = new File(pictureDir, groupDir);
            // The canonical-path check rejects folder names that leave DCIM, such as ../Download,
            // before any directory is created.
            if (!isWithinDirectory(pictureDir, picDir)) {
                result.setSuccess(false);
                return result;
            }
            if (!picDir.exists()) {
                picDir.mkdirs();
            }

            // 保存到相册
            for (int i = 0; i < photoList.size(); i++) {
                // URLs are handled one at a time, and blank or non-http(s) entries are skipped
                // silently. The first failure or timeout returns failure at once, leaving the
                // remaining URLs unsaved and earlier files in place.
                final String url = photoList.getString(i);
                if (url == null || url.length() == 0 || !(url.startsWith("http://") || url.startsWith("https://"))) {
                    continue;
                }
                // createTempFile adds random digits to this second-precision prefix, so several
                // images saved in the same second still get distinct names.
                String formatTime = "JPEG_" + sdf.format(new Date());
                try {
                    final File picFile = File.createTempFile(formatTime, ".jpg", picDir);
                    // The download runs on the web view's thread pool while this thread blocks on
                    // the Future. The Callable returns whatever the callbacks stored in callResult
                    // by the time the HttpRequest constructor returns; false is the starting
                    // value.
                    Future<Boolean> future = threadPool.submit(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            final AtomicBoolean callResult = new AtomicBoolean(false);
                            new HttpRequest(url, null, HttpRequest.Method.GET, new HttpRequest.Function() {

                                @Override
                                @SuppressLint("SimpleDateFormat")
                                public void onSuccess(byte[] data, String charset) {
                                    OutputStream os = null;
                                    try {
                                        os = new BufferedOutputStream(new FileOutputStream(picFile));
                                        os.write(data);
                                        os.flush();

                                        // The scanner broadcast makes the new file appear in media
                                        // queries, including getAlbums and getPhotos.
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        Uri contentUri = Uri.fromFile(picFile);
                                        mediaScanIntent.setData(contentUri);
                                        ac.sendBroadcast(mediaScanIntent);

                                        callResult.set(true);
                                    } catch (Throwable e) {
                                        // Any write or broadcast error leaves callResult false;
                                        // the stream is closed in finally either way.
                                        WingLOG.e("AlbumHandler.savePhotos", "IO Error:", e);
                                        callResult.set(false);
                                    } finally {
                                        if (os != null) {
                                            try {
                                                os.close();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(int code, String info) {
                                    WingLOG.e("AlbumHandler.savePhotos", "onError:" + info);
                                    callResult.set(false);
                                }
                            });

                            return callResult.get();
                        }
                    });

                    // Waits at most 10 seconds per image. A false result, a timeout or an
                    // exception from the task each end the whole call with failure.
                    try {
                        // 存在超时保护
                        if (!future.get(10, TimeUnit.SECONDS)) {
                            result.setSuccess(false);
                            return result;
                        }
                    } catch (Exception e) {
                        // 超时没下载下来
                        result.setSuccess(false);
                        return result;
                    }
                } catch (IOException e) {
                    // Reached when the file cannot be created in picDir, for example if mkdirs did
                    // not create it.
                    WingLOG.e("AlbumHandler.savePhotos", "createTempFile error!", e);
                    result.setSuccess(false);
                    return result;
                }
            }
            result.setSuccess(true);
        } else if ("getPhotoBase64".equals(method)) {

            // getPhotoBase64 uses the same pipeline as an upload: EXIF rotation, subsampled
            // decode, scale to maxSize, rotate, then JPEG at quality 90. The result is encoded as
            // base64 without line breaks. The cursor is closed in finally, also on the early
            // return. A missing id, or any exception such as a null bitmap from an undecodable
            // file, falls through to failure.
            String photoId = params[1];
            Cursor cursor = MediaStore.Images.Media.query(ac.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(photoId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String photoFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        int rotate = ImageTool.readRotationDegree(photoFilePath);
                        Bitmap bitmap = fixBitmap(readZoomImage(photoFilePath, maxSize), maxSize, rotate);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] bytes = baos.toByteArray();
                        bitmap.recycle();
                        result.data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        result.setSuccess(true);
                        return result;
                    }
                } catch (Exception e) {
                    WingLOG.e("AlbumHandler.getPhotoBase64", "generate base64 fail!", e);
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
            }
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator suffix stops a
     * sibling such as DCIM2 from passing as inside DCIM. Example: base /sdcard/DCIM and file
     * /sdcard/DCIM/../Pictures resolve to /sdcard/Pictures, so the check fails. Any IOException
     * counts as outside.
     */
    private static boolean isWithinDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Per-photo upload state read by checkUploadStatus. progress stays between 0 and 99 while
     * sending, reaches 100 only after the server confirms success (with url set to the returned
     * imageUrl), and is -1 on any failure. The handler and the upload task write the fields
     * directly rather than through the setters.
     */
    public static class UploadStatus {
        private int progress = 0;//进度从0-100，-1表示失败
        private String url = null;
        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Uploads one photo off the main thread. The web view is held weakly so a queued task does not
     * keep a closed page alive; if it is already gone when the task starts, nothing is sent. All
     * outcomes go to the status entry for photoId, and only when that entry still exists, since
     * the task only reads entries and never adds one.
     */
    private static class UploadPhotoProgressTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "UploadPhotoProgressTask";
        private final String photoId;
        private final String memberId;
        private final File photo;
        private final WeakReference<BaseWebView> currentWebView;

        private UploadPhotoProgressTask(BaseWebView webView, String photoId, String memberId, File photo) {
            this.photoId = photoId;
            this.memberId = memberId;
            this.photo = photo;
            this.currentWebView = new WeakReference<BaseWebView>(webView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // baseWebView stays in a local for the whole method. That keeps the web view reachable
            // while this upload runs, so the weak lookups below still find its map.
            BaseWebView baseWebView = currentWebView.get();
            if (baseWebView == null) {
                return null;
            }
            HttpURLConnection httpUrlConnection = null;
            try {
                // Shrinks and re-encodes before sending, so the upload is at most maxSize on its
                // longer side and upright whatever the EXIF tag says.
                int rotate = ImageTool.readRotationDegree(photo.getAbsolutePath());
                Bitmap bitmap = fixBitmap(readZoomImage(photo.getAbsolutePath(), maxSize), maxSize, rotate);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] bytes = baos.toByteArray();
                bitmap.recycle();

                // Progress only moves forward and never overwrites -1. A missing map or entry
                // means the photo was cancelled or the page is gone, so the thread's interrupt
                // flag is set.
                MultipartEntity entity = new MultipartEntity(new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(currentWebView.get());
                        if (uploadStatus != null) {
                            UploadStatus uploadStatu = uploadStatus.get(photoId);
                            if (uploadStatu != null) {
                                if (uploadStatu.progress >= 0) {
                                    if (uploadStatu.progress < progress) {
                                        uploadStatu.progress = progress;
                                        if (WingConstants.isDebug) {
                                            WingLOG.d("AlbumHandler.uploadPhoto", "Photo [" + photoId + "] onProgress:" + uploadStatu.progress);
                                        }
                                    }
                                }
                            } else {
                                Thread.currentThread().interrupt();
                            }

                        } else {
                            Thread.currentThread().interrupt();
                            WingLOG.d("AlbumHandler.uploadPhoto", "Photo [" + photoId + "] onProgress cancel!");
                        }
                    }
                });
                entity.addPart("memberId", memberId);
                entity.addPart("imageBytes", "upload.jpg", new ByteArrayInputStream(bytes), bytes.length, "image/jpeg");
                URL url = new URL(WingConstants.photoUploadHost);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setReadTimeout(30000);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                // Fixed-length streaming sends exactly entity.getSize() bytes, and the
                // Content-Length header repeats that number, so both depend on the parts' size
                // sums being exact.
                httpUrlConnection.setFixedLengthStreamingMode(entity.getSize());
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(entity.getSize()));
                // The header carries the boundary MultipartEntity generated, the same one that
                // separates the parts it writes.
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + entity.boundary);
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                OutputStream outputStream = httpUrlConnection.getOutputStream();
                entity.write(outputStream);
                outputStream.flush();
                outputStream.close();

                // Only HTTP 200 reads a body. Any other code posts a network-error toast and marks
                // the photo as failed.
                int responseCode = httpUrlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                    ByteArrayOutputStream inputStreamResponse = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buf)) != -1) {
                        inputStreamResponse.write(buf, 0, bytesRead);
                    }
                    inputStream.close();

                    // photo server is encoded in GBK
                    String response = new String(inputStreamResponse.toByteArray(), "GBK");

                    ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(currentWebView.get());
                    if (uploadStatus != null) {
                        // The body must parse as a JSON object with a success flag. On true the
                        // photo goes to 100 and carries imageUrl; otherwise it is marked -1 after
                        // any toasts are posted.
                        JSONObject doc = JSON.parseObject(response);
                        UploadStatus uploadStatu = uploadStatus.get(photoId);
                        if (uploadStatu != null) {
                            if (doc.getBooleanValue("success")) {
                                uploadStatu.progress = 100;
                                uploadStatu.url = doc.getString("imageUrl");
                                if (WingConstants.isDebug) {
                                    WingLOG.d("AlbumHandler.uploadPhoto", "Photo [" + photoId + "] onSuccess:" + doc.getString("imageUrl"));
                                }
                            } else {
                                // 错误做个特殊提示
                                JSONArray errorDesc = doc.getJSONArray("errorDesc");
                                if (errorDesc != null) {
                                    // Only the first errorDesc entry is checked against the two
                                    // quota codes, each of which has its own fixed message.
                                    if ("maxImageSpaceExceed".equals(errorDesc.get(0))) {
                                        Runnable action = new Runnable() {
                                            @Override
                                            public void run() {
                                                Activity ac = Setting.getActivity();
                                                if (ac != null) {
                                                    Toast.makeText(ac, "您的图片空间已达到上限，请删除多余图片！", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        };
                                        // Toasts are posted to the main looper because this code
                                        // runs on the upload thread. Setting.getActivity is read
                                        // when the toast runs, and no toast appears if it is null
                                        // then.
                                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                        handler.post(action);
                                    } else if ("maxImgPerAlbumExceeded".equals(errorDesc.get(0))) {
                                        Runnable action = new Runnable() {
                                            @Override
                                            public void run() {
                                                Activity ac = Setting.getActivity();
                                                if (ac != null) {
                                                    Toast.makeText(ac, "您的快速发布相册空间已达到上限，请删除多余图片！", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        };
                                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                        handler.post(action);
                                    }
                                }

                                // The server's errMsg is shown as well, so a quota failure can
                                // produce two toasts.
                                final String errMsg = doc.getString("errMsg");
                                if (errMsg != null) {
                                    Runnable action = new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity ac = Setting.getActivity();
                                            if (ac != null) {
                                                Toast.makeText(ac, errMsg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    };
                                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                    handler.post(action);
                                }

                                uploadStatu.progress = -1;
                                WingLOG.e("AlbumHandler.uploadPhoto", "Photo [" + photoId + "] onSuccess (fail):" + doc.getString("errorDesc"));
                            }
                        }

                    }
                } else {

                    // 仅仅做个特殊提示
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            Activity ac = Setting.getActivity();
                            if (ac != null) {
                                Toast.makeText(ac, "网络错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(action);

                    ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(currentWebView.get());
                    if (uploadStatus != null) {
                        UploadStatus uploadStatu = uploadStatus.get(photoId);
                        if (uploadStatu != null) {
                            uploadStatu.progress = -1;
                        }
                    }
                    WingLOG.e("AlbumHandler.uploadPhoto", "Photo [" + photoId + "] onFailure with responseCode: " + responseCode);
                }
            } catch (Throwable e) {
                // Any throwable, including decode, network and JSON errors, ends here. The
                // connection is disconnected and the photo is marked -1 if its entry still exists.
                WingLOG.e("AlbumHandler.UploadPhotoRunnable", "File " + photo + " process fail!", e);
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
                ConcurrentMap<String, UploadStatus> uploadStatus = UPLOAD_STATUS_MAP.get(baseWebView);
                if (uploadStatus != null) {
                    UploadStatus uploadStatu = uploadStatus.get(photoId);
                    if (uploadStatu != null) {
                        uploadStatu.progress = -1;
                    }
                }
            }
            return null;
        }
    }

    // webview <-> { photoId -> progress }
    private static final Map<BaseWebView, ConcurrentMap<String, UploadStatus>> UPLOAD_STATUS_MAP = Collections.synchronizedMap(new WeakHashMap<BaseWebView, ConcurrentMap<String, UploadStatus>>());

    /**
     * One thread serves all web views, so uploads run strictly one at a time in the order queued.
     */
    private static final ExecutorService UPLOAD_PHOTO_SERVICE = Executors.newSingleThreadExecutor();


    /**
     * Http Entity 接口
     *
     */
    public interface HttpEntityInterface {

        /**
         * Must return exactly the number of bytes output writes, because MultipartEntity.getSize
         * sums these values for Content-Length and progress.
         */
        int getSize();

        /**
         * Writes this part, including its leading boundary line.
         */
        void output(OutputStream os) throws IOException;

    }

    /**
     * 上传进度回调接口
     *
     */
    public interface ProgressListener {

        /**
         * Receives cumulative progress as a percentage of the entity's total size.
         */
        void onProgress(int progress);

    }

    /**
     * 模拟 Http Post 方式
     */
    public static class MultipartEntity {

        public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
        public static final String HEADER_CONTENT_TYPE = "Content-Type";

        private static final String LOG_TAG = "MultipartEntity";

        /**
         * Multipart lines end in CR LF, and these byte forms are what the fixed header sizes of
         * the parts count.
         */
        private static final String STR_CR_LF = "\r\n";
        private static final byte[] CR_LF = STR_CR_LF.getBytes();
        private static final byte[] TRANSFER_ENCODING_BINARY = "Content-Transfer-Encoding: binary\r\n".getBytes();
        /**
         * 64 boundary characters; 30 random picks make it unlikely that the boundary appears
         * inside the image bytes.
         */
        private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

        /**
         * boundaryLine opens every part, and boundaryEnd, with its trailing --, closes the body
         * once. With a 30-character boundary they are 34 and 36 bytes.
         */
        private final String boundary;
        private final byte[] boundaryLine;
        private final byte[] boundaryEnd;

        /**
         * Parts are written in the order they were added.
         */
        private final List<HttpEntityInterface> outputParts = new ArrayList<HttpEntityInterface>();

        private ProgressListener progressListener = null;
        /**
         * bytesWritten is never reset, so progress is right only for the first write. totalSize
         * caches getSize once it has been computed.
         */
        private volatile int bytesWritten;
        private volatile int totalSize;

        /**
         * Builds a random 30-character boundary from MULTIPART_CHARS, then the opening and closing
         * lines from it. A null listener turns off progress callbacks.
         */
        public MultipartEntity(ProgressListener progressListener) {
            this.progressListener = progressListener;
            StringBuilder buf = new StringBuilder();
            Random rand = new Random();
            int count = 30;
            for (int i = 0; i < count; i++) {
                buf.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
            }
            boundary = buf.toString();
            boundaryLine = ("--" + boundary + STR_CR_LF).getBytes();
            boundaryEnd = ("--" + boundary + "--" + STR_CR_LF).getBytes();
        }

        /**
         * An entity without progress reporting.
         */
        public MultipartEntity() {
            this(null);
        }

        /**
         * Text part layout: headers, a blank line, the value, then CR LF. The fixed 120 is the
         * boundary line (34) plus the disposition line apart from the key (41), the content type
         * line (41) and two CR LF (4). Example: key memberId and a 10-byte value give 138 bytes.
         */
        public void addPart(final String key, final String value) {
            outputParts.add(new HttpEntityInterface() {

                @Override
                public void output(OutputStream outputStream) throws IOException {
                    try {
                        outputStream.write(boundaryLine);
                        byte[] cd = createContentDisposition(key);
                        outputStream.write(cd);
                        byte[] ct = createContentType("text/plain; charset=UTF-8");
                        outputStream.write(ct);
                        outputStream.write(CR_LF);
                        outputStream.write(value.getBytes());
                        outputStream.write(CR_LF);
                        outputStream.flush();

                        // 120 bytes of boundary line, headers and line breaks besides key and value
                        updateProgress(key.getBytes().length + 120 + value.getBytes().length);
                    } catch (IOException e) {
                        WingLOG.e(LOG_TAG, "addPart ByteArrayOutputStream exception", e);
                        throw e;
                    }
                }

                @Override
                public int getSize() {
                    return key.getBytes().length + 120 + value.getBytes().length;
                }
            });
        }

        /**
         * Binary part layout: headers, binary transfer encoding, a blank line, size bytes from is,
         * then CR LF. The 151 header bytes are boundary 34 + disposition 54 apart from key and
         * filename + content type 26 + transfer encoding 35 + CR LF 2. The 26 holds only for a
         * 10-byte type such as image/jpeg, and getSize adds the final CR LF for 153. size must
         * equal the number of bytes the stream yields.
         */
        public void addPart(final String key, final String filename, final InputStream is, final int size, final String type) throws IOException {
            outputParts.add(new HttpEntityInterface() {

                @Override
                public void output(OutputStream outputStream) throws IOException {
                    try {
                        outputStream.write(boundaryLine);
                        byte[] cd = createContentDisposition(key, filename);
                        outputStream.write(cd);
                        byte[] ct = createContentType(type);
                        outputStream.write(ct);
                        outputStream.write(TRANSFER_ENCODING_BINARY);
                        outputStream.write(CR_LF);
                        outputStream.flush();

                        // 151 bytes of boundary line and headers besides key and filename
                        updateProgress(key.getBytes().length + 151 + filename.getBytes().length);

                        byte[] tmp = new byte[4096];
                        int l;

                        // Copies 4 KB at a time, flushing and reporting each chunk, so progress
                        // follows the bytes handed to the connection.
                        while ((l = is.read(tmp)) != -1) {
                            outputStream.write(tmp, 0, l);
                            outputStream.flush();
                            updateProgress(l);
                        }

                        outputStream.write(CR_LF);
                        outputStream.flush();

                        updateProgress(CR_LF.length);
                        outputStream.flush();
                    } finally {
                        // The stream is closed after one pass, so this part can be written only
                        // once.
                        IOUtils.closeQuietly(is);
                    }
                }

                @Override
                public int getSize() {
                    return key.getBytes().length + 153 + filename.getBytes().length + size;
                }
            });
        }

        /**
         * A null type falls back to application/octet-stream.
         */
        private String normalizeContentType(String type) {
            return type == null ? APPLICATION_OCTET_STREAM : type;
        }

        private byte[] createContentType(String type) {
            String result = HEADER_CONTENT_TYPE + ": " + normalizeContentType(type) + STR_CR_LF;
            return result.getBytes();
        }

        private byte[] createContentDisposition(String key) {
            return (HEADER_CONTENT_DISPOSITION + ": form-data; name=\"" + key + "\"" + STR_CR_LF).getBytes();
        }

        private byte[] createContentDisposition(String key, String fileName) {
            return (HEADER_CONTENT_DISPOSITION + ": form-data; name=\"" + key + "\"" + "; filename=\"" + fileName + "\"" + STR_CR_LF).getBytes();
        }

        /**
         * Adds count to the running total and reports total*100/getSize with integer division. The
         * closing boundary is never counted, so writes alone stay below 100. Example: with a total
         * of 200,347 bytes, 100,000 written reports 49. bytesWritten*100 stays within int range
         * only below about 21 MB.
         */
        private void updateProgress(int count) {
            bytesWritten += count;
            if (progressListener != null) {
                progressListener.onProgress((bytesWritten * 100) / this.getSize());
            }
        }

        /**
         * Writes the parts in insertion order, then the closing boundary once.
         */
        public void write(OutputStream outputStream) throws IOException {
            for(HttpEntityInterface httpEntity : outputParts) {
                httpEntity.output(outputStream);
            }
            outputStream.write(boundaryEnd);
            outputStream.flush();
        }

        /**
         * Sums the parts plus the closing boundary and caches the result in totalSize. A cached
         * value is returned as is, so parts added after the first call are not counted. Example:
         * memberId with a 10-byte value and a 200,000-byte upload.jpg give 138 + 200,173 + 36 =
         * 200,347.
         */
        public int getSize() {
            if (totalSize > 0) {
                return totalSize;
            } else {
                int size = 0;
                for(HttpEntityInterface httpEntity : outputParts) {
                    size += httpEntity.getSize();
                }
                size += boundaryEnd.length;
                return totalSize = size;
            }
        }

    }

}
