/*
 * Signs a user in by one of three routes: phone number plus SMS code, a WeChat authorization code
 * picked up on resume, or a tourist session with fixed "tourist" values. The phone and WeChat
 * routes pass their values through RSAUtils.getRSA to a server endpoint. On a "0" reply code they
 * store the response and token in the UserSessionInfo singleton, then open RegionActivity when no
 * region id is saved, or MainActivity otherwise. Network or parse failures are posted to mHandler
 * as a what of -1, which shows a load-failure toast. The back key exits the whole app instead of
 * returning to an earlier screen.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrifen.app.R;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.RegionService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.RSAUtils;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Members used below but not declared here, such as thisActivity, aQuery, showProgressDialog,
 * hideSoftKeyBoard, checkPermissions and requestPermissions, come from BaseActivity.
 */
public class LoginActivity extends BaseActivity {

    private EditText txtPhone;
    private EditText txtCode;
    private TextView btnCode;
    private TextView btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtCode = (EditText) findViewById(R.id.txtCode);
        btnCode = (TextView) findViewById(R.id.btnCode);
        btnLogin = (TextView) findViewById(R.id.btnLogin);

        btnCode.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // The only phone check is an exact length of 11 after trimming, so any
                // 11-character text passes; the login button applies the same rule.
                if (txtPhone.getText().toString().trim().length() != 11) {
                    WYUtils.showToast(thisActivity, "请输入手机号码");
                    return;
                }
                txtCode.setFocusable(true);
                hideSoftKeyBoard();
                // 短信发送按钮
                // 启动倒计时
                new CountDownTimer(60000, 1000) {
                    // The timer ticks every 1000 ms over 60000 ms, and integer division turns, for
                    // example, 45300 ms left into "(45s)". The button stays unclickable through
                    // the ticks and is re-enabled in onFinish, which blocks a resend for about a
                    // minute.
                    public void onTick(long millisUntilFinished) {
                        btnCode.setText("请稍候(" + millisUntilFinished / 1000 + "s)");
                        btnCode.setClickable(false);
                    }

                    public void onFinish() {
                        btnCode.setText(getString(R.string.login_btncode));
                        btnCode.setClickable(true);
                    }
                }.start();
                // 发送验证码请求
                Map<String, Object> params = new HashMap<String, Object>();
                // The countdown is started before this request and does not depend on its result,
                // so it keeps running even when sending the code fails.
                params.put("userid", RSAUtils.getRSA(txtPhone.getText().toString().trim()));
                new NetWorkService(thisActivity).ajax("https://api.example/App/SmsCode", params, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String content, AjaxStatus status) {
                        // isError starts true and is cleared only once the body parses. A non-200
                        // status or a parse exception therefore both post the -1 message, while a
                        // parsed reply with a non-"0" code shows the server's "text" in a dialog
                        // instead.
                        boolean isError = true;
                        if (status.getCode() == 200) {
                            try {
                                JSONObject obj = JSON.parseObject(content);
                                String code = JSONHelper.getString(obj, "code");
                                isError = false;
                                if ("0".equals(code)) {
                                    WYUtils.showToast(thisActivity, "短信发送成功");
                                } else {
                                    WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(obj, "text"));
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
            }
        });

        btnLogin.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (txtPhone.getText().toString().trim().length() != 11) {
                    WYUtils.showToast(thisActivity, "请输入手机号码");
                    return;
                }
                // The SMS code must be exactly 4 characters after trimming.
                if (txtCode.getText().toString().trim().length() != 4) {
                    WYUtils.showToast(thisActivity, "请输入验证码");
                    return;
                }
                hideSoftKeyBoard();
                // Disabling the button stops a second login request while one is in flight; the
                // callback re-enables it whatever the outcome.
                btnLogin.setClickable(false);
                // 开始登录
                showProgressDialog("登录中...");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("userid", RSAUtils.getRSA(txtPhone.getText().toString().trim()));
                params.put("code", RSAUtils.getRSA(txtCode.getText().toString().trim()));
                new NetWorkService(thisActivity).ajax("https://api.example/App/Login", params, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String content, AjaxStatus status) {
                        // The dialog is hidden and the button restored before the reply is
                        // examined, so both happen on success, failure and parse errors alike.
                        hideProgressDialog();
                        btnLogin.setClickable(true);
                        boolean isError = true;
                        if (status.getCode() == 200) {
                            try {
                                JSONObject obj = JSON.parseObject(content);
                                String code = JSONHelper.getString(obj, "code");
                                isError = false;
                                if ("0".equals(code)) {
                                    UserSessionInfo usi = UserSessionInfo.getInstance();
                                    // 保存用户信息
                                    usi.saveUserInfo(content);
                                    // 保存Token
                                    usi.setToken(JSONHelper.getString(obj, "token"));
                                    // With no saved region id the user goes to RegionActivity
                                    // first, because MainActivity.onResume sends the user back to
                                    // login unless both token and region id are non-empty.
                                    if (TextUtils.isEmpty(usi.getRegionid())) {
                                        // 1)跳转到选择地区页面
                                        startActivity(new Intent(thisActivity, RegionActivity.class));
                                        finish();
                                    } else {
                                        // 2)直接跳转到首页
                                        startMainActivity();
                                    }
                                } else {
                                    WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(obj, "text"));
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
            }
        });

        aQuery.find(R.id.layoutTour).clicked(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // Every session field gets a fixed value, so MainActivity.onResume finds a
                // non-empty token and region id and stays open without any server call.
                UserSessionInfo.getInstance().setTypeId("0");
                UserSessionInfo.getInstance().setUserId("tourist");
                UserSessionInfo.getInstance().setToken("tourist");
                UserSessionInfo.getInstance().setRegionid("tourist");
                // 跳转到首页
                startMainActivity();
            }
        });

        aQuery.find(R.id.layoutWX).clicked(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // An auth request with scope snsapi_userinfo is sent through the SDK. Its result
                // is not handled here; the login only continues when onResume finds a code stored
                // under WEIXIN_LOGIN_CODE.
                IWXAPI api = WXAPIFactory.createWXAPI(thisActivity, "YOUR_WECHAT_APP_ID");
                // When registration fails, no request is sent and the toast asks the user to check
                // that the client is installed.
                if (api.registerApp("YOUR_WECHAT_APP_ID")) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                } else {
                    WYUtils.showToast(thisActivity, "请确认是否已安装微信客户端");
                }
            }
        });

        aQuery.find(R.id.layoutQQ).clicked(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // This entry only shows a toast; no login is attempted.
                WYUtils.showToast(thisActivity, "敬请期待");
            }
        });

        // Permissions are requested only when checkPermissions returns true.
        if (checkPermissions()) {
            requestPermissions();
        }

        // 重置微信登录状态
        WYUtils.setValue("WEIXIN_LOGIN_CODE", "");

        // 获取区域
        new RegionService().load(thisActivity);
    }

    // #############################################+++++事件处理及方法+++++#########################################
    // 重写返回按钮
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any back press with ACTION_DOWN exits the app through AppManager and consumes the event,
        // so this screen never returns to a previous one. All other keys and actions get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                AppManager.getInstance().exitApp();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shared by both login success paths and the tourist path; finishing removes the login screen
     * from the back stack.
     */
    private void startMainActivity() {
        startActivity(new Intent(thisActivity, MainActivity.class));
        finish();
    }

    // #############################################+++++回调函数+++++#########################################
    // 处理消息的实例
    private Handler mHandler = new Handler() {
        // Only what == -1 is handled, and all three network callbacks post it on failure; any
        // other value reaches only the default handling.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 数据加载失败
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // #############################################+++++回调事件+++++#########################################
    public void onResume() {
        super.onResume();
        // 判断微信登录回调状态
        String code = WYUtils.getValue("WEIXIN_LOGIN_CODE");
        // onCreate empties this key, so only a code stored after this screen was created starts a
        // login. Emptying it again before the request means a later resume does not send the same
        // code twice.
        if (!TextUtils.isEmpty(code)) {
            // 清除微信登录回调状态
            WYUtils.setValue("WEIXIN_LOGIN_CODE", "");
            // 开始登录
            showProgressDialog("登录中...");
            Map<String, Object> params = new HashMap<String, Object>();
            // Only the authorization code is sent. Success handling matches the phone login,
            // including the region check that decides between RegionActivity and MainActivity.
            params.put("code", RSAUtils.getRSA(code));
            new NetWorkService(thisActivity).ajax("https://api.example/App/WeiXinLogin", params, new NetWorkService.Callback() {
                @Override
                public void callback(String url, String content, AjaxStatus status) {
                    // The dialog is closed before any outcome is checked, so it also closes on
                    // failure.
                    hideProgressDialog();
                    boolean isError = true;
                    if (status.getCode() == 200) {
                        try {
                            JSONObject obj = JSON.parseObject(content);
                            String code = JSONHelper.getString(obj, "code");
                            isError = false;
                            if ("0".equals(code)) {
                                UserSessionInfo usi = UserSessionInfo.getInstance();
                                // 保存用户信息
                                usi.saveUserInfo(content);
                                // 保存Token
                                usi.setToken(JSONHelper.getString(obj, "token"));
                                if (TextUtils.isEmpty(usi.getRegionid())) {
                                    // 1)跳转到选择地区页面
                                    startActivity(new Intent(thisActivity, RegionActivity.class));
                                    finish();
                                } else {
                                    // 2)直接跳转到首页
                                    startMainActivity();
                                }
                            } else {
                                WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(obj, "text"));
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
        }
    }
}
