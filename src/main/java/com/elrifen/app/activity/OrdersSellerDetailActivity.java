/*
 * Shows one order's details and lets the user decline or go on to accept it while it is still
 * pending. loadData fetches the order by the id passed in the intent. Its callback keeps the raw
 * JSON strings for the order, its staff list and its sub-orders in fields, builds the product rows
 * at once, then sends message 0 to mHandler, which parses those strings and fills in the rest of
 * the screen. Declining runs cancelOrders, which reloads the screen on success. The shared flag
 * Constants.REFRESH_ORDERS is cleared on creation and checked in onResume, so other code can ask
 * this screen to reload.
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
import android.view.View.OnClickListener;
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
import com.elrifen.app.application.UserSessionInfo;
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

/*
 * 合作商订单详细信息
 */
public class OrdersSellerDetailActivity extends BaseActivity {

    /**
     * Order id from the "ordersid" intent extra. It is sent with every request and handed to the
     * status and accept screens; it becomes null if the extra is missing.
     */
    private String ORDERSID = "";
    /**
     * Holds the product rows built by createView.
     */
    private LinearLayout LLayout;

    /**
     * Holds the staff rows built by createView2.
     */
    private LinearLayout LLayout2;

    /**
     * Holds one row per sub-order; it is rebuilt whenever message 0 finds sub-order data.
     */
    private LinearLayout LLayoutStatus;

    /**
     * Rounded-corner transform (8dp, not oval) shared by product images and staff photos.
     */
    private Transformation mTransformation;

    /**
     * Product list from the last successful response; each reload replaces it rather than adding
     * to it.
     */
    List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();

    /**
     * Raw JSON of the "orders" object from the last successful load. It stays empty until a load
     * succeeds, and the handler then skips the order section.
     */
    private String ORDERS = "";

    /**
     * Raw JSON array of the staff handling the order, read by the handler for message 0.
     */
    private String MANAGER = "";

    /**
     * Raw JSON array of sub-orders, read by the handler for message 0.
     */
    private String SUBORDERS = "";

    /**
     * Sets up the header, wires the buttons and starts the first load. The bottom action bar and
     * the status entry start hidden, and the handler shows the bar only for a pending order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_seller_detail);
        // A stale true would make the first onResume, which runs right after onCreate, start a
        // second loadData on top of the one below.
        Constants.REFRESH_ORDERS = false; // 初始化设置
        // Sizes the spacer view to the system status bar height so the top bar sits just below it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        // Manager sessions get a different header colour.
        if(UserSessionInfo.getInstance().isManager()){
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }
        aQuery.find(R.id.buttonBack).clicked(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Built once here and reused for every image row in both lists.
        mTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8)
                .oval(false)
                .build();

        LLayout = findViewById(R.id.LLayout);
        LLayout2 = findViewById(R.id.LLayout2);
        LLayoutStatus = findViewById(R.id.LLayoutStatus);
        // Must be read before loadData, which sends it as the request parameter.
        ORDERSID = getIntent().getStringExtra("ordersid");

        aQuery.find(R.id.layoutBottom).gone();

        // Opens the status screen for this same order id.
        aQuery.find(R.id.layoutStatus).clicked(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(thisActivity, OrdersPartnerStatusActivity.class);
                intent.putExtra("ordersid", ORDERSID);
                startActivity(intent);
            }
        });
        aQuery.find(R.id.layoutStatus).gone();
        loadData();
    }

    /**
     * Runs when the screen comes back into view. If Constants.REFRESH_ORDERS was set in the
     * meantime, it clears the flag, marks the order list for reload too, and reloads this order.
     * Because the flag is cleared first, each signal causes only one request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Constants.REFRESH_ORDERS) {
            Constants.REFRESH_ORDERS_LIST = true;
            Constants.REFRESH_ORDERS = false;
            loadData();
        }
    }

    /**
     * A Handler built with no looper binds to the thread creating the activity, so both cases run
     * on the UI thread. Case -1 shows a failure toast; case 0 renders from ORDERS, MANAGER and
     * SUBORDERS.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1: {// 请求失败
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                }
                break;
                case 0: {// 加载订单信息
                    // A single try covers all three sections, so a parse error in the order also
                    // stops the staff and sub-order sections; the exception is only printed.
                    try {
                        // Each section is skipped when its JSON string is empty.
                        if (!TextUtils.isEmpty(ORDERS)) {
                            JSONObject oneOrders = JSON.parseObject(ORDERS);
                            String statusname = JSONHelper.getString(oneOrders, "statusname");
                            int status = JSONHelper.getInt(oneOrders, "status");
                            String memo = "";
                            // Only status 0 and status 1 get a hint line; any other status leaves
                            // the second status text blank.
                            if (status == 0) {
                                memo = "请尽快与总部核对订单信息，确认后点击下方受理按钮";
                            } else if (status == 1) {
                                memo = "请尽快安排发货并填写物流信息";
                            }
                            aQuery.find(R.id.txtStatus).text("订单" + statusname);
                            aQuery.find(R.id.txtStatus2).text(memo);
                            aQuery.find(R.id.txtTotal).text("￥" + WYUtils.numberFormat(JSONHelper.getString(oneOrders, "total")));
                            aQuery.find(R.id.txtQuantity).text("共" + JSONHelper.getInt(oneOrders, "quantity") + "件商品");
                            String text = "下单账号：" + JSONHelper.getString(oneOrders, "name") + "(" + JSONHelper.getString(oneOrders, "userid") + ")";
                            text += "\n下单时间：" + JSONHelper.getString(oneOrders, "createtime");
                            text += "\n销售单号：" + JSONHelper.getString(oneOrders, "ordersno");
                            // A deal time starting with "0001" is treated as unset, so the line is
                            // added only when a real time is present.
                            if (!JSONHelper.getString(oneOrders, "dealtime").startsWith("0001")) {
                                text += "\n受理时间：" + JSONHelper.getString(oneOrders, "dealtime");
                            }
                            aQuery.find(R.id.txtOrders).text(text);
                            // The decline and accept buttons appear only for status 0. Their
                            // listeners are set again on every render, replacing any earlier ones.
                            if (status == 0) {
                                aQuery.find(R.id.layoutBottom).visible();
                                aQuery.find(R.id.buttonNotDeal).clicked(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Asks for confirmation first; only the confirm action
                                        // calls cancelOrders, with status 0.
                                        new QMUIDialog.MessageDialogBuilder(thisActivity)
                                                .setTitle("询问")
                                                .setMessage("确认不受理该订单？")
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
                                                        cancelOrders(ORDERSID, 0);
                                                    }
                                                })
                                                .show();
                                    }
                                });
                                aQuery.find(R.id.buttonDeal).clicked(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Accepting happens on a separate screen that receives the
                                        // same order id.
                                        Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity2.class);
                                        intent.putExtra("ordersid", ORDERSID);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                aQuery.find(R.id.layoutBottom).gone();
                            }
                        }
                        // Entries without an id are skipped. The mobile number is stored as the
                        // title, and createView2 dials it.
                        if (!TextUtils.isEmpty(MANAGER)) {
                            JSONArray listArray = JSONArray.parseArray(MANAGER);
                            List<MenuEntity> menuItemList = new ArrayList<MenuEntity>();
                            for (int j = 0; j < listArray.size(); j++) {
                                JSONObject levelObj = (JSONObject) listArray.get(j);
                                String _id = JSONHelper.getString(levelObj, "id");
                                if (!TextUtils.isEmpty(_id)) {
                                    MenuEntity usermenu = new MenuEntity();
                                    usermenu.setId(_id);
                                    usermenu.setName(JSONHelper.getString(levelObj, "username"));
                                    usermenu.setImgurl(JSONHelper.getString(levelObj, "imgurl"));
                                    usermenu.setTitle(JSONHelper.getString(levelObj, "mobile"));
                                    usermenu.setType(JSONHelper.getString(levelObj, "typename"));
                                    menuItemList.add(usermenu);
                                }
                            }
                            // createView2 clears LLayout2 first, so reloads replace the staff rows
                            // instead of adding to them.
                            createView2(LLayout2, menuItemList);
                        }
                        if (!TextUtils.isEmpty(SUBORDERS)) {
                            JSONArray suborderArray = JSONArray.parseArray(SUBORDERS);
                            // Clearing before the rebuild keeps a reload from duplicating
                            // sub-order rows.
                            LLayoutStatus.removeAllViews();
                            for (int j = 0; j < suborderArray.size(); j++) {
                                JSONObject levelObj = (JSONObject) suborderArray.get(j);
                                String _id = JSONHelper.getString(levelObj, "id");
                                if (!TextUtils.isEmpty(_id)) {
                                    LayoutInflater Inflater = LayoutInflater.from(thisActivity);
                                    View statusView = Inflater.inflate(R.layout.activity_orders_seller_detail_status, null);
                                    // This local AQuery is bound to the new row and hides the
                                    // activity's aQuery, so the finds below target this row only.
                                    AQuery aQuery = new AQuery(statusView);

                                    String statusname = JSONHelper.getString(levelObj, "statusname");
                                    String text = "订单号：" + JSONHelper.getString(levelObj, "subno");
                                    // "detail" holds a nested JSON array stored as a string, so it
                                    // is parsed separately.
                                    JSONArray detailArray = JSONArray.parseArray(JSONHelper.getString(levelObj, "detail"));
                                    String productsName = "";
                                    int number = 0;
                                    // Builds a preview of at most two titles joined by "、". The
                                    // check runs before each append, so the third item stops the
                                    // loop. For example, details A, B and C with quantity 5 give
                                    // "A、B等5件".
                                    for (int k = 0; k < detailArray.size(); k++) {
                                        JSONObject detailObj = (JSONObject) detailArray.get(k);
                                        if (number >= 2) {
                                            break;
                                        }
                                        productsName += JSONHelper.getString(detailObj, "title") + "、";
                                        number += 1;
                                    }
                                    // Drops the trailing separator. The count comes from the
                                    // sub-order's own "quantity", not from the number of detail
                                    // items. With no details the preview stays empty and only the
                                    // order number shows.
                                    if (number > 0) {
                                        productsName = productsName.substring(0, productsName.length() - 1); // 去除最后一个、
                                        productsName += "等" + JSONHelper.getInt(levelObj, "quantity") + "件";
                                    }
                                    // The parts are joined with <br/> because the text is shown
                                    // through Html.fromHtml.
                                    text += "<br/>" + productsName;
                                    aQuery.find(R.id.txtStatus).text("订单" + statusname);
                                    aQuery.find(R.id.txtStatus2).text(Html.fromHtml(text));
                                    statusView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            Intent intent = new Intent(thisActivity, OrdersSellerSubDetailActivity.class);
                                            // Opens the sub-order screen with this row's own id.
                                            intent.putExtra("ordersid", _id);
                                            startActivity(intent);
                                        }
                                    });
                                    LLayoutStatus.addView(statusView);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

    /**
     * Requests the order. On HTTP 200 with code "0" it stores the three JSON strings, renders the
     * products in the callback and posts message 0; every other outcome posts -1.
     */
    private void loadData() {
        showProgressDialog("正在加载...");
        String url = "https://app.shop.example/App/GetOrdersById";
        Map<String, Object> params = new HashMap<>();
        params.put("ordersid", ORDERSID);
        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax(url, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                hideProgressDialog();
                // Stays true unless every step succeeds. A non-200 status, a code other than "0",
                // or a parse exception all end in the failure toast.
                boolean error = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(response);
                        if ("0".equals(JSONHelper.getString(jsonObj, "code"))) {
                            ORDERS = JSONHelper.getString(jsonObj, "orders");
                            MANAGER = JSONHelper.getString(jsonObj, "manager");
                            SUBORDERS = JSONHelper.getString(jsonObj, "suborders");
                            ProductService productService = new ProductService();
                            // ProductService builds the product list from the whole response
                            // object.
                            currentDataTemp = productService.getList(jsonObj);
                            createView(LLayout, currentDataTemp);
                            // The message is queued, so the handler fills the order, staff and
                            // sub-order sections only after this callback returns.
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                            error = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (error) {
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Clears the container and adds one inflated row per product. An empty list simply leaves it
     * empty.
     */
    private void createView(LinearLayout objLLayout, List<ProductsEntity> currentData) {
        objLLayout.removeAllViews();
        for (ProductsEntity products : currentData) {
            String symbol = "￥";
            // Flag 1 prices are shown with a points prefix instead of the currency sign.
            if (products.getFlag() == 1) {
                symbol = "积分";
            }
            LayoutInflater Inflater = LayoutInflater.from(thisActivity);
            View v = Inflater.inflate(R.layout.item_orders_detail, null);
            v.setBackgroundColor(Color.WHITE);
            ImageView imgview = v.findViewById(R.id.ItemImage);
            AQuery aQuery = new AQuery(v);
            aQuery.find(R.id.ItemTitle).text(products.getTitle());
            aQuery.find(R.id.ItemText).text(products.getMemo());
            aQuery.find(R.id.ItemText2).text(symbol + WYUtils.numberFormat(products.getPrice()));
            // The second price is shown struck through only when it is higher. For example, price
            // 80 and price2 100 show "￥80" next to a struck "￥100"; otherwise the field is
            // blanked.
            if (products.getPrice2() > products.getPrice()) {
                aQuery.find(R.id.ItemText3).text(Html.fromHtml(symbol + "<s>" + WYUtils.numberFormat(products.getPrice2()) + "</s>"));
            } else {
                aQuery.find(R.id.ItemText3).text("");
            }
            aQuery.find(R.id.ItemText4).text("x  " + products.getQuantity());
            aQuery.find(R.id.ItemText5).text(symbol + WYUtils.numberFormat(products.getTotal()));
            FileHelper fileHelper = new FileHelper();
            // Loads the product image with a default placeholder and the shared rounded transform.
            fileHelper.loadImage(thisActivity, imgview, products.getImgurl(), R.drawable.icon_product_default, mTransformation);
            objLLayout.addView(v);
        }
    }

    /**
     * 不受理该订单
     */
    private void cancelOrders(String ordersid, final int status) {
        // Sends the decline request with the given status; the decline dialog passes 0.
        showProgressDialog("正在处理...");
        String url = "https://app.shop.example/App/CancelOrders";
        Map<String, Object> params = new HashMap<>();
        params.put("ordersid", ordersid);
        params.put("status", status);
        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax(url, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                hideProgressDialog();
                // Only an HTTP 200 reply is examined; any other status ends after the progress
                // dialog is hidden.
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(response);
                        if ("0".equals(JSONHelper.getString(jsonObj, "code"))) {
                            WYUtils.showToast(thisActivity, "操作成功");
                            // Marks the order list for reload, then reloads this screen so the new
                            // status and hidden buttons show.
                            Constants.REFRESH_ORDERS_LIST = true;
                            loadData();
                        } else {
                            // Shows the server's "text" message when the code is not "0".
                            WYUtils.showToast(thisActivity, JSONHelper.getString(jsonObj, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Clears the container and adds one row per staff entry, showing the type name with the "受理"
     * prefix, the name and a photo.
     */
    private void createView2(LinearLayout objLLayout, List<MenuEntity> menus) {
        objLLayout.removeAllViews();
        int i = 0;
        for (final MenuEntity menu : menus) {
            LayoutInflater Inflater = LayoutInflater.from(thisActivity);
            View v = Inflater.inflate(R.layout.item_orders_detail_manager, null);
            RoundedImageView imgview = v.findViewById(R.id.imgHeader);
            AQuery aQuery = new AQuery(v);
            aQuery.find(R.id.textTypeName).text("受理" + menu.getType());
            aQuery.find(R.id.textName).text(menu.getName());
            aQuery.find(R.id.ItemImage).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // ACTION_DIAL opens the dialer with the mobile number filled in but does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + menu.getTitle()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            // Hides the divider on the last row only. With three staff members, i reaches 2 = size
            // - 1 on the third row.
            if (i >= menus.size() - 1) {
                aQuery.find(R.id.ItemLine).gone();
            }
            i++;
            FileHelper fileHelper = new FileHelper();
            // Loads the staff photo with a default placeholder and the shared rounded transform.
            fileHelper.loadImage(thisActivity, imgview, menu.getImgurl(), R.drawable.bg_photo_default, mTransformation);
            objLLayout.addView(v);
        }
    }
}
