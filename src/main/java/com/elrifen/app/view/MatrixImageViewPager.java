/*
 * A ViewPager that shows one zoomable image per page, loading each path through the shared image
 * loader with a loading placeholder, an error image and memory-only caching. Each page's image
 * view reports its own drags back to the pager through the moving listener. While a drag is
 * reported, the pager stops intercepting touches so the child keeps the gesture. The inner adapter
 * builds those pages and hands each one the pager-wide single-tap listener.
 */
package com.elrifen.app.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrifen.app.R;
import com.elrifen.app.imageloader.DisplayImageOptions;
import com.elrifen.app.imageloader.ImageLoader;
import com.elrifen.app.imageloader.displayer.MatrixBitmapDisplayer;

public class MatrixImageViewPager extends ViewPager implements MatrixImageView.OnMovingListener {

    private Context mContext;

    private ImageLoader mImageLoader;

    private DisplayImageOptions mOptions;

    private MatrixImageView.OnSingleTapListener onSingleTapListener;

    public MatrixImageViewPager(Context context) {
        super(context);

        init(context);
    }

    public MatrixImageViewPager(Context context, AttributeSet attr) {
        super(context, attr);

        init(context);
    }

    /**
     * Both constructors call this, so the loader and display options exist before any adapter asks
     * for a page.
     */
    private void init(Context context){
        this.mContext = context;
        mImageLoader = ImageLoader.getInstance(context);
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.snapshot_loading_default)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .setFromNet(true)
                .displayer(new MatrixBitmapDisplayer())
                .build();// 构建完成
    }

    /**
     * startDrag sets this and stopDrag clears it, both called by a child image view; every
     * intercept check reads it.
     */
    private boolean mChildIsBeingDragged = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a child reports a drag, returning false lets the touch reach the image view
        // instead of turning into a page swipe.
        if (mChildIsBeingDragged) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void startDrag() {
        mChildIsBeingDragged = true;
    }
    @Override
    public void stopDrag() {
        mChildIsBeingDragged = false;
    }

    /**
     * Only pages created after this call get the new listener, because instantiateItem reads the
     * field when it builds each view.
     */
    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

    public class MatrixImageViewPagerAdapter extends PagerAdapter {

        private String[] paths;

        /**
         * The array is kept as given, and its length is the page count, so a null array would fail
         * in getCount.
         */
        public MatrixImageViewPagerAdapter(String[] paths) {
            this.paths = paths;
        }

        public int getCount() {
            return paths.length;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // Every page gets a fresh image view, and destroyItem removes it, so no view is reused
            // between positions.
            MatrixImageView matrixImageView = new MatrixImageView(mContext);
            container.addView(matrixImageView);
            matrixImageView.setOnMovingListener(MatrixImageViewPager.this);
            matrixImageView.setOnSingleTapListener(onSingleTapListener);

            String path = paths[position];
            mImageLoader.loadImage(path, matrixImageView, mOptions);
            return matrixImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This works because instantiateItem returns the view itself as the page key.
            return view == object;
        }

    }
}
