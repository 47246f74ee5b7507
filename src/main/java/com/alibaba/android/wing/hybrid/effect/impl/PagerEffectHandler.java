/*
 * Turns selected children of a ScrollView's content into full-height pages that the scroll snaps
 * to. The children are picked by effectModel.getIndex(). Before render, each listed child gets a
 * "_pager_" layer-id prefix that marks it as not yet loaded. processOnScrollChanged and
 * processOnTouchEvent strip that prefix and post a HybridOnLoadMessage once the page comes into
 * view. processOnSizeChanged sizes each page to the viewport height. On ACTION_UP,
 * processOnTouchEvent snaps to a page edge based on swipe direction, distance and velocity, and
 * clears needCheckStop. Flings that follow a touch without a snap are stopped at page edges by
 * processOverScrollBy.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.util.Setting;

// 1. 只能滚动一次，滚动完毕之后当前界面置顶
// 2. 如果快速滚动，一次性滚动到下一个界面
public class PagerEffectHandler extends WingHybridEffectHandler {

	public final static String EFFECT_TYPE = "pager";
	
	/**
	 * Set on every touch event and cleared only when ACTION_UP performs a snap. While it is true,
	 * non-touch scroll steps such as a fling are halted at the next page edge.
	 */
	private boolean needCheckStop = false;
	
	public PagerEffectHandler(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
		super(effectModel, effectiveArea, wingContext);
	}

	@Override
	protected void processInitEffectBeforeRender() {
		// Each entry is a child position in the ScrollView's content; entries outside
		// 0..childCount-1 are skipped here and in every other method.
		int[] index = effectModel.getIndex();
		if (index == null || index.length == 0) {
			return;
		}
		
		ViewGroup contentView = (ViewGroup) ((ScrollView) effectiveArea).getChildAt(0);
		for (int i : index) {
			if (i >= 0 && i < contentView.getChildCount()) {
				WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(i);

				// The prefix marks the page as not yet loaded; the scroll and touch handlers check
				// for it, remove it and post the load message for the page.
				childWHCI.getHybridViewModel().setLayerId("_pager_" + childWHCI.getHybridViewModel().getLayerId());
			}
		}
	}
	@Override
	protected void processOnSizeChanged(int w, int h, int oldw, int oldh) {
		int[] index = effectModel.getIndex();
		if (index == null || index.length == 0) {
			return;
		}
		
		ScrollView scrollView = (ScrollView) effectiveArea;
		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
		for (int i : index) {
			if (i >= 0 && i < contentView.getChildCount()) {
				View view = contentView.getChildAt(i);

				// Each listed page becomes exactly as tall as the ScrollView (h), so snapping
				// scrollY to a page's top shows that page and nothing else.
				view.getLayoutParams().height = h;
				view.requestLayout();
			}
		}
	}

    @Override
    protected boolean processOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                       int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean ret = false;
		
		int[] index = effectModel.getIndex();
		if (index == null || index.length == 0) {
			return ret;
		}
		
		ScrollView scrollView = (ScrollView) effectiveArea;
		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
		for (int i : index) {
			if (i >= 0 && i < contentView.getChildCount()) {
				WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(i);
				View childView = (View) childWHCI;

				// Only fling or programmatic steps are checked, and only after a touch that ended
				// without a snap; drag steps pass through unchanged.
				if (!isTouchEvent && needCheckStop) {
					if (deltaY > 0) {
						if (scrollView.getHeight() + scrollY + deltaY >= childView.getTop()
								&& scrollView.getHeight() + scrollY < childView.getTop()) {
							// Forward step crossing the page top, e.g. height 1000, scrollY 950,
							// deltaY 100, top 2000: 2050 >= 2000 and 1950 < 2000, so scroll to 999
							// and the viewport ends one pixel above the page.
							scrollView.scrollTo(0, childView.getTop() - scrollView.getHeight() - 1);
							// Returning true reports the step as consumed; the break lets only the
							// first matching page stop the fling.
							ret = true;
							break;
						} else if (scrollView.getHeight() + scrollY + deltaY >= childView.getBottom()
								&& scrollView.getHeight() + scrollY < childView.getBottom()) {
							// Forward step crossing the page bottom: stop with the viewport bottom
							// one pixel past the page's bottom edge.
							scrollView.scrollTo(0, childView.getBottom() - scrollView.getHeight() + 1);
							ret = true;
							break;
						}
					} else if (deltaY < 0) {
						if (scrollY + deltaY <= childView.getBottom() && scrollY > childView.getBottom()) {
							// Backward step crossing the page bottom: stop with the viewport top
							// one pixel above the page's bottom edge.
							scrollView.scrollTo(0, childView.getBottom() - 1);
							ret = true;
							break;
						} else if (scrollY + deltaY <= childView.getTop() && scrollY > childView.getTop()) {
							// Backward step crossing the page top: stop with the viewport top one
							// pixel below the page top.
							scrollView.scrollTo(0, childView.getTop() + 1);
							ret = true;
							break;
						}
					}
				}
			}
		}

		return ret;
    }
    
	@Override
	protected boolean processOnScrollChanged(int l, int t, int oldl, int oldt) {
		int[] index = effectModel.getIndex();
		if (index == null || index.length == 0) {
			return false;
		}
		
		ScrollView scrollView = (ScrollView) effectiveArea;
		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
		for (int i : index) {
			if (i >= 0 && i < contentView.getChildCount()) {
				WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(i);
				View childView = (View) childWHCI;

				// The page's top has reached the viewport bottom, or the page lies wholly above
				// it. Example: height 1000, t 1000, top 2000 gives 2000 >= 2000.
				if (childView.getBottom() < t || scrollView.getHeight() + t >= childView.getTop()) {
					// 区域顶部已滚入可视区域，或区域已整体滚过
					WingHybridViewComponentModel hybridViewModel = childWHCI.getHybridViewModel();
					if (hybridViewModel.getLayerId().startsWith("_pager_")) {
						// 重新reflush
						hybridViewModel.setLayerId(hybridViewModel.getLayerId().substring("_pager_".length()));
						
						WingContextImpl wingContextImpl = Setting.getWingContext();
						if (wingContextImpl != null) {
							HybridViewModel model = new HybridViewModel(WingHybridLayoutAreaModel.AreaType.center,
									hybridViewModel.getProductName(), hybridViewModel.getUrl(), i,
									hybridViewModel.getLayerId());
							// The message carries the center area, the page's index i and the
							// unprefixed layer id.
							wingContextImpl.postEventBusMessage(new HybridOnLoadMessage(model, wingContextImpl.curProductURL, null));
						}
					}

				}
			}
		}
		
		// Always returns false, so the scroll change is never reported as handled.
		return false;
	}

	@Override
	protected boolean processOnTouchEvent(MotionEvent ev, float latestDownScrollY, float latestVelocityY) {
		needCheckStop = true;
        boolean returnValue = false;
        
        if (ev.getAction() == MotionEvent.ACTION_UP) {
    		int[] index = effectModel.getIndex();
    		if (index == null || index.length == 0) {
    			returnValue = false;
    		}
    		else {
        		ScrollView scrollView = (ScrollView) effectiveArea;
        		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
        		int scrollY = scrollView.getScrollY();
        		// A 150 dp snap threshold in pixels; at density 2 this is 300.
        		int scrollGap = (int) (150 * Setting.getScreenDensity());
        		
	        	float currentScrollY = ev.getY();
	        	
	    		for (int i : index) {
	    			if (i >= 0 && i < contentView.getChildCount()) {
	    				WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(i);
	    				View childView = (View) childWHCI;
                        boolean needCheckReflush = false;
	    				
	    				// Finger ended above where it went down, so the content moves forward
	    				// (scrollY grows).
	    				if (currentScrollY < latestDownScrollY) {
	    					// 从下往上滚动
    						if (scrollView.getHeight() + scrollY - scrollGap >= childView.getTop()
    								&& scrollY < childView.getTop()
    								&& scrollView.getHeight() + scrollY < childView.getBottom()) {
    							needCheckStop = false;

                                // Page top has come at least scrollGap into view but the page does
                                // not yet fill the viewport. Example: gap 300, height 1000,
                                // scrollY 1400, top 2000, bottom 3000; 2100 >= 2000, so snap to
                                // 2000.
                                scrollView.smoothScrollTo(0, childView.getTop());
                                returnValue = true;
                                // Only snaps that land on a page's top mark it for loading below.
                                needCheckReflush = true;
    						}
    						else if (scrollView.getHeight() + scrollY - scrollGap >= childView.getBottom()
    								&& scrollY > childView.getTop()
    								&& scrollY < childView.getBottom()) {
    							needCheckStop = false;

                                // Page bottom has risen at least scrollGap above the viewport
                                // bottom while the page is scrolled into: move past the page.
                                scrollView.smoothScrollTo(0, childView.getBottom());
    							returnValue = true;
    						}
    						else if (Math.abs(childView.getBottom() - scrollY - scrollView.getHeight()) < scrollGap) {
    							needCheckStop = false;

                                // Velocity below -499 counts as a fast upward swipe that jumps
                                // fully past the page bottom. A slower one settles back with the
                                // page's bottom edge at the viewport bottom.
                                if (latestVelocityY < -499) {
                                    scrollView.smoothScrollTo(0, childView.getBottom());
                                }
                                else {
                                    scrollView.smoothScrollTo(0, childView.getBottom() - scrollView.getHeight() + 1);
                                }
                                
    							returnValue = true;
    						}
    						else if (Math.abs(childView.getTop() - scrollY - scrollView.getHeight()) < scrollGap) {
    							needCheckStop = false;

                                if (latestVelocityY < -499) {
                                    scrollView.smoothScrollTo(0, childView.getTop());
                                }
                                else {
                                    // A slow swipe near the page top backs off to one pixel before
                                    // the page enters view; a fast swipe snaps onto the page.
                                    scrollView.smoothScrollTo(0, childView.getTop() - scrollView.getHeight() - 1);
                                }
                                
    							returnValue = true;
                                needCheckReflush = true;
	    					}
                            
                            // 通知Pager Layer进行reflush
                            WingHybridViewComponentModel hybridViewModel = childWHCI.getHybridViewModel();
                            // Same one-time load as in processOnScrollChanged, triggered here by a
                            // snap onto the page.
                            if (needCheckReflush && hybridViewModel.getLayerId().startsWith("_pager_")) {
                                // 重新reflush
                                hybridViewModel.setLayerId(hybridViewModel.getLayerId().substring("_pager_".length()));
                                
                                WingContextImpl wingContextImpl = Setting.getWingContext();
                                if (wingContextImpl != null) {
                                    HybridViewModel model = new HybridViewModel(WingHybridLayoutAreaModel.AreaType.center,
                                            hybridViewModel.getProductName(), hybridViewModel.getUrl(), i,
                                            hybridViewModel.getLayerId());
                                    wingContextImpl.postEventBusMessage(new HybridOnLoadMessage(model, wingContextImpl.curProductURL, null));
                                }
                            }
	    				}
	    				else if (currentScrollY > latestDownScrollY) {
	    					// 从上往下滚动
    						if (scrollY + scrollGap <= childView.getBottom()
    								&& scrollView.getHeight() + scrollY > childView.getBottom()
                                    && childView.getTop() < scrollY) {
    							// Reverse swipe with the page bottom visible and its top above the
    							// viewport: align the page bottom with the viewport bottom, one
    							// pixel past it.
    							needCheckStop = false;

                                scrollView.smoothScrollTo(0, childView.getBottom() - scrollView.getHeight() + 1);

    							returnValue = true;
    						}
    						else if (scrollY + scrollGap <= childView.getTop()
    								&& scrollView.getHeight() + scrollY > childView.getTop()
    								&& scrollView.getHeight() + scrollY < childView.getBottom()) {
    							needCheckStop = false;

                                // Page top is visible below the viewport top: back off so the page
                                // is just out of view. Math.max keeps the base at 0 when the page
                                // starts within the first screen.
                                scrollView.smoothScrollTo(0, Math.max(childView.getTop() - scrollView.getHeight(), 0) - 1);

    							returnValue = true;
    						}
    						else if (Math.abs(childView.getBottom() - scrollY) < scrollGap) {
    							needCheckStop = false;

                                // Velocity above 499 counts as a fast downward swipe. It leaves
                                // the page bottom at the viewport bottom; a slower swipe snaps
                                // scrollY to the page bottom.
                                if (latestVelocityY > 499) {
                                    scrollView.smoothScrollTo(0, childView.getBottom() - scrollView.getHeight() + 1);
                                }
                                else {
                                    scrollView.smoothScrollTo(0, childView.getBottom());
                                }

    							returnValue = true;
    						}
    						else if (Math.abs(childView.getTop() - scrollY) < scrollGap) {
    							needCheckStop = false;

                                if (latestVelocityY > 499) {
                                    // A fast swipe near the page top moves to just before the
                                    // page; a slower one snaps onto the page top.
                                    scrollView.smoothScrollTo(0, Math.max(childView.getTop() - scrollView.getHeight(), 0) - 1);
                                }
                                else {
                                    scrollView.smoothScrollTo(0, childView.getTop());
                                }

    							returnValue = true;
    						}
        				}
	    			}
	    		}
    		}
        }
        
		// True when any listed page triggered a snap on ACTION_UP. When several pages match, each
		// one's smoothScrollTo is issued in index order.
		return returnValue;
	}

}
