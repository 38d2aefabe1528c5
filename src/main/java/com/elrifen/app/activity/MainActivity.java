/*
 * Hosts the four main tabs in a pager and checks the session on every resume. onCreate builds the
 * page list first, because the adapter's count and the offscreen limit both read it, then links
 * the TabLayout and gives each tab a custom view. It also calls ProductService.uploadFav and
 * RegionService.getRegion once on creation. Each resume returns to login when the token or region
 * id is empty. Otherwise a pending id stored under PRODUCTS_ID is cleared and loaded, opening a
 * detail screen chosen by the product's flag.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.PageEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.fragment.HomeFragment;
import com.elrifen.app.fragment.MineFragment;
import com.elrifen.app.fragment.NewsFragment;
import com.elrifen.app.fragment.ProductFragment;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.service.RegionService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

    private PagesAdapter adapter;
    private CustomViewPager mViewPager;
    private TabLayout indicator;
    private List<PageEntity> pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化视图
        initPages();

        adapter = new PagesAdapter(getSupportFragmentManager());

        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(adapter);
        // A limit equal to the page count (4) keeps every tab's fragment alive once created, so
        // switching tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(pages.size());

        indicator = (TabLayout) findViewById(R.id.indicator);
        // setupWithViewPager creates one tab per adapter page, so the custom views have to be set
        // after it, and getTabCount then equals pages.size().
        indicator.setupWithViewPager(mViewPager);
        indicator.setTabMode(TabLayout.MODE_FIXED);

        for (int i = 0; i < indicator.getTabCount(); i++) {
            TabLayout.Tab tab = indicator.getTabAt(i);
            tab.setCustomView(adapter.getTabView(i));
        }

        new ProductService(thisActivity).uploadFav();
        new RegionService(thisActivity).getRegion();

        if (checkPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Only logs the instance; the new intent's extras are not read.
     */
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        WYUtils.log("onNewIntent:" + this.toString());
    }

    // ####################################################页面事件回调#####################################################
    private void initPages() {
        // This order must match the positions in PagesAdapter.getItem: 0 home, 1 product, 2 news,
        // 3 mine.
        pages = new ArrayList<PageEntity>();
        pages.add(new PageEntity(getString(R.string.tabs_home), R.drawable.selector_home));
        pages.add(new PageEntity(getString(R.string.tabs_product), R.drawable.selector_product));
        pages.add(new PageEntity(getString(R.string.tabs_news), R.drawable.selector_news));
        pages.add(new PageEntity(getString(R.string.tabs_mine), R.drawable.selector_mine));
    }

    public void onResume() {
        super.onResume();

        // 先判断当前登录状态
        String id = WYUtils.getValue("PRODUCTS_ID");
        // Both token and region id must be non-empty; the tourist path in LoginActivity sets both
        // to "tourist" to pass this check.
        if (TextUtils.isEmpty(UserSessionInfo.getInstance().getToken()) || TextUtils.isEmpty(UserSessionInfo.getInstance().getRegionid())) {
            // 登录状态异常
            AppManager.getInstance().startLoginActivity(thisActivity);
        } else {
            // The id is cleared before loading, so the product opens once rather than on every
            // resume. While the session check fails the id is not touched, so it is still there
            // after login.
            if (!TextUtils.isEmpty(id)) {
                // 清空产品ID值
                WYUtils.setValue("PRODUCTS_ID", "");
                loadProduct(id);
            }
        }
    }

    private void loadProduct(String id) {
        // 读取产品信息
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        new NetWorkService(thisActivity).ajax("https://api.example/App/ProductsList", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String content, AjaxStatus status) {
                // Failures are silent here: a non-200 status, a non-"0" code, an empty list or a
                // parse exception all leave the user on the current tab without a message.
                if (status.getCode() == 200) {
                    try {
                        JSONObject obj = JSON.parseObject(content);
                        String code = JSONHelper.getString(obj, "code");
                        if ("0".equals(code)) {
                            ProductService service = new ProductService();
                            List<ProductsEntity> list = service.getList(obj);
                            if (list.size() > 0) {
                                ProductsEntity pe = list.get(0);
                                // Only the first entry is used. Flag 0 opens
                                // ProductsDetailActivity, flag 1 opens MallDetailActivity, and any
                                // other flag opens nothing.
                                if (pe.getFlag() == 0) {
                                    Intent product = new Intent(thisActivity, ProductsDetailActivity.class);
                                    product.putExtra("id", pe.getId());
                                    startActivity(product);
                                } else if (pe.getFlag() == 1) {
                                    Intent article = new Intent(thisActivity, MallDetailActivity.class);
                                    article.putExtra("id", pe.getId());
                                    startActivity(article);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // #############################################+++++定义适配器类+++++#########################################
    class PagesAdapter extends FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from the custom views built by getTabView, not from this method.
            return null;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created for each position, and positions past 3 return null, so
            // the branches here must stay in step with the entries added in initPages.
            if (position == 0) {
                return new HomeFragment();
            } else if (position == 1) {
                return new ProductFragment();
            } else if (position == 2) {
                return new NewsFragment();
            } else if (position == 3) {
                return new MineFragment();
            }
            return null;
        }

        public View getTabView(int position) {
            // The view is inflated with no parent and shows the name and icon of the page entry at
            // the same position.
            View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_tabs, null);
            TextView ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
            ItemTitle.setText(pages.get(position).getName());
            ImageView ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
            ItemImage.setImageResource(pages.get(position).getIcon());
            // Seller is tested first, so a user who is both seller and manager gets
            // selector_tabs1; other users keep the layout's own background.
            if (UserSessionInfo.getInstance().isSeller()) {
                view.setBackgroundResource(R.drawable.selector_tabs1);
            } else if (UserSessionInfo.getInstance().isManager()) {
                view.setBackgroundResource(R.drawable.selector_tabs2);
            }
            return view;
        }
    }
}
