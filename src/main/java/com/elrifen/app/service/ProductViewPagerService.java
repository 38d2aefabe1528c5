/*
 * Runs an auto-advancing image carousel for a fragment, fed by home URL entries of type "201".
 * setViewPager stores the fragment, pager and indicator, then loadData fills the shared
 * currentData list from the local cache and refreshes it from the server. Each data change posts
 * message 0, which builds a new PagesAdapter over currentData and restarts a five-second timer.
 * The timer message -2 advances the pager one page and reposts itself. Once the fragment is no
 * longer added, the timer stops and the shared instance is cleared.
 */
package com.elrifen.app.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.fragment.ImageFragment;
import com.elrifen.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单例
 */
public class ProductViewPagerService {

    /**
     * Created lazily by getInstance and set back to null by the handler once the bound fragment is
     * gone, so the next getInstance call builds a fresh service.
     */
    private static ProductViewPagerService instance;
    private ViewPager mViewPager;
    /**
     * The adapter reads this list live in getCount and getItem; loadData clears and refills the
     * same list instead of replacing it.
     */
    private List<HomeUrlEntity> currentData;
    private PagesAdapter adapter;
    private Activity thisActivity;
    private CirclePageIndicator indicator;
    private Fragment thisFragment;
    private AQuery aQuery;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the service. Every message touches thisFragment, so setViewPager must have run
     * before any message is handled.
     */
    private  Handler mHandler = new Handler() {

        public void handleMessage(final Message msg) {
            // Once the fragment is no longer added (detached or destroyed), its pager is stale:
            // the timer ends and the service lets the screen go. Its next bind starts anew.
            if (!thisFragment.isAdded()) {
                removeMessages(-2);
                if (instance == ProductViewPagerService.this) {
                    instance = null;
                }
                return;
            }
            switch (msg.what) {
                case -2: {
                    final Handler handler = this;
                    final int count;
                    // Clearing pending timer messages before reposting keeps only one auto-advance
                    // loop running.
                    handler.removeMessages(-2);
                    // The wrap point comes from the pager's child view count, not from the
                    // adapter's item count.
                    count = mViewPager.getChildCount();

                    if (count > 0) {
                        final int position = mViewPager
                                .getCurrentItem();
                        // With 3 children and the current page at 2, next becomes 3, equals count
                        // and wraps to 0; smoothScroll is false because position == count - 1, so
                        // the jump back to the first page is instant.
                        int next = position + 1;
                        if (next == count) {
                            next = 0;
                        }
                        mViewPager
                                .setCurrentItem(next, position != count - 1);
                    }
                    // 延时五秒自动切换页面
                    handler.sendEmptyMessageDelayed(-2, 5000);
                }
                break;
                case 0:
                {
                    // Each data message builds a new adapter on the fragment's child
                    // FragmentManager, so the pages follow the current contents of currentData.
                    adapter = new PagesAdapter(thisFragment.getChildFragmentManager());
                    mViewPager.setAdapter(adapter);
                    indicator.setViewPager(mViewPager);
                    // The offscreen limit equals the number of entries, so the pager keeps every
                    // page alive.
                    mViewPager.setOffscreenPageLimit(currentData.size());

                    // Restarting the timer after a rebuild gives the new pages a full five seconds
                    // before the first auto-advance.
                    mHandler.removeMessages(-2);
                    // 延时5秒发送消息
                    mHandler.sendEmptyMessageDelayed(-2, 5000);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    private ProductViewPagerService()
    {

    }

    public static ProductViewPagerService getInstance() {
        if (instance == null) {
            instance = new ProductViewPagerService();
        }
        return instance;
    }
    /**
     * Must run before the handler receives any message; it binds the views and starts loading
     * right away, and the fragment's activity backs both AQuery and NetWorkService.
     */
    public  void setViewPager( Fragment thisFragment, ViewPager mViewPager,CirclePageIndicator indicator)
    {
        this.thisFragment = thisFragment;
        this.thisActivity = this.thisFragment.getActivity();
        this.aQuery = new AQuery(this.thisActivity);

        this.mViewPager = mViewPager;
        this.indicator = indicator;
        loadData();
    }

    private void  loadData()
    {
        HomeUrlService homeUrlService = new HomeUrlService();
       // The cached entries are shown first, so the carousel has content before the network reply
       // arrives.
       List<HomeUrlEntity>  cacheHomeUrlList= homeUrlService.getFromDB("201");

        if( currentData == null) {
            currentData = new ArrayList<HomeUrlEntity>();
        }
        currentData.clear();
        currentData.addAll(cacheHomeUrlList);

        Message message = new Message();
        message.what = 0;
        mHandler.sendMessage(message);
        //请求服务

        try {
            // Blocks the calling thread for 100 ms after queuing the cache message and before the
            // network request is sent.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<String,Object>();
        params.put("type","201");

        NetWorkService netWorkService = new NetWorkService(thisActivity);

        netWorkService.ajax("https://app.shop.example/App/Homeurllist", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                // Only an HTTP 200 reply whose JSON code is "0" replaces the data; any other
                // reply, or a parse exception, leaves the cached list on screen.
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {
                            HomeUrlService homeUrlService = new HomeUrlService();
                            List<HomeUrlEntity> temp = homeUrlService.getList(jsonObject);
                            // The fresh list is written to the cache under the same type, so the
                            // next loadData starts from it.
                            homeUrlService.saveToDB("201", temp);

                            if (currentData == null) {
                                currentData = new ArrayList<HomeUrlEntity>();
                            }
                            currentData.clear();
                            currentData.addAll(temp);

                            // The page indicator is shown only when there are at least two pages
                            // to move between.
                            if (currentData.size() > 1) {
                                indicator.setVisibility(View.VISIBLE);
                            } else {
                                indicator.setVisibility(View.INVISIBLE);
                            }

                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


    }
    private class PagesAdapter extends
            FragmentStatePagerAdapter

    {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {

            // Each page is an ImageFragment for the entry at that position, with a default product
            // drawable as the placeholder image.
            return ImageFragment.getInstance(currentData.get(position), R.drawable.icon_product_default_320);
        }

        @Override
        public int getCount() {
            return currentData.size();
        }
    }
}
