/*
 * Builds a title bar that floats over a detail page, with a top-down dark gradient, a 48dp bar
 * holding back, jinhuodan and menu buttons, a hidden title text and a bottom divider line. The
 * host passes a scroll offset to dynamicChangeBackgroundAlpha. That method fades the white bar and
 * line in and the gradient out, and swaps the icons between a white and a black set, with icon
 * alpha dipping to zero at the switch point. Icons come from a static map shared by every
 * instance, which is refilled from classpath resources whenever an entry is missing or recycled.
 * The menu button lazily builds a popup helper and its menu list, and darkens a mostly transparent
 * bar while the popup is open. curTitleViewAlpha, isBtnWhite and curBtnAlpha carry the scroll
 * state that the popup's dismiss callback uses to put the icons back.
 */
package com.alibaba.android.wing.hybrid.product.plugin.detail.modules.header;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view.MenuModel;
import com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view.YxTitleMenuPopupWindowDismissListener;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.uibridge.ui.webview.UrlDisposeLogic;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.android.wing.util.io.IOUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * 详情层浮在系统状态栏下面的标题栏
 */
public class view extends RelativeLayout implements View.OnClickListener, WingHybridComponentInterface, View.OnTouchListener{
	private static final String TAG= "detail/modules/header";
	/**
	 * Extra key and value put on the home intent when the cart product or its page entry cannot be
	 * found.
	 */
	public static final String TAG_SKIP= "tag_skip";
	public static final String TAG_SKIP_PRODUCT_LIST= "tag_skip_product_list";
	
	/**
	 * Keys are the fragment between "res/drawable/icon_" and ".png", so getBitmapFromMap can
	 * rebuild any entry from its key alone; for example "more_white" reloads icon_more_white.png.
	 */
	private static final Map<String, Bitmap>bitmapMap= new HashMap<>();
	private final String icon_return_white= "return_white";
	private final String icon_return_black= "return";
	private final String icon_jinhuodan_white= "jinhuodan_white";
	private final String icon_jinhuodan_black= "jinhuodan";
	private final String icon_menu_white= "more_white";
	private final String icon_menu_black= "more";
	
	private RelativeLayout titleLayout;	//标题布局
	private View foregroundMaskLayout;
	private BackgroundMaskLayout backgroundMaskLayout;
	private View line;
	private RelativeLayout backBtnLayout;
	private RelativeLayout.LayoutParams rlParams;
	private ImageView backBtnImg, menuBtnImg, jinhuodanBtnImg;	//返回、菜单、进货单按钮图标
	private RelativeLayout jinhuodanBtnLayout;	//进货单按钮布局
	private RelativeLayout menuBtnLayout;
	private TextView titleText;
	private WingContextImpl mWingContext;
	private com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view titleViewForMenuShow;
	private List<MenuModel> menuModelList;
	private AlphaAnimation alphaAnimation_in;	//透明度渐变动画，用来实现标题栏变色的动画效果
	private AlphaAnimation alphaAnimation_out;	//透明度渐变动画，用来实现标题栏变色的动画效果
	
	/**
	 * Fraction from 0 to 1 of the scroll boundary reached. Below 0.8 the menu treats the bar as
	 * see-through, darkening it and forcing white icons.
	 */
	private float curTitleViewAlpha;	//当前标题透明度
	/**
	 * Tells which icon set should be shown. It flips to black above alpha 0.5 and back to white at
	 * or below 0.5, and the popup's dismiss callback reads it to restore the right set.
	 */
	private boolean isBtnWhite= true;
	/**
	 * Read once from the screen width when the field is initialised, so a scroll of one screen
	 * width turns the bar fully opaque.
	 */
	private float boundaryHeightForDynamicChangeBackgroundAlpha= Setting.getScreenWidth();	//用来计算标题透明度变化的固定高度
	/**
	 * Last icon alpha from the scroll curve, reapplied when the popup closes.
	 */
	private float curBtnAlpha= 1F;	//当前按钮透明度
	
	/**
	 * The context's activity becomes this view's Context, which lets onClick cast getContext() to
	 * Activity. initView must run before register, since every handler relies on the child views
	 * it creates.
	 */
	public view(WingContextImpl pageContext) {
		super(pageContext.getActivity());
		mWingContext= pageContext;
		
		this.initView();
		mWingContext.register(this);
	}
	
	/**
	 * Order of addView sets the stacking: the 70dp gradient sits at the bottom and the 48dp bar
	 * above it, so 22dp of gradient shows below the bar. Inside the bar the dark overlay is added
	 * first so the buttons stay drawn on top of it.
	 */
	public void initView() {
		Context context= this.getContext();
		
		// Filled only on the first construction in the process; later instances reuse the same
		// bitmaps.
		if(bitmapMap.isEmpty()) {
			Bitmap bitmap_return_white= getBitmapFromRes("res/drawable/icon_return_white.png");
			bitmapMap.put(icon_return_white, bitmap_return_white);	//返回按钮（白色）
			Bitmap bitmap_return= getBitmapFromRes("res/drawable/icon_return.png");
			bitmapMap.put(icon_return_black, bitmap_return);	//返回按钮（黑色）
			
			Bitmap bitmap_jinhuodan_white= getBitmapFromRes("res/drawable/icon_jinhuodan_white.png");
			bitmapMap.put(icon_jinhuodan_white, bitmap_jinhuodan_white);	//进货单按钮（白色）
			Bitmap bitmap_jinhuodan= getBitmapFromRes("res/drawable/icon_jinhuodan.png");
			bitmapMap.put(icon_jinhuodan_black, bitmap_jinhuodan);	//进货单按钮（黑色）
			
			Bitmap bitmap_menu_white= getBitmapFromRes("res/drawable/icon_more_white.png");
			bitmapMap.put(icon_menu_white, bitmap_menu_white);	//更多菜单按钮（白色）
			Bitmap bitmap_menu= getBitmapFromRes("res/drawable/icon_more.png");
			bitmapMap.put(icon_menu_black, bitmap_menu);	//更多菜单按钮（黑色）
		}
		
		// rlParams is reused as a scratch holder; each child gets a fresh instance before it is
		// added.
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(70));
		this.setLayoutParams(rlParams);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		backgroundMaskLayout= new BackgroundMaskLayout(context);
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(70));
		this.addView(backgroundMaskLayout, rlParams);	//标题栏背景渐变
		
		titleLayout= new RelativeLayout(context);
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(48));
		titleLayout.setLayoutParams(rlParams);
		titleLayout.setBackgroundColor(Color.WHITE);
		// The bar starts fully transparent, and dynamicChangeBackgroundAlpha raises this drawable
		// alpha from 0 to 255.
		titleLayout.getBackground().setAlpha(0);
		this.addView(titleLayout, rlParams);	//标题栏主体
		
		foregroundMaskLayout= new RelativeLayout(context);
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(48));
		// Half-opaque black overlay, visible only while the menu popup is open over a mostly
		// transparent bar.
		foregroundMaskLayout.setBackgroundColor(Color.parseColor("#80000000"));
		titleLayout.addView(foregroundMaskLayout, rlParams);
		foregroundMaskLayout.setVisibility(View.GONE);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));	//返回按钮
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParams.setMargins(dpToPx(4), 0, 0, 0);
		backBtnLayout= new RelativeLayout(context);
		// IDs come from the shared counter so that the RIGHT_OF and LEFT_OF rules and onClick's id
		// comparisons all refer to these exact layouts.
		int backBtnId= WING_HYBRID_COMPONENT_UNIQUE_ID.incrementAndGet();
		backBtnLayout.setId(backBtnId);
		backBtnLayout.setBackgroundColor(Color.TRANSPARENT);
		titleLayout.addView(backBtnLayout, rlParams);
		backBtnLayout.setOnClickListener(this);
		backBtnLayout.setOnTouchListener(this);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		backBtnImg= new ImageView(context);
		backBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_white));
		backBtnLayout.addView(backBtnImg, rlParams);
		
		titleText= new TextView(context);
		titleText.setText("商品");
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		titleText.setTextColor(Color.parseColor("#333333"));
		titleText.setTextSize(18);
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.addRule(RelativeLayout.RIGHT_OF, backBtnId);
		titleLayout.addView(titleText, rlParams);	//标题文字
		titleText.setVisibility(GONE);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));	//菜单按钮
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.setMargins(0, 0, dpToPx(3), 0);
		menuBtnLayout= new RelativeLayout(context);
		menuBtnLayout.setBackgroundColor(Color.TRANSPARENT);
		int menuBtnId= WING_HYBRID_COMPONENT_UNIQUE_ID.incrementAndGet();
		menuBtnLayout.setId(menuBtnId);
		titleLayout.addView(menuBtnLayout, rlParams);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		menuBtnImg= new ImageView(context);
		menuBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		menuBtnImg.setImageBitmap(this.getBitmapFromMap(icon_menu_white));
		menuBtnLayout.addView(menuBtnImg, rlParams);
		menuBtnLayout.setOnClickListener(this);
		menuBtnLayout.setOnTouchListener(this);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(40), dpToPx(40));	//进货单按钮
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Anchored to the menu layout's id, so the jinhuodan button always sits just left of the
		// menu button.
		rlParams.addRule(RelativeLayout.LEFT_OF, menuBtnId);
		rlParams.setMargins(0, 0, dpToPx(4), 0);
		jinhuodanBtnLayout= new RelativeLayout(context);
		int jinhuodanId= WING_HYBRID_COMPONENT_UNIQUE_ID.incrementAndGet();
		jinhuodanBtnLayout.setId(jinhuodanId);
		jinhuodanBtnLayout.setBackgroundColor(Color.TRANSPARENT);
		titleLayout.addView(jinhuodanBtnLayout, rlParams);
		jinhuodanBtnLayout.setOnClickListener(this);
		jinhuodanBtnLayout.setOnTouchListener(this);
		
		rlParams= new RelativeLayout.LayoutParams(dpToPx(24), dpToPx(24));
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		jinhuodanBtnImg= new ImageView(context);
		jinhuodanBtnImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		jinhuodanBtnImg.setImageBitmap(this.getBitmapFromMap(icon_jinhuodan_white));
		jinhuodanBtnLayout.addView(jinhuodanBtnImg, rlParams);
		
		line= new View(context);
		line.setBackgroundColor(Color.parseColor("#FFe5e5e5"));
		rlParams= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		// A top margin of 48dp minus one pixel puts the 1px line on the bar's last row; at density
		// 2 the margin is 95px inside a 96px bar.
		rlParams.setMargins(0, dpToPx(48) - 1, 0, 0);
		titleLayout.addView(line, rlParams);	//标题栏直线部分
		// Hidden at first and faded in together with the bar background.
		line.setAlpha(0);
	}
	
	/**
	 * Reads from the classpath through Setting's class loader rather than from Android resources.
	 * The finally block closes the stream even when decoding throws.
	 */
	public Bitmap getBitmapFromRes(String path) {
		InputStream is= null;
		try {
			is= Setting.class.getClassLoader().getResourceAsStream(path);
			return BitmapFactory.decodeStream(is);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * On a miss, or when the cached bitmap has been recycled, it reloads from the derived path and
	 * overwrites the entry; "return" maps to res/drawable/icon_return.png.
	 */
	public Bitmap getBitmapFromMap(String imgName) {	//采用缓存方式取图片
		Bitmap bitmap= bitmapMap.get(imgName);
		if(bitmap == null || bitmap.isRecycled()) {
			String imgPath= "res/drawable/icon_" + imgName + ".png";
			bitmap= getBitmapFromRes(imgPath);
			bitmapMap.put(imgName, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Truncates toward zero: 70dp at density 2.75 gives 192.5, returned as 192.
	 */
	public int dpToPx(double dpValue) {
		final float scale= Setting.getScreenDensity();
		return (int) (dpValue * scale);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id, and only the three button layouts are registered with this
		// listener.
		if(v.getId() == menuBtnLayout.getId()) {
			showPopupWindow();
		}else if(v.getId() == backBtnLayout.getId()) {
			Activity activity= (Activity) getContext();
			activity.finish(); 
		}else if(v.getId() == jinhuodanBtnLayout.getId()) {
			// Falls back to a home intent with CLEAR_TOP when there is no "cart" product or it
			// lacks the popCart page entry. Otherwise it opens one of two cart pages, chosen by
			// the isLstOffer flag.
			Product cart= BeanFactory.productManager.getProductByName("cart");
			ProductIndexItem prdIdxItem= null;
			if(cart != null) {
				prdIdxItem= cart.getPrdIdxItem("pages/popCart/views/view.json");
			}
			if(prdIdxItem == null){
				Intent intent = new Intent("android.alibaba.action.home");
				intent.putExtra(TAG_SKIP, TAG_SKIP_PRODUCT_LIST);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(intent);
			}else{
            	boolean isLstOffer= false;
            	ConcurrentMap<String, Object> contextMap= mWingContext.contextMap;
            	// The flag counts only when the key is present and its value casts to a Boolean
            	// that is true.
            	if (contextMap.containsKey("isLstOffer") && (Boolean)contextMap.get("isLstOffer")) {	
            		isLstOffer= true;
				}
            	String url= "http://cart.m.mall.example/page/popCart.html";
            	if (isLstOffer) {
            		url= "http://cart.m.mall.example/page/lstCart.html";//isLstOffer为真时转向另一张进货单
				}
            	Uri uri= Uri.parse(url);
            	URLFilter filter= BeanFactory.getBean("URLFilter");
				try {
	            	// Navigation happens only when a URLFilter bean exists and doFilter returns
	            	// false. Any Throwable from the filter or the jump is swallowed, so a failed
	            	// jump leaves the page as it is.
	            	if(filter != null && !filter.doFilter(uri)){
	            		UrlDisposeLogic.actionToUrl(url, mWingContext, null);
					}
				} catch (Throwable e) {
		            // 忽略跳转异常
		        }
			}
		}
	}
	
	/**
	 * The first call creates the popup helper, its dismiss listener and the menu list, and the
	 * animations are created once. The popup is shown first; then, when the bar is under 0.8
	 * alpha, the overlay fades in and the icons are forced to white at full alpha. isBtnWhite is
	 * left untouched so that dismissal can restore the scroll-driven set.
	 */
	public void showPopupWindow() {
		if (titleViewForMenuShow == null) {
			titleViewForMenuShow= new com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view(mWingContext);
			titleViewForMenuShow.setYxTitleMenuPopupWindowDismissListener(new YxTitleMenuPopupWindowDismissListener() {
				@Override
				public void animBeforeWindowDismiss() {
					// Fades the overlay out only under the same condition that faded it in.
					if (curTitleViewAlpha < 0.8) {
						foregroundMaskLayout.startAnimation(alphaAnimation_out);
					}
				}
				
				@Override
				public void onWindowDismiss() {	//当popupWindow消失时，恢复按钮图标
					// Restores the icon set and alpha that the last scroll position chose, undoing
					// the forced white icons.
					if (curTitleViewAlpha < 0.8) {
						if (isBtnWhite) {
							backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_white));
							menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_white));
							jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_white));
						}else {
							backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_black));
							menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_black));
							jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_black));
						}
						setBtnImgAlpha(curBtnAlpha);
					}
					// The overlay is hidden whatever the alpha, leaving no dark layer after the
					// popup closes.
					foregroundMaskLayout.setVisibility(View.GONE);
				}
			});
			
			addMenuModel();
		}
		
		if (alphaAnimation_in == null) {	//菜单开关时使用的透明度变换动画
			alphaAnimation_in= new AlphaAnimation(0, 1);
			alphaAnimation_in.setDuration(300);
			alphaAnimation_out= new AlphaAnimation(1, 0);
			alphaAnimation_out.setDuration(300);
		}
		
		titleViewForMenuShow.showPopupWindow(menuBtnImg, menuModelList, dpToPx(12));
		if (curTitleViewAlpha < 0.8) {
			foregroundMaskLayout.setVisibility(View.VISIBLE);
			foregroundMaskLayout.startAnimation(alphaAnimation_in);
			setBtnImgAlpha(1F);
			
			backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_white));
			menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_white));
			jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_white));
		}
	}
	
	/**
	 * Builds the list once. The offerId comes from the view URL's query and stays empty if the URL
	 * fails to parse. With isLstOffer set, the list holds only the QR code and home entries (2);
	 * otherwise it holds 6.
	 */
	public void addMenuModel() {
		if (menuModelList == null) {
			menuModelList= new ArrayList<MenuModel>();
			String offerId= "";
			try {
				URI uri= new URI(mWingContext.getViewURL());
				List<NameValuePair>list= URLEncodedUtils.parse(uri, "UTF-8");
				for (NameValuePair nameValuePair : list) {
					// The loop does not break, so when offerId repeats, the last value wins.
					if (nameValuePair.getName().equals("offerId")) {
						offerId= nameValuePair.getValue();
					}
				}
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			
			MenuModel menuModel1= new MenuModel("产品二维码", getBitmapFromRes("res/drawable/icon_erweima.png"), null, "http://detail.m.mall.example/page/qcode.htm?offerId="+offerId, null);
			menuModelList.add(menuModel1);
			boolean isLstOffer= false;
			ConcurrentMap<String, Object> contextMap= mWingContext.contextMap;
			if (contextMap.containsKey("isLstOffer") && (Boolean)contextMap.get("isLstOffer")) {	
				isLstOffer= true;
			}
			if(isLstOffer == false) {
				MenuModel menuModel2= new MenuModel("收藏夹", getBitmapFromRes("res/drawable/icon_fav.png"), null, "http://fav.m.mall.example/index.html", null);
				menuModelList.add(menuModel2);
				MenuModel menuModel3= new MenuModel("旺旺", getBitmapFromRes("res/drawable/wangwanggray.png"), null, "http://im.m.mall.example/mainActivity.html", null);
				menuModelList.add(menuModel3);
				MenuModel menuModel4= new MenuModel("意见反馈", getBitmapFromRes("res/drawable/icon_feedback.png"), null, "http://feedback.m.mall.example/index.htm?from=detail", null);
				menuModelList.add(menuModel4);
				MenuModel menuModel5= new MenuModel("帮助", getBitmapFromRes("res/drawable/aniu_icon.png"), null, "http://kfc.m.mall.example/page/offerbrowsing.html", null);
				menuModelList.add(menuModel5);
			}
			MenuModel menuModel6= new MenuModel("首页", getBitmapFromRes("res/drawable/icon_home.png"), null, "http://home.m.mall.example/index.htm?tag_skip=tag_skip_home", null);
			menuModelList.add(menuModel6);
		}
	}
	
	/**
	 * Three cases. Past the boundary for the first time, the bar snaps opaque. Past it again, or
	 * when curY is negative, nothing changes. Otherwise the bar tracks curY linearly. With a
	 * boundary of 1080, curY 270 gives alpha 0.25, a background of 63, gradient 0.75 and white
	 * icons at 0.5. curY 810 gives 0.75, black icons at 0.5.
	 */
	public void dynamicChangeBackgroundAlpha(float curY) {	//根据curY动态改变背景透明度
		// line alpha below 1 is the guard that makes the snap run once; a later smaller curY
		// lowers it and re-arms the snap. curY exactly at the boundary takes the linear branch
		// with alpha 1.
		if (curY > boundaryHeightForDynamicChangeBackgroundAlpha && line.getAlpha() < 1) {
			titleLayout.getBackground().setAlpha(255);
			line.setAlpha(1);
			backgroundMaskLayout.setAlpha(0);
			curTitleViewAlpha= 1;
			setBtnImgAlpha(1F);
			
			if (isBtnWhite) {
				backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_black));
				menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_black));
				jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_black));
				isBtnWhite= false;
			}
		}else if (curY > boundaryHeightForDynamicChangeBackgroundAlpha || curY < 0) {//超出边界或为负值时不处理
			
		}else {
			float alpha= curY / boundaryHeightForDynamicChangeBackgroundAlpha;
			curTitleViewAlpha= alpha;
			int titleAlpha= (int) (alpha * 255);
			titleLayout.getBackground().setAlpha(titleAlpha);
			line.setAlpha(alpha);
			backgroundMaskLayout.setAlpha(1 - alpha);
			// At exactly 0.5 the icons stay white, so the switch happens strictly above the
			// midpoint.
			if (alpha > 0.5 && isBtnWhite) {	//实现图标颜色的改变
				backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_black));
				menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_black));
				jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_black));
				isBtnWhite= false;
			}else if (alpha <= 0.5 && isBtnWhite == false) {
				backBtnImg.setImageBitmap(getBitmapFromMap(icon_return_white));
				menuBtnImg.setImageBitmap(getBitmapFromMap(icon_menu_white));
				jinhuodanBtnImg.setImageBitmap(getBitmapFromMap(icon_jinhuodan_white));
				isBtnWhite= true;
			}
			
			// V-shaped curve: icon alpha falls from 1 to 0 as alpha nears 0.5, then rises back to
			// 1. At alpha 0.5 the icons are invisible, which hides the swap.
			if (isBtnWhite) {	//实现按钮透明度的渐变
				curBtnAlpha= 1 - 2 * alpha;
			}else {
				curBtnAlpha= 2 * alpha - 1;
			}
			setBtnImgAlpha(curBtnAlpha);
		}
	}
	
	/**
	 * Sets View alpha on the image views, the same value onTouch halves and doubles.
	 */
	public void setBtnImgAlpha(float alpha) {
		backBtnImg.setAlpha(alpha);
		menuBtnImg.setAlpha(alpha);
		jinhuodanBtnImg.setAlpha(alpha);
	}

	/**
	 * Placeholder results: id 0, with no view model kept and none accepted.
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
	public void setHybridViewModel(WingHybridViewComponentModel viewModel) {
		
	}
	
	/**
	 * Gradient from half-opaque black at the top to transparent at 60dp. CLAMP keeps the
	 * transparent end colour for the last 10dp of the 70dp view. Scrolling sets its View alpha to
	 * one minus the bar alpha.
	 */
	class BackgroundMaskLayout extends View {	//标题栏背景渐变View模块
		private LinearGradient linearGradient= new LinearGradient(0, 0, 0, dpToPx(60), new int[]{Color.parseColor("#80000000"), Color.parseColor("#00FFFFFF")}, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		private Paint paint= new Paint();
		
		public BackgroundMaskLayout(Context context) {
			super(context);
			paint.setShader(linearGradient);
		}

		@Override
		protected void onDraw(Canvas canvas) {	//绘制由上到下颜色渐变的矩形
			super.onDraw(canvas);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing halves the icon's alpha and releasing or cancelling doubles it back. Returning
		// false lets the click listener still receive the tap.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// With an icon at 0.6, a press sets 0.3 and the release restores 0.6, so pressed
			// feedback is relative to the current scroll alpha.
			if (v.getId() == backBtnLayout.getId()) {
				backBtnImg.setAlpha(backBtnImg.getAlpha() / 2);
			}else if (v.getId() == menuBtnLayout.getId()) {
				menuBtnImg.setAlpha(menuBtnImg.getAlpha() / 2);
			}else if (v.getId() == jinhuodanBtnLayout.getId()) {
				jinhuodanBtnImg.setAlpha(jinhuodanBtnImg.getAlpha() / 2);
			}else {
				// Reached only by views other than the three layouts, and those are the only ones
				// this file registers, so here it never runs.
				v.setAlpha(v.getAlpha() / 2);
			}
		}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (v.getId() == backBtnLayout.getId()) {
				backBtnImg.setAlpha(backBtnImg.getAlpha() * 2);
			}else if (v.getId() == menuBtnLayout.getId()) {
				menuBtnImg.setAlpha(menuBtnImg.getAlpha() * 2);
			}else if (v.getId() == jinhuodanBtnLayout.getId()) {
				jinhuodanBtnImg.setAlpha(jinhuodanBtnImg.getAlpha() * 2);
			}else {
				v.setAlpha(v.getAlpha() * 2);
			}
		}
		return false;
	}
	
	/**
	 * The message handlers above lifecycle handling do nothing, and the rect getters return null.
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
	public void trigger(String eventName, Object param) {
		
	}
	
    @Override
    public boolean isTransparent() {
        return false;
    }
    
    @Override
    public void onEventMainThread(HybridLifecycleMessage message) {
    	
    	// Only onDestroy acts. It detaches the three images, while the bitmaps stay in the static
    	// map for later instances.
    	if (message.getType() == HybridLifecycleMessage.LifecycleType.onDestroy) {
			setChildImageViewResNull();
		}
    	
    }
    
    /**
     * Clears what the image views display, without recycling or removing the cached bitmaps.
     */
    public void setChildImageViewResNull() {
    	backBtnImg.setImageBitmap(null);
    	menuBtnImg.setImageBitmap(null);
    	jinhuodanBtnImg.setImageBitmap(null);
    }
}
