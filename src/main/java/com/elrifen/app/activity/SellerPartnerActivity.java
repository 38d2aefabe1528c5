/*
 * Shows a partner-management screen with summary counts, a collapsible list of partners awaiting
 * audit and a sortable list of approved partners, and lets the user freeze, unfreeze, annotate or
 * assign a salesperson to each one. onCreate wires the tabs and pull-to-refresh, then starts
 * loadSeller and loadData. loadData fires the statistics and pending-list requests side by side,
 * and the pending-list callback chains into loadPartners. Partner results travel to the UI through
 * the currentData field and a message to mHandler, which builds the rows in createViews2. The
 * isLoading and isReady flags gate tab sorting, so a sort change only issues a request once a
 * first partner load has finished and none is in flight. Each successful member action calls
 * loadData again to rebuild the whole screen.
 */
package com.elrifen.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.DragView;
import com.elrifen.app.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SellerPartnerActivity extends BaseActivity {

    private TabLayout indicator2;
    private PullToRefreshScrollView listView;
    private RoundProgressBar roundProgressBar101;
    private LinearLayout layoutPartner0;
    private LinearLayout layoutPartner;

    /**
     * Page number sent to the partner query. Failures decrement it and loadPartners clamps it back
     * to 1, so after a failed refresh (1 → 0) the next request still asks for page 1.
     */
    private int pageIndex = 1;
    /**
     * Large enough that the approved list is requested as a single page.
     */
    private int pageSize = 10000;
    /**
     * Filled from each successful partner response by NewsService.getPageCount with pageSize.
     */
    private int pageCount = 0;

    /**
     * Sort clause sent as orderby. It is sent empty until setTab stores a column name, optionally
     * followed by desc.
     */
    private String ORDERBY = "";

    /**
     * Becomes true after the first partner response, whether it succeeded or not; until then
     * setTab ignores taps.
     */
    private boolean isReady = false;
    /**
     * Set while a partner request is pending. loadPartners returns at once while it is set, so
     * refreshes, sort taps and post-action reloads that overlap are dropped, not queued.
     */
    private boolean isLoading = false;

    /**
     * Last partner list parsed in the loadPartners callback, handed to createViews2 through the
     * handler's what == 0 message.
     */
    private List<ProductsEntity> currentData = new ArrayList<ProductsEntity>();
    /**
     * Salespeople loaded by loadSeller. It stays empty until that request succeeds, and while it
     * is empty showMenuDialog shows nothing.
     */
    private List<ProductsEntity> listSeller = new ArrayList<ProductsEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_partner);
        // Cleared here so a flag left set before this screen opened does not make onResume start a
        // second load right after the one started at the end of onCreate.
        Constants.REFRESH_PARTNER = false;
        indicator2 = (TabLayout) findViewById(R.id.indicator2);
        indicator2.setTabMode(TabLayout.MODE_FIXED);
        listView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        // Pull from the top only; the refresh listener below reloads everything.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // 状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        // Managers get the manager colour on both the status bar strip and the top bar.
        if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the title scrolls the list back to the top.
                listView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
            }
        });

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        aQuery.find(R.id.buttonCollege).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Toggles the pending-audit section. The button text names the next action, so
                    // it reads 展开 while the section is hidden and 收起 while it is shown.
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
        layoutPartner0 = (LinearLayout) findViewById(R.id.layoutPartner0);
        layoutPartner = (LinearLayout) findViewById(R.id.layoutPartner);

        // Each tag seeds the order that setTab toggles. The first tab starts as createtime desc
        // and the others as the bare column name, so the first accepted tap on the time tab sorts
        // ascending, while the first tap on any other tab sorts descending.
        indicator2.addTab(indicator2.newTab().setText("按时间").setTag("createtime desc"));
        indicator2.addTab(indicator2.newTab().setText("按金额").setTag("amount"));
        indicator2.addTab(indicator2.newTab().setText("按合同期").setTag("enddate"));
        indicator2.addTab(indicator2.newTab().setText("按城市").setTag("regionname"));
        // Selecting and reselecting both route to setTab, so switching to a tab also flips its
        // stored order.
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
                // Blanks the library's last-updated label, restarts at page 1 and reloads
                // statistics, pending list and partners. The spinner stops when mHandler handles
                // the partner result or a failure message.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                pageIndex = 1;
                loadData();
            }
        });


        // The seller list is fetched once per screen creation; loadData does not refresh it.
        loadSeller();


        loadData();
    }

    private void setTab(TabLayout.Tab tab) {
        try {
            // Ignores taps before the first partner load, including the automatic selection made
            // while the tabs are added, and taps while a partner request is pending.
            if (!isReady || isLoading) {
                return;
            }
            // Tag-driven toggle: if the tag holds the bare column name the order becomes
            // descending, otherwise ascending. Example for the amount tab: tag amount gives amount
            // desc; the next tap sees amount desc and gives amount; the tap after that gives
            // amount desc again.
            if (tab.getPosition() == 0) {
                if (tab.getTag().toString().equals("createtime")) {
                    ORDERBY = "createtime desc";
                } else {
                    ORDERBY = "createtime";
                }
            } else if (tab.getPosition() == 1) {
                if (tab.getTag().toString().equals("amount")) {
                    ORDERBY = "amount desc";
                } else {
                    ORDERBY = "amount";
                }
            } else if (tab.getPosition() == 2) {
                if (tab.getTag().toString().equals("enddate")) {
                    ORDERBY = "enddate desc";
                } else {
                    ORDERBY = "enddate";
                }
            } else if (tab.getPosition() == 3) {
                if (tab.getTag().toString().equals("regionname")) {
                    ORDERBY = "regionname desc";
                } else {
                    ORDERBY = "regionname";
                }
            }
            // Saves the chosen order so the next tap on this tab reverses it.
            tab.setTag(ORDERBY);
            // Restarts at page 1 so createViews2 replaces the existing rows instead of appending
            // the re-sorted rows after them.
            pageIndex = 1;

            // Only the approved list is re-queried; statistics and the pending list keep their
            // current content.
            loadPartners();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reloads the statistics and the pending list in parallel, then the approved list once the
     * pending request answers. The progress dialog shown here is hidden by the pending-list
     * callback and again by the partner callback. The statistics callback never touches it, so
     * that request may still be running after the dialog closes.
     */
    private void loadData() {
        showProgressDialog("正在加载..");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Statistics request with no parameters. On any failure the summary views keep their
        // previous text and no message is shown.
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/GetOrdersCount", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                if (status.getCode() == 200) {
                    try {
                        JSONObject jSObject = JSON.parseObject(result);
                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                            int count = JSONHelper.getInt(jSObject, "parner");
                            // parner drives the count text and parner2 the ring, while the yearly
                            // and monthly changes each pick their wording by sign.
                            roundProgressBar101.setProgress(JSONHelper.getInt(jSObject, "parner2"));
                            aQuery.find(R.id.txtParener).text("" + count);

                            int yearChange = JSONHelper.getInt(jSObject, "parner_year");
                            // Example: parner_year = -3 gives 本年减少: 3 人, and 5 gives 本年增加: 5 人.
                            // Zero is shown as an increase.
                            if (yearChange < 0) {
                                aQuery.find(R.id.textParnerYear).text("本年减少: " + Math.abs(yearChange) + " 人");
                            } else {
                                aQuery.find(R.id.textParnerYear).text("本年增加: " + Math.abs(yearChange) + " 人");
                            }

                            int monthChange = JSONHelper.getInt(jSObject, "parner_month");
                            if (monthChange < 0) {
                                aQuery.find(R.id.textParnerMonth).text("本月减少: " + Math.abs(monthChange) + " 人");
                            } else {
                                aQuery.find(R.id.textParnerMonth).text("本月增加: " + Math.abs(monthChange) + " 人");
                            }

                            // Html.fromHtml renders the order count and the average per order in
                            // red inside the sentence.
                            aQuery.find(R.id.txtOrdersCount).text(Html.fromHtml("订单累计<font color='#EC0004'>" + JSONHelper.getInt(jSObject, "orderscount")
                                    + "</font>单,平均每单<font color='#EC0004'>" + JSONHelper.getInt(jSObject, "orderstotal2") + "</font>元"));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Pending partners: status 0, the first 100 entries only, with no sort clause.
        Map<String, Object> params2 = new HashMap<String, Object>();
        params2.put("pageindex", 1);
        params2.put("pagesize", 100);
        params2.put("status", 0);
        params2.put("action", "query");
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/ApplyAuditInfo", params2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                // The dialog is hidden here because this is the request that loadData chains from.
                hideProgressDialog();
                boolean failed = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jSObject = JSON.parseObject(result);
                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                            final List<ProductsEntity> list = new ProductService().getAuditList(jSObject);
                            createViews(list);
                            failed = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A non-200 status, a non-zero code or a parse error all end up here. The pending
                // rows stay as they were, and the handler shows a failure toast and ends the
                // pull-to-refresh.
                if (failed) {
                    // The clamp in loadPartners, which runs next, undoes this decrement.
                    pageIndex--;
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }

                // Runs whether or not the pending list loaded, so the approved list is requested
                // after this callback unless a partner request is already pending.
                loadPartners();
            }
        });


    }


    /**
     * Queries approved partners (status 2) with the current page and sort. The isLoading guard
     * turns extra calls into no-ops while one is outstanding.
     */
    private void loadPartners() {
        if (isLoading) {
            return;
        } else {
            isLoading = true;
        }
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        Map<String, Object> params2 = new HashMap<String, Object>();
        params2.put("pageindex", pageIndex);
        params2.put("pagesize", pageSize);
        params2.put("status", 2);
        params2.put("orderby", ORDERBY);
        params2.put("action", "query");
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/ApplyAuditInfo", params2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                // The flags are reset before parsing, so a failed or malformed response still lets
                // later calls to loadPartners and setTab run.
                hideProgressDialog();
                isLoading = false;
                isReady = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jSObject = JSON.parseObject(result);
                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                            // The header shows the server's total field as text, not the number of
                            // parsed rows.
                            aQuery.find(R.id.textYearMonth).text("星伙伴列表(" + JSONHelper.getString(jSObject, "total") + ")");
                            pageCount = NewsService.getPageCount(jSObject, pageSize);
                            currentData = new ProductService().getAuditList(jSObject);
                            // Rows are built by mHandler rather than here; currentData carries the
                            // list across.
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                            // Returning skips the shared failure path below.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any failure leaves the current rows in place.
                pageIndex--;
                Message message = new Message();
                message.what = -1;
                mHandler.sendMessage(message);
            }
        });


    }

    /**
     * Rebuilds the pending-audit section from scratch. Rows use a gray background, open
     * SellerPartnerAuditActivity and hide the salesperson button.
     */
    private void createViews(final List<ProductsEntity> list) {

        layoutPartner0.removeAllViews();
        aQuery.find(R.id.txtPartnerCount).text("未审核的星伙伴(" + list.size() + ")");
        for (final ProductsEntity item : list) {
            View root = LayoutInflater.from(thisActivity).inflate(R.layout.activity_seller_partner_list, null);
            final DragView dragView = (DragView) root.findViewById(R.id.dragView);
            AQuery query = new AQuery(root);

            // Name line: the title, followed by the type in brackets when the type is not empty.
            String item_str = item.getTitle();
            if (!TextUtils.isEmpty(item.getType())) {
                item_str += "(" + item.getType() + ")";
            }
            query.find(R.id.textName).text(item_str);
            query.find(R.id.textNick).text(item.getLabelname2());


            // Status line: typename, then 已冻结 unless menucode is "1", then the salesperson name
            // when present.
            String item_str2 = item.getTypename();
            if (!"1".equals(item.getMenucode())) {
                item_str2 += "(已冻结)";
            }
            if (!TextUtils.isEmpty(item.getLabelfiles2())) {
                item_str2 += "，业务员: " + item.getLabelfiles2();
            }
            query.find(R.id.textCity).text(item_str2);
            // menucode "1" marks an active member, so the button offers freezing. Any other value,
            // including null, offers unfreezing.
            if ("1".equals(item.getMenucode())) {
                query.find(R.id.textFrozen).text("冻结");
            } else {
                query.find(R.id.textFrozen).text("解冻");
            }
            query.find(R.id.textFrozen).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is picked from the button's own label rather than from the item.
                    // Confirming sends status 0 to freeze or 1 to unfreeze through
                    // updateMemberStatus.
                    if (((TextView) v).getText().toString().equals("冻结")) {
                        new QMUIDialog.MessageDialogBuilder(thisActivity)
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
                                        updateMemberStatus(item.getItemno(), 0);
                                    }
                                })
                                .show();
                    } else {
                        new QMUIDialog.MessageDialogBuilder(thisActivity)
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
                                        updateMemberStatus(item.getItemno(), 1);
                                    }
                                })
                                .show();
                    }
                }
            });

            query.find(R.id.textMemo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The memo button edits the member's nickname through showEditTextDialog,
                    // keyed by itemno rather than id.
                    showEditTextDialog(item.getItemno());
                }
            });


            query.find(R.id.layout).backgroundColorId(R.color.colorGray);
            query.find(R.id.layout).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap first closes an open swipe menu. Only a tap on a closed row navigates,
                    // passing the item's id.
                    if (dragView.isOpen()) {
                        dragView.closeAnim();
                    } else {
                        Intent intent = new Intent(thisActivity, SellerPartnerAuditActivity.class);
                        intent.putExtra("id", item.getId());
                        startActivity(intent);
                    }
                }
            });

            ImageView imageView = (ImageView) root.findViewById(R.id.ItemImage);
            final String src = item.getImgurl();
            // An empty or null URL falls back directly to the default photo.
            if (!TextUtils.isEmpty(src)) {
                new FileHelper().loadImage(thisActivity, imageView, src, R.drawable.bg_photo_default);
            } else {
                imageView.setImageResource(R.drawable.bg_photo_default);
            }

            // Hidden for pending rows; its listener only shows a placeholder toast.
            query.find(R.id.textSeller).gone();
            query.find(R.id.textSeller).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WYUtils.showToast(thisActivity, "敬请期待");
                }
            });


            layoutPartner0.addView(root);
        }

    }

    /**
     * Built with the no-argument constructor, so messages are handled on the looper of the thread
     * that creates the activity. Every message first ends the pull-to-refresh animation, whether
     * the load succeeded or not.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            listView.onRefreshComplete();
            // -1 reports a failed load; 0 renders the approved list held in currentData.
            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                case 0:
                    createViews2(currentData);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Renders the approved partners. Unlike createViews, it shows the amount, uses white rows,
     * opens ManagerPartnerAuditActivity and lets managers assign a salesperson.
     */
    private void createViews2(final List<ProductsEntity> list) {
        // Replaces the rows on page 1 and appends on later pages. This class only ever sets
        // pageIndex to 1, decrements it, or clamps it back to 1.
        if (pageIndex == 1) {
            layoutPartner.removeAllViews();
        }
        for (final ProductsEntity item : list) {
            View root = LayoutInflater.from(thisActivity).inflate(R.layout.activity_seller_partner_list, null);
            final DragView dragView = (DragView) root.findViewById(R.id.dragView);
            AQuery query = new AQuery(root);

            String item_str = item.getTitle();
            if (!TextUtils.isEmpty(item.getType())) {
                item_str += "(" + item.getType() + ")";
            }
            query.find(R.id.textName).text(item_str);
            query.find(R.id.textNick).text(item.getLabelname2());

            // The amount is written only when it is non-empty and not "0"; otherwise the inflated
            // layout's own text stays.
            if (!TextUtils.isEmpty(item.getTotal()) && !"0".equals(item.getTotal())) {
                query.find(R.id.textTotal).text("￥" + item.getTotal());
            }

            String item_str2 = item.getTypename();
            if (!"1".equals(item.getMenucode())) {
                item_str2 += "(已冻结)";
            }
            if (!TextUtils.isEmpty(item.getLabelfiles2())) {
                item_str2 += "，业务员: " + item.getLabelfiles2();
            }
            query.find(R.id.textCity).text(item_str2);
            if ("1".equals(item.getMenucode())) {
                query.find(R.id.textFrozen).text("冻结");
            } else {
                query.find(R.id.textFrozen).text("解冻");
            }
            query.find(R.id.textFrozen).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((TextView) v).getText().toString().equals("冻结")) {
                        new QMUIDialog.MessageDialogBuilder(thisActivity)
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
                                        updateMemberStatus(item.getItemno(), 0);
                                    }
                                })
                                .show();
                    } else {
                        new QMUIDialog.MessageDialogBuilder(thisActivity)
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
                                        updateMemberStatus(item.getItemno(), 1);
                                    }
                                })
                                .show();
                    }
                }
            });

            query.find(R.id.textMemo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditTextDialog(item.getItemno());
                }
            });


            // Salesperson assignment is offered to managers only.
            if (UserSessionInfo.getInstance().isManager()) {
                query.find(R.id.textSeller).visible();
            } else {
                query.find(R.id.textSeller).gone();
            }
            query.find(R.id.textSeller).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the seller picker for this member's itemno.
                    showMenuDialog(item.getItemno());
                }
            });


            query.find(R.id.layout).backgroundColorId(R.color.colorWhite);
            query.find(R.id.layout).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dragView.isOpen()) {
                        dragView.closeAnim();
                    } else {
                        Intent intent = new Intent(thisActivity, ManagerPartnerAuditActivity.class);
                        intent.putExtra("id", item.getId());
                        startActivity(intent);
                    }
                }
            });

            ImageView imageView = (ImageView) root.findViewById(R.id.ItemImage);
            final String src = item.getImgurl();
            if (!TextUtils.isEmpty(src)) {
                new FileHelper().loadImage(thisActivity, imageView, src, R.drawable.bg_photo_default);
            } else {
                imageView.setImageResource(R.drawable.bg_photo_default);
            }


            layoutPartner.addView(root);
        }

    }

    /**
     * Posts the new status for one user (callers pass 0 to freeze and 1 to unfreeze). On code 0 it
     * reloads the whole screen through loadData.
     */
    private void updateMemberStatus(String id, final int status) {
        showProgressDialog("正在处理...");
        Map<String, Object> params2 = new HashMap<String, Object>();
        params2.put("userid", id);
        params2.put("status", status);
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/UpdateMemberStatus", params2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                hideProgressDialog();
                if (status.getCode() == 200) {
                    try {
                        JSONObject jSObject = JSON.parseObject(result);
                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                            WYUtils.showToast(thisActivity, "操作成功");
                            loadData();
                        } else {
                            // A rejected request shows the server's text field. An HTTP error only
                            // hides the dialog.
                            WYUtils.showToast(thisActivity, JSONHelper.getString(jSObject, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }


    /**
     * Asks for a note and saves it as the member's nickname.
     */
    private void showEditTextDialog(final String userid) {
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(thisActivity);
        builder.setTitle("添加备注")
                .setPlaceholder("备注")
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // The keyboard is hidden before dismissing so it does not stay up after
                        // the dialog closes.
                        hideSoftKeyBoard(builder.getEditText());
                        dialog.dismiss();
                    }
                })
                .addAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        hideSoftKeyBoard(builder.getEditText());
                        dialog.dismiss();
                        CharSequence text = builder.getEditText().getText();
                        showProgressDialog("正在处理...");
                        Map<String, Object> params2 = new HashMap<String, Object>();
                        params2.put("userid", userid);
                        // The trimmed text is sent even when it is empty, so confirming a blank
                        // field submits an empty nickname.
                        params2.put("nickname", text.toString().trim());
                        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/UpdateMemberNickname", params2, new NetWorkService.Callback() {
                            @Override
                            public void callback(String url, String result, AjaxStatus status) {
                                hideProgressDialog();
                                if (status.getCode() == 200) {
                                    try {
                                        JSONObject jSObject = JSON.parseObject(result);
                                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                                            WYUtils.showToast(thisActivity, "操作成功");
                                            loadData();
                                        } else {
                                            WYUtils.showToast(thisActivity, JSONHelper.getString(jSObject, "text"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });

                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set it triggers a single reload
        // on the next resume.
        if (Constants.REFRESH_PARTNER) {
            Constants.REFRESH_PARTNER = false;
            loadData();
        }
    }


    /**
     * Labels for the seller picker, rebuilt on each showMenuDialog call in listSeller order, so a
     * picked index maps to the same seller.
     */
    private String[] listSellerStr;

    /**
     * Loads salespeople sorted by username. A failure leaves listSeller as it was.
     */
    private void loadSeller() {
        Map<String, Object> params2 = new HashMap<String, Object>();
        params2.put("orderby", "username");
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/GetSeller", params2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                if (status.getCode() == 200) {
                    try {
                        JSONObject jSObject = JSON.parseObject(result);
                        if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                            listSeller = new ProductService().getSellerList(jSObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void showMenuDialog(final String userid) {
        // Does nothing while listSeller is empty, for example before loadSeller has answered.
        if (listSeller.size() > 0) {
            listSellerStr = new String[listSeller.size()];
            int i = 0;
            for (ProductsEntity item : listSeller) {
                // Label format is menuname(itemno).
                listSellerStr[i] = item.getMenuname() + "(" + item.getItemno() + ")";
                i++;
            }
            new QMUIDialog.MenuDialogBuilder(thisActivity)
                    .addItems(listSellerStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which indexes listSeller directly because the labels were built in
                            // its order.
                            String manager = listSeller.get(which).getItemno();
                            Map<String, Object> params2 = new HashMap<String, Object>();
                            params2.put("manager", manager);
                            params2.put("userid", userid);
                            // Assigns the chosen seller as manager of userid. No progress dialog
                            // is shown, and a non-200 response gives no feedback.
                            new NetWorkService(thisActivity).ajax("https://app.shop.example/App/AddPartner", params2, new NetWorkService.Callback() {
                                @Override
                                public void callback(String url, String result, AjaxStatus status) {
                                    if (status.getCode() == 200) {
                                        try {
                                            JSONObject jSObject = JSON.parseObject(result);
                                            if ("0".equals(JSONHelper.getString(jSObject, "code"))) {
                                                WYUtils.showToast(thisActivity, "操作成功");
                                                loadData();
                                            } else {
                                                WYUtils.showToast(thisActivity, JSONHelper.getString(jSObject, "text"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    }

}
