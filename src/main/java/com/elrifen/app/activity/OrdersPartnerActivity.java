/*
 * Shows the order list as five fixed tabs, each an OrdersFragment filtered by one status code, in
 * a ViewPager that is linked to a TabLayout. PagesAdapter creates the fragments and records each
 * one in fragmentList by its position. Tapping the title uses that record to scroll the current
 * tab's list back to the top. An optional "selectIndex" intent extra chooses the tab that opens
 * first.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrifen.app.R;
import com.elrifen.app.entitys.PageEntity;
import com.elrifen.app.fragment.OrdersFragment;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersPartnerActivity extends BaseActivity {
    private ViewPager mViewPager;
    private TabLayout indicator;
    private List<PageEntity> pages;
    private FragmentPagerAdapter adapter;
    /**
     * Page position mapped to the fragment that getItem created for it; the title-tap handler
     * reads it.
     */
    private Map<Integer, OrdersFragment> fragmentList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initPages();
        mViewPager = (ViewPager) findViewById(R.id.pager2);
        indicator =(TabLayout) findViewById(R.id.indicator2);
        indicator.setTabMode(TabLayout.MODE_FIXED);

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no fragment is recorded for the current position, the exception is
                    // swallowed and the tap does nothing.
                    fragmentList.get(mViewPager.getCurrentItem()).setSelection(0);
                }catch (Exception ex){

                }
            }
        });

        adapter = new PagesAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps all five tab fragments alive once they
        // are created.
        mViewPager.setOffscreenPageLimit(pages.size());
        indicator.setupWithViewPager(mViewPager);

        int selectIndex = getIntent().getIntExtra("selectIndex",0);
        // Only a positive index switches tabs, without animation; index 0 is already the pager's
        // starting page.
        if(selectIndex>0){
            mViewPager.setCurrentItem(selectIndex,false);
        }
    }

    /**
     * Tab titles in display order; this order must match the position-to-status mapping in
     * getItem.
     */
    private void initPages(){
        pages = new ArrayList<>();
        pages.add(new PageEntity("全部", 0));
        pages.add(new PageEntity("待受理", 0));
        pages.add(new PageEntity("待发货", 0));
        pages.add(new PageEntity("已发货", 0));
        pages.add(new PageEntity("已完成", 0));
    }

    class PagesAdapter extends FragmentPagerAdapter {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String status = "";
            // Each position maps to a status code, for example tab 0 to "-1" and tab 4 to "8"; a
            // position outside 0–4 would keep the empty string.
            if (position == 0) {
                status = "-1";
            } else if (position == 1) {
                status = "0";
            } else if (position == 2) {
                status = "1";
            } else if (position == 3) {
                status = "2";
            } else if (position == 4) {
                status = "8";
            }
            OrdersFragment fragment = OrdersFragment.getInstance(status);
            // Overwrites any earlier entry for this position, so the map holds the most recently
            // created fragment for each tab.
            fragmentList.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels come from pages, so adding or removing a PageEntity changes both the
            // titles and the page count.
            return pages.get(position).getName();
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
