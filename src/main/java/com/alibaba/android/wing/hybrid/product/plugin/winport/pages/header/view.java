/*
 * Builds a shop header. It has a brand area (background picture, logo, company name, badge row,
 * fan count and favourite toggle) above a four-tab strip, with a search and navigation bar laid
 * over its top. The constructor registers with the host context, fills static icon caches, fetches
 * shop data synchronously into volatile string fields, builds the views and then fills them in.
 * Remote pictures arrive later through an AsyncTask. Overscroll callbacks shift the brand
 * container's top margin, and animationHandler turns that offset into fades and tab scaling, while
 * tab taps post load messages to the host's event bus.
 */
package com.alibaba.android.wing.hybrid.product.plugin.winport.pages.header;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view.MenuModel;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.UrlDisposeLogic;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.LoginHelper;
import com.alibaba.android.wing.util.apibridge.RemoteImgHelper;
import com.alibaba.android.wing.util.apibridge.UTHelper;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页 背景自定义/头部 组件 <Br>
 */
public class view extends RelativeLayout
        implements WingHybridComponentInterface, WingWebView.WingWebViewEffectHandler, View.OnClickListener {

    /**
     * Log tag used when a data-source call or the parsing of its reply fails.
     */
    private static final String TAG = "winport/pages/header";

    // Menu presenter

    private volatile com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view titleMenu;

    // Inner View
    private TextView searchBox;
    private RelativeLayout fansView;

    /**
     * Each gray image (backview, wangview, menuview) sits under a white clickable twin (backBnt,
     * wangBnt, menuBnt) at the same spot. animationHandler, searchupper and lower cross-fade each
     * pair, so the white icons show while the header is expanded and the gray ones once it
     * collapses.
     */
    private ImageView backview, backBnt, wangview, wangBnt, menuview, menuBnt;
    /**
     * Rounded search field background whose setAlpha takes a collapse-driven value rather than a
     * plain opacity; see the anonymous drawable built in drawSearchRelativeViews.
     */
    private Drawable searchbg;

    private ImageView logoimg;

    private RelativeLayout collectionView;

    private FrameLayout brandContainer;

    private RelativeLayout tabContainer;

    private ImageView shililogo;

    private ImageView chengxinlogo;

    private ImageView ratelogo;

    private ImageView star;
    private TextView collectionInfo, fansNum, fansNumUnit, yearnum, companyNameText;

    private ImageView searchBorderLine;

    /**
     * whiteGradient is a white layer inside searchBarContainer that starts fully transparent and
     * reaches full opacity as the header collapses, covering the dark gradient behind the
     * navigation icons.
     */
    private FrameLayout whiteGradient, searchBarContainer;

    private FrameLayout bgPictureContainer;

    /**
     * Layout params of brandContainer. topMargin is the collapse offset: 0 when fully expanded,
     * down to -122.5dp when collapsed. It is written by wingOverScrollBy and setBrandParam.
     */
    private RelativeLayout.LayoutParams brandParam;

    private ImageView facAuthIcon;

    private LinearLayout facAuthContainer;

    private ImageView mMarketIcon;

    /**
     * The four tab arrays share indexes 0 to 3, in the same order as the tab tags, the anchor
     * mapping in getTabIndexWithAnchor and the URLs in tabListener. Only the highlight line of the
     * selected tab is visible.
     */
    private ImageView[] tabLightLines = new ImageView[4]; //黄色高亮线
    private ImageView[] tabimags = new ImageView[4]; //tab图片
    private TextView[] tabtexts = new TextView[4]; //文字
    private RelativeLayout[] tabs = new RelativeLayout[4];

    /**
     * Static, and loaded lazily on first use by the cloud-market styling; after that it is shared
     * by every instance.
     */
    private static Bitmap mHotNormal; //云集市new

    // Private Fiels
    private volatile String memberId = null, userId = null, companyName = null,
            beFavedCount = null, beFavedUnit = null, beFaved = null, rateLogoUrl = null, tpYear = null,
            shili = null, backgroundPic = null, logo = null, companyId = null, loginId = null,
            hasWinport = null, winportStatus = null, domainName = null, pageName = null, wapDomain = null,
            view_mode = null, facAuthLogo = null;
    /**
     * Static icon cache shared by every instance, keyed by the icon names listed in initMockData
     * and filled by loadBitmaps. Views read it with get, so a name that failed to decode yields a
     * null bitmap.
     */
    private static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Per-tab icons: [i][0] is the unselected image and [i][1] the selected one. They are loaded
     * only in the same branch of initMockData that fills bitmaps.
     */
    private static final Bitmap[][] tablogo = new Bitmap[4][2];
    /**
     * Selected-tab icons for cloud-market mode, reloaded on every construction.
     */
    private static final Bitmap[] mCloudMarketTabLogos = new Bitmap[4];

    /**
     * Entries for the more-menu popup. addMenuItems fills it once from the constructor with eight
     * entries, and showMoreMenu hands it to titleMenu.
     */
    private List<MenuModel> menuModels = Collections
            .synchronizedList(new ArrayList<MenuModel>(3));

    // Host Context
    private WingContextImpl mWingContext;

    /**
     * Tab to open after the page resumes, set from the URL anchor: -1 for no or unknown anchor, 0
     * for the default tab, 1 to 3 for a pending switch. delaySendLoadMessage acts only on values
     * above 0 and resets the value to 0, so the switch happens once.
     */
    private volatile int switchIdx = 0;
    /**
     * Product name and version from the parsed URL, reused by dealCollect for its request.
     */
    private String productName, productVersion;
    /**
     * mIsYun comes from the URL's yunwp parameter. mIsCloudMarket is set only when mIsYun is true
     * and the response's cloudMarket flag is true. It switches colors, icons, links and the third
     * tab to the cloud-market variant.
     */
    private boolean mIsYun = false;
    private boolean mIsCloudMarket = false;

    /**
     * Construction order matters. Icons must be cached before any view is built, shop data must be
     * loaded before the views and the menu read the fields, and the brand container must exist
     * before the tab strip is added into it. The data call is synchronous, so constructing the
     * header blocks until the data source answers.
     */
    public view(WingContextImpl context) {
        super(context.getActivity());

        // The six timestamps bracket the init, data and render phases, and are reported once from
        // dispatchDraw.
        initStartTime = System.currentTimeMillis();

        this.mWingContext = context;
        // Paired with unregister in onDetachedFromWindow.
        mWingContext.register(this);
        // Reads the tab anchor from the current URL into switchIdx before any data work. The tab
        // is actually clicked later, on the onResume lifecycle event.
        switchTabWithAnchor();

        // Fills the static icon caches that every add*Views call below reads.
        initMockData(); //写死数据ui用

        initEndTime = System.currentTimeMillis();

        dataStartTime = System.currentTimeMillis();
        // Fills memberId, companyName, logo and the other shop fields that the view builders and
        // displayWinportRelativeDatas read next.
        loadWinportDataWithMemberId(); // 获取抽象数据
        dataEndTime = System.currentTimeMillis();

        renderStartTime = System.currentTimeMillis();
        // The brand container is created first because addTabRelativeViews adds the tab strip into
        // it. The search bar is added to this RelativeLayout after the brand container, so it
        // draws on top of the brand area.
        Context mContext = this.getContext();
        // 品牌相关
        addBrandRelativeViews(mContext); // 品牌、收藏
        // 搜索相关
        addSearchRelativeViews(mContext); // 搜索、购物车等
        // Tab相关
        addTabRelativeViews(mContext); // tab

        // Hidden only after the synchronous data load and the view building have finished.
        mWingContext.hideLoadingView();

        // Uses the logo just loaded, so this call must follow loadWinportDataWithMemberId.
        createWinportMoreMenu(logo);

        // 显示相关店铺字段信息
        displayWinportRelativeDatas();
    }

    // UT
    private long initStartTime;
    private long initEndTime;
    private long dataStartTime;
    private long dataEndTime;
    private long renderStartTime;
    private long renderEndTime;

    /**
     * Render time ends at a draw of this view. renderEndTime is updated on every draw, but the
     * timings are reported only once per page context.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        renderEndTime = System.currentTimeMillis();

        // pageRenderFinishTime starts at Long.MAX_VALUE, and only the first compareAndSet that
        // swaps it succeeds. The timings are therefore reported by whichever caller draws first,
        // and later draws of this header send nothing.
        boolean success = mWingContext.pageRenderFinishTime.compareAndSet(Long.MAX_VALUE, renderEndTime);
        if (success) {
            // 记录测量结果
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reporting runs on a new thread so the draw pass is not held up. A missing
                    // utHelper bean skips it.
                    final UTHelper utHelper = BeanFactory.getBean("utHelper");
                    if (utHelper != null) {
                        utHelper.recordComponentTime(mWingContext.curProduct.name,
                                mWingContext.curProduct.version, mWingContext.getViewURL(), "pages/header",
                                initEndTime - initStartTime, dataEndTime - dataStartTime,
                                renderEndTime - renderStartTime);
                        utHelper.recordPageTime(mWingContext.curProduct.name,
                                mWingContext.curProduct.version, mWingContext.getViewURL(),
                                renderEndTime - mWingContext.pageStartTime);
                    }
                }
            }).start();
        }
    }

    /**
     * Dispatches on the tag set on each clickable view in drawSearchRelativeViews; views with any
     * other tag are ignored. The tab views use tabListener instead.
     */
    @Override
    public void onClick(View v) {
        Object vTag = v.getTag();
        if ("goback".equals(vTag)) {
            mWingContext.getActivity().finish();
        } else if ("search".equals(vTag)) {
            forward2Search();
        } else if ("wangwang".equals(vTag)) {
            forward2Wangwang();
        } else if ("menu".equals(vTag)) {
            showMoreMenu();
        }
    }

    /**
     * The interface hooks below return fixed values or do nothing. The header gets its data in the
     * constructor and reacts only to lifecycle messages and overscroll.
     */
    @Override
    public int getComponentId() {
        return 0;
    }

    @Override
    public void setHybridViewModel(WingHybridViewComponentModel wingHybridViewComponent) {
    }

    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return null;
    }

    @Override
    public void onEvent(HybridBaseMessage event) {
    }

    @Override
    public void onEventMainThread(HybridMainThreadMessage event) {
    }

    @Override
    public void onEventBackgroundThread(HybridBackgroundThreadMessage event) {
    }

    @Override
    public void onEventAsync(HybridAsyncMessage event) {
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
    public void trigger(String eventName, Object data) {
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    /**
     * Drives the header collapse from the host web view's overscroll. A positive deltaY pulls the
     * brand container up by the same number of pixels, clamped at -122.5dp. A negative deltaY near
     * the top of the page animates it back to 0. Always returns false.
     */
    @Override
    public boolean wingOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                    int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                    boolean isTouchEvent) {
        if (deltaY > 0) { // Scroll down
            // Example at density 2: the limit is -245px. With topMargin -200 and deltaY 60, the
            // sum -260 passes the limit, so the margin is clamped to -245. With deltaY 30 it
            // becomes -230 instead.
            if (brandParam != null && brandParam.topMargin > -dpToPx(122.5)) {
                // Middle Position
                    if (-deltaY + brandParam.topMargin < -dpToPx(122.5)) {
                        brandParam.topMargin = -dpToPx(122.5);
                        brandContainer.setLayoutParams(brandParam);
                        animationHandler(brandParam.topMargin);
                    } else {
                        brandParam.topMargin = -deltaY + brandParam.topMargin;
                        brandContainer.setLayoutParams(brandParam);
                        animationHandler(brandParam.topMargin);
                    }
            }
        } else if (deltaY < 0 && (deltaY + scrollY < 5) && brandParam != null) { // Scroll up
            // Runs only when the scroll would end within 5px of the top. ObjectAnimator finds
            // getBrandParam and setBrandParam by the property name brandParam, so renaming those
            // methods stops this animation. Each animated value goes through setBrandParam and so
            // through animationHandler.
            int h = brandParam.topMargin;
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "brandParam", h, 0);
            animator.setDuration(100);
            animator.start();
        }
        return false;
    }

    @Override
    public void onEventMainThread(HybridLifecycleMessage event) {
        // Lifecycle events from the host trigger any pending anchor tab switch.
        delaySendLoadMessage(event);
    }

    /**
     * Only an onResume event with a pending tab above 0 acts. switchIdx is cleared before the
     * click is posted, so later resumes do not click again.
     */
    private void delaySendLoadMessage(HybridLifecycleMessage event) {
        if (switchIdx > 0) {
            if (event.getType() != HybridLifecycleMessage.LifecycleType.onCreate
                    && event.getType() == HybridLifecycleMessage.LifecycleType.onResume) {
                final RelativeLayout tab = tabs[switchIdx];
                switchIdx = 0;
                if (tab != null) {
                    // The click is posted 200ms later on the host handler. performClick goes
                    // through tabListener, which highlights the tab and posts its load message as
                    // a user tap would.
                    mWingContext.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tab.performClick();
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops event delivery once the header leaves the window.
        mWingContext.unregister(this);
    }

    /**
     * Decodes a bitmap from a resource on the class path of Setting. Any failure is swallowed and
     * returns null, unlike getBitmapFromSrc, which lets exceptions escape.
     */
    private Bitmap getBitmapFromRes(String path) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = Setting.class.getClassLoader().getResourceAsStream(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
        } finally {
            IOUtils.closeQuietly(is);
        }
        return bitmap;
    }

    /**
     * Decodes an image from the product's cached copy of resPath, looked up through the product
     * index. Stream or decode failures return null; the index lookup and the CacheItem
     * construction sit outside the try.
     */
    private Bitmap getBitmap(Product winport, String resPath) {
        ProductIndexItem prdIdxItem = winport.getPrdIdxItem(resPath);
        CacheItem cacheItem = new CacheItem(prdIdxItem);
        Bitmap bitmap = null;
        InputStream cacheAsInputStream = null;
        try {
            cacheAsInputStream = cacheItem.getCacheAsInputStream();
            bitmap = BitmapFactory.decodeStream(cacheAsInputStream);
        } catch (Throwable e) {
        } finally {
            IOUtils.closeQuietly(cacheAsInputStream);
        }
        return bitmap;
    }

    // wangwang
    private void forward2Wangwang() {
        // A logged-in user whose login id matches the shop's loginId gets a toast and no chat
        // page. Without a loginHelper bean the check is skipped.
        LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
        if (loginHelper != null) {
            String curLoginId = loginHelper.getLoginId();
            if (curLoginId != null && curLoginId.equals(loginId)) {
                Toast.makeText(getContext(), "您不能与自己聊天！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The shop's loginId is appended to the chat URL, which the host's URL logic then opens.
        String actionUrl = "http://wangwang.m.1688.com/index.htm?id=&siteid=cnalichn&clientid="
                + loginId;
        UrlDisposeLogic.actionToUrl(actionUrl, mWingContext, null);
    }

    /**
     * Opens the search page in a new activity through the web view action. The page URL, carrying
     * the current memberId, is passed in the URL extra.
     */
    private void forward2Search() {
        Intent intent = new Intent();
        intent.setAction(WingConstants.ACTION_WEBVIEW);
        intent.putExtra("URL", "http://winport.m.1688.com/page/offersearch.html?memberId=" + memberId);
        mWingContext.getActivity().startActivity(intent);
    }

    /**
     * Blocks on dataSource.call and fills the shop fields. Any other failure after the call is
     * logged, leaving the fields not yet assigned at null.
     */
    private void loadWinportDataWithMemberId() {

        final String curURL = mWingContext.getViewURL();
        ProductURL productURL = Router.parse(curURL);
        // Without a parsable URL nothing is requested and every shop field stays null, including
        // memberId.
        if (productURL == null) {
            return;
        }
        // An absent memberId becomes an empty string; the response's memberId replaces it further
        // down.
        memberId = productURL.getParam("memberId");
        if (memberId == null) {
            memberId = "";
        }
        pageName = productURL.getParam("pageName");
        view_mode = productURL.getParam("view_mode");
        wapDomain = productURL.getParam("wapDomain");
        mIsYun = false;
        // Boolean.parseBoolean is true only for true in any letter case, so yunwp=1 or yunwp=yes
        // leaves mIsYun false.
        if (productURL.getParams().containsKey("yunwp")) {
            String isIncludeYun = productURL.getParam("yunwp");
            if (!TextUtils.isEmpty(isIncludeYun)) {
                mIsYun = Boolean.parseBoolean(isIncludeYun);
            }
        }

        final Product product = productURL.getProduct();

        productName = product.name;
        productVersion = product.version;

        // Request shape: {parameter:{memberId, queryParam:{bizScene, designState}}, ds,
        // productName, version, type}. bizScene is yunmarket in yun mode and winport otherwise.
        JSONObject request = new JSONObject();
        JSONObject parameter = new JSONObject();
        parameter.put("memberId", memberId);

        JSONObject otherParams = new JSONObject();
        if(mIsYun) {
            otherParams.put("bizScene","yunmarket");
        }else {
            otherParams.put("bizScene","winport");
        }
        otherParams.put("designState","publish");
        parameter.put("queryParam",otherParams);

        request.put("parameter", parameter);
        // 这里判断用户登录怎用不同的数据源
        String dsName = "pages.company.infonoauth";
        // Logged-in users are served by the auth data source and others by the no-auth one. The
        // chosen name also keys the response below.
        LoginHelper loginHelper = BeanFactory.getBean("loginHelper");
        if (loginHelper != null && loginHelper.isLogin()) {
            dsName = "pages.company.infoauth";
        }
        request.put("ds", dsName);
        request.put("productName", product.name);
        request.put("version", product.version);
        request.put("type", view_mode);

        // A missing dataSource bean skips the load entirely.
        final DataSource dataSource = BeanFactory.getBean("dataSource");
        if (dataSource != null) {
            try {
                // Blocking call on the constructing thread.
                String data = dataSource.call(request);
                // The shop block sits under data, keyed by productName + '.' + dsName, for example
                // winport.pages.company.infoauth when the product is winport and the user is
                // logged in.
                JSONObject responseData = JSONObject.parseObject(data).getJSONObject("data");
                JSONObject headerJson = responseData
                        .getJSONObject(product.name + '.' + dsName);

                // 是否有店铺
                hasWinport = headerJson.getString("hasWinport");
                winportStatus = headerJson.getString("winportStatus");
                // 获取店铺画像
                loginId = headerJson.getString("loginId");// 用于聊天
                companyId = headerJson.getString("companyId");
                // The response memberId replaces the URL value, so later links, menus and tab URLs
                // use the server's id.
                memberId = headerJson.getString("memberId");
                userId = headerJson.getString("userId");// feeds页面需要
                companyName = headerJson.getString("companyName");// 公司名称
                logo = headerJson.getString("logo");// 头像

                // A missing appData or backgroundSelect leaves the background picture unset.
                JSONObject appData = headerJson.getJSONObject("appData");
                JSONObject backgroundSelect = appData == null ? null : appData.getJSONObject("backgroundSelect");
                backgroundPic = backgroundSelect == null ? null : backgroundSelect.getString("backgroundPic");// 背景图

                shili = headerJson.getString("shili");
                facAuthLogo = headerJson.getString("facAuthLogo");
                tpYear = headerJson.getString("tpYear");
                rateLogoUrl = headerJson.getString("rateLogoUrl");
                beFaved = headerJson.getString("beFaved");
                beFavedCount = headerJson.getString("beFavedCount");

                // Without the key, mIsCloudMarket keeps its previous value, which is false on the
                // first load.
                if (headerJson.containsKey("cloudMarket")) {
                    mIsCloudMarket = mIsYun && headerJson.getBoolean("cloudMarket");
                }

                // 粉丝数
                int beFavedCountNum = 0;
                // A null or non-numeric count leaves beFavedCountNum at 0.
                try {
                    beFavedCountNum = Integer.valueOf(beFavedCount);
                } catch (NumberFormatException e) {
                }
                // Examples: 123456 becomes "12" with 万; 12500 becomes "1.2" with 万, since half
                // rounds down; 1250 becomes "1.2" with 千; 999 stays "999" with a space as unit. A
                // missing or non-numeric count is kept as it came, with a space as unit, so the
                // redirect check below still runs.
                if (beFavedCountNum >= 100000) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 10000.0);
                    beFavedCount = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_DOWN).toString();
                    beFavedUnit = "万";
                } else if (beFavedCountNum >= 10000) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 10000.0);
                    beFavedCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).toString();
                    beFavedUnit = "万";
                } else if (beFavedCountNum >= 1000) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 1000.0);
                    beFavedCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).toString();
                    beFavedUnit = "千";
                } else {
                    beFavedUnit = " ";
                }

                // A missing shop, or any status other than enable (a missing status included),
                // makes the context load the archive page for this memberId. The constructor still
                // goes on to build the header.
                if ("false".equals(hasWinport) || !"enable".equals(winportStatus)) {
                    // 没有店铺的链接
                    mWingContext
                            .loadURL("http://winport.m.1688.com/page/archive.html?memberId=" + memberId);
                }

            } catch (Throwable e) {
                WingLOG.e(TAG, "Get Data fail!", e);
            }
        }
    }

    // Collection
    private void dealCollect() {

        // Toggles the favourite state on the server and updates the toggle and the fan count from
        // the reply. The call blocks inside the click handler.
        JSONObject request = new JSONObject();
        // companyId is spliced into JSON text, so it must form a valid JSON value such as a
        // number; this parse sits outside the try. The collection view is hidden when companyId is
        // empty.
        JSONObject parameter = JSONObject.parseObject("{\"companyId\":" + companyId + "}");
        request.put("parameter", parameter);
        request.put("ds", "pages.company.dofav");
        request.put("productName", productName);
        request.put("version", productVersion);
        request.put("type", view_mode);

        final DataSource dataSource = BeanFactory.getBean("dataSource");
        if (dataSource != null) {
            try {
                // An empty reply changes nothing and shows no toast.
                String data = dataSource.call(request);
                if (!TextUtils.isEmpty(data)) {
                    JSONObject favJson = JSONObject.parseObject(data).getJSONObject("data")
                            .getJSONObject("winport.pages.company.dofav");
                    // faved decides the new state. The toggle's look and the toast are applied
                    // before the count is parsed.
                    if ("true".equals(favJson.getString("faved"))) {
                        collected();
                        Toast.makeText(getContext(), "您已收藏本公司！", Toast.LENGTH_SHORT).show();
                    } else {
                        uncollected();
                        Toast.makeText(getContext(), "您取消收藏本公司！", Toast.LENGTH_SHORT).show();
                    }

                    // These locals shadow the fields of the same names, so the beFavedCount and
                    // beFavedUnit fields keep the values from the initial load.
                    String beFavedCount = favJson.getString("beFavedCount");
                    String beFavedUnit;
                    // Same rounding as in the data load, but here a non-numeric count throws and
                    // is only logged. The fan text then keeps its old value while the toggle has
                    // already changed. Example: 10049 gives 1.0 with the 万 unit.
                    int beFavedCountNum = Integer.valueOf(beFavedCount);
                    if (beFavedCountNum >= 100000) {
                        BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 10000.0);
                        beFavedCount = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_DOWN).toString();
                        beFavedUnit = "万";
                    } else if (beFavedCountNum >= 10000) {
                        BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 10000.0);
                        beFavedCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).toString();
                        beFavedUnit = "万";
                    } else if (beFavedCountNum >= 1000) {
                        BigDecimal bigDecimal = BigDecimal.valueOf(beFavedCountNum / 1000.0);
                        beFavedCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).toString();
                        beFavedUnit = "千";
                    } else {
                        beFavedUnit = " ";
                    }

                    fansNum.setText(beFavedCount);
                    fansNumUnit.setText(beFavedUnit);
                }
            } catch (Throwable e) {
                WingLOG.e(TAG, "Get Data fail!", e);
            }
        }

    }

    /**
     * 显示相关店铺字段信息
     */
    private void displayWinportRelativeDatas() {
        // Copies the loaded fields into the views built earlier, so it must run after all
        // add*Views calls.
        companyNameText.setText(companyName);

        // Width 0 as well as INVISIBLE collapses the badge, so the RIGHT_OF siblings after it
        // shift left; INVISIBLE alone would keep the gap. A missing shili counts as false.
        if ((shili == null) || shili.equals("false")) {
            shililogo.getLayoutParams().width = 0;
            shililogo.setVisibility(INVISIBLE);
        }

        // A null or 0 year hides both the year text and its logo in the same way.
        if ((tpYear == null) || tpYear.equals("0")) {
            yearnum.getLayoutParams().width = 0;
            yearnum.setVisibility(INVISIBLE);
            chengxinlogo.getLayoutParams().width = 0;
            chengxinlogo.setVisibility(INVISIBLE);
        } else {
            yearnum.setText(tpYear + "年");
        }

        // 展示收藏信息
        if (TextUtils.isEmpty(companyId)) {
            // Without a companyId the fan count and the favourite toggle are removed, since
            // dealCollect needs that id.
            fansView.setVisibility(GONE);
            collectionView.setVisibility(GONE);
        } else {
            fansNum.setText(beFavedCount);
            fansNumUnit.setText(beFavedUnit);
            if ((beFaved == null) || beFaved.equals("false")) {
                uncollected();
            } else {
                collected();
            }

        }

        // The container and its two divider lines collapse when there is no logo to show, so
        // ratelogo moves left.
        if (TextUtils.isEmpty(facAuthLogo)) {
            facAuthContainer.getLayoutParams().width = 0;
            facAuthContainer.setVisibility(INVISIBLE);
        }

        // 获取远程图片
        new AsyncDownloadImage().execute(new String[][]{new String[0]});

        // Swich UI to Market-Management
        if (mIsCloudMarket) {
            // Cloud-market mode restyles the default views after they exist: red-accent selected
            // text and highlight lines, a dark fan box, a market icon next to the name, the
            // cloud-market icon on tab 0, and a different icon and label on tab 2. tabListener
            // reapplies the tab 2 icon on every switch.
            tabtexts[0].setTextColor(0xffff404c);
            fansView.setBackgroundColor(0xff333333);
            for (int i = 0; i < 4; i++) {
                tabLightLines[i].setBackgroundColor(0xffff404c);
            }
            mMarketIcon.setImageBitmap(getBitmapFromSrc("res/drawable/icon_winport_market.png"));
            setBackgroundWithBitmap(tabimags[0], mCloudMarketTabLogos[0]);
            if (mHotNormal == null) {
                mHotNormal = getBitmapFromSrc("res/drawable/icon_cloud_market_new_normal.png");
            }
            setBackgroundWithBitmap(tabimags[2], mHotNormal);
            tabtexts[2].setText("店铺热销");
        }

    }

    /**
     * Asyn download image sources
     */
    private class AsyncDownloadImage extends AsyncTask<String[], Void, Bitmap[]> {
        /**
         * Downloads the four remote images off the main thread, in slot order logo, background,
         * rating, factory-auth logo; the params are ignored. Without a remoteImgHelper bean all
         * slots stay null. The fields read here were set by the synchronous load before execute
         * was called.
         */
        @Override
        protected Bitmap[] doInBackground(String[]... params) {
            Bitmap[] bitmaps = new Bitmap[4];
            RemoteImgHelper remoteImgHelper = BeanFactory.getBean("remoteImgHelper");
            if (remoteImgHelper != null) {
                bitmaps[0] = loadRemoteImage(remoteImgHelper, logo, false);
                bitmaps[1] = loadRemoteImage(remoteImgHelper, backgroundPic, true);
                bitmaps[2] = loadRemoteImage(remoteImgHelper, rateLogoUrl, false);
                bitmaps[3] = loadRemoteImage(remoteImgHelper, facAuthLogo, false);
            }
            return bitmaps;
        }

        /**
         * An empty or null url gives null. The background path gets a fixed host prepended. Other
         * urls without an http prefix get http: prepended, which turns a protocol-relative url
         * starting with // into an http one.
         */
        private Bitmap loadRemoteImage(RemoteImgHelper remoteImgHelper, String url, boolean isAppendHost) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(url)) {
                String imgUrl;
                if (isAppendHost) {
                    imgUrl = "http://img.china.alibaba.com" + url;
                } else {
                    if (url.startsWith("http")) {
                        imgUrl = url;
                    } else {
                        imgUrl = "http:" + url;
                    }
                }
                // Null bytes or undecodable data leave the slot null.
                byte[] imgBytes = remoteImgHelper.downloadImg(imgUrl);
                if (imgBytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                }
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. The logo always gets an image, falling back to the cached
         * default_logo. The other three views keep their current look when their slot is null.
         */
        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            if (logoimg != null) {
                if (bitmaps[0] != null) {
                    logoimg.setImageBitmap(bitmaps[0]);
                } else {
                    // view.bitmaps names the static cache, because the parameter bitmaps shadows
                    // it here.
                    logoimg.setImageBitmap(view.bitmaps.get("default_logo"));
                }

            }

            if (bitmaps[1] != null && bgPictureContainer != null) {
                setBackgroundWithBitmap(bgPictureContainer, bitmaps[1]);
            }
            // 设置信用等级图标
            if (bitmaps[2] != null && ratelogo != null) {
                ratelogo.setImageBitmap(bitmaps[2]);
            }
            // 设置诚信通年份图标
            if (bitmaps[3] != null && facAuthIcon != null) {
                facAuthIcon.setImageBitmap(bitmaps[3]);
            }

        }
    }

    /**
     * 收藏成功
     */
    private void collected() {
        // Favourited look. In cloud-market mode it is a white box with red text and the faved
        // icon; otherwise it is a red box with white text and the solid white star.
        if (mIsCloudMarket) {
            collectionView.setBackgroundColor(0xffffffff);
            setBackgroundWithBitmap(star, getBitmapFromSrc("res/drawable/icon_cloud_market_faved.png"));
            collectionInfo.setTextColor(0xffff404c);
        } else {
            collectionView.setBackgroundColor(0xffcd1d00);
            collectionInfo.setTextColor(0xffffffff);
            setBackgroundWithBitmap(star, bitmaps.get("starsolidwhite"));
        }
        collectionInfo.setText("已收藏");
    }

    /**
     * 收藏失败
     */
    private void uncollected() {
        // Unfavourited look: a red box in cloud-market mode or an orange one otherwise, with the
        // hollow white star and white text in both modes.
        if (mIsCloudMarket) {
            collectionView.setBackgroundColor(0xffff404c);
        } else {
            collectionView.setBackgroundColor(Color.rgb(255, 115, 0));
        }
        setBackgroundWithBitmap(star, bitmaps.get("starwhite"));
        collectionInfo.setTextColor(0xffffffff);
        collectionInfo.setText("收藏");
    }

    /**
     * Builds the factory-auth group, a LinearLayout of divider, 16dp icon and divider, and places
     * it right of the year text along the panel bottom. Returns the group's new id so ratelogo can
     * be laid out to its right.
     */
    private int createFacAuthRelativeViews(Context mContext, RelativeLayout brandPanel,
                                           int yearNumId) {
        facAuthContainer = new LinearLayout(mContext); // 诚信通图标容器
        facAuthContainer.setPadding(dpToPx(9), 0, 0, 0);
        int facAuthId = WingHybridViewControl.generateGlobalViewId();
        facAuthContainer.setId(facAuthId);
        facAuthContainer.removeAllViews();
        facAuthContainer.setGravity(Gravity.CENTER_VERTICAL);
        facAuthContainer.setOrientation(LinearLayout.HORIZONTAL); //横向布局
        RelativeLayout leftLineContainer = drawShadowLine(mContext);
        // Both dividers share these 2x20dp params.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(dpToPx(2), dpToPx(20));
        facAuthContainer.addView(leftLineContainer, lineLayoutParams);
        facAuthIcon = new ImageView(mContext);
        facAuthIcon.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams facAuthLayoutParams = new LinearLayout.LayoutParams(dpToPx(16),
                dpToPx(16));
        facAuthLayoutParams.setMargins(dpToPx(9), 0, dpToPx(9), 0);
        facAuthContainer.addView(facAuthIcon, facAuthLayoutParams);
        RelativeLayout rightLineContainer = drawShadowLine(mContext);
        facAuthContainer.addView(rightLineContainer, lineLayoutParams);

        LayoutParams facAuthParam = new LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(20));
        facAuthParam.addRule(RelativeLayout.RIGHT_OF, yearNumId);
        facAuthParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        facAuthParam.setMargins(0, 0, 0, dpToPx(1));
        brandPanel.addView(facAuthContainer, facAuthParam);
        return facAuthId;
    }

    /**
     * Returns a 2x20dp divider: a faint dark strip with a white 0.5dp line centered on it. At
     * density 2 the white line is int(1.0 + 0.5) = 1px wide.
     */
    private RelativeLayout drawShadowLine(Context mContext) {
        RelativeLayout lineContainer = new RelativeLayout(mContext);
        lineContainer.removeAllViews();

        View afterLine = new View(mContext); //投影
        afterLine.setBackgroundColor(Color.parseColor("#10000000"));
        LayoutParams leftAfterParams = new LayoutParams(dpToPx(2), dpToPx(20));
        lineContainer.addView(afterLine, leftAfterParams);

        View beforeLine = new View(mContext); //正常竖线
        beforeLine.setBackgroundColor(Color.WHITE);
        LayoutParams beforeParams = new LayoutParams(dpToPx(0.5), dpToPx(16));
        beforeParams.addRule(CENTER_IN_PARENT);
        lineContainer.addView(beforeLine, beforeParams);

        return lineContainer;
    }

    /**
     * Builds the tappable brand panel. A 50dp logo sits on the left, with the company name and
     * market icon to its right. A bottom row of badges is chained by RIGHT_OF: shili, chengxin,
     * year text, factory-auth group, rating image. Hiding a badge with width 0 lets the rest of
     * the chain close up.
     */
    private void drawCompanyRelativeViews(Context context) {
        RelativeLayout brandPanel = new RelativeLayout(context);

        brandPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // memberId and mIsCloudMarket are read at tap time, so the values from the
                // response apply.
                String targetUrl = "http://winport.m.1688.com/page/archive/view.html?memberId=" + memberId;

                if(mIsCloudMarket) {
                    targetUrl = "http://yun.m.1688.com/page/sellerinfo.html?memberId=" + memberId;
                }
                UrlDisposeLogic.actionToUrl(targetUrl,
                        mWingContext, null);
            }
        });

        logoimg = new ImageView(context);
        int logoImgId = WingHybridViewControl.generateGlobalViewId();
        logoimg.setId(logoImgId);

        LayoutParams logo_param = new LayoutParams(dpToPx(50), dpToPx(50));
        logo_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        brandPanel.addView(logoimg, logo_param);

        LinearLayout companyContainer = new LinearLayout(context);
        companyContainer.setOrientation(LinearLayout.HORIZONTAL);
        companyContainer.setGravity(Gravity.CENTER_VERTICAL);

        companyNameText = new TextView(context);
        companyNameText.setText(companyName);
        companyNameText.setSingleLine(true);
        companyNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        companyNameText.setTextColor(Color.WHITE);
        companyNameText.setShadowLayer(10, 2, 2, 0xff000000);
        companyNameText.setEllipsize(TruncateAt.END);
        companyNameText.setSingleLine(true);
        LinearLayout.LayoutParams companyNameParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        companyContainer.addView(companyNameText, companyNameParms);

        mMarketIcon = new ImageView(context);
        LinearLayout.LayoutParams marketParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        marketParams.leftMargin = dpToPx(6);
        marketParams.topMargin = dpToPx(1);
        companyContainer.addView(mMarketIcon, marketParams);

        LayoutParams companyContainerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        companyContainerParams.addRule(RelativeLayout.RIGHT_OF, logoImgId);
        companyContainerParams.setMargins(dpToPx(10), 0, 0, 0);
        brandPanel.addView(companyContainer, companyContainerParams);

        shililogo = new ImageView(context);
        int shiliLogoId = WingHybridViewControl.generateGlobalViewId();
        shililogo.setId(shiliLogoId);
        shililogo.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmaps.get("shililogo")));
        LayoutParams shiliParam = new LayoutParams(dpToPx(16), dpToPx(16));
        shiliParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shiliParam.addRule(RelativeLayout.RIGHT_OF, logoImgId);
        shiliParam.setMargins(dpToPx(10), 0, 0, dpToPx(3));
        brandPanel.addView(shililogo, shiliParam);

        chengxinlogo = new ImageView(context);
        int chengxinLogoId = WingHybridViewControl.generateGlobalViewId();
        chengxinlogo.setId(chengxinLogoId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            chengxinlogo.setBackground(new BitmapDrawable(getContext().getResources(), bitmaps.get("chengxinlogo")));
        } else {
            chengxinlogo.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmaps.get("chengxinlogo")));
        }
        LayoutParams chengxinParam = new LayoutParams(dpToPx(16), dpToPx(16));
        chengxinParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        chengxinParam.addRule(RelativeLayout.RIGHT_OF, shiliLogoId);
        chengxinParam.setMargins(dpToPx(10), 0, 0, dpToPx(3));
        brandPanel.addView(chengxinlogo, chengxinParam);

        yearnum = new TextView(context);
        // A null tpYear gives the text null followed by the unit here; displayWinportRelativeDatas
        // then hides the text.
        yearnum.setText(tpYear + "年");
        yearnum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        yearnum.setTextColor(Color.WHITE);
        yearnum.setShadowLayer(10, 2, 2, 0xff000000);
        int yearNumId = WingHybridViewControl.generateGlobalViewId();
        yearnum.setId(yearNumId);

        LayoutParams yearParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        yearParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        yearParam.addRule(RelativeLayout.RIGHT_OF, chengxinLogoId);
        yearParam.setMargins(dpToPx(10), 0, 0, dpToPx(3));
        brandPanel.addView(yearnum, yearParam);

        // The returned id anchors ratelogo to the right of the factory-auth group.
        int facAuthId = createFacAuthRelativeViews(context, brandPanel, yearNumId);

        // 增加诚信通、实力商家等标识图片
        ratelogo = new ImageView(context);
        ratelogo.setScaleType(ScaleType.FIT_START);
        LayoutParams rateParam = new LayoutParams(dpToPx(80), dpToPx(16));
        rateParam.addRule(RelativeLayout.RIGHT_OF, facAuthId);
        rateParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rateParam.setMargins(dpToPx(10), 0, 0, dpToPx(3));
        brandPanel.addView(ratelogo, rateParam);

        // The panel is 308x50dp at topMargin 95dp, so it ends at 145dp, inside the 150dp
        // background.
        FrameLayout.LayoutParams brand_param = new FrameLayout.LayoutParams(dpToPx(308),
                dpToPx(50));
        brand_param.topMargin = dpToPx(95);
        brandContainer.addView(brandPanel, brand_param);
    }

    /**
     * White 150dp box at the top of brandContainer; the downloaded background picture later
     * becomes its background. It is added first, so everything else in the container draws over
     * it.
     */
    private void drawBackgroundPictureViews(Context context) {
        bgPictureContainer = new FrameLayout(context);
        bgPictureContainer.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams bg_param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dpToPx(150)); //背景图
        brandContainer.addView(bgPictureContainer, bg_param);
    }

    /**
     * Builds the navigation bar inside searchBarContainer, which the caller must create first.
     * From bottom to top the bar stacks a dark gradient background, the white fading layer, a 1px
     * border at the bottom, and the row of back button, search field, chat button and menu button.
     */
    private void drawSearchRelativeViews() {
        Context mContext = getContext();
        GradientDrawable gradientBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#CC000000"), Color.parseColor("#20000000")});
        gradientBg.setShape(GradientDrawable.RECTANGLE);
        // The view has not been laid out yet, so getWidth is 0 here. As a background, the gradient
        // is stretched to the container's bounds anyway.
        gradientBg.setSize(this.getWidth(), dpToPx(40));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            searchBarContainer.setBackground(gradientBg);//搜索栏容器
        } else {
            searchBarContainer.setBackgroundDrawable(gradientBg);
        }
        // Partial opacity of 200 out of 255 on the dark gradient.
        searchBarContainer.getBackground().setAlpha(200);

        FrameLayout.LayoutParams navGrad_param = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(45)); //高度
        searchBarContainer.setLayoutParams(navGrad_param);

        // Starts at alpha 0; animationHandler and searchupper raise it to 255 as the header
        // collapses.
        whiteGradient = new FrameLayout(mContext); //白色背景
        FrameLayout.LayoutParams white_param = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        whiteGradient.setBackgroundColor(Color.WHITE);
        whiteGradient.getBackground().setAlpha(0);
        searchBarContainer.addView(whiteGradient, white_param);

        RelativeLayout navPanel = new RelativeLayout(mContext);

        LayoutParams nav_param = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45));

        Resources resources = getContext().getResources();

        // Gray images are added before their white twins and share the same LayoutParams, so each
        // white button draws over its gray image at the same spot and takes the taps. Image alpha
        // only changes drawing, so a faded white button still receives clicks.
        backview = new ImageView(mContext);
        backview.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("backgray")));
        LayoutParams back_Param = new LayoutParams(dpToPx(35), dpToPx(45));
        back_Param.addRule(RelativeLayout.CENTER_VERTICAL);
        back_Param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backview.setPadding(dpToPx(15), dpToPx(12.5), dpToPx(0), dpToPx(12.5));
        navPanel.addView(backview, back_Param);

        backBnt = new ImageView(mContext);
        backBnt.setTag("goback");
        int backBntId = WingHybridViewControl.generateGlobalViewId();
        backBnt.setId(backBntId);
        backBnt.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("backwhite")));
        backBnt.setOnClickListener(this);
        backBnt.setPadding(dpToPx(15), dpToPx(12.5), dpToPx(0), dpToPx(12.5));
        backBnt.setBackgroundColor(Color.TRANSPARENT);
        navPanel.addView(backBnt, back_Param);

        wangview = new ImageView(mContext);
        wangview.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("wangwanggray")));
        LayoutParams wang_Param = new LayoutParams(dpToPx(45), dpToPx(45));
        wang_Param.addRule(RelativeLayout.CENTER_VERTICAL);
        // The menu button's id is generated here so the chat pair can be placed LEFT_OF it.
        // RelativeLayout resolves the rule at layout time, after menuBnt has received the id.
        int menuBntId = WingHybridViewControl.generateGlobalViewId();
        wang_Param.addRule(RelativeLayout.LEFT_OF, menuBntId);
        wangview.setPadding(dpToPx(12.5), dpToPx(12.5), dpToPx(12.5), dpToPx(12.5));
        navPanel.addView(wangview, wang_Param);

        wangBnt = new ImageView(mContext);
        wangBnt.setTag("wangwang");
        wangBnt.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("wangwangwhite")));
        int wangBntId = WingHybridViewControl.generateGlobalViewId();
        wangBnt.setId(wangBntId);
        wangBnt.setOnClickListener(this);
        wangBnt.setPadding(dpToPx(12.5), dpToPx(12.5), dpToPx(12.5), dpToPx(12.5));
        wangBnt.setBackgroundColor(9);
        navPanel.addView(wangBnt, wang_Param);

        menuview = new ImageView(mContext);
        menuview.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("menugray")));
        LayoutParams menu_Param = new LayoutParams(dpToPx(45), dpToPx(45));
        menu_Param.addRule(RelativeLayout.CENTER_VERTICAL);
        menu_Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuview.setPadding(dpToPx(12.5), dpToPx(12.5), dpToPx(12.5), dpToPx(12.5));
        navPanel.addView(menuview, menu_Param);

        menuBnt = new ImageView(mContext);
        menuBnt.setTag("menu");
        menuBnt.setId(menuBntId);
        menuBnt.setOnClickListener(this);
        menuBnt.setImageDrawable(new BitmapDrawable(resources, bitmaps.get("menuwhite")));
        menuBnt.setPadding(dpToPx(12.5), dpToPx(12.5), dpToPx(12.5), dpToPx(12.5));
        menuBnt.setBackgroundColor(Color.TRANSPARENT);
        navPanel.addView(menuBnt, menu_Param);

        searchBox = new TextView(mContext);
        searchBox.setClickable(true);
        searchBox.setTag("search");
        searchBox.setOnClickListener(this);
        int searchBgId = WingHybridViewControl.generateGlobalViewId();
        searchBox.setId(searchBgId);
        searchBox.setPadding(dpToPx(0), dpToPx(5), dpToPx(10), dpToPx(5));
        // Custom background: a light gray round rect with a translucent white one drawn over it.
        // Both are sized to the search box at draw time and use a 5px corner radius.
        searchbg = new Drawable() {

            Paint paint = new Paint();
            Paint paintBlack = new Paint();

            @Override
            public void draw(Canvas canvas) {
                int width = searchBox.getWidth();
                int height = searchBox.getHeight();
                RectF rect = new RectF(0, 0, width, height);
                canvas.drawRoundRect(rect, 5, 5, paintBlack);
                canvas.drawRoundRect(rect, 5, 5, paint);

            }

            // The argument is a collapse value divided by dpToPx(115) rather than 255: the white
            // layer fades from 150 as the gray layer rises. At density 2, dpToPx(115) is 230.
            // setAlpha(0) gives white 150 and gray 0, and setAlpha(229) gives white 150 -
            // 34350/230 = 1 and gray 58395/230 = 253, in integer math.
            @Override
            public void setAlpha(int alpha) {
                paint.setColor(Color.argb(150 - alpha * 150 / dpToPx(115), 255, 255, 255));
                paintBlack.setColor(Color.argb(alpha * 255 / dpToPx(115), 235, 235, 235));
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };

        searchBox.setText("请输入关键字");
        searchBox.setTextColor(Color.rgb(170, 170, 170));
        // Sets the expanded look before the drawable is attached to the search box.
        searchbg.setAlpha(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            searchBox.setBackground(searchbg);
        } else {
            searchBox.setBackgroundDrawable(searchbg);
        }

        Drawable searchLogo = new BitmapDrawable(resources, bitmaps.get("searchgray"));
        searchLogo.setBounds(0, 0, dpToPx(20), dpToPx(20));
        searchBox.setCompoundDrawables(searchLogo, null, null, null);
        searchBox.setCompoundDrawablePadding(dpToPx(5));
        // This padding replaces the one set earlier on searchBox.
        searchBox.setPadding(dpToPx(7.5), dpToPx(5), dpToPx(7.5), dpToPx(5));

        // The field fills the space between the back button and the chat button, with 15dp margins
        // on both sides.
        LayoutParams search_Param = new LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(30));
        search_Param.addRule(RelativeLayout.RIGHT_OF, backBntId);
        search_Param.addRule(RelativeLayout.LEFT_OF, wangBntId);
        search_Param.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        search_Param.addRule(RelativeLayout.CENTER_VERTICAL);
        navPanel.addView(searchBox, search_Param);

        // Border line at the bottom of the bar. It stays invisible until the header is fully
        // collapsed, when tabUpper sets its alpha to 200.
        searchBorderLine = new ImageView(mContext); //分割线
        searchBorderLine.setBackgroundColor(Color.parseColor("#dddddd"));
        searchBorderLine.getBackground().setAlpha(0);
        FrameLayout.LayoutParams border_param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
        border_param.gravity = Gravity.BOTTOM;
        searchBarContainer.addView(searchBorderLine, border_param);

        // navPanel is added last so the buttons sit above the white layer and the border.
        searchBarContainer.addView(navPanel, nav_param);

    }

    /**
     * searchBarContainer must exist before drawSearchRelativeViews, which styles it and adds its
     * children. The layout params set there are replaced by the RelativeLayout params passed to
     * addView.
     */
    private void addSearchRelativeViews(Context mContext) {
        searchBarContainer = new FrameLayout(mContext);
        drawSearchRelativeViews();
        LayoutParams searchParam = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45));
        this.addView(searchBarContainer, searchParam);
    }

    /**
     * The tab strip is 62.5dp high and starts at 150dp, right below the background picture, inside
     * brandContainer.
     */
    private void addTabRelativeViews(Context mContext) {
        tabContainer = new RelativeLayout(mContext);
        FrameLayout.LayoutParams tb_param = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(62.5));
        tb_param.topMargin = dpToPx(150);
        drawTabRelativeViews(mContext);
        brandContainer.addView(tabContainer, tb_param);
    }

    /**
     * brandContainer is 212.5dp high: the 150dp picture plus the 62.5dp tab strip. Keeping
     * brandParam lets overscroll move the whole area through its top margin; at the full -122.5dp
     * collapse, 90dp of its height remain below the top edge.
     */
    private void addBrandRelativeViews(Context context) {
        brandContainer = new FrameLayout(context);//总体
        drawBrandRelativeViews(context);
        brandParam = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(212.5));
        this.addView(brandContainer, brandParam);
    }

    // UI更多弹窗
    private void showMoreMenu() {
        // titleMenu is created in the constructor, so it exists before any tap can reach here.
        Activity ac = mWingContext.getActivity();
        View decorView = ac.getWindow().getDecorView();

        // statusBarHeight
        Rect frame = new Rect();
        // The offset passed to the popup is frame.top + 45dp - decor height, negative whenever the
        // decor is taller than frame.top plus 45dp. Example: a visible frame starting at 72px,
        // density 3 and a 2340px decor give 72 + 135 - 2340 = -2133.
        decorView.getWindowVisibleDisplayFrame(frame);
        // Height of normal title is 45dp, while in fullScreen Mode, Height is 45dp +  statusBarHeight
        titleMenu.showPopupWindow(decorView, menuModels, frame.top + dpToPx(45) - decorView.getHeight());
    }

    /**
     * 店铺名片
     */
    private static final String URL_SHOP_CARD = "http://winport.m.1688.com/page/barcode.html?memberId=";
    /**
     * 进货单
     */
    private static final String URL_CART = "http://home.m.1688.com/index.htm?tag_skip=tag_skip_product_list";
    /**
     * 旺旺
     */
    private static final String URL_WANGWANG = "http://wangwang.m.1688.com/mainActivity.html";
    /**
     * 帮助
     */
    private static final String URL_HELP = "http://kfc.m.1688.com/page/offerbrowsing.html";
    /**
     * 意见反馈
     */
    private static final String URL_FEEDBACK = "http://feedback.m.1688.com/index.htm?from=detail";
    /**
     * 首页
     */
    private static final String URL_HOME = "http://home.m.1688.com/index.htm?tag_skip=tag_skip_home";

    /**
     * Normalizes the logo into an absolute http URL for sharing (null when the logo is empty),
     * creates the popup presenter and fills the menu. It is called once from the constructor,
     * after the data load.
     */
    private void createWinportMoreMenu(final String logo) {
        String imageUrl = null;
        if (!TextUtils.isEmpty(logo)) {
            if (logo.startsWith("http")) {
                imageUrl = logo;
            } else {
                imageUrl = "http:" + logo;
            }
        }
        final String shareImageUrl = imageUrl;

        titleMenu = new com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view(mWingContext);

        // Some menu icons come from the winport product's cached resources through getBitmap; the
        // rest come from the class path.
        Product winport = BeanFactory.productManager
                .getProductByName("winport");

        addMenuItems(winport, shareImageUrl);
    }

    /**
     * Adds eight entries in display order. Each entry has either a target URL or a click listener.
     * Share and add-to-desktop use listeners that read the shop fields when tapped, while
     * URL_SHOP_CARD gets memberId appended now, at build time.
     */
    private void addMenuItems(final Product winport, final String shareImageUrl) {
        // 店铺名片
        menuModels.add(
                new MenuModel("店铺名片", getBitmap(winport, "pages/index/img/barcode.png"), null, URL_SHOP_CARD + memberId, null)
        );

        // 分享
        menuModels.add(
                new MenuModel(
                        "分享",
                        getBitmap(winport, "pages/index/img/share.png"),
                        null,
                        null,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dealShare(shareImageUrl);
                            }
                        }
                )
        );

        // 进货单
        menuModels.add(
                new MenuModel("进货单", getBitmap(winport, "pages/index/img/cart.png"), null, URL_CART, null)
        );

        // 旺旺
        menuModels.add(
                new MenuModel("旺旺", getBitmapFromRes("res/drawable/wangwanggray.png"), null, URL_WANGWANG, null)
        );

        // 意见反馈
        menuModels.add(new MenuModel("意见反馈", getBitmapFromRes("res/drawable/icon_feedback.png"), null, URL_FEEDBACK, null));

        // 帮助
        menuModels.add(
                new MenuModel("帮助", getBitmapFromRes("res/drawable/aniu_icon.png"), null, URL_HELP, null)
        );

        // 首页
        menuModels.add(
                new MenuModel("1688首页", getBitmapFromRes("res/drawable/icon_home.png"), null, URL_HOME, null)
        );

        // 添加到桌面
        menuModels.add(
                new MenuModel("添加到桌面",
                        getBitmap(winport, "pages/index/img/add2desktop.png"),
                        null,
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dealShortCut();
                            }
                        })
        );
    }

    /**
     * 添加到桌面
     */
    private void dealShortCut() {
        // Asks the v5tool bridge to create a home-screen shortcut and does nothing when the bridge
        // is absent. The argument is a single-quoted JSON-like string holding the logo, the
        // company name and a shop page address built from memberId.
        final JSNativeInterface v5tool = BeanFactory.jsBridge.getBridge("v5tool");
        if (v5tool != null) {
            v5tool.handler(
                    new JSBridgeWebViewContext(mWingContext.getWebView()),
                    new String[]{
                            "createShortCut",
                            "{" +
                                    "'icon':'" + logo + "'," +
                                    "'title':'" + companyName + "'," +
                                    "'companyurl':'http://winport.m.1688.com/page/index.html?memberId=" + memberId + "'" +
                                    "}"
                    });
        }
    }

    /**
     * 分享
     *
     * @param shareImgUrl
     */
    private void dealShare(String shareImgUrl) {
        // Sharing needs an image URL, so nothing happens when there is no logo. The v5share bridge
        // gets the share action, an empty second argument and a single-quoted JSON-like payload
        // with title, content, picture and shop page address.
        if (!TextUtils.isEmpty(shareImgUrl)) {
            final JSNativeInterface v5share = BeanFactory.jsBridge.getBridge("v5share");
            if (v5share != null) {
                v5share.handler(
                        new JSBridgeWebViewContext(mWingContext.getWebView()),
                        new String[]{
                                "share",
                                "",
                                "{" +
                                        "'shareTitle':'我在阿里巴巴上看到一家不错的公司，分享给大家：" + companyName + "，来看看吧!（分享自@手机阿里巴巴）'," +
                                        "'shareContent':'我在阿里巴巴上看到一家不错的公司，分享给大家：" + companyName + "，来看看吧!（分享自@手机阿里巴巴）'," +
                                        "'sharePicUrl':'" + shareImgUrl + "'," +
                                        "'shareUrl':'http://winport.m.1688.com/page/index.html?memberId=" + memberId + "'" +
                                        "}"
                        });
            }
        }
    }

    // 以下是tab部分代码
    private void drawTabRelativeViews(Context context) {
        //tab 选中与未选中一半渐变颜色
        final int selectTextColor = Color.rgb(255, 140, 00);
        // Selected and normal text colors. tabListener uses the same values and swaps in red for
        // cloud-market mode.
        final int normalTextColor = Color.rgb(102, 102, 102);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Four 68dp tabs share the width with five equal gaps. Example at density 3 on a 1080px
        // screen: 68dp is 204px, and (1080 - 816) / 5 = 52.8, truncated to 52.
        int margin = (int) ((width - dpToPx(68) * 4) / 5.0f);
        tabContainer.setBackgroundColor(0xffffffff);

        // Tabs 0 and 1 are laid out from the left and tabs 2 and 3 from the right, each with one
        // margin, so the middle gap takes the rounding remainder. In the example above each side
        // uses 52 + 204 + 52 + 204 = 512px, leaving 56px in the middle.
        tabs[0] = new RelativeLayout(context);
        int tabId0 = WingHybridViewControl.generateGlobalViewId();
        tabs[0].setId(tabId0);
        LayoutParams tab01_param = new LayoutParams(dpToPx(68),
                LayoutParams.MATCH_PARENT);
        tab01_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tab01_param.leftMargin = margin;

        tabs[1] = new RelativeLayout(context);
        LayoutParams tab02_param = new LayoutParams(dpToPx(68),
                LayoutParams.MATCH_PARENT);
        tab02_param.addRule(RelativeLayout.RIGHT_OF, tabId0);
        tab02_param.leftMargin = margin;

        tabs[2] = new RelativeLayout(context);
        LayoutParams tab03_param = new LayoutParams(dpToPx(68),
                LayoutParams.MATCH_PARENT);
        // tabs[3]'s id is generated before its view is used, so tab 2 and its highlight line can
        // be placed LEFT_OF it.
        int tabId3 = WingHybridViewControl.generateGlobalViewId();
        tab03_param.addRule(RelativeLayout.LEFT_OF, tabId3);
        tab03_param.rightMargin = margin;

        tabs[3] = new RelativeLayout(context);
        tabs[3].setId(tabId3);
        LayoutParams tab04_param = new LayoutParams(dpToPx(68),
                LayoutParams.MATCH_PARENT);
        tab04_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tab04_param.rightMargin = margin;

        // Icons are drawn as backgrounds. Tab 0 starts with its selected icon and selected text
        // color; the others start unselected.
        tabimags[0] = new ImageView(context);
        setBackgroundWithBitmap(tabimags[0], tablogo[0][1]);
        LayoutParams img01_parm = new LayoutParams(dpToPx(25),
                dpToPx(25));
        img01_parm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img01_parm.addRule(RelativeLayout.CENTER_HORIZONTAL);
        img01_parm.topMargin = dpToPx(10);

        tabtexts[0] = new TextView(context);
        tabtexts[0].setText("店铺首页");
        tabtexts[0].setTextColor(selectTextColor);
        tabtexts[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams text01_param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        text01_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        text01_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text01_param.bottomMargin = dpToPx(10);
        // img01_parm and text01_param are shared by every tab. animationHandler, tabUpper and
        // lower later give each text its own new params.
        tabs[0].addView(tabimags[0], img01_parm);
        tabs[0].addView(tabtexts[0], text01_param);

        tabimags[1] = new ImageView(context);
        setBackgroundWithBitmap(tabimags[1], tablogo[1][0]);
        tabtexts[1] = new TextView(context);
        tabtexts[1].setText("全部商品");
        tabtexts[1].setTextColor(normalTextColor);
        tabtexts[1].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tabs[1].addView(tabimags[1], img01_parm);
        tabs[1].addView(tabtexts[1], text01_param);

        tabimags[2] = new ImageView(context);
        setBackgroundWithBitmap(tabimags[2], tablogo[2][0]);
        tabtexts[2] = new TextView(context);
        tabtexts[2].setText("新品上架");
        tabtexts[2].setTextColor(normalTextColor);
        tabtexts[2].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tabs[2].addView(tabimags[2], img01_parm);
        tabs[2].addView(tabtexts[2], text01_param);

        tabimags[3] = new ImageView(context);
        setBackgroundWithBitmap(tabimags[3], tablogo[3][0]);
        tabtexts[3] = new TextView(context);
        tabtexts[3].setText("店铺动态");
        tabtexts[3].setTextColor(normalTextColor);
        tabtexts[3].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tabs[3].addView(tabimags[3], img01_parm);
        tabs[3].addView(tabtexts[3], text01_param);

        // 1px divider along the bottom of the strip, added before the highlight lines so they draw
        // over it.
        ImageView tabBorderLine = new ImageView(context);
        tabBorderLine.setBackgroundColor(android.graphics.Color.parseColor("#dddddd"));
        LayoutParams border_param = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(1));
        border_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabContainer.addView(tabBorderLine, border_param);

        // Highlight lines mirror the tab positions, and only tab 0's is visible at first.
        // tabListener shows exactly one line and uses its visibility to detect a tap on the
        // already selected tab.
        tabLightLines[0] = new ImageView(context);
        tabLightLines[0].setId(WingHybridViewControl.generateGlobalViewId());
        tabLightLines[0].setBackgroundColor(selectTextColor);
        LayoutParams light_param1 = new LayoutParams(dpToPx(68),
                dpToPx(2));
        light_param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        light_param1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        light_param1.leftMargin = margin;
        tabContainer.addView(tabLightLines[0], light_param1);

        tabLightLines[1] = new ImageView(context);
        tabLightLines[1].setBackgroundColor(selectTextColor);
        tabLightLines[1].setVisibility(View.GONE);

        LayoutParams light_param2 = new LayoutParams(dpToPx(68),
                dpToPx(2));
        light_param2.addRule(RelativeLayout.RIGHT_OF, tabId0);
        light_param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        light_param2.leftMargin = margin;
        tabContainer.addView(tabLightLines[1], light_param2);

        tabLightLines[2] = new ImageView(context);
        tabLightLines[2].setBackgroundColor(selectTextColor);
        tabLightLines[2].setVisibility(View.GONE);

        LayoutParams light_param3 = new LayoutParams(dpToPx(68),
                dpToPx(2));
        light_param3.addRule(RelativeLayout.LEFT_OF, tabId3);
        light_param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        light_param3.rightMargin = margin;
        tabContainer.addView(tabLightLines[2], light_param3);

        tabLightLines[3] = new ImageView(context);
        tabLightLines[3].setId(WingHybridViewControl.generateGlobalViewId());
        tabLightLines[3].setBackgroundColor(selectTextColor);
        tabLightLines[3].setVisibility(View.GONE);

        LayoutParams light_param4 = new LayoutParams(dpToPx(68),
                dpToPx(2));

        light_param4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        light_param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        light_param4.rightMargin = margin;
        tabContainer.addView(tabLightLines[3], light_param4);

        // tabListener parses these tags as integers to index the tab arrays.
        tabs[0].setClickable(true);
        tabs[0].setTag("0");
        tabs[1].setClickable(true);
        tabs[1].setTag("1");
        tabs[2].setClickable(true);
        tabs[2].setTag("2");
        tabs[3].setClickable(true);
        tabs[3].setTag("3");

        tabs[0].setOnClickListener(tabListener);
        tabs[1].setOnClickListener(tabListener);
        tabs[2].setOnClickListener(tabListener);
        tabs[3].setOnClickListener(tabListener);

        // Tabs are added last, above the divider and the highlight lines.
        tabContainer.addView(tabs[0], tab01_param);
        tabContainer.addView(tabs[1], tab02_param);
        tabContainer.addView(tabs[2], tab03_param);
        tabContainer.addView(tabs[3], tab04_param);
    }

    /**
     * 根据深层链接的锚点跳转tab
     */
    private void switchTabWithAnchor() {
        final String webUrl = mWingContext.getViewURL();

        if (!TextUtils.isEmpty(webUrl)) {
            // Entries 6 and 7 of the returned indexes are taken as the anchor's start and end. The
            // anchor is used only when both exist and it is non-empty. An anchor of feed sets
            // switchIdx to 3, an unknown one sets it to -1.
            final int[] allIndex = UriUtils.urlStringToSimpleUriPartIndexes(webUrl);
            final int anchorEndIndex = allIndex[7];
            final int anchorStartIndex = allIndex[6];
            if (anchorStartIndex != -1 && anchorEndIndex != -1 && anchorEndIndex > anchorStartIndex) {
                final String anchor = webUrl.substring(anchorStartIndex, anchorEndIndex);
                switchIdx = getTabIndexWithAnchor(anchor);
            }
        }
    }

    /**
     * 锚点转换成tab标签
     *
     * @param anchor
     * @return
     */
    private int getTabIndexWithAnchor(String anchor) {
        // Matches the anchor to a tab index, ignoring case. Anything else, including null or
        // empty, gives -1.
        int index = -1;

        if (!TextUtils.isEmpty(anchor)) {
            if ("index".equalsIgnoreCase(anchor)) {
                index = 0;
            } else if ("offerlist".equalsIgnoreCase(anchor)) {
                index = 1;
            } else if ("newarrivals".equalsIgnoreCase(anchor)) {
                index = 2;
            } else if ("feed".equalsIgnoreCase(anchor)) {
                index = 3;
            }
        }

        return index;
    }

    // 统一背景图，收藏 ,店铺logo，店铺名字信息 生成
    private void drawBrandRelativeViews(Context context) {
        // The call order sets the stacking inside brandContainer: background first, then the brand
        // panel, then the fan and favourite panel on top. addTabRelativeViews adds the tab strip
        // afterwards.
        drawBackgroundPictureViews(context);

        drawCompanyRelativeViews(context);

        createFansCollectionRelativeViews(context);
    }

    private void createFansCollectionRelativeViews(Context context) {
        // Builds a right-aligned pair of 40dp squares at topMargin 100dp: the fan box with count,
        // unit and label, and the favourite toggle to its right.
        RelativeLayout fcPanel = new RelativeLayout(context);
        fansView = new RelativeLayout(context);
        int fansViewId = WingHybridViewControl.generateGlobalViewId();
        fansView.setId(fansViewId);
        fansView.setBackgroundColor(Color.rgb(229, 103, 0));
        fansView.setMinimumWidth(dpToPx(40));
        LayoutParams fans_param = new LayoutParams(dpToPx(40), dpToPx(40));
        fans_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        LinearLayout fansNumPanel = new LinearLayout(context);
        fansNumPanel.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams fansNumParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int fansInfoId = WingHybridViewControl.generateGlobalViewId();
        // The count row is placed above the label by id, and its width follows the count and unit
        // text.
        fansNumParam.addRule(RelativeLayout.ABOVE, fansInfoId);
        fansNumParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fansNumParam.setMargins(0, dpToPx(5), 0, 0);
        fansView.addView(fansNumPanel, fansNumParam);

        fansNum = new TextView(context);
        fansNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Shows the rounded count from the data load; dealCollect later sets new text.
        fansNum.setText(beFavedCount);
        fansNum.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams fansNumPanelParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        fansNumPanel.addView(fansNum, fansNumPanelParam);
        fansNumUnit = new TextView(context);

        fansNumUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        fansNumUnit.setText(beFavedUnit); //后边接着跟个“千”字，万等等单位

        fansNumUnit.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams fansNumPanelParam1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        fansNumPanel.addView(fansNumUnit, fansNumPanelParam1);

        TextView fansInfo = new TextView(context);
        fansInfo.setId(fansInfoId);
        fansInfo.setText("粉丝");
        fansInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        fansInfo.setTextColor(Color.WHITE);
        fansInfo.setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutParams fansInfoParam = new LayoutParams(dpToPx(40),
                LayoutParams.WRAP_CONTENT);
        fansInfoParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fansInfoParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fansInfoParam.setMargins(0, 0, 0, dpToPx(5));
        fansView.addView(fansInfo, fansInfoParam);

        fcPanel.addView(fansView, fans_param);

        collectionView = new RelativeLayout(context);
        // Neutral color until displayWinportRelativeDatas applies collected or uncollected.
        collectionView.setBackgroundColor(Color.rgb(70, 70, 70)); //收藏未点击前的颜色，相关UI参考背景
        LayoutParams collection_param = new LayoutParams(dpToPx(40),
                dpToPx(40));
        collection_param.addRule(RelativeLayout.RIGHT_OF, fansViewId);
        fcPanel.addView(collectionView, collection_param);

        star = new ImageView(context);
        setBackgroundWithBitmap(star, bitmaps.get("starwhite"));
        LayoutParams star_param = new LayoutParams(dpToPx(15), dpToPx(15));
        star_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        star_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        star_param.setMargins(0, dpToPx(5), 0, 0);
        collectionView.addView(star, star_param);

        collectionInfo = new TextView(context);
        collectionInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        collectionInfo.setTextColor(Color.WHITE);
        collectionInfo.setText("收藏");
        LayoutParams collectioninfo_param = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        collectionView.setClickable(true);
        // Each tap runs dealCollect synchronously, including its data-source call.
        collectionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dealCollect();

            }
        });
        collectioninfo_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        collectioninfo_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        collectioninfo_param.setMargins(0, 0, 0, dpToPx(5));
        collectionView.addView(collectionInfo, collectioninfo_param);

        FrameLayout.LayoutParams fc_param = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dpToPx(40));

        fc_param.gravity = Gravity.RIGHT;
        fc_param.topMargin = dpToPx(100);
        brandContainer.addView(fcPanel, fc_param);
    }

    // 以下是数据处理、底层api，样式api部分

    private void setBackgroundWithBitmap(View target, Bitmap bitmap) {
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            target.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
        } else {
            target.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        }
    }

    /**
     * Fills the static caches. The size check skips reloading once the 15 names are keys in the
     * cache, even if some decoded to null. tablogo is loaded in the same branch, so it shares that
     * condition. The cloud-market icons below are reloaded on every call.
     */
    private synchronized void initMockData() { //写死了小图标
        if (bitmaps.isEmpty() || bitmaps.size() != 15) {
            final String[] icons = new String[]{"backgray", "backwhite", "chengxinlogo", "dpshouyeorg",
                    "menugray", "menuwhite", "qbshangpinggray",
                    "searchgray", "shililogo",
                    "starsolidwhite", "starwhite", "wangwanggray", "wangwangwhite",
                    "xpshangjiagray", "default_logo"};


            // 加载Tab未选中图标
            tablogo[0][0] = getBitmapFromSrc("res/drawable/dpshouyegray.png");

            //加载Tab选中图标
            tablogo[0][1] = getBitmapFromSrc("res/drawable/dpshouyeorg.png");

            //加载全部商品图标
            tablogo[1][0] = getBitmapFromSrc("res/drawable/qbshangpinggray.png");

            tablogo[1][1] = getBitmapFromSrc("res/drawable/qbshangpingorg.png");

            //新品上架
            tablogo[2][0] = getBitmapFromSrc("res/drawable/xpshangjiagray.png");
            tablogo[2][1] = getBitmapFromSrc("res/drawable/xpshangjiaorg.png");

            tablogo[3][0] = getBitmapFromSrc("res/drawable/dpdongtaigray.png");
            tablogo[3][1] = getBitmapFromSrc("res/drawable/dpdongtaiorg.png");

            loadBitmaps(icons);
        }

        mCloudMarketTabLogos[0] = getBitmapFromSrc("res/drawable/icon_cloud_market_shouye.png");
        mCloudMarketTabLogos[1] = getBitmapFromSrc("res/drawable/icon_cloud_market_all.png");
        mCloudMarketTabLogos[2] = getBitmapFromSrc("res/drawable/icon_cloud_market_new.png");
        mCloudMarketTabLogos[3] = getBitmapFromSrc("res/drawable/icon_cloud_market_feel.png");
    }

    /**
     * Each name maps to res/drawable/ followed by the name and .png on the class path.
     */
    private void loadBitmaps(String[] icons) {
        for (String icon : icons) {
            bitmaps.put(icon, getBitmapFromSrc("res/drawable/" + icon + ".png"));
        }
    }

    /**
     * Class-path decode without a catch: exceptions from opening or decoding propagate to the
     * caller, while the stream is closed in every case.
     */
    private Bitmap getBitmapFromSrc(String path) {
        Bitmap bmp = null;
        InputStream is = null;
        try {
            is = Setting.class.getClassLoader()
                    .getResourceAsStream(path);
            bmp = BitmapFactory.decodeStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return bmp;
    }

    // dp与px转换
    private static int dpToPx(double dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncation, using the density from
        // Setting. Example at density 2: 122.5dp gives 245.5, truncated to 245. At density 3,
        // 12.5dp gives 38.
        return (int) (Setting.getScreenDensity() * dp + 0.5);
    }

    // 各个状态下页面效果
    private void animationHandler(int marginTop) {

        // The bounds are in dp and are compared against the offset in px after dpToPx.
        float MAX_HEIGHT = 122.5f;

        // padding 和 标题文字
        float SEARCH_GRADIENT_UPPERBOUND = 105; // 背景灰或白色滑动长度
        float SEARCH_GRADIENT_LOWERBOUND = 0;

        float TAB_ANIMATION_LOWERBOUND = 105; // 动画开始滑动长度
        float TAB_ANIMATION_UPPERBOUND = 122.5f; //  动画完成长度

        // height is how far the container has been pulled up. Four bands follow: 0 restores
        // everything, up to 105dp fades the navigation bar, 105dp to 122.5dp shrinks the tab icons
        // and grows the tab text, and 122.5dp or more sets the collapsed look. A positive margin
        // matches no band and changes nothing.
        float height = -marginTop;

        if (marginTop == 0) {
            lower(); // 所有位置回复初始状态
        } else if (height > dpToPx(SEARCH_GRADIENT_LOWERBOUND) && height < dpToPx(SEARCH_GRADIENT_UPPERBOUND)) {

            // 做上方渐变
            float scale = (height - dpToPx(SEARCH_GRADIENT_LOWERBOUND)) /
                    (dpToPx(SEARCH_GRADIENT_UPPERBOUND) - dpToPx(SEARCH_GRADIENT_LOWERBOUND));

            // Example at density 2: height 105px over 210px gives scale 0.5 and alpha 127. The
            // white layer gets 127, the gray icons 127, the white icons 128 and searchbg 114.
            int alpha = (int) (255 * scale);

            whiteGradient.getBackground().setAlpha(alpha);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                wangview.setImageAlpha(alpha);
                wangBnt.setImageAlpha(255 - alpha);
                backview.setImageAlpha(alpha);
                backBnt.setImageAlpha(255 - alpha);
                menuview.setImageAlpha(alpha);
                menuBnt.setImageAlpha(255 - alpha);
            } else {
                wangview.setAlpha(alpha);
                wangBnt.setAlpha(255 - alpha);
                backview.setAlpha(alpha);
                backBnt.setAlpha(255 - alpha);
                menuview.setAlpha(alpha);
                menuBnt.setAlpha(255 - alpha);
            }
            searchbg.setAlpha((int) (alpha * 0.9));

            // Resets tab texts and icons to the expanded size, so scrolling back down from the tab
            // band leaves no half-scaled state.
            for (int i = 0; i < 4; i++) {

                tabtexts[i].setScaleX(1f);
                tabtexts[i].setScaleY(1f);
                tabtexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                LayoutParams change_param = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                change_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                change_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                change_param.bottomMargin = dpToPx(10);
                tabtexts[i].setLayoutParams(change_param);
                tabimags[i].setScaleX(1f);
                tabimags[i].setScaleY(1f);

                tabimags[i].setAlpha(1f);
            }
            searchBorderLine.getBackground().setAlpha(0);
        } else if (height >= dpToPx(TAB_ANIMATION_LOWERBOUND) && height < dpToPx(TAB_ANIMATION_UPPERBOUND)) {
            // 上滑tab动画

            float scale = 1 * (height - dpToPx(TAB_ANIMATION_LOWERBOUND)) /
                    (dpToPx(TAB_ANIMATION_UPPERBOUND) - dpToPx(TAB_ANIMATION_LOWERBOUND));

            // The navigation bar is already fully switched in this band.
            searchupper();
            // After the flip, scale runs from 1 toward 0. Icons shrink with it, while the text
            // grows to 1.333 times, which at 12sp is about 16sp, the size tabUpper sets. Example
            // at density 2: height 228 gives (228 - 210) / 35 = 0.514, so icons 0.486, text 1.171
            // and a bottom margin of 20 + 10 * 0.514 = 25px.
            scale = 1 - scale;
            for (int i = 0; i < 4; i++) {
                tabtexts[i].setScaleX(1f + 0.333f * (1 - scale));
                tabtexts[i].setScaleY(1f + 0.333f * (1 - scale));
                tabtexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                LayoutParams change_param = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                change_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                change_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                change_param.bottomMargin = (int) (dpToPx(10) + dpToPx(5) * (1 - scale));
                tabtexts[i].setLayoutParams(change_param);
                tabimags[i].setScaleX(scale);
                tabimags[i].setScaleY(scale);
            }

            searchBorderLine.getBackground().setAlpha(0);
        } else if (height >= dpToPx(MAX_HEIGHT)) {
            // Fully collapsed: the tab text becomes a real 16sp and the icons scale to 0.
            searchupper();
            tabUpper();
        }

    }

    /**
     * Collapsed navigation bar: opaque white layer, gray icons shown and white ones hidden, search
     * field drawable set to 229.
     */
    private void searchupper() {
        whiteGradient.getBackground().setAlpha(255);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wangview.setImageAlpha(255);
            wangBnt.setImageAlpha(0);
            backview.setImageAlpha(255);
            backBnt.setImageAlpha(0);
            menuview.setImageAlpha(255);
            menuBnt.setImageAlpha(0);
        } else {
            wangview.setAlpha(255);
            wangBnt.setAlpha(0);
            backview.setAlpha(255);
            backBnt.setAlpha(0);
            menuview.setAlpha(255);
            menuBnt.setAlpha(0);
        }
        searchbg.setAlpha(229);
    }

    /**
     * The text size switches to 16sp at scale 1 instead of keeping the 1.333 scale, and the bottom
     * border becomes visible at alpha 200.
     */
    private void tabUpper() {
        for (int i = 0; i < 4; i++) {
            tabtexts[i].setScaleX(1f);
            tabtexts[i].setScaleY(1f);
            tabtexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            LayoutParams change_param = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            change_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            change_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            change_param.bottomMargin = dpToPx(10) + dpToPx(5);
            tabtexts[i].setLayoutParams(change_param);
            tabimags[i].setScaleX(0f);
            tabimags[i].setScaleY(0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tabimags[i].setImageAlpha(1);
            } else {
                tabimags[i].setAlpha(1);
            }
        }
        searchBorderLine.getBackground().setAlpha(200);
    }

    /**
     * Expanded state: transparent white layer and border, white icons shown, search drawable at 0,
     * tab text and icons at normal size. The text size is left as it is; the fade band is where
     * 12sp is restored.
     */
    private void lower() {
        searchBorderLine.getBackground().setAlpha(0);
        whiteGradient.getBackground().setAlpha(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wangview.setImageAlpha(0);
            wangBnt.setImageAlpha(255);
            backview.setImageAlpha(0);
            backBnt.setImageAlpha(255);
            menuview.setImageAlpha(0);
            menuBnt.setImageAlpha(255);
        } else {
            wangview.setAlpha(0);
            wangBnt.setAlpha(255);
            backview.setAlpha(0);
            backBnt.setAlpha(255);
            menuview.setAlpha(0);
            menuBnt.setAlpha(255);
        }

        searchbg.setAlpha(0);
        for (int i = 0; i < 4; i++) {
            tabtexts[i].setScaleX(1f);
            tabtexts[i].setScaleY(1f);
            LayoutParams change_param = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            change_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            change_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            change_param.bottomMargin = dpToPx(10);
            tabtexts[i].setLayoutParams(change_param);
            tabimags[i].setScaleX(1f);
            tabimags[i].setScaleY(1f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tabimags[i].setImageAlpha(1);
            } else {
                tabimags[i].setAlpha(1);
            }
        }
    }

    /**
     * Tab点击事件监听器
     */
    private View.OnClickListener tabListener = new OnClickListener() {
        // Selects a tab and asks the host to load its page; a tap on the tab whose highlight line
        // is already visible does nothing. delaySendLoadMessage also reaches it through
        // performClick.
        @Override
        public void onClick(View v) {
            int selectTextColor = Color.rgb(255, 140, 00);
            final int normalTextColor = Color.rgb(102, 102, 102);
            if (mIsCloudMarket) {
                selectTextColor = 0xffff404c;
            }

            String tag = (String) v.getTag();
            if (tag == null) {
                return;
            }
            // Tags are 0 to 3, set in drawTabRelativeViews.
            int index = Integer.parseInt(tag);

            if (tabLightLines[index].getVisibility() == View.VISIBLE) {
                return;
            }

            // Every tab is reset to unselected first. In cloud-market mode, tab 2 gets its own
            // normal icon in place of the default one.
            for (int i = 0; i < 4; i++) {
                tabLightLines[i].setVisibility(View.GONE);
                setBackgroundWithBitmap(tabimags[i], tablogo[i][0]);
                if (mIsCloudMarket && i == 2) {
                    if (mHotNormal == null) {
                        mHotNormal = getBitmapFromSrc("res/drawable/icon_cloud_market_new_normal.png");
                    }
                    setBackgroundWithBitmap(tabimags[i], mHotNormal);
                }
                tabtexts[i].setTextColor(normalTextColor);
            }
            tabLightLines[index].setVisibility(VISIBLE);
            // Clears any foreground image, so only the background icon set next is shown.
            tabimags[index].setImageBitmap(null);
            tabtexts[index].setTextColor(selectTextColor);
            //tab icon被点击后的颜色（橙色）
            if (mIsCloudMarket) {
                setBackgroundWithBitmap(tabimags[index], mCloudMarketTabLogos[index]);
            } else {
                setBackgroundWithBitmap(tabimags[index], tablogo[index][1]);
            }

            // Tabs 0 and 1 add yunwp=true in yun mode, and tab 2 switches to the hot-sale module
            // only in cloud-market mode. memberId here is the value from the response.
            String urlString = null;
            switch (index) {
                case 0:
                    urlString = "http://winport.m.1688.com/module/index.html?memberId=" + memberId;
                    if (mIsYun) {
                        urlString += "&yunwp=true";
                    }
                    break;
                case 1:
                    urlString = "http://winport.m.1688.com/module/offerlist.html?show_search=false&memberId=" + memberId;
                    if (mIsYun) {
                        urlString += "&yunwp=true";
                    }
                    break;
                case 2:
                    urlString = "http://winport.m.1688.com/module/newarrivals.html?memberId=" + memberId;
                    if (mIsCloudMarket) {
                        urlString = "http://winport.m.1688.com/modules/yunhotsale.html?memberId=" + memberId + "&yunwp=true";
                    }
                    break;
                // The feed tab is keyed by userId, not memberId. It goes out as a raw wap URL with
                // a Cache-Control max-age=0 header instead of a routed ProductURL, and returns
                // here so the generic message below is not also sent.
                case 3:
                    urlString = "http://mp.1688.com/feed/view.html?platform=android&userId=" + userId;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Cache-Control", "max-age=0");
                    Map<String, Object> messageData = new HashMap<String, Object>();
                    messageData.put("additionalHttpHeaders", map);
                    messageData.put("wap", urlString);
                    HybridOnLoadMessage message = new HybridOnLoadMessage(new HybridViewModel(WingHybridLayoutAreaModel.AreaType.main,
                            null, null, -1, "default"), null, messageData);
                    mWingContext.postEventBusMessage(message);
                    return;
            }

            // Both messages target the main area with the default view model; the host performs
            // the actual load.
            if (urlString != null) {
                ProductURL productURL = Router.parse(urlString);
                HybridOnLoadMessage message = new HybridOnLoadMessage(new HybridViewModel(WingHybridLayoutAreaModel.AreaType.main,
                        null, null, -1, "default"), productURL, null);
                mWingContext.postEventBusMessage(message); //事件分发处理
            }
        }
    };

    /**
     * Setter for the animator's brandParam property. It moves brandContainer and updates the
     * header look for the new offset, so it can only run after the constructor has created
     * brandParam.
     */
    public void setBrandParam(int h) {
        brandParam.topMargin = h;
        brandContainer.setLayoutParams(brandParam);
        animationHandler(h);
    }

    /**
     * Getter for the same animator property; returns the current collapse offset in px.
     */
    public int getBrandParam() {
        return brandParam.topMargin;
    }

}
