/*
 * Builds a 48 dp white title bar for a hybrid page, with a back button that finishes the activity,
 * a title, and a menu button that opens a drop-down popup. On the first menu tap, a background
 * task reads parameters from the page URL. It then fetches company info through the data source
 * and a share image address over HTTP, and the main thread fills the menu list and builds the
 * popup, which later taps reuse. A menu row opens a URL, posts an event message, or runs its own
 * listener. Closes started by taps or the back key play 300 ms exit animations before the window
 * really closes. A destroy lifecycle message clears the image bitmaps and closes the popup at
 * once.
 */
package com.alibaba.android.wing.hybrid.product.plugin.winport.modules.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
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
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.UrlDisposeLogic;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.http.HttpClient;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class view extends RelativeLayout implements View.OnClickListener,
		WingHybridComponentInterface, View.OnTouchListener {
	
	/**
	 * Query key appended to the cart and home menu URLs below; TAG_SKIP_HOME is the value used for
	 * the home entry.
	 */
	public static final String TAG_SKIP = "tag_skip";

	public static final String TAG_SKIP_HOME = "tag_skip_home";
	/**
	 * Built once, after the first successful menu load, and reused afterwards; while it is null, a
	 * menu tap starts a load.
	 */
	private TitleMenuPopupWindow popupWindow;

	/**
	 * True while the first tap's load runs, so further taps start no second load and popup.
	 */
	private boolean menuLoading = false;

	/**
	 * Scratch layout params reassigned for each child in initView; each addView takes the instance
	 * current at that moment.
	 */
	private RelativeLayout.LayoutParams rlParmas;

	private ImageView backBtnImg;

	private TextView titleText;

	private ImageView menuBtnImg;

	private RelativeLayout backBtnLayout;

	private RelativeLayout menuBtnLayout;

	/**
	 * Entry animations are kept so a re-shown popup replays them without being rebuilt.
	 */
	private AnimationSet animationSet;

	/**
	 * Menu entries in display order; initBaseMenu appends to it and the popup builder turns each
	 * entry into a row, so it must be filled before the popup is built.
	 */
	private List<MenuModel> curMenuList;

	/**
	 * Popup content; its popContent list holds the rows and dividers, and its transparent view
	 * dims the page below the list.
	 */
	private TitleItemsLayout contentView;

	private Animation alphaAnimation;

	private View line;

	private WingHybridViewComponentModel wingHybridViewComponent;

	private WingContextImpl mWingContext;

	/**
	 * Starts as the memberId query value of the view URL. The background load replaces it with the
	 * URL parameter, or "" if that is absent, and then with the reply's value when the reply
	 * parses. It is used in the share, barcode and shortcut URLs.
	 */
	private String memberId = null;

	private String companyName = null;

	private String logo = null;

	private String domainName = null;

	private String view_mode = null;

	/**
	 * Set only when the HTTP reply contains a usable address; the share entry does nothing while
	 * this is empty.
	 */
	private String shareImgUrl = null;

	private YxTitleMenuPopupWindowDismissListener yxTitleMenuPopupWindowDismissListener;

	/**
	 * Optional hooks around the popup close: animBeforeWindowDismiss runs right after the close
	 * starts, and onWindowDismiss runs 300 ms later, just before the window is removed.
	 */
	public interface YxTitleMenuPopupWindowDismissListener {
		void animBeforeWindowDismiss();

		void onWindowDismiss();
	}

	/**
	 * Uses Setting's activity, not the passed context, as the view context, then builds the
	 * children and registers with the wing context at the end of initView.
	 */
	public view(WingContextImpl context) {
		super(Setting.getActivity());
		this.mWingContext = context;
		initView();
	}

	/**
	 * Scales by the screen density and truncates toward zero; at density 1.5, 18.5 dp gives 27.75,
	 * stored as 27 px.
	 */
	public static int dpToPx(double dp) {
		return (int) (Setting.getScreenDensity() * dp);
	}

	/**
	 * Lays out a 40 dp back touch area on the left, the title to its right, a 40 dp menu touch
	 * area on the right, and a 1 px divider. The touch areas get the listeners; the 24 dp images
	 * inside them only change alpha.
	 */
	public void initView() {
		Context context = getContext();
		rlParmas = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				dpToPx(48.0));
		setLayoutParams(rlParmas);
		setBackgroundColor(Color.WHITE);

		// 返回按钮
		rlParmas = new RelativeLayout.LayoutParams(
				dpToPx(40.0),
				dpToPx(40.0));
		rlParmas.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParmas.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParmas.setMargins(dpToPx(4), 0, 0, 0);
		backBtnLayout = new RelativeLayout(context);
		// The id lets the title sit RIGHT_OF the back area and lets onClick and onTouch tell the
		// two buttons apart.
		int backBtnId = WingHybridViewControl.generateGlobalViewId();
		backBtnLayout.setId(backBtnId);
		addView(backBtnLayout, rlParmas);
		backBtnLayout.setOnClickListener(this);
		backBtnLayout.setOnTouchListener(this);

		rlParmas = new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
		rlParmas.addRule(RelativeLayout.CENTER_IN_PARENT);
		backBtnImg = new ImageView(context);
		backBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backBtnImg.setImageBitmap(getBitmapFromRes("res/drawable/icon_return.png"));
		backBtnLayout.addView(backBtnImg, rlParmas);

		// 标题
		titleText = new TextView(context);
		titleText.setText("");
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		titleText.setTextColor(Color.parseColor("#333333"));
		titleText.setTextSize(18);
		rlParmas = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParmas.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParmas.addRule(RelativeLayout.RIGHT_OF, backBtnId);
		addView(titleText, rlParmas);

		// 菜单按钮
		rlParmas = new RelativeLayout.LayoutParams(
				dpToPx(40.0),
				dpToPx(40.0));
		rlParmas.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParmas.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParmas.setMargins(0, 0, dpToPx(3), 0);
		menuBtnLayout = new RelativeLayout(context);
		menuBtnLayout.setId(WingHybridViewControl.generateGlobalViewId());
		addView(menuBtnLayout, rlParmas);

		rlParmas = new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
		rlParmas.addRule(RelativeLayout.CENTER_IN_PARENT);
		menuBtnImg = new ImageView(context);
		menuBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		menuBtnImg.setImageBitmap(getBitmapFromRes("res/drawable/icon_more.png"));
		menuBtnLayout.addView(menuBtnImg, rlParmas);
		menuBtnLayout.setOnClickListener(this);
		menuBtnLayout.setOnTouchListener(this);

		line = new View(context);
		line.setBackgroundColor(Color.parseColor("#FFE5E5E5"));
		rlParmas = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		// A top margin of 48 dp minus 1 px puts the 1 px line on the bar's bottom edge; at density
		// 3 that is 143 px in a 144 px bar.
		rlParmas.setMargins(0, dpToPx(48.0) - 1, 0, 0);
		addView(line, rlParmas);

		// Seeds memberId from the view URL query. A malformed URL leaves it null, and if the key
		// repeats, the last value wins.
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(mWingContext.getViewURL()), "UTF-8");
			for (NameValuePair pair : params) {
				if (pair.getName().equals("memberId")) {
					memberId = pair.getValue();
				}
			}
		} catch (URISyntaxException e) {
		}
		mWingContext.register(this);
	}

	/**
	 * Reads a bundled file through the class loader; any failure, including a missing resource,
	 * yields null, which callers pass straight to setImageBitmap.
	 */
	private Bitmap getBitmapFromRes(String path) {
		Bitmap bmp = null;
		InputStream is = null;
		try {
			is = Setting.class.getClassLoader().getResourceAsStream(path);
			bmp = BitmapFactory.decodeStream(is);
		} catch (Throwable e) {
		} finally {
			IOUtils.closeQuietly(is);
		}
		return bmp;
	}

	public Bitmap getBitmapFromUrl(String urlString) {
		Bitmap bmp = null;
		InputStream is = null;
		if(urlString.contains(":")){
			urlString = urlString.replace(":","/");
		}else{
			ProductURL productURL = Router.parse(mWingContext.getViewURL());
			urlString = productURL.getProduct().name + "/" + urlString;
		}
        CacheItem cacheItem = BeanFactory.wingCache.get("wz://" + urlString);
		try {
			is = cacheItem.getCacheAsInputStream();
			bmp = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			Toast.makeText(WingContainer.getActivity(),
					"系统资源正在更新...", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		return bmp;
	}

	@Override
	public void onClick(View v) {
		// The ids were generated in initView, so comparing them separates the two touch areas;
		// showPopupWindow reduces the 12 dp offset by 6 dp.
		if (v.getId() == menuBtnLayout.getId()) {
			this.showPopupWindow(menuBtnImg, dpToPx(12));
		} else if (v.getId() == backBtnLayout.getId()) {
			mWingContext.getActivity().finish();
		}
	}

	/**
	 * Three cases: with no popup and no load running, it starts the background load that builds
	 * and shows the popup; while a load is running, it ignores the tap; with a hidden popup, it
	 * re-shows it and replays its entry animations. Call it on the main thread, since it starts an
	 * AsyncTask and touches views.
	 */
	public void showPopupWindow(final View anchorView,final int height) {
		if (popupWindow == null) {
			if (menuLoading) {
				return;
			}
			// onPostExecute clears this whatever the result, so a failed load leaves popupWindow
			// null and the next tap retries.
			menuLoading = true;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// Runs off the main thread and writes the memberId, domainName, view_mode,
					// companyName, logo and shareImgUrl fields that onPostExecute and the menu
					// listeners read afterwards.
					String curURL = mWingContext.getViewURL();
					ProductURL productURL = Router.parse( curURL );
					// An unroutable URL returns false, so no popup is built.
					if(productURL==null){
						return false;
					}
					memberId = productURL.getParam("memberId");
					if (memberId == null){
						memberId = "";
					}
					domainName = productURL.getParam("domainName");
					if (domainName == null){
						domainName = "";
					}
					view_mode = productURL.getParam("view_mode");
					Product product = productURL.getProduct();
					// The request has the shape
					// {"parameter":{"memberId","domainName"},"ds","productName","version","type"}.
					// The reply is read at data["<product name>.<ds name>"], for example
					// data["winport.pages.company.infonoauth"] for a product named winport.
					JSONObject request = new JSONObject();
					JSONObject parameter = new JSONObject();
					parameter.put("memberId", memberId);
					parameter.put("domainName", domainName);
					request.put("parameter", parameter);
					String dsName = "pages.company.infonoauth";
					request.put("ds", dsName);
					request.put("productName", product.name);
					request.put("version", product.version);
					request.put("type", view_mode);
					DataSource dataSource = BeanFactory.getBean("dataSource");
					if (dataSource == null) {
						return false;
					}
					// Any failure in the call or in walking the JSON is only logged; the load goes
					// on with the URL values, so the menu still appears without company data.
					try {
						String data = dataSource.call(request);
						JSONObject headerJson = JSONObject.parseObject(data)
								.getJSONObject("data").getJSONObject(product.name + "." + dsName);
						companyName = headerJson.getString("companyName");
						logo = headerJson.getString("logo");
						memberId = headerJson.getString("memberId");
					} catch (Throwable e) {
						WingLOG.e("winport/modules", "Get Data fail!", e);
					}
					// Runs even when the data call failed, using whichever memberId is current at
					// this point.
					String shareImgData = HttpClient.sendGetWithStringResult("http://winport.m.1688.com/event/barcode/simplecode.html?memberId="+memberId);
					if(!TextUtils.isEmpty(shareImgData)){
						// 截取从第一个"//"到最后一个双引号之间的图片地址
						int start = shareImgData.indexOf("//");
						int end = shareImgData.lastIndexOf('"');
						if (start > 0 && end > 0){
							shareImgUrl = "https:"+shareImgData.substring(start,end);
						}
					}
					// Returns true once the URL parsed and a data source exists, whether or not
					// either network request worked.
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					menuLoading = false;
					if(result){
						// Appends the built-in entries to curMenuList; this runs only on the first
						// successful load, because popupWindow is non-null afterwards.
						initBaseMenu();
						contentView = new TitleItemsLayout(getContext());
						popupWindow = new TitleMenuPopupWindow(contentView,
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								true);
						popupWindow.setAnimationStyle(1);
						final LinearLayout linearLayout = contentView
								.getPopContent();
						// Slides the list from one full height of its own above its place down to
						// its place, over 300 ms.
						TranslateAnimation linearAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0,
								Animation.RELATIVE_TO_PARENT, 0,
								Animation.RELATIVE_TO_SELF, -1,
								Animation.RELATIVE_TO_SELF, 0);
						linearAnimation.setDuration(300);
						LinearInterpolator interpolator = new LinearInterpolator();
						linearAnimation.setInterpolator(interpolator);
						// With a shared interpolator, the set's accelerate-decelerate curve drives
						// the slide instead of the linear one set on it.
						animationSet = new AnimationSet(true);
						animationSet.setInterpolator(new AccelerateDecelerateInterpolator());// 先加速后减速
						animationSet.addAnimation(linearAnimation);

						for (final MenuModel model : curMenuList) {
							final TitleItemView textPictureView = new TitleItemView(
									getContext());
							ImageView iconView = textPictureView.getIconImg();
							TextView tv = textPictureView.getIconName();
							iconView.setVisibility(VISIBLE);
							iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							// A recycled bitmap cannot be drawn, so such icons are skipped and the
							// row shows only its label.
							if (model.icon != null && !model.icon.isRecycled()) {
								iconView.setImageBitmap(model.icon);
							}
							tv.setText(model.label);
							// Rows with neither url nor msgId run their own listener, such as
							// share and add-to-desktop; the rest go through menuBtnAction, which
							// also closes the popup.
							if (model.url == null && model.msgId == null) {
								textPictureView
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												if (model.onClickListener != null) {
													model.onClickListener
															.onClick(v);
												}
											}
										});
							} else {
								textPictureView
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												menuBtnAction(model);
											}
										});
							}
							// Each row is followed by a 1 px divider inset 18 dp on both sides, so
							// popContent alternates rows and dividers, with a divider after the
							// last row too.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, 1);
							lp.setMargins(dpToPx(18), 0, dpToPx(18), 0);
							View lineView = new View(getContext());
							lineView.setBackgroundColor(0xFFE5E5E5);
							linearLayout.addView(textPictureView);
							linearLayout.addView(lineView, lp);
						}

						final View transparentView = contentView
								.getTransparentView();
						alphaAnimation = new AlphaAnimation(0, 1);
						alphaAnimation.setDuration(200);

						// Tapping the dim area closes the popup through the animated dismiss.
						transparentView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
							}
						});

						// Every dismiss() call invokes this first, and it starts the 300 ms exit
						// animations ahead of the delayed close.
						popupWindow
								.setBeforeDismissEvent(new PopupWindow.OnDismissListener() {
									@Override
									public void onDismiss() {
										dismissPopupWindow(linearLayout,
												transparentView);
									}
								});

						popupWindow.setTouchable(true);
						popupWindow.setBackgroundDrawable(null);
						linearLayout.startAnimation(animationSet);
						transparentView.startAnimation(alphaAnimation);

						// The task may finish after the page was destroyed; in that case the
						// window is not shown, though the popup stays built.
						if (mWingContext != null && !mWingContext.isDestroyed) {
							// The y offset is the caller's height minus 6 dp, so for the menu
							// button 12 − 6 = 6 dp below the menu image; the popup's own top 6 dp
							// holds the arrow strip.
							popupWindow.showAsDropDown(anchorView, 0, height
									- dpToPx(6));
						}
					}
				}
			}.execute();
		} else if (!popupWindow.isShowing()) {
			// Replays the stored entry animations on each re-show of the existing popup.
			contentView.getPopContent().startAnimation(animationSet);
			contentView.getTransparentView().startAnimation(alphaAnimation);
			if (mWingContext != null && !mWingContext.isDestroyed) {
				popupWindow.showAsDropDown(anchorView, 0, height
						- dpToPx(6));
			}

		}
	}

	/**
	 * Appends eight entries in display order, or seven on a barcode page. The icons come from the
	 * winport product's packaged images or from bundled drawables, and either source may give
	 * null.
	 */
	public void initBaseMenu() {
		// getBitmap calls a method on this product, so a missing product throws there.
		Product winport = BeanFactory.productManager
				.getProductByName("winport");
		if(mWingContext != null){
			if(mWingContext.getViewURL() != null){
				// The shop-card entry is left out when the current page is already the barcode
				// page.
				if(!mWingContext.getViewURL().contains("page/barcode")){
					addMenuModel("店铺名片", getBitmap(winport, "pages/index/img/barcode.png"),
							null, "http://winport.m.1688.com/page/barcode.html?memberId="+memberId, null);

				}
			}
		}
		// Share calls the v5share bridge with a single-quoted JSON-like argument built from
		// companyName, shareImgUrl and memberId; it does nothing until the background load has
		// found an image address.
		addMenuModel("分享", getBitmap(winport, "pages/index/img/share.png"),
				null, null, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TextUtils.isEmpty(shareImgUrl) == false) {
							JSNativeInterface v5share = BeanFactory.jsBridge.getBridge("v5share");
							if (v5share != null) {
								v5share.handler(new JSBridgeWebViewContext(mWingContext.getWebView()), new String[]{"share","","{'shareContent':'我在阿里巴巴上看到一家不错的公司，分享给大家：" + companyName + "，来看看吧!（分享自@手机阿里巴巴）','sharePicUrl':'" + shareImgUrl + "','shareUrl':'http://winport.m.1688.com/page/index.html?memberId=" + memberId + "'}"});
							}
						}
					}
				});
		addMenuModel("进货单",
				getBitmap(winport, "pages/index/img/cart.png"), null,
				"http://home.m.1688.com/index.htm?" + TAG_SKIP + "=tag_skip_product_list",
				null);
		addMenuModel("旺旺",
				getBitmapFromRes("res/drawable/wangwanggray.png"), null,
				"http://wangwang.m.1688.com/mainActivity.html", null);
		addMenuModel("意见反馈",
				getBitmapFromRes("res/drawable/icon_feedback.png"), null,
				"http://feedback.m.1688.com/index.htm?from=detail", null);
		addMenuModel("帮助",
				getBitmapFromRes("res/drawable/aniu_icon.png"), null,
				"http://kfc.m.1688.com/page/offerbrowsing.html", null);
		addMenuModel("1688首页",
				getBitmapFromRes("res/drawable/icon_home.png"), null,
				"http://home.m.1688.com/index.htm?" + TAG_SKIP + "=" + TAG_SKIP_HOME, null);
		// Asks the v5tool bridge to create a shortcut from logo, companyName and a page URL built
		// with memberId, all of which the background load sets.
		addMenuModel("添加到桌面",
				getBitmap(winport, "pages/index/img/add2desktop.png"), null,
				null, new OnClickListener() {
					@Override
					public void onClick(View v) {

						JSNativeInterface v5tool = BeanFactory.jsBridge.getBridge("v5tool");
						if (v5tool != null) {

							v5tool.handler(new JSBridgeWebViewContext(mWingContext.getWebView()), new String[]{"createShortCut","{'icon':'" + logo + "','title':'" + companyName + "','companyurl':'http://winport.m.1688.com/page/index.html?memberId=" + memberId + "'}"});
						}
					}
				});
	}

	/**
	 * Reads a packaged product resource through a CacheItem built from its index entry; an
	 * IOException yields null.
	 */
	private Bitmap getBitmap(Product winport, String resPath) {
		Bitmap bitmap = null;

		ProductIndexItem prdIdxItem = winport.getPrdIdxItem(resPath);
		CacheItem cacheItem = new CacheItem(prdIdxItem);
		InputStream cacheAsInputStream = null;
		try {
			cacheAsInputStream = cacheItem.getCacheAsInputStream();
			bitmap = BitmapFactory.decodeStream(cacheAsInputStream);
		} catch (IOException e) {
		}finally{
			IOUtils.closeQuietly(cacheAsInputStream);
		}
		return bitmap;
	}

	/**
	 * A menu entry; menuBtnAction checks url before msgId, and entries with neither use
	 * onClickListener.
	 */
	public static class MenuModel {
		public String label;
		public Bitmap icon;
		public String msgId;
		public String url;
		public OnClickListener onClickListener;

		public MenuModel(String label, Bitmap icon, String msgId, String url,
				OnClickListener onClickListener) {
			this.label = label;
			this.icon = icon;
			this.msgId = msgId;
			this.url = url;
			this.onClickListener = onClickListener;
		}
	}

	/**
	 * Replaces the entries with a new list unless its labels match the current ones in order. A
	 * null or empty list clears the entries; on a match, the incoming list is emptied and the
	 * current one kept. The popup rows are built only once, so calls after that do not change the
	 * rows shown.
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
				menuModelList.clear();
			}
		}
	}

	/**
	 * Compares only labels, position by position: ["A","B"] against ["A","B"] is true, against
	 * ["B","A"] or ["A"] false. Icons, URLs and listeners are ignored. initCurMenuModelList
	 * creates curMenuList before calling this.
	 */
	public boolean compareModelList(List<MenuModel> menuModelList) {
		if (menuModelList != null
				&& curMenuList.size() == menuModelList.size()) {
			for (int i = 0; i < curMenuList.size(); i++) {
				if (!curMenuList.get(i).label
						.equals(menuModelList.get(i).label)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Appends and never replaces, so duplicate labels are kept; a second initBaseMenu call would
	 * list every entry twice.
	 */
	public void addMenuModel(String label, Bitmap icon, String msgId, String url,
			OnClickListener onClickListener) {
		MenuModel model = new MenuModel(label, icon, msgId, url, onClickListener);
		if (curMenuList == null) {
			curMenuList = new ArrayList<MenuModel>();
		}
		curMenuList.add(model);
	}

	/**
	 * The list slides from just above its place to one full height up while accelerating, and the
	 * dim view fades out; both run for 300 ms.
	 */
	public void dismissPopupWindow(LinearLayout linearLayout, View transparentView) {
		TranslateAnimation linearAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, -0.006f,
				Animation.RELATIVE_TO_SELF, -1);
		linearAnimation.setDuration(300);
		AccelerateInterpolator interpolator = new AccelerateInterpolator();
		linearAnimation.setInterpolator(interpolator);

		linearLayout.startAnimation(linearAnimation);

		Animation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(300);
		transparentView.startAnimation(alphaAnimation);
	}

	/**
	 * A URL is first offered to UrlDisposeLogic and is loaded in this context only if that returns
	 * false; a msgId is posted as an event message. The popup is closed afterwards only while the
	 * context is alive.
	 */
	public void menuBtnAction(MenuModel model) {
		if (model.url != null) {
			Boolean result = UrlDisposeLogic.actionToUrl(model.url, mWingContext, null);
			if (!result) {
				mWingContext.loadURL(model.url);
			}
		} else if (model.msgId != null) {
			mWingContext
					.postEventBusMessage(new HybridEventMessage(model.msgId,
							-1, "0", null));
		}
		if (mWingContext != null && !mWingContext.isDestroyed) {
			popupWindow.dismiss();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims the button image to half on press and restores it on release or cancel; returning
		// false lets the click still reach onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() == backBtnLayout.getId()) {
				backBtnImg.setAlpha(0.5f);

			} else if (v.getId() == menuBtnLayout.getId()) {
				menuBtnImg.setAlpha(0.5f);
			}  else {
				v.setAlpha(0.5f);
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (v.getId() == backBtnLayout.getId()) {
				backBtnImg.setAlpha(1f);

			} else if (v.getId() == menuBtnLayout.getId()) {
				menuBtnImg.setAlpha(1f);
			}  else {
				v.setAlpha(0.5f);
			}
		}
		return false;
	}

	@Override
	public int getComponentId() {
		return 0;
	}

	@Override
	public WingHybridViewComponentModel getHybridViewModel() {
		return wingHybridViewComponent;
	}

	@Override
	public void setHybridViewModel(WingHybridViewComponentModel wingHybridViewComponent) {
		// The current product URL's title parameter takes priority; otherwise a String title in
		// the component model's params is used, and any other type is ignored.
		this.wingHybridViewComponent = wingHybridViewComponent;
		WingContextImpl wingContext = Setting.getWingContext();
		if (wingContext != null && wingContext.curProductURL != null) {
			String title = wingContext.curProductURL.getParam("title");
			if (title != null) {
				titleText.setText(title);
				return;
			}
		}
		Map param = wingHybridViewComponent.getParam();
		if (param != null) {
			Object title = param.get("title");
			if (title instanceof String) {
				titleText.setText((String) title);
			}
		}
	}

	/**
	 * The generic event callbacks are empty; only the lifecycle destroy message below does work.
	 */
	@Override
	public void onEvent(HybridBaseMessage message) {

	}

	@Override
	public void onEventMainThread(HybridMainThreadMessage message) {

	}

	@Override
	public void onEventBackgroundThread(HybridBackgroundThreadMessage message) {

	}

	@Override
	public void onEventAsync(HybridAsyncMessage message) {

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
	public void trigger(String operation, Object extra) {

	}

	@Override
	public boolean isTransparent() {
		return false;
	}

	@Override
	public void onEventMainThread(HybridLifecycleMessage message) {
		// On destroy, frees the images and closes the popup through forceDismiss, which skips the
		// animated path and its 300 ms delay.
		if (message.getType() == HybridLifecycleMessage.LifecycleType.onDestroy)
		{
			setChildImageViewResNull();
			if (popupWindow != null) {
				popupWindow.forceDismiss();
			}
		}
	}

	/**
	 * Clears the bar images, the popup arrow and each row icon; instanceof skips the dividers that
	 * alternate with the rows in popContent.
	 */
	public void setChildImageViewResNull() {
		backBtnImg.setImageBitmap(null);

		menuBtnImg.setImageBitmap(null);

		if (popupWindow != null) {
			TitleItemsLayout viewGroup = (TitleItemsLayout)popupWindow.getContentView();
			viewGroup.getArrowView().setImageBitmap(null);
			int childCount = viewGroup.getPopContent().getChildCount();
			for (int i = 0; i < childCount; i++) {
				View tmp = viewGroup.getPopContent().getChildAt(i);
				if(tmp instanceof TitleItemView){
					((TitleItemView)tmp).getIconImg().setImageBitmap(null);
				}
			}
		}
	}

	/**
	 * Popup content, top to bottom: a 6 dp transparent strip with a 1 px line and the arrow, then
	 * the item list laid over a dim view that fills the rest.
	 */
	class TitleItemsLayout extends RelativeLayout{

		private ImageView arrowView;

		private LinearLayout popContent;

		private View transparentView;

		private LinearLayout popContentLayout;

		private RelativeLayout lineLayout;


		public TitleItemsLayout(Context context) {
			super(context);
			initTitleItemsLayout(context);
		}

		private void initTitleItemsLayout(Context context) {
			LayoutParams lineParms = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(6));
			lineLayout = new RelativeLayout(context);
			int lineLayoutId = WingHybridViewControl.generateGlobalViewId();
			lineLayout.setId(lineLayoutId);
			lineLayout.setBackgroundColor(Color.TRANSPARENT);
			addView(lineLayout, lineParms);

			// The dim view and the item list both sit BELOW the strip; the list is added later, so
			// it draws on top of the dim view.
			LayoutParams transparentParms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			transparentParms.addRule(RelativeLayout.BELOW, lineLayoutId);
			transparentView = new View(context);
			transparentView.setBackgroundColor(Color.parseColor("#80000000"));
			addView(transparentView, transparentParms);
			transparentView.setVisibility(View.VISIBLE);

			LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			parms.addRule(RelativeLayout.BELOW,lineLayoutId);
			popContentLayout = new LinearLayout(context);
			popContentLayout.setBackgroundColor(Color.TRANSPARENT);
			addView(popContentLayout,parms);


			LayoutParams contentParms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popContent = new LinearLayout(context);
			popContent.setOrientation(LinearLayout.VERTICAL);
			popContent.setBackgroundColor(Color.parseColor("#FFFFFFFE"));

			popContentLayout.addView(popContent,contentParms);



			LayoutParams vectorlineParms = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			vectorlineParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			View line = new View(context);
			int lineId = WingHybridViewControl.generateGlobalViewId();
			line.setId(lineId);
			line.setBackgroundColor(Color.parseColor("#FFe5e5e5"));
			lineLayout.addView(line,vectorlineParms);

			arrowView = new ImageView(getContext());
			arrowView.setImageBitmap(getBitmapFromRes("res/drawable/popup_arrow.png"));
			arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The arrow's center sits 18.5 + 5 = 23.5 dp from the right, close to the menu
			// button's center at 3 + 20 = 23 dp, when the popup spans the bar's width.
			LayoutParams parmArrow = new LayoutParams(dpToPx(10), dpToPx(5));
			parmArrow.addRule(RelativeLayout.ALIGN_BOTTOM, lineId);
			parmArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			parmArrow.setMargins(0, dpToPx(1), dpToPx(18.5), 0);
			lineLayout.addView(arrowView,parmArrow);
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
		 * back键抬起时关闭弹窗
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				popupWindow.dismiss();
			}
			return super.dispatchKeyEvent(event);
		}

		/**
		 * Any release inside the content, on a row or on the dim area, starts the close before the
		 * event reaches the children, so a row's click arrives while the close is under way.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_UP){
				popupWindow.dismiss();
			}
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * One menu row: an 18 dp icon and a 16 sp label in a 51 dp horizontal bar.
	 */
	class TitleItemView extends LinearLayout {

		private ImageView iconImg;

		private TextView iconName;

		public TitleItemView(Context context) {
			super(context);
			initTitleItemView(context);
		}

		private void initTitleItemView(Context context) {
			LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(51));
			parms.gravity = Gravity.CENTER_VERTICAL;
			setOrientation(LinearLayout.HORIZONTAL);
			setLayoutParams(parms);

			LayoutParams imgParms = new LayoutParams(dpToPx(18), dpToPx(18));
			imgParms.gravity = Gravity.CENTER_VERTICAL;
			imgParms.setMargins(dpToPx(14), 0, 0, 0);

			iconImg = new ImageView(context);
			iconImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(iconImg, imgParms);

			LayoutParams textParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParms.setMargins(dpToPx(8), 0, 0, 0);
			textParms.gravity = Gravity.CENTER_VERTICAL;

			iconName = new TextView(context);
			iconName.setTextSize(16);
			iconName.setTextColor(Color.parseColor("#333333"));
			addView(iconName, textParms);

			// Greys the row on press and whitens it on release; returning false leaves the click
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

	public class TitleMenuPopupWindow extends PopupWindow{

		/**
		 * Before-dismiss listener; dismiss() calls it unconditionally.
		 */
		PopupWindow.OnDismissListener listener;

		Activity activity = null;

		// True from a dismiss() until its delayed close has run.
		boolean dismissing = false;

		public TitleMenuPopupWindow(View contentView, int width, int height,
									boolean focusable) {
			super(contentView,width,height,focusable);
			Context context = contentView.getContext();
			if (context instanceof  Activity){
				activity = (Activity)context;
			}

		}


		public void setBeforeDismissEvent(PopupWindow.OnDismissListener listener) {
			this.listener = listener;
		}

		/**
		 * Two-phase close: the before-dismiss listener starts the exit animations at once, then
		 * the real close runs 300 ms later, matching the 300 ms animations in dismissPopupWindow.
		 * setBeforeDismissEvent must have been called first, because the listener is invoked
		 * without a null check. Handler() binds to the calling thread's looper, so call this from
		 * the main thread. A call while an earlier one is still closing the window, such as a
		 * row's click after the release that started the close, does nothing.
		 */
		@Override
		public void dismiss(){
			if (dismissing) {
				return;
			}
			dismissing = true;

			listener.onDismiss();

			// The delayed run also clears the flag so the next dismiss works, and it skips the
			// real close once the context is destroyed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissing = false;
					if (yxTitleMenuPopupWindowDismissListener != null) {
						yxTitleMenuPopupWindowDismissListener.onWindowDismiss();
					}
					if(mWingContext != null && !mWingContext.isDestroyed)
						TitleMenuPopupWindow.super.dismiss();

				}
			}, 300);
			if(yxTitleMenuPopupWindowDismissListener != null)
				yxTitleMenuPopupWindowDismissListener.animBeforeWindowDismiss();
			
		}

		/**
		 * Closes at once through PopupWindow.dismiss, with no listener call, animation or delay.
		 */
		public void forceDismiss(){
			super.dismiss();
		}
	}

	/**
	 * Optional; passing null turns off both hooks.
	 */
	public void setYxTitleMenuPopupWindowDismissListener(YxTitleMenuPopupWindowDismissListener yxTitleMenuPopupWindowDismissListener) {
		this.yxTitleMenuPopupWindowDismissListener = yxTitleMenuPopupWindowDismissListener;
	}
}
