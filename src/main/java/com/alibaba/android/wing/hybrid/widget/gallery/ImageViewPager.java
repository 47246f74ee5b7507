/*
 * Full-screen horizontal pager that shows one zoomable photo per URL and draws its own overlay.
 * setImageDatas gives the inner adapter a copy of the list. The adapter's instantiateItem builds
 * an AutoLoadPhotoView that starts an ImageViewInitTask on the shared download executor, and
 * destroyItem cancels that task and drops the drawable. dispatchDraw paints a page counter and a
 * download icon over the pages, and onInterceptTouchEvent turns touches on that icon into saving
 * the current image. A tap after the first second or a released back key closes the pager through
 * doClose.
 */
package com.alibaba.android.wing.hybrid.widget.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.uibridge.ui.layout.HorizontalViewPager;
import com.alibaba.android.wing.util.NetWorkUtils;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.android.wing.util.phone.ImageTool;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewPager extends HorizontalViewPager {

    private static final String TAG = "ImageViewPager";

    /**
     * Lets the host take over closing; when set, doClose calls only this and skips its own
     * cleanup.
     */
    public static interface CloseHandler {
        void doClose();
    }

    private ImagePagerAdapter adapter;
    /**
     * The caller's list, read by dispatchDraw and the save button, while the adapter works on its
     * own copy; releaseMemory sets it to null.
     */
    private volatile List<String> imageDatas;
    /**
     * Fixed at construction; taps within 1000 ms of it are ignored so an early tap does not close
     * the pager.
     */
    private final long createTime = SystemClock.elapsedRealtime();

    private WingContextImpl wingContextImpl;


    private CloseHandler closeHandler;

    public ImageViewPager(WingContextImpl wingContextImpl) {
        super(wingContextImpl.getActivity());
        this.wingContextImpl = wingContextImpl;

        // The adapter starts with a null list, so getCount is 0 until setImageDatas.
        adapter = new ImagePagerAdapter();
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setCloseHandler(CloseHandler closeHandler) {
        this.closeHandler = closeHandler;
    }

    public void setImageDatas(List<String> tmpImageDatas) {
        this.imageDatas = tmpImageDatas;
        // The adapter gets a copy, so later changes to the caller's list cannot change the page
        // count behind the adapter; notifyDataSetChanged then refreshes the pages.
        adapter.setImageDatas(new ArrayList<String>(tmpImageDatas));
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops both lists and empties the pager, so the adapter destroys the existing pages and
     * cancels their loads.
     */
    public void releaseMemory() {
        imageDatas = null;
        adapter.setImageDatas(null);
        adapter.notifyDataSetChanged();
    }

    private void doClose() {
        if (closeHandler != null) {
            closeHandler.doClose();
        } else {
            // The parent is read before releaseMemory and is null if the pager is not attached.
            ViewGroup parent = (ViewGroup) this.getParent();

            releaseMemory();
            if (parent != null) {
                parent.removeView(this);
            }

            this.clearFocus();
        }
    }

    /**
     * Shows a placeholder bitmap at once and starts loading its URL in the constructor, so each
     * page begins downloading as soon as the adapter creates it.
     */
    public static class AutoLoadPhotoView extends PhotoView {

        /**
         * pos is the adapter position; picUrl keeps the URL as given, before any size rewrite.
         */
        private final int pos;
        private final String picUrl;
        private final ImageViewInitTask initTask;

        public AutoLoadPhotoView(Context context, int pos, String picUrl) {
            super(context);
            this.pos = pos;
            this.picUrl = picUrl;
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.setBackgroundColor(Color.WHITE);

            this.setImageDrawable(new BitmapDrawable(this.getContext().getResources(), ImageHelper.getPlaceholder()));

            // Only the parameter is rewritten, not the field. Screens under 720 px wide request a
            // 720x720 WebP variant, and wider screens on a network no faster than 2G a 960x960
            // one; "x/a.jpg" becomes "x/a.720x720.jpg_.webp". URLs without ".jpg" stay unchanged.
            if (Setting.getScreenWidth() < 720) {
                picUrl = picUrl.replace(".jpg", ".720x720.jpg_.webp");
            } else if (!NetWorkUtils.isFasterThen2G()) {
                picUrl = picUrl.replace(".jpg", ".960x960.jpg_.webp");
            }

            // No resizing and no in-use tracking; the task runs on the two-thread pool shared by
            // every image load.
            initTask = new ImageViewInitTask(this, false, false);
            initTask.executeOnExecutor(ImageViewInitTask.IMG_DOWNLOAD_EXECUTOR, picUrl);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private void destroy() {

            // cancel(false) does not interrupt a running download, but the task then calls
            // onCancelled instead of onPostExecute, so its bitmap is never set on this view.
            initTask.cancel(false);

            Drawable drawable = this.getDrawable();
            Bitmap bitmap = null;

            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                bitmap = bitmapDrawable.getBitmap();
            }

            // Clearing the drawable releases the view's hold on the bitmap; the size is logged
            // afterwards, and never for the shared placeholder.
            this.setImageDrawable(null);
            if (bitmap != null && bitmap != ImageHelper.getPlaceholder() && WingConstants.isDebug) {
                BigDecimal bitmapSize =
                        BigDecimal.valueOf(bitmap.getByteCount()).divide(BigDecimal.valueOf(1024), 2, BigDecimal.ROUND_HALF_UP);
                WingLOG.i(TAG, "Recycle bitmap for URL [" + picUrl + "] with size " + bitmapSize.toString() + "K");
            }

        }


        public int getPos() {
            return pos;
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private List<String> imageDatas;

        public List<String> getImageDatas() {
            return imageDatas;
        }

        public void setImageDatas(List<String> imageDatas) {
            this.imageDatas = imageDatas;
        }

        @Override
        public int getCount() {
            // Zero while no list is set, which is how releaseMemory empties the pager.
            return this.imageDatas != null ? this.imageDatas.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return view == object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each call builds a new view and starts a new load; nothing is reused between
            // instantiations.
            PhotoView photoView = new AutoLoadPhotoView(container.getContext(), position, imageDatas.get(position));
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // Taps in the first second after the pager was created are ignored.
                    if (SystemClock.elapsedRealtime() - createTime > 1000) {
                        doClose();
                    }
                }
            });
            container.addView(photoView);
            // Focus moves to the newest page so key events are dispatched through this pager,
            // reaching dispatchKeyEvent.
            photoView.requestFocus();
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only AutoLoadPhotoView objects are torn down and removed; anything else stays in the
            // container.
            if (object instanceof AutoLoadPhotoView) {
                AutoLoadPhotoView imageView = (AutoLoadPhotoView) object;
                imageView.destroy();
                container.removeView(imageView);
            }

        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Draw number e.g. 01/10
        int scrollerXWithWidth = this.getWidth() + this.getScrollX();
        // scrollerXWithWidth, computed above, is the right edge of the visible area in canvas
        // coordinates: the canvas scrolls with the pages, so adding getScrollX keeps the overlay
        // on screen. The height needs no offset since the pager scrolls only horizontally.
        int scrollerYWithHeight = this.getHeight();
        // Reads the pager's own list, not the adapter's copy.
        int pageCount = this.imageDatas.size();
        int curPageNo = this.getCurrentItem();

        DecimalFormat formater = new DecimalFormat("00");
        // Positions are 1-based and padded to two digits: the third of ten pages shows "03" and
        // "/10"; 100 or more prints every digit.
        String curPageNoStr = formater.format(curPageNo + 1);
        String pageCountStr = "/" + formater.format(pageCount);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 0, 0);
        paint.setStrokeWidth(1);
        paint.setTextSize(48);
        float curPageW = paint.measureText(curPageNoStr);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setARGB(255, 0, 0, 0);
        paint2.setStrokeWidth(1);
        paint2.setTextSize(30);
        float pageCountW = paint2.measureText(pageCountStr);
        // Both strings end 30 px from the visible right edge on a baseline 84 px from the top: the
        // count in 30 px text, with the larger 48 px current number just before it.
        canvas.drawText(curPageNoStr, scrollerXWithWidth - curPageW - pageCountW - 30, 84, paint);
        canvas.drawText(pageCountStr, scrollerXWithWidth - pageCountW - 30, 84, paint2);

        // Draw download icon
        float scale = this.getWidth() / 720.0f;
        // Icon sizes are laid out for a 720 px wide pager and scaled by width: at 1080 px the
        // scale is 1.5, so the disc's center sits 96 px from the right and bottom edges with a 48
        // px radius.
        float centerX = scrollerXWithWidth - 64 * scale;
        float centerY = scrollerYWithHeight - 64 * scale;

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        // Alpha 26 of 255 makes a faint dark disc behind the icon.
        paint3.setARGB(26, 0, 0, 0);
        paint3.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, 32 * scale, paint3);

        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setARGB(255, 153, 153, 153);
        paint4.setStyle(Paint.Style.FILL_AND_STROKE);
        paint4.setStrokeWidth(3 * scale);
        // The line pairs draw a downward arrow, a shaft with two head strokes, above a tray made
        // of a base line with two short upturned ends.
        canvas.drawLines(new float[] {scrollerXWithWidth - 64 * scale, this.getHeight() - 80 * scale, scrollerXWithWidth - 64 * scale, this.getHeight() - 58 * scale, scrollerXWithWidth - 64 * scale, this.getHeight() - 58 * scale, scrollerXWithWidth - 75 * scale, this.getHeight() - 67 * scale, scrollerXWithWidth - 64 * scale, this.getHeight() - 58 * scale, scrollerXWithWidth - 52 * scale, this.getHeight() - 67 * scale, scrollerXWithWidth - 78 * scale, this.getHeight() - 50 * scale, scrollerXWithWidth - 48 * scale, this.getHeight() - 50 * scale,
                scrollerXWithWidth - 78 * scale, this.getHeight() - 50 * scale, scrollerXWithWidth - 78 * scale, this.getHeight() - 53 * scale, scrollerXWithWidth - 48 * scale, this.getHeight() - 50 * scale, scrollerXWithWidth - 48 * scale, this.getHeight() - 53 * scale}, paint4);
        paint4.setStyle(Paint.Style.FILL);
        // Small dots at every segment end round off the stroke ends.
        canvas.drawCircle(scrollerXWithWidth - 64 * scale, this.getHeight() - 80 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 64 * scale, this.getHeight() - 58 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 75 * scale, this.getHeight() - 67 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 52 * scale, this.getHeight() - 67 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 78 * scale, this.getHeight() - 50 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 48 * scale, this.getHeight() - 50 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 78 * scale, this.getHeight() - 53 * scale, 1.5f * scale, paint4);
        canvas.drawCircle(scrollerXWithWidth - 48 * scale, this.getHeight() - 53 * scale, 1.5f * scale, paint4);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Same 720 px scale as dispatchDraw, but without getScrollX, since touch coordinates are
        // relative to the view. The hit area is a square reaching 48 * scale from the icon's
        // center, wider than the 32 * scale disc; at width 720 it spans x 608 to 704.
        float scale = this.getWidth() / 720.0f;
        float btnX = this.getWidth() - 64 * scale;
        float btnY = this.getHeight() - 64 * scale;
        float touchX = ev.getX();
        float touchY = ev.getY();
        if (Math.abs(touchX - btnX) <= 48 * scale && Math.abs(touchY - btnY) <= 48 * scale) //image save btn
        {
            // Saving happens once per gesture, on ACTION_DOWN, while returning true intercepts
            // every event in the area so the page under it does not receive them.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Saves the URL of the current page as given in the pager's list, not the
                // size-rewritten one.
                ImageTool.saveImageToDCIM(wingContextImpl, imageDatas.get(this.getCurrentItem()));
            }
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both press and release but closes only on release, so one press
        // closes once; other keys go through the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                doClose();
                return true;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
