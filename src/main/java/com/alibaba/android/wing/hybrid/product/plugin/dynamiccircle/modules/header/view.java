/*
 * A two-tab header shows "动态" (dynamic) and "热门" (hot) tabs above a switch-views container.
 * Choosing a tab sends a "switchviews.loadurl" message through the Wing context, which loads one
 * of two pages. It also recolours the tabs, slides an indicator under the active one and logs the
 * click on a background thread. Taps and "switchviews.switchtab" bus events both lead to
 * switchToDynamic or switchToHot. The dynamic tab needs a login whose member id matches the
 * memberId recorded by reset. reset runs on onCreate and when login state changes on resume: it
 * shows the hot tab, then queries a data source and may move to dynamic.
 */
package com.alibaba.android.wing.hybrid.product.plugin.dynamiccircle.modules.header;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * dynamiccircle 子view
 */
public class view extends RelativeLayout implements WingHybridComponentInterface {
    /**
     * Used to turn dp into pixels throughout, e.g. with density 3 the 18 dp tab text becomes 54 px
     * and the 50 dp tab offset becomes 150 px.
     */
    public static final float SCREEN_DENSITY = Setting.getScreenDensity();
    private static final String TAG = "dynamiccircle.modules.header.view";
    /**
     * Looked up once when the class loads and shared by every instance; taps, bus events and reset
     * all use this copy.
     */
    private static final LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
    /**
     * One worker thread, so logging calls run off the main thread and in the order they were
     * submitted.
     */
    private static final ExecutorService UT_THREAD_POOL = Executors.newSingleThreadExecutor();
    /**
     * Stays null when the logging class or method cannot be found, and doUTLog then does nothing.
     */
    private static final Method UT_LOG_PAGE_BUTTON_CLICK = initializeUTLog();
    /**
     * Both page constants are also used as URL prefixes when matching incoming tab URLs, so query
     * strings after them still match.
     */
    public static final String PAGE_DYNAMICPAGE = "http://yunying.m.1688.com/page/dynamicpage.html";
    public static final String PAGE_SHOP_LIST = "http://yunying.m.1688.com/page/shopList.html";
    public static final String PAGE_YUNYING_M_1688_COM_PAGE_DYNAMICCIRCLE_MAINVIEW = "Page_YunyingM1688ComPageDynamiccircleMainview";
    private TextView tvHot;
    private TextView tvDynamic;
    private View activeIndicator;
    private static final int activeColor = 0xffff7300;
    private static final int inactiveColor = 0xff333333;
    /**
     * Compared by identity with tvHot and tvDynamic to tell which tab is active; a tab that is
     * already active is never switched to again.
     */
    private TextView activeTextView;
    private WingContextImpl mWingContext;
    /**
     * Member id recorded by the last reset made while logged in, or null after a reset while
     * logged out; showing the dynamic tab requires the current login to match it.
     */
    private volatile String memberId = null;

    /**
     * Finds a static method by name; invoke is later called with a null receiver. Any Throwable is
     * caught and yields null, and the failure is logged only in debug builds.
     */
    private static Method initializeUTLog() {
        Method result = null;
        try {
            Class<?> utLogClass = view.class.getClassLoader().loadClass("com.alibaba.wireless.ut.UTLog");
            result = utLogClass.getDeclaredMethod("pageButtonClick", new Class[]{String.class, String.class});
        } catch (Throwable e) {
            if (WingConstants.isDebug) {
                WingLOG.e(TAG, "Can't find UTLog.pageButtonClick", e);
            }
        }
        return result;
    }

    /**
     * Views are built before registering for messages, so handlers never see null tabs. The
     * first-show flag is cleared before the guide is posted, so the guide appears once. It is
     * posted so that it runs after the constructor, since it reads the decor view width.
     */
    public view(WingContextImpl context) {
        super(context.getActivity());
        this.mWingContext = context;
        initView();
        mWingContext.register(this);
        if (isFirstShow()) {
            setFirstShow(false);
            mWingContext.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showGuide();
                }
            });
        }
    }

    /**
     * Pairs with the register call in the constructor so a detached header stops receiving bus
     * messages.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWingContext.unregister(this);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Alpha 0x0F gives an almost fully transparent white background.
        this.setBackgroundColor(0x0FFFFFFF);
        {
            // Both tabs are 36 dp wide and centred in the parent, then pushed apart only by
            // translation: dynamic 50 dp left, hot 50 dp right. On a 360 dp header their centres
            // fall at 130 dp and 230 dp.
            tvDynamic = new TextView(getContext());
            tvDynamic.setTextColor(inactiveColor);
            tvDynamic.setGravity(Gravity.CENTER);
            tvDynamic.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * SCREEN_DENSITY));
            tvDynamic.setTranslationX(-50f * SCREEN_DENSITY);
            tvDynamic.setText("动态");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (36 * SCREEN_DENSITY), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(CENTER_IN_PARENT);
            addView(tvDynamic, layoutParams);
        }
        {
            tvHot = new TextView(getContext());
            tvHot.setTextColor(activeColor);
            tvHot.setGravity(Gravity.CENTER);
            tvHot.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (18 * SCREEN_DENSITY));
            tvHot.setTranslationX(50f * SCREEN_DENSITY);
            tvHot.setText("热门");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (36 * SCREEN_DENSITY), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(CENTER_IN_PARENT);
            addView(tvHot, layoutParams);
        }
        {
            // The indicator is 46 dp wide and 1.5 dp high at the bottom centre, starting at +50 dp
            // under the hot tab. Its translationY of -1 lifts it one pixel so the 1 px bottom
            // line, added later and drawn above it, does not cover its lowest pixel.
            activeIndicator = new View(getContext());
            activeIndicator.setBackgroundColor(activeColor);
            activeIndicator.setTranslationX(50f * SCREEN_DENSITY);
            activeIndicator.setTranslationY(-1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (46f * SCREEN_DENSITY), (int) (1.5 * SCREEN_DENSITY));
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(CENTER_HORIZONTAL);
            addView(activeIndicator, layoutParams);
        }
        // Matches the initial colouring, where hot is the active tab.
        activeTextView = tvHot;

        {
            // Added last, so this 1 px divider draws over the earlier children along the bottom
            // edge.
            View bottomLine = new View(getContext());
            bottomLine.setBackgroundColor(0xFFe5e5e5);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            addView(bottomLine, layoutParams);
        }
    }

    /**
     * Consumes every event by returning true, so touches never reach the tab views; all tab
     * selection happens here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            // Only ACTION_UP is handled, using x relative to this view. The tabs are centred 50 dp
            // either side of the middle, so the 100 dp left of the middle selects the dynamic tab
            // and the 100 dp right of it selects the hot tab: 80 to 180 dp and 180 to 280 dp on a
            // 360 dp wide header. A tap on the tab that is already active does nothing.
            if (x > getWidth() / 2f - 100f * SCREEN_DENSITY && x < getWidth() / 2f && activeTextView != tvDynamic) {
                // The dynamic tab needs a login. A logged-in member other than the recorded one
                // triggers reset, which shows hot and re-queries; no login opens the login screen
                // and leaves the tabs unchanged.
                if (loginHelper.isLogin()) {
                    if (memberId != null && memberId.equals(loginHelper.getMemberId())) {
                        switchToDynamic(false);
                    } else {
                        reset();
                    }
                } else {
                    loginHelper.doLogin(mWingContext.getActivity());
                }
            } else if (x > getWidth() / 2f && x < getWidth() / 2f + 100f * SCREEN_DENSITY && activeTextView != tvHot) {
                switchToHot(false);
            }
        }
        return true;
    }

    /**
     * The message payload is single-quoted JSON. With refresh true it becomes
     * {'url':'…shopList.html','group':1,'refresh':true}; with false the refresh key is left out.
     */
    private void switchToHot(boolean refresh) {
        mWingContext.triggerHybridMessage("switchviews.loadurl",
                "{'url':'" + PAGE_SHOP_LIST + "','group':1" + (refresh ? ",'refresh':true" : "") + "}");
        tvHot.setTextColor(activeColor);
        tvDynamic.setTextColor(inactiveColor);
        // Any running slide is cancelled first, and the new one starts from the indicator's
        // current translation, so a quick reverse tap animates from where the indicator is.
        if (ani != null && ani.isRunning()) {
            ani.cancel();
        }
        ani = ObjectAnimator.ofFloat(activeIndicator,
                "translationX", activeIndicator.getTranslationX(), 50f * SCREEN_DENSITY);
        ani.setDuration(300);
        ani.start();
        activeTextView = tvHot;
        doUTLog("hottab_click");
    }

    /**
     * Mirror of switchToHot with group 0 and a target offset of -50 dp.
     */
    private void switchToDynamic(boolean refresh) {
        mWingContext.triggerHybridMessage("switchviews.loadurl",
                "{'url':'" + PAGE_DYNAMICPAGE + "','group':0" + (refresh ? ",'refresh':true" : "") + "}");
        tvDynamic.setTextColor(activeColor);
        tvHot.setTextColor(inactiveColor);
        if (ani != null && ani.isRunning()) {
            ani.cancel();
        }
        ani = ObjectAnimator.ofFloat(activeIndicator,
                "translationX", activeIndicator.getTranslationX(), -50f * SCREEN_DENSITY);
        ani.setDuration(300);
        ani.start();
        activeTextView = tvDynamic;
        doUTLog("dttab_click");
    }

    /**
     * Does nothing when the logging method was not found. Otherwise the call runs on the single
     * logging thread, and every exception is swallowed so a logging failure never reaches the UI.
     */
    private void doUTLog(final String tag) {
        if (UT_LOG_PAGE_BUTTON_CLICK != null) {
            UT_THREAD_POOL.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        UT_LOG_PAGE_BUTTON_CLICK.invoke(null, PAGE_YUNYING_M_1688_COM_PAGE_DYNAMICCIRCLE_MAINVIEW, tag);
                    } catch (Throwable e) {
                        // 吞噬异常
                    }
                }
            });
        }
    }

    /**
     * The component-interface methods from here down return null, 0 or false or do nothing. The
     * exceptions are the background-thread handler and the lifecycle handler.
     */
    @Override
    public Rect getDefaultRect() {
        return null;
    }

    @Override
    public Rect getCurrentRect() {
        return null;
    }

    @Override
    public void trigger(String action, Object obj) {
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public int getComponentId() {
        return 0;
    }

    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return null;
    }

    @Override
    public void setHybridViewModel(WingHybridViewComponentModel viewModel) {

    }

    @Override
    public void onEvent(HybridBaseMessage wingMessage) {

    }

    @Override
    public void onEventMainThread(HybridMainThreadMessage wingMessage) {

    }

    /**
     * Runs off the main thread. It parses the event data only when it is non-empty and acts only
     * when a non-empty "url" is present. The tab switch is posted to the main looper because it
     * changes views and starts an animator.
     */
    @Override
    public void onEventBackgroundThread(HybridBackgroundThreadMessage wingMessage) {
        if (wingMessage instanceof HybridEventMessage) {
            HybridEventMessage eventMessage = (HybridEventMessage) wingMessage;
            String messageName = eventMessage.getName();
            if ("switchviews.switchtab".equals(messageName)) {
                String messageData = eventMessage.getData();
                if (!TextUtils.isEmpty(messageData)) {
                    JSONObject paramsJSONObject = JSON.parseObject(messageData);
                    String url = paramsJSONObject.getString("url");
                    if (!TextUtils.isEmpty(url)) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the same rules as a tap on the dynamic tab, including the
                                // login requirement and the member check.
                                if (url.startsWith(PAGE_DYNAMICPAGE) && activeTextView != tvDynamic) {
                                    if (loginHelper.isLogin()) {
                                        if (memberId != null && memberId.equals(loginHelper.getMemberId())) {
                                            switchToDynamic(false);
                                        } else {
                                            reset();
                                        }
                                    } else {
                                        loginHelper.doLogin(mWingContext.getActivity());
                                    }
                                } else if (url.startsWith(PAGE_SHOP_LIST) && activeTextView != tvHot) {
                                    switchToHot(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onEventAsync(HybridAsyncMessage wingMessage) {

    }

    /**
     * onCreate always resets. onResume resets only if the login changed. That means a member was
     * recorded and now there is no login or a different id, or none was recorded and someone is
     * now logged in. For example, a recorded "a" and a current "b" resets, while "a" and "a" does
     * not.
     */
    @Override
    public void onEventMainThread(HybridLifecycleMessage wingMessage) {
        if (wingMessage.getType() == HybridLifecycleMessage.LifecycleType.onCreate) {
            reset();
        } else if (wingMessage.getType() == HybridLifecycleMessage.LifecycleType.onResume) {
            // Fetches the helper again and skips the check when it is null.
            LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
            if (loginHelper != null) {
                if (memberId != null ? (!loginHelper.isLogin() || !memberId.equals(loginHelper.getMemberId())) : loginHelper.isLogin()) {
                    reset();
                }
            }
        }
    }

    /**
     * Always shows the hot tab with refresh first, so the view is never left on dynamic for a
     * member it was not verified for. When logged in, it records the member and starts a
     * background query that may switch to dynamic; otherwise it clears memberId.
     */
    private void reset() {
        switchToHot(true);

        if (loginHelper != null && loginHelper.isLogin()) {
            memberId = loginHelper.getMemberId();
            new AsyncTask<Void, Void, JSONObject>() {
                // The member this query is for; a reset for another member makes its result stale.
                private final String queryMemberId = memberId;

                @Override
                protected JSONObject doInBackground(Void... params) {
                    try {
                        // The user id comes from the login storage, found by reflection. A lookup
                        // or invoke failure lands in the outer catch and yields null, as does a
                        // null result from Router.parse.
                        Class<?> loginStorageClass = view.class.getClassLoader().loadClass("com.alibaba.wireless.user.LoginStorage");
                        Method getInstance = loginStorageClass.getDeclaredMethod("getInstance");
                        Method getUserId = loginStorageClass.getDeclaredMethod("getUserId");
                        Object loginStorage;
                        loginStorage = getInstance.invoke(null);
                        Object userId = getUserId.invoke(loginStorage);
                        ProductURL productURL = Router.parse("http://yunying.m.1688.com/page/dynamiccircle.html?uid=" + userId);
                        if (productURL != null) {
                            // The request carries the product name, version, simple path and
                            // params of the parsed route, with type "view".
                            JSONObject requestApi = new JSONObject();
                            requestApi.put("productName", productURL.getProduct().name);
                            requestApi.put("version", productURL.getProduct().version);
                            requestApi.put("ds", productURL.getSimplePath());
                            requestApi.put("parameter", productURL.getParams());
                            // 执行数据处理的接口
                            requestApi.put("type", "view");
                            DataSource ds = BeanFactory.getBean("dataSource");
                            String dsResult = ds.call(requestApi);
                            // The raw response must contain the success marker before it is
                            // parsed. The result is then the object at data →
                            // "yunying.pages.dynamiccircle.view"; any missing level returns null.
                            if (!TextUtils.isEmpty(dsResult) && dsResult.contains("SUCCESS::调用成功")) {
                                try {
                                    JSONObject result = JSON.parseObject(dsResult);
                                    if (result != null) {
                                        result = result.getJSONObject("data");
                                        if (result != null) {
                                            JSONObject jsonObject = result.getJSONObject("yunying.pages.dynamiccircle.view");
                                            if (jsonObject != null) {
                                                return jsonObject;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    WingLOG.e(TAG, "JSON.parseObject(dsResult) Fail!", e);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any failure in the lookup or call is logged and falls through to the
                        // null result.
                        WingLOG.e("DataBridge", "get error", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // Runs on the main thread, so switching tabs here is allowed. A null result,
                    // from a failed call or missing data, or a result for a member who is no longer
                    // the recorded one, keeps the hot tab.
                    if (result != null && TextUtils.equals(queryMemberId, memberId)) {
                        // Only a tabURL starting with the dynamic page switches, and it does so
                        // with refresh; anything else keeps hot.
                        String tabURL = result.getString("tabURL");
                        if (!TextUtils.isEmpty(tabURL) && tabURL.startsWith(PAGE_DYNAMICPAGE)) {
                            switchToDynamic(true);
                        }
                    }
                }
            }.execute();
        } else {
            memberId = null;
        }
    }

    /**
     * Only delegates to RelativeLayout; child placement comes from the layout params set in
     * initView.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


    }

    /**
     * Builds two highlight rectangles centred on the tabs at the decor-view centre minus and plus
     * dip2px(50), inside a dip2px(48) high header. Each is dip2px(42) on either side of its
     * centre, inset by dip2px(8). Vertically each spans dip2px(24) either side of the header's
     * middle, also inset by dip2px(8).
     */
    public void showGuide() {
        FirstGuidePopWindows fgpop = new FirstGuidePopWindows(mWingContext.getActivity());
        int tvHalfWidth = fgpop.dip2px(42);
        int tvHalfHeight = fgpop.dip2px(24);
        int tvpadding = fgpop.dip2px(8);
        int i = fgpop.dip2px(100) + tvHalfWidth * 2 - tvpadding * 2;
        int vw = mWingContext.getActivity().getWindow().getDecorView().getWidth();
        int vh = fgpop.dip2px(48);
        int bh = fgpop.dip2px(50);
        fgpop.setArea(new Rect(vw / 2 - fgpop.dip2px(50) - tvHalfWidth + tvpadding, vh / 2 - tvHalfHeight + tvpadding, vw / 2 - fgpop.dip2px(50) + tvHalfWidth - tvpadding, vh / 2 + tvHalfHeight - tvpadding), new Rect(vw / 2 + fgpop.dip2px(50) - tvHalfWidth + tvpadding, vh / 2 - tvHalfHeight + tvpadding, vw / 2 + fgpop.dip2px(50) + tvHalfWidth - tvpadding, vh / 2 + tvHalfHeight - tvpadding), vh, bh, fgpop.dip2px(160), fgpop.dip2px(130));
        // Images are read from classpath resources; getBitmapFromRes gives null if one cannot be
        // loaded.
        Bitmap bmpdynamic = getBitmapFromRes("res/drawable/bg_guide_dynamic.png");
        Bitmap bmphot = getBitmapFromRes("res/drawable/bg_guide_hot.png");
        fgpop.setBitmap(bmpdynamic, bmphot);
        fgpop.show();


    }

    /**
     * Reads the same preferences file and key that setFirstShow writes.
     */
    private boolean isFirstShow() {
        // The key defaults to true, so a fresh install counts as a first show.
        SharedPreferences sh = mWingContext.getActivity().getSharedPreferences("wing-client-config", Context.MODE_PRIVATE);
        return sh.getBoolean("first-head-show", true);
    }

    /**
     * commit writes synchronously, so the flag is stored before the constructor posts the guide.
     */
    private void setFirstShow(boolean first) {
        SharedPreferences sh = mWingContext.getActivity().getSharedPreferences("wing-client-config", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sh.edit();
        ed.putBoolean("first-head-show", first);
        ed.commit();
    }

    /**
     * Looks the path up through Setting's class loader. Any Throwable while opening or decoding
     * leaves the result null, and the stream is closed in finally either way.
     */
    private Bitmap getBitmapFromRes(String path) {
        Bitmap b = null;
        InputStream is = null;
        try {
            is = Setting.class.getClassLoader().getResourceAsStream(path);
            b = BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
        } finally {
            IOUtils.closeQuietly(is);
        }
        return b;
    }

    // 动画
    private ObjectAnimator ani;
}
