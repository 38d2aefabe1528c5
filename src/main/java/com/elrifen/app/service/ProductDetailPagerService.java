/*
 * Runs an auto-scrolling image pager for a product. setViewPager takes a ';'-separated list of
 * image URLs, makes one ImageFragment page per non-blank URL and posts message 0 to the handler.
 * Message 0 attaches the adapter and indicator and starts a repeating 5-second tick, message -2,
 * that moves to the next page and wraps to the first. A single shared instance holds the activity,
 * pager and data, and the tick clears that instance once the activity is destroyed, so the next
 * getInstance builds a new one.
 */
package com.elrifen.app.service;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.fragment.ImageFragment;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailPagerService {
	
	private static ProductDetailPagerService instance;
	
	/**
	 * usage:<br>
	 * mHandler.sendMessage(m);
	 */
	private Handler mHandler = new Handler() {
		
		// The handler comes from Handler's no-argument constructor, so it runs on the Looper of
		// the thread that first calls getInstance.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					adapter = new PagesAdapter(thisActivity.getSupportFragmentManager());
					mViewPager.setAdapter(adapter);
					indicator.setViewPager(mViewPager);
					// An offscreen limit equal to the page count keeps every page's fragment alive
					// while the timer cycles through them.
					mViewPager.setOffscreenPageLimit(currentData.size());
					
					// Pending ticks are removed first, so a repeat call to setViewPager leaves
					// only one timer running.
					mHandler.removeMessages(-2);
					sendEmptyMessageDelayed(-2, 5000);
					break;
				case -2:
					mHandler.removeMessages(-2);
					// A destroyed screen ends the timer, and the service lets it go.
					if (thisActivity.isDestroyed()) {
						instance = null;
						break;
					}
					
					// The page count used here is the pager's child-view count. With 3 children
					// and item 2 showing, nextItem becomes 3, which equals count, so it wraps to
					// 0.
					int count = mViewPager.getChildCount();
					if (count > 0) {
						int currentItem = mViewPager.getCurrentItem();
						int nextItem = currentItem + 1;
						if (nextItem == count) {
							nextItem = 0;
						}
						
						// no animation when wrapping back to the first page
						mViewPager.setCurrentItem(nextItem, currentItem!=count-1);
					}
					sendEmptyMessageDelayed(-2, 5000);
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	private List<HomeUrlEntity> currentData;
	private PagesAdapter adapter;
	private ViewPager mViewPager;
	private CirclePageIndicator indicator;
	private BaseActivity thisActivity;

	private ProductDetailPagerService() {
		
	}

	public static ProductDetailPagerService getInstance(){
		if(instance == null){
			instance = new ProductDetailPagerService();
		}
		return instance;
	}
	
	public void setViewPager(BaseActivity thisActivity, ViewPager mViewPager, CirclePageIndicator indicator, String urls){
		this.thisActivity = thisActivity;
		this.mViewPager = mViewPager;
		this.indicator = indicator;
		
		// For example, "a.jpg; ;b.jpg" yields two entries, because pieces that are blank after
		// trimming are dropped.
		String[] urlList = urls.split(";");
		
		currentData = new ArrayList<HomeUrlEntity>();
		for (String url : urlList) {
			if(!TextUtils.isEmpty(url.trim())){
				HomeUrlEntity homeUrl = new HomeUrlEntity();
				homeUrl.setImgurl(url.trim());
				currentData.add(homeUrl);
			}
		}
		
		// The dots are shown only when there are at least two images to move between.
		if(currentData.size() > 1){
			indicator.setVisibility(View.VISIBLE);
		}else
			indicator.setVisibility(View.INVISIBLE);
		
		Message m = new Message();
		m.what = 0;
		mHandler.sendMessage(m);
	}
	
	private class PagesAdapter extends FragmentPagerAdapter {
		
		public PagesAdapter(
				FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Each page is a fresh ImageFragment for that URL entity, with a default product
			// drawable.
			return ImageFragment.getInstance(currentData.get(position), R.drawable.icon_product_default);
		}

		@Override
		public int getCount() {
			return currentData.size();
		}
		
	}
}
