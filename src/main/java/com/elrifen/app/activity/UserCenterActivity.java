/*
 * Shows the signed-in user's profile summary and role-specific extras, reading everything from the
 * UserSessionInfo singleton. onCreate tints the bars by role and wires the back button, navigation
 * to UserInfoActivity and a logout confirmation. For sellers or managers it also fetches the
 * managed region asynchronously and reveals it when the reply succeeds. The profile fields are
 * rebound in onResume, not onCreate, so edits made in UserInfoActivity show when the user returns.
 * bindMenu attaches an adapter only when the partner role adds entries.
 */
package com.elrifen.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.adapter.MenuAdapter2;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*********************************************
 *
 * 用户中心
 *
 ********************************************/
public class UserCenterActivity extends BaseActivity
{
    private RoundedImageView imgHeader;
    private LinearLayoutForListView listView;
    /**
     * Created only when bindMenu has entries; stays null for users without the partner role.
     */
    private MenuAdapter2 adapter;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        // Sizes the placeholder view to the status bar height so the top bar sits below it; false
        // makes AQuery treat the value as pixels rather than dp.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // Seller is checked first, so a user who is both seller and manager gets the green theme;
        // any other role keeps the layout's default colors.
        if(UserSessionInfo.getInstance().isSeller())
        {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        }
        else if(UserSessionInfo.getInstance().isManager())
        {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        imgHeader = (RoundedImageView) findViewById(R.id.imgHeader);
        listView  = (LinearLayoutForListView) findViewById(R.id.listView);

        // 返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 个人资料
        aQuery.find(R.id.layoutTop).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(thisActivity, UserInfoActivity.class);
                startActivity(intent);
            }
        });

        // 退出系统
        aQuery.find(R.id.buttonExit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new QMUIDialog.MessageDialogBuilder(thisActivity)
                        .setTitle("询问")
                        .setMessage("确认退出当前账号？")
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
                                // The dialog is dismissed before leaving so it does not outlive
                                // this screen; moving to the login screen is left to AppManager.
                                AppManager.getInstance().startLoginActivity(thisActivity);
                            }
                        })
                        .show();
            }
        });


        // 业务地区
        if (UserSessionInfo.getInstance().isSeller() || UserSessionInfo.getInstance().isManager())
        {
            // The progress dialog is shown only on this path, and the callback hides it first,
            // before any status check, so an error reply still clears it.
            showProgressDialog("正在加载...");
            HashMap<String, Object> params = new HashMap<String, Object>();
            NetWorkService serv = new NetWorkService(thisActivity);
            serv.ajax("https://app.example/App/GetManageRegion", params, new NetWorkService.Callback() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    hideProgressDialog();
                    // Only HTTP 200 with a body code of "0" shows the region; any other status or
                    // code, or a parse exception, leaves txtManageRegion as the layout set it, and
                    // exceptions are only logged.
                    if (status.getCode() == 200)
                    {
                        try
                        {
                            JSONObject json = JSON.parseObject(object);
                            String code = JSONHelper.getString(json, "code");
                            if ("0".equals(code))
                            {
                                // The data field is shown as given after the label, so data "X"
                                // displays as 业务地区：X.
                                aQuery.find(R.id.txtManageRegion).text("业务地区：" + JSONHelper.getString(json, "data"));
                                aQuery.find(R.id.txtManageRegion).visible();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        bindMenu(); // 菜单绑定
    }


    // 菜单绑定
    private void bindMenu()
    {
        // Entries are NewsEntity objects with only the title filled in.
        List<NewsEntity> list = new ArrayList<>();
        if(UserSessionInfo.getInstance().isPartner())
        {
            NewsEntity profile = new NewsEntity();
            profile.setTitle("星伙伴资料");
            list.add(profile);
            NewsEntity address = new NewsEntity();
            address.setTitle("我的地址");
            list.add(address);
        }

        // With no entries, as for any non-partner, the list view gets no adapter and shows
        // nothing.
        if(list.size()>0)
        {
            adapter = new MenuAdapter2(thisActivity, list);
            listView.setAdapter(adapter);
        }
    }

    // 绑定用户信息
    private void bindUserInfo()
    {
        // Reads the session each time, so a new imgurl saved by UserInfoActivity appears here; the
        // default drawable is passed to loadImage as the fallback image.
        UserSessionInfo user = UserSessionInfo.getInstance();
        FileHelper fileHelper = new FileHelper();
        fileHelper.loadImage(thisActivity, imgHeader, user.getImgurl(), R.drawable.bg_photo_default);
        aQuery.find(R.id.txtRegion).text(user.getFullRegionname());
        aQuery.find(R.id.txtPhone).text(user.getMobile());
        aQuery.find(R.id.txtName).text(user.getUserName());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding here refreshes the header and fields every time the screen returns to the
        // foreground.
        bindUserInfo();
    }
}
