/*
 * Builds a 48dp white title bar for a hybrid page, with a back button on the left that finishes
 * the activity, a title taken from the page URL's "title" query parameter, and a menu button on
 * the right that opens a drop-down popup list. The popup and its rows are built once, on the first
 * menu tap, from the current menu list plus default entries. Later taps reuse that popup and
 * replay its slide-in and fade-in animations. Closing goes through TitleMenuPopupWindow.dismiss,
 * which plays the slide-out animations and closes the window 300ms later, while a destroy
 * lifecycle message clears images and closes the window at once. The bar registers with the page
 * context once it is built and unregisters when detached; icons come from classpath resources
 * through a shared cache of decoded bitmaps.
 */
package com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.core.WingContainer;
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
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.UrlDisposeLogic;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.StringHelper;
import com.alibaba.android.wing.util.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Root of the header: a RelativeLayout that is its own click and touch listener for the two
 * buttons and that the page context handles as a hybrid component. Every child is created in code
 * and placed with RelativeLayout rules.
 */
public class view extends RelativeLayout implements View.OnClickListener, WingHybridComponentInterface, View.OnTouchListener {


    private RelativeLayout.LayoutParams rlParams;
    private RelativeLayout backBtnLayout;
    private ImageView backBtnImg;
    private RelativeLayout menuBtnLayout;
    private ImageView menuBtnImg;
    private TextView titleText;

    /**
     * Created on the first showPopupWindow call and kept for the life of the header, so later menu
     * taps reuse the same rows; it stays null until the menu is first opened, which
     * setChildImageViewResNull and the destroy handler check for.
     */
    private TitleMenuPopupWindow popupWindow;
    /**
     * Built together with the popup and restarted on each later show, together with
     * alphaAnimation.
     */
    private AnimationSet animationSet;
    private Animation alphaAnimation;
    /**
     * Entries the popup rows are built from; filled by initCurMenuModelList and addMenuModel, and
     * either one creates the list if it is still null.
     */
    private List<MenuModel> curMenuList;
    private View line;
    private TitleItemsLayout contentView;

    /**
     * Page context supplying the activity, the view URL, navigation, the event bus and the
     * isDestroyed flag that is checked before windows are shown or closed.
     */
    private WingContextImpl mWingContext;

    public static final String TAG_SKIP = "tag_skip";
    public static final String TAG_SKIP_MESSAGE = "tag_skip_message";//消息都没有点击后跳转页面，只发消息
    public static final String TAG_SKIP_SERVICE = "tag_skip_service";
    public static final String TAG_SKIP_SEARCH = "tag_skip_search";
    public static final String TAG_SKIP_PRODUCT_LIST = "tag_skip_product_list";
    /**
     * Value of the tag_skip query parameter on the default home entry's URL; the pattern in
     * initBaseMenu accepts it when detecting an existing home entry.
     */
    public static final String TAG_SKIP_HOME = "tag_skip_home";
    public static final String TAG_SKIP_MY_ALI = "tag_skip_my_ali";

    public static final String V5_HOME_RECEIVER_PRODUCT = "v5_home_receiver_product";

    /**
     * The context's activity becomes this view's Context, so every child and the popup content are
     * created against that activity.
     */
    public view(WingContextImpl wingContext) {
        super(wingContext.getActivity());
        this.mWingContext = wingContext;
        initView();
    }

    /**
     * Pairs with the register call at the end of initView, so the header stops receiving bus
     * messages once it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWingContext.unregister(this);
    }

    /**
     * Multiplies by the screen density and truncates toward zero: at density 1.5, 48dp gives 72px
     * and the 18.5dp arrow margin gives 27.75, returned as 27px.
     */
    public static int dpToPx(double dp) {
        return (int) (Setting.getScreenDensity() * dp);
    }


    public void initView() {
        Context context = getContext();
        // The bar is 48dp tall; the bottom divider further down is placed from the same value.
        rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(48));
        this.setLayoutParams(rlParams);
        this.setBackgroundColor(Color.WHITE);


        // This params object is reassigned for each child, and each addView takes the object
        // current at that moment, so every assignment must come before its own addView.
        rlParams = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
        rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.setMargins(dpToPx(4), 0, 0, 0);

        backBtnLayout = new RelativeLayout(context);
        // The generated id lets the title be placed RIGHT_OF the back button and lets onClick and
        // onTouch tell the two buttons apart.
        int backBtnId = WingHybridViewControl.generateGlobalViewId();
        backBtnLayout.setId(backBtnId);
        this.addView(backBtnLayout, rlParams);
        // The listeners sit on the 40dp layout rather than on the 24dp icon, so the whole layout
        // is the tap target.
        backBtnLayout.setOnClickListener(this);
        backBtnLayout.setOnTouchListener(this);

        /** init backBtnImg **/
        rlParams = new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backBtnImg = new ImageView(context);
        backBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoded through the shared cache, so another header instance reuses the same Bitmap
        // object.
        backBtnImg.setImageBitmap(getBitmapFromRes("res/drawable/icon_return.png"));
        backBtnLayout.addView(backBtnImg, rlParams);

        /** init titleText **/


        titleText = new TextView(context);
        // Default title, kept when the view URL has no title parameter or cannot be parsed.
        titleText.setText("商品");
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setTextSize(18);
        rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rlParams.addRule(RelativeLayout.RIGHT_OF, backBtnId);
        this.addView(titleText, rlParams);

        // The menu button's 40dp area ends 3dp from the right edge, so its centre is 3 + 20 = 23dp
        // from that edge; the popup arrow is positioned against this.
        rlParams = new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rlParams.setMargins(0, 0, dpToPx(3), 0);

        menuBtnLayout = new RelativeLayout(context);
        menuBtnLayout.setId(WingHybridViewControl.generateGlobalViewId());
        this.addView(menuBtnLayout, rlParams);

        /** init menuBtnImg **/
        rlParams = new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        menuBtnImg = new ImageView(context);
        menuBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menuBtnImg.setImageBitmap(getBitmapFromRes("res/drawable/icon_more.png"));
        menuBtnLayout.addView(menuBtnImg, rlParams);
        menuBtnLayout.setOnClickListener(this);
        menuBtnLayout.setOnTouchListener(this);

        line = new View(context);
        line.setBackgroundColor(Color.parseColor("#FFE5E5E5"));
        rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // A top margin of 48dp minus one pixel puts this 1px line on the bar's last pixel row.
        rlParams.setMargins(0, dpToPx(48) - 1, 0, 0);
        this.addView(line, rlParams);

        try {
            URI uri = new URI(mWingContext.getViewURL());
            // Parses the view URL's query into decoded name/value pairs; a URL without a query
            // gives an empty list, and a URISyntaxException is swallowed, leaving the default
            // title in both cases.
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            for (NameValuePair param : params) {
                // Each pair named title is applied in turn, so when there are several, the last
                // one wins; the value passes through StringHelper before it is shown.
                if (param.getName().equals("title")) {
                    titleText.setText(StringHelper.getWithoutLineStringWithString(param.getValue()));
                }
            }
        } catch (URISyntaxException e) {
        }

        // Registers with the page context once all children exist; the matching unregister is in
        // onDetachedFromWindow.
        mWingContext.register(this);
    }

    /**
     * Static, so it is shared by every header instance in the process, and entries are never
     * removed; keys are classpath resource paths.
     */
    private static final ConcurrentMap<String, Bitmap> createdBitmapMap = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Looks the path up in the cache first; on a miss, it opens the resource through the class
     * loader of Setting, decodes it and stores the result, closing the stream in the finally
     * block.
     */
    public Bitmap getBitmapFromRes(String fileRes) {
        InputStream is = null;
        Bitmap bmp = createdBitmapMap.get(fileRes);
        if (bmp == null) {
            try {
                is = Setting.class.getClassLoader().getResourceAsStream(fileRes);
                bmp = BitmapFactory.decodeStream(is);
                // 缓存解码后的图片
                createdBitmapMap.put(fileRes, bmp);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return bmp;
    }

    public Bitmap getBitmapFromUrl(String url) {
        String module;
        if (url.contains(":")) {
            module = url.replace(":", "/");
        } else {
            ProductURL productURL = Router.parse(mWingContext.getViewURL());
            module = productURL.getProduct().name + "/" + url;
        }

        CacheItem cacheItem = BeanFactory.wingCache.get("wz://" + module);
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = cacheItem.getCacheAsInputStream();
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // When the cached item cannot be read, a short toast is shown and null is returned.
            Toast.makeText(WingContainer.getActivity(), "系统资源正在更新...", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
        return bmp;
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Views are matched by id; both ids were generated in initView.
        if (v.getId() == menuBtnLayout.getId()) {
            // Opens the menu below the menu icon without caller entries, so the popup holds the
            // default entries; the 12dp value feeds the vertical offset in showPopupWindow.
            showPopupWindow(menuBtnImg, null, dpToPx(12f));
        } else if (v.getId() == backBtnLayout.getId()) {
            // Back closes the whole hosting activity.
            mWingContext.getActivity().finish();
        }
    }

    /**
     * The first call builds the popup, its rows and its animations from menuModelList plus the
     * defaults. Later calls ignore menuModelList and only replay the animations and show the
     * existing window when it is not already showing. The vertical offset is height minus 6dp:
     * with 12dp at density 2 that is 24 - 12 = 12px below the anchor.
     */
    public void showPopupWindow(final View anchorView, final List<MenuModel> menuModelList, int height) {
        if (popupWindow == null) {
            initBaseMenu(menuModelList);
            contentView = new TitleItemsLayout(getContext());
            popupWindow = new TitleMenuPopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(1);
            final LinearLayout linearLayout = contentView.getPopContent();
            // Slides the item list from one full own-height above its place down into position
            // over 300ms, while the dim layer fades in over 200ms.
            Animation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(300);
            LinearInterpolator li = new LinearInterpolator();
            translateAnimation.setInterpolator(li);
            animationSet = new AnimationSet(true);
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animationSet.addAnimation(translateAnimation);

            // One row and one divider per entry, in list order, so the defaults appended by
            // initBaseMenu come last; every row, including the last one, gets a divider.
            for (final MenuModel model : curMenuList) {
                final TitleItemView textPictureView = new TitleItemView(getContext());
                ImageView iconView = textPictureView.getIconImg();
                TextView tv = textPictureView.getIconName();
                iconView.setVisibility(View.VISIBLE);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // A recycled bitmap is skipped and the icon left empty, because drawing a recycled
                // bitmap fails.
                if (null != model.icon && !model.icon.isRecycled()) {
                    iconView.setImageBitmap(model.icon);
                }

                tv.setText(model.label);
                // Entries with a url or a msgId go through menuBtnAction. Entries with neither
                // call their own listener, and with no listener the tap only closes the popup
                // through the release handling in TitleItemsLayout.
                if (model.url != null || model.msgId != null) {
                    textPictureView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuBtnAction(model);
                        }
                    });
                } else {
                    textPictureView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (model.onClickListener != null) {
                                model.onClickListener.onClick(v);
                            }
                        }
                    });
                }
                // The divider is inset 18dp on both sides.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                layoutParams.setMargins(dpToPx(18), 0, dpToPx(18), 0);
                View lineView = new View(getContext());
                lineView.setBackgroundColor(0xffe5e5e5);
                linearLayout.addView(textPictureView);
                linearLayout.addView(lineView, layoutParams);

            }

            // Tapping the dim area below the list closes the menu through the animated dismiss.
            final View transparentView = contentView.getTransparentView();
            alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(200);
            transparentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            // Set as the before-dismiss listener, so every animated dismiss first plays the
            // slide-out and fade-out on these two views.
            popupWindow.setBeforeDismissEvent(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissPopupWindow(linearLayout, transparentView);
                }
            });
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(null);
            linearLayout.startAnimation(animationSet);
            transparentView.startAnimation(alphaAnimation);
            // The window is only shown while the page is not destroyed; the animations are started
            // either way.
            if (mWingContext != null && !mWingContext.isDestroyed) {
                popupWindow.showAsDropDown(anchorView, 0, height - dpToPx(6f));
            }
        } else {
            // When the window is already visible nothing happens, so repeated taps do not restart
            // the animations.
            if (!popupWindow.isShowing()) {
                contentView.getPopContent().startAnimation(animationSet);
                contentView.getTransparentView().startAnimation(alphaAnimation);
                if (mWingContext != null && !mWingContext.isDestroyed) {
                    popupWindow.showAsDropDown(anchorView, 0, height - dpToPx(6f));
                }
            }
        }
    }

    /**
     * Appends the four default entries unless the list already holds a home entry: the
     * index.htm of a "home." host, bare or with the home skip tag, as the detail and shop headers
     * add theirs. The home entry is added last, so it appears at the bottom.
     */
    public void initBaseMenu(List<MenuModel> menuModelList) {
        // Runs before the defaults are appended, so the defaults land after the caller's entries
        // in curMenuList.
        initCurMenuModelList(menuModelList);
        boolean addOtherDefaultMenuModel = true;
        for (MenuModel menuModel : curMenuList) {
            // 如果已经存在首页菜单
            if (!TextUtils.isEmpty(menuModel.url) && menuModel.url.matches("http://home\\.[^/]*/index\\.htm(\\?tag_skip=" + TAG_SKIP_HOME + ")?")) {
                addOtherDefaultMenuModel = false;
                break;
            }
        }
        if (addOtherDefaultMenuModel) {
            addMenuModel("旺旺", getBitmapFromRes("res/drawable/wangwanggray.png"), null, "http://chat.example/mainActivity.html", null);
            addMenuModel("意见反馈", getBitmapFromRes("res/drawable/icon_feedback.png"), null, "http://feedback.example/index.htm", null);
            addMenuModel("帮助", getBitmapFromRes("res/drawable/aniu_icon.png"), null, "http://help.example/page/offerbrowsing.html", null);
            // 首页
            addMenuModel("首页", getBitmapFromRes("res/drawable/icon_home.png"), null, "http://home.example/index.htm?tag_skip=" + TAG_SKIP_HOME, null);
        }
    }

    /**
     * Three cases: a null or empty list empties curMenuList; a list whose labels differ from the
     * current ones replaces it; a list with the same labels in the same order keeps the current
     * entries and empties the caller's list instead.
     */
    public void initCurMenuModelList(List<MenuModel> menuModelList) {
        if (curMenuList == null) {
            curMenuList = new ArrayList<MenuModel>();
        }
        if (menuModelList == null || menuModelList.size() == 0) {
            curMenuList.clear();
        } else {
            if (!compareModelList(menuModelList)) {
                curMenuList.clear();
                curMenuList.addAll(menuModelList);
            } else {
                // This clears the list the caller passed in, not curMenuList.
                menuModelList.clear();
            }
        }
    }

    /**
     * Equal only when the sizes match and each label equals the one at the same index, with nulls
     * compared safely by TextUtils.equals; icons, urls and listeners are ignored. [A,B] against
     * [A,B] gives true, while [B,A] or [A] gives false. curMenuList must be non-null, which
     * initCurMenuModelList ensures before it calls this.
     */
    public boolean compareModelList(List<MenuModel> menuModelList) {
        if (menuModelList == null || curMenuList.size() != menuModelList.size()) {
            return false;
        } else {
            for (int i = 0; i < curMenuList.size(); i++) {
                if (!TextUtils.equals(curMenuList.get(i).label, menuModelList.get(i).label)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Appends to the end of curMenuList; rows are built from this list only when the popup is
     * first created, so entries added after that do not appear.
     */
    public void addMenuModel(String label, Bitmap icon, String msgId, String url, OnClickListener onClickListener) {
        MenuModel model = new MenuModel(label, icon, msgId, url, onClickListener);
        if (curMenuList == null) {
            curMenuList = new ArrayList<MenuModel>();
        }
        curMenuList.add(model);
    }

    /**
     * The list slides from its place up to one own-height above it over 300ms, accelerating, and
     * the dim layer fades out over 300ms; this matches the 300ms delay in
     * TitleMenuPopupWindow.dismiss, so the window closes as both animations end.
     */
    public void dismissPopupWindow(LinearLayout linearLayout, View transparentView) {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -0.006f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(300);
        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        animation.setInterpolator(accelerateInterpolator);
        linearLayout.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300);
        transparentView.startAnimation(alphaAnimation);
    }

    /**
     * A url takes precedence over a msgId. UrlDisposeLogic.actionToUrl handles the url first, and
     * only when it returns false is the url loaded in the page context.
     */
    public void menuBtnAction(MenuModel menuModel) {
        if (menuModel.url != null) {
            Boolean actionToUrlResultCode = UrlDisposeLogic.actionToUrl(menuModel.url, mWingContext, null);
            if (!actionToUrlResultCode) {
                mWingContext.loadURL(menuModel.url);
            }
        } else if (menuModel.msgId != null) {
            // Entries with only a msgId post a HybridEventMessage on the page's event bus instead
            // of navigating.
            mWingContext.postEventBusMessage(new HybridEventMessage(menuModel.msgId, -1, "0", null));
        }
        // No close is started once the page is destroyed; the destroy handler closes the popup
        // directly instead.
        if (mWingContext != null && !mWingContext.isDestroyed) {
            popupWindow.dismiss();
        }
    }

    /**
     * Dims the button icon to half opacity on press and restores it on release or cancel;
     * returning false lets the click still reach onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == backBtnLayout.getId()) {
                backBtnImg.setAlpha(0.5f);
            } else if (v.getId() == menuBtnLayout.getId()) {
                menuBtnImg.setAlpha(0.5f);
            } else {
                v.setAlpha(0.5f);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (v.getId() == backBtnLayout.getId()) {
                backBtnImg.setAlpha(1f);
            } else if (v.getId() == menuBtnLayout.getId()) {
                menuBtnImg.setAlpha(1f);
            } else {
                v.setAlpha(0.5f);
            }
        }
        return false;
    }

    /**
     * Plain holder for one menu entry; every field is public and may be null.
     */
    public static class MenuModel {
        public OnClickListener onClickListener;
        public String label;
        public Bitmap icon;
        public String msgId;
        public String url;

        public MenuModel(String label, Bitmap icon, String msgId, String url, OnClickListener onClickListener) {
            this.label = label;
            this.icon = icon;
            this.msgId = msgId;
            this.url = url;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * One popup row: a horizontal 51dp line with an 18dp icon 14dp from the left and 16sp text 8dp
     * after it.
     */
    class TitleItemView extends LinearLayout {
        private ImageView iconImg;
        private TextView iconName;


        public TitleItemView(Context context) {
            super(context);
            initTitleItemView(context);
        }


        private void initTitleItemView(Context context) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(51f));
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            setOrientation(LinearLayout.HORIZONTAL);
            setLayoutParams(layoutParams);

            LinearLayout.LayoutParams iconImgParams = new LinearLayout.LayoutParams(dpToPx(18f), dpToPx(18f));
            iconImgParams.gravity = Gravity.CENTER_VERTICAL;
            iconImgParams.setMargins(dpToPx(14f), 0, 0, 0);
            iconImg = new ImageView(context);
            iconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(iconImg, iconImgParams);

            LinearLayout.LayoutParams iconNameParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconNameParams.setMargins(dpToPx(8f), 0, 0, 0);
            iconNameParams.gravity = Gravity.CENTER_VERTICAL;
            iconName = new TextView(context);
            iconName.setTextSize(16f);
            iconName.setTextColor(Color.parseColor("#333333"));
            addView(iconName, iconNameParams);

            // Grey background while pressed and white on release; returning false leaves the click
            // to the row's own listener.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setBackgroundColor(Color.parseColor("#e5e5e5"));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setBackgroundColor(Color.WHITE);
                    }
                    return false;
                }
            });


        }

        public ImageView getIconImg() {
            return iconImg;
        }

        public TextView getIconName() {
            return iconName;
        }
    }


    /**
     * Popup content: a 6dp transparent strip at the top holding a 1px grey line and the arrow,
     * then a dim layer filling the rest, with the item list on top; the list container is added
     * after the dim layer, so it draws above it.
     */
    class TitleItemsLayout extends RelativeLayout {
        private View transparentView;
        private LinearLayout popContent;
        private LinearLayout popContentLayout;
        private RelativeLayout lineLayout;
        private ImageView arrowView;

        public TitleItemsLayout(Context context) {
            super(context);
            initTitleItemsLayout(context);
        }

        private void initTitleItemsLayout(Context context) {
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(6f));
            lineLayout = new RelativeLayout(context);
            int lineLayoutId = WingHybridViewControl.generateGlobalViewId();
            lineLayout.setId(lineLayoutId);
            lineLayout.setBackgroundColor(Color.TRANSPARENT);
            TitleItemsLayout.this.addView(lineLayout, lineLayoutParams);

            // The dim layer and the list container both sit BELOW the strip, so they start at the
            // same point and the list covers the top of the dim layer.
            RelativeLayout.LayoutParams transparentViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            transparentViewParams.addRule(RelativeLayout.BELOW, lineLayoutId);
            transparentView = new View(context);
            transparentView.setBackgroundColor(Color.parseColor("#80000000"));
            TitleItemsLayout.this.addView(transparentView, transparentViewParams);
            transparentView.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams popContentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popContentLayoutParams.addRule(RelativeLayout.BELOW, lineLayoutId);
            popContentLayout = new LinearLayout(context);
            popContentLayout.setBackgroundColor(Color.TRANSPARENT);
            TitleItemsLayout.this.addView(popContentLayout, popContentLayoutParams);


            RelativeLayout.LayoutParams popContentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popContent = new LinearLayout(context);
            popContent.setOrientation(LinearLayout.VERTICAL);
            popContent.setBackgroundColor(Color.parseColor("#FFFFFFFE"));
            popContentLayout.addView(popContent, popContentParams);


            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            View line = new View(context);
            int lineId = WingHybridViewControl.generateGlobalViewId();
            line.setId(lineId);
            line.setBackgroundColor(Color.parseColor("#FFe5e5e5"));
            lineLayout.addView(line, lineParams);

            arrowView = new ImageView(getContext());
            arrowView.setImageBitmap(getBitmapFromRes("res/drawable/popup_arrow.png"));
            arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The arrow is 10dp by 5dp with an 18.5dp right margin, so its centre is 23.5dp from
            // the right edge, next to the menu button's centre at 23dp.
            RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(dpToPx(10f), dpToPx(5f));
            arrowParams.addRule(RelativeLayout.ALIGN_BOTTOM, lineId);
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            arrowParams.setMargins(0, dpToPx(1f), dpToPx(18.5f), 0);
            lineLayout.addView(arrowView, arrowParams);
        }

        public View getTransparentView() {
            return transparentView;
        }

        public LinearLayout getPopContent() {
            return popContent;
        }

        public ImageView getArrowView() {
            return arrowView;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
        }

        /**
         * Releasing the back key closes the menu with the animated dismiss; the event still
         * continues through the normal dispatch.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
            }
            return super.dispatchKeyEvent(event);
        }

        /**
         * Any finger release anywhere in the popup, whether on a row, the dim layer or the strip,
         * starts the close before the children see the event; a row's own click that later calls
         * dismiss is ignored while the close is running.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                popupWindow.dismiss();
            }
            return super.dispatchTouchEvent(ev);
        }

    }

    /**
     * The component interface methods from here on return fixed values or do nothing; only the
     * lifecycle overload of onEventMainThread further down acts on a message.
     */
    @Override
    public int getComponentId() {
        return 0;
    }

    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return null;
    }

    @Override
    public void setHybridViewModel(WingHybridViewComponentModel wingHybridViewComponent) {
    }

    @Override
    public void onEvent(HybridBaseMessage hybridBaseMessage) {
    }

    @Override
    public void onEventMainThread(HybridMainThreadMessage hybridMainThreadMessage) {
    }

    @Override
    public void onEventBackgroundThread(HybridBackgroundThreadMessage hybridBackgroundThreadMessage) {
    }

    @Override
    public void onEventAsync(HybridAsyncMessage hybridAsyncMessage) {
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
    public void trigger(String eventName, Object param) {
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void onEventMainThread(HybridLifecycleMessage hybridLifecycleMessage) {
        // On destroy, image references are dropped and any popup is closed through forceDismiss,
        // which skips the animations, the delay and the destroyed check.
        if(hybridLifecycleMessage.getType() == HybridLifecycleMessage.LifecycleType.onDestroy) {
            // 页面销毁时释放图片并强制关闭弹窗
            setChildImageViewResNull();
            if(popupWindow != null) {
                popupWindow.forceDismiss();
            }
        }
    }

    /**
     * Clears the bitmaps from the back and menu icons and, when the popup exists, from the arrow
     * and every row icon; the decoded bitmaps stay in the static cache.
     */
    public void setChildImageViewResNull() {
        backBtnImg.setImageBitmap(null);
        menuBtnImg.setImageBitmap(null);
        if(popupWindow != null) {
            // The cast holds because showPopupWindow always builds the window around a
            // TitleItemsLayout.
            TitleItemsLayout viewGroup = (TitleItemsLayout)popupWindow.getContentView();
            viewGroup.getArrowView().setImageBitmap(null);
            int childCount = viewGroup.getPopContent().getChildCount();
            for(int i = 0;i < childCount; i++) {
                View child = viewGroup.getPopContent().getChildAt(i);
                // Dividers share the list with the rows, so only TitleItemView children are
                // touched.
                if(child instanceof TitleItemView) {
                    ((TitleItemView)child).getIconImg().setImageBitmap(null);
                }
            }
        }
    }

    //下面的是监听 YxTitleMenuPopupWindow 消失的回调
    private YxTitleMenuPopupWindowDismissListener yxTitleMenuPopupWindowDismissListener;

    /**
     * Optional; when none is set, dismiss skips both callbacks.
     */
    public void setYxTitleMenuPopupWindowDismissListener(YxTitleMenuPopupWindowDismissListener yxTitleMenuPopupWindowDismissListener) {
        this.yxTitleMenuPopupWindowDismissListener = yxTitleMenuPopupWindowDismissListener;
    }

    public interface YxTitleMenuPopupWindowDismissListener {
        //启动隐藏YxTitleMenuPopupWindow 会先调用 animBeforeWindowDismiss，300毫秒后会调用 onWindowDismiss 意味着窗口已经消失
        void animBeforeWindowDismiss();
        void onWindowDismiss();
    }

    //POPUPWINDOW对象
    public class TitleMenuPopupWindow extends PopupWindow {
        Activity activity = null;
        PopupWindow.OnDismissListener listener;
        // True from a dismiss() until its delayed close has run.
        boolean dismissing = false;

        /**
         * The activity field is set only when the content view's context is an Activity; otherwise
         * it stays null.
         */
        public TitleMenuPopupWindow(View contentView, int width, int height, boolean focusable) {
            super(contentView, width, height, focusable);
            Context ctx = contentView.getContext();
            if (ctx instanceof Activity) {
                activity = (Activity) ctx;
            }
        }

        /**
         * Must be set before the first dismiss, since dismiss calls it directly; showPopupWindow
         * sets it before the window is first shown.
         */
        public void setBeforeDismissEvent(PopupWindow.OnDismissListener listener) {
            this.listener = listener;
        }

        /**
         * Order of events: the before-dismiss listener starts the hide animations, then
         * animBeforeWindowDismiss runs, then after 300ms onWindowDismiss runs and the window
         * really closes. The Handler binds to the calling thread's Looper, so this must be called
         * from a thread that has one, such as the main thread. A call while an earlier one is
         * still closing the window, such as a row's click after the release that started the
         * close, does nothing.
         */
        @Override
        public void dismiss() {
            if (dismissing) {
                return;
            }
            dismissing = true;
            listener.onDismiss();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dismissing = false;
                    if (yxTitleMenuPopupWindowDismissListener != null) {
                        yxTitleMenuPopupWindowDismissListener.onWindowDismiss();
                    }
                    // Runs after the delay: dismissing is reset first, and the real close is
                    // skipped when the page was destroyed in the meantime.
                    if(mWingContext != null && !mWingContext.isDestroyed)
                        TitleMenuPopupWindow.super.dismiss();
                }
            }, 300);
            if (yxTitleMenuPopupWindowDismissListener != null) {
                yxTitleMenuPopupWindowDismissListener.animBeforeWindowDismiss();
            }
        }

        /**
         * Closes the window at once through PopupWindow.dismiss, without the before-dismiss
         * listener, the delay or the dismissing flag.
         */
        public void forceDismiss() {
            super.dismiss();
        }
    }

}
