/*
 * Binds one Android activity to the Wing hybrid container. It builds a WingHybridViewControl
 * inside a caller-supplied root view, resolves URLs through Router into either product pages
 * (handed to Render through an onLoad event) or plain web loads, and forwards activity lifecycle
 * calls as HybridLifecycleMessage posts on a per-instance event bus. Navigation, error and
 * image-save requests arrive on a main-looper Handler and become activity starts, finishes or new
 * loads. A static bus shared by all instances and a static per-base-URL counter let pages close
 * older duplicates. The expected order is construction, optionally setActivity, then init,
 * onCreate and the other lifecycle calls, ending with onDestroy, which releases the counter, the
 * thread pool and the global registration.
 */
package com.alibaba.android.wing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.core.WingContext;
import com.alibaba.android.wing.hybrid.eventbus.EventBus;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridRemoveDuplicateActivityEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.product.AccessService;
import com.alibaba.android.wing.product.JavascriptRender;
import com.alibaba.android.wing.product.ProductPullService;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.UIBridge;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.IntentUtil;
import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.ErrorHelper;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.apibridge.ProductDownloadHelper;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.android.wing.util.log.MonitorUtil;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.phone.ImageTool;
import com.uc.webview.export.WebView;
import com.uc.webview.export.extension.UCSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The impl of wing context
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WingContextImpl implements Handler.Callback, WingContext {

    /**
     * onActivityResult compares requestCode against this value. On a match it clears
     * LoginHelper.doingLogin, then either reloads the stored URL (if login succeeded) or leaves
     * the page.
     */
    public static final int LOGIN_REQUEST_CODE = 200;

    // 拉取所有群岛的间隔时间 (毫秒)
    private static final long PULL_ALL_INTERVAL_TIME = 60 * 10 * 1000;

    // 拉取所有群岛的间隔时间(测试模式下, 为了方便测试, 改为1分钟)
    private static final long PULL_ALL_INTERVAL_TIME_DEBUG = 60 * 1000;

    // 上次拉取所有群岛的时间, 默认为 -1, 表示没有调用过 pullAll 了
    private static final AtomicLong lastPullAllTime = new AtomicLong(-1);

    // 全局的事件总线
    private static final EventBus GLOBAL_EVENT_BUS = new EventBus();

    // 当前所有存活的 URL 数量
    private static final Map<String, AtomicInteger> WING_EXISTS_URL_COUNT = new ConcurrentHashMap<String, AtomicInteger>();

    public static String TAG = "WingContextImpl";

    public final AtomicBoolean NEED_FIRE_BACK = new AtomicBoolean(false);

    // 线程池
    private final ExecutorService threadPool = Executors.newFixedThreadPool(2);

    // activity 所在的事件总线
    private final EventBus CONTEXT_EVENT_BUS = new EventBus();

    // 当 resume 的时候是否触发更新
    public volatile boolean needFlushOnResume = false;

    // 打开新页面后就关闭自己
    public volatile boolean closeAfterNewPage = false;

    // 是否禁止打开新页面
    public volatile boolean preventNewPage = false;

    // 判断键盘是不是打开
    public volatile boolean isKeyboardOpen = false;

    // 页面是否已销毁
    public volatile boolean isDestroyed;

    public volatile boolean hasWapContent = false;

    // 当前的URL是否是原生渲染
    public volatile boolean isNative = false;

    // 当前的URL是否支持远程调用
    public volatile boolean isRemote = false;

    // 标记开始加载时间
    public volatile long beginLoadingTime = 0;

    /**
     * Set by loadURL whenever the URL resolves to a product. handleMessage reads its name to
     * decide whether to finish the current page, and doActivityOnBack appends its title to the
     * exit toast.
     */
    public volatile Product curProduct;

    /**
     * Only changed in loadURL's needFlushLayout branch. Its base URL is the key this instance
     * holds in WING_EXISTS_URL_COUNT, and onDestroy decrements that entry. It is also compared by
     * identity in onEventBackgroundThread so the sender of a close message never closes itself.
     */
    public volatile ProductURL curProductURL;
    // 记录键盘隐藏的时间
    public volatile long keyboardHideTime = 0;
    // 当前的 activity 所在组
    protected int activityGroup = 0;
    // 上次按返回键的时间
    private long lastBackKeyTime = 0;
    // 用于存放额外的 UserAgent
    private String extUserAgent = null;

    // 返回事件监听
    private WingContext.OnBackListener onBackListener = null;

    // 当前有效的 activity
    private Activity activity = null;

    // Context map
    public ConcurrentMap<String, Object> contextMap = new ConcurrentHashMap<String, Object>();

    /**
     * Fixed when the object is constructed, so it measures from context creation rather than from
     * the first loadURL.
     */
    public final long pageStartTime = System.currentTimeMillis();
    /**
     * Starts at Long.MAX_VALUE; nothing in this class writes it.
     */
    public final AtomicLong pageRenderFinishTime = new AtomicLong(Long.MAX_VALUE);

    /**
     * One-shot callback. startActivityForResult stores it and onActivityResult clears it after the
     * first call. A second start before a result arrives replaces the first listener, so the first
     * one is never called.
     */
    private volatile WingContext.OnActivityResultListener onActivityResultListener = null;
    /**
     * Built with this context before the constructor body runs. Every show/hide of the loading
     * overlay goes through it.
     */
    private UIBridge uiBridge = new UIBridge(this);
    // 消息处理机制
    public Handler mHandler;
    // 当前URL
    private String URL;
    // wing 的容器
    private volatile WingHybridViewControl wingHybridLayoutView;
    // 当前活跃的 webView
    private volatile WingWebView activeWebView;

    /**
     * 构建消息处理机制
     */
    public WingContextImpl() {
        // Bound to the main looper, so handleMessage always runs on the UI thread, whatever thread
        // calls sendMessage or pushMessage.
        mHandler = new Handler(Looper.getMainLooper(), this);
        // Registering on the static bus is what delivers duplicate-page close requests posted by
        // other instances to onEventBackgroundThread. onDestroy unregisters, so a destroyed
        // context stops receiving them.
        GLOBAL_EVENT_BUS.register(this);
        if (WingConstants.allowMonitor) MonitorUtil.log("INIT WING CONTEXT");
    }

    /**
     * 往当前活动的 WingContext 里面 post 一条消息
     *
     * @param message 消息
     */
    public static void postOnActiveWingContext(final Object message) {
        // If no context is currently active, the message is silently dropped.
        WingContextImpl wingContext = Setting.getWingContext();
        if (wingContext != null) {
            wingContext.CONTEXT_EVENT_BUS.post(message);
        }
    }

    /**
     * 删除当前重复的 Activity
     *
     * @param message 带有重复 Activity 信息的消息
     */
    public void onEventBackgroundThread(HybridBackgroundThreadMessage message) {
        // 如果已经 release 了, 就不再响应这个消息了
        if (mHandler == null) return;

        // 如果是关闭重复页面的消息, 就执行关闭操作
        if (message instanceof HybridRemoveDuplicateActivityEventMessage) {
            // The same message object reaches every registered context, so its needClose field is
            // shared state across all receivers.
            HybridRemoveDuplicateActivityEventMessage removeDuplicateActivityMsg = (HybridRemoveDuplicateActivityEventMessage) message;

            // 如果需要关闭次数大于0且 ProductURL 的基础url 一样就关闭
            if (removeDuplicateActivityMsg.needClose > 0) {
                ProductURL prdURL = removeDuplicateActivityMsg.prdURL;
                // The identity check prp != curProductURL spares the context that posted the
                // message (it passed its own ProductURL). Only other pages with an equal base URL
                // qualify.
                if (prdURL != null && curProductURL != null && prdURL != curProductURL && prdURL.getBaseURL().equals(curProductURL.getBaseURL())) {
                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "Close duplicate URL: " + URL);
                    }

                    // Each closing page consumes one unit of the shared budget. For example, with
                    // needClose at 1, only the first matching receiver closes and the rest see 0
                    // and keep their pages.
                    removeDuplicateActivityMsg.needClose--;

                    // This handler runs on a background thread, so finish() is posted to the
                    // main-looper Handler.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (wingHybridLayoutView != null) {
                                // The activity to finish is taken from the layout view's own
                                // context, not from getActivity(), which could fall back to
                                // another activity held by Setting.
                                Context context = wingHybridLayoutView.getContext();
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Both overloads pass the application-level context from Setting, not the activity, together
     * with the current layout view.
     */
    public void setLoadingView() {
        Context context = Setting.getContext();
        uiBridge.setLoadingView(wingHybridLayoutView, context);
    }

    public void setLoadingView(View loadingView) {
        Context context = Setting.getContext();
        uiBridge.setLoadingView(loadingView, wingHybridLayoutView, context);
    }

    /**
     * 初始化 Wing
     *
     * @param rootView		父布局
     * @param rootLayoutParams	wing 容器的布局参数
     */
    @SuppressLint("NewApi")
    public void init(ViewGroup rootView, ViewGroup.LayoutParams rootLayoutParams) {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: Begin WingContextImpl init");
        }
        // Read once here. The hardware-acceleration flag below calls getActivity() again, so both
        // assume an activity is available at init time.
        Activity activity = getActivity();

        // 获取当前的 WebView 内核类型
        int coreType = 2;
        // The core type defaults to the system WebView (2) and is only queried once the UC library
        // reports it is initialised. Any Throwable from the query keeps the default.
        if (Setting.hasUCInited) {
            try {
                coreType = WebView.getCoreType();
            } catch (Throwable e) {

            }
        }
        String coreName = "Android WebView";
        switch (coreType) {
        case 1: // UC 模式
            coreName = "UC WebView V3";
            break;
        case 2: // 系统模式
            coreName = "Android WebView";
            break;
        case 3:
            coreName = "UC WebView V4";
            break;
        }
        WingLOG.e(TAG, "Current WebView Core is " + coreName);
        if (WingConstants.isDebug) {
            Toast.makeText(WingContainer.applicationContext, "WebView Core is " + coreName, Toast.LENGTH_SHORT).show();
        }
        // Hardware acceleration is enabled on the window for every core type before the container
        // view is created.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // UC 内核下关闭 dispatcher 和 UC 代理
        if (coreType == 1 || coreType == 3) {
            // These global UC switches are only touched when a UC core (1 or 3) is active.
            UCSettings.setEnableDispatcher(false);
            UCSettings.setGlobalEnableUCProxy(false);
        }

        // 初始化 wing 界面
        this.wingHybridLayoutView = new WingHybridViewControl(this, activity);

        // 将 wing 容器注册到事件总线中
        register(wingHybridLayoutView);

        // 设置 Hybrid 的父布局
        rootView.addView(wingHybridLayoutView, rootLayoutParams);

        // 通过布局高度的变化判断键盘的开关
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Keyboard state is inferred from how far the container's bottom edge moves on layout.
            this.wingHybridLayoutView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					boolean isKeyboardOpenOld = isKeyboardOpen;
					// A shrink of more than 300 means the keyboard opened. For example, bottom
					// going from 1800 to 1000 gives 800, so the keyboard is marked open. A growth
					// of more than 300 marks it closed and stamps keyboardHideTime for
					// hideKeyboard. Smaller moves leave the state unchanged.
					if (oldBottom - bottom > 300) {
						isKeyboardOpen = true;
					} else if (bottom - oldBottom > 300) {
						isKeyboardOpen = false;
						keyboardHideTime = System.currentTimeMillis();
					}
					// The layout view is notified only on an actual transition, not on every
					// layout pass.
					if (isKeyboardOpenOld != isKeyboardOpen) {
						wingHybridLayoutView.onKeyboardChange();
					}
				}
			});
        } else {
            // Before Honeycomb there is no layout-change listener, so this flag is raised for the
            // layout view to check the keyboard itself.
            wingHybridLayoutView.needCheckKeyboard = true;
        }

        if (WingLOG.isLoggable(Log.DEBUG)) {
            WingLOG.d(TAG, "PT: Finish WingContextImpl init");
        }
    }

    public boolean loadURL(String URL) {
        return loadURL(URL, null, true);
    }

    public boolean loadURL(String URL, Map<String, String> additionalHttpHeaders) {
        return loadURL(URL, additionalHttpHeaders, true);
    }

    /**
     * 当前页面对应的 URL 发生变化, 可能需要重新刷新 wing
     *
     * @param URL                    新的 URL, 如果是 null, 则直接返回 false
     * @param additionalHttpHeaders  额外的http请求头
     * @param needFlushLayout        是否需要刷新 Wing
     * @return 是否当前环境已经处理完毕了
     */
    public boolean loadURL(String URL, Map<String, String> additionalHttpHeaders, boolean needFlushLayout) {
        // The JavascriptRender cache is emptied on every call, including a null URL that then
        // returns false.
        JavascriptRender.DS_CACHE.evictAll();
        // 允许打开新页面
        preventNewPage = false;

        if (WingConstants.allowMonitor) MonitorUtil.log("START PROCESS URL", URL);

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: loadURL(String [" + URL + "], boolean)");
        }

        // URL 为空, 所以没有加载成功
        if (URL == null) {
            return false;
        }

        // 进行路由解析, 同时进行登陆判断
        ProductURL productURL = Router.parse(URL);
        // Loads of the bundled error page or the error host prefix neither overwrite this.URL nor
        // go through the access check. A later reload or post-login load therefore returns to the
        // last real URL instead of the error page.
        if (!URL.equals("file:///android_asset/error/error.html") && !URL.startsWith("http://error.m.example")) {
            this.URL = URL;

            // 判断访问是否合法
            if (productURL != null && productURL.getProduct() != null) {
                // Only runs when Router resolved a product.
                AccessService.AccessType accessType = BeanFactory.accessService.getAccessType(productURL.getProduct(), URL);

                // 如果需要登陆但是没有登陆, 则先登陆
                if (AccessService.AccessType.NEED.equals(accessType)) {
                    LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
                    if (loginHelper != null && !loginHelper.isLogin()) {
                        // The load is abandoned with false. this.URL was already stored above, so
                        // onActivityResult with LOGIN_REQUEST_CODE can resume it after a
                        // successful login.
                        loginHelper.doLogin(getActivity());
                        return false;
                    }
                }
            }
        }

        if (productURL != null && productURL.getProduct() != null && productURL.getProduct().wing != null) {
            // Native rendering needs both the product's nativeRender flag and an initialised
            // JavascriptRender. Otherwise it is false even if the product asks for it.
            this.isNative = JavascriptRender.isHasInit() && productURL.getProduct().wing.getBooleanValue("nativeRender");
            this.isRemote = productURL.getProduct().wing.getBooleanValue("supportRemote");
        }

        // 显示加载画面
        uiBridge.showLoadingView();

        // 如果群岛存在, 表示需要加载新的页面, 对 hybrid 请求进行分发
        if (productURL != null && productURL.getProduct() != null) {
            // The group later drives back-key handling: group 1 gets the double-press exit, and
            // handleMessage uses it to decide whether to finish on navigation.
            activityGroup = productURL.getGroup();

            Product product = productURL.getProduct();

            this.curProduct = product;

            // Form data handed over by the launching intent under PARAMS. It is forwarded as
            // formData in the onLoad payload.
            String formDataString = getIntentParam("PARAMS");

            WingHybridLayoutAreaModel.AreaType areaType = null;

            // Only a layout flush updates the live-page counter and rebuilds the container. A
            // reload without a flush keeps the existing layout and just re-posts onLoad into one
            // area.
            if (needFlushLayout) {
                // WING_EXISTS_URL_COUNT tracks how many live contexts show each base URL. The
                // first page for a base URL creates its entry at 1. A new context, or one moving
                // from another base URL, increments it. A context moving away decrements its old
                // entry.
                AtomicInteger existsURLCount = WING_EXISTS_URL_COUNT.get(productURL.getBaseURL());
                if (existsURLCount == null) {
                    existsURLCount = new AtomicInteger(1);
                    WING_EXISTS_URL_COUNT.put(productURL.getBaseURL(), existsURLCount);
                    if (WingConstants.isDebug) {
                        WingLOG.e(TAG, "Open duplicate URL (1): " + this.URL + " count: " + 1);
                    }
                    // 当前页面切换到新的基础 URL, 旧 URL 的计数减一
                    if (curProductURL != null) {
                        // Switching this context from its old base URL to a brand-new one: the old
                        // base URL's count is released.
                        WING_EXISTS_URL_COUNT.get(curProductURL.getBaseURL()).decrementAndGet();
                    }
                }
                else {
                    if (curProductURL == null) {
                        // A fresh context (no previous ProductURL) joining an existing base URL.
                        existsURLCount.incrementAndGet();
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "Open duplicate URL (2): " + this.URL + " count: " + existsURLCount.intValue());
                        }
                    }
                    // 当前页面切换到新的基础 URL, 旧 URL 的计数减一
                    else if (!curProductURL.getBaseURL().equals(productURL.getBaseURL())) {
                        existsURLCount.incrementAndGet();
                        if (WingConstants.isDebug) {
                            WingLOG.e(TAG, "Open duplicate URL (3): " + this.URL + " count: " + existsURLCount.intValue());
                        }
                        // The context moves from its old base URL to an already-counted one, so
                        // the new count goes up and the old one goes down. Reloading the same base
                        // URL changes nothing.
                        WING_EXISTS_URL_COUNT.get(curProductURL.getBaseURL()).decrementAndGet();
                    }
                }

                // From here on this context's slot in the counter is under the new base URL, which
                // is what onDestroy releases.
                curProductURL = productURL;

                // 关闭老的, 保留自己
                if (existsURLCount.intValue() > 2) {
                    // With more than two live pages on one base URL, every other context is asked
                    // to close its duplicate. For example, opening a third page of the same base
                    // URL makes the count 3 and posts the message. This page's own ProductURL is
                    // passed so it survives.
                    GLOBAL_EVENT_BUS.post(new HybridRemoveDuplicateActivityEventMessage(productURL));
                }

                /*
                 * 好了, 到了这一步, 就该开始进行 layout 刷新操作了
                 */
                CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onDestroy, null));
                // Subscribers get an onDestroy lifecycle event first, then the container is torn
                // down and rebuilt for the new ProductURL before the onLoad event is posted to it.
                wingHybridLayoutView.destroy();
                wingHybridLayoutView.initProductURL(productURL);
            } else {
                // Without a flush the content goes into one area: center for a hybrid layout, main
                // otherwise. With a flush areaType stays null.
                if (productURL.isHybridLayout()) areaType = WingHybridLayoutAreaModel.AreaType.center;
                else areaType = WingHybridLayoutAreaModel.AreaType.main;
            }


            // additionalHttpHeaders is always put, so the map holds a null value under that key
            // when no headers were given.
            Map<String, Object> data = new HashMap<String, Object>();
            if (formDataString != null) {
                data.put("formData", formDataString);
            }
            data.put("additionalHttpHeaders", additionalHttpHeaders);
            // The Render cache is cleared immediately before the new onLoad is posted.
            Render.DS_CACHE.clear();
            // 将 onLoad 事件 post 出去, 交给 Render 去处理 ProductURL 的加载工作
            CONTEXT_EVENT_BUS.post(new HybridOnLoadMessage(new HybridViewModel(areaType, null, null, -1, "default"), productURL, data));

            return true;
        }
        // 群岛不存在, 表示需要直接加载 URL
        else {
            // No product matched, so the URL is loaded directly in the web view. This path always
            // reports success.
            loadRealUrl(URL, additionalHttpHeaders);
            return true;
        }
    }

    /**
     * 真正加载 URL
     *
     * @param url          URL 链接
     * @param additionalHttpHeaders  额外的http请求头
     */
    private void loadRealUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: loadRealUrl(String [" + url + "], Render render)");
        }
        // With no active web view, the layout is initialised without a ProductURL. The next line
        // dereferences activeWebView, so this initialisation must leave one set through
        // setWebView.
        if (activeWebView == null) {
            wingHybridLayoutView.initProductURL(null);
        }

        activeWebView.requestFocus();
        if (additionalHttpHeaders != null) {
            activeWebView.loadUrl(url, additionalHttpHeaders);
        } else {
            activeWebView.loadUrl(url);
        }

        // Product web views drop their history after each load, so web back navigation cannot
        // return to the previous page.
        if (activeWebView.isProduct()) {
            activeWebView.clearHistory();
        }
        // A fresh load always starts with the keyboard considered closed.
        isKeyboardOpen = false;
    }

    /**
     * 将信息放入到消息队列中, 然后在消息队列里扭转
     *
     * @param what 消息的 id
     * @param extData 额外的数据
     */
    public void pushMessage(int what, Bundle extData) {
        // 准备好数据, 发送到分发中心中, 进行分发
        Message msg = Message.obtain();
        // Every pushed message is wrapped under what 10000, and the caller's id travels in the
        // data Bundle under the key "what". Entries from extData with the same key overwrite it,
        // because putAll runs after putInt.
        msg.what = 10000;
        // 真正的消息 id 放在数据里
        msg.getData().putInt("what", what);
        if (extData != null) {
            msg.getData().putAll(extData);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * 往消息队列中发送一个延时消息
     *
     * @param what         消息的 id
     * @param delayMillis  延迟时间
     */
    public void pushMessageDelayed(int what, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = 10000;
        msg.getData().putInt("what", what);
        // Same wrapping as pushMessage but without extra data, delivered after delayMillis on the
        // main looper.
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Nothing is handled without an activity. The message is reported as unhandled.
        Activity activity = getActivity();
        if (activity == null) return false;

        switch (msg.what) {
        case 300: {
            // After a page has been opened, further open requests are ignored until loadURL resets
            // the flag. This stops a repeated tap from starting the same page twice.
            if (preventNewPage) {
                return false;
            }

            // 获取打开方式
            String ACTION = msg.getData().getString("ACTION");
            // 获取 URL 字符串
            String url = msg.getData().getString("URL");
            String tmpParamsTxt = msg.getData().getString("PARAMS");

            // ACTION selects the open mode: URL (resolve and start), REDIRECT (start and finish),
            // action (intent action), startForResult, or load/reload in place. An ACTION missing
            // from the Bundle throws a NullPointerException here.
            if (ACTION.equals("URL")) {
                // A URL with no product is first offered to the URLFilter bean. If the filter
                // consumes it, nothing else happens; otherwise it goes to the system as
                // ACTION_VIEW.
                ProductURL productURL = Router.parse(url);
                if (productURL == null) {
                    URLFilter tmpURLFilter = BeanFactory.getBean("URLFilter");
                    try {
                        Uri uri = Uri.parse(url);
                        if (tmpURLFilter != null && tmpURLFilter.doFilter(uri)) {
                            return true;
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so
                        // the flag is set whenever Setting's context is not an activity.
                        if (!(Setting.getContext() instanceof Activity)) {
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        i.setData(uri);
                        // The intent is rejected when IntentUtil.getExtrasSize reports more than
                        // 500000. Here the exception is caught and logged by the surrounding try.
                        // The same check at the product branch below is outside any try and
                        // propagates out of handleMessage.
                        int totalIntentSize = IntentUtil.getExtrasSize(i);
                        if (totalIntentSize > 500000) {
                            throw new IntentUtil.IntentTooLongException("New Activity [" + url + "] has illegal intent size " + totalIntentSize);
                        }
                        Setting.getContext().startActivity(i);
                        preventNewPage = true;
                    } catch (Exception e) {
                        WingLOG.e(TAG, "Invoke URLFilter error.", e);
                    }

                    return true;
                }
                Intent i = new Intent(WingConstants.ACTION_WEBVIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("URL", url);
                if (!(Setting.getContext() instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (tmpParamsTxt != null) {
                    i.putExtra("PARAMS", tmpParamsTxt);
                }
                // Pages configured to flush after close arm needFlushOnResume, which onRestart
                // consumes to reload this page when the user comes back.
                if (productURL.getPageConfig() != null && productURL.getPageConfig().isFlushAfterClose()) {
                    needFlushOnResume = true;
                }
                int totalIntentSize = IntentUtil.getExtrasSize(i);
                if (totalIntentSize > 500000) {
                    throw new IntentUtil.IntentTooLongException("New Activity [" + url + "] has illegal intent size " + totalIntentSize);
                }
                activity.startActivity(i);
                preventNewPage = true;

                int curGroup = getActivityGroup();
                // && binds tighter than ||, so the current page finishes when closeAfterNewPage is
                // set, or when it has a positive group equal to the target's and the same product
                // name. For example, group 2 opening another group-2 page of the same product
                // replaces itself.
                if ((curGroup > 0 && productURL.getGroup() == curGroup) && curProduct.name.equals(productURL.getProduct().name) || closeAfterNewPage) {
                    activity.finish();
                    isDestroyed = true;
                }
            } else if (ACTION.equals("REDIRECT")) {
                // Redirect always replaces the current page: it starts the target and finishes
                // this activity without checking preventNewPage again.
                Intent i = new Intent(WingConstants.ACTION_WEBVIEW);
                i.putExtra("URL", url);
                if (!(Setting.getContext() instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (tmpParamsTxt != null) {
                    i.putExtra("PARAMS", tmpParamsTxt);
                }
                if (activity != null) {
                    activity.startActivity(i);
                    activity.finish();
                    isDestroyed = true;
                }
            } else if (ACTION.equals("action")) {
                // Here the url string is used as the intent action, not as data.
                Intent i = new Intent(url);
                if (!(Setting.getContext() instanceof Activity)) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activity.startActivity(i);
                preventNewPage = true;
            } else if (ACTION.equals("startForResult")) {
                Intent i = new Intent(url);
                // PARAMS carries the request code. Integer.parseInt throws NumberFormatException
                // if it is missing or not a number.
                activity.startActivityForResult(i, Integer.parseInt(tmpParamsTxt));
                preventNewPage = true;
            } else if (ACTION.equals("load") || ACTION.equals("reload")) {
                // A URL is loaded in place: product URLs with a full layout flush; others are
                // offered to the URLFilter first, which finishes the page if it consumes them.
                if (url != null) {
                    ProductURL tmpProductURL = Router.parse(url);

                    if (tmpProductURL != null) {
                        loadURL(url, null, true);
                    } else {
                        URLFilter tmpURLFilter = BeanFactory.getBean("URLFilter");
                        try {
                            Uri uri = Uri.parse(url);
                            if (tmpURLFilter != null && tmpURLFilter.doFilter(uri)) {
                                if (activity != null) {
                                    activity.finish();
                                    isDestroyed = true;
                                }
                                return true;
                            }
                            loadURL(url);
                        } catch (Exception e) {
                            WingLOG.e(TAG, "Invoke URLFilter error.", e);
                        }
                    }
                } else {
                    // Reload without a URL re-runs the stored URL without rebuilding the layout.
                    loadURL(this.URL, null, false);
                }
                // The loading overlay is shown after every load/reload branch, including when the
                // filter already finished the page.
                showLoadingView();
            }
            return true;
        }
        case ImageTool.MSG_SAVE_OK: {
            Toast.makeText(activity, "图片保存到相册成功", Toast.LENGTH_LONG).show();
            return true;
        }
        case ImageTool.MSG_SAVE_FAIL: {
            Toast.makeText(activity, "图片保存到相册失败", Toast.LENGTH_LONG).show();
            return true;
        }
        // Timeout: the loading overlay is hidden, then an errorHelper bean handles it if one is
        // registered; otherwise the bundled error page is loaded.
        case 408: {
            hideLoadingView();
            ErrorHelper errorHelper = BeanFactory.getBean("errorHelper");
            if (errorHelper != null) {
                errorHelper.handlerTimeout(activity, null);
            } else {
                loadURL("file:///android_asset/error/error.html");
            }
            return true;
        }
        case 404: {
            hideLoadingView();
            ErrorHelper errorHelper = BeanFactory.getBean("errorHelper");
            if (errorHelper != null) {
                // errorCode chooses the handler: "404" goes to handler404, "408" and "504" to
                // handlerTimeout, anything else (including null) to handlerOtherError. Each
                // receives an errorCode/description query string.
                String errorCode = msg.getData().getString("errorCode");
                String description = msg.getData().getString("description");
                if ("404".equals(errorCode)) {
                    errorHelper.handler404(activity, "errorCode=" + errorCode + "&description=" + description);
                } else if ("408".equals(errorCode) || "504".equals(errorCode)) {
                    errorHelper.handlerTimeout(activity, "errorCode=" + errorCode + "&description=" + description);
                } else {
                    errorHelper.handlerOtherError(activity, "errorCode=" + errorCode + "&description=" + description);
                }
            } else {
                loadURL("file:///android_asset/error/error.html");
            }
            return true;
        }
        // Unknown ids, including the 10000 wrapper used by pushMessage, are reported as unhandled.
        default:
            return false;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, WingContext.OnActivityResultListener onResultListener) {
        // The listener is only stored when there is an activity to start from; otherwise nothing
        // happens and the listener is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            this.onActivityResultListener = onResultListener;
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * wing 容器的 activityResult 方法
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login result clears the in-progress flag so another login can start. On success the
        // URL saved by loadURL is loaded again; otherwise the page is finished, or onBackListener
        // decides when one is set.
        if (requestCode == LOGIN_REQUEST_CODE) {
            LoginHelper.doingLogin.compareAndSet(true, false);
            LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
            // 登陆成功的话才跳转
            if (loginHelper != null && loginHelper.isLogin()) {
                loadURL(URL);
            } else {
                // 没有返回监听时直接关闭页面
                if (getActivity() != null && onBackListener == null) {
                    getActivity().finish();
                } else {
                    // 否则回调 onBack 事件
                    onBackListener.onBack();
                }
            }
        }

        // 执行设定好的 onActivityResult 回调
        if (onActivityResultListener != null) {
            // Called for every request code, including the login one, then cleared so it fires
            // only once.
            onActivityResultListener.onResult(requestCode, resultCode, data);
            onActivityResultListener = null;
        }
    }

    public void onCreate() {
        // Without a network the page goes straight to the error handling used for timeouts, and no
        // onCreate lifecycle event is posted.
        if (!NetWorkUtils.isAvailable(getActivity())) {
            ErrorHelper errorHelper = BeanFactory.getBean("errorHelper");
            if (errorHelper != null) {
                errorHelper.handlerTimeout(getActivity(), null);
            } else {
                loadURL("file:///android_asset/error/error.html");
            }
        } else {
            final String viewURL = getViewURL();
            if (!TextUtils.isEmpty(viewURL)) {
                // When a download helper is registered, the load waits until it has checked the
                // URL and runs the callback; otherwise the URL loads at once.
                ProductDownloadHelper productDownloadHelper = BeanFactory.getBean("productDownloadHelper");
                if (productDownloadHelper != null) {
                    productDownloadHelper.checkBeforeLoadUrl(viewURL, new Runnable() {

                        @Override
                        public void run() {
                            loadURL(viewURL);
                        }
                    });
                } else {
                    loadURL(viewURL);
                }
            }
            // The onCreate event is posted right after the load is started or scheduled, so with a
            // download helper it can arrive before the page loads.
            CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onCreate, null));
        }
    }

    public void onRestart() {
        // A pending flush is consumed once: the page reloads its URL with a full layout refresh
        // instead of posting onRestart.
        if (needFlushOnResume) {
            needFlushOnResume = false;
            loadURL(getViewURL());
        } else {
            CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onRestart, null));
        }
    }

    public void onStart() {
        CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onStart, null));
    }

    public void onResume() {

        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: WingContextImpl onResume [" + URL + "]");
        }
        CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onResume, null));
    }

    public void onPause() {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: WingContextImpl onPause [" + URL + "]");
        }

        CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onPause, null));
    }

    public void onStop() {
        CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onStop, null));
    }

    public void onDestroy() {
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "PT: WingContextImpl onDestroy [" + URL + "]");
        }
        // Set first, so sendMessage drops anything posted while teardown runs.
        isDestroyed = true;

        CONTEXT_EVENT_BUS.post(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onDestroy, null));

        if (wingHybridLayoutView != null) {
            wingHybridLayoutView.destroy();
        }

        activeWebView = null;
        // The pool is shut down, so tasks submitted afterwards are rejected.
        threadPool.shutdown();
        // After this the context no longer takes part in duplicate-page closing.
        GLOBAL_EVENT_BUS.unregister(this);

        // Releases this context's slot in the live-page counter, so a later page with the same
        // base URL is not counted against it.
        if (curProductURL != null) {
            AtomicInteger existsURLCount = WING_EXISTS_URL_COUNT.get(curProductURL.getBaseURL());
            if (existsURLCount != null) {
                existsURLCount.decrementAndGet();
            }
        }
    }

    /**
     * 处理对应页码上的返回后触发的事件.
     *
     * @param newEventTime 这次点击事件发生的时间点
     * @return 这次事件是否被处理
     */
    public boolean doActivityOnBack(long newEventTime) {
        // 不是第一个页面, 不处理, 返回 false
        if (activityGroup != 1) {
            // Only group-1 pages use the double-press exit; other pages report the event as
            // unhandled.
            return false;
        }
        // 如果只是第一个页面, 则连续点两次返回, 才会退出掉, 如果退出,则需要记录最后退出时间
        else {
            // Two presses within 1500 ms exit. For example, a first press at 10000 stores 10000,
            // and a second at 11200 gives 1200, which finishes the activity. A press at 12000
            // instead would only refresh the stored time and show the toast again.
            boolean needFinish = (newEventTime - lastBackKeyTime) <= 1500;
            if (needFinish && getActivity() != null) {
                getActivity().finish();
                // 拉取群岛文件
                ProductPullService pullService = BeanFactory.getBean("productPullService");
                if (pullService != null) {
                    // Exiting triggers a full product pull at most once per interval. -1 means
                    // none has run yet, so the first exit always pulls.
                    long lastPullTime = lastPullAllTime.longValue();
                    long currentTime = System.currentTimeMillis();
                    long diffTime = currentTime - lastPullTime;
                    // && binds tighter than ||: in debug mode an elapsed time over one minute
                    // suffices, and otherwise more than ten minutes must pass. Both timed cases
                    // also require Setting's context to be present.
                    if (lastPullTime == -1
                            || (Setting.getContext() != null && (WingConstants.isDebug && diffTime > PULL_ALL_INTERVAL_TIME_DEBUG || diffTime > PULL_ALL_INTERVAL_TIME))) {
                        // The compare-and-set lets only one caller claim the pull when two exits
                        // race on the same stale timestamp.
                        if (lastPullAllTime.compareAndSet(lastPullTime, currentTime)) {
                            pullService.pullAll(false, false);
                        }
                    }
                }
                return true;
            } else {
                // 绑定提示事件, 这里将事件直接 post 给 ui 线程
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String text = "再按一次返回键退出";
                        if (curProduct != null) {
                            text += curProduct.title;
                        }
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                });
                // The time of this press is recorded so the next press can be measured against it.
                // The method then reports false.
                lastBackKeyTime = newEventTime;
            }
            return false;
        }
    }

    /**
     * 获取传递过来的指定参数
     *
     * @param paramName 参数名
     * @param <T>        参数的目标类型
     * @return 参数的值
     */
    @SuppressWarnings({"unchecked"})
    public <T> T getIntentParam(String paramName) {
        // The value is cast unchecked to the caller's type, so a mismatch surfaces as
        // ClassCastException at the caller's assignment. A missing activity, intent or extras
        // gives null.
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) return (T) getActivity().getIntent().getExtras().get(paramName);
        else return null;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public int getActivityGroup() {
        return activityGroup;
    }

    @Override
    public Activity getActivity() {
        // An activity set with setActivity wins; otherwise the globally tracked activity from
        // Setting is used.
        return activity != null ? activity : Setting.getActivity();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean getNeedFlushOnResume() {
        return needFlushOnResume;
    }

    public void setNeedFlushOnResume(boolean needFlushOnResume) {
        this.needFlushOnResume = needFlushOnResume;
    }

    public void startActivity(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().startActivity(intent);
        }
    }

    /**
     * Lazily takes the URL from the intent's URL extra on first use and caches it. Later calls
     * return whatever loadURL or setURL stored last.
     */
    public String getViewURL() {
        if (URL != null) {
            return URL;
        }
        URL = getIntentParam("URL");
        return URL;
    }

    public void setURL(String uRL) {
        URL = uRL;
    }

    public String getExtUserAgent() {
        return extUserAgent;
    }

    public void setExtUserAgent(String extUserAgent) {
        this.extUserAgent = extUserAgent;
    }

    public WingContext.OnBackListener getOnBackListener() {
        return onBackListener;
    }

    public void setOnBackListener(WingContext.OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public void sendMessage(Message what) {
        // Messages are dropped once the page is marked destroyed, whether by onDestroy or by a
        // handleMessage branch that finished the activity.
        if (isDestroyed) return;
        mHandler.sendMessage(what);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setWebView(WingWebView webView) {
        this.activeWebView = webView;
    }

    public WingWebView getWebView() {
        return activeWebView;
    }

    /**
     * 分发返回事件
     *
     * @param event 事件
     * @return 事件是否已被处理
     */
    public boolean onDispatchBackKeyEvent(KeyEvent event) {
        boolean handled = false;
        // A registered back listener takes full control. Without one, group-1 pages use the
        // double-press exit and all other pages finish at once.
        if (onBackListener == null) {
            /*
             * 每个 activity 都是需要独立进行处理的,
             * 因此使用 group_id 来进行区分.
			 */
            if (activityGroup == 1) {
                // 这个页面是一级页面, 正常按退
                long newEventTime = event.getEventTime();
                handled = doActivityOnBack(newEventTime);
            } else if (getActivity() != null) {
                // 非一级页面, 不处理双击问题
                isDestroyed = true;
                // isDestroyed is raised before finish() so messages sent during teardown are
                // ignored. The event still reports as unhandled.
                getActivity().finish();
            }
        } else {
            handled = onBackListener.onBack();
        }
        return handled;
    }

    /**
     * 是否正在加载中
     *
     * @return true 或 false
     */
    public boolean isLoading() {
        return uiBridge.isLoading();
    }

    /**
     * 展示加载动画和阴影遮罩
     */
    public void showLoadingView() {
        showLoadingView(false);
    }

    public void showLoadingView(boolean isForce) {
        if (uiBridge != null) {
            uiBridge.showLoadingView(isForce);
        }
    }

    /**
     * 隐藏加载动画
     */
    public void hideLoadingView() {
        if (uiBridge != null) {
            uiBridge.hideLoadingView(activity);
        }
    }

    /**
     * 隐藏键盘
     *
     * @return 键盘是否已被隐藏或刚刚被隐藏
     */
    public boolean hideKeyboard() {
        boolean success = false;
        // Reports success for a keyboard that is open and gets hidden, or that was hidden at most
        // 500 ms ago. For example, hidden at t and called at t+300 returns true; at t+600 returns
        // false.
        long interval = System.currentTimeMillis() - keyboardHideTime;
        if (isKeyboardOpen) {
            // Hiding needs a focused view for its window token. With no activity or no focus,
            // success stays false even though the keyboard is open.
            InputMethodManager imm = (InputMethodManager) Setting.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            Activity activity = getActivity();
            if (activity != null) {
                View target = activity.getCurrentFocus();
                if (target != null) {
                    success = imm.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } else if (interval > 500) {
            success = false;
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 把一个事件关注者注册到事件总线中
     *
     * @param subscriber 事件关注者
     */
    public void register(Object subscriber) {
        this.register(subscriber, 0);
    }

    public void register(Object subscriber, int threadMode) {
        // Thread mode 0 is the default used by register(Object). Subscriptions live on this
        // context's bus only, so they receive lifecycle and onLoad events for this page.
        this.CONTEXT_EVENT_BUS.register(subscriber, threadMode);
        // Hybrid components are also wired to system key callbacks. This cast assumes every
        // WingHybridComponentInterface is a View. Registrations made before init have no layout
        // view yet and skip this step.
        if (wingHybridLayoutView != null && subscriber instanceof WingHybridComponentInterface) {
            wingHybridLayoutView.addSystemKeyCallback((View) subscriber);
        }
    }

    /**
     * 注销订阅者
     *
     * @param subscriber 订阅者
     */
    public void unregister(Object subscriber) {
        this.CONTEXT_EVENT_BUS.unregister(subscriber);
        if (wingHybridLayoutView != null && subscriber instanceof WingHybridComponentInterface) {
            wingHybridLayoutView.removeSystemKeyCallback((View) subscriber);
        }
    }

    /**
     * 往该 Activity 的父事件总线中推送一条消息
     *
     * @param message 消息内容
     */
    public void postEventBusMessage(Object message) {
        this.CONTEXT_EVENT_BUS.post(message);
    }

    public void triggerHybridMessage(String eventName, String data) {
        // The event is posted with index -1 and no extra object on this context's bus only, so
        // other pages do not see it.
        postEventBusMessage(new HybridEventMessage(eventName, -1, data, null));
        if (WingConstants.isDebug) {
            WingLOG.d(TAG, "[" + getViewURL() + "] trigger: {name: '" + eventName + "', dataStr: '" + data + "'}");
        }
    }

    public WingHybridViewControl getWingHybridLayoutView() {
        return wingHybridLayoutView;
    }
}
