/*
 * Hosts a hybrid page on the UC WebView core: it loads rendered product pages, connects native
 * code and page script through a JSBridge exposed as _wingNative, and reacts to lifecycle and
 * event-bus messages. The constructor runs init(), which installs the clients, the bridge and a
 * long-press image menu. setHybridViewModel must then be called, because it registers the view
 * with the context and most handlers read the component model it stores. Background-thread load
 * messages start a render task on a shared executor, and the task's result is loaded on the main
 * thread. Cross-component events go through processHybridEventMessage, which holds back events
 * whose names the page has not registered yet.
 */
package com.alibaba.android.wing.uibridge.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.hybrid.effect.impl.PageScrollEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridComponentCallbackMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridComponentEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridLayerMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridViewModelMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.jsbridge.JSBridge;
import com.alibaba.android.wing.jsbridge.JSBridgeImpl;
import com.alibaba.android.wing.jsbridge.JSBridgeImplEG17;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.PopupWindowController;
import com.alibaba.android.wing.uibridge.ui.WingHybridComponentFactory;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.ErrorHelper;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.phone.ImageTool;
import com.alibaba.fastjson.JSON;
import com.uc.webview.export.WebBackForwardList;
import com.uc.webview.export.WebHistoryItem;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("SetJavaScriptEnabled")
public class WingWebView extends BaseWebView implements WingHybridComponentInterface, PageScrollEffectHandler.PageScrollSupportComponent {

    private static final String                      TAG         = "WingWebView";
    /**
     * Name under which the bridge object is exposed to page script. The height-refresh script
     * calls window._wingNative.reflushContentHeight, so the script and this constant must use the
     * same name.
     */
    public static final String                       JS_NAME     = "_wingNative";
    /**
     * Shared by every instance: at most ten render tasks run at once across all WingWebViews, and
     * further tasks wait in the pool's queue.
     */
    public static final ExecutorService              WEBVIEW_RENDER_EXECUTOR = Executors.newFixedThreadPool(10);

    /**
     * Process-wide one-shot flag. The next instance to receive an onCreate lifecycle message
     * clears the web cache and resets the flag to false, even if clearing throws.
     */
    public static final AtomicBoolean NEED_CLEAR_CACHE     = new AtomicBoolean(false);


    /**
     * Set to true when a long press opens the image menu. While it is true, performClick swallows
     * clicks. It goes back to false when the save item is chosen or the menu is dismissed.
     */
    public AtomicBoolean hasFireLongClick = new AtomicBoolean(false); 
    /**
     * Backed by a ConcurrentHashMap because events are added and checked from background-thread
     * handlers. processHybridEventMessage dispatches to script only the names held here.
     */
    @SuppressLint("NewApi")
    public Set<String> registerEventNameSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());	// 根据webview注册event名称过滤客户端多次投递event
    /**
     * Queued entries are purged once their expire time has passed, but only when the next event is
     * processed.
     */
    public BlockingQueue<HybridEventMessage> waitingEventQueue = new LinkedBlockingQueue<>();	// 针对刚加载未注册event暂存等待

    /**
     * Base priority from the constructor. setHybridViewModel adds an area bonus and subtracts the
     * component index before registering with the context.
     */
    public int                                       priority       = 0;

    /**
     * When true, start/stop lifecycle messages and visibility changes switch continuous height
     * monitoring in the page on and off. When false, startReflushHeightFunction only triggers the
     * decaying reflush burst.
     */
    public volatile boolean                          needReflushHeight    = false;

    /**
     * Keyed by API name. addJsBridge replaces an entry that has the same name.
     */
    protected Map<String, JSNativeInterface>         jsBridges = new HashMap<String, JSNativeInterface>();
    private JSBridge                                 jsBridge;

    /**
     * Created on the first image long press and then reused for every later one. It is hidden on
     * pause.
     */
    private volatile PopupWindowController           mPopupController    = null; // 长按

    /**
     * Only index 0 is compared against the tag of the clicked menu view.
     */
    private String[]                                 mPopupMenuTags      = { "保存到相册" };         // 弹窗菜单(目前为长按图片的菜单)
    /**
     * onKeyDown turns volume keys into document events only when their codes are in this list.
     */
    private ArrayList<Integer>                       keyDownCodes        = new ArrayList<Integer>();
    private ArrayList<Integer>                       keyUpCodes          = new ArrayList<Integer>();
    /**
     * Event time of the last menu key-up. A menubutton event is sent to script only for a strictly
     * newer event time, so a repeated delivery with the same time fires once.
     */
    private long                                     lastMenuEventTime   = 0;
    /**
     * Image URL from the latest long-press hit test. The single menu controller reads it on every
     * save, so it always saves the most recent image.
     */
    private String                                   mImageUrl;

    /**
     * Guards client installation in init.
     */
    private volatile boolean                         isInject            = false;
    private WingHybridViewComponentModel             wingHybridViewComponent;
    /**
     * -1 means unassigned. init draws a process-unique id from WING_HYBRID_COMPONENT_UNIQUE_ID.
     * The id is matched against target sets of component messages and used to skip events this
     * view sent itself.
     */
    private int                                      componentId         = -1;

    /**
     * Captured on the first getDefaultRect call and fixed from then on, unlike getCurrentRect,
     * which reads live bounds.
     */
    private volatile Rect                            defaultRect         = null;

    /**
     * Most recent render or load task. The onDestroy lifecycle message cancels it when it is not
     * already cancelled.
     */
    private volatile AsyncTask<Void, Void, Render>    currentRenderTask   = null;

    private volatile long                            nextInvalidateTime  = -1;

    // 滑动渲染效果
    private PageScrollEffectHandler.OnOverPageScrollListener     onOverPageScrollListener = null;
    // 背景是否透明
    private boolean                                  isTransparent = false;

    /**
     * When set, coreOverScrollBy notifies it on every over-scroll, always falls back to default
     * scrolling, and never reaches the page-scroll listener.
     */
    private WingWebViewEffectHandler wingWebViewEffectHandler = null;


    /**
     * The priority is stored before init runs. The init start and end timestamps bracket init so
     * outside code can measure setup time.
     */
    public WingWebView(WingContextImpl context, int priority) {

        super(context);
        this.priority = priority;
        initStartTime = System.currentTimeMillis();
        init();
        initEndTime = System.currentTimeMillis();
    }

    /**
     * Receives every over-scroll call while installed. coreOverScrollBy ignores its boolean return
     * value.
     */
    public interface WingWebViewEffectHandler {
         boolean wingOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }


    public void setWingWebViewEffectHandler(WingWebViewEffectHandler handler) {
        wingWebViewEffectHandler = handler;
    }

    public WingWebViewEffectHandler getWingWebViewEffectHandler() {
        return wingWebViewEffectHandler;
    }


    @SuppressLint("NewApi")
    private void init() {
        WebSettings settings = getSettings();
        // Debug builds bypass the HTTP cache and the app cache, so every load fetches fresh
        // content.
        if (WingConstants.isDebug) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
        }

        // isInject is false at construction, so the constructor's call always installs both
        // clients. The flag stops a second installation if init ran again.
        if (!isInject()) {
            setWebViewClient(new WingWebViewClient(context, this));
            setWebChromeClient(new WingWebChromeClient(this));

            // 设置为true，避免多次set
            isInject = true;
        }
        // Keep the user from saving plain-text passwords
        if (Build.VERSION.SDK_INT <= 17) {
            settings.setSavePassword(false);
        }

        // Product files reach pages through wz:// and localfile://, so file pages (the error page) get no script
        // access to other files or origins
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }


        // Keeps the id fixed for the life of the instance even if init runs more than once.
        if (componentId == -1) {
            componentId = WING_HYBRID_COMPONENT_UNIQUE_ID.incrementAndGet();
        }
        // Core types 1 and 3 always get JSBridgeImpl. Any other core gets JSBridgeImplEG17 on API
        // 17 and above, and JSBridgeImpl below that. For example, core type 2 on API 21 gets
        // JSBridgeImplEG17, while core type 3 on API 21 gets JSBridgeImpl.
        if (getCoreType() != 1 && getCoreType() != 3) {
            if (Build.VERSION.SDK_INT >= 17) {
                jsBridge = new JSBridgeImplEG17(this);
            } else {
                jsBridge = new JSBridgeImpl(this);
            }
        }else {
            jsBridge = new JSBridgeImpl(this);
        }

        // coreDestroy removes the interface under this same name before destroying the bridge.
        addJavascriptInterface(jsBridge, JS_NAME);

        // Delete APIs that have security issues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeJavascriptInterface("searchBoxJavaBridge_");
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
        }

        /** 添加长按图片保存到相册功能 */
        getCoreView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press. A null hit result is consumed silently.
                // For edit-text, email, geo and phone targets the method returns false, so the
                // default long-press handling runs.
                WebView.HitTestResult result = getHitTestResult();
                if (result == null) {
                    return true;
                }
                WingLOG.d(TAG, "long click on webview, " + result.getExtra());
                // Only image hits, plain or inside a link, open the save menu. Once the view is
                // destroyed, the press is consumed without showing anything.
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    if (isDestroy) {
                        return true;
                    }
                    // Moves false to true; if the flag is already true, it stays true.
                    hasFireLongClick.compareAndSet(false, true);
                    mImageUrl = result.getExtra();
                    if (mPopupController == null) {
                        // The menu is built once, with the application context from Setting. The
                        // same controller and listeners then serve every later image press.
                        mPopupController = new PopupWindowController(Setting.getContext(), WingWebView.this, mPopupMenuTags, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Only a click on the first tag saves the image, clears the
                                // long-press flag and hides the menu. Clicks on other tags leave
                                // the menu open and the flag set.
                                if (mPopupMenuTags != null && mPopupMenuTags.length > 0 && mPopupMenuTags[0].equals(v.getTag())) {
                                    ImageTool.saveImageToDCIM(context, mImageUrl);
                                    hasFireLongClick.compareAndSet(true, false);
                                    mPopupController.hide();
                                }

                            }
                        }, new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                // 菜单消失时重置长按标记
                                hasFireLongClick.compareAndSet(true, false);
                            }

                        });
                    }
                    getWingContext().hideKeyboard();
                    mPopupController.show();
                } else if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE || result.getType() == WebView.HitTestResult.EMAIL_TYPE
                        || result.getType() == WebView.HitTestResult.GEO_TYPE || result.getType() == WebView.HitTestResult.PHONE_TYPE) {
                    return false;
                }
                return true;
            }

        });
    }

    /**
     * While the long-press menu is up, clicks are swallowed and reported as handled. Otherwise the
     * default click runs, but false is returned whatever the super call reports.
     */
    @Override
    public boolean performClick() {
        if(hasFireLongClick.get()){
            return true;
        }else {
            super.performClick();
            return false;
        }
    }

    /**
     * Number fields without the decimal flag get it added, so the keyboard offers a decimal point.
     * For example, inputType 0x2 (TYPE_CLASS_NUMBER) becomes 0x2002. The editor info is adjusted
     * after super fills it and before the IME reads it. A non-null connection is wrapped so editor
     * actions can reach the page's enter callback; a null connection stays null.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection conn = super.onCreateInputConnection(outAttrs);
        if ((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER
                && (outAttrs.inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != InputType.TYPE_NUMBER_FLAG_DECIMAL) {
            outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return conn != null ? new WingWebViewInputConnection(conn, this) : conn;
    }

    public Map<String, JSNativeInterface> getJsBridges() {
        return jsBridges;
    }

    public JSBridge getJsBridge() {
        return jsBridge;
    }

    /**
     * A later registration whose getAPIName matches an existing one replaces it.
     */
    public void addJsBridge(JSNativeInterface js) {
        jsBridges.put(js.getAPIName(), js);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the page has registered a back callback (id > 0), the back key-up is answered to
        // script with status true and consumed here. In that case onKeyUp's history navigation
        // never runs; back key-downs still pass through.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && getCallbackId() > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("status", true);
            JSNativeResult resultData = new JSNativeResult();
            resultData.setSuccess(true);
            resultData.data = map;
            jsBridge.callJS(getCallbackId(), resultData);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Three paths. With an effect handler installed, the handler is notified and then default
     * over-scroll runs. At an edge (moving down with scrollY == scrollRangeY, or moving up with
     * scrollY == 0) with a page-scroll listener, the listener gets +1 or -1 and default
     * over-scroll is skipped. Otherwise default over-scroll runs. Example: scrollRangeY 800,
     * scrollY 800, deltaY 12 gives onOverPageScroll(1) and returns true.
     */
    @Override
    public boolean coreOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                       int maxOverScrollY, boolean isTouchEvent) {
        boolean result;
        if (wingWebViewEffectHandler != null){
            wingWebViewEffectHandler.wingOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            result = super.coreOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        } else if ((deltaY > 0 && scrollY == scrollRangeY) || (deltaY < 0 && scrollY == 0)) {
            if (onOverPageScrollListener != null) {
                onOverPageScrollListener.onOverPageScroll(deltaY > 0 ? 1 : -1);
                result = true;
            } else {
                result = super.coreOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            }
        } else {
            result = super.coreOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;
        WingLOG.i(TAG, "keyCode=" + keyCode);
        // Volume keys are turned into document events only when listed in keyDownCodes. Any other
        // listed code falls back to default handling.
        if (keyDownCodes.contains(keyCode)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                WingLOG.d(TAG, "Down Key Hit");

                StringBuilder sb = new StringBuilder();
                sb.append("Wing.fireDocumentEvent('volumedownbutton');");
                jsBridge.runJavaScript(sb);
                b = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                WingLOG.d(TAG, "Up Key Hit");

                StringBuilder sb = new StringBuilder();
                sb.append("Wing.fireDocumentEvent('volumeupbutton');");
                jsBridge.runJavaScript(sb);
                b = true;
            } else {
                b = super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns false at the first history entry so the key goes on to the default handling.
            // Otherwise it consumes the key-down, and the matching key-up performs backHistory.
            if (startOfHistory()) {
                b = false;
            } else {
                b = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key hides the soft keyboard and opens the activity's options menu only when
            // a child has focus. Without a focused child the key goes to default handling.
            View childView = getFocusedChild();
            if (childView != null) {
                InputMethodManager imm = (InputMethodManager) Setting.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(childView.getWindowToken(), 0);
                Activity activity = context.getActivity();
                if (activity != null) {
                    activity.openOptionsMenu();
                }
                b = true;
            } else {
                b = super.onKeyDown(keyCode, event);
            }
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean b;
        // Back steps one page back when possible; otherwise it falls to default key-up handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backHistory()) {
                b = true;
            } else {
                b = super.onKeyUp(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (lastMenuEventTime < event.getEventTime()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Wing.fireDocumentEvent('menubutton');");
                jsBridge.runJavaScript(sb);
            }
            lastMenuEventTime = event.getEventTime();
            b = super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            StringBuilder sb = new StringBuilder();
            sb.append("Wing.fireDocumentEvent('searchbutton');");
            jsBridge.runJavaScript(sb);
            b = true;
         } else if (keyUpCodes.contains(keyCode)) {
            b = super.onKeyUp(keyCode, event);
        } else {
            b = super.onKeyUp(keyCode, event);
        }

        return b;
    }

    /**
     * Returns true only when a step back was actually taken.
     */
    public boolean backHistory() {

        if (super.canGoBack()) {
            super.goBack();
            return true;
        }
        return false;
    }

    /**
     * Compares the current URL with entry 0 of a copied back/forward list, so true means the view
     * is showing its first page. Example: list [a, b] with current page b returns false. An empty
     * list, where entry 0 is null, also returns false.
     */
    public boolean startOfHistory() {

        // 获得历史对象
        WebBackForwardList currentList = copyBackForwardList();
        // 获得索引为0的历史对象
        WebHistoryItem item = currentList.getItemAtIndex(0);
        if (item == null) {
            return false;
        }

        String backUrl = item.getUrl();
        String currentUrl = getUrl();

        WingLOG.d("WingWebView", "The current URL is: " + currentUrl);
        WingLOG.d("WingWebView", "The URL at item 0 is: " + backUrl);

        return currentUrl.equals(backUrl);
    }

    @Override
    public void coreDestroy() {
        // The bridge is removed and destroyed first, so no further script calls reach it. After
        // that the event name set and waiting queue are emptied and the clients are detached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeJavascriptInterface(JS_NAME);
            if(jsBridge != null) {
                jsBridge.destroy();
                jsBridge = null;
            }
        }

        registerEventNameSet.clear();
        waitingEventQueue.clear();
        setWebChromeClient(null);
        setWebViewClient(null);
        // The view is detached from its parent and its children, marked destroyed, and then the
        // core is destroyed. Anything thrown inside this block is caught here.
        try {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(this);
            }
            removeAllViews();
            isDestroy = true;
            super.coreDestroy();
        } catch (Exception e) {
        }
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: " + "WingWebView destroy");
        }
    }

    // 销毁回调
    public void handleDestroy() {

        // This debug log dereferences the component model, so in debug builds it needs
        // setHybridViewModel to have run. handlePause, handleResume and coreOnVisibilityChanged
        // have the same need.
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: " + "WingWebView handleDestroy [" + wingHybridViewComponent.getUrl() + "]");
        }
        destroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void handlePause() {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: " + "WingWebView handlePause [" + wingHybridViewComponent.getUrl() + "]");
        }

        // The pause event is skipped while the context is loading. The script checks that Wing is
        // defined and catches errors itself, so an unready page only logs to the console.
        if (!context.isLoading()) {
            String js = "try{if(typeof Wing !== 'undefined'){Wing.fireDocumentEvent('pause');}}catch(e){console.log('exception firing pause event from native:[' + e + ']');};";
            jsBridge.runJavaScript(new StringBuilder(js));
        }
        if (mPopupController != null) {
            mPopupController.hide();
        }
        onPause();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void handleResume() {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: " + "WingWebView handleResume [" + wingHybridViewComponent.getUrl() + "]");
        }

        // Resuming clears the context's preventNewPage flag before the resume event is fired to
        // the page.
        context.preventNewPage = false;

        if (!context.isLoading()) {
            String js = "try{if(typeof Wing !== 'undefined'){Wing.fireDocumentEvent('resume');}}catch(e){console.log('exception firing resume event from native:[' + e + ']');};";
            jsBridge.runJavaScript(new StringBuilder(js));
        }
        onResume();
    }

    public boolean isInject() {
        return isInject;
    }

    public void setInject(boolean isInject) {
        this.isInject = isInject;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A main-area view that gains focus becomes the context's current web view. Header, footer
        // and other areas never replace it.
        if (focused) {
            if (WingHybridLayoutAreaModel.AreaType.main.equals(wingHybridViewComponent.getAreaType())) {
                context.setWebView(this);
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return wingHybridViewComponent;
    }

    /**
     * The area bonus is 30 for header/top, 20 for footer/bottom and 10 otherwise. The registration
     * priority is base + bonus - index. Example: base 0 in the footer at index 2 registers at 18;
     * base 5 in the main area at index 0 registers at 15.
     */
    @Override
    public void setHybridViewModel(WingHybridViewComponentModel wingHybridViewComponent) {
        this.wingHybridViewComponent = wingHybridViewComponent;
        int priority = 10;
        WingHybridLayoutAreaModel.AreaType areaType = wingHybridViewComponent.getAreaType();
        if (WingHybridLayoutAreaModel.AreaType.header.equals(areaType) || WingHybridLayoutAreaModel.AreaType.top.equals(areaType)) {
            priority = 30;
        } else if (WingHybridLayoutAreaModel.AreaType.footer.equals(areaType) || WingHybridLayoutAreaModel.AreaType.bottom.equals(areaType)) {
            priority = 20;
        }

        context.register(this, this.priority + priority - wingHybridViewComponent.getIndex());
    }

    @Override
    public int getComponentId() {
        return componentId;
    }


    /**
     * A message with a null layer id goes to every view. Otherwise it reaches only views whose
     * model has the same layer id.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // 整个方法都是主线程排列调用，具体调用执行需要各自注解
    public void onEventMainThread(HybridLifecycleMessage msg) {
        if (msg.getLayerId() == null || msg.getLayerId().equals(wingHybridViewComponent.getLayerId())) {
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "PT: " + "WingWebView on HybridLifecycleMessage [" + msg.toString() + "] [" + wingHybridViewComponent.getUrl() + "]");
            }

            if (HybridLifecycleMessage.LifecycleType.onCreate.equals(msg.getType())) {
                // Clears the cache once per setting of the flag. The finally block resets the flag
                // even if clearCache throws, so a failure is not retried on every page.
                if (NEED_CLEAR_CACHE.get()) {
                    try {
                        clearCache(true);
                    } finally {
                        NEED_CLEAR_CACHE.set(false);
                    }
                }
            } else if (HybridLifecycleMessage.LifecycleType.onRestart.equals(msg.getType())) {

            } else if (HybridLifecycleMessage.LifecycleType.onStart.equals(msg.getType())) {
                // Continuous height monitoring follows onStart/onStop only in needReflushHeight
                // mode. The burst mode ends on its own.
                if (needReflushHeight) {
                    startReflushHeightFunction();
                }
            } else if (HybridLifecycleMessage.LifecycleType.onResume.equals(msg.getType())) {
                // 仅普通页面生命周期
                handleResume();
            } else if (HybridLifecycleMessage.LifecycleType.onPause.equals(msg.getType())) {
                // 仅普通页面生命周期
                handlePause();
            } else if (HybridLifecycleMessage.LifecycleType.onStop.equals(msg.getType())) {
                if (needReflushHeight) {
                    stopReflushHeightFunction();
                }
            } else if (HybridLifecycleMessage.LifecycleType.onDestroy.equals(msg.getType())) {
                // Unregistering first stops further bus messages. Cancelling the pending task
                // means AsyncTask skips its onPostExecute, so no load or error page hits a
                // destroyed view. The view is then detached before handleDestroy.
                context.unregister(this);

                if (currentRenderTask != null && !currentRenderTask.isCancelled()) {
                    currentRenderTask.cancel(true);
                }

                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeView(this);
                }

                // 生命周期放在最后回调
                handleDestroy();
            }
        }
    }

    /**
     * Component event and callback messages name their target ids, and a view acts only when its
     * componentId is in that set. Event params are serialized to JSON with fastjson; callback
     * params are passed to callJS unchanged.
     */
    @Override
    public void onEvent(HybridBaseMessage msg) {
        if (msg instanceof HybridComponentEventMessage) {
            HybridComponentEventMessage hybridEvent = (HybridComponentEventMessage) msg;

            @SuppressWarnings("unchecked")
            Set<Integer> componentIdIdSet = hybridEvent.getComponentIdIdSet();
            String eventName = hybridEvent.getEventName();
            Object param = hybridEvent.getParam();

            // 如果数据属于该内容的,处理
            if (componentIdIdSet.contains(componentId)) {
                jsBridge.fireEvent(eventName, JSON.toJSONString(param));
            }
        } else if (msg instanceof HybridComponentCallbackMessage) {
            HybridComponentCallbackMessage hybridEvent = (HybridComponentCallbackMessage) msg;

            @SuppressWarnings("unchecked")
            Set<Integer> componentIdIdSet = hybridEvent.getComponentIdIdSet();
            int targetCallbackId = hybridEvent.getCallbackId();
            Object param = hybridEvent.getParam();

            // 如果数据属于该内容的,处理
            if (componentIdIdSet.contains(componentId)) {
                jsBridge.callJS(targetCallbackId, param);
            }
        }
    }

    @Override
    public void onEventMainThread(HybridMainThreadMessage msg) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // 仅内容区onLoad数据在实体化组件时调用
    public void onEventBackgroundThread(HybridBackgroundThreadMessage msg) {
        // View-model messages are first checked with canBeProcessed against this view's model.
        // Load messages choose a render path, and layer messages pass on their wrapped event.
        if (msg instanceof HybridViewModelMessage) {
            HybridViewModelMessage hybridViewModelMessage = (HybridViewModelMessage) msg;
            if (hybridViewModelMessage.canBeProcessed(wingHybridViewComponent)) {
                if (hybridViewModelMessage instanceof HybridOnLoadMessage) {
                    final HybridOnLoadMessage loadMessage = (HybridOnLoadMessage) hybridViewModelMessage;
                    HybridViewModel model = loadMessage.getModel();

                    WingHybridLayoutAreaModel.AreaType modelAreaType = model.getAreaType();
                    Map<String, Object> messageData = loadMessage.getMessageData();
                    WingHybridLayoutAreaModel.AreaType areaType = wingHybridViewComponent.getAreaType();
                    String defaultURL = wingHybridViewComponent.getUrl();
                    Map tmpParam = wingHybridViewComponent.getParam();
                    // A layer id other than empty or "default" is added to the render params as
                    // _wingLayerId. A missing param map is replaced by a new one to hold it.
                    if (!TextUtils.isEmpty(model.getLayerId()) && !"default".equals(model.getLayerId())) {

                        if (tmpParam == null) {
                            tmpParam = new HashMap();
                        }
                        tmpParam.put("_wingLayerId", model.getLayerId());
                    }
                    final Map param = tmpParam;
                    WingHybridViewComponentModel.ComponentType componentType = wingHybridViewComponent.getType();

                    // Decision order. A non-main area without a URL does nothing. A model area
                    // type that is set and differs from this view's area does nothing. Header,
                    // footer or main: the main area in wap mode (component type wap, or "wap" in
                    // the message data) loads a URL directly; otherwise ThreeAreaRenderAsyncTask
                    // runs. Any other area type runs HybridRenderAsyncTask.
                    if (TextUtils.isEmpty(defaultURL) && !WingHybridLayoutAreaModel.AreaType.main.equals(areaType)) {
                    } else if (modelAreaType != null && !modelAreaType.equals(areaType)) {
                    } else if (WingHybridLayoutAreaModel.AreaType.header.equals(areaType) || WingHybridLayoutAreaModel.AreaType.footer.equals(areaType) || WingHybridLayoutAreaModel.AreaType.main.equals(areaType)) {
                        if (WingHybridLayoutAreaModel.AreaType.main.equals(areaType) && (WingHybridViewComponentModel.ComponentType.wap.equals(componentType) || (messageData != null && messageData.containsKey("wap")))) {
                            // The task does no background work. Its onPostExecute performs the
                            // load on the main thread after a pass through the render executor.
                            currentRenderTask = new AsyncTask<Void, Void, Render>() {

                                @Override
                                protected Render doInBackground(Void... params) {
                                    return null;
                                }

                                @SuppressWarnings("unchecked")
                                @Override
                                protected void onPostExecute(Render render) {
                                    dataEndTime = System.currentTimeMillis();
                                    Map additionalHttpHeaders = null;
                                    String wapURL = wingHybridViewComponent.getUrl();
                                    // A "wap" entry in the message data overrides the component
                                    // URL. An "additionalHttpHeaders" map, when present, selects
                                    // the header-carrying load. History is cleared right after the
                                    // load starts.
                                    Map<String, Object> messageData = loadMessage.getMessageData();
                                    if (messageData != null) {
                                        additionalHttpHeaders = (Map) messageData.get("additionalHttpHeaders");
                                        if (messageData.containsKey("wap")) {
                                            wapURL = (String) messageData.get("wap");
                                        }
                                    }

                                    if (additionalHttpHeaders == null) {
                                        loadUrl(wapURL);
                                    } else {
                                        loadUrl(wapURL, additionalHttpHeaders);
                                    }

                                    clearHistory();
                                }

                            };
                            currentRenderTask.executeOnExecutor(WEBVIEW_RENDER_EXECUTOR);
                        } else {
                            currentRenderTask = new ThreeAreaRenderAsyncTask(this, param, loadMessage);
                            currentRenderTask.executeOnExecutor(WEBVIEW_RENDER_EXECUTOR);
                        }
                    } else {
                        currentRenderTask = new HybridRenderAsyncTask(this, param, loadMessage);
                        currentRenderTask.executeOnExecutor(WEBVIEW_RENDER_EXECUTOR);
                    }

                } else if (hybridViewModelMessage instanceof HybridLayerMessage) {
                    HybridLayerMessage hybridLayerMessage = (HybridLayerMessage) hybridViewModelMessage;
                    processHybridEventMessage(hybridLayerMessage.getEventMessage());
                }
            }

        } else if (msg instanceof HybridEventMessage) {
            HybridEventMessage eventMessage = (HybridEventMessage) msg;
            // Events sent by this component are ignored, so a view never receives its own
            // broadcasts.
            if (eventMessage.getSourceId() != componentId) {
                processHybridEventMessage(eventMessage);
            }
        }
    }

    private void processHybridEventMessage(HybridEventMessage eventMessage){
        // 清理已过期的等待消息
        long curTime = System.currentTimeMillis();
        // Removes expired entries while iterating, which the LinkedBlockingQueue iterator supports
        // during concurrent offers. In debug builds, entries that were never consumed are logged.
        for (Iterator<HybridEventMessage> iterator = waitingEventQueue.iterator(); iterator.hasNext(); ) {
            HybridEventMessage hybridEventMessage = iterator.next();
            if (curTime >= hybridEventMessage.getExpireTime().get()) {
                iterator.remove();
                if (hybridEventMessage.getConsumeCount().intValue() == 0 && WingConstants.isDebug) {
                    WingLOG.e(TAG, hybridEventMessage.toString() + " not be consumed in 10s!");
                }
            }
        }

        // 对显示隐藏消息做兜底处理，保证event可以分发到位
        String eventName = eventMessage.getName();
        // Show and hide are handled here whether or not the page has registered the name. A view
        // reacts when the event data contains its URL as a substring and its visibility would
        // actually change. Example: data "...detail/a.html..." matches URL "detail/a.html". The
        // change is posted because this runs off the main thread.
        if ("_wingHideView".equals(eventName)) {
            if (eventMessage.getData().contains(getHybridViewModel().getUrl()) && getVisibility() == View.VISIBLE) {//url中包含数据data内容
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        } else if ("_wingShowView".equals(eventName)) {
            if (eventMessage.getData().contains(getHybridViewModel().getUrl()) && getVisibility() != View.VISIBLE) {//url中包含数据data内容
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Names starting with _WHCB_ are one-shot callback events. Without a callback they are
        // dispatched once and then unregistered; with a callback string the full name goes to
        // invokeRequestHandler. Unregistered callback events are dropped, while unregistered
        // ordinary events wait in the queue.
        boolean isCallbackEvent = eventName.startsWith("_WHCB_");
        if (registerEventNameSet.contains(eventName)) {
            if (TextUtils.isEmpty(eventMessage.getCallback())) {//不需要回调的情况
                if (isCallbackEvent) {
                    // 回调事件只处理一次，去掉注册并还原冒号后的事件名
                    registerEventNameSet.remove(eventName);
                    // Example: "_WHCB_12:done" is dispatched as "done". A name without a colon
                    // gives indexOf -1 and substring(0), so the full name is dispatched.
                    eventName = eventName.substring(eventName.indexOf(':') + 1);
                }
                jsBridge.invokeOnHandler(eventName, eventMessage.getData());
            } else {//需要响应回调的情况
                jsBridge.invokeRequestHandler(eventName, eventMessage.getData(), eventMessage.getCallback());
            }
            if (!isCallbackEvent) {//回调消息不记录消费次数
                // Only ordinary events count consumption. The purge step logs those that expire
                // with a count of 0.
                eventMessage.getConsumeCount().incrementAndGet();
            }
        } else if (!isCallbackEvent) {
            waitingEventQueue.offer(eventMessage);
        }
    }

    @Override
    public void onEventAsync(HybridAsyncMessage msg) {

    }

    @Override
    public Rect getDefaultRect() {
        // Before the first layout, getLeft and the other bounds return 0, so a call made that
        // early fixes the default rect at (0, 0, 0, 0).
        if (defaultRect == null) {
            defaultRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        }
        return defaultRect;
    }

    @Override
    public Rect getCurrentRect() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public void trigger(String name, Object data) {
        // A null data value is sent as an empty string; anything else is sent as its toString().
        jsBridge.invokeOnHandler(name, data == null ? "" : data.toString());
    }

    @Override
    public void coreOnVisibilityChanged(View changedView, int visibility) {
        if (WingConstants.isDebug) {
            WingLOG.e(TAG, "[" + wingHybridViewComponent.getUrl() + "] onVisibilityChanged to " + visibility + "!");
        }
        // Monitoring is stopped before super when the view is hidden, and started after super when
        // it becomes visible. Outside needReflushHeight mode, the start call triggers one reflush
        // burst instead.
        if (visibility != VISIBLE) {
            stopReflushHeightFunction();
        }
        super.coreOnVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startReflushHeightFunction();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {

        super.onSizeChanged(w, h, ow, oh);

        // Every size change notifies the page's onOrderPosChanged handler with empty data.
        trigger("onOrderPosChanged", "");
    }

    /**
     * Installs window._wingReflushWebViewHeight only if it is not already an object, triggers one
     * reflush burst, and hides body overflow. The start and stop methods below only act on this
     * object once it exists in the page.
     */
    public void defineReflushHeightFunction() {
        StringBuilder sb = new StringBuilder();
        sb.append("if(typeof window._wingReflushWebViewHeight!==\"object\"){");
        sb.append("window._wingReflushWebViewHeight={");
        sb.append("canMonitor:false,");
        sb.append("reflushLoopCount:0,");
        // Monitor mode sets canMonitor and runs process every 100 ms until stopMonitor clears it.
        // Calling startMonitor again while it runs does not start a second loop.
        sb.append("startMonitor:function(){if(this.canMonitor===false){this.canMonitor=true;this.loop()}},");
        sb.append("stopMonitor:function(){this.canMonitor=false},");
        sb.append("loop:function(){");
        sb.append("if(this.canMonitor===false){");
        sb.append("return");
        sb.append("}");
        sb.append("this.process();");
        sb.append("var self=this;");
        sb.append("setTimeout(function(){self.loop()},100)");
        sb.append("},");
        sb.append("reflush:function(){");
        sb.append("if(this.canMonitor){");
        sb.append("return");
        sb.append("}");
        sb.append("var self=this;");
        // A burst is ignored while monitoring. If no burst is running, reflush starts one with a
        // count of 40. A running burst is only refilled to 40, so there is never a second timer
        // chain.
        sb.append("if(self.reflushLoopCount===0){");
        sb.append("self.reflushLoopCount=40;");
        sb.append("self.reflushLoop()");
        sb.append("}else if(self.reflushLoopCount<40){");
        sb.append("self.reflushLoopCount=40");
        sb.append("}");
        sb.append("},");
        sb.append("reflushLoop:function(){");
        sb.append("var self=this;");
        sb.append("if(self.canMonitor){");
        sb.append("self.reflushLoopCount=0;");
        sb.append("return");
        sb.append("}");
        // Wait times fall as the count runs down: counts 40-31 wait 50 ms, 30-21 wait 100 ms,
        // 20-11 wait 500 ms, and 10-1 wait 1000 ms. At 0 the burst stops, about 16.5 s after it
        // began (500 + 1000 + 5000 + 10000 ms). Starting monitoring resets the count to 0 and ends
        // the burst.
        sb.append("var waitTime=0;");
        sb.append("if(self.reflushLoopCount>30){");
        sb.append("waitTime=50");
        sb.append("}else if(self.reflushLoopCount>20){");
        sb.append("waitTime=100");
        sb.append("}else if(self.reflushLoopCount>10){");
        sb.append("waitTime=500");
        sb.append("}else if(self.reflushLoopCount>0){");
        sb.append("waitTime=1e3");
        sb.append("}else{");
        sb.append("return");
        sb.append("}");
        sb.append("setTimeout(function(){self.process();self.reflushLoop()},waitTime);");
        sb.append("self.reflushLoopCount--");
        sb.append("},");
        sb.append("process:function(){");
        // The height is reported only when the document height differs from the window height by
        // more than 1 px. Example: document 812.6 against window 640 reports 813. Errors from the
        // native call are swallowed in the page.
        sb.append("if(document.documentElement){");
        sb.append("var documentHeight=document.documentElement.getBoundingClientRect().height;");
        sb.append("if(Math.abs(documentHeight-window.innerHeight)>1){");
        sb.append("try{");
        sb.append("window._wingNative.reflushContentHeight(Math.round(documentHeight))");
        sb.append("}catch(e){");
        sb.append("}");
        sb.append("}");
        sb.append("}");
        sb.append("}");
        sb.append("};");
        sb.append("window._wingReflushWebViewHeight.reflush();");
        // Hides the page's own scrollbars; the reported height is meant to let the native view
        // size itself to the content.
        sb.append("if(document.body){");
        sb.append("document.body.style.overflow=\"hidden\"");
        sb.append("}");
        sb.append("}");
        jsBridge.runJavaScript(sb);
    }

    /**
     * Both scripts do nothing until defineReflushHeightFunction has installed the helper object in
     * the current page.
     */
    public void startReflushHeightFunction() {
        StringBuilder sb;
        if (needReflushHeight) {
            sb = new StringBuilder();
            sb.append("if(typeof window._wingReflushWebViewHeight===\"object\"){");
            sb.append("window._wingReflushWebViewHeight.startMonitor()");
            sb.append("}");
        } else {
            sb = new StringBuilder();
            sb.append("if(typeof window._wingReflushWebViewHeight===\"object\"){");
            sb.append("window._wingReflushWebViewHeight.reflush()");
            sb.append("}");
        }
        jsBridge.runJavaScript(sb);
    }

    public void stopReflushHeightFunction() {
        // Only monitor mode needs an explicit stop, because bursts end on their own.
        if (needReflushHeight) {
            StringBuilder sb = new StringBuilder();
            sb.append("if(typeof window._wingReflushWebViewHeight===\"object\"){");
            sb.append("window._wingReflushWebViewHeight.stopMonitor()");
            sb.append("}");
            jsBridge.runJavaScript(sb);
        }
    }

    @Override
    public void setOnOverPageScrollListener(PageScrollEffectHandler.OnOverPageScrollListener onOverPageScrollListener) {
        // While a WingWebViewEffectHandler is installed, this listener is never reached.
        this.onOverPageScrollListener = onOverPageScrollListener;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        super.onRestoreInstanceState(super.onSaveInstanceState());
    }

    @Override
    public void setBackgroundColor(int color) {
        // The unsigned shift isolates the alpha byte as 0-255. Example: 0x80FFFFFF gives 128 and
        // marks the view transparent, while 0xFFFFFFFF gives 255 and leaves the flag unchanged.
        // Nothing shown sets the flag back to false.
        int colorChannel = color >>> 24;
        if (colorChannel < 255) {
            isTransparent = true;
        }
        super.setBackgroundColor(color);
    }

    @Override
    public boolean isTransparent() {
        return isTransparent;
    }


    /**
     * Wraps the core's input connection as immutable (the second argument is false) so editor
     * actions can be sent to the page's enter callback.
     */
    private class WingWebViewInputConnection extends InputConnectionWrapper {
        private BaseWebView webView;

        public WingWebViewInputConnection(InputConnection wrapped, BaseWebView current) {

            super(wrapped, false);
            webView = current;
        }

        @Override
        public boolean performEditorAction(final int actionCode) {
            boolean b;
            // Go, done, search and send actions are sent to the page's enter callback when one is
            // registered (id not 0). In that case the keyboard is hidden and false is returned.
            // Other actions, or no registered callback, use default handling.
            if (actionCode == EditorInfo.IME_ACTION_GO || actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH ||
                    actionCode == EditorInfo.IME_ACTION_SEND) {
                if (webView.getEnterCallbackID() != 0) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("code", webView.getEnterCode());
                    JSNativeResult resultData = new JSNativeResult();
                    resultData.setSuccess(true);
                    resultData.data = map;
                    jsBridge.callJS(webView.getEnterCallbackID(), resultData);
                    InputMethodManager imm = (InputMethodManager) webView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                    b = false;
                } else {
                    b = super.performEditorAction(actionCode);
                }
            } else {
                b = super.performEditorAction(actionCode);
            }

            return b;
        }
    }

    private final class HybridRenderAsyncTask extends AsyncTask<Void, Void, Render> {

        private final WingWebView webView;
        private final Map                param;
        private final HybridOnLoadMessage loadMessage;


        private HybridRenderAsyncTask(WingWebView webView, Map param, HybridOnLoadMessage loadMessage) {
            this.webView = webView;
            this.param = param;
            this.loadMessage = loadMessage;
        }

        @Override
        protected Render doInBackground(Void... params) {
            Render render = null;
            try {
                dataStartTime = SystemClock.elapsedRealtime();
                ProductURL productURL = loadMessage.getProductURL();

                Map<String, Object> messageData = loadMessage.getMessageData();

                String productName = wingHybridViewComponent.getProductName();
                String defaultURL = wingHybridViewComponent.getUrl();
                String ds = wingHybridViewComponent.getDs();

                String url = UriUtils.convertUrlConfigToReal(productName, defaultURL);

                ProductURL purl = Router.parse(productURL.mergeURL(url));
                if (purl != null) {
                    productName = purl.getProduct().name;

                    render = new Render(context);
                    boolean result = false;
                    CacheItem indexHtml = BeanFactory.wingCache.get("wz://" + productName + "/index.html");
                    if (indexHtml != null) {
                        result = render.render(purl, ds, messageData == null ? null : (String) messageData.get("formData"), indexHtml, param);

                        if (WingConstants.isDebug) {
                            WingLOG.d(TAG, "PT: Finish render [" + defaultURL + "]");
                        }
                    }
                    if (result) {
                        return render;
                    }
                }
            } finally {
                // dataEndTime is recorded even when rendering throws or returns early.
                dataEndTime = System.currentTimeMillis();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Render render) {

            // The "__Remote__" marker means the result file path is loaded directly. Any other
            // HTML is passed along with the path. The length check before equals is only a cheap
            // pre-test.
            if (render != null && !TextUtils.isEmpty(render.getResultHTML())) {
                String resultHTML = render.getResultHTML();

                if (resultHTML.length() == "__Remote__".length() && "__Remote__".equals(resultHTML)) {
                    webView.loadUrl(render.getResultFilePath());
                } else {
                    webView.loadUrl(render.getResultFilePath(), resultHTML);
                }
                clearHistory();
            } else {
                // Empty results show the error page only while the context is alive. The
                // errorHelper bean's 404 handler is used when one is registered; otherwise a short
                // toast is shown.
                if (!context.isDestroyed) {
                    ErrorHelper errorHelper = BeanFactory.getBean("errorHelper");
                    if (errorHelper == null) {
                        Toast.makeText(context.getActivity(), "哎呀,出问题啦!请稍候再访问!", Toast.LENGTH_SHORT).show();
                    } else {
                        errorHelper.handler404(context.getActivity(), "errorCode=404&description=页面不存在");
                    }
                }
            }
        }
    }

    /**
     * Renders a header, footer or main-area component. The URL is re-resolved only when the
     * component has one and the model gives no matching area type. Absolute http(s) URLs are used
     * as they are; other URLs are resolved through UriUtils. When the URL is not re-resolved, the
     * message's product URL and the component's product name are used unchanged.
     */
    private final class ThreeAreaRenderAsyncTask extends AsyncTask<Void, Void, Render> {

        private final WingWebView webView;
        private final Map                param;
        private final HybridOnLoadMessage loadMessage;


        private ThreeAreaRenderAsyncTask(WingWebView webView, Map param, HybridOnLoadMessage loadMessage) {
            this.webView = webView;
            this.param = param;
            this.loadMessage = loadMessage;
        }

        @Override
        protected Render doInBackground(Void... params) {
            Render render = null;
            try {
                dataStartTime = SystemClock.elapsedRealtime();
                ProductURL productURL = loadMessage.getProductURL();

                Map<String, Object> messageData = loadMessage.getMessageData();

                HybridViewModel model = loadMessage.getModel();

                WingHybridLayoutAreaModel.AreaType modelAreaType = model.getAreaType();
                WingHybridLayoutAreaModel.AreaType areaType = wingHybridViewComponent.getAreaType();

                String productName = wingHybridViewComponent.getProductName();
                String defaultURL = wingHybridViewComponent.getUrl();

                if (!TextUtils.isEmpty(defaultURL) && (modelAreaType == null || !modelAreaType.equals(areaType))) {
                    String url;
                    if (defaultURL.startsWith("http://") || defaultURL.startsWith("https://")) {
                        url = defaultURL;
                    } else {
                        url = UriUtils.convertUrlConfigToReal(productName, defaultURL);
                    }

                    if (WingConstants.isDebug) {
                        WingLOG.d(TAG, "PT: Start render [" + defaultURL + "]");
                    }

                    productURL = Router.parse(productURL.mergeURL(url));
                    // An unparseable URL ends the task with null, so onPostExecute shows the error
                    // page.
                    if(productURL == null) {
                        return null;
                    }
                    productName = productURL.getProduct().name;
                }

                    render = new Render(context);
                    boolean result = false;
                CacheItem indexHtml = BeanFactory.wingCache.get("wz://" + productName + "/index.html");
                    if (indexHtml != null) {
                        String ds = messageData == null ? null : (String) messageData.get("formData");
                        // The derived ds key is kept only when the product's dsConfigCache holds
                        // an entry for it; otherwise null is passed to render.
                        String dsConfig = WingHybridComponentFactory.generateDsString(productURL);
                        if(productURL.getProduct().dsConfigCache.get(dsConfig)==null){
                            dsConfig = null;
                        }
                        result = render.render(productURL, dsConfig, ds, indexHtml, param);

                        if (WingLOG.isLoggable(Log.DEBUG)) {
                            WingLOG.d(TAG, "PT: Finish render [" + defaultURL + "]");
                        }
                    }
                    if (result) {
                        return render;
                    }
            } finally {
                dataEndTime = System.currentTimeMillis();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Render render) {

            // Follows the same load and error rules as HybridRenderAsyncTask.onPostExecute.
            if (render != null && !TextUtils.isEmpty(render.getResultHTML())) {
                String resultHTML = render.getResultHTML();

                if (resultHTML.length() == "__Remote__".length() && "__Remote__".equals(resultHTML)) {
                    webView.loadUrl(render.getResultFilePath());
                } else {
                    webView.loadUrl(render.getResultFilePath(), resultHTML);
                }
                clearHistory();
            } else {
                if (!context.isDestroyed) {
                    ErrorHelper errorHelper = BeanFactory.getBean("errorHelper");
                    if (errorHelper == null) {
                        Toast.makeText(context.getActivity(), "哎呀,出问题啦!请稍候再访问!", Toast.LENGTH_SHORT).show();
                    } else {
                        errorHelper.handler404(context.getActivity(), "errorCode=404&description=页面不存在");
                    }
                }
            }
        }
    }


    /**
     * Timing marks read by outside code. The init marks are set in the constructor. The data marks
     * are set by the render tasks; the wap load path sets only dataEndTime.
     */
    public long initStartTime = 0;
    public long initEndTime = 0;
    public long dataStartTime = 0;
    public long dataEndTime = 0;

}
