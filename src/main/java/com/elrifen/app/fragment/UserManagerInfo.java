/*
 * Builds and refreshes a manager's profile page for one host activity. getView inflates the
 * layout, sizes the header from the screen width, wires the tiles to open other screens and binds
 * a fixed menu. onResume first shows the session's stored user data, then starts a chain of
 * requests: user info, then order statistics, then the latest message. Each request is started
 * from the previous one's callback, so they always run in that order. getView must run before
 * onResume, because the views and the AQuery wrapper that every bind step uses are only assigned
 * there.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.ManagerSellerActivity;
import com.elrifen.app.activity.MessageActivity;
import com.elrifen.app.activity.OrdersSellerActivity0;
import com.elrifen.app.activity.SellerFriendActivity;
import com.elrifen.app.activity.SellerPartnerActivity;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.adapter.MenuAdapter;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.MessageService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;
import com.elrifen.app.view.RoundProgressBar;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kept as one shared instance per host activity, so the page's fields survive between getView and
 * later onResume calls on the same screen.
 */
public class UserManagerInfo {

    /**
     * Holds a reference to the current host activity until release clears it or another activity
     * replaces it.
     */
    private static UserManagerInfo instance;
    /**
     * Used to inflate the layout, start the screens the tiles open, and create each network
     * service.
     */
    private BaseActivity thisActivity;

    /**
     * Set by getView and wraps the newest inflated view, so every later update lands on the last
     * view that was returned.
     */
    private AQuery aQuery;
    private RoundedImageView imgHeader;
    private LinearLayoutForListView listView;
    private MenuAdapter adapter;
    private RoundProgressBar roundProgressBar101;
    private RoundProgressBar roundProgressBar202;
    private RoundProgressBar roundProgressBar203;

    /**
     * True only until the first loadUserInfo of this instance, so only that request sends visit=1;
     * a new host activity gets a new instance and starts at true again.
     */
    private boolean firstLoad = true;


    private UserManagerInfo(BaseActivity context) {
        thisActivity = context;
    }

    /**
     * Compares activities by reference: the same activity gets its existing instance back, and any
     * other activity replaces it with a fresh one.
     */
    public static UserManagerInfo getInstance(BaseActivity context) {
        if (instance == null || instance.thisActivity != context) {
            instance = new UserManagerInfo(context);
        }
        return instance;
    }

    /** The screen is gone: its instance goes too, rather than keep the finished screen. */
    public static void release(BaseActivity context) {
        // Clears the instance only when the caller owns it, so releasing an older screen cannot
        // drop the instance of a screen created after it.
        if (instance != null && instance.thisActivity == context) instance = null;
    }

    /**
     * Each call inflates a new view and overwrites all view fields, so a repeated call moves later
     * updates onto the new view.
     */
    public View getView() {

        View curView = LayoutInflater.from(thisActivity).inflate(R.layout.fragment_mine_manager, null);
        aQuery = new AQuery(curView);
        imgHeader = (RoundedImageView) curView.findViewById(R.id.imgHeader);
        listView = (LinearLayoutForListView) curView.findViewById(R.id.listView);
        roundProgressBar101 = (RoundProgressBar) curView.findViewById(R.id.roundProgressBar101);
        roundProgressBar202 = (RoundProgressBar) curView.findViewById(R.id.roundProgressBar202);
        roundProgressBar203 = (RoundProgressBar) curView.findViewById(R.id.roundProgressBar203);

        // Keeps the header at a 720:400 shape, for example a 1080 px wide screen gives a 600 px
        // high header.
        int h = WYUtils.getScreenWidth() * 400 / 720;
        aQuery.find(R.id.layoutTop).width(WYUtils.getScreenWidth(), false);
        aQuery.find(R.id.layoutTop).height(h, false);
        // Converts half the header height minus 18 dp back to dp for AQuery's margin. With h = 600
        // and density 3, 18 dp is 54 px, 300 - 54 leaves 246 px, which is about 82 dp.
        int margin = WYUtils.px2dip(h / 2 - WYUtils.dip2px(18.0f));//获取距离appbar
        aQuery.find(R.id.imgHeader).margin(20, margin, 10, 0);

        // The icon and name sit 5 dp below the avatar's top margin, so they use the adjusted
        // value.
        margin = margin + 5;// 再下移5dp
        aQuery.find(R.id.img1).margin(0, margin, 0, 0);
        aQuery.find(R.id.txtName).margin(0, margin, 0, 0);

        // The tiles and the settings and message areas only start a screen, without extras, so
        // those screens must load their own data.
        aQuery.find(R.id.layout101).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, SellerPartnerActivity.class);
                thisActivity.startActivity(intent);

            }
        });
        aQuery.find(R.id.layout102).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, OrdersSellerActivity0.class);
                thisActivity.startActivity(intent);
            }
        });
        aQuery.find(R.id.layout103).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, SellerFriendActivity.class);
                thisActivity.startActivity(intent);
            }
        });
        aQuery.find(R.id.layout104).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, ManagerSellerActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        aQuery.find(R.id.buttonSetting).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, UserCenterActivity.class);
                thisActivity.startActivity(intent);
            }
        });
        aQuery.find(R.id.layoutMessage).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, MessageActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        // The count badges start hidden and only appear once loadStat receives a count above zero.
        aQuery.find(R.id.text101).gone();
        aQuery.find(R.id.text102).gone();
        aQuery.find(R.id.text103).gone();
        aQuery.find(R.id.text104).gone();

        bindMenu();

        return curView;
    }

    /**
     * Builds the fixed four-item menu in display order. Each entry's url holds a drawable resource
     * id written as a decimal string, not a web address.
     */
    private void bindMenu() {
        List<NewsEntity> list = new ArrayList<>();

        // url 中存放菜单图标的资源id
        NewsEntity entity11 = new NewsEntity();
        entity11.setTitle("我的收藏");
        entity11.setUrl(String.valueOf(R.drawable.icon_menu_favorite));
        list.add(entity11);

        NewsEntity entity5 = new NewsEntity();
        entity5.setTitle("个人设置");
        entity5.setUrl(String.valueOf(R.drawable.icon_menu_setting));
        list.add(entity5);

        NewsEntity entity6 = new NewsEntity();
        entity6.setTitle("反馈投诉");
        entity6.setUrl(String.valueOf(R.drawable.icon_menu_feedback));
        list.add(entity6);

        NewsEntity entity9 = new NewsEntity();
        entity9.setTitle("关于");
        entity9.setUrl(String.valueOf(R.drawable.icon_menu_about));
        list.add(entity9);

        adapter = new MenuAdapter(thisActivity, list);
        listView.setAdapter(adapter);

    }

    /**
     * Fills the name, phone and avatar from the session singleton; it is called again after a
     * successful user-info refresh.
     */
    private void bindUserInfo() {
        UserSessionInfo userInfo = UserSessionInfo.getInstance();
        aQuery.find(R.id.txtName).text(userInfo.getUserName() + "  " + userInfo.getUserName2());
        aQuery.find(R.id.txtPhone).text(userInfo.getMobile());

        // An empty image url shows the default photo. Otherwise the bitmap kept by FileHelper is
        // used; only when there is none is the image downloaded.
        if (TextUtils.isEmpty(userInfo.getImgurl())) {
            imgHeader.setImageResource(R.drawable.bg_photo_default);
        } else {
            Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, userInfo.getImgurl());
            if (bitmap != null)
                imgHeader.setImageBitmap(bitmap);
            else {
                // A downloaded image is saved under its url, so the next bind finds it in the
                // cache. A status other than 200, or a null bitmap, falls back to the default
                // photo.
                aQuery.ajax(userInfo.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap bm, AjaxStatus status) {
                        if (status.getCode() == 200 && bm != null) {
                            FileHelper.saveFile(thisActivity, bm, url);
                            imgHeader.setImageBitmap(bm);
                        } else {
                            imgHeader.setImageResource(R.drawable.bg_photo_default);
                        }
                    }
                });
            }
        }
    }

    /**
     * Tourists skip the whole request chain. Because loadStat and loadMessage are only started
     * from these callbacks, a tourist never gets statistics or a message either.
     */
    private void loadUserInfo() {


        if (UserSessionInfo.getInstance().isTourist()) return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("visit", firstLoad ? "1" : "0");
        params.put("action", "query");
        // The flag is cleared before any response arrives, so a failed first request still counts
        // as the visit and later calls send "0".
        firstLoad = false;


        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax("https://app.teashop.example/App/UserInfo", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                // Started before the status check, so statistics and the message refresh even when
                // the user-info request fails.
                loadStat();

                if (status.getCode() == 200) {
                    try {
                        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {

                            // The type id is read before saveUserInfo overwrites the session. If
                            // the server returns a different type, the login screen is opened, and
                            // the old fields are still rebound.
                            String typeId = userSessionInfo.getTypeId();
                            userSessionInfo.saveUserInfo(json);
                            if (!typeId.equals(userSessionInfo.getTypeId())) {
                                AppManager.getInstance().startLoginActivity(thisActivity);
                            }
                            bindUserInfo();
                        } else if ("1".equals(code)) {
                            // A response code of "1" sends the user to login without rebinding.
                            // Any other code leaves the page unchanged.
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
     * Sends no parameters. The callback starts loadMessage before it checks the status, so the
     * message area is refreshed on every outcome.
     */
    private void loadStat() {

        Map<String, Object> params = new HashMap<String, Object>();

        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax("https://app.teashop.example/App/GetOrdersCount", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                loadMessage();

                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {

                            // Each badge gets its count padded by getFormat and is shown only for
                            // a count above zero. A count of 0 or less is hidden, though its text
                            // is still set.
                            int orders_audit = JSONHelper.getInt(jsonObject, "audit");
                            aQuery.find(R.id.text101).text(getFormat(orders_audit+""));
                            if (orders_audit > 0)
                                aQuery.find(R.id.text101).visible();
                            else
                                aQuery.find(R.id.text101).gone();

                            int orders_unpay = JSONHelper.getInt(jsonObject, "status0");
                            aQuery.find(R.id.text102).text(getFormat(orders_unpay+""));
                            if (orders_unpay > 0)
                                aQuery.find(R.id.text102).visible();
                            else
                                aQuery.find(R.id.text102).gone();

                            int orders_friend = JSONHelper.getInt(jsonObject, "friend");
                            aQuery.find(R.id.text103).text(getFormat(orders_friend+""));
                            if (orders_friend > 0)
                                aQuery.find(R.id.text103).visible();
                            else
                                aQuery.find(R.id.text103).gone();

                            int orders_seller = JSONHelper.getInt(jsonObject, "seller");
                            aQuery.find(R.id.text104).text(getFormat(orders_seller+""));
                            if (orders_seller > 0)
                                aQuery.find(R.id.text104).visible();
                            else
                                aQuery.find(R.id.text104).gone();


                            double yeji = JSONHelper.getDouble(jsonObject, "yeji");
                            aQuery.find(R.id.txtYeJi).text(yeji + "");

                            int parner = JSONHelper.getInt(jsonObject, "parner");
                            aQuery.find(R.id.txtParnerCount).text(parner + "");

                            // The seller count text reuses the same "seller" value that drives the
                            // fourth badge.
                            aQuery.find(R.id.textSellerCount).text(orders_seller + "");

                            int parner_100 = JSONHelper.getInt(jsonObject, "parner_100");
                            roundProgressBar202.setProgress(parner_100);

                            int seller_100 = JSONHelper.getInt(jsonObject, "seller_100");
                            roundProgressBar203.setProgress(seller_100);

                            int signup_next = JSONHelper.getInt(jsonObject, "target");
                            aQuery.find(R.id.txtTarget).text(signup_next + "");

                            double yeji100 = JSONHelper.getDouble(jsonObject, "yeji_100");
                            aQuery.find(R.id.txtYeJi100).text(yeji100 + "%");

                            int yejilast = JSONHelper.getInt(jsonObject, "yeji_last");
                            aQuery.find(R.id.txtYejiLast).text(yejilast + "");

                            double yejilast100 = JSONHelper.getDouble(jsonObject, "yeji_last_100");
                            // Adds an explicit sign: 12.5 becomes "+12.5%", -12.5 becomes
                            // "-12.5%", and zero prints as "0.0%", because a double is joined as
                            // text.
                            if (yejilast100 > 0)
                                aQuery.find(R.id.txtYejiLast100).text("+" + yejilast100 + "%");
                            else if (yejilast100 == 0)
                                aQuery.find(R.id.txtYejiLast100).text(yejilast100 + "%");
                            else
                                aQuery.find(R.id.txtYejiLast100).text("-" + Math.abs(yejilast100) + "%");


                            //业绩含代理业绩占比

                            double yeji_g = yeji100;
                            // Bar widths are limited to 100 percent and then scaled to at most 60:
                            // 85.7 truncates to 85, then 85 * 60 / 100 = 51; 150 is limited to 100
                            // and gives 60.
                            if (yeji_g > 100) yeji_g = 100;

                            // Takes the magnitude so a fall draws a bar as long as a rise of the
                            // same size.
                            double yejilast_g = Math.abs(yejilast100);// 下降也按幅度画条
                            if (yejilast_g > 100) yejilast_g = 100;

                            aQuery.find(R.id.txtYeJi100).width(Double.valueOf(yeji_g).intValue() * 60 / 100);
                            aQuery.find(R.id.txtYejiLast100).width(Double.valueOf(yejilast_g).intValue() * 60 / 100);


                            //业绩占比扇形图
                            aQuery.find(R.id.txtYeJi2).text(yeji + "");

                            // The same "yeji_100" field shown as text above is read again as an
                            // int to drive the first progress ring.
                            int yeji_100_ = JSONHelper.getInt(jsonObject, "yeji_100");
                            roundProgressBar101.setProgress(yeji_100_);

                            //代理人数
                            int partner = JSONHelper.getInt(jsonObject, "parner");
                            // Reads "parner" a second time for another text view that shows the
                            // same partner count.
                            aQuery.find(R.id.txtParener).text(partner + "");

                            //阶段性订单成交量
                            int orderscount = JSONHelper.getInt(jsonObject, "orderscount");
                            aQuery.find(R.id.txtOrdersCount).text(orderscount + "");

                            //阶段性成交额
                            int orderstotal = JSONHelper.getInt(jsonObject, "orderstotal");
                            aQuery.find(R.id.txtOrdersTotal).text(orderstotal + "元");

                            int parner_year = JSONHelper.getInt(jsonObject, "parner_year");
                            // Shows the size of the yearly change and chooses the label and icon
                            // by its sign. Zero counts as an increase.
                            aQuery.find(R.id.textParnerYearCount).text(Math.abs(parner_year)+"");
                            if (parner_year < 0) {
                                aQuery.find(R.id.textParnerYear).text("本年减少");
                                aQuery.find(R.id.imgParnerYear).image(R.drawable.icon_partner0);
                            } else {
                                aQuery.find(R.id.textParnerYear).text("本年增加");
                                aQuery.find(R.id.imgParnerYear).image(R.drawable.icon_partner1);
                            }

                            int parner_month = JSONHelper.getInt(jsonObject, "parner_month");
                            // Applies the same rule to the month: negative shows the decrease
                            // label and icon, zero or positive shows the increase.
                            aQuery.find(R.id.textParnerMonthCount).text(Math.abs(parner_month)+"");
                            if (parner_month < 0) {
                                aQuery.find(R.id.textParnerMonth).text("本月减少");
                                aQuery.find(R.id.imgParnerMonth).image(R.drawable.icon_partner0);
                            } else {
                                aQuery.find(R.id.textParnerMonth).text("本月增加");
                                aQuery.find(R.id.imgParnerMonth).image(R.drawable.icon_partner1);
                            }

                            //订单总量
                            int orderallcount = JSONHelper.getInt(jsonObject, "ordersallcount");
                            aQuery.find(R.id.textOrdersAllCount).text(orderallcount+"");


                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Asks for the newest message with top1=1. Only the first entry of the parsed list is shown,
     * its content followed by its creation date as yyyy-MM-dd on a new line.
     */
    private void loadMessage() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("top1", 1);

        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax("https://app.teashop.example/App/GetMessage", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                // Starts as true, so a status other than 200, a code other than "0", an empty list
                // or any parse exception all clear the text and hide the message area.
                boolean gone = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {
                            MessageService service = new MessageService();
                            List<MessageEntity> list = service.getList(jsonObject);
                            if (list.size() > 0) {
                                MessageEntity entity=list.get(0);
                                Date time = DateTime.getDate(entity.getCreatetime());
                                aQuery.find(R.id.textMessage).text(entity.getContents()+"\n"+DateTime.getTime(time,"yyyy-MM-dd"));
                                gone = false;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (gone) {
                    aQuery.find(R.id.textMessage).text("");
                    aQuery.find(R.id.layoutMessage).gone();
                } else {
                    aQuery.find(R.id.layoutMessage).visible();
                }
            }
        });


    }

    /**
     * Pads the value with one space on each side, for example "3" becomes " 3 ". An empty or null
     * value gives two spaces.
     */
    private String getFormat(String val) {
        if (TextUtils.isEmpty(val)) {
            val = "";
        }
        return " " + val + " ";
    }

    /**
     * Shows the stored session data at once, then refreshes it and the rest of the page from the
     * server.
     */
    public void onResume(){
        bindUserInfo();
        loadUserInfo();
    }

}
