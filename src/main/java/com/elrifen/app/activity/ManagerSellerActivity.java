/*
 * Shows a manager's list of dealers with summary counts, and lets the user sort, refresh, freeze
 * or unfreeze entries and open one in detail. Loading is a fixed chain: loadData fetches the
 * counts and then, whether or not that succeeded, calls loadSeller. loadSeller's callback stores
 * the list in currentData and posts a message to mHandler, which builds the rows on the main
 * thread. The progress dialog opened in loadData is closed only in loadSeller's callback. Tab
 * selections and status changes re-enter the chain at loadSeller, so the counts are refetched only
 * on the first load or on pull-to-refresh.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.DragView;
import com.elrifen.app.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 用户管理-经销商管理
public class ManagerSellerActivity extends BaseActivity {

    private TabLayout indicator2;
    private PullToRefreshScrollView listView;
    private RoundProgressBar roundProgressBar101;
    private LinearLayout layoutPartner;

    // 经销商列表排序字段
    private String ORDERBY = "";
    /**
     * Stays false until mHandler handles its first message, so setTab ignores any tab selection
     * made before the first list result arrives. Until then ORDERBY keeps its initial empty value,
     * so the first list request sends an empty orderby.
     */
    private boolean isReady = false;
    /**
     * Written by loadSeller's network callback and read by mHandler. The message is posted only
     * after the assignment, so the handler always sees the list that produced it.
     */
    private List<ProductsEntity> currentData = new ArrayList<ProductsEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_seller);

        indicator2 = (TabLayout) findViewById(R.id.indicator2);
        indicator2.setTabMode(TabLayout.MODE_FIXED);
        listView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        // Only a pull down from the top triggers a refresh; nothing happens at the bottom of the
        // list.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Sizes the placeholder view to the system status bar height so the coloured top bar
        // starts below it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // Managers get their own bar colour; other roles keep the colours from the layout.
        if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title scrolls the list back to the top.
                listView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
            }
        });

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        aQuery.find(R.id.buttonCollege).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles the layoutPartner0 section and sets the button label to match the new
                // state. Any exception from the lookup is only logged.
                try {
                    if (aQuery.find(R.id.layoutPartner0).getView().getVisibility() == View.VISIBLE) {
                        aQuery.find(R.id.buttonCollege).text("展开");
                        aQuery.find(R.id.layoutPartner0).gone();
                    } else {
                        aQuery.find(R.id.buttonCollege).text("收起");
                        aQuery.find(R.id.layoutPartner0).visible();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        roundProgressBar101 = (RoundProgressBar) findViewById(R.id.roundProgressBar101);
        layoutPartner = (LinearLayout) findViewById(R.id.layoutPartner);

        // Each tab's tag holds the ordering last sent for that tab and is seeded here. setTab
        // reads it and rewrites it so that repeated taps flip the direction.
        indicator2.addTab(indicator2.newTab().setText("按业绩").setTag("amount desc"));
        indicator2.addTab(indicator2.newTab().setText("按编号").setTag("userno"));
        indicator2.addTab(indicator2.newTab().setText("按城市").setTag("regionname"));
        // Reselection is also routed to setTab, so tapping the current tab again reverses its
        // order. Unselection needs no work.
        indicator2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setTab(tab);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Clears the "last updated" caption, then reloads both the counts and the list.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                loadData();
            }
        });

        loadData();
    }

    // 标签中保存上次的排序，再次点击时切换升降序
    private void setTab(TabLayout.Tab tab) {
        // Derives the next ORDERBY from the tab's position and its tag. If the tag equals the bare
        // field name, the "desc" form is chosen; otherwise the bare name is chosen. With the
        // seeded tags, the first tap on 按业绩 (tag "amount desc") gives "amount" and a second tap
        // gives "amount desc". The first tap on 按编号 (tag "userno") gives "userno desc", then
        // "userno". Every tab is created with a tag, so getTag is not null here.
        try {
            if (!isReady) {
                return;
            }
            if (tab.getPosition() == 0) {
                if (tab.getTag().toString().equals("amount")) {
                    ORDERBY = "amount desc";
                } else {
                    ORDERBY = "amount";
                }
            } else if (tab.getPosition() == 1) {
                if (tab.getTag().toString().equals("userno")) {
                    ORDERBY = "userno desc";
                } else {
                    ORDERBY = "userno";
                }
            } else if (tab.getPosition() == 2) {
                if (tab.getTag().toString().equals("regionname")) {
                    ORDERBY = "regionname desc";
                } else {
                    ORDERBY = "regionname";
                }
            }
            // Stores the chosen ordering back on the tab so the next tap toggles from it.
            tab.setTag(ORDERBY);

            // Only the list is reloaded, not the counts; the handler ends any refresh indicator
            // afterwards.
            loadSeller();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        // The dialog stays up across both requests and is hidden in loadSeller's callback, not in
        // this method.
        showProgressDialog("正在加载..");

        Map<String, Object> params = new HashMap<String, Object>();
        new NetWorkService(thisActivity).ajax("https://shop.example/App/GetOrdersCount", params,
                new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String json, AjaxStatus status) {
                        // Counts are filled in only for HTTP 200 with code "0". Otherwise the
                        // previous values stay on screen and any parse error is only logged.
                        if (status.getCode() == 200) {
                            try {
                                JSONObject jo = JSON.parseObject(json);
                                if ("0".equals(JSONHelper.getString(jo, "code"))) {
                                    int seller = JSONHelper.getInt(jo, "seller");
                                    // The ring shows seller2, while the number text shows seller.
                                    roundProgressBar101.setProgress(JSONHelper.getInt(jo, "seller2"));
                                    aQuery.find(R.id.txtParener).text("" + seller);
                                    int seller_year = JSONHelper.getInt(jo, "seller_year");
                                    String text1 = "";
                                    // The sign picks the wording and the magnitude is printed. For
                                    // example, seller_year -3 gives "本年减少: 3 人" and 5 gives "本年增加:
                                    // 5 人"; zero counts as an increase of 0.
                                    if (seller_year < 0) {
                                        text1 = "本年减少: " + Math.abs(seller_year) + " 人";
                                    } else {
                                        text1 = "本年增加: " + Math.abs(seller_year) + " 人";
                                    }

                                    // The month figure is appended after a full-width comma using
                                    // the same sign rule.
                                    int seller_month = JSONHelper.getInt(jo, "seller_month");
                                    if (seller_month < 0) {
                                        text1 = text1 + "，本月减少: " + Math.abs(seller_month) + " 人";
                                    } else {
                                        text1 = text1 + "，本月增加: " + Math.abs(seller_month) + " 人";
                                    }
                                    aQuery.find(R.id.textParnerYear).text(text1);
                                    // Both averages are read as ints and wrapped in red font tags,
                                    // so Html.fromHtml renders only the numbers in red.
                                    aQuery.find(R.id.txtOrdersCount).text(Html.fromHtml("人均业绩<font color='#EC0004'>" + JSONHelper.getInt(jo, "seller_avg_ordermoney") + "</font>元，人均订单<font color='#EC0004'>" + JSONHelper.getInt(jo, "seller_avg_ordercount") + "</font>单"));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Called outside the status check so the list still loads, and the dialog
                        // is still dismissed, when the counts request fails.
                        loadSeller();
                    }
                });
    }

    private void loadSeller() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orderby", ORDERBY);
        new NetWorkService(thisActivity).ajax("https://shop.example/App/GetSeller", params,
                new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String json, AjaxStatus status) {
                        // Closes the dialog opened by loadData; loadSeller itself never opens one.
                        hideProgressDialog();
                        // Starts as true and is cleared only by a parsed body with code "0". HTTP
                        // errors, parse exceptions and non-zero codes therefore all end up as the
                        // -1 message.
                        boolean isException = true;
                        if (status.getCode() == 200) {
                            try {
                                JSONObject jo = JSON.parseObject(json);
                                if ("0".equals(JSONHelper.getString(jo, "code"))) {

                                    ProductService productService = new ProductService();
                                    currentData = productService.getSellerList(jo);
                                    // The result goes through mHandler instead of building views
                                    // here. The handler also marks the screen ready and ends the
                                    // pull-to-refresh animation.
                                    Message msg = new Message();
                                    msg.what = 0;
                                    mHandler.sendMessage(msg);
                                    isException = false;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (isException) {
                            Message msg = new Message();
                            msg.what = -1;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
    }

    private void createViews2(final List<ProductsEntity> dataList) {
        // Rebuilds the whole list. Old rows are removed first, so repeated loads never duplicate
        // entries, and an empty list leaves the container empty.
        layoutPartner.removeAllViews();
        for (final ProductsEntity product : dataList) {
            View view = LayoutInflater.from(thisActivity).inflate(R.layout.activity_seller_list, null);
            final DragView dragView = (DragView) view.findViewById(R.id.dragView);
            AQuery aQuery2 = new AQuery(view);
            String name = product.getMenuname();
            // A menucode of "1" marks an active dealer. Any other value, including null, adds the
            // frozen suffix to the name and offers the unfreeze action below.
            if (!"1".equals(product.getMenucode())) {
                name += "(已冻结)";
            }
            aQuery2.find(R.id.textName).text(name);
            aQuery2.find(R.id.textNick).text(product.getBarcode());
            aQuery2.find(R.id.textTotal).text("￥" + WYUtils.numberFormat(product.getTotal()));
            String typename = product.getTypename();
            aQuery2.find(R.id.textCity).text(typename);
            if ("1".equals(product.getMenucode())) {
                aQuery2.find(R.id.textFrozen).text("冻结");
            } else {
                aQuery2.find(R.id.textFrozen).text("解冻");
            }

            aQuery2.find(R.id.textFrozen).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = ((TextView) v);
                    // The action is chosen from the button's current label, not from the entity.
                    // Both branches call updateMemberStatus only after the user confirms: freezing
                    // sends status 0 and unfreezing sends status 1.
                    if (tv.getText().toString().equals("冻结")) {
                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(thisActivity)
                                .setTitle("询问")
                                .setMessage("确认冻结该用户？")
                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                })
                                .addAction("确定", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                        updateMemberStatus(product.getItemno(), 0);
                                    }
                                });
                        builder.show();
                    } else {
                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(thisActivity)
                                .setTitle("询问")
                                .setMessage("确认解冻该用户？")
                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                })
                                .addAction("确定", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                        updateMemberStatus(product.getItemno(), 1);
                                    }
                                });
                        builder.show();
                    }
                }
            });

            aQuery2.find(R.id.layout).backgroundColorId(R.color.colorWhite);
            aQuery2.find(R.id.layout).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on an open swipe row only closes it. A tap on a closed row opens the
                    // detail screen, passing the dealer's itemno as the "userid" extra that
                    // ManagerSellerDetailActivity reads.
                    if (dragView.isOpen()) {
                        dragView.closeAnim();
                    } else {
                        Intent intent = new Intent(thisActivity, ManagerSellerDetailActivity.class);
                        intent.putExtra("userid", product.getItemno());
                        startActivity(intent);
                    }
                }
            });

            layoutPartner.addView(view);
        }
    }

    private void updateMemberStatus(String userid, int status) {
        // Sends userid and the target status. Inside the callback the name status refers to the
        // AjaxStatus, which shadows the int parameter.
        showProgressDialog("正在处理...");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", userid);
        params.put("status", status);
        new NetWorkService(thisActivity).ajax("https://shop.example/App/UpdateMemberStatus", params,
                new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String json, AjaxStatus status) {
                        hideProgressDialog();
                        boolean isError = true;
                        if (status.getCode() == 200) {
                            try {
                                JSONObject jo = JSON.parseObject(json);
                                // Cleared as soon as the body parses, so a non-zero code shows the
                                // server's "text" instead of the generic failure toast. Only HTTP
                                // errors and parse failures reach the generic toast.
                                isError = false;
                                if ("0".equals(JSONHelper.getString(jo, "code"))) {
                                    WYUtils.showToast(thisActivity, "操作成功");

                                    // On success only the list is reloaded, so the row label and
                                    // name suffix reflect the new status; the summary counts are
                                    // not refetched.
                                    loadSeller();
                                } else {
                                    WYUtils.showToast(thisActivity, JSONHelper.getString(jo, "text"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (isError) {
                            WYUtils.showToast(thisActivity, "处理失败...");
                        }
                    }
                });
    }

    /**
     * Created as a field of the activity on the main thread, so handleMessage runs there and can
     * safely touch views for results posted from network callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success and failure alike enable tab sorting and stop the refresh indicator.
            isReady = true;

            listView.onRefreshComplete();
            switch (msg.what) {
                case 0:
                    createViews2(currentData);
                    break;
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
