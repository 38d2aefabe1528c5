/*
 * Shows one order's products so a seller can choose a quantity for each and submit them as a
 * sub-order. onCreate reads the order id from the intent and fires two requests. One loads the
 * product list, which createView turns into rows inside LLayout; the other fills the recipient
 * name, phone and address and reveals the bottom bar. Every quantity change goes through getTotal,
 * which walks the row views, recomputes the sum and item count and stores the count in QUANTITY.
 * The confirm button rebuilds the id and quantity strings from the same views, asks for
 * confirmation and then sendToServer posts them; load failures reach mHandler as a what of -1.
 */
package com.elrifen.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row views hold the selection state: each row's amount text is the chosen quantity, its tag
 * is the unit price, and the row root's tag is the product id, so getTotal and the confirm handler
 * read everything back from the view tree.
 */
public class OrdersSellerDetailActivity2 extends BaseActivity {

    /**
     * Container that createView fills with one inflated row per product; the three view walkers
     * assume every child is such a row.
     */
    private LinearLayout LLayout;
    /**
     * Rounded-corner transformation (8dp, not oval) reused for every product image load.
     */
    private Transformation mTransformation;

    /**
     * Confirmation text, rebuilt on each confirm click with one title-and-quantity block per
     * selected product.
     */
    private String DIALOG_TEXT = "";
    private String ORDERSID = "";
    /**
     * Pipe-terminated product ids of rows whose quantity is above zero, for example "12|15|", sent
     * as productsids.
     */
    private String PRODUCTSIDS = "";
    /**
     * Pipe-terminated quantities in the same order as PRODUCTSIDS, for example "2|3|".
     */
    private String QUANTITYS = "";
    /**
     * Product list parsed from the order response, replaced as a whole on success.
     */
    List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();
    /**
     * Total selected item count, written only by getTotal; the confirm handler refreshes it first
     * and stops when it is zero.
     */
    private int QUANTITY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_seller_detail2);

        // Sizes the status bar spacer to the real status bar height, then recolors it and the top
        // bar for manager sessions.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();

        LLayout = findViewById(R.id.LLayout);

        // Order id used by both loading requests and by the submit; it is null if the intent lacks
        // the extra.
        ORDERSID = getIntent().getStringExtra("ordersid");

        // The bottom action bar stays hidden until the status request answers, whatever its
        // result, which keeps the buttons out of reach until then.
        aQuery.find(R.id.layoutBottom).gone();
        showProgressDialog("正在加载...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ordersid", ORDERSID);
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/GetOrdersById", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                hideProgressDialog();
                // isError stays true unless the HTTP status is 200, the body parses and its code
                // is "0"; a parse exception also leaves it true, so any failure ends in a -1
                // message to mHandler.
                boolean isError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject objJson = JSON.parseObject(json);
                        if ("0".equals(JSONHelper.getString(objJson, "code"))) {
                            // Parses the products and rebuilds the rows; createView also
                            // recomputes the totals.
                            currentDataTemp = new ProductService().getList(objJson);
                            createView(LLayout, currentDataTemp);
                            isError = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isError) {
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            }
        });

        Map<String, Object> params2 = new HashMap<String, Object>();
        params2.put("ordersid", ORDERSID);
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/GetOrdersStatus", params2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                hideProgressDialog();
                // Shown before any check, so the bar appears even when this request fails.
                aQuery.find(R.id.layoutBottom).visible();
                boolean isError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject objJson = JSON.parseObject(json);
                        if ("0".equals(JSONHelper.getString(objJson, "code"))) {
                            // address is a JSON array string, and each element overwrites the
                            // three recipient fields, so the last element is the one shown. An
                            // empty or unparseable address leaves the fields unchanged and still
                            // counts as success.
                            String address = JSONHelper.getString(objJson, "address");
                            if (!TextUtils.isEmpty(address)) {
                                try {
                                    JSONArray array2 = JSONArray.parseArray(address);
                                    for (int ii = 0; ii < array2.size(); ii++) {
                                        JSONObject jsonObj2 = (JSONObject) array2.get(ii);
                                        aQuery.find(R.id.textName).text(JSONHelper.getString(jsonObj2, "name"));
                                        aQuery.find(R.id.textPhone).text(JSONHelper.getString(jsonObj2, "mobile"));
                                        aQuery.find(R.id.textAddress).text(JSONHelper.getString(jsonObj2, "fulladdress"));
                                    }
                                } catch (Exception eex) {
                                    eex.printStackTrace();
                                }
                            }
                            isError = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isError) {
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            }
        });

        //拒绝
        aQuery.find(R.id.buttonNotDeal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zeroes the amount text in every row, using the same walk as getTotal (row, then
                // its RelativeLayout children, then their LinearLayout children, third child),
                // then recomputes so QUANTITY becomes 0.
                for (int i = 0; i < LLayout.getChildCount(); i++) {
                    LinearLayout LLayout_goods = (LinearLayout) LLayout.getChildAt(i);
                    for (int j = 0; j < LLayout_goods.getChildCount(); j++) {
                        if (LLayout_goods.getChildAt(j) instanceof RelativeLayout) {
                            RelativeLayout LLayout_goods_item = (RelativeLayout) LLayout_goods.getChildAt(j);
                            for (int k = 0; k < LLayout_goods_item.getChildCount(); k++) {
                                if (LLayout_goods_item.getChildAt(k) instanceof LinearLayout) {
                                    LinearLayout LLayout2 = (LinearLayout) LLayout_goods_item.getChildAt(k);
                                    TextView txtAmount = (TextView) LLayout2.getChildAt(2);
                                    txtAmount.setText("0");
                                }
                            }
                        }
                    }
                }
                getTotal(LLayout);
            }
        });

        //通过
        aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recompute first so QUANTITY reflects the current amounts rather than a value
                // from an earlier update.
                getTotal(LLayout);
                if (QUANTITY <= 0) {
                    WYUtils.showToast(thisActivity, "请设置销售单数量");
                    return;
                }
                // Clears the three builders so repeated clicks don't append to an earlier
                // selection.
                DIALOG_TEXT = "";
                PRODUCTSIDS = "";
                QUANTITYS = "";
                for (int i = 0; i < LLayout.getChildCount(); i++) {
                    LinearLayout LLayout_goods = (LinearLayout) LLayout.getChildAt(i);
                    for (int j = 0; j < LLayout_goods.getChildCount(); j++) {
                        if (LLayout_goods.getChildAt(j) instanceof RelativeLayout) {
                            RelativeLayout LLayout_goods_item = (RelativeLayout) LLayout_goods.getChildAt(j);
                            for (int k = 0; k < LLayout_goods_item.getChildCount(); k++) {
                                if (LLayout_goods_item.getChildAt(k) instanceof LinearLayout) {
                                    LinearLayout LLayout2 = (LinearLayout) LLayout_goods_item.getChildAt(k);
                                    TextView txtAmount = (TextView) LLayout2.getChildAt(2);
                                    // The amount text must be an integer string; rows at zero are
                                    // skipped entirely.
                                    int quantity = Integer.valueOf(txtAmount.getText().toString()); // 数量
                                    if (quantity > 0) {
                                        // The title comes from the RelativeLayout's tag and the id
                                        // from the row root's tag, both set in createView. Rows
                                        // "A" x2 (id 12) and "B" x3 (id 15) give
                                        // "\nA\n数量：2\nB\n数量：3", "12|15|" and "2|3|".
                                        DIALOG_TEXT += "\n" + LLayout_goods_item.getTag().toString() + "\n数量：" + quantity;
                                        PRODUCTSIDS += LLayout_goods.getTag().toString() + "|";
                                        QUANTITYS += quantity + "|";
                                    }
                                }
                            }
                        }
                    }
                }

                // Because QUANTITY is above zero here, at least one row contributed; substring(1)
                // drops the newline placed before the first block.
                if (!TextUtils.isEmpty(DIALOG_TEXT)) {
                    DIALOG_TEXT = DIALOG_TEXT.substring(1);
                    new QMUIDialog.MessageDialogBuilder(thisActivity)
                            .setTitle("请确认销售单数量")
                            .setMessage(DIALOG_TEXT)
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
                                    // Submits only after the user confirms; cancelling just closes
                                    // the dialog and keeps the selection.
                                    sendToServer();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Posts the sub-order: the recipient fields are read back from the views, trimmed, and the
     * pipe strings come from the confirm handler, which must run first.
     */
    private void sendToServer() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subno", aQuery.find(R.id.textSubno).getText().toString().trim());
        params.put("name", aQuery.find(R.id.textName).getText().toString().trim());
        params.put("mobile", aQuery.find(R.id.textPhone).getText().toString().trim());
        params.put("address", aQuery.find(R.id.textAddress).getText().toString().trim());
        params.put("productsids", PRODUCTSIDS);
        params.put("quantitys", QUANTITYS);
        params.put("ordersid", ORDERSID);
        showProgressDialog("正在处理...");
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/AddSubOrders", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                hideProgressDialog();
                boolean isError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject objJson = JSON.parseObject(json);
                        // Any parseable body suppresses the generic failure toast; a non-zero code
                        // shows the server's text instead.
                        isError = false;
                        if ("0".equals(JSONHelper.getString(objJson, "code"))) {
                            // Raises both shared refresh flags before the screen closes.
                            Constants.REFRESH_ORDERS = true;
                            Constants.REFRESH_ORDERS_LIST = true;
                            finish();
                        } else {
                            WYUtils.showToast(thisActivity, JSONHelper.getString(objJson, "text"));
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
     * Rebuilds LLayout from scratch with one inflated row per product. Each row's minus, plus,
     * zero and all buttons update that row's amount text and subtotal, and the views that getTotal
     * reads are tagged here.
     */
    private void createView(LinearLayout LLayout, List<ProductsEntity> list) {
        LLayout.removeAllViews();
        for (ProductsEntity e : list) {
            View itemView = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail2, null);
            itemView.setBackgroundColor(Color.WHITE);

            ImageView imageView = itemView.findViewById(R.id.ItemImage);

            final AQuery aq = new AQuery(itemView);
            aq.find(R.id.ItemTitle).text(e.getTitle());
            aq.find(R.id.ItemText).text(e.getMemo());
            aq.find(R.id.ItemText2).text("￥" + WYUtils.numberFormat(e.getPrice()));
            // The struck-through price2 appears only when it exceeds the current price; otherwise
            // the field is blanked.
            if (e.getPrice2() > e.getPrice()) {
                aq.find(R.id.ItemText3).text(Html.fromHtml("￥<s>" + WYUtils.numberFormat(e.getPrice2()) + "</s>"));
            } else {
                aq.find(R.id.ItemText3).text("");
            }
            aq.find(R.id.ItemText4).text("x  " + e.getQuantity2());
            //现价*数量
            int quantity = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
            aq.find(R.id.ItemText5).text("￥" + WYUtils.numberFormat(e.getPrice() * quantity));

            new FileHelper().loadImage(thisActivity, imageView, e.getImgurl(), R.drawable.icon_product_default, mTransformation);

            // 减
            aq.find(R.id.imageJian).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Floors at zero: from 1, minus gives 0, and from 0 it stays 0.
                    int quantity = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
                    quantity = quantity - 1;
                    if (quantity <= 0) {
                        quantity = 0;
                    }
                    aq.find(R.id.txtAmount).text(quantity + "");

                    //单价*数量
                    aq.find(R.id.ItemText5).text("￥" + WYUtils.numberFormat(e.getPrice() * quantity));

                    getTotal(LLayout);
                }
            });

            // 加
            aq.find(R.id.imageJia).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int quantity = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
                    quantity = quantity + 1;
                    // Caps at the ordered quantity2 and warns with the maximum. With quantity2 =
                    // 3, pressing plus at 3 gives 4, which is clamped back to 3, and the toast
                    // shows 3.
                    if (quantity > e.getQuantity2()) {
                        quantity = e.getQuantity2();
                        WYUtils.showToast(thisActivity, "最多" + quantity + "件");
                    }
                    aq.find(R.id.txtAmount).text(quantity + "");

                    //单价*数量
                    aq.find(R.id.ItemText5).text("￥" + WYUtils.numberFormat(e.getPrice() * quantity));

                    getTotal(LLayout);
                }
            });

            //0
            aq.find(R.id.btn0).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the amount and the subtotal directly rather than computing price times
                    // zero.
                    aq.find(R.id.txtAmount).text("0");
                    aq.find(R.id.ItemText5).text("￥0");
                    getTotal(LLayout);
                }
            });

            //全部
            aq.find(R.id.btn1).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects all of this row's quantity2 at once.
                    int quantity = e.getQuantity2();
                    aq.find(R.id.txtAmount).text("" + quantity);
                    aq.find(R.id.ItemText5).text("￥" + WYUtils.numberFormat(e.getPrice() * quantity));
                    getTotal(LLayout);
                }
            });

            // getTotal parses this tag as a double unit price, and the confirm handler reads the
            // title tag and the row's id tag; removing any of them breaks totals and submission.
            aq.find(R.id.txtAmount).tag(e.getPrice() + "");
            aq.find(R.id.layout).tag(e.getTitle());

            itemView.setTag(e.getId());
            LLayout.addView(itemView);
        }

        // Runs once after all rows exist so the totals match the starting amounts; for an empty
        // list both show zero.
        getTotal(LLayout);
    }

    /**
     * Recomputes from the views, not from currentDataTemp, summing quantity times tagged price
     * over every amount field. Amounts 2 and 3 with prices 10.0 and 4.5 give a total of 33.5 and a
     * quantity_total of 5, which is stored in QUANTITY and shown.
     */
    private void getTotal(LinearLayout LLayout) {
        double total = 0;
        int quantity_total = 0;

        for (int i = 0; i < LLayout.getChildCount(); i++) {
            LinearLayout LLayout_goods = (LinearLayout) LLayout.getChildAt(i);
            for (int j = 0; j < LLayout_goods.getChildCount(); j++) {
                if (LLayout_goods.getChildAt(j) instanceof RelativeLayout) {
                    RelativeLayout LLayout_goods_item = (RelativeLayout) LLayout_goods.getChildAt(j);
                    for (int k = 0; k < LLayout_goods_item.getChildCount(); k++) {
                        if (LLayout_goods_item.getChildAt(k) instanceof LinearLayout) {
                            LinearLayout LLayout2 = (LinearLayout) LLayout_goods_item.getChildAt(k);
                            TextView txtAmount = (TextView) LLayout2.getChildAt(2);
                            int quantity = Integer.valueOf(txtAmount.getText().toString()); // 数量
                            double price = Double.valueOf(txtAmount.getTag().toString());
                            quantity_total += quantity;
                            total += quantity * price;
                        }
                    }
                }
            }
        }

        QUANTITY = quantity_total;
        aQuery.find(R.id.txtTotal).text("￥" + WYUtils.numberFormat(total));
        aQuery.find(R.id.txtQuantity).text("共" + quantity_total + "件商品");
    }

    /**
     * Receives -1 from either loading callback and shows a load-failure toast; other what values
     * are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
