/*
 * Builds and fills the member-centre screen for a partner account on top of a BaseActivity.
 * getView inflates the layout, sizes the header from the screen width, wires the tiles to their
 * activities, and shows the menu and the top products saved earlier. onResume then shows the
 * stored session data and starts a chain of requests in which each response handler starts the
 * next: user info, order counts, top products, latest message. Every step looks views up through
 * the aQuery that getView sets, so getView must run before onResume; getInstance and release keep
 * one instance per activity.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.MallActivity;
import com.elrifen.app.activity.MessageActivity;
import com.elrifen.app.activity.OrdersPartnerActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.adapter.MenuAdapter;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.MessageService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;
import com.elrifen.app.view.roundedimageview.RoundedImageView;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代理商会员中心
 */
public class UserPartnerInfo
{
    /**
     * Sent as visit=1 only on the first user-info request of this instance and cleared before that
     * request goes out; a new instance, made when the activity changes, starts at true again.
     */
    private boolean firstLoad = true;

    private BaseActivity thisActivity;

    /**
     * The shared instance, replaced whenever getInstance is called with a different activity.
     */
    private static UserPartnerInfo instance;

    private LinearLayoutForListView listView;

    private MenuAdapter adapter;

    /**
     * Rooted at the view inflated in getView; bindUserInfo, the load methods and their handlers
     * all find views through it.
     */
    private AQuery aQuery;

    private RoundedImageView imgHeader;

    private TableLayout layoutTop6;

    /**
     * Rounded 8dp corners, not oval, built once per getView and passed to every thumbnail load in
     * createViews.
     */
    private Transformation mTransformation;

    private UserPartnerInfo(BaseActivity ba) {
        this.thisActivity = ba;
    }

    public static UserPartnerInfo getInstance(BaseActivity ba)
    {
        // Compared by identity, so another activity, even of the same class, gets a fresh instance
        // with firstLoad reset, and the old activity is no longer held here.
        if (instance == null || instance.thisActivity != ba) {
            instance = new UserPartnerInfo(ba);
        }
        return instance;
    }

    /** The screen is gone: its instance goes too, rather than keep the finished screen. */
    public static void release(BaseActivity ba) {
        // Only the instance bound to this activity is dropped, so a release from an older activity
        // leaves a newer activity's instance in place.
        if (instance != null && instance.thisActivity == ba) instance = null;
    }

    public View getView()
    {
        // Inflated with no parent, so the root's layout parameters are not applied here and the
        // caller attaches the returned view.
        View view = LayoutInflater.from(thisActivity).inflate(R.layout.fragment_mine_parner, null);

        aQuery = new AQuery(view);

        imgHeader = (RoundedImageView) view.findViewById(R.id.imgHeader);

        //menu.
        listView = (LinearLayoutForListView) view.findViewById(R.id.listView);

        layoutTop6 = (TableLayout) view.findViewById(R.id.layoutTop6);

        mTransformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();

        // The spacer view at the top takes the status bar height reported for this activity.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // The header keeps a 720:400 ratio to the screen width; on a 1080 px wide screen it is
        // 1080 * 400 / 720 = 600 px tall.
        int height = WYUtils.getScreenWidth() * 400 / 720;

        aQuery.find(R.id.layoutTop).width(WYUtils.getScreenWidth(), false);
        aQuery.find(R.id.layoutTop).height(height, false);

        // The avatar's top margin is half the header height less dip2px(48), converted back to dp
        // for margin(); with a 600 px header and dip2px(48) giving 144, that is 300 - 144 = 156 px
        // before conversion.
        aQuery.find(R.id.imgHeader).margin(0, WYUtils.px2dip(height / 2 - WYUtils.dip2px(48)), 0, 0);

        //orders list item
        aQuery.find(R.id.layout101).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, OrdersPartnerActivity.class);
                // All three order tiles open the same order screen and differ only in selectIndex:
                // 1 here, 4 for layout102 and 3 for layout103.
                intent.putExtra("selectIndex", 1);
                thisActivity.startActivity(intent);
            }
        });

        aQuery.find(R.id.layout102).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, OrdersPartnerActivity.class);
                intent.putExtra("selectIndex", 4);
                thisActivity.startActivity(intent);
            }
        });

        aQuery.find(R.id.layout103).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, OrdersPartnerActivity.class);
                intent.putExtra("selectIndex", 3);
                thisActivity.startActivity(intent);
            }
        });

        aQuery.find(R.id.layout104).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the three tiles before it, layout104 opens the mall screen and passes no
                // extra.
                Intent intent = new Intent(thisActivity, MallActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        aQuery.find(R.id.layoutMore).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, ProductsActivity.class);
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

        // The count badges start hidden; loadStat shows text101 and text103 only for counts above
        // zero, and nothing in this class shows text102 or text104.
        aQuery.find(R.id.text101).gone();
        aQuery.find(R.id.text102).gone();
        aQuery.find(R.id.text103).gone();
        aQuery.find(R.id.text104).gone();

        //menu.
        bindMenu();

        return view;
    }

    //绑定菜单
    private void bindMenu() {

        // Menu rows reuse NewsEntity: the title is the label and the url field carries a drawable
        // resource id as text, which is handed to MenuAdapter as it is.
        List<NewsEntity> list = new ArrayList<NewsEntity>();

        NewsEntity news1 = new NewsEntity();
        news1.setTitle("我的收藏");
        news1.setUrl(String.valueOf(R.drawable.ic_favorite1));
        list.add(news1);

        NewsEntity news2 = new NewsEntity();
        news2.setTitle("个人设置");
        news2.setUrl(String.valueOf(R.drawable.ic_setting1));
        list.add(news2);

        NewsEntity news3 = new NewsEntity();
        news3.setTitle("反馈投诉");
        news3.setUrl(String.valueOf(R.drawable.ic_feedback1));
        list.add(news3);

        NewsEntity news4 = new NewsEntity();
        news4.setTitle("关于");
        news4.setUrl(String.valueOf(R.drawable.ic_about));
        list.add(news4);

        adapter = new MenuAdapter(thisActivity, list);

        listView.setAdapter(adapter);

        // The last list saved under products_top6 fills the grid at once; loadProducts later
        // replaces it with fresh data and saves that under the same key.
        ProductService productService = new ProductService();
        List<ProductsEntity> productList = productService.getFromDB("products_top6");
        createViews(productList);
    }

    //绑定会员信息
    private void bindUserInfo()
    {
        // Shows only what the session already holds, so onResume can fill the screen before any
        // reply, and loadUserInfo calls it again once fresh data is saved.
        UserSessionInfo information = UserSessionInfo.getInstance();

        aQuery.find(R.id.txtName).text(information.getUserName());

        aQuery.find(R.id.txtTypeName).text(information.getTypeName());

        aQuery.find(R.id.txtLocation).text(information.getRegionname());

        // Concatenated to a String so the number is shown as text and not passed to AQuery's int
        // overload of text(), which takes a string resource id.
        aQuery.find(R.id.txtCount).text(information.getVisitcount() + "");

        // The location pin follows the region text: hidden when it is null or empty, shown
        // otherwise.
        if (TextUtils.isEmpty(information.getRegionname())) {
            aQuery.find(R.id.imgLocation).gone();
        }
        else {
            aQuery.find(R.id.imgLocation).visible();
        }

        //加载头像
        if (TextUtils.isEmpty(information.getImgurl())) {
            imgHeader.setImageResource(R.drawable.bg_photo_default);
        }
        else {
            // A copy saved by an earlier download is used first, so a resume with a cached avatar
            // makes no request.
            Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, information.getImgurl());

            if (bitmap != null) {
                imgHeader.setImageBitmap(bitmap);
            }
            else {
                // Fetched only on a cache miss: a 200 reply with a bitmap is saved under its url
                // for next time and shown, and any other outcome falls back to the default
                // picture.
                aQuery.ajax(information.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                        if (status.getCode() == 200 && bitmap != null)
                        {
                            //保存一份
                            FileHelper.saveFile(thisActivity, bitmap, url);
                            //display to ui.
                            imgHeader.setImageBitmap(bitmap);
                        }
                        else {
                            imgHeader.setImageResource(R.drawable.bg_photo_default);
                        }
                    }
                });
            }
        }

    }

    //加载会员信息
    private void loadUserInfo()
    {
        // Tourists stop here, and because each later request is started from the previous one's
        // handler, order counts, products and the message are not loaded for them either.
        UserSessionInfo information = UserSessionInfo.getInstance();
        if (information.isTourist()) {
            return;    //游客不做处理.
        }

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("visit", firstLoad ? "1" : "0");

        params.put("action", "query");

        // Cleared before the reply arrives, so an onResume while this request is still running
        // already sends visit=0.
        firstLoad = false;

        NetWorkService ajax = new NetWorkService(thisActivity);

        ajax.ajax("https://service.example/App/UserInfo", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                //接着加载订单统计.
                loadStat();
                // loadStat is started above before the status is checked, so a failed or rejected
                // user-info reply does not stop the chain.
                if (status.getCode() == 200)
                {
                    try
                    {
                        UserSessionInfo information = UserSessionInfo.getInstance();
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code))
                        {
                            //旧的会员类型.
                            String typeId = information.getTypeId();
                            //保存用户信息.
                            information.saveUserInfo(json);
                            //类型改变了，重新登录
                            if (!typeId.equals(information.getTypeId())) {
                                // The type is read before saveUserInfo overwrites it; if the saved
                                // reply carries another type, the login screen is started, and
                                // bindUserInfo below still runs with the new data.
                                AppManager.getInstance().startLoginActivity(thisActivity);
                            }
                            bindUserInfo();
                        }
                        else if ("1".equals(code)) {
                            //token无效了.
                            AppManager.getInstance().startLoginActivity(thisActivity);
                        }
                    }
                    catch (Exception ex) {
                        // Parse or binding failures are only printed, so the screen keeps the
                        // values bindUserInfo showed before.
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    //加载状态
    private void loadStat()
    {
        // Sent with no fields of its own; NetWorkService adds the token and device fields.
        HashMap<String, Object> params = new HashMap<String, Object>();

        NetWorkService ajax = new NetWorkService(thisActivity);

        ajax.ajax("https://service.example/App/GetOrdersCount", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                //接着加载热销商品.
                loadProducts();
                // loadProducts has already been started above, so the chain goes on whatever this
                // reply holds.
                if (status.getCode() == 200)
                {
                    try
                    {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code))
                        {
                            //待收货商品.
                            aQuery.find(R.id.txtOrderCount).text(JSONHelper.getInt(jsonObject, "status") + "");
                            aQuery.find(R.id.txtJifen).text("" + JSONHelper.getString(jsonObject, "jifen"));

                            //待付款订单
                            int status0Count = JSONHelper.getInt(jsonObject, "status0");
                            // getFormat puts a space on each side, so a count of 3 shows as " 3 ";
                            // the badge is visible only for counts above zero, and text103 below
                            // follows the same rule for status2.
                            aQuery.find(R.id.text101).text(getFormat("" + status0Count));
                            if (status0Count > 0) {
                                aQuery.find(R.id.text101).visible();
                            }
                            else {
                                aQuery.find(R.id.text101).gone();
                            }

                            //待评论订单
                            int status2Count = JSONHelper.getInt(jsonObject, "status2");
                            aQuery.find(R.id.text103).text(getFormat("" + status2Count));
                            if (status2Count > 0) {
                                aQuery.find(R.id.text103).visible();
                            }
                            else {
                                aQuery.find(R.id.text103).gone();
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    //获取热销前6名.
    private void loadProducts()
    {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("top6", 1);

        NetWorkService aService = new NetWorkService(thisActivity);

        aService.ajax("https://service.example/App/ProductsList", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                //接着加载公告.
                loadMessage();
                // loadMessage is started before the status is checked, so the message is requested
                // even when this request fails.
                if (status.getCode() == 200)
                {
                    try
                    {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code))
                        {
                            ProductService productService = new ProductService();

                            // On success the list is saved under products_top6 before it is drawn,
                            // so the next getView can show it from the database straight away.
                            List<ProductsEntity> list = productService.getList(jsonObject);

                            //db.
                            productService.saveToDB("products_top6", list);

                            createViews(list);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    //获取最新一条公告.
    private void loadMessage()
    {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("top1", 1);

        NetWorkService aService = new NetWorkService(thisActivity);

        aService.ajax("https://service.example/App/GetMessage", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                // Stays true unless a first message is shown, so a bad status, a non-zero code, an
                // empty list and an exception all end by hiding the message row.
                boolean skip = true;
                if (status.getCode() == 200)
                {
                    try
                    {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code))
                        {
                            MessageService messageService = new MessageService();

                            List<MessageEntity> list = messageService.getList(jsonObject);

                            if (list.size() > 0) {
                                //展示出来.
                                MessageEntity entity = list.get(0);
                                //单元格显示数据.
                                Date createtime = DateTime.getDate(entity.getCreatetime());

                                // Only the first message is used: its text, then its date as
                                // yyyy-MM-dd on a second line; if createtime can't be read,
                                // DateTime.getDate gives null and the date part is empty.
                                aQuery.find(R.id.textMessage).text(entity.getContents() + "\n" +
                                        DateTime.getTime(createtime, "yyyy-MM-dd"));
                                skip = false;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (skip) {
                    //无数据页面.
                    aQuery.find(R.id.textMessage).text("");
                    aQuery.find(R.id.layoutMessage).gone();
                }
                else {
                    aQuery.find(R.id.layoutMessage).visible();
                }
            }
        });
    }

    /**
     * Pads a badge count with one space on each side; null or empty text becomes two spaces.
     */
    private String getFormat(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        return " " + text + " ";
    }

    //页面显示.
    public void onResume()
    {
        // Stored session data is shown first, then the request chain starts.
        bindUserInfo();
        //加载数据.
        loadUserInfo();
    }

    //创建热门商品.
    private void createViews(List<ProductsEntity> list) {

        // Cleared first because the grid is filled once from the database and again after
        // loadProducts.
        layoutTop6.removeAllViews();

        View view = null;

        //加边距方案01.
        int itemWidth = WYUtils.getScreenWidth() / 3 - WYUtils.dip2px(15);

        TableRow tableRow = null;

        int idx = 0;

        for (final ProductsEntity entity : list) {
            view = LayoutInflater.from(thisActivity).inflate(R.layout.item_home_product, null);

            // A local AQuery rooted at the cell hides the field of the same name, so these lookups
            // stay inside this cell.
            AQuery aQuery = new AQuery(view);

            ImageView ItemImage = (ImageView) view.findViewById(R.id.ItemImage);

            aQuery.find(R.id.ItemTitle).text(entity.getTitle());

            aQuery.find(R.id.ItemText).text("￥" + WYUtils.numberFormat(entity.getPrice()));

            FileHelper fileHelper = new FileHelper();

            fileHelper.loadImage(thisActivity, ItemImage, entity.getImgurl(), R.drawable.icon_product_default, mTransformation);

            //3等分.
            aQuery.find(R.id.ItemImage).width(itemWidth, false);

            // Width and height both take itemWidth, so each image is square: with a 1080 px screen
            // and dip2px(15) giving 45, that is 360 - 45 = 315 px.
            aQuery.find(R.id.ItemImage).height(itemWidth, false);

            // idx % 3 is the column: a new row starts at column 0 and is added to the table once
            // column 2 is filled.
            int mod = idx % 3;

            if (mod == 0) {
                tableRow = new TableRow(thisActivity);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
                    // entity is final, so each cell's listener opens the detail screen for its own
                    // product id.
                    intent.putExtra("id", entity.getId());
                    thisActivity.startActivity(intent);
                }
            });

            //添加单元格
            tableRow.addView(view);

            //添加行列.
            if (mod == 2) {
                layoutTop6.addView(tableRow);
            }
            idx ++;
        }

        //补充
        idx --;

        // After the loop and the decrement, idx is the last index. A part-filled last row was
        // never added, so it is padded with empty views to three cells and then added. With five
        // products idx is 4 and mod is 1, so one filler goes in; with six, mod is 2 and the row is
        // already in the table; an empty list leaves idx at -1 and skips this block.
        if (list.size() > 0) {
            //补充单元格.
            int mod = idx % 3;

            if (mod != 2) {
                //补充到3列
                for (int i = mod + 1; i < 3; i++) {
                    tableRow.addView(new View(thisActivity));
                }
                //添加行列
                layoutTop6.addView(tableRow);
            }
        }
    }
}
