/*
 * Shows one sub-order. onCreate reads the "ordersid" extra, hides the bottom bar and calls
 * loadData, which posts that id as "subid". On code "0" it keeps the raw "data" and "manager" JSON
 * text in ORDERS and MANAGER, fills LLayout with product rows and posts message 0 to mHandler. The
 * handler then fills the header from ORDERS, picks the status banner and lists the order's
 * handlers from MANAGER in LLayout2. Only status 2 reveals the bottom button, whose confirmation
 * posts status 8 for the order, sets Constants.REFRESH_PAGE and closes the screen; a non-200 reply
 * or an unparseable body ends in message -1 and a toast.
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

public class OrdersPartnerSubDetailActivity extends BaseActivity {

    /**
     * Rounded-corner transformation (8dp corners, not oval), built once in onCreate and reused for
     * every product image and handler image loaded on this screen.
     */
    private Transformation mTransformation;
    /**
     * LLayout holds the product rows and LLayout2 the handler rows; both are cleared and rebuilt
     * from scratch each time they are filled.
     */
    private LinearLayout LLayout, LLayout2;

    /**
     * Sub-order id from the "ordersid" extra. It is sent as "subid" when loading, and as
     * "ordersid" when confirming receipt and when opening the status screen; a missing extra
     * leaves it null and it is passed on unchanged.
     */
    private String ORDERSID = "";

    /**
     * Products parsed from the last successful load; the list is replaced, not appended to, on
     * each load.
     */
    List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();

    /**
     * Raw JSON text of the response's "data" and "manager" fields, kept so mHandler can parse them
     * after loadData's callback returns. While they are still empty strings, the handler skips
     * that part of the screen.
     */
    private String ORDERS = "";
    private String MANAGER = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_partner_detail);

        //保持状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 图片加载参数
        mTransformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();

        LLayout = (LinearLayout) findViewById(R.id.LLayout);
        LLayout2 = (LinearLayout) findViewById(R.id.LLayout2);

        Intent intent = getIntent();
        ORDERSID = intent.getStringExtra("ordersid");

        //底部按钮
        aQuery.find(R.id.layoutBottom).gone();

        //查看订单状态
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
     * 获取订单数据
     */
    private void loadData() {

        // Dismissed at the very top of the callback, before any branch, so every kind of reply
        // closes it.
        showProgressDialog("正在加载...");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subid", ORDERSID);
        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.shop.example/App/GetSubOrdersById", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                hideProgressDialog();

                // flag marks a failure that should end in the generic -1 toast: a non-200 status
                // or a body that does not parse. A server code other than "0" is not a flag case;
                // it shows the server's own "text" in a dialog instead.
                boolean flag = false;

                if (status.getCode() == 200) {

                    JSONObject jo = null;
                    String code = null;

                    // 解析失败时提示加载失败
                    try {
                        jo = JSON.parseObject(json);
                        code = JSONHelper.getString(jo, "code");
                    } catch (Exception e) {
                        e.printStackTrace();
                        flag = true;
                    }

                    if (!flag) {

                        try {

                            if ("0".equals(code)) {
                                ORDERS = JSONHelper.getString(jo, "data"); // 订单内容
                                MANAGER = JSONHelper.getString(jo, "manager"); // 订单受理人员

                                // The "data" string is parsed here for ProductService and parsed
                                // again in mHandler for the header fields.
                                JSONObject orders = JSON.parseObject(ORDERS);
                                currentDataTemp = new ProductService().getList(orders);
                                // Products are drawn right here inside the callback, while the
                                // header and handler list wait for message 0.
                                createView(LLayout, currentDataTemp);

                                // Posting instead of calling lets mHandler run after this callback
                                // finishes. mHandler uses the no-argument Handler constructor, so
                                // it runs on the looper of the thread that built the activity.
                                Message message = new Message();
                                message.what = 0;
                                mHandler.sendMessage(message);
                            } else {
                                WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(jo, "text")); // 弹出提示信息
                            }

                        } catch (Exception e) {
                            // An exception here, such as malformed "data", is only logged: neither
                            // message is sent, so the screen can stay partly filled with no toast.
                            e.printStackTrace();
                        }
                    }

                } else {
                    flag = true;
                }

                if (flag) {
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }

            }
        });
    }

    /**
     * 生成商品列表
     */
    private void createView(LinearLayout layout, List<ProductsEntity> list) {

        // Clearing first keeps a repeated load from doubling the rows.
        layout.removeAllViews();// 清空现有列表

        for (final ProductsEntity entity : list) {

            // Prices get the currency sign unless getFlag() is 1, in which case the points label
            // 积分 is prefixed instead.
            String symbol = "￥";
            if (entity.getFlag() == 1) {
                symbol = "积分";
            }

            View viewRow = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail, null);
            viewRow.setBackgroundColor(Color.WHITE);

            ImageView ItemImage = (ImageView) viewRow.findViewById(R.id.ItemImage);

            AQuery aq = new AQuery(viewRow);

            aq.find(R.id.ItemTitle).text(entity.getTitle());
            aq.find(R.id.ItemText).text(entity.getMemo());
            aq.find(R.id.ItemText2).text(symbol + WYUtils.numberFormat(entity.getPrice()));
            // The second price is shown struck through only when it is higher than the selling
            // price. For example, price 80 and price2 100 show 80 plus a struck 100, while equal
            // prices leave ItemText3 empty.
            if (entity.getPrice2() > entity.getPrice()) {
                aq.find(R.id.ItemText3).text(Html.fromHtml(symbol + "<s>" + WYUtils.numberFormat(entity.getPrice2()) + "</s>"));
            } else {
                aq.find(R.id.ItemText3).text("");
            }
            aq.find(R.id.ItemText4).text("x  " + entity.getQuantity());
            aq.find(R.id.ItemText5).text(symbol + WYUtils.numberFormat(entity.getTotal()));

            // 加载图片控件
            FileHelper fileHelper = new FileHelper();
            fileHelper.loadImage(thisActivity, ItemImage, entity.getImgurl(), R.drawable.icon_product_default, mTransformation);

            layout.addView(viewRow);

        }

    }

    /**
     * 创建受理人员列表
     */
    private void createView2(LinearLayout layout, List<MenuEntity> list) {

        layout.removeAllViews();// 清空现有列表

        // i counts rows so that the divider of the last row can be hidden.
        int i = 0;
        for (final MenuEntity entity : list) {

            View viewRow = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail_manager, null);
            RoundedImageView headerImage = (RoundedImageView) viewRow.findViewById(R.id.imgHeader);

            AQuery aq = new AQuery(viewRow);

            // The heading prefixes the handler's type, which mHandler fills from "typename".
            aq.find(R.id.textTypeName).text("受理" + entity.getType());
            aq.find(R.id.textName).text(entity.getName());

            // Tapping the icon opens the dialer with the handler's number, which mHandler stores
            // in the title field from "mobile". ACTION_DIAL only fills in the number and does not
            // place the call.
            aq.find(R.id.ItemImage).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entity.getTitle()));
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(phoneIntent);
                }
            });

            // With three handlers, rows 0 and 1 keep ItemLine and row 2 (size - 1) loses it, so no
            // divider trails the list.
            if (i >= list.size() - 1) { //最后一条隐藏
                aq.find(R.id.ItemLine).gone();
            }

            // 加载图片控件
            FileHelper fileHelper = new FileHelper();
            fileHelper.loadImage(thisActivity, headerImage, entity.getImgurl(), R.drawable.bg_photo_default, mTransformation);

            layout.addView(viewRow);

            i++;
        }

    }

    /**
     * Message 0 follows a successful load and -1 a failed one. The two blocks under case 0 each
     * have their own try, so a bad header does not stop the handler list from being drawn.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1: // 提示错误
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;

                case 0: // 更新订单数据信息

                    try {

                        // ORDERS is still empty if no successful load has set it; in that case the
                        // header is left as laid out.
                        if (!TextUtils.isEmpty(ORDERS)) {
                            JSONObject jo = JSON.parseObject(ORDERS);

                            String statusname = JSONHelper.getString(jo, "statusname");
                            // status selects the banner drawable. Values other than 1, 2, 4 and 8
                            // keep the layout's own background.
                            int status = JSONHelper.getInt(jo, "status");

                            aQuery.find(R.id.txtStatus).text("订单" + statusname); // 订单状态
                            aQuery.find(R.id.txtTotal).text("￥" + WYUtils.numberFormat(JSONHelper.getString(jo, "total"))); // 支付价格
                            aQuery.find(R.id.txtQuantity).text("共" + JSONHelper.getInt(jo, "quantity") + "件商品"); // 商品数量
                            StringBuffer sb = new StringBuffer();
                            sb.append("销售单号：").append(JSONHelper.getString(jo, "subno"));
                            sb.append("\n受理时间：").append(JSONHelper.getString(jo, "createtime"));
                            aQuery.find(R.id.txtOrders).text(sb.toString());

                            if (status == 1) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status1);
                            } else if (status == 2) { // 待收货
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status2);

                                // Only this branch reveals the bottom bar and binds the button;
                                // reaching it again just replaces the listener.
                                aQuery.find(R.id.layoutBottom).visible();
                                aQuery.find(R.id.buttonDeal).text("确认收货");// 底部按钮
                                aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Nothing is sent until the user confirms: the first
                                        // action only dismisses the dialog, and the second sends
                                        // the update.
                                        new QMUIDialog.MessageDialogBuilder(thisActivity)
                                                .setTitle("温馨提示")
                                                .setMessage("请确保您已收到货品，仔细核对订单商品无误后再点确认哦~")
                                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .addAction("确定", new QMUIDialogAction.ActionListener() {

                                                    @Override
                                                    public void onClick(QMUIDialog dialog, int index) {

                                                        // Dismissed before the request so that only the
                                                        // progress dialog is showing while it runs.
                                                        dialog.dismiss();

                                                        showProgressDialog("正在处理...");

                                                        Map<String, Object> params = new HashMap<String, Object>();
                                                        params.put("ordersid", ORDERSID); // 订单id
                                                        // Status 8 is sent for this sub-order id; the same
                                                        // value selects icon_order_status8 in the banner
                                                        // above.
                                                        params.put("status", 8);

                                                        NetWorkService netWorkService = new NetWorkService(thisActivity);
                                                        netWorkService.ajax("https://app.shop.example/App/UpdateSubOrders", params, new NetWorkService.Callback() {

                                                            @Override
                                                            public void callback(String url, String json, AjaxStatus status) {

                                                                hideProgressDialog();
                                                                // isError starts true and turns false as soon as the
                                                                // body parses. So only a non-200 status or an
                                                                // unparseable body shows the generic failure toast,
                                                                // while a code other than "0" shows the server's
                                                                // "text" instead.
                                                                boolean isError = true;

                                                                if (status.getCode() == 200) {

                                                                    try {
                                                                        JSONObject jo = JSON.parseObject(json);
                                                                        isError = false;

                                                                        String code = JSONHelper.getString(jo, "code");
                                                                        if ("0".equals(code)) {
                                                                            WYUtils.showToast(thisActivity, "操作成功");
                                                                            // Set before finish so that a screen which checks
                                                                            // this flag in onResume, as OrdersSellerActivity1
                                                                            // does, reloads its list.
                                                                            Constants.REFRESH_PAGE = true;
                                                                            finish();
                                                                        } else {
                                                                            WYUtils.showToast(thisActivity, JSONHelper.getString(jo, "text")); // 弹出提示信息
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
                                                })
                                                .show();
                                    }
                                });
                            } else if (status == 4) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status4);
                            } else if (status == 8) {
                                aQuery.find(R.id.layoutStatus).background(R.drawable.icon_order_status8);
                            }

                            // The banner takes the full screen width and keeps a 720:192 ratio. On
                            // a 1080-pixel-wide screen the height is 1080 * 192 / 720 = 288, with
                            // integer division dropping any remainder.
                            aQuery.find(R.id.layoutStatus).width(WYUtils.getScreenWidth(), false);
                            aQuery.find(R.id.layoutStatus).height(WYUtils.getScreenWidth() * 192 / 720, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //订单受理人员信息
                    try {

                        if (!TextUtils.isEmpty(MANAGER)) {

                            // MANAGER must be a JSON array of objects; the cast below throws for
                            // any other element type, and the surrounding catch only logs it.
                            JSONArray jsa = JSONArray.parseArray(MANAGER);

                            List<MenuEntity> list = new ArrayList<MenuEntity>();

                            for (int i = 0; i < jsa.size(); i++) {
                                JSONObject jo = (JSONObject) jsa.get(i);

                                String id = JSONHelper.getString(jo, "id");
                                // Entries without an id are skipped, so the last-row divider rule
                                // in createView2 counts only the kept handlers.
                                if(!TextUtils.isEmpty(id)) {
                                    MenuEntity item = new MenuEntity();
                                    item.setId(id);
                                    item.setName(JSONHelper.getString(jo, "username"));
                                    item.setImgurl(JSONHelper.getString(jo, "imgurl"));
                                    // The mobile number is kept in the title field, which
                                    // createView2 reads for the dialer.
                                    item.setTitle(JSONHelper.getString(jo, "mobile"));
                                    item.setType(JSONHelper.getString(jo, "typename"));

                                    list.add(item);
                                }
                            }

                            // Also called for an empty array, which just clears LLayout2.
                            createView2(LLayout2, list);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

            }

            super.handleMessage(msg);
        }
    };
}
