/*
 * Screen that shows cached files in a tabbed pager of five CacheFragment pages, one per title in
 * pages. The adapter is attached only after write access to external storage is granted; otherwise
 * the permission is requested with code 100, and the screen closes if it is refused. Tapping the
 * title scrolls the current page back to the top through the fragments recorded in fragmentList.
 */
package com.elrifen.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrifen.app.R;
import com.elrifen.app.entitys.PageEntity;
import com.elrifen.app.fragment.CacheFragment;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheActivity extends BaseActivity {

	private ViewPager mViewPager;// 页卡内容
	private FragmentPagerAdapter adapter;
	private List<PageEntity> pages;
    private TabLayout indicator;
	/**
	 * Filled by PagesAdapter.getItem as each fragment is created; the title click reads it by the
	 * pager's current position.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cache);
		// Sets the placeholder view's height to the system status bar height so the content starts
		// below it.
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Must come before loadData, because the adapter's getCount and the offscreen limit both
		// read pages.
		initPages();
		mViewPager = (ViewPager) findViewById(R.id.pager2);
		indicator = (TabLayout)findViewById(R.id.indicator2);
		indicator.setTabMode(TabLayout.MODE_FIXED);

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failed cast or a bad index, for example before any fragment exists, is caught
                // and ignored.
                try {
                    ((CacheFragment)fragmentList.get(mViewPager.getCurrentItem())).setSelection(0);
                } catch (Exception e) {

                }
            }
        });

		// If permission is already granted the pages load at once; otherwise loading waits for
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_STORAGE_PERMISSION);
		} else {
			loadData();
		}
	}

	private static int WRITE_EXTERNAL_STORAGE_PERMISSION = 100;

	private void loadData(){
		adapter = new PagesAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		// An offscreen limit equal to the page count (5) keeps every page's fragment alive while
		// swiping.
		mViewPager.setOffscreenPageLimit(pages.size());
		indicator.setupWithViewPager(mViewPager);
	}
	
	private void initPages(){
    	pages = new ArrayList<PageEntity>();
		// Only the name is used here, as the tab title returned by getPageTitle.
		pages.add(new PageEntity("全部",0));
		pages.add(new PageEntity("图片",0));
		pages.add(new PageEntity("文档",0));
		pages.add(new PageEntity("视频",0));
		pages.add(new PageEntity("其他",0));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// This override does not call super, so BaseActivity's handling of codes 1000 and 101
		// never runs on this screen.
		if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION) {
			//判断是否拒绝权限
			boolean permissionFlag = true;
			// An empty grantResults array leaves the flag true, so loadData runs.
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					permissionFlag = false;
					break;
				}
			}
			if (!permissionFlag) {
				WYUtils.showToast(thisActivity,"允许存储卡权限才能使用该功能");
				finish();
			} else {
				loadData();
			}
		}
	}
    
    class PagesAdapter extends FragmentPagerAdapter {
		public PagesAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// The position becomes the fragment's string argument, from "0" to "4".
			CacheFragment f = CacheFragment.getInstance(""+position);
			// Every call to getItem appends another fragment here.
			fragmentList.add(f);
			return f;
		}
		@Override
		public int getCount() {
			return pages.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).getName();
		}
	}

}
