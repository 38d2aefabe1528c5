/*
 * Lists up to 100 orders fetched with status 1 (pending shipment) into layoutOrders0, one inflated
 * row each showing image, date, recipient name and city, total and a product summary. loadOrders
 * runs from onCreate. It runs again from onResume whenever Constants.REFRESH_PAGE has been set,
 * such as by the sub-order confirm step, and the flag is cleared first. Tapping a row opens
 * OrdersSellerDetailActivity. The row's deal button builds a menu of the order's sub-orders, and
 * choosing one opens OrdersLogisticsActivity with that subid.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.entitys.ContextMenuEntity;
import com.elrifen.app.entitys.OrdersEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.OrdersService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.MyContextMenu;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersSellerActivity1 extends BaseActivity {

    private LinearLayout layoutOrders0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_seller1);

        //保持状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutOrders0 = (LinearLayout) findViewById(R.id.layoutOrders0);

        // Cleared here because loadOrders already runs below; otherwise a flag left set by another
        // screen would make the first onResume load the list a second time.
        Constants.REFRESH_PAGE = false;

        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        //判断页面是否需要刷新
        if (Constants.REFRESH_PAGE) {
            // Reset before the reload so that each time the flag is set it causes one reload, not
            // one per resume.
            Constants.REFRESH_PAGE = false;
            loadOrders();
        }
    }

    /**
     * 获取订单数据
     */
    private void loadOrders() {

        showProgressDialog("正在加载..");

        Map<String, Object> params = new HashMap<String, Object>();
        // Only the first page of 100 is requested, so any orders beyond that are not listed.
        params.put("pageindex", 1);
        params.put("pagesize", 100);
        params.put("status", 1); //待发货
        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.shop.example/App/GetOrders2", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                hideProgressDialog();

                // Non-200 replies, parse errors and codes other than "0" all leave the current
                // list untouched, with no message to the user.
                if (status.getCode() == 200) {

                    try {
                        JSONObject jo = JSON.parseObject(json);

                        String code = JSONHelper.getString(jo, "code");
                        if ("0".equals(code)) {

                            List<OrdersEntity> list = new OrdersService().getList(jo);
                            createViews(list);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * 加载订单列表
     */
    private void createViews(List<OrdersEntity> list) {

        // The count in the heading is the number of orders returned, which is at most the page
        // size of 100.
        aQuery.find(R.id.txtOrders0).text("待发货的订单(" + list.size() + ")");

        layoutOrders0.removeAllViews();

        for (final OrdersEntity entity : list) {

            View viewRow = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_seller1, null);
            RoundedImageView ItemImage = (RoundedImageView) viewRow.findViewById(R.id.ItemImage);

            //设置图片
            if (!TextUtils.isEmpty(entity.getImgurl())) {
                FileHelper fileHelper = new FileHelper();
                fileHelper.loadImage(thisActivity, ItemImage, entity.getImgurl(), R.drawable.bg_photo_default);
            }

            AQuery aq = new AQuery(viewRow);

            Date createTime = DateTime.getDate(entity.getCreatetime());
            aq.find(R.id.textDate).text(DateTime.getTime(createTime, "yyyy年M月d日"));

            try {
                // getAddressid() is parsed as a JSON object holding "name" and "city"; if this
                // throws, both fields are blanked.
                JSONObject jo = JSONObject.parseObject(entity.getAddressid());
                aq.find(R.id.textName).text(JSONHelper.getString(jo, "name"));
                aq.find(R.id.textCity).text(JSONHelper.getString(jo, "city"));
            } catch (Exception e) {
                e.printStackTrace();
                aq.find(R.id.textName).text("");
                aq.find(R.id.textCity).text("");
            }

            aq.find(R.id.textTotal).text("￥" + WYUtils.numberFormat(entity.getTotal()));
            aq.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing happens when the order has no sub-orders, whether that is an empty
                    // string or the literal "[]".
                    if (!TextUtils.isEmpty(entity.getSubOrders()) && !entity.getSubOrders().equals("[]")) {

                        JSONArray jsa = JSONArray.parseArray(entity.getSubOrders());

                        List<ContextMenuEntity> menus = new ArrayList<ContextMenuEntity>();

                        for (int i = 0; i < jsa.size(); i++) {
                            JSONObject jo = jsa.getJSONObject(i);

                            // Line breaks in each sub-order's text become <br/> tags, and its
                            // "subid" becomes the menu item's tag.
                            String text = JSONHelper.getString(jo, "text").replace("\n", "<br/>");
                            String id = JSONHelper.getString(jo, "subid");

                            ContextMenuEntity menu = new ContextMenuEntity(text, id, null);
                            menus.add(menu);
                        }

                        MyContextMenu menu = new MyContextMenu(thisActivity, false, menus);
                        menu.setItemClickListener(new MyContextMenu.onItemClickListener() {
                            @Override
                            public void onItemClick(ContextMenuEntity item) {
                                Intent intent = new Intent(thisActivity, OrdersLogisticsActivity.class);
                                // The chosen sub-order's id is passed under the "ordersid" key.
                                intent.putExtra("ordersid", item.getTag());
                                startActivity(intent);
                            }
                        });
                    }

                }
            });

            aq.find(R.id.layout).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity.class);
                    intent.putExtra("ordersid", entity.getOrdersid());
                    startActivity(intent);
                }
            });

            // The summary names up to three products, each followed by 、, then drops the last
            // separator and appends the order's quantity. For example, titles A, B, C, D with
            // quantity 5 give 订货: A、B、C等5件. With no products it stays as 订货: alone.
            String products = "订货: ";
            int i = 0;

            for (final ProductsEntity productsEntity : entity.getListPro()) {
                if (i >= 3) {
                    break;
                }
                products += productsEntity.getTitle() + "、";
                i++;
            }

            if (i > 0) {
                products = products.substring(0, products.length() - 1) + "等" + entity.getQuantity() + "件";
            }
            aq.find(R.id.textProducts).text(products);

            layoutOrders0.addView(viewRow);

        }
    }


}
