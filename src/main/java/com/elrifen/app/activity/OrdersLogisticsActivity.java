/*
 * Lets the user attach a shipping carrier and a tracking number to one order and send them to the
 * server. On creation it fetches the carrier list asynchronously into currentDataTemp, and the
 * carrier field's bottom sheet is built from that list. The scan button opens CaptureActivity, and
 * onActivityResult copies the scanned text into the tracking-number field. The submit button
 * checks both fields and posts them with the order id. On success it sets Constants.REFRESH_PAGE
 * and closes, so the previous screen can tell that the order changed.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersLogisticsActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks to recognise the result coming back from the
     * scanner.
     */
    private static final int SCANNING_REQUEST_CODE = 10001;
    /**
     * Order id read from the launching intent's "ordersid" extra and sent unchanged as the
     * "ordersid" parameter of the update request.
     */
    private String ORDERSID = "";

    /**
     * Carriers parsed from the GetLogistics response. The list is filled in the network callback,
     * so it stays empty until that response arrives, and tapping the carrier field does nothing
     * before then.
     */
    List <MenuEntity> currentDataTemp = new ArrayList<MenuEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_logistics);
        // Cleared when the screen opens and set to true only after a successful update, so the
        // flag records whether this screen changed the order.
        Constants.REFRESH_PAGE = false;
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
        // Managers see the manager colour on both the status bar and the top bar instead of the
        // layout's default colours.
        if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This placeholder also marks "no carrier chosen": the submit handler compares the field
        // text against this exact string.
        aQuery.find(R.id.textLogName).text("选择物流公司");

        ORDERSID = getIntent().getStringExtra("ordersid");

        // Submit starts disabled and is enabled only in the carrier field's click handler, once
        // the carrier list is non-empty.
        aQuery.find(R.id.buttonDeal).enabled(false);
        showProgressDialog("正在加载...");
        HashMap<String, Object> params = new HashMap<String, Object>();
        new NetWorkService(thisActivity).ajax("https://app.shop.example/App/GetLogistics", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String content, AjaxStatus status) {
                hideProgressDialog();
                // A status other than 200 only dismisses the progress dialog, and the carrier list
                // stays empty.
                if (status.getCode() == 200) {
                    try {
                        JSONObject obj = JSON.parseObject(content);
                        String code = JSONHelper.getString(obj, "code");
                        // A code of "0" means success; any other code shows the server's "text"
                        // message as a toast.
                        if("0".equals(code)){
                            JSONArray data = JSONArray.parseArray(JSONHelper.getString(obj, "data"));
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject item = (JSONObject) data.get(i);
                                String id = JSONHelper.getString(item, "id");
                                // Entries with an empty id are skipped, so the list can be shorter
                                // than the returned array.
                                if(!TextUtils.isEmpty(id)){
                                    MenuEntity menu = new MenuEntity();
                                    menu.setId(id);
                                    menu.setTitle(JSONHelper.getString(item, "name"));
                                    menu.setImgurl(JSONHelper.getString(item, "logo"));
                                    currentDataTemp.add(menu);
                                }
                            }
                        }else {
                            WYUtils.showToast(thisActivity, JSONHelper.getString(obj, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        aQuery.find(R.id.textLogName).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(currentDataTemp.size()>0){
                        aQuery.find(R.id.buttonDeal).enabled(true);
                        // Each sheet item uses the carrier name as both its label and its tag. The
                        // selection listener receives the name as the tag and writes it into the
                        // field, so only the name, not the id, reaches the update request.
                        QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(thisActivity);
                        for (MenuEntity item:currentDataTemp){
                            builder.addItem(item.getTitle(),item.getTitle());
                        }
                        builder.setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                            @Override
                            public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                                dialog.dismiss();
                                aQuery.find(R.id.textLogName).text(tag);
                            }
                        }).build().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        aQuery.find(R.id.buttonScan).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, CaptureActivity.class);
                // CLEAR_TOP keeps repeated scans from stacking: an existing CaptureActivity above
                // this screen is reused instead of a new one being added.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNING_REQUEST_CODE);
            }
        });

        aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String logname = aQuery.find(R.id.textLogName).getText().toString();
                String logno = aQuery.find(R.id.textLogno).getText().toString().trim();
                // If the field still holds the placeholder, no carrier was picked from the sheet.
                if(logname.equals("选择物流公司")){
                    WYUtils.showToast(thisActivity, "请选择物流公司");
                    return;
                }
                // The tracking number was trimmed when read, so a value of only spaces counts as
                // empty here.
                if(TextUtils.isEmpty(logno)){
                    WYUtils.showToast(thisActivity, "请填写物流单号");
                    return;
                }
                showProgressDialog("正在处理...");
                Map<String,Object> params = new HashMap<String, Object>();
                params.put("ordersid", ORDERSID);
                params.put("logname", logname);
                params.put("logno", logno);
                new NetWorkService(thisActivity).ajax("https://app.shop.example/App/UpdateOrdersLogistics", params, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String content, AjaxStatus status) {
                        hideProgressDialog();
                        if (status.getCode() == 200) {
                            try {
                                JSONObject obj = JSON.parseObject(content);
                                String code = JSONHelper.getString(obj, "code");
                                if("0".equals(code)){
                                    WYUtils.showToast(thisActivity, "操作成功");
                                    // Set just before finish() so the screen that opened this one
                                    // can reload the order.
                                    Constants.REFRESH_PAGE = true;
                                    finish();
                                }else {
                                    WYUtils.showToast(thisActivity, JSONHelper.getString(obj, "text"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        // Resets both fields to their initial state; the submit button keeps whatever enabled
        // state it already had.
        aQuery.find(R.id.buttonNotDeal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.textLogName).text("选择物流公司");
                aQuery.find(R.id.textLogno).text("");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the scanner request is handled; a cancelled scan leaves the
        // field unchanged.
        if (requestCode == SCANNING_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result");
                if(!TextUtils.isEmpty(scanResult)){
                    aQuery.find(R.id.textLogno).text(scanResult);
                    // Moves the cursor to the end of the inserted number so further typing appends
                    // to it.
                    aQuery.find(R.id.textLogno).getEditText().setSelection(scanResult.length());
                }
            }
        }
    }
}
