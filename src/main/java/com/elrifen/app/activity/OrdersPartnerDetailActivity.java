/*
 * Shows the detail of one order for a partner, fetched by the order id passed in the "ordersid"
 * intent extra. onCreate wires the fixed controls and calls loadData. loadData posts the id to
 * GetOrdersById, keeps the raw "orders", "manager" and "suborders" JSON strings in fields, builds
 * the product rows at once, and then sends message 0 to mHandler. mHandler parses those strings to
 * fill the status banner, the summary text, the cancel button, the partner list and the sub-order
 * cards. A successful cancel sets the static Constants.REFRESH_PAGE flag, and onResume reloads
 * whenever that flag is true.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last server response as raw JSON strings in fields, so mHandler can render them again
 * after each loadData without refetching.
 */
public class OrdersPartnerDetailActivity extends BaseActivity {
    /**
     * Container for the product rows, refilled by createView.
     */
    private LinearLayout LLayout = null;
    /**
     * Container for the partner rows, refilled by createView2 from the "manager" array.
     */
    private LinearLayout LLayout2 = null;
    /**
     * Container for the sub-order status cards inflated in mHandler. When it ends up non-empty,
     * the order's own status banner is hidden.
     */
    private LinearLayout LLayoutStatus = null;


    /**
     * Rounded-corner transformation with an 8dp radius, built in onCreate. It is shared by product
     * images and partner header images, so it must exist before loadData's callback runs.
     */
    private Transformation mTransformation;

    /**
     * Order id read from the launching intent. It is sent to every request and passed on to the
     * status screen.
     */
    private String ORDERSID = "";

    /**
     * Product list parsed from the last response by ProductService and handed straight to
     * createView.
     */
    List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();

    /**
     * Raw "orders" JSON object string from the last response. While it is empty, the banner,
     * totals and cancel button are not touched.
     */
    private String ORDERS = "";

    /**
     * Raw "manager" JSON array string, one entry per partner handling the order.
     */
    private String MANAGER = "";

    /**
     * Raw "suborders" JSON array string. Each entry with a non-empty id becomes a clickable status
     * card.
     */
    private String SUBORDERS = "";


    /**
     * Renders on the main thread once loadData has stored the response. Message 0 draws the order
     * from the string fields, and -1 shows a load-failure toast. The whole of message 0 runs in
     * one try block, so a parse error part-way through leaves the sections drawn so far and skips
     * the rest.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Hidden first on every render, so a reload after the status has changed never
                    // leaves the cancel bar showing. Only status 0 makes it visible again below.
                    aQuery.find(R.id.layoutBottom).gone();
                    //初始化界面数据
                    try {
                        if (!TextUtils.isEmpty(ORDERS)) {
                            JSONObject jsonOrders = JSON.parseObject(ORDERS);
                            String mOrderStatusName = JSONHelper.getString(jsonOrders, "statusname");
                            int mOrderStatus = JSONHelper.getInt(jsonOrders, "status");
                            int mOrderFlag = JSONHelper.getInt(jsonOrders, "flag");

                            // Status 0 overrides the server's status name with a fixed label. Only
                            // this status gets the cancel button further down.
                            if (mOrderStatus == 0) {
                                mOrderStatusName = "已提交";
                            }
                            // The currency sign is the default. A flag of 1 switches the total to
                            // the points label, the same rule createView applies to each product.
                            String mOrderFlagName = "￥";
                            if (mOrderFlag == 1) {
                                mOrderFlagName = "积分";
                            }
                            aQuery.find(R.id.txtStatus).text("订单" + mOrderStatusName);
                            aQuery.find(R.id.txtTotal).text(mOrderFlagName + WYUtils.numberFormat(JSONHelper.getString(jsonOrders, "total")));
                            aQuery.find(R.id.txtQuantity).text("共" + JSONHelper.getInt(jsonOrders, "quantity") + "件商品");

                            String mOrderInfo = "下单人：" + JSONHelper.getString(jsonOrders, "name") + "\n下单时间：" + JSONHelper.getString(jsonOrders, "createtime")
                                    + "\n销售单号：" + JSONHelper.getString(jsonOrders, "ordersno");
                            // A dealtime starting with "0001" is treated as not yet set, so the
                            // dealt-time line is left out of the summary.
                            if (!JSONHelper.getString(jsonOrders, "dealtime").startsWith("0001")) {
                                mOrderInfo = mOrderInfo + "\n受理时间：" + JSONHelper.getString(jsonOrders, "dealtime");
                            }
                            aQuery.find(R.id.txtOrders).text(mOrderInfo);
                            if (mOrderStatus == 0) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status0);
                                aQuery.find(R.id.layoutBottom).visible();
                                aQuery.find(R.id.buttonDeal).text("取消订单");
                                // A click only opens a confirm dialog. The cancel request is sent
                                // only from its confirm action, and the other action just
                                // dismisses it.
                                aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(thisActivity);
                                        builder.setTitle("温馨提示").setMessage("您的订单已提单至总部，请与专属业务员联系后再取消哦~")
                                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .addAction("确定", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialogConfirm, int index) {
                                                        dialogConfirm.dismiss();
                                                        //点击确定
                                                        showProgressDialog("正在处理...");
                                                        Map<String, Object> params = new HashMap<String, Object>();
                                                        params.put("ordersid", ORDERSID);
                                                        // Sent with the order id to CancelOrders. The reply
                                                        // is read from its "code" field, where "0" means
                                                        // success.
                                                        params.put("status", 0);
                                                        NetWorkService service = new NetWorkService(thisActivity);
                                                        service.ajax("https://api.example/App/CancelOrders", params, new NetWorkService.Callback() {
                                                            @Override
                                                            public void callback(String url, String result, AjaxStatus status) {
                                                                hideProgressDialog();
                                                                // A non-200 reply only hides the progress dialog;
                                                                // the user sees no message.
                                                                if (status.getCode() == 200) {
                                                                    try {
                                                                        JSONObject json = JSON.parseObject(result);
                                                                        String code = JSONHelper.getString(json, "code");
                                                                        if ("0".equals(code)) {
                                                                            WYUtils.showToast(thisActivity, "取消成功");
                                                                            // Sets the shared refresh flag before finishing, so
                                                                            // a screen that checks Constants.REFRESH_PAGE on
                                                                            // resume, as onResume here does, will reload.
                                                                            Constants.REFRESH_PAGE = true;
                                                                            finish();
                                                                        } else {
                                                                            // Any non-zero code shows the server's "text" field
                                                                            // and keeps the screen open.
                                                                            WYUtils.showToast(thisActivity, JSONHelper.getString(json, "text"));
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
                                });

                            } else if (mOrderStatus == 1) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status1);
                            } else if (mOrderStatus == 2) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status2);
                            } else if (mOrderStatus == 4) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status4);
                            } else if (mOrderStatus == 8) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status8);
                            }
                            // The banner spans the screen width, and its height keeps a 720:192
                            // ratio. For example, a 1080-pixel-wide screen gives 1080 * 192 / 720
                            // = 288 pixels.
                            aQuery.find(R.id.layoutStatus).width(WYUtils.getScreenWidth(), false);
                            aQuery.find(R.id.layoutStatus).height(WYUtils.getScreenWidth() * 192 / 720, false);
                        }
                        if (!TextUtils.isEmpty(MANAGER)) {
                            JSONArray manager = JSONArray.parseArray(MANAGER);
                            List<MenuEntity> listData = new ArrayList<MenuEntity>();
                            for (int m = 0; m < manager.size(); m++) {
                                JSONObject partner = (JSONObject) manager.get(m);
                                String partnerId = JSONHelper.getString(partner, "id");
                                // Partner entries without an id are skipped, so they take no row
                                // and do not count toward the last-row check in createView2.
                                if (!TextUtils.isEmpty(partnerId)) {
                                    MenuEntity menuItem = new MenuEntity();
                                    menuItem.setId(partnerId);
                                    menuItem.setName(JSONHelper.getString(partner, "username"));
                                    menuItem.setImgurl(JSONHelper.getString(partner, "imgurl"));
                                    // The mobile number is stored in the entity's title.
                                    // createView2 dials it from there when the row is tapped.
                                    menuItem.setTitle(JSONHelper.getString(partner, "mobile"));
                                    menuItem.setType(JSONHelper.getString(partner, "typename"));
                                    listData.add(menuItem);
                                }
                            }
                            createView2(LLayout2, listData);
                        }
                        //SUBORDERS
                        int subOrdersCount = 0;
                        if (!TextUtils.isEmpty(SUBORDERS)) {
                            JSONArray subOrdersArray = JSONArray.parseArray(SUBORDERS);
                            // Cleared before adding cards, so a reload after returning from
                            // another screen does not duplicate them.
                            LLayoutStatus.removeAllViews();
                            for (int m = 0; m < subOrdersArray.size(); m++) {
                                JSONObject subOrderItem = (JSONObject) subOrdersArray.get(m);
                                String subOrderId = JSONHelper.getString(subOrderItem, "id");
                                if (!TextUtils.isEmpty(subOrderId)) {
                                    View view = LayoutInflater.from(thisActivity).inflate(R.layout.activity_orders_detail_status, null);
                                    AQuery aQueryStatus = new AQuery(view);
                                    //订单状态
                                    int subOrderStatus = JSONHelper.getInt(subOrderItem, "status");
                                    String subOrderStatusName = JSONHelper.getString(subOrderItem, "statusname");
                                    String subOrderInfo = "订单号：" + JSONHelper.getString(subOrderItem, "subno");
                                    //detail
                                    String subOrderDetail = "";
                                    // At most two item titles are shown per sub-order, and the
                                    // loop breaks once mm reaches this limit.
                                    int subOrderDetailTake = 2;
                                    int subOrderDetailCount = 0;
                                    JSONArray subOrderDetailArray = JSONArray.parseArray(JSONHelper.getString(subOrderItem, "detail"));
                                    for (int mm = 0; mm < subOrderDetailArray.size(); mm++) {
                                        JSONObject subOrderDetailItem = (JSONObject) subOrderDetailArray.get(mm);
                                        if (mm < subOrderDetailTake) {
                                            subOrderDetail = subOrderDetail + JSONHelper.getString(subOrderDetailItem, "title") + "、";
                                            subOrderDetailCount++;
                                        } else {
                                            break;
                                        }
                                    }
                                    // Removes the trailing separator and adds the sub-order's
                                    // total quantity. For example, titles A, B, C with quantity 5
                                    // give "A、B等5件". With no titles the text stays empty, but the
                                    // line break is still appended below.
                                    if (subOrderDetailCount > 0) {
                                        subOrderDetail = subOrderDetail.substring(0, subOrderDetail.length() - 1) + "等" + JSONHelper.getInt(subOrderItem, "quantity") + "件";
                                    }
                                    subOrderInfo += "<br/>" + subOrderDetail;
                                    aQueryStatus.find(R.id.txtStatus).text("订单" + subOrderStatusName);
                                    // The info string carries a <br/> tag, so it goes through
                                    // Html.fromHtml to render as two lines instead of showing the
                                    // tag.
                                    aQueryStatus.find(R.id.txtStatus2).text(Html.fromHtml(subOrderInfo));
                                    // Copied into a final local so the anonymous click listener
                                    // can capture this card's id. The loop variable changes on
                                    // every pass.
                                    final String id = subOrderId;
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(thisActivity, OrdersPartnerSubDetailActivity.class);
                                            intent.putExtra("ordersid", id);
                                            startActivity(intent);
                                        }
                                    });
                                    // Same status-to-background mapping as the order banner.
                                    // Statuses outside 0, 1, 2, 4 and 8 keep the layout's default
                                    // background.
                                    if (subOrderStatus == 0) {
                                        aQueryStatus.find(R.id.layoutStatus).background(R.drawable.icon_order_status0);
                                    } else if (subOrderStatus == 1) {
                                        aQueryStatus.find(R.id.layoutStatus).background(R.drawable.icon_order_status1);
                                    } else if (subOrderStatus == 2) {
                                        aQueryStatus.find(R.id.layoutStatus).background(R.drawable.icon_order_status2);
                                    } else if (subOrderStatus == 4) {
                                        aQueryStatus.find(R.id.layoutStatus).background(R.drawable.icon_order_status4);
                                    } else if (subOrderStatus == 8) {
                                        aQueryStatus.find(R.id.layoutStatus).background(R.drawable.icon_order_status8);
                                    }
                                    aQueryStatus.find(R.id.layoutStatus).width(WYUtils.getScreenWidth(), false);
                                    aQueryStatus.find(R.id.layoutStatus).height(WYUtils.getScreenWidth() * 192 / 720, false);
                                    LLayoutStatus.addView(view);
                                    subOrdersCount++;
                                }
                            }

                        }
                        // Sub-order cards replace the order's own banner. It is shown only when no
                        // card was added, including when SUBORDERS is empty.
                        if (subOrdersCount > 0) {
                            aQuery.find(R.id.layoutStatus).gone();
                        } else {
                            aQuery.find(R.id.layoutStatus).visible();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                // Sent by loadData on a non-200 reply or a parse exception. A non-zero server code
                // shows a dialog instead and never reaches here.
                case -1: {
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_detail);
        // Cleared before the first load. onResume runs right after onCreate, so a flag left true
        // from earlier would trigger a second loadData.
        Constants.REFRESH_PAGE = false;
        //沉侵状态栏
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Gives the banner its 720:192 height before data arrives. mHandler sets it again along
        // with the width.
        aQuery.find(R.id.layoutStatus).height(WYUtils.getScreenWidth() * 192 / 720, false);
        //rounded corners
        mTransformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();
        // Hidden until mHandler finds status 0, so the cancel bar never flashes while loading.
        aQuery.find(R.id.layoutBottom).gone();
        LLayout = (LinearLayout) findViewById(R.id.LLayout);
        LLayout2 = (LinearLayout) findViewById(R.id.LLayout2);
        LLayoutStatus = (LinearLayout) findViewById(R.id.LLayoutStatus);
        ORDERSID = getIntent().getStringExtra("ordersid");
        // Tapping the order banner opens the status screen for the same order id.
        aQuery.find(R.id.layoutStatus).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, OrdersPartnerStatusActivity.class);
                intent.putExtra("ordersid", ORDERSID);
                startActivity(intent);
            }
        });
        loadData();
    }

    /**
     * Fetches the order and hands rendering to mHandler. It is called from onCreate and again from
     * onResume when the refresh flag is set. Each call shows a progress dialog, and the callback
     * always hides it first.
     */
    private void loadData() {
        showProgressDialog("正在加载...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ordersid", ORDERSID);
        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax("https://api.example/App/GetOrdersById", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                hideProgressDialog();
                // Starts as an error and is cleared only once the body has been parsed. So both a
                // non-200 status and a thrown exception end in message -1.
                boolean hasError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject json = JSON.parseObject(result);
                        String code = JSONHelper.getString(json, "code");
                        hasError = false;
                        // The string fields are replaced only on code "0". A failed reload keeps
                        // the previous strings but sends no render message.
                        if ("0".equals(code)) {
                            ORDERS = JSONHelper.getString(json, "orders");
                            MANAGER = JSONHelper.getString(json, "manager");
                            SUBORDERS = JSONHelper.getString(json, "suborders");
                            currentDataTemp = new ProductService().getList(json);
                            // Product rows are built directly in the callback, before message 0 is
                            // handled. Both steps rebuild their views from scratch, so running
                            // them again stays consistent.
                            createView(LLayout, currentDataTemp);
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);

                        } else {
                            WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(json, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasError = true;
                    }
                }
                if (hasError) {
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Replaces all product rows with one inflated row per entity. An empty list leaves the
     * container empty. Each row shows title, memo, unit price, quantity and line total, all using
     * the same currency or points label.
     */
    private void createView(LinearLayout LLayout, List<ProductsEntity> currentDataTemp) {
        LLayout.removeAllViews();
        for (ProductsEntity mProductEntity : currentDataTemp) {
            String mFlagName = "￥";
            if (mProductEntity.getFlag() == 1) {
                mFlagName = "积分";
            }
            View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail, null);
            view.setBackgroundColor(Color.WHITE);
            ImageView image = view.findViewById(R.id.ItemImage);


            AQuery aQuery = new AQuery(view);
            aQuery.find(R.id.ItemTitle).text(mProductEntity.getTitle());
            aQuery.find(R.id.ItemText).text(mProductEntity.getMemo());
            aQuery.find(R.id.ItemText2).text(mFlagName + WYUtils.numberFormat(mProductEntity.getPrice()));
            // The second price is shown struck through only when it is higher than the selling
            // price. Otherwise the field is set to an empty string.
            if (mProductEntity.getPrice2() > mProductEntity.getPrice()) {
                aQuery.find(R.id.ItemText3).text(Html.fromHtml(mFlagName + "<s>" + WYUtils.numberFormat(mProductEntity.getPrice2()) + "</s>"));
            } else {
                aQuery.find(R.id.ItemText3).text("");
            }
            aQuery.find(R.id.ItemText4).text("x  " + mProductEntity.getQuantity());
            aQuery.find(R.id.ItemText5).text(mFlagName + WYUtils.numberFormat(mProductEntity.getTotal()));
            // Loads the product image with the shared rounded transformation, and falls back to
            // the default product drawable.
            new FileHelper().loadImage(thisActivity, image, mProductEntity.getImgurl(), R.drawable.icon_product_default, mTransformation);



            LLayout.addView(view);
        }
    }

    /**
     * Replaces the partner rows with one row per entity, each with a header image and a dial
     * action on the phone icon. lineCount tracks the row index, so the divider can be dropped on
     * the last row.
     */
    private void createView2(LinearLayout LLayout, List<MenuEntity> listData) {
        int lineCount = 0;
        LLayout.removeAllViews();
        for (final MenuEntity mPartner : listData) {
            View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail_manager, null);
            RoundedImageView imgHeader = view.findViewById(R.id.imgHeader);
            AQuery aQuery = new AQuery(view);
            aQuery.find(R.id.textTypeName).text("受理" + mPartner.getType());
            aQuery.find(R.id.textName).text(mPartner.getName());
            aQuery.find(R.id.ItemImage).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself. The number comes from the title field filled in mHandler.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPartner.getTitle()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            // Hides the divider only on the last row. For example, with three partners, lineCount
            // reaches 2, which equals size - 1, on the third row.
            if (lineCount >= listData.size() - 1) {
                aQuery.find(R.id.ItemLine).gone();
            }
            // Header images use the same 8dp rounded transformation as the products, with the
            // default photo drawable as fallback.
            new FileHelper().loadImage(thisActivity, imgHeader, mPartner.getImgurl(), R.drawable.bg_photo_default, mTransformation);
            LLayout.addView(view);
            lineCount++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //自动刷新
        if (Constants.REFRESH_PAGE) {
            Constants.REFRESH_PAGE = false;
            loadData();
        }
    }


}
