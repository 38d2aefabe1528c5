/*
 * Collects a consumer's name and a region picked from a RegionDialog, posts both with action
 * update, and on a response code of "0" stores the returned user JSON and token in UserSessionInfo
 * before opening MainActivity and closing itself. The chosen region id lives in the regionId
 * field. The dialog callback writes it and the submit handler reads it, so submission is refused
 * until a region has been picked.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.RegionDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费者注册(设置信息)
 */
public class RegionActivity extends BaseActivity {
    //选择区域
    private RegionDialog regionDialog;
    /**
     * Stays empty until the region dialog reports a choice, and the submit handler treats empty as
     * no region selected.
     */
    private String regionId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        keyboardEnable();

        //自定义顶部状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        //注册/完成
        aQuery.find(R.id.btnLogin).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtName = aQuery.find(R.id.txtName).getText().toString().trim();
                if (TextUtils.isEmpty(txtName)) {
                    WYUtils.showToast(thisActivity, "请输入您的姓名");
                    return;
                }
                if (TextUtils.isEmpty(regionId)) {
                    WYUtils.showToast(thisActivity, "请选择您所在的区域");
                    return;
                }
                // The button is disabled before the request and re-enabled first thing in the
                // callback, whatever the outcome, so a second tap cannot send a duplicate update
                // while one is in flight.
                aQuery.find(R.id.btnLogin).clickable(false);
                showProgressDialog("正在处理...");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("username", txtName);
                map.put("regionid", regionId);
                map.put("action", "update");
                new NetWorkService(thisActivity).ajax("https://app.teashop.example/App/UserInfoRegion", map, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String json, AjaxStatus status) {
                        aQuery.find(R.id.btnLogin).clickable(true);
                        hideProgressDialog();
                        // Only an HTTP 200 with a JSON code of "0" moves on. Any other status,
                        // code or parse failure leaves the user on this screen with the button
                        // enabled again and no message shown.
                        if (status.getCode() == 200) {
                            try {
                                JSONObject resultObj = JSON.parseObject(json);
                                String result = JSONHelper.getString(resultObj, "code");
                                if ("0".equals(result)) {
                                    //登录状态保存
                                    UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
                                    // The whole raw response is handed to saveUserInfo, while the
                                    // token is read separately from the same parsed object.
                                    userSessionInfo.saveUserInfo(json);
                                    userSessionInfo.setToken(JSONHelper.getString(resultObj, "token"));
                                    startActivity(new Intent(thisActivity, MainActivity.class));
                                    // Finishing removes this screen from the back stack, so back
                                    // from MainActivity does not return here.
                                    finish();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        //选择区域
        aQuery.find(R.id.txtRegion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRegion();
            }
        });
    }

    /**
     * 选择区域
     */
    private void selectRegion() {
        // The dialog is built once and reused. It receives the regionId current at first opening,
        // which is empty, and later choices arrive only through the callback, not by rebuilding
        // it.
        if (regionDialog == null) {
            regionDialog = new RegionDialog(thisActivity, regionId);
            regionDialog.setOnCallback(new RegionDialog.onCallback() {
                @Override
                public void callback(String _regionId, String name) {
                    regionId = _regionId;
                    aQuery.find(R.id.txtRegion).text(name);
                }
            });
        }
        regionDialog.show();
    }

    /**
     * 返回按钮退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks AppManager to exit the app and consumes the event, so the default back
        // handling, which would just finish this screen, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppManager.getInstance().exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
