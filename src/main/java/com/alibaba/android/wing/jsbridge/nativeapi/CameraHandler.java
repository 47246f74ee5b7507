package com.alibaba.android.wing.jsbridge.nativeapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alibaba.android.wing.core.WingContext;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调相机拍照处理类
 * 
 **/
@SuppressLint("SimpleDateFormat")
public class CameraHandler implements JSNativeInterface {

    private static final String TAG = "WingCamera";
    /**
     * Request code passed to startActivityForResult and checked in the listener so that results
     * for other requests are ignored.
     */
    public static final int CAMERA = 4001;

    /**
     * Set on each handler call and read later by the result listener, so it holds the file of the
     * most recent request.
     */
    private File mPicFile;

    public CameraHandler() {
        super();
    }

    @Override
    public JSNativeResult handler(final JSBridgeContext ctx, String... params) {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + ts;
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // A non-empty first parameter names a subfolder of DCIM; the call stops with null if its
        // canonical path leaves DCIM, as ../Download would. Without it, photos go to DCIM/1688.
        if (params != null && params.length > 0 && params[0] != null && params[0].length() > 0) {
            File baseDir = storageDir;
            storageDir = new File(baseDir, params[0]);
            if (!isWithinDir(baseDir, storageDir)) {
                return null;
            }
        } else {
            storageDir = new File(storageDir, "1688");
        }
        if (!storageDir.exists())
            storageDir.mkdirs();

        try {
            // createTempFile adds a unique number between the JPEG_yyyyMMdd_HHmmss prefix and
            // .jpg, so two shots in the same second do not collide.
            mPicFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            WingLOG.e(TAG, "createTempFile error!", e);
            return null;
        }

        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        if (mPicFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mPicFile));
            final WingContext wingContext = ctx.getWingContext();
            final WingWebView webView = ((JSBridgeWebViewContext) ctx)
                    .getWebView();
            final WingContext.OnActivityResultListener resultListener = new WingContext.OnActivityResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode,
                        Intent data) {
                    if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {// resultCode=-1
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(mPicFile);
                        mediaScanIntent.setData(contentUri);
                        Activity ac = wingContext.getActivity();
                        if (ac != null) {
                            ac.sendBroadcast(mediaScanIntent);

                            // Scanning runs asynchronously, so the query is retried up to 15 times
                            // with 200 ms sleeps, about three seconds in all; if the row never
                            // appears, no event is fired.
                            int i = 15;
                            while (i-- > 0) {
                                try {
                                    // 等待索引完成
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                                Cursor cursor = MediaStore.Images.Media
                                        .query(ac.getContentResolver(),
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                new String[] {
                                                        MediaStore.Images.Media._ID,
                                                        MediaStore.Images.Media.MIME_TYPE },
                                                MediaStore.Images.Media.DATA
                                                        + "=?",
                                                new String[] { mPicFile.getAbsolutePath() },
                                                null);
                                if (cursor != null) {
                                    try {
                                        if (cursor.moveToFirst()) {
                                            String id = cursor.getString(0);
                                            JSONObject obj = new JSONObject();
                                            obj.put("id", id);
                                            obj.put("original", "storage://album/" + id + "."
                                                    + cursor.getString(1).substring(6) + "?type=o");
                                            obj.put("thumbnail", "storage://album/" + id + "."
                                                    + cursor.getString(1).substring(6) + "?type=t");
                                            JSONObject ret = new JSONObject();
                                            ret.put("photo", obj);
                                            webView.getJsBridge().fireEvent(
                                                    "onCamera", ret.toJSONString());
                                            // Returning ends the polling once the event has been
                                            // sent; the finally block still closes the cursor.
                                            return;
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                    }
                }
            };

            wingContext.startActivityForResult(takePictureIntent, CAMERA, resultListener);
        }

        return null;
    }

    /**
     * Compares canonical paths so that .. segments and symbolic links are resolved first; the
     * separator suffix stops a sibling such as DCIM2 from matching DCIM. An IOException counts as
     * outside.
     */
    private static boolean isWithinDir(File baseDir, File dir) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            return dirPath.equals(basePath)
                    || dirPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getAPIName() {
        return "camera";
    }

}
