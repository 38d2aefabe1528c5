/*
 * Builds the news tab as a TabLayout over a ViewPager, with two pages always and a third for
 * non-tourist sessions. initPages must run before the adapter is set, because the page count and
 * titles come from pages. The adapter creates NewsFragment1 to NewsFragment3 by position and
 * records each one in fragmentList, which the title tap uses to scroll the current list back to
 * its top.
 */
package com.elrifen.app.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.PageEntity;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {
	private BaseActivity thisActivity;
	private FragmentPagerAdapter adapter;
	private ViewPager mViewPager;
	private TabLayout indicator;
	private List<PageEntity> pages;
	
	private AQuery aQuery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_news, container, false);
		aQuery = new AQuery(layout);
		thisActivity = (BaseActivity) getActivity();

		aQuery.find(R.id.status_bar).height(
				WYUtils.getStatusBarHeight(thisActivity), false);

		// Uses the same role colours as the home tab.
		if (UserSessionInfo.getInstance().isSeller()) {
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
		}else if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}
		
		initPages();
		
		adapter = new PagesAdapter(getChildFragmentManager());
		
		mViewPager = (ViewPager) layout.findViewById(R.id.pager2);
		mViewPager.setAdapter(adapter);
		// The offscreen limit covers every page, so none is destroyed while this view lives.
		mViewPager.setOffscreenPageLimit(pages.size());
		
		indicator = (TabLayout) layout.findViewById(R.id.indicator2);
		indicator.setupWithViewPager(mViewPager);
		indicator.setTabMode(TabLayout.MODE_FIXED);
		
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Looks up the current page in fragmentList by position and casts it; any
					// exception, such as an index past the end of the list, is swallowed and the
					// tap does nothing.
					if(mViewPager.getCurrentItem() == 0){
						((NewsFragment1)fragmentList.get(0)).setSelection(0);
					}else if(mViewPager.getCurrentItem() == 1){
						((NewsFragment2)fragmentList.get(1)).setSelection(0);
					}else if(mViewPager.getCurrentItem() == 2){
						((NewsFragment3)fragmentList.get(2)).setSelection(0);
					}
				}catch(Exception e){
					
				}
			}
		});
		
		return layout;
	}

	private void initPages() {
		pages = new ArrayList<PageEntity>();

		pages.add(new PageEntity("微星闻", 0));
		pages.add(new PageEntity("云岭茶", 0));

		// Only non-tourist sessions get the third tab, and getCount follows pages.size().
		if (!UserSessionInfo.getInstance().isTourist()) {
			pages.add(new PageEntity("素材中心", 0));
		}
	}
	/**
	 * Fragments are appended in the order getItem creates them.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	class PagesAdapter extends FragmentPagerAdapter {

		public PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getCount is at most 3, so only positions 0 to 2 reach this method.
			Fragment f = null;
			if (position == 0) {
				f = new NewsFragment1();
			} else if (position == 1) {
				f = new NewsFragment2();
			} else if (position == 2) {
				f = new NewsFragment3();
			}
			fragmentList.add(f);
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).getName();
		}

		@Override
		public int getCount() {
			return pages.size();
		}
	}
}
