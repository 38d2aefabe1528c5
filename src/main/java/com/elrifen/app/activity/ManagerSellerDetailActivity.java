/*
 * Shows one dealer's details for the userid passed in the intent. onCreate colours the bars by
 * role, reads the extra and calls loadData. loadData requests the dealer endpoint with that userid
 * and fills five text fields from the first entry of the returned list.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 经销商详情
public class ManagerSellerDetailActivity extends BaseActivity {

    private ScrollView listView;

    /**
     * Never null after onCreate, because a missing or empty extra becomes an empty string, which
     * is still sent as the userid parameter.
     */
    private String USERID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_seller_detail);

        listView = (ScrollView) findViewById(R.id.scrollView);

        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // Roles are checked in order and the first match wins; a user with none of these roles
        // keeps the layout's colours.
        if (UserSessionInfo.getInstance().isPartner()) {
            aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
            aQuery.find(R.id.topBar).background(R.color.colorTopbar);
        } else if (UserSessionInfo.getInstance().isSeller()) {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        } else if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title scrolls back to the top.
                listView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        USERID = getIntent().getStringExtra("userid");
        if (TextUtils.isEmpty(USERID)) {
            USERID = "";
        }

        loadData();
    }

    private void loadData() {
        showProgressDialog("正在加载..");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", USERID);
        new NetWorkService(thisActivity).ajax("https://shop.example/App/GetSeller", params,
                new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String json, AjaxStatus status) {
                        hideProgressDialog();
                        // Non-200 responses, non-zero codes and parse errors are only logged,
                        // leaving the fields as the layout set them.
                        if (status.getCode() == 200) {
                            try {
                                JSONObject jo = JSON.parseObject(json);
                                if ("0".equals(JSONHelper.getString(jo, "code"))) {

                                    ProductService productService = new ProductService();
                                    List<ProductsEntity> dataList = productService.getSellerList(jo);
                                    // Only the first entry is used; an empty list changes nothing
                                    // on screen.
                                    if (dataList.size() > 0) {
                                        ProductsEntity product = dataList.get(0);
                                        aQuery.find(R.id.textUserno).text(product.getBarcode());
                                        aQuery.find(R.id.textName).text(product.getMenuname());
                                        aQuery.find(R.id.textPhone).text(product.getMemo());
                                        aQuery.find(R.id.textRegion).text(product.getTypename());
                                        // The quantity is shown with the 万 unit appended.
                                        aQuery.find(R.id.textTarget).text(product.getQuantity() + "万");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
}
