/*
 * Builds the seller's "mine" page as one view and fills it from the stored session and from three
 * server requests. `getView` inflates the layout, sizes the header, wires the navigation clicks
 * and builds the menu. `onResume` then shows the stored user details at once and starts a chain of
 * requests: user info, then order and performance statistics, then the latest message. Each
 * request starts only from the previous one's callback. Views are looked up through the `aQuery`
 * and view fields that `getView` sets, so `getView` must run before `onResume`.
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
import com.elrifen.app.activity.MessageActivity;
import com.elrifen.app.activity.OrdersSellerActivity0;
import com.elrifen.app.activity.OrdersSellerActivity1;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the seller's "mine" page. The instance keeps the activity of its screen, and every
 * request and view update below goes through that activity.
 */
public class UserSellerInfo {
    /**
     * The one shared instance; `getInstance` replaces it whenever a different activity asks.
     */
    private static UserSellerInfo instance = null;
    private AQuery aQuery;
    private BaseActivity thisActivity = null;
    private RoundedImageView imgHeader = null;
    private LinearLayoutForListView listView;
    private MenuAdapter adapter;
    /**
     * True only until the first `loadUserInfo` call on this instance, which then sends `visit` as
     * "1"; every later call sends "0".
     */
    private boolean firstLoad = true;
    private RoundProgressBar roundProgressBar101;


    private UserSellerInfo(BaseActivity activity) {
        this.thisActivity = activity;
    }

    /**
     * A new screen (after a new login) gets its own instance.
     */
    public static UserSellerInfo getInstance(BaseActivity activity) {
        // The activity check is by identity, so the same activity always gets back the same
        // instance with its `firstLoad` state.
        if (instance == null || instance.thisActivity != activity) {
            instance = new UserSellerInfo(activity);
        }
        return instance;
    }

    /** The screen is gone: its instance goes too, rather than keep the finished screen. */
    public static void release(BaseActivity activity) {
        // A release from an older screen leaves a newer screen's instance in place.
        if (instance != null && instance.thisActivity == activity) instance = null;
    }

    /**
     * Sets `aQuery`, `imgHeader`, `listView` and `roundProgressBar101`, which every later bind and
     * load method uses. Calling `onResume` first would fail on the null `aQuery`. A second call
     * rebinds those fields to the new view.
     */
    public View getView() {
        View view = LayoutInflater.from(thisActivity).inflate(
                R.layout.fragment_mine_seller, null);

        aQuery = new AQuery(view);

        imgHeader = (RoundedImageView) view.findViewById(R.id.imgHeader);
        listView = (LinearLayoutForListView) view.findViewById(R.id.listView);
        roundProgressBar101 = (RoundProgressBar) view.findViewById(R.id.roundProgressBar101);

        // Keeps a 720:400 header ratio in pixels (the false flag means the sizes are not dip). For
        // example, a 1080-pixel-wide screen gives a 600-pixel-high header.
        int height = WYUtils.getScreenWidth() * 400 / 720;
        aQuery.find(R.id.layoutTop).width(WYUtils.getScreenWidth(), false);
        aQuery.find(R.id.layoutTop).height(height, false);

        // Half the header height less 18 dip, converted to dip because AQuery's margin takes dip
        // values. This places the avatar, icon and name so they start 18 dip above the header's
        // middle.
        int padding = WYUtils.px2dip((height / 2) - WYUtils.dip2px(18));
        aQuery.find(R.id.imgHeader).margin(20, padding, 10, 0);
        aQuery.find(R.id.img1).margin(0, padding, 0, 0);
        aQuery.find(R.id.txtName).margin(0, padding, 0, 0);

        aQuery.find(R.id.layout101).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, OrdersSellerActivity0.class));

            }
        });
        aQuery.find(R.id.layout102).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, OrdersSellerActivity1.class));
            }
        });
        aQuery.find(R.id.layout103).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, SellerPartnerActivity.class));
            }
        });
        aQuery.find(R.id.layout104).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, SellerFriendActivity.class));
            }
        });

        aQuery.find(R.id.buttonSetting).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.startActivity(new Intent(thisActivity, UserCenterActivity.class));
            }
        });
        aQuery.find(R.id.layoutMessage).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, MessageActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        // The four count badges stay hidden until `loadStat` gets a count above zero for each.
        aQuery.find(R.id.text101).gone();
        aQuery.find(R.id.text102).gone();
        aQuery.find(R.id.text103).gone();
        aQuery.find(R.id.text104).gone();

        bindMenu();

        return view;
    }

    /**
     * Builds a fixed four-entry menu; each call makes a new adapter over a new list.
     */
    private void bindMenu() {
        List<NewsEntity> list = new ArrayList<NewsEntity>();

        // the url field carries the menu icon's resource id as text
        NewsEntity entity1 = new NewsEntity();
        entity1.setTitle("我的收藏");
        entity1.setUrl(String.valueOf(R.drawable.icon_menu_favorite));
        list.add(entity1);

        NewsEntity entity2 = new NewsEntity();
        entity2.setTitle("个人设置");
        entity2.setUrl(String.valueOf(R.drawable.icon_menu_setting));
        list.add(entity2);

        NewsEntity entity3 = new NewsEntity();
        entity3.setTitle("反馈投诉");
        entity3.setUrl(String.valueOf(R.drawable.icon_menu_feedback));
        list.add(entity3);

        NewsEntity entity4 = new NewsEntity();
        entity4.setTitle("关于");
        entity4.setUrl(String.valueOf(R.drawable.icon_menu_about));
        list.add(entity4);

        adapter = new MenuAdapter(thisActivity, list);
        listView.setAdapter(adapter);
    }

    /**
     * Fills the name, phone and user number from the session. The avatar comes from the session
     * URL in three steps: the default picture when the URL is empty, otherwise a cached bitmap,
     * otherwise a download.
     */
    private void bindUserInfo() {
        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
        aQuery.find(R.id.txtName).text(userSessionInfo.getUserName());
        aQuery.find(R.id.txtPhone).text(userSessionInfo.getMobile());
        aQuery.find(R.id.txtUserNo).text(userSessionInfo.getUserno());

        if (TextUtils.isEmpty(userSessionInfo.getImgurl())) {
            imgHeader.setImageResource(R.drawable.bg_photo_default);
        } else {
            // A non-null bitmap here means an earlier download was cached, so no request is made.
            Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, userSessionInfo.getImgurl());
            if (bitmap != null) {
                imgHeader.setImageBitmap(bitmap);
            } else {
                aQuery.ajax(userSessionInfo.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap bm, AjaxStatus status) {
                        // Only a 200 status with a decoded bitmap is cached and shown. Any other
                        // result falls back to the default picture.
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
     * Tourists make no requests at all, so the statistics and the message are not loaded for them
     * either.
     */
    private void loadUserInfo() {
        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
        if (userSessionInfo.isTourist()) return;

        Map<String, Object> param = new HashMap<>();
        param.put("visit", (firstLoad) ? "1" : "0");
        param.put("action", "query");

        // Cleared before the response arrives, so a failed first request still counts as the
        // visit.
        firstLoad = false;

        String url = "https://app.example/App/UserInfo";
        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax(url, param, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // Called first and regardless of status, so the statistics and message requests
                // follow even when the user info fails.
                loadStat();
                int statusCode = ajaxStatus.getCode();
                if (statusCode == 200) {
                    try {
                        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
                        JSONObject jsonObject = JSON.parseObject(object);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {
                            // Read before `saveUserInfo` overwrites the session. A changed account
                            // type sends the user to login, though the page is still rebound with
                            // the new data.
                            String typeId = userSessionInfo.getTypeId();
                            userSessionInfo.saveUserInfo(object);
                            if (!typeId.equals(userSessionInfo.getTypeId())) {
                                AppManager.getInstance().startLoginActivity(thisActivity);
                            }
                            bindUserInfo();
                        } else if ("1".equals(code)) {
                            AppManager.getInstance().startLoginActivity(thisActivity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends an empty parameter map. On code "0" it fills the badges, the performance figures and
     * bars, and the partner and order totals.
     */
    private void loadStat() {
        Map<String, Object> param = new HashMap<>();

        String url = "https://app.example/App/GetOrdersCount";
        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax(url, param, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // Chained before the result is checked, so the message loads whatever this request
                // returns.
                loadMessage();

                int statusCode = ajaxStatus.getCode();
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(object);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {
                            int status0 = JSONHelper.getInt(jsonObject, "status0");
                            // `getFormat` pads the number, so 3 shows as " 3 ".
                            aQuery.find(R.id.text101).text(getFormat("" + status0));
                            if (status0 > 0) {
                                aQuery.find(R.id.text101).visible();
                            } else {
                                aQuery.find(R.id.text101).gone();
                            }


                            int status1 = JSONHelper.getInt(jsonObject, "status1");
                            aQuery.find(R.id.text102).text(getFormat("" + status1));
                            if (status1 > 0) {
                                aQuery.find(R.id.text102).visible();
                            } else {
                                aQuery.find(R.id.text102).gone();
                            }

                            int parner = JSONHelper.getInt(jsonObject, "parner");
                            aQuery.find(R.id.text103).text(getFormat("" + parner));
                            if (parner > 0) {
                                aQuery.find(R.id.text103).visible();
                            } else {
                                aQuery.find(R.id.text103).gone();
                            }

                            int friend = JSONHelper.getInt(jsonObject, "friend");
                            aQuery.find(R.id.text104).text(getFormat("" + friend));
                            if (friend > 0) {
                                aQuery.find(R.id.text104).visible();
                            } else {
                                aQuery.find(R.id.text104).gone();
                            }


                            double yeji = JSONHelper.getDouble(jsonObject, "yeji");
                            aQuery.find(R.id.txtYeJi).text("" + yeji);

                            int target = JSONHelper.getInt(jsonObject, "target");
                            aQuery.find(R.id.txtTarget).text("" + target);

                            double yeji100 = JSONHelper.getDouble(jsonObject, "yeji_100");
                            aQuery.find(R.id.txtYeJi100).text(yeji100 + "%");

                            int yejiLast = JSONHelper.getInt(jsonObject, "yeji_last");
                            aQuery.find(R.id.txtYejiLast).text("" + yejiLast);

                            double yejiLast100 = JSONHelper.getDouble(jsonObject, "yeji_last_100");
                            // Puts an explicit sign on the change: 12.5 shows "+12.5%", 0 shows
                            // "0.0%", and -12.5 shows "-12.5%".
                            if (yejiLast100 > 0) {
                                aQuery.find(R.id.txtYejiLast100).text("+" + yejiLast100 + "%");
                            } else if (yejiLast100 == 0) {
                                aQuery.find(R.id.txtYejiLast100).text("" + yejiLast100 + "%");
                            } else {
                                aQuery.find(R.id.txtYejiLast100).text("-" + Math.abs(yejiLast100) + "%");
                            }

                            // Both percentages are capped at 100 so the bars stay within 60 dip.
                            // For example, 150 gives 60, and 45.7 truncates to 45 and gives 27. The
                            // change bar is as long as the change, a drop too (its text has the sign).
                            double a = yeji100;
                            if (a > 100) a = 100;
                            double b = Math.abs(yejiLast100);
                            if (b > 100) b = 100;

                            aQuery.find(R.id.txtYeJi100).width((Double.valueOf(a).intValue() * 60 / 100));
                            aQuery.find(R.id.txtYejiLast100).width((Double.valueOf(b).intValue() * 60 / 100));
                            // The round bar gets `yeji_100` read again as an int, without the cap
                            // applied to the text bars.
                            roundProgressBar101.setProgress(JSONHelper.getInt(jsonObject, "yeji_100"));

                            // The same partner count as the `text103` badge, shown here whether or
                            // not it is zero.
                            aQuery.find(R.id.txtParener).text("" + parner);

                            int ordersCount = JSONHelper.getInt(jsonObject, "orderscount");
                            aQuery.find(R.id.txtOrdersCount).text("" + ordersCount);

                            int ordersTotal = JSONHelper.getInt(jsonObject, "orderstotal");
                            aQuery.find(R.id.txtOrdersTotal).text(ordersTotal + "元");

                            int jia_year = JSONHelper.getInt(jsonObject, "parner_year");
                            // Shows the size of the change, with the label and icon carrying the
                            // direction. For example, -3 shows "3" with the decrease label and
                            // `icon_partner0`. Zero counts as an increase.
                            aQuery.find(R.id.textParnerYearCount).text("" + Math.abs(jia_year));
                            if (jia_year < 0) {
                                aQuery.find(R.id.textParnerYear).text("本年减少");
                                aQuery.find(R.id.imgParnerYear).image(R.drawable.icon_partner0);
                            } else {
                                aQuery.find(R.id.textParnerYear).text("本年增加");
                                aQuery.find(R.id.imgParnerYear).image(R.drawable.icon_partner1);
                            }

                            int jia_month = JSONHelper.getInt(jsonObject, "parner_month");
                            aQuery.find(R.id.textParnerMonthCount).text("" + Math.abs(jia_month));
                            if (jia_month < 0) {
                                aQuery.find(R.id.textParnerMonth).text("本月减少");
                                aQuery.find(R.id.imgParnerMonth).image(R.drawable.icon_partner0);
                            } else {
                                aQuery.find(R.id.textParnerMonth).text("本月增加");
                                aQuery.find(R.id.imgParnerMonth).image(R.drawable.icon_partner1);
                            }

                            int ordersallcount = JSONHelper.getInt(jsonObject, "ordersallcount");
                            aQuery.find(R.id.textOrdersAllCount).text("" + ordersallcount);
                        }
                    } catch (Exception e) {
                        // A parse failure partway through leaves the views updated before it as
                        // they are and the rest unchanged.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks for the latest message. The message row is shown only when the first entry of a code
     * "0" reply was displayed.
     */
    private void loadMessage() {
        Map<String, Object> param = new HashMap<>();
        param.put("top1", 1);

        String url = "https://app.example/App/GetMessage";
        NetWorkService service = new NetWorkService(thisActivity);
        service.ajax(url, param, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // Stays true on a non-200 status, on any other code, on an empty list, or on an
                // exception, and all of these hide the row.
                Boolean isEmpty = true;

                int statusCode = ajaxStatus.getCode();
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(object);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {
                            MessageService messageService = new MessageService();
                            List<MessageEntity> list = messageService.getList(jsonObject);
                            if (list.size() > 0) {
                                MessageEntity messageEntity = list.get(0);
                                // The creation time is parsed and reformatted to a date only. The
                                // row shows the contents, a line break, then that date.
                                String time = DateTime.getTime(DateTime.getDate(messageEntity.getCreatetime()), "yyyy-MM-dd");
                                aQuery.find(R.id.textMessage).text(messageEntity.getContents() + "\n" + time);
                                isEmpty = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isEmpty) {
                    aQuery.find(R.id.textMessage).text("");
                    aQuery.find(R.id.layoutMessage).gone();
                } else {
                    aQuery.find(R.id.layoutMessage).visible();
                }
			}
        });
    }

    /**
     * Wraps the value in one space on each side. A null or empty value gives two spaces.
     */
    private String getFormat(String name) {
        return " " + ((TextUtils.isEmpty(name)) ? "" : name) + " ";
    }

    /**
     * Binding from the session first shows the stored details before the refresh returns. The
     * refresh then rebinds them when the server answers with code "0".
     */
    public void onResume() {
        bindUserInfo();
        loadUserInfo();
    }

}
