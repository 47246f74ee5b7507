/*
 * A white ListView with 3-pixel white dividers that also acts as a hybrid component. It registers
 * itself with its context when built, reports its layout bounds, and shows a square no-picture
 * image when the list is empty. Of the message handlers, only the lifecycle one does anything, and
 * only for onDestroy. There it unregisters, detaches itself from its parent and drops its model
 * and context references.
 */
package com.alibaba.android.wing.hybrid.widget.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridAsyncMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBaseMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridMainThreadMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.util.Setting;

public class VerticalGallery extends ListView implements WingHybridComponentInterface {
    
    /** The ID of this component */
    private int                      componentId          = WING_HYBRID_COMPONENT_UNIQUE_ID.incrementAndGet();
    /** The Hybrid View Model */
    private WingHybridViewComponentModel wingHybridViewComponent;
    /** The context this view is registered with */
    protected WingContextImpl        wingContextImpl;
    /**
     * Captured on the first getDefaultRect call and then kept, so later layout changes don't alter
     * it. It is volatile so a value set on one thread is seen by others.
     */
    private volatile Rect            defaultRect          = null;
    
    @SuppressLint("NewApi")
    public VerticalGallery(WingContextImpl wingContextImpl) {
        super(wingContextImpl.getActivity());
        setBackgroundColor(Color.WHITE);
        setDivider(new ColorDrawable(Color.WHITE));
        setDividerHeight(3);
        this.wingContextImpl = wingContextImpl;
        setVerticalScrollBarEnabled(false);
        // Six times the platform scroll friction, so a fling slows faster and travels a shorter
        // distance than in a default ListView.
        setFriction(ViewConfiguration.getScrollFriction() * 6);
        
        // Registering here means bus messages start reaching the view as soon as it is built,
        // including the onDestroy message that undoes this registration.
        this.wingContextImpl.register(this);
        VerticalGalleryViewAdapter.ImageListView emptyImageView = new VerticalGalleryViewAdapter.ImageListView(getContext());
        // Width and height are both the screen width, so the placeholder is a square as wide as
        // the screen.
        emptyImageView.setLayoutParams(new AbsListView.LayoutParams(Setting.getScreenWidth(), Setting.getScreenWidth()));
        emptyImageView.setScaleType(ImageView.ScaleType.CENTER);
        emptyImageView.setBackgroundColor(0xfff5f5f5);
        emptyImageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), ImageHelper.getNoPic()));
        // ListView shows this view in place of the rows while its adapter is null or reports no
        // items.
        setEmptyView(emptyImageView);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onEventMainThread(HybridLifecycleMessage message) {
        
        // A null layer id applies the message to every component. Otherwise the id must match this
        // component's layer, which needs setHybridViewModel to have been called first, since the
        // model is read here.
        if (message.getLayerId() == null || message.getLayerId().equals(wingHybridViewComponent.getLayerId())) {
            
            if (HybridLifecycleMessage.LifecycleType.onCreate.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onRestart.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onStart.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onResume.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onPause.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onStop.equals(message.getType())) {
                
            } else if (HybridLifecycleMessage.LifecycleType.onDestroy.equals(message.getType())) {
                // Unregistering first stops further bus messages from arriving during teardown.
                this.wingContextImpl.unregister(this);
                ViewParent parentView = this.getParent();
                // A view that is not attached has a null parent and skips the removal.
                if (parentView instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup) parentView;
                    parentViewGroup.removeView(this);
                }
                
                // Releases this view's hold on the model and the context once it is out of the
                // hierarchy.
                wingHybridViewComponent = null;
                wingContextImpl = null;
                
            }
            
        }
        
    }
    
    /**
     * This handler and the three below have empty bodies, so those message kinds are received and
     * ignored.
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
    public int getComponentId() {
        // Assigned once at construction from the shared counter's next value.
        return this.componentId;
    }
    
    @Override
    public WingHybridViewComponentModel getHybridViewModel() {
        return this.wingHybridViewComponent;
    }
    
    @Override
    public void setHybridViewModel(WingHybridViewComponentModel wingHybridViewComponent) {
        this.wingHybridViewComponent = wingHybridViewComponent;
        
    }
    
    @Override
    public Rect getDefaultRect() {
        // If first called before layout, all four coordinates are zero, and the stored rect keeps
        // them.
        if (defaultRect == null) {
            defaultRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        }
        return defaultRect;
    }
    
    @Override
    public Rect getCurrentRect() {
        // Builds a new Rect from the current bounds on each call, so callers can change it without
        // touching the view.
        return new Rect(this.getLeft(), this.getTop(), getRight(), getBottom());
    }
    
    /**
     * Accepts no commands: any method name and data are ignored.
     */
    @Override
    public void trigger(String methodName, Object jsonData) {
        
    }
    
    /**
     * The incoming state is never read, so a rebuilt list keeps its present scroll position and
     * selection instead of the saved ones.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Ignore the given state and restore the current one instead
        super.onRestoreInstanceState(super.onSaveInstanceState());
    }
    
    @Override
    public boolean isTransparent() {
        // Always reports the view as opaque.
        return false;
    }
    
}
