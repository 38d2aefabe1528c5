/*
 * Shows a join application form together with the regional manager for the user's region, looked
 * up through ManagerService. If a manager is found, their photo, name and staff number are shown,
 * with a dial button when a mobile number exists; if not, a toast asks the user to complete their
 * region and the screen closes after 2000 ms. Submitting checks three trimmed fields, disables the
 * button, shows a progress dialog and posts them through NetWorkService. A successful reply toasts
 * and closes after 2000 ms; otherwise the server's message is shown.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ManagerEntity;
import com.elrifen.app.service.ManagerService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class ApplyActivity extends BaseActivity {

    private RoundedImageView imgHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);

        // 开启键盘调整大小
        keyboardEnable();

        // 顶部预留距离
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // 设置头像，加载其区域经理
        imgHeader = (RoundedImageView) findViewById(R.id.imgHeader);

        // Declared final because the dial click listener captures it. The region id comes from the
        // shared UserSessionInfo session.
        final ManagerEntity m = new ManagerService().getManager(UserSessionInfo.getInstance().getRegionid());

        if (m != null) {
            new FileHelper().loadImage(thisActivity, imgHeader, m.getImgurl(), R.drawable.bg_photo_default);
            aQuery.find(R.id.txtUserName).text(m.getUsername());
            aQuery.find(R.id.txtUserNo).text("工号: " + m.getUserno());

            // This code attaches a dial listener only when the mobile number is non-empty.
            if (!TextUtils.isEmpty(m.getMobile())) {
                aQuery.find(R.id.imgMobile).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m.getMobile()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        } else {
            WYUtils.showToast(thisActivity, "请在个人设置里完善地区信息");
            // The delay leaves the toast visible before closing. onCreate keeps running meanwhile,
            // so the back and submit handlers are still wired.
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        // 返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 提交
        aQuery.find(R.id.buttonOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only entry count as empty in the checks below.
                String mobile = aQuery.find(R.id.txtPhone).getText().toString().trim();
                String name = aQuery.find(R.id.txtName).getText().toString().trim();
                String content = aQuery.find(R.id.txtContent).getText().toString().trim();

                // Checks run phone, then name, then content. Only the first empty field is
                // reported, and the method returns before any request is sent.
                if (TextUtils.isEmpty(mobile)) {
                    WYUtils.showToast(thisActivity, "请输入联系方式");
                    return;
                } else if (TextUtils.isEmpty(name)) {
                    WYUtils.showToast(thisActivity, "请输入个人或企业名称");
                    return;
                } else if (TextUtils.isEmpty(content)) {
                    WYUtils.showToast(thisActivity, "请输入加盟形式和内容");
                    return;
                }

                // Blocks repeat taps while the request is in flight; the callback re-enables the
                // button.
                aQuery.find(R.id.buttonOK).clickable(false);
                showProgressDialog("正在处理...");

                // Sends the keys name, mobile and contents, plus action set to "update".
                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                params.put("mobile", mobile);
                params.put("contents", content);
                params.put("action", "update");

                new NetWorkService(thisActivity).ajax("https://app.example/App/ApplyInfo", params, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String data, AjaxStatus status) {
                        // Runs before the status check, so the button and dialog are restored for
                        // every reply, including failures.
                        aQuery.find(R.id.buttonOK).clickable(true);
                        hideProgressDialog();

                        // For any status other than 200 nothing more happens: no message is shown.
                        if (status.getCode() == 200) {
                            try {
                                JSONObject json = JSON.parseObject(data);
                                // Success is judged only by the "code" field reading "0"; any
                                // other value shows the reply's "text" field as a toast.
                                if ("0".equals(JSONHelper.getString(json, "code"))) {
                                    WYUtils.showToast(thisActivity, "上传成功");
                                    AQUtility.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 2000);
                                } else {
                                    WYUtils.showToast(thisActivity, JSONHelper.getString(json, "text"));
                                }
                            } catch (Exception e) {
                                // A parse failure is only printed to the log; the user sees no
                                // message.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }
}
