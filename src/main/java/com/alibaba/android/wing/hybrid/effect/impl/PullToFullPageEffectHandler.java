/*
 * Lets the user pull the first child of a ScrollView's content down to stretch it, and enter a
 * full-page mode when the pull is long enough. processOverScrollBy resizes the child during the
 * drag, and processOnTouchEvent decides on release whether to go full page or animate back.
 * changeToFullPage and changeToNormal toggle hasFullScreen. While the flag is set,
 * processDispatchKeyEvent takes key events and processDispatchTouchEvent routes touches straight
 * to the content. The constructor registers the handler on the context's event bus, so
 * "_wingPullToFullPage.changeStatus" messages can switch modes from a background thread; the
 * switch is posted to the view's thread.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.uibridge.ui.WingLayerViewControl;
import com.alibaba.android.wing.util.Setting;

public class PullToFullPageEffectHandler extends WingHybridEffectHandler {

	public final static String EFFECT_TYPE = "pull-to-full-page";
	
	/**
	 * True between changeToFullPage and changeToNormal; it gates key consumption and touch
	 * forwarding.
	 */
	private boolean hasFullScreen = false;
	
	public PullToFullPageEffectHandler(WingHybridEffectModel effectModel, View effectiveArea,
			WingContextImpl wingContext) {
		super(effectModel, effectiveArea, wingContext);
		
		wingContext.register(this);
	}

	@Override
    protected boolean processDispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
                
        // In full-page mode every key event is reported as consumed, but only a back-key release
        // leaves it.
        if (hasFullScreen) {
        	ret = true;

            if (event.getAction() == KeyEvent.ACTION_UP
            		&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	// 点击返回，退出全屏
            	changeToNormal();
            }
        }
        
        return ret;
    }
    
    public enum Status {
    	FULL_PAGE,
    	NORMAL
    }
    
    /**
     * The handler receives bus messages because the constructor registered it. Each matching
     * message increments the consume count. The data must equal a Status name exactly; any other
     * value is counted but ignored.
     */
    public void onEventBackgroundThread(final HybridBackgroundThreadMessage message) {
    	if (message instanceof HybridEventMessage) {
    		final HybridEventMessage eventMessage = (HybridEventMessage) message;
    		
    		if ("_wingPullToFullPage.changeStatus".equals(eventMessage.getName())) {
    			// 接收到了修改状态的消息
    			eventMessage.getConsumeCount().incrementAndGet();
    			
    			if (Status.NORMAL.toString().equals(eventMessage.getData())) {
    				// View changes run through effectiveArea.post because this method runs off the
    				// UI thread.
    				effectiveArea.post(new Runnable() {
						
						@Override
						public void run() {
							changeToNormal();
							
							if (eventMessage.getCallback() != null) {
								// The caller's callback name is answered with a HybridEventMessage
								// once normal mode is restored; the FULL_PAGE branch sends no
								// reply.
								wingContext.postEventBusMessage(new HybridEventMessage(eventMessage.getCallback(), -1, null, null));
							}
						}
					});
    			}
    			else if (Status.FULL_PAGE.toString().equals(eventMessage.getData())) {
    				effectiveArea.post(new Runnable() {
						
						@Override
						public void run() {
                            changeToFullPage();
                        }
					});
    			}
    		}
    	}
    }
	
	private void changeToNormal() {
		ScrollView scrollView = (ScrollView) effectiveArea;
		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
		WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(0);
		Rect defaultRect = childWHCI.getDefaultRect();
		View childView = (View) childWHCI;

		// The ScrollView is laid out between the "default" layer's top and bottom areas again only
		// when that layer exists; otherwise it keeps its full-page layout.
		if (wingContext.getWingHybridLayoutView() != null
				&& wingContext.getWingHybridLayoutView().getLayer() != null
				&& wingContext.getWingHybridLayoutView().getLayer().containsKey("default")) {
			WingLayerViewControl wingLayerViewControl = (WingLayerViewControl) wingContext.getWingHybridLayoutView().getLayer().get("default");

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,0);
            param.addRule(RelativeLayout.BELOW, wingLayerViewControl.getTopArea().getId());
            param.addRule(RelativeLayout.ABOVE, wingLayerViewControl.getBottomArea().getId());
			param.alignWithParent = true;
            scrollView.setLayoutParams(param);
			scrollView.requestLayout();
		}
		

		// The child shrinks back to its default height over 300 ms, and listeners are told NORMAL
		// as the animation starts.
		ChangeSizeAnimation animation = new ChangeSizeAnimation(childView, defaultRect.height(), Status.NORMAL);
		animation.setDuration(300);
		childView.startAnimation(animation);

		hasFullScreen = false;
	}
	
    @Override
    protected boolean processDispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        
        if (hasFullScreen) {
			ScrollView scrollView = (ScrollView) effectiveArea;
			ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
			
			// While full page, touches go straight to the content view, and the return value
			// reports whether the content handled them.
			ret = contentView.dispatchTouchEvent(ev);
        }

        return ret;
    };

    @Override
	protected boolean processOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (isTouchEvent) {
			if (!(effectiveArea instanceof ScrollView)) {
				return false;
			}
			
			ScrollView scrollView = (ScrollView) effectiveArea;
			ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
			WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(0);
			
			Rect defaultRect = childWHCI.getDefaultRect();
	        View childView = (View) childWHCI;

			// A downward drag larger than the remaining scroll offset. Example: scrollY 10, deltaY
			// -30 scrolls to 0, leaving -20, and the child grows by 10, half the leftover pull.
			if (deltaY < 0 && scrollY < -deltaY) {
				// 下拉
				if (scrollY > 0) {
					scrollView.scrollTo(0, 0);
					deltaY += scrollY;
				}
				
				// Integer division truncates toward zero, so a 1-pixel pull (-1 / 2 = 0) does not
				// change the height.
				childView.getLayoutParams().height -= (deltaY / 2);
				childView.requestLayout();
				
				return true;
			}
			else if (deltaY > 0 && childView.getHeight() > defaultRect.height()) {
				// Upward drag while stretched: shrink the child first, by the full delta while the
				// stretch can absorb it.
				if (childView.getHeight() - defaultRect.height() >= deltaY) {
					childView.getLayoutParams().height -= deltaY;
					childView.requestLayout();
					
					return true;
				}
				else {
					childView.getLayoutParams().height = defaultRect.height();
					childView.requestLayout();
					
					// Overshoot becomes scrolling. Example: default 500, height 520, deltaY 50
					// resets the height to 500 and scrolls to 30.
					scrollView.scrollTo(0, defaultRect.height() + deltaY - childView.getHeight());
				}
			}
		}
		
	    return false;
	}
    
	@Override
	protected boolean processOnTouchEvent(MotionEvent ev, float latestDownScrollY, float latestVelocityY) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			ScrollView scrollView = (ScrollView) effectiveArea;
			ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
			WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(0);
			
			if (childWHCI != null) {
				Rect defaultRect = childWHCI.getDefaultRect();
				Rect currentRect = childWHCI.getCurrentRect();
		        View childView = (View) childWHCI;
		        
				// Full page only when released at the very top with the child stretched more than
				// 60 dp past its default height.
				if (scrollView.getScrollY() == 0 
						&& currentRect.height() > defaultRect.height()
								+ 60 * Setting.getScreenDensity()) {
					// 全屏
					changeToFullPage();
				}
				else {
					int absHeightDiff = Math.abs(defaultRect.height() - currentRect.height());
					
					// Differences above 5 px animate back; 1 to 5 px are reset at once. Status
					// null means no status event is triggered.
					if (absHeightDiff > 5) {
						ChangeSizeAnimation animation = new ChangeSizeAnimation(childView, defaultRect.height(), null);
						animation.setDuration(300);
						childView.startAnimation(animation);	
					}
					else if (absHeightDiff > 0) {
						childView.getLayoutParams().height = defaultRect.height();
						childView.requestLayout();
					}
				}
			}
		}

		return false;
	}

	/**
	 * 切换到全屏状态
	 */
	private void changeToFullPage() {
		// Nothing happens when the view is missing or detached, because the target height comes
		// from the parent.
		if (effectiveArea == null
				|| effectiveArea.getParent() == null) {
			return;
		}

		ScrollView scrollView = (ScrollView) effectiveArea;
		if (scrollView.getScrollY() != 0) {
			scrollView.smoothScrollTo(0, 0);
		}
		
		ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
		View childView =  contentView.getChildAt(0);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        scrollView.setLayoutParams(param);
        scrollView.requestLayout();

		// The target height is the parent's current height, which the full-screen ScrollView is
		// about to fill.
		ChangeSizeAnimation animation = new ChangeSizeAnimation(childView, ((View) scrollView.getParent()).getHeight(), Status.FULL_PAGE);
		animation.setDuration(300);
		childView.startAnimation(animation);

		hasFullScreen = true;
		
        // 保证返回键有效
        effectiveArea.requestFocus();
	}
	
	private class ChangeSizeAnimation extends Animation {

		private View view;
		private int targetHeight;
		/**
		 * The start-to-target difference, captured from the view's height at construction.
		 */
		private int extraHeight;
		
		@SuppressLint("NewApi")
		protected ChangeSizeAnimation(final View view, int targetHeight, final Status status) {
			this.view = view;
			this.targetHeight = targetHeight;
			extraHeight = this.targetHeight - view.getHeight();
			
			if (status != null) {
				setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) view;
						// Listeners on the child learn the new Status when the resize begins, not
						// when it ends.
						childWHCI.trigger("_wingPullToFullPage.status", status);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			}
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        // Moves linearly from the start height to targetHeight. Example: start 500, target
	        // 1200, extra 700; at 0.5 the height is 850.
	        view.getLayoutParams().height = (int) (targetHeight - extraHeight
	                * (1 - interpolatedTime));

	        view.requestLayout();
	    }
	}
}
