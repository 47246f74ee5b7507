/*
 * Turns a list of image URLs into square ImageListView rows and loads each picture asynchronously
 * through ImageViewInitTask on its download executor. When a row is reused, getView returns it
 * untouched if it already shows the right live bitmap. Otherwise it cancels the row's pending
 * load, moves the old bitmap into ImageViewInitTask's memory cache or recycles it, then binds the
 * new position. With no data the adapter reports one row, which shows the no-picture image. A row
 * whose bitmap was recycled swaps in the placeholder and reloads at draw time.
 */
package com.alibaba.android.wing.hybrid.widget.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;

import java.math.BigDecimal;
import java.util.List;

/**
 * Adapter showing the images of a vertical gallery.
 */
public class VerticalGalleryViewAdapter extends BaseAdapter {
    
    private static final String          TAG      = "VerticalGalleryViewAdapter";
    
    /**
     * Read by getView on each bind; null means there are no pictures.
     */
    private volatile List<String>        imageDatas;
    
    /**
     * Read when a touch ends rather than captured at bind time, so a listener set later also
     * applies to rows already on screen.
     */
    private volatile View.OnClickListener onClickListener;
    
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    
    @Override
    public int getCount() {
        // With no data the count is 1, not 0, so the list shows a single no-picture row instead of
        // going empty.
        return this.imageDatas != null ? this.imageDatas.size() : 1;
    }
    
    @Override
    public Object getItem(int position) {
        return this.imageDatas != null ? this.imageDatas.get(position) : null;
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position; with no data the single row gets id 0.
        return this.imageDatas != null ? Integer.valueOf(position).longValue() : 0;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
        // Kept so the reuse path can tell a loaded picture from the shared placeholder by
        // reference.
        Bitmap placeBitmap = ImageHelper.getPlaceholder();
        ImageListView itemImageView;
        if (convertView instanceof ImageListView) {
            itemImageView = (ImageListView) convertView;
            
            // Widens a reused row that is narrower than the parent. For example, when the list
            // grows from 600 to 720 pixels wide, the row becomes 720 by 720.
            if (itemImageView.getLayoutParams().width < parent.getWidth()) {
                itemImageView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), parent.getWidth()));
            }
            
            // The row already shows this position's current URL with a live bitmap, so skip the
            // reload.
            if (itemImageView.curPos == position && this.imageDatas != null
                    && this.imageDatas.get(position).equals(itemImageView.srcUrl) && itemImageView.getDrawable() != null
                    && ((BitmapDrawable) itemImageView.getDrawable()).getBitmap() != null
                    && !((BitmapDrawable) itemImageView.getDrawable()).getBitmap().isRecycled()) {
                return convertView;
            }
            
            if (itemImageView.initTask != null && !AsyncTask.Status.FINISHED.equals(itemImageView.initTask.getStatus())) {
                // cancel(false) does not interrupt a load that is already running; it marks the
                // task cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
                itemImageView.initTask.cancel(false);
            }
            
            BitmapDrawable drawable = (BitmapDrawable) itemImageView.getDrawable();
            Bitmap oldBitmap;
            // The reference comparison keeps the shared placeholder itself from ever being cached
            // or recycled here.
            if (drawable != null && (oldBitmap = drawable.getBitmap()) != placeBitmap) {
                itemImageView.setImageDrawable(new BitmapDrawable(parent.getContext().getResources(), placeBitmap));
                // A row with a loaded URL moves its bitmap out of usingBitmapMap and into
                // imgMemoryCache under that URL. With no URL to key it by, the bitmap is recycled
                // instead.
                if (!TextUtils.isEmpty(itemImageView.picUrl)) {
                    ImageViewInitTask.usingBitmapMap.remove(itemImageView.picUrl);
                    ImageViewInitTask.imgMemoryCache.put(itemImageView.picUrl, oldBitmap);
                    if (WingConstants.isDebug) {
                        // The byte count in kilobytes to two places; for example, 409600 bytes
                        // logs as 400.00K.
                        BigDecimal bitmapSize = BigDecimal.valueOf(oldBitmap.getByteCount()).divide(BigDecimal.valueOf(1024), 2, BigDecimal.ROUND_HALF_UP);
                        WingLOG.i(TAG, "Cache bitmap for URL [" + itemImageView.picUrl + "] with size " + bitmapSize.toString() + "K");
                    }
                } else {
                    oldBitmap.recycle();
                }
            }
            
            // Reset so neither the reuse shortcut nor the onDraw reload acts on the previous
            // position until the row is rebound below.
            itemImageView.curPos = -1;
            itemImageView.picUrl = null;
            // Keeps the row square by setting its height to its current width, editing the
            // existing params in place.
            itemImageView.getLayoutParams().height = itemImageView.getWidth();
        } else {
            itemImageView = new ImageListView(parent.getContext());
            itemImageView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), parent.getWidth()));
            itemImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemImageView.setBackgroundColor(0xfff5f5f5);
            itemImageView.setImageDrawable(new BitmapDrawable(parent.getContext().getResources(), placeBitmap));
        }
        
        // Only a non-empty list loads a picture; otherwise the row shows the no-picture image.
        if (this.imageDatas != null && !this.imageDatas.isEmpty()) {
            // Set on every bind, since a reused no-picture row had its listener removed.
            itemImageView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch on the row, so the click comes only from
                    // this handler, once per gesture on ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_UP  && onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                    return true;
                }
            });
            // curPos and srcUrl record the raw entry, so a later getView for the same position and
            // URL can skip the reload.
            itemImageView.curPos = position;
            String imageUrl = this.imageDatas.get(position);
            itemImageView.srcUrl = imageUrl;
            
            // For example, ".../a.jpg" becomes ".../a.640x640xz.jpg_.webp" on a connection faster
            // than 2G with a screen wider than 720 pixels, and ".../a.320x320xz.jpg_.webp"
            // otherwise. Every ".jpg" is replaced, and a URL without one is left unchanged.
            if (NetWorkUtils.isFasterThen2G() && Setting.getScreenWidth() > 720) {
                imageUrl = imageUrl.replace(".jpg", ".640x640xz.jpg_.webp");
            } else {
                imageUrl = imageUrl.replace(".jpg", ".320x320xz.jpg_.webp");
            }
            itemImageView.initTask = new ImageViewInitTask(itemImageView, false, true);
            itemImageView.initTask.executeOnExecutor(ImageViewInitTask.IMG_DOWNLOAD_EXECUTOR, new String[] { imageUrl });
            // picUrl holds the rewritten URL, which is the cache key on reuse and the source for
            // the onDraw reload.
            itemImageView.picUrl = imageUrl;
        } else {
            itemImageView.setImageDrawable(new BitmapDrawable(parent.getContext().getResources(), ImageHelper.getNoPic()));
            // Clears the listener from an earlier picture binding, so taps on this row no longer
            // reach onClickListener.
            itemImageView.setOnTouchListener(null);
        }
        
        convertView = itemImageView;
        
        return convertView;
    }
    
    public void destroyCacheResource() {
        // A static call on ImageViewInitTask that is not tied to this adapter's rows.
        ImageViewInitTask.clearMemoryCache();
    }
    
    public void destroy() {
        ImageViewInitTask.clearMemoryCache();
        if (imageDatas != null) {
            // Clears the list in place, emptying the caller's own list too. Because the field
            // stays non-null, getCount then returns 0 rather than 1.
            imageDatas.clear();
        }
    }
    
    public List<String> getImageDatas() {
        // Returns the stored list itself, or null when none is set.
        return imageDatas;
    }
    
    public void setImageDatas(List<String> imageDatas) {
        // Null and empty input both store null, which gives the single no-picture row.
        if (imageDatas != null && !imageDatas.isEmpty()) {
            this.imageDatas = imageDatas;
        } else {
            this.imageDatas = null;
        }
    }
    
    public static class ImageListView extends ImageView {
        
        /**
         * The URL after the size rewrite, as passed to the loader; null while the row is not bound
         * to a picture.
         */
        public volatile String         picUrl;

        /**
         * The list entry the row shows; picUrl is this URL after the size rewrite.
         */
        public volatile String         srcUrl;
        
        /**
         * -1 marks a row that is not bound to a picture position.
         */
        public volatile int            curPos   = -1;

        /**
         * The row's latest load, kept so getView can cancel it when the row is reused.
         */
        private ImageViewInitTask      initTask = null;
        
        public ImageListView(Context context) {
            super(context);
        }
        
        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
            // A recycled bitmap cannot be drawn, so it is replaced with the placeholder before
            // super.onDraw runs.
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && bitmapDrawable.getBitmap().isRecycled()) {
                WingLOG.i(TAG, "onDraw recycled bitmap: " + curPos);
                setImageDrawable(new BitmapDrawable(getContext().getResources(), ImageHelper.getPlaceholder()));
                // Only a bound row reloads from picUrl, and the new task is stored so a later
                // rebind can cancel it.
                if (curPos != -1) {
                    initTask = new ImageViewInitTask(this, false, true);
                    initTask.executeOnExecutor(ImageViewInitTask.IMG_DOWNLOAD_EXECUTOR, new String[] { picUrl });
                }
            }
            super.onDraw(canvas);
        }
    }
    
}
