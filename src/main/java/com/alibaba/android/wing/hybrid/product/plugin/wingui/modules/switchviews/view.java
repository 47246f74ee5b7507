/*
 * Hosts up to ten web views, one per numbered group, stacked in one frame, and shows one at a
 * time. setHybridViewModel builds the model shared by every child and may open group 0 with a
 * default URL. A "switchviews.loadurl" event is parsed off the main thread; then, on the main
 * thread, that group's view is created or reused, loaded and brought to front, and event
 * registration and page tracking move from the old group to the new one. Touches go only to the
 * front group's view, and an onDestroy lifecycle message for this layer empties every slot.
 */
package com.alibaba.android.wing.hybrid.product.plugin.wingui.modules.switchviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class view extends FrameLayout implements WingHybridComponentInterface {
    private static final String TAG = "wingui.modules.switchviews.view";
    /**
     * One worker thread runs the tracking calls in the order they were submitted, so a page-leave
     * queued before a page-enter also runs before it, and the reflective calls stay off the main
     * thread.
     */
    private static final ExecutorService UT_THREAD_POOL = Executors.newSingleThreadExecutor();
    private static final Method UT_LOG_PAGE_ENTER;
    private static final Method UT_LOG_PAGE_LEAVE;

    static {
        // Looks up the tracking class's pageEnter and pageLeave methods by reflection; if the
        // class or either method is missing, both fields end up null and doPageUTLog does nothing.
        Method ut_log_pageEnter = null;
        Method ut_log_pageLeave = null;
        try {
            ClassLoader classLoader = view.class.getClassLoader();
            Class<?> utlogCls = classLoader.loadClass("com.alibaba.wireless.ut.UTLog");
            ut_log_pageEnter = utlogCls.getDeclaredMethod("pageEnter", Activity.class, String.class);
            ut_log_pageLeave = utlogCls.getDeclaredMethod("pageLeave", Activity.class, String.class);
        } catch (Throwable throwable) {
            if (WingConstants.isDebug) {
                WingLOG.e(TAG, "Can't find UTLog.pageButtonClick", throwable);
            }
            ut_log_pageEnter = null;
            ut_log_pageLeave = null;
        }
        UT_LOG_PAGE_ENTER = ut_log_pageEnter;
        UT_LOG_PAGE_LEAVE = ut_log_pageLeave;
    }

    private WingContextImpl mWingContext;
    private WingHybridViewComponentModel wingHybridViewComponent;
    private WingHybridViewComponentModel innerWingWebViewComponentModel;

    /**
     * Pre-filled with ten nulls so indexes 0 to 9 can be set directly. The list never grows or
     * shrinks, and a null entry means that group has no view yet.
     */
    private final List<WingWebView> wingWebViews = new CopyOnWriteArrayList<WingWebView>(new WingWebView[10]);
    /**
     * Index of the group whose view is in front and receives every touch; starts at 0, the slot
     * setHybridViewModel may fill.
     */
    private volatile int currentIdx = 0;
    /**
     * Tracking name of the front page, passed to the page-leave call when another group comes to
     * front; null until the first switch, and also null when the URL yields no name.
     */
    private volatile String currentPageName = null;

    /**
     * The constructor registers this view with the context through initView; onDetachedFromWindow
     * removes that registration.
     */
    public view(WingContextImpl mWingContext) {
        super(mWingContext.getActivity());
        this.mWingContext = mWingContext;
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the register in initView, so this view stops getting bus events once it leaves
        // the window.
        mWingContext.unregister(this);
    }

    private void initView() {
        mWingContext.register(this);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Builds a web view with fixed text zoom and font sizes, gives it the inner model, adds it
     * full-size as the topmost child and stores it in slot idx. idx must be 0 to 9, or set throws.
     */
    private WingWebView createWingWebView(int idx) {
        final WingWebView wingWebView = new WingWebView(mWingContext, 0);
        wingWebView.getSettings().setTextZoom(100);
        wingWebView.getSettings().setDefaultFixedFontSize(16);
        wingWebView.getSettings().setDefaultFontSize(16);
        wingWebView.setHybridViewModel(innerWingWebViewComponentModel);
        addView(wingWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // each group owns a fixed slot in the pre-sized list
        wingWebViews.set(idx, wingWebView);
        return wingWebView;
    }

    @Override
    public int getComponentId() {
        return 0;
    }

    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return this.wingHybridViewComponent;
    }

    @Override
    public void setHybridViewModel(WingHybridViewComponentModel viewComponentModel) {
        this.wingHybridViewComponent = viewComponentModel;
        // Every child web view gets this one model, with the outer model's area type but scroll
        // type. createWingWebView reads whatever this field holds when it runs.
        innerWingWebViewComponentModel = new WingHybridViewComponentModel();
        innerWingWebViewComponentModel.setAreaType(viewComponentModel.getAreaType());
        innerWingWebViewComponentModel.setType(WingHybridViewComponentModel.ComponentType.scroll);
        Map param = viewComponentModel.getParam();
        if (param != null) {
            String defaultURL = (String) param.get("url");
            if (!TextUtils.isEmpty(defaultURL)) {
                // The default page goes into group 0, which is already currentIdx, so it shows
                // without a switch and no page-enter is tracked for it.
                WingWebView wingWebView = createWingWebView(0);
                wingWebView.loadUrl(defaultURL);
            }
        }
    }

    @Override
    public void onEvent(HybridBaseMessage event) {

    }

    @Override
    public void onEventAsync(HybridAsyncMessage event) {

    }

    @Override
    public void onEventMainThread(HybridMainThreadMessage event) {

    }

    @Override
    public Rect getDefaultRect() {
        return null;
    }

    @Override
    public Rect getCurrentRect() {
        return null;
    }

    @Override
    public void trigger(final String eventName, Object data) {

    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes straight to the front view's core dispatcher and is reported handled,
        // even when the slot is empty, so children never get touches through normal dispatch.
        WingWebView wingWebView = wingWebViews.get(currentIdx);
        if (wingWebView != null) wingWebView.coreDispatchTouchEvent(ev);
        return true;
    }

    @Override
    public void onEventMainThread(HybridLifecycleMessage lifecycleMessage) {
        // A null layer id is taken as meant for every layer; otherwise only a message for this
        // component's layer is handled.
        if (lifecycleMessage.getLayerId() == null || lifecycleMessage.getLayerId().equals(wingHybridViewComponent.getLayerId())) {
            if (HybridLifecycleMessage.LifecycleType.onDestroy.equals(lifecycleMessage.getType())) {
                // Empties the slots but keeps all ten, so a later touch or load still finds its
                // slot by index.
                Collections.fill(wingWebViews, null);
                removeAllViews();
            }
        }
    }

    @Override
    public void onEventBackgroundThread(HybridBackgroundThreadMessage event) {
        // This runs on a background thread, so only parsing and checks happen here; all view work
        // is posted to the main looper below.
        if (event instanceof HybridEventMessage) {
            final HybridEventMessage hybridEventMessage = (HybridEventMessage) event;
            final String eventName = hybridEventMessage.getName();
            if ("switchviews.loadurl".equals(eventName)) {
                String dataStr = hybridEventMessage.getData();
                if (!TextUtils.isEmpty(dataStr)) {
                    JSONObject jsonData = JSON.parseObject(dataStr);
                    String url = null;
                    // Defaults are group 0 and no forced reload. refresh becomes true only when
                    // the key is present and its value is true.
                    int group = 0;
                    boolean refresh = false;
                    if (jsonData.containsKey("url")) {
                        url = jsonData.getString("url");
                    }
                    if (jsonData.containsKey("group")) {
                        group = jsonData.getInteger("group");
                    }
                    if (jsonData.containsKey("refresh") && jsonData.getBooleanValue("refresh")) {
                        refresh = true;
                    }
                    // Only a non-empty URL with a group from 0 to 9, matching the ten slots, goes
                    // ahead; anything else is dropped without notice.
                    if (!TextUtils.isEmpty(url) && group >= 0 && group <= 9) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        final int groupIdx = group;
                        final boolean refreshFlag = refresh;
                        final String targetUrl = url;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WingWebView frontWingWebView = wingWebViews.get(groupIdx);
                                if (frontWingWebView == null) {
                                    frontWingWebView = createWingWebView(groupIdx);
                                    // A new view of another group starts unregistered. It is
                                    // registered below only when this call switches to it; a new
                                    // view of the current group stays registered.
                                    if (currentIdx != groupIdx) {
                                        mWingContext.unregister(frontWingWebView);
                                    }
                                }
                                // Loads only on a forced refresh or when the URL differs from the
                                // view's last one, so repeating a group's current URL just
                                // switches to it without reloading.
                                if (refreshFlag || !frontWingWebView.getLastUrl().equals(targetUrl)) {
                                    frontWingWebView.loadUrl(targetUrl);
                                }
                                // Example: with group 0 in front, an event for group 2 with a new
                                // URL creates slot 2 and loads it. Slot 0 is told it is in the
                                // background, unregistered, and its page-leave logged. Slot 2 is
                                // brought front, told and registered, then currentIdx becomes 2
                                // and its page-enter is logged. An event for the front group only
                                // loads.
                                if (currentIdx != groupIdx) {
                                    WingWebView backgroundWingWebView = wingWebViews.get(currentIdx);
                                    Activity enterActivity = mWingContext.getActivity();
                                    if (backgroundWingWebView != null) {
                                        backgroundWingWebView.onEventBackgroundThread(new HybridEventMessage("switchviews.background", -1, null, null));
                                        mWingContext.unregister(backgroundWingWebView);
                                        // The leave call uses currentPageName before it is
                                        // replaced below, so it names the page being left.
                                        doPageUTLog(enterActivity, currentPageName, false);
                                    }
                                    bringChildToFront(frontWingWebView);
                                    // Before KitKat, bringChildToFront does not relayout or redraw
                                    // by itself, so both are requested here.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                        requestLayout();
                                        invalidate();
                                    }
                                    frontWingWebView.onEventBackgroundThread(new HybridEventMessage("switchviews.front", -1, null, null));
                                    mWingContext.register(frontWingWebView);
                                    currentIdx = groupIdx;
                                    currentPageName = url2PageName(targetUrl);
                                    doPageUTLog(enterActivity, currentPageName, true);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Queues a static pageEnter or pageLeave call, invoked with a null target, on the tracking
     * thread; does nothing when the methods were not found.
     */
    private static void doPageUTLog(final Activity activity, final String pageName, final boolean isEnter) {
        if (null != UT_LOG_PAGE_ENTER) {
            UT_THREAD_POOL.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isEnter) {
                            UT_LOG_PAGE_ENTER.invoke(null, activity, pageName);
                        } else {
                            UT_LOG_PAGE_LEAVE.invoke(null, activity, pageName);
                        }
                    } catch (Throwable throwable) {
                        // tracking failures are ignored
                    }
                }
            });
        }
    }

    private static String url2PageName(final String rawURL) {
        int start = rawURL.indexOf(":/") + 2;
        int end = rawURL.lastIndexOf(".htm");
        String retVal = null;
        // start > 1 holds only when ":/" was found, since a miss gives -1 + 2 = 1.
        if (end > start && start > 1) {
            boolean upperCaseFirstChar = false;
            char ch;
            final StringBuilder pageNameStr = new StringBuilder();
            for (int i = start; i < end; i++) {
                ch = rawURL.charAt(i);
                if (ch == '/' || ch == '.') {
                    upperCaseFirstChar = true;
                    continue;
                }
                if (upperCaseFirstChar) {
                    if (ch >= 'a' && ch <= 'z') {
                        pageNameStr.append((char) (ch - 32));
                    } else {
                        pageNameStr.append(ch);
                    }
                    upperCaseFirstChar = false;
                    continue;
                }
                pageNameStr.append(ch);
            }
            // Interned, so equal names share one string instance.
            retVal = pageNameStr.toString().intern();
        }
        return retVal;
    }

}
