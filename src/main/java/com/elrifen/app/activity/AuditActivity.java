/*
 * Hosts two swipeable tabs, unreviewed and reviewed, each backed by an AuditFragment. initPages
 * builds the tab list first, because the adapter's count, the offscreen limit and the tab titles
 * all read it. Each fragment the adapter creates is also recorded in fragmentList. Tapping the
 * title scrolls the visible fragment back to position 0. setTitle rewrites a tab label to include
 * a count.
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
import com.elrifen.app.fragment.AuditFragment;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 审核活动：待审核，已审核
 */
public class AuditActivity extends BaseActivity {

    private FragmentPagerAdapter adapter;
    private ViewPager mViewPager;
    private TabLayout indicator;
    private List<PageEntity> pages;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit);

        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // 返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the adapter is set and before pages.size() is read on the next lines,
        // since pages is null until then.
        initPages();

        adapter = new PagesAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager2);
        mViewPager.setAdapter(adapter);
        // With a limit equal to the page count (2), both fragments stay alive while swiping
        // between tabs.
        mViewPager.setOffscreenPageLimit(pages.size());

        indicator = (TabLayout) findViewById(R.id.indicator2);
        // The tab texts come from PagesAdapter.getPageTitle.
        indicator.setupWithViewPager(mViewPager);
        indicator.setTabMode(TabLayout.MODE_FIXED);	// 滚动显示还是填充显示

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Looks up fragmentList by the current page number. Any exception from the
                    // lookup or the cast is swallowed, so the tap then does nothing.
                    AuditFragment f = (AuditFragment) fragmentList.get(mViewPager.getCurrentItem());
                    f.setSelection(0);
                }catch (Exception e){}
            }
        });
    }

    /**
     * Only index 0 or 1 changes a label. For example, setTitle(1, 5) makes the second tab read
     * "已审核(5)"; any other index is ignored.
     */
    public void setTitle(int index, int count) {
        if (index == 0) {
            indicator.getTabAt(index).setText("未审核(" + count + ")");
        } else if (index == 1) {
            indicator.getTabAt(index).setText("已审核(" + count + ")");
        }
    }

    private void initPages() {
        pages = new ArrayList<PageEntity>();
        pages.add(new PageEntity("未审核", 0));
        pages.add(new PageEntity("已审核", 0));
    }

    class PagesAdapter extends FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            //返回类别fragment
            AuditFragment f = AuditFragment.getInstance(i + "");
            // Appends in creation order, which is the order that the title-tap lookup relies on.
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
