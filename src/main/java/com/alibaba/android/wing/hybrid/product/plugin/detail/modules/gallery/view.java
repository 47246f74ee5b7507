/*
 * Shows a product's images as a vertical gallery and draws overlays on top of it. A load message
 * starts a background task that fetches one shared data-source result, using Render.DS_CACHE so
 * that only one caller fetches while the others wait. onPostExecute reads price, video and
 * visitor-auth fields from the result, then either collapses or hides the view or hands the image
 * URLs to processImageData, which installs a new VerticalGalleryViewAdapter on the UI thread. The
 * fields written there (price, videoUrl, needVideoIcon, vgAdapter) are read later by dispatchDraw
 * and dispatchTouchEvent. Those two methods act in one of two modes: embedded in the page, or,
 * when the view's height equals the hybrid layout view's height, full page. Tapping an image, or a
 * showSkuImg event, opens an ImageViewPager over the layout view with enter and exit animations.
 */
package com.alibaba.android.wing.hybrid.product.plugin.detail.modules.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.hybrid.effect.impl.PullToFullPageEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.hybrid.widget.gallery.ImageViewPager;
import com.alibaba.android.wing.hybrid.widget.gallery.VerticalGallery;
import com.alibaba.android.wing.hybrid.widget.gallery.VerticalGalleryViewAdapter;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.WingLayerViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.UrlDisposeLogic;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.HttpsHelper;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-page mode is tested throughout by comparing getHeight() with the hybrid layout view's
 * height; every other height counts as embedded.
 */
public class view extends VerticalGallery {

    public static final String TAG = "detail/modules/gallery";

    /**
     * One static instance is shared by all gallery views; it is installed while there is no data
     * and on pause, so the gallery shows no image children.
     */
    private static final BaseAdapter emptyAdapter = new VerticalGalleryViewAdapter();

    /**
     * Stays null until processImageData's posted runnable builds it on the UI thread; its image
     * list decides default-height sizing and whether a touch release posts FULL_PAGE.
     */
    private volatile VerticalGalleryViewAdapter vgAdapter = null;

    /**
     * The URL list last handed to an adapter; processImageData compares a new list against it to
     * skip rebuilding when the images are unchanged.
     */
    private volatile List<String> curOrgImgList = null;

    /**
     * Set by overScrollBy when the user keeps pulling past the bottom in full-page mode. It is
     * cleared by a downward finger move at scroll 0 or by the release that returns to normal, and
     * it picks the arrow direction and hint text in dispatchDraw.
     */
    private volatile boolean isOverScroll = false;

    /**
     * Set together with videoUrl in onPostExecute, and only when a non-empty Android video URL was
     * found.
     */
    private volatile boolean needVideoIcon = false;

    /**
     * Tracks whether the finger is inside the video icon; it changes the icon's fill alpha and
     * lets the release open the video.
     */
    private volatile boolean isVideoIconPressed = false;

    private volatile String videoUrl = null;

    /**
     * Built in onPostExecute from the promotion price if present, else from the regular price
     * display, and drawn only in full-page mode.
     */
    private volatile String price = null;
    
    /**
     * Scales drawing sizes given in units of a 720-wide layout to the real screen: a
     * 1080-pixel-wide screen gives 1.5, so 40 units become 60 px.
     */
    private volatile float ratio = 0;

    @SuppressLint("NewApi")
    public view(WingContextImpl wingContextImpl) {
        super(wingContextImpl);
        // Starts square, with width and height both equal to the screen width; onSizeChanged and
        // processImageData may later change the height.
        setLayoutParams(new RelativeLayout.LayoutParams(Setting.getScreenWidth(), Setting.getScreenWidth()));
        // Until data arrives, the gallery is bound to the shared empty adapter rather than to no
        // adapter.
        setAdapter(emptyAdapter);
        emptyAdapter.notifyDataSetChanged();
        ratio= Setting.getScreenWidth()/720f;
        this.setFadingEdgeLength(0);
        this.setVerticalFadingEdgeEnabled(false);
    }

    private volatile float latestTouchY = -1f;

    /**
     * Only in full-page mode and only when pulling further down the content (deltaY > 0 at scrollY
     * >= 0) is the allowed vertical over-scroll replaced by 120 units, and isOverScroll is raised;
     * with ratio 1.5 the limit is 180 px. In every other case the call passes through unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (deltaY > 0 && scrollY >= 0 && this.getHeight() == wingContextImpl.getWingHybridLayoutView().getHeight()) {
            isOverScroll = true;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, (int)(120f*ratio),
                    isTouchEvent);
        } else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
                    isTouchEvent);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While no image list is loaded, the height is forced to getDefaultRect()'s height on each
        // size change, so an empty gallery keeps its default size.
        if (vgAdapter == null || vgAdapter.getImageDatas() == null || vgAdapter.getImageDatas().isEmpty()) {
            getLayoutParams().height = getDefaultRect().height();
            requestLayout();
        }
    }

    @Override
    public void onEventBackgroundThread(HybridBackgroundThreadMessage message) {
        // A load message triggers the data fetch only when canBeProcessed accepts this component's
        // model; event messages are handled in the branch below.
        if (message instanceof HybridOnLoadMessage) {
            final HybridOnLoadMessage loadMessage = (HybridOnLoadMessage)message;

            // Captured outside the task so that doInBackground reads the area type and URL of this
            // component.
            final WingHybridViewComponentModel componentModel = getHybridViewModel();
            if (loadMessage.canBeProcessed(getHybridViewModel())) {
                new AsyncTask<Void, Void, JSONObject>() {

                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        // With 1000 rounds of 5 ms sleeps, a waiting caller gives up after roughly
                        // 5 seconds; dsResult then still holds the placeholder, and null is
                        // returned.
                        int loopCount = 1000;
                        // Every gallery instance uses the same fixed key, so a single data-source
                        // result serves all of them until it is removed from the cache.
                        String key = "detail/pages/index/view".intern();
                        // Null means this caller claimed the fetch by storing the placeholder. Any
                        // other value is either the placeholder of a caller that is still fetching
                        // or an already cached result, which is used directly.
                        String dsResult = Render.DS_CACHE.putIfAbsent(key, "GETTING");

                        if (dsResult != null) {
                            // another caller is already fetching; wait for its result
                            while (dsResult == "GETTING" && loopCount-- > 0) {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    // An interrupted wait yields no gallery data instead of
                                    // retrying.
                                    return null;
                                }
                                dsResult = Render.DS_CACHE.get(key);
                            }
                        } else {
                            if (WingConstants.allowMonitor) {
                                if (Setting.getWingContext()!=null) {
                                    MonitorUtil.log("Start Call DS:", Setting.getWingContext().getViewURL());
                                }
                            }

                            HybridViewModel model = loadMessage.getModel();
                            WingHybridLayoutAreaModel.AreaType modelAreaType = model.getAreaType();

                            ProductURL productURL = loadMessage.getProductURL();

                            WingHybridLayoutAreaModel.AreaType areaType = componentModel.getAreaType();
                            String defaultURL = componentModel.getUrl();

                            // With no component URL, only the main area may still fetch. A caller
                            // that fetches nothing gives up its claim, so waiters stop and the next
                            // load fetches.
                            if (TextUtils.isEmpty(defaultURL) && !WingHybridLayoutAreaModel.AreaType.main.equals(areaType)) {
                                Render.DS_CACHE.remove(key, "GETTING");
                                return null;
                            }

                            // The request is made only when the message has no area type or its
                            // area type equals this component's; otherwise nothing is fetched and
                            // the placeholder is dropped below.
                            if (modelAreaType == null || modelAreaType.equals(areaType)) {
                                String productName = productURL.getProduct().name;
                                // The request names the product, its version, the data-source
                                // path, the URL parameters and the type "view".
                                JSONObject requestApi = new JSONObject();
                                requestApi.put("productName", productName);
                                requestApi.put("version", productURL.getProduct().version);
                                requestApi.put("ds", productURL.getSimplePath());
                                requestApi.put("parameter", productURL.getParams());
                                requestApi.put("type", "view");
                                try {
                                    DataSource source = BeanFactory.getBean("dataSource");
                                    dsResult = source.call(requestApi);
                                    // All three outcomes are cached under the key: a result
                                    // containing the success marker, an empty result stored as
                                    // "{}", and any other result stored as returned. Waiters
                                    // therefore stop polling in every case.
                                    if (!TextUtils.isEmpty(dsResult) && dsResult.contains("SUCCESS::调用成功")) {
                                        Render.DS_CACHE.put(key, dsResult);
                                        if (WingConstants.allowMonitor) {
                                            if (Setting.getWingContext()!=null) {
                                                MonitorUtil.log("END Call DS:", Setting.getWingContext().getViewURL());
                                            }
                                        }
                                    } else if (TextUtils.isEmpty(dsResult)) {
                                        // "{}" parses to an object with no "data" entry, so both
                                        // this caller and the waiters return null without fetching
                                        // again.
                                        Render.DS_CACHE.put(key, "{}");
                                        if (WingConstants.allowMonitor) {
                                            if (Setting.getWingContext()!=null) {
                                                MonitorUtil.log("END Call DS With Empty Result:", Setting.getWingContext().getViewURL());
                                            }
                                        }
                                    } else {
                                        Render.DS_CACHE.put(key, dsResult);
                                        if (WingConstants.allowMonitor) {
                                            if (Setting.getWingContext()!=null) {
                                                MonitorUtil.log("END Call DS With Fail Result:", Setting.getWingContext().getViewURL());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // When getBean or call throws, dsResult keeps its null from
                                    // putIfAbsent, so after the claim is removed this caller
                                    // returns null.
                                    WingLOG.e("DataBridge", "get error", e);
                                }
                            }
                            // Likewise when the area did not match or the call threw; a cached
                            // result is not the placeholder and stays.
                            Render.DS_CACHE.remove(key, "GETTING");
                        }
                        // The gallery data sits at data → "detail.pages.index.view" → "result"; a
                        // missing level at any step, or a parse failure, gives null.
                        if (dsResult != "GETTING" && !TextUtils.isEmpty(dsResult)) {
                            try {
                                JSONObject result = JSONObject.parseObject(dsResult);
                                if (result != null) {
                                    JSONObject data = result.getJSONObject("data");
                                    if (data != null) {
                                        JSONObject view = data.getJSONObject("detail.pages.index.view");
                                        if (view != null) {
                                            JSONObject galleryData = view.getJSONObject("result");
                                            if (galleryData != null) {
                                                return galleryData;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                WingLOG.e(TAG, "JSON.parseObject(dsResult) Fail!", e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(JSONObject result) {
                        if (result != null) {
                            JSONObject offerSign = result.getJSONObject("offerSign");

                            // Either flag being the string "true" marks the context with
                            // isLstOffer, but only when the context map exists.
                            if (offerSign != null
                                    && ("true".equals(offerSign.getString("isLstOffer")) || "true".equals(offerSign.getString("isRetailOffer")))
                                    && wingContextImpl != null && wingContextImpl.contextMap != null) {
                                wingContextImpl.contextMap.put("isLstOffer", true);
                            }

                            String visitorPicAuth = result.getString("visitorPicAuth");
                            String visitorPriceAuth = result.getString("visitorPriceAuth");

                            boolean isMemberSupply = result.getBooleanValue("isMemberSupply");

                            String ltPromotionPriceDisplay = result.getString("ltPromotionPriceDisplay");
                            String priceDisplay = result.getString("priceDisplay");

                            // The promotion price takes precedence whenever its key is present,
                            // even if the regular price is also set.
                            if (ltPromotionPriceDisplay != null) {
                                price = "￥" + ltPromotionPriceDisplay;
                            } else {
                                price = "￥" + priceDisplay;
                            }

                            JSONObject wirelessVideoInfo = result.getJSONObject("wirelessVideoInfo");
                            // The video state is reset for each result, so an icon from an earlier
                            // load does not survive a result without a usable video.
                            videoUrl = null;
                            needVideoIcon = false;
                            // The video is used only when its state is the string "6" and a
                            // non-empty "android" entry exists under videoUrl.
                            if (wirelessVideoInfo != null && "6".equals(wirelessVideoInfo.getString("state"))) {
                                JSONObject tmpVideoUrlObj = wirelessVideoInfo.getJSONObject("videoUrl");
                                if (tmpVideoUrlObj != null && tmpVideoUrlObj.containsKey("android")) {
                                    String tmpVideoUrl = tmpVideoUrlObj.getString("android");
                                    if (!TextUtils.isEmpty(tmpVideoUrl)) {
                                        videoUrl = tmpVideoUrl;
                                        needVideoIcon = true;
                                    }
                                }
                            }

                            // Hidden on the same grounds on which processImageData collapses it:
                            // a member supply, or a visitor auth value that is neither "auth" nor "open".
                            if (isMemberSupply || (!"auth".equals(visitorPriceAuth) && !"open".equals(visitorPriceAuth))
                                || (!"auth".equals(visitorPicAuth) && !"open".equals(visitorPicAuth))) {
                             
                                // The hide runs on a later turn of the main looper, after the
                                // current callback finishes.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        setVisibility(View.GONE);
                                    }
                                });
                            }

                            // It is called in both cases: processImageData repeats the auth check
                            // itself and either collapses the height or builds the image list.
                            processImageData(result, visitorPicAuth, visitorPriceAuth, isMemberSupply);
                        }
                        super.onPostExecute(result);
                    }

                }.executeOnExecutor(WingWebView.WEBVIEW_RENDER_EXECUTOR);// end AsyncTask

            }
        } else if (message instanceof HybridEventMessage) {
            final HybridEventMessage eventMessage = (HybridEventMessage)message;
            String eventName = eventMessage.getName();
            // The sku viewer is built on the UI thread through post. The consume count is raised
            // right away, before the viewer exists, to record that this view took the event.
            if ("showSkuImg".equals(eventName)) {
                final String dataStr = eventMessage.getData();
                this.post(new Runnable() {

                    @Override
                    public void run() {
                        showSkuImg(dataStr);
                    }
                });
                eventMessage.getConsumeCount().incrementAndGet();
            } else if ("_wingHideView".equals(eventName)) {
                // The match is a substring test of the event data against this component's URL,
                // and a hide or show is posted only when it would change the visibility.
                if (eventMessage.getData().contains(getHybridViewModel().getUrl()) && getVisibility() == View.VISIBLE) {
                    this.post(new Runnable() {

                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                        }
                    });
                }
            } else if ("_wingShowView".equals(eventName)) {
                if (eventMessage.getData().contains(getHybridViewModel().getUrl()) && getVisibility() != View.VISIBLE) {
                    this.post(new Runnable() {

                        @Override
                        public void run() {
                            setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    private void processImageData(JSONObject galleryData, String visitorPicAuth, String visitorPriceAuth,
                                  boolean isMemberSupply) {
        // Restricted content (a member supply, or either auth value other than "open" or "auth")
        // collapses the view to height 0 on the UI thread and shows no images.
        if ((!"open".equals(visitorPicAuth) && !"auth".equals(visitorPicAuth))
            || (!"open".equals(visitorPriceAuth) && !"auth".equals(visitorPriceAuth)) || isMemberSupply) {
            post(new Runnable() {

                @Override
                public void run() {
                    getLayoutParams().height = 0;
                    requestLayout();
                }
            });
        } else {
            JSONArray imageList = galleryData.getJSONArray("imageList");
            // An empty or missing image list leaves the current adapter and images in place.
            if (imageList == null || imageList.isEmpty()) {
                return;
            } else {
                List<String> orgImgList = new ArrayList<String>(imageList.size());
                for (int i = 0, size = imageList.size(); i < size; i++) {
                    Object object = imageList.get(i);
                    if (object instanceof JSONObject) {
                        String originalImageURI = ((JSONObject)object).getString("originalImageURI");
                        // Protocol-relative URLs receive a scheme: httpsHelper decides it when
                        // that bean exists, and otherwise "http:" is prefixed.
                        if (originalImageURI.startsWith("//")) {
                            HttpsHelper httpsHelper = BeanFactory.getBean("httpsHelper");
                            if (httpsHelper != null) {
                                originalImageURI = httpsHelper.fixSchema(originalImageURI);
                            } else {
                                originalImageURI = "http:" + originalImageURI;
                            }
                        }
                        // Items are inserted by their position in the JSON array, so the URL order
                        // follows the data order.
                        orgImgList.add(i, originalImageURI);
                    }
                }

                // List.equals compares element by element, so a reload with the same URLs in the
                // same order creates no new adapter.
                if (!orgImgList.equals(curOrgImgList)) {
                    if (curOrgImgList != null) {
                        curOrgImgList.clear();
                    }
                    curOrgImgList = orgImgList;

                    // The adapter and its click listener are created on the UI thread and both
                    // receive the list stored in curOrgImgList.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            vgAdapter = new VerticalGalleryViewAdapter();
                            vgAdapter.setImageDatas(curOrgImgList);
                            vgAdapter.setOnClickListener(new ListImageViewOnClickListener(curOrgImgList));
                            setAdapter(vgAdapter);
                        }
                    });
                }
            }
        }

    }

    @TargetApi(11)
    private void showSkuImg(String dataStr) {
        JSONObject showSkuImgObj = JSON.parseObject(dataStr);
        JSONArray imageArray = showSkuImgObj.getJSONArray("imageList");

        List<String> orgImgList = new ArrayList<String>(imageArray.size());
        for (Object imgStr : imageArray) {
            orgImgList.add(imgStr.toString());
        }

        int index = showSkuImgObj.getIntValue("index");

        final WingHybridViewControl wingHybridLayoutView = wingContextImpl.getWingHybridLayoutView();

        // removeLayerModel hands back the removed model, which is kept so that it can be added
        // back when the pager closes.
        final WingHybridLayerModel dialog1 = wingHybridLayoutView.removeLayerModel("dialog1");

        final ImageViewPager imgVVP = new ImageViewPager(wingContextImpl);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        wingHybridLayoutView.addView(imgVVP, layoutParams);

        imgVVP.setImageDatas(orgImgList);
        imgVVP.setCurrentItem(index, false);

        ObjectAnimator ani = ObjectAnimator.ofFloat(imgVVP, "alpha", 0f, 1f);
        ani.setDuration(300);
        ani.addListener(new AnimatorListenerAdapter() {

            @Override
            @SuppressLint("NewApi")
            public void onAnimationStart(Animator animation) {
                // Alpha is forced to 0 at the start and to 1 at the end, so the pager begins
                // hidden and always ends fully visible.
                imgVVP.setAlpha(0f);
            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(Animator animation) {
                imgVVP.setAlpha(1f);
            }
        });
        ani.start();

        imgVVP.setCloseHandler(new ImageViewPager.CloseHandler() {

            // Guards against a second close request starting another fade-out while the first one
            // is running.
            private volatile boolean hasTriggerClose = false;

            @Override
            public void doClose() {
                if (!hasTriggerClose) {
                    hasTriggerClose = true;
                    ObjectAnimator ani = ObjectAnimator.ofFloat(imgVVP, "alpha", 1f, 0f);
                    ani.setDuration(300);
                    ani.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once the fade-out ends, the pager frees its images and is removed.
                            // Focus goes back to the dialog1 view (its center area for a layer
                            // control, or the web view itself), and then the removed dialog1 model
                            // is added back.
                            if (wingHybridLayoutView != null) {
                                imgVVP.releaseMemory();
                                wingHybridLayoutView.removeView(imgVVP);


                                View dialog1View = wingHybridLayoutView.getLayer().get("dialog1");
                                if (dialog1View instanceof WingLayerViewControl) {
                                    WingLayerViewControl dialogControl = (WingLayerViewControl)dialog1View;
                                    if (dialogControl != null && dialogControl.getCenterArea() != null) {
                                        dialogControl.getCenterArea().requestFocus();
                                    }
                                } else if (dialog1View instanceof WingWebView) {
                                    dialog1View.requestFocus();
                                }

                                if (dialog1 != null) {
                                    wingHybridLayoutView.addLayerModel(dialog1);
                                }
                            }
                        }
                    });
                    ani.start();
                }
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public void trigger(String name, Object data) {
        if ("_wingPullToFullPage.status".equals(name) && data instanceof PullToFullPageEffectHandler.Status) {
            PullToFullPageEffectHandler.Status state = (PullToFullPageEffectHandler.Status)data;
            if (PullToFullPageEffectHandler.Status.NORMAL == state) {
                this.setSelection(0);
            } else if (PullToFullPageEffectHandler.Status.FULL_PAGE == state) {

            }
        }
        super.trigger(name, data);
    }

    @Override
    @TargetApi(11)
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int viewHeight = getHeight();
        if (viewHeight != wingContextImpl.getWingHybridLayoutView().getHeight()) {

            // Subtracting translationY from each y keeps the overlays on the same visible bottom
            // edge while the view is translated.
            float translationY = getTranslationY();

            Paint shadowPaint = new Paint();
            shadowPaint.setAntiAlias(false);
            shadowPaint.setStyle(Paint.Style.FILL);
            // The gradient runs from 0x1a000000 at the bottom edge to transparent 40 units above
            // it. With a height of 1080 px, ratio 1.5 and no translation, it covers y from 1020 to
            // 1080.
            shadowPaint.setShader(new LinearGradient(0, viewHeight - translationY, 0, viewHeight - 40 * ratio - translationY,
                    0x1a000000, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, viewHeight - 40 *ratio - translationY, getWidth(), viewHeight - translationY, shadowPaint);

            if (needVideoIcon) {
                // The icon center lies 73 units in from the left and up from the bottom; with
                // ratio 1.5 that is 109.5 px, with a radius of 63 px. dispatchTouchEvent uses the
                // same values for hit testing.
                float centerX = 73 * ratio;
                float centerY = viewHeight - 73 * ratio - translationY;

                Paint circlePaint = new Paint();
                circlePaint.setAntiAlias(true);
                circlePaint.setARGB(255, 255, 255, 255);
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(2*ratio);

                // A white ring is drawn first and a translucent black disc on top of it; the disc
                // uses alpha 77 while pressed and 51 otherwise, which gives the press feedback.
                canvas.drawCircle(centerX, centerY, 42 *ratio, circlePaint);

                if (isVideoIconPressed) {
                    circlePaint.setARGB(77, 0, 0, 0);
                } else {
                    circlePaint.setARGB(51, 0, 0, 0);
                }
                circlePaint.setStyle(Paint.Style.FILL);

                canvas.drawCircle(centerX, centerY, 42 *ratio, circlePaint);

                Paint videoPaint = new Paint();
                videoPaint.setAntiAlias(true);
                videoPaint.setARGB(255, 255, 255, 255);
                videoPaint.setStyle(Paint.Style.STROKE);
                videoPaint.setStrokeWidth(3*ratio);

                // The glyph is a rounded rectangle with three connected line segments beside it;
                // drawLines reads its array as four numbers per segment.
                RectF rectF = new RectF(52 *ratio, viewHeight - 89 *ratio - translationY, 87 * ratio, viewHeight - 59*ratio - translationY);
                canvas.drawRoundRect(rectF, 6*ratio, 6*ratio, videoPaint);

                canvas.drawLines(new float[] {87*ratio, viewHeight - 78*ratio - translationY, 98*ratio, viewHeight - 84* ratio- translationY, 98*ratio, viewHeight
                        - 84* ratio- translationY, 98 *ratio, viewHeight - 64*ratio - translationY, 98*ratio, viewHeight - 64*ratio
                        - translationY, 87*ratio, viewHeight - 69* ratio- translationY}, videoPaint);
            }
        } else {
            // In full-page mode the content scrolls, so scrollY is added to place the bar at the
            // visible bottom instead of at the bottom of the content.
            viewHeight += getScrollY();

            Paint bgPaint = new Paint();
            bgPaint.setAntiAlias(false);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(0x99000000);
            // A semi-transparent black bar 100 units tall fills the bottom of the visible area.
            canvas.drawRect(0, viewHeight - 100*ratio, getWidth(), viewHeight, bgPaint);

            float centerX = getWidth() / 2;
            // The arrow is centered horizontally, 75 units above the bottom, and its arms are w =
            // 12 units long.
            float centerY = viewHeight - 75*ratio;

            Paint linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setARGB(255, 255, 255, 255);
            linePaint.setStrokeWidth(2*ratio);

            Paint pointPaint = new Paint();
            pointPaint.setAntiAlias(true);
            pointPaint.setARGB(255, 255, 255, 255);
            pointPaint.setStrokeWidth(0);

            float w = 12*ratio;

            // While over-scrolled, the tip is at centerY + w, pointing down; otherwise the tip is
            // at centerY, pointing up. A 1-unit dot is drawn at each of the three vertices.
            if (isOverScroll) {
                canvas.drawLines(new float[] {centerX, centerY + w, centerX - w, centerY, centerX, centerY + w, centerX + w,
                        centerY}, linePaint);
                canvas.drawCircle(centerX, centerY + w, 1*ratio, pointPaint);
                canvas.drawCircle(centerX - w, centerY, 1*ratio, pointPaint);
                canvas.drawCircle(centerX + w, centerY, 1*ratio, pointPaint);
            } else {
                canvas.drawLines(new float[] {centerX, centerY, centerX - w, centerY + w, centerX, centerY, centerX + w,
                        centerY + w}, linePaint);
                canvas.drawCircle(centerX, centerY, 1*ratio, pointPaint);
                canvas.drawCircle(centerX - w, centerY + w, 1*ratio, pointPaint);
                canvas.drawCircle(centerX + w, centerY + w, 1*ratio, pointPaint);
            }

            Rect bounds = new Rect();
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(24*ratio);
            textPaint.setTextAlign(Paint.Align.CENTER);

            String s;
            // The hint text switches with isOverScroll, in step with the arrow direction.
            if (isOverScroll) {
                s = "继续上拉返回货品详情";
            } else {
                s = "返回货品详情";
            }
            textPaint.getTextBounds(s, 0, s.length(), bounds);
            // Subtracting bounds.top and half the text height places the vertical center of the
            // text at 37 units above the bottom, whatever the font metrics.
            canvas.drawText(s, getWidth() / 2, viewHeight - 37*ratio - bounds.top - bounds.height() / 2, textPaint);

            textPaint.setTextAlign(Paint.Align.LEFT);

            s = price;
            if (!TextUtils.isEmpty(s)) {
                // Prices of 8 characters or fewer are drawn at 30 units; longer ones keep the
                // 24-unit size set for the hint text.
                if(s.length() <= 8) {
                    textPaint.setTextSize(30*ratio); // short prices use a larger font
                }
                textPaint.getTextBounds(s, 0, s.length(), bounds);
                canvas.drawText(s, 20*ratio, viewHeight - 50*ratio - bounds.top - bounds.height() / 2, textPaint);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void getDrawingRect(Rect outRect) {
        ScrollView scrollViewParent = (ScrollView)getParent().getParent();
        int top = getTop();
        int bottom = getBottom();
        int scrollY = scrollViewParent.getScrollY();
        int scrollHeight = scrollViewParent.getHeight();

        outRect.left = 0;
        outRect.right = getWidth();

        if (top > scrollY && top < (scrollY + scrollHeight) && bottom > (scrollY + scrollHeight)) {
            outRect.top = 0;
            outRect.bottom = (scrollY + scrollHeight) - top;
        } else if (top < scrollY && bottom > scrollY && bottom < (scrollY + scrollHeight)) {
            outRect.top = scrollY - top;
            outRect.bottom = getHeight();
        } else if (getTranslationY() >= 1f || getTranslationY() <= -1f) {
            outRect.top = (int)getTranslationY();
            outRect.bottom = (int)(bottom - top + getTranslationY());
        } else {
            super.getDrawingRect(outRect);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Rect defaultRect = getDefaultRect();
        // At exactly the default-rect height, every touch is intercepted, so child image views
        // receive none of them.
        return getHeight() == defaultRect.height() ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    @TargetApi(11)
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        float translationY = getTranslationY();
        int action = ev.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            latestTouchY = y;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            latestTouchY = -1f;
            break;
        case MotionEvent.ACTION_MOVE:
            // A positive delta means the finger moved down; doing so at scroll position 0 ends the
            // over-scroll state.
            float deltaY = y - latestTouchY;
            latestTouchY = y;
            if (isOverScroll && deltaY > 0f && getScrollY() == 0) {
                isOverScroll = false;
            }
            break;
        }

        // This local context from Setting is used for posting messages and opening the video; the
        // layout-height checks below go through the field.
        final WingContextImpl wingContextImpl = Setting.getWingContext();

        if (this.getHeight() == this.wingContextImpl.getWingHybridLayoutView().getHeight()) {
            // In full-page mode, a release within 100 units of the bottom, or after scrolling more
            // than 100 units (150 px with ratio 1.5), scrolls back to the top and posts NORMAL.
            // The event is consumed, and it is consumed even when no context is available.
            if (action == MotionEvent.ACTION_UP && (this.getHeight() - y < 100 * ratio || getScrollY() > 100 * ratio)) {
                if (wingContextImpl != null) {
                    isOverScroll = false;
                    this.scrollTo(0, 0);
                    wingContextImpl.postEventBusMessage(new HybridEventMessage("_wingPullToFullPage.changeStatus", -1,
                            PullToFullPageEffectHandler.Status.NORMAL.toString(), null));
                }
                return true;
            }
        } else {
            boolean inVideoIconArea = false;
            boolean oldIsVideoIconPressed = isVideoIconPressed;
            if (needVideoIcon) {
                float centerX = 73 * ratio;
                float centerY = getHeight() - 73 *ratio - translationY;
                // The hit area is a square 84 units wide around the icon center, slightly larger
                // than the drawn circle.
                if (Math.abs(x - centerX) <= 42*ratio && Math.abs(y - centerY) <= 42*ratio) {
                    inVideoIconArea = true;
                }
                if (action == MotionEvent.ACTION_DOWN && inVideoIconArea) {
                    isVideoIconPressed = true;
                } else if (ev.getAction() == MotionEvent.ACTION_UP && isVideoIconPressed) {
                    isVideoIconPressed = false;
                    try {
                        UrlDisposeLogic.actionToUrl(
                                "http://video.example/index.html?videoUrl=" + URLEncoder.encode(videoUrl, "UTF-8"),
                                wingContextImpl, null);
                    } catch (UnsupportedEncodingException e) {
                       
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Sliding out of the icon clears the pressed state, and sliding back in sets
                    // it again.
                    isVideoIconPressed = inVideoIconArea;
                }
                // The view is redrawn only when the pressed state actually changed, which updates
                // the icon fill.
                if (oldIsVideoIconPressed != isVideoIconPressed) {
                    postInvalidate();
                }
            }

        }
        // Any other release over a non-empty image list asks for full-page mode; in full-page mode
        // a release that did not trigger a return posts FULL_PAGE again.
        if (ev.getAction() == MotionEvent.ACTION_UP && vgAdapter != null && vgAdapter.getImageDatas() != null
            && !vgAdapter.getImageDatas().isEmpty() && wingContextImpl != null) {
            wingContextImpl.postEventBusMessage(new HybridEventMessage("_wingPullToFullPage.changeStatus", -1,
                                                                       PullToFullPageEffectHandler.Status.FULL_PAGE.toString(), null));
        }

        return super.dispatchTouchEvent(ev);
    }

    @TargetApi(12)
    @Override
    public void onEventMainThread(HybridLifecycleMessage message) {
        // Messages with no layer id apply to every view; otherwise only messages for this view's
        // layer are handled and passed to super.
        if (message.getLayerId() == null || message.getLayerId().equals(getHybridViewModel().getLayerId())) {
            if (HybridLifecycleMessage.LifecycleType.onCreate.equals(message.getType())) {

            } else if (HybridLifecycleMessage.LifecycleType.onRestart.equals(message.getType())) {

            } else if (HybridLifecycleMessage.LifecycleType.onStart.equals(message.getType())) {

            } else if (HybridLifecycleMessage.LifecycleType.onResume.equals(message.getType())) {
                // On resume, the kept adapter is bound again and refreshed, so its images are
                // loaded again after onPause released them.
                if (vgAdapter != null) {
                    setAdapter(vgAdapter);
                    vgAdapter.notifyDataSetChanged();
                }
            } else if (HybridLifecycleMessage.LifecycleType.onPause.equals(message.getType())) {
                // 清理图片
                if (vgAdapter != null) {
                    // The empty adapter is bound before the cache is destroyed, so no visible
                    // image view still points at released resources.
                    setAdapter(emptyAdapter);
                    emptyAdapter.notifyDataSetChanged();
                    vgAdapter.destroyCacheResource();
                }
            } else if (HybridLifecycleMessage.LifecycleType.onStop.equals(message.getType())) {

            } else if (HybridLifecycleMessage.LifecycleType.onDestroy.equals(message.getType())) {
                // 释放列表中图片的占用的内存
                if (vgAdapter != null) {
                    vgAdapter.destroy();
                }
            }
            super.onEventMainThread(message);
        }
    }

    /**
     * Opens the full-screen pager from a tapped gallery image. A copy of the tapped bitmap slides
     * from the image's place to the screen center, and on close it slides back.
     */
    private class ListImageViewOnClickListener implements View.OnClickListener {

        /**
         * 上次图片点击的时间，用于限制点击间隔
         */
        private volatile long latestClickTime = 0;
        /**
         * Holds the list that was current when the adapter was built; its positions match curPos
         * of the tapped view.
         */
        private List<String> originalImgList;

        public ListImageViewOnClickListener(List<String> originalImgList) {
            this.originalImgList = originalImgList;
        }

        @Override
        @SuppressLint("NewApi")
        public void onClick(final View v) {
            long current = SystemClock.elapsedRealtime();
            // Taps less than 1000 ms after the last accepted one are ignored, e.g. a second tap
            // 400 ms later does nothing. Rejected taps do not update the time.
            if (current - latestClickTime < 1000) {
                return;
            }
            if (!(v instanceof VerticalGalleryViewAdapter.ImageListView)) {
                return;
            }

            latestClickTime = current;

            final VerticalGalleryViewAdapter.ImageListView clickedView = (VerticalGalleryViewAdapter.ImageListView)v;
            // A negative curPos has no image to open, and the tap is then ignored even though it
            // is counted for the debounce.
            if (clickedView.curPos >= 0) {
                final WingHybridViewControl wingHybridLayoutView = wingContextImpl.getWingHybridLayoutView();

                final ImageView animatorView = new ImageView(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                animatorView.setLayoutParams(layoutParams);
                animatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The drawable of the tapped view is cast to BitmapDrawable and its bitmap is
                // wrapped in a new drawable for the moving copy.
                animatorView
                    .setImageDrawable(new BitmapDrawable(getContext().getResources(),
                                                         ((BitmapDrawable)clickedView.getDrawable()).getBitmap()));

                wingHybridLayoutView.addView(animatorView);
                // Both the copy and the pager start one layout height down, off the bottom of the
                // screen, until the animation's start listener places them.
                animatorView.setTranslationY(wingHybridLayoutView.getHeight());

                final ImageViewPager imgVVP = new ImageViewPager(wingContextImpl);
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);

                wingHybridLayoutView.addView(imgVVP, layoutParams1);

                imgVVP.setTranslationY(wingHybridLayoutView.getHeight());
                imgVVP.setImageDatas(originalImgList);
                imgVVP.setCurrentItem(clickedView.curPos, false);

                ObjectAnimator ani01 = ObjectAnimator.ofFloat(animatorView, "alpha", 0f, 1f);
                ani01.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        clickedView.setVisibility(View.INVISIBLE);
                    }
                });
                ani01.setDuration(100);

                // The copy starts at the tapped image's top minus this view's y and ends
                // vertically centered: a 1920 px layout with a 1080 px image ends at 420.
                final float beginTranslationY = clickedView.getTop() - view.this.getY();
                final float endTranslationY = (wingHybridLayoutView.getHeight() - clickedView.getHeight()) / 2f;

                ObjectAnimator ani02 = ObjectAnimator.ofFloat(animatorView, "translationY", beginTranslationY,
                                                              endTranslationY);
                ani02.setDuration(300);

                ObjectAnimator ani03 = ObjectAnimator.ofFloat(imgVVP, "alpha", 0f, 1f);
                ani03.setDuration(100);

                AnimatorSet aniSet = new AnimatorSet();
                // The steps run in order: the copy fades in (100 ms, after which the tapped image
                // is hidden), then slides (300 ms), then the pager fades in (100 ms), for 500 ms
                // in total.
                aniSet.playSequentially(ani01, ani02, ani03);
                aniSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The start positions are applied here, at animation start, so the
                        // off-screen placement above holds only until then.
                        imgVVP.setAlpha(0f);
                        imgVVP.setTranslationY(0);
                        animatorView.setAlpha(0f);
                        animatorView.setTranslationY(beginTranslationY);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgVVP.setAlpha(1f);
                        // Focus moves to the pager only after it is fully shown.
                        imgVVP.requestFocus();
                    }
                });
                aniSet.start();

                imgVVP.setCloseHandler(new ImageViewPager.CloseHandler() {

                    // Prevents a second close request from starting another exit animation.
                    private volatile boolean hasTriggerClose = false;

                    @Override
                    public void doClose() {
                        if (!hasTriggerClose) {
                            hasTriggerClose = true;

                            ObjectAnimator ani01 = ObjectAnimator.ofFloat(animatorView, "alpha", 1f, 0f);
                            ani01.addListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // The tapped image is shown again as soon as the copy starts
                                    // fading, so the copy lands on a visible original.
                                    clickedView.setVisibility(View.VISIBLE);
                                }
                            });

                            ani01.setDuration(100);

                            ObjectAnimator ani02 = ObjectAnimator.ofFloat(animatorView, "translationY", endTranslationY,
                                                                          beginTranslationY);
                            ani02.setDuration(300);

                            ObjectAnimator ani03 = ObjectAnimator.ofFloat(imgVVP, "alpha", 1f, 0f);
                            ani03.setDuration(100);

                            ObjectAnimator ani04 = null;

                            // Each child is cast to AutoLoadPhotoView, and the one whose position
                            // matches the current item is zoomed back to scale 1 over 200 ms.
                            for (int i = 0; i < imgVVP.getChildCount(); i++) {
                                ImageViewPager.AutoLoadPhotoView photoView = (ImageViewPager.AutoLoadPhotoView)imgVVP.getChildAt(i);
                                if (photoView.getPos() == imgVVP.getCurrentItem()) {
                                    ani04 = ObjectAnimator.ofFloat(photoView, "scale", photoView.getScale(), 1f);
                                    ani04.setDuration(200);
                                }
                            }

                            AnimatorSet aniSet = new AnimatorSet();

                            // The exit reverses the opening: reset the zoom if a matching page was
                            // found, fade out the pager, slide the copy back, fade out the copy;
                            // this takes 700 ms, or 500 ms without the zoom step.
                            if (ani04 != null) {
                                aniSet.playSequentially(ani04, ani03, ani02, ani01);
                            } else {
                                aniSet.playSequentially(ani03, ani02, ani01);
                            }

                            aniSet.addListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    animatorView.setAlpha(1f);
                                    animatorView.setTranslationY(endTranslationY);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // At the end, the pager frees its images, both overlays are
                                    // removed, the copy's drawable is cleared, and focus returns
                                    // to the "default" layer's center area.
                                    if (wingHybridLayoutView != null) {
                                        imgVVP.releaseMemory();
                                        wingHybridLayoutView.removeView(imgVVP);
                                        wingHybridLayoutView.removeView(animatorView);
                                        animatorView.setImageDrawable(null);
                                        WingLayerViewControl wingLayerViewControl = (WingLayerViewControl)wingHybridLayoutView
                                            .getLayer().get("default");
                                        if (wingLayerViewControl != null && wingLayerViewControl.getCenterArea() != null) {
                                            wingLayerViewControl.getCenterArea().requestFocus();
                                        }
                                    }
                                }
                            });
                            aniSet.start();
                        }
                    }
                });

            }

        }

    }

}
