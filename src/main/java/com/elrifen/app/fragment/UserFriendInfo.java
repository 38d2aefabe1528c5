/*
 * Builds and refreshes an account screen. A single instance tied to one BaseActivity inflates the
 * layout, sizes the header and partner-button decorations from the screen width, and fills a menu
 * list. Each onResume first redraws user details from the session held on the device, then asks
 * the server for fresh user info. On success it overwrites the session and redraws; for friend
 * accounts a second request picks which of two partner-application panels to show. getView must
 * run before onResume, because onResume uses the views and AQuery that getView sets.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.activity.ApplyActivity;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.adapter.MenuAdapter;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ManagerEntity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.ManagerService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFriendInfo {

    /**
     * Holds at most one instance; getInstance replaces it whenever a different activity object
     * asks.
     */
    private static UserFriendInfo instance;

    private BaseActivity thisActivity;

    private AQuery aQuery;


    private LinearLayoutForListView listView;

    private MenuAdapter adapter;

    private RoundedImageView imgHeader;

    /**
     * Stays true only until the first loadUserInfo call builds its parameters, so every later
     * request on this instance sends visit "0".
     */
    private boolean firstLoad = true;

    private UserFriendInfo(BaseActivity activity) {
        thisActivity = activity;
    }

    /**
     * Compares activities by reference, so repeated calls from the same activity get the same
     * object back, and fields such as firstLoad keep their values between calls.
     */
    public static UserFriendInfo getInstance(BaseActivity activity) {
        // A new screen (after a new login) gets its own instance.
        if (instance == null || instance.thisActivity != activity) instance = new UserFriendInfo(activity);
        return instance;
    }

    /** The screen is gone: its instance goes too, rather than keep the finished screen. */
    public static void release(BaseActivity activity) {
        // Clears only when the given activity owns the current instance, so a release from an
        // older screen does not drop a newer screen's instance.
        if (instance != null && instance.thisActivity == activity) instance = null;
    }

    public View getView() {

        View root = LayoutInflater.from(thisActivity).inflate(R.layout.fragment_mine_friend, null);

        // Every later find in bindUserInfo and in the network callbacks searches inside this root,
        // so those methods need getView to have run first or aQuery is still null.
        this.aQuery = new AQuery(root);

        this.imgHeader = (RoundedImageView) root.findViewById(R.id.imgHeader);

        this.listView = (LinearLayoutForListView) root.findViewById(R.id.listView);

        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        aQuery.find(R.id.buttonPartner).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, ApplyActivity.class));
            }
        });


        View aLine = root.findViewById(R.id.aLine);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) aLine.getLayoutParams();
        // Both margins come from a sixth of the screen width; on a 720 px wide screen the left
        // margin is 120 px and the right margin is 120 px plus the pixel size of 5 dp.
        params1.leftMargin = (WYUtils.getScreenWidth() / 6);
        params1.rightMargin = (WYUtils.getScreenWidth() / 6 + WYUtils.dip2px(5));
        aLine.setLayoutParams(params1);

        View aImg1 = root.findViewById(R.id.aImg1);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) aImg1.getLayoutParams();
        // On a 720 px screen this is 120 px minus the pixel size of 20 dp.
        params2.leftMargin = (WYUtils.getScreenWidth() / 6 - WYUtils.dip2px(20));
        aImg1.setLayoutParams(params2);

        View aImg3 = root.findViewById(R.id.aImg3);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) aImg3.getLayoutParams();
        params3.rightMargin = (WYUtils.getScreenWidth() / 6 - WYUtils.dip2px(7));
        aImg3.setLayoutParams(params3);

        // The button takes 60% of the screen width, for example 432 px on a 720 px screen.
        aQuery.find(R.id.buttonPartner).width(WYUtils.getScreenWidth() * 60 / 100, false);


        // Keeps the header at a 720:400 width-to-height ratio, so a 720 px screen gives 400 px and
        // a 1080 px screen gives 600 px.
        int bgheight = WYUtils.getScreenWidth() * 400 / 720;
        aQuery.find(R.id.layoutTop).width(WYUtils.getScreenWidth(), false);
        aQuery.find(R.id.layoutTop).height(bgheight, false);
        // AQuery's margin takes dp, so the pixel offset is converted back: with a 400 px header at
        // density 2 the offset is 200 − 96 = 104 px, passed as 52 dp, half the header height less
        // 48 dp.
        aQuery.find(R.id.imgHeader).margin(0, WYUtils.px2dip(bgheight / 2 - WYUtils.dip2px(48)), 0, 0);


        // The menu is built only here, so a change in partner status shows in the menu only after
        // getView is called again.
        bindMenu();
        return root;
    }



    /**
     * Builds five fixed entries, plus one more at the top for partners. Each entry's url field
     * carries a drawable resource id turned into text, not a web address.
     */
    private void bindMenu() {
        List<NewsEntity> menuList = new ArrayList<NewsEntity>();

        if (UserSessionInfo.getInstance().isPartner()) {
            NewsEntity entity5 = new NewsEntity();
            entity5.setTitle("我的订单");
            entity5.setUrl(String.valueOf(R.drawable.icon_menu_order));
            menuList.add(entity5);
        }

        NewsEntity entity1 = new NewsEntity();
        entity1.setTitle("我的收藏");
        entity1.setUrl(String.valueOf(R.drawable.icon_menu_favorite));
        menuList.add(entity1);

        NewsEntity entity2 = new NewsEntity();
        entity2.setTitle("离线缓存");
        entity2.setUrl(String.valueOf(R.drawable.icon_menu_cache));
        menuList.add(entity2);


        NewsEntity entity3 = new NewsEntity();
        entity3.setTitle("个人设置");
        entity3.setUrl(String.valueOf(R.drawable.icon_menu_setting));
        menuList.add(entity3);


        NewsEntity entity4 = new NewsEntity();
        entity4.setTitle("反馈投诉");
        entity4.setUrl(String.valueOf(R.drawable.icon_menu_feedback));
        menuList.add(entity4);


        NewsEntity entity6 = new NewsEntity();
        entity6.setTitle("关于");
        entity6.setUrl(String.valueOf(R.drawable.icon_menu_about));
        menuList.add(entity6);

        this.adapter = new MenuAdapter(thisActivity, menuList);
        this.listView.setAdapter(adapter);
    }

    /**
     * Reads only from the session held on the device, so it can redraw at once before any network
     * reply, and again after loadUserInfo saves new data.
     */
    private void bindUserInfo() {
        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
        aQuery.find(R.id.txtName).text(userSessionInfo.getUserName());
        aQuery.find(R.id.txtTypeName).text(userSessionInfo.getTypeName());
        aQuery.find(R.id.txtLocation).text(userSessionInfo.getRegionname());
        aQuery.find(R.id.txtCount).text("" + userSessionInfo.getVisitcount());

        // Hides the location icon when the region name is null or empty, so no icon sits beside
        // blank text.
        if (TextUtils.isEmpty(userSessionInfo.getRegionname()))
            aQuery.find(R.id.imgLocation).gone();
        else
            aQuery.find(R.id.imgLocation).visible();

        // The avatar comes from the first available source: the default image when there is no
        // URL, then a bitmap FileHelper already holds, and only then a download.
        if (TextUtils.isEmpty(userSessionInfo.getImgurl())) {
            imgHeader.setImageResource(R.drawable.bg_photo_default);
        } else {
            Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, userSessionInfo.getImgurl());
            if (bitmap != null) {
                imgHeader.setImageBitmap(bitmap);
            } else {
                aQuery.ajax(userSessionInfo.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>(){
                    @Override
                    public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                        // Any status other than 200, or a missing bitmap, falls back to the
                        // default image rather than leaving the previous avatar.
                        if (status.getCode() != 200 || bitmap == null) {
                            imgHeader.setImageResource(R.drawable.bg_photo_default);
                        } else {
                            // cache the downloaded avatar before showing it
                            FileHelper.saveFile(thisActivity, bitmap, url);
                            imgHeader.setImageBitmap(bitmap);
                        }
                    }

                });
            }
        }

        ManagerService managerService = new ManagerService();
        // The manager is looked up by the session's region id; when no manager is found the label
        // shows "--".
        ManagerEntity managerEntity = managerService.getManager(userSessionInfo.getRegionid());
        if (managerEntity != null) {
            aQuery.find(R.id.txtManger).text(managerEntity.getUsername());
        } else
            aQuery.find(R.id.txtManger).text("--");
    }

    private void loadUserInfo() {
        // Tourists send no request, so the screen keeps what bindUserInfo drew from the session.
        if (UserSessionInfo.getInstance().isTourist()) return;

        String urlMyInfo = "https://app.teashop.example/App/UserInfo";
        Map<String, Object> params = new HashMap<>();
        // only the first load counts as a visit
        params.put("visit", firstLoad ? "1" : "0");
        params.put("action", "query");
        // Cleared before the request goes out, so even if the first request fails, later calls
        // still send "0".
        firstLoad = false;

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax(urlMyInfo, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // Non-200 replies change nothing on screen; parse errors are caught and printed.
                if (status.getCode() == 200) {
                    try {
                        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
                        JSONObject result = JSON.parseObject(object);
                        String code = JSONHelper.getString(result, "code");
                        if ("0".equals(code)) {
                            // The type id is read before saveUserInfo overwrites the session, so
                            // the old and new values can be compared.
                            String typeId = userSessionInfo.getTypeId();
                            userSessionInfo.saveUserInfo(object);
                            if (!typeId.equals(userSessionInfo.getTypeId())) {
                                // A changed account type opens the login activity, but this
                                // callback still goes on to bindUserInfo afterwards.
                                AppManager.getInstance().startLoginActivity(thisActivity);
                            }
                            bindUserInfo();
                            // Checks the session just saved, so the friend status reflects the
                            // fresh server data.
                            if(UserSessionInfo.getInstance().isFriend()) {
                                Map<String, Object> params = new HashMap<>();
                                params.put("action", "query");

                                NetWorkService netWorkService = new NetWorkService(thisActivity);
                                netWorkService.ajax("https://app.teashop.example/App/ApplyInfo", params, new NetWorkService.Callback() {
                                    @Override
                                    public void callback(String url, String object, AjaxStatus status) {
                                        if (status.getCode() == 200) {
                                            try {
                                                JSONObject result = JSON.parseObject(object);
                                                String code = JSONHelper.getString(result, "code");
                                                int total = JSONHelper.getInt(result, "total");

                                                if("0".equals(code)) {
                                                    // A total of 0 shows only panel 0 and a total of 1
                                                    // shows only panel 1; any other total leaves both
                                                    // panels as they were.
                                                    if(total == 0) {
                                                        aQuery.find(R.id.layoutPartnerApply0).visible();
                                                        aQuery.find(R.id.layoutPartnerApply1).gone();
                                                    } else if(total == 1) {
                                                        aQuery.find(R.id.layoutPartnerApply0).gone();
                                                        aQuery.find(R.id.layoutPartnerApply1).visible();
                                                    }
                                                } else {
                                                    // A non-zero result code hides both panels.
                                                    aQuery.find(R.id.layoutPartnerApply0).gone();
                                                    aQuery.find(R.id.layoutPartnerApply1).gone();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                // Accounts that are not friends never request application info and
                                // always have both panels hidden.
                                aQuery.find(R.id.layoutPartnerApply0).gone();
                                aQuery.find(R.id.layoutPartnerApply1).gone();
                            }
                        } else if ("1".equals(code)) {
                            AppManager.getInstance().startLoginActivity(thisActivity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Redraws at once from the saved session, then starts the network refresh, which redraws again
     * when a successful reply arrives.
     */
    public void onResume() {
        bindUserInfo();
        loadUserInfo();
    }
}
