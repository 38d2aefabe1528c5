/*
 * Shows one partner application for review, using the id passed in the launching Intent. loadData
 * sends three independent requests at once: the applicant profile with marketing totals, the
 * attachment pictures, and the audit log. Each callback fills only its own part of the layout, so
 * the responses may arrive and render in any order. Only the profile request hides the progress
 * dialog and reports failure, by posting a message to mHandler. Attachment bitmaps become tappable
 * thumbnails in createView; a tap writes the bitmap to a JPEG under external storage and opens
 * ImageActivity on that path.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * aQuery, thisActivity, showProgressDialog and hideProgressDialog are not declared here, so they
 * come from BaseActivity; every view lookup goes through that shared aQuery.
 */
public class ManagerPartnerAuditActivity extends BaseActivity {

    /**
     * Despite its name this is the page's ScrollView; tapping the title scrolls it back to the
     * top.
     */
    private ScrollView listView;
    /**
     * Receives thumbnails of attachments whose typeid is "0"; layoutType1 receives those with
     * typeid "1", and attachments of any other type are never shown.
     */
    private LinearLayout layoutType0;
    private LinearLayout layoutType1;
    /**
     * Cleared and then refilled with one inflated row per audit-log entry when the audit response
     * arrives.
     */
    private LinearLayout layoutAudit;
    private RoundedImageView imgHeader;

    /**
     * Starts empty and is set once in onCreate; it is sent as "id" to the profile request and as
     * "applyid" to the other two.
     */
    private String ID = "";
    //文件夹路径.
    private String mImagePath = Environment.getExternalStorageDirectory() + "/meta/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they would all
        // return null.
        setContentView(R.layout.activity_manager_partner_audit);

        listView = (ScrollView) findViewById(R.id.scrollView);
        layoutType0 = (LinearLayout) findViewById(R.id.layoutType0);
        layoutType1 = (LinearLayout) findViewById(R.id.layoutType1);
        layoutAudit = (LinearLayout) findViewById(R.id.layoutAudit);
        imgHeader = (RoundedImageView) findViewById(R.id.imgHeader);

        // Sizes the status_bar spacer view to the system status bar height so the top bar starts
        // below it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        //修改状态栏颜色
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
            public void onClick(View view) {
                listView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //接受传值.
        Intent intent = getIntent();
        ID = intent.getStringExtra("id");
        // A missing extra gives null, which is replaced with "" so the requests still go out, with
        // an empty id.
        if (TextUtils.isEmpty(ID)) {
            ID = "";
        }

        // loadData runs only from here, so the page is loaded once per creation of the activity.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Only the profile request's callback hides this dialog; the attachment and audit requests
        // never touch it.
        showProgressDialog("正在加载..");

        // Load profile of applied information
        String url = "https://app.partner-api.example/App/ApplyAuditInfo";
        // Asks for page 1 with a page size of 1, so a single record is expected; the loop below
        // still accepts more, and each later row overwrites the same views.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageindex", 1);
        params.put("pagesize", 1);
        params.put("id", ID);
        params.put("action", "query");

        new NetWorkService(thisActivity).ajax(url, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                hideProgressDialog();

                // Stays true unless the HTTP status is 200 and the body's code is "0"; an
                // exception thrown after that point is only logged and shows no toast.
                boolean isError = true;
                int code = status.getCode();
                if (code == 200) {//200:请求成功
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        String code1 = JSONHelper.getString(dataJson, "code");
                        if ("0".equals(code1)) {
                            isError = false;
                            JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(dataJson, "data"));
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                                String rowid = JSONHelper.getString(jsonObject, "id");
                                // Rows without an id are skipped, leaving the views as laid out.
                                if (!TextUtils.isEmpty(rowid)) {

                                    String typename = JSONHelper.getString(jsonObject, "typename");
                                    if (!TextUtils.isEmpty(typename)) {
                                        // A typename "X" becomes "(X)" and is appended to the
                                        // username; an empty typename appends nothing.
                                        typename = "(" + typename + ")";
                                    }

                                    aQuery.find(R.id.textName).text(JSONHelper.getString(jsonObject, "username") + typename);
                                    aQuery.find(R.id.textRegion).text(JSONHelper.getString(jsonObject, "regionname"));
                                    aQuery.find(R.id.textPhone).text(JSONHelper.getString(jsonObject, "mobile"));
                                    aQuery.find(R.id.textAddress).text(JSONHelper.getString(jsonObject, "address"));
                                    aQuery.find(R.id.textContact).text(JSONHelper.getString(jsonObject, "contactno"));

                                    String startdate = JSONHelper.getString(jsonObject, "startdate");
                                    String enddate = JSONHelper.getString(jsonObject, "enddate");

                                    // Both dates valid gives "start - end"; only the end valid
                                    // gives a string that begins with " - "; neither valid leaves
                                    // the date text empty. A value beginning with "0001" counts as
                                    // absent.
                                    String applytime = "";
                                    if (!TextUtils.isEmpty(startdate) && !startdate.startsWith("0001")) {
                                        applytime += DateTime.getTime(startdate, "yyyy年M月d日");
                                    }
                                    if (!TextUtils.isEmpty(enddate) && !enddate.startsWith("0001")) {
                                        applytime += " - " + DateTime.getTime(enddate, "yyyy年M月d日");
                                    }

                                    aQuery.find(R.id.textDate).text(applytime);

                                    //适用茶类
                                    aQuery.find(R.id.textType).tag(JSONHelper.getString(jsonObject, "typeid"));
                                    aQuery.find(R.id.textType).text(JSONHelper.getString(jsonObject, "typename"));

                                    //状态
                                    aQuery.find(R.id.imageStatus).gone();
                                    // Only status 2 counts as approved and shows imageStatus;
                                    // every other value shows the pending text in the pending
                                    // color.
                                    int status1 = JSONHelper.getInt(jsonObject, "status");
                                    if (status1 == 2) {
                                        aQuery.find(R.id.textStatus).text("审核通过");
                                        aQuery.find(R.id.imageStatus).visible();
                                    } else {
                                        aQuery.find(R.id.textStatus).text("等待审核");
                                        aQuery.find(R.id.textStatus).textColor(Color.parseColor("#fbc86d"));
                                    }


                                    // A userstatus of 0 swaps imageStatus to the frozen icon and
                                    // shows it, whatever the approval status was.
                                    int userstatus = JSONHelper.getInt(jsonObject, "userstatus");
                                    if (userstatus == 0) {
                                        aQuery.find(R.id.imageStatus).image(R.drawable.icon_audit_frozen);
                                        aQuery.find(R.id.imageStatus).visible();
                                    }

                                    String headerImg = JSONHelper.getString(jsonObject, "imgurl");
                                    // With no imgurl the header keeps whatever image the layout
                                    // gives it.
                                    if (!TextUtils.isEmpty(headerImg)) {
                                        FileHelper fileHelper = new FileHelper();
                                        fileHelper.loadImage(thisActivity, imgHeader, headerImg, R.drawable.bg_photo_default);
                                    }
                                }
                            }

                            // Marketing totals come from the "parner" object; any failure here is
                            // swallowed, so the profile already shown stays and no error toast
                            // follows.
                            try {
                                //获取营销资料
                                JSONObject dataJson2 = JSONObject.parseObject(JSONHelper.getString(dataJson, "parner"));
                                // The order count, amount and points are shown as raw strings,
                                // without any formatting.
                                aQuery.find(R.id.textOrdersCount).text(JSONHelper.getString(dataJson2, "status8"));
                                aQuery.find(R.id.textOrdersAmount).text(JSONHelper.getString(dataJson2, "amount"));
                                aQuery.find(R.id.textJF).text(JSONHelper.getString(dataJson2, "jifen"));
                            } catch (Exception ex) {
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The what value -1 is the only case mHandler handles, which shows the
                // load-failure toast.
                if (isError) {
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            }
        });

        // Load the application's attachment pictures
        url = "https://app.partner-api.example/App/GetApplyAttach";
        params = new HashMap<String, Object>();
        // Failures of this request are only logged; it shows no toast and leaves the progress
        // dialog alone.
        params.put("applyid", ID);
        new NetWorkService(thisActivity).ajax(url, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);

                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {

                            JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
                            List<ProductsEntity> list = new ArrayList<ProductsEntity>();

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonData2 = (JSONObject) jsonArray.get(i);

                                String rowid = JSONHelper.getString(jsonData2, "id");
                                if (!TextUtils.isEmpty(rowid)) {
                                    ProductsEntity entity = new ProductsEntity();
                                    // This id later becomes the ImageView's tag through
                                    // createView.
                                    entity.setId(rowid);
                                    entity.setTypeid(JSONHelper.getString(jsonData2, "typeid"));
                                    entity.setImgurl(JSONHelper.getString(jsonData2, "filepath"));

                                    list.add(entity);
                                }
                            }

                            // Generate UI
                            for (final ProductsEntity product : list) {

                                //显示图片
                                if ("0".equals(product.getTypeid())) {
                                    if (!TextUtils.isEmpty(product.getImgurl())) {
                                        // The image cache is checked first; on a miss the bitmap
                                        // is downloaded with aQuery, saved through
                                        // FileHelper.saveFile under its url, and then added. A
                                        // null download adds no thumbnail.
                                        Bitmap cachedBitmap = FileHelper.getPicassoBitmap(thisActivity, product.getImgurl());
                                        if (cachedBitmap != null) {
                                            // Cached bitmaps are added at once, while downloads
                                            // are added when they finish, so the thumbnails can
                                            // appear out of response order.
                                            createView(layoutType0, cachedBitmap, product.getId());
                                        } else {
                                            aQuery.ajax(product.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                                                @Override
                                                public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                                                    if (bitmap != null) {
                                                        FileHelper.saveFile(thisActivity, bitmap, url);

                                                        createView(layoutType0, bitmap, product.getId());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else if ("1".equals(product.getTypeid())) {
                                    if (!TextUtils.isEmpty(product.getImgurl())) {
                                        Bitmap cachedBitmap = FileHelper.getPicassoBitmap(thisActivity, product.getImgurl());
                                        if (cachedBitmap != null) {
                                            createView(layoutType1, cachedBitmap, product.getId());
                                        } else {
                                            aQuery.ajax(product.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                                                @Override
                                                public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                                                    if (bitmap != null) {
                                                        FileHelper.saveFile(thisActivity, bitmap, url);

                                                        createView(layoutType1, bitmap, product.getId());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Load audit log information
        url = "https://app.partner-api.example/App/GetAuditList";
        params = new HashMap<String, Object>();
        params.put("applyid", ID);
        // Each audit entry's username, memo and creation time are carried in the title, memo and
        // createtime fields of a ProductsEntity.
        new NetWorkService(thisActivity).ajax(url, params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);

                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {

                            JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
                            List<ProductsEntity> list = new ArrayList<ProductsEntity>();

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonData = (JSONObject) jsonArray.get(i);

                                String rowid = JSONHelper.getString(jsonData, "id");
                                if (!TextUtils.isEmpty(rowid)) {
                                    ProductsEntity entity = new ProductsEntity();
                                    entity.setId(rowid);
                                    entity.setTitle(JSONHelper.getString(jsonData, "username"));
                                    entity.setMemo(JSONHelper.getString(jsonData, "memo"));
                                    entity.setCreatetime(JSONHelper.getString(jsonData, "createtime"));
                                    list.add(entity);
                                }
                            }

                            // Clearing first means a second response replaces the rows instead of
                            // adding to them.
                            layoutAudit.removeAllViews();
                            for (final ProductsEntity product : list) {

                                View view0 = LayoutInflater.from(thisActivity).inflate(R.layout.activity_manager_partner_audit_list, null);
                                AQuery aQuery0 = new AQuery(view0);

                                // The reviewer name and memo are joined by two spaces on one line.
                                aQuery0.find(R.id.textName).text(product.getTitle() + "  " + product.getMemo());
                                // createtime is reformatted as year.month.day with two-digit month
                                // and day.
                                aQuery0.find(R.id.textDate).text(DateTime.getTime(product.getCreatetime(), "yyyy.MM.dd"));

                                layoutAudit.addView(view0);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Builds one thumbnail for bitmap, tags it with tagId and puts it first in layoutView; a tap
     * opens the full image in ImageActivity.
     */
    private void createView(LinearLayout layoutView, final Bitmap bitmap, String tagId) {
        ImageView img = new ImageView(thisActivity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageBitmap(bitmap);
        img.setTag(tagId);
        // Each thumbnail is 60 by 106 dp with a 5 dp gap on its right; dip2px turns the dp values
        // into pixels for this screen.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(WYUtils.dip2px(60), WYUtils.dip2px(106));
        param.rightMargin = WYUtils.dip2px(5);
        img.setLayoutParams(param);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // mkdir creates only the last folder and its result is not checked; if it
                    // fails, createNewFile throws and the IOException is only logged.
                    new File(mImagePath).mkdir();
                    File file = new File(mImagePath, "test.jpg");
                    // The old file is deleted so that every tap writes the bitmap of the thumbnail
                    // that was tapped.
                    if (file.exists()) file.delete();
                    try {
                        file.createNewFile();

                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 100 keeps the most detail that JPEG encoding allows.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // ImageActivity is started even if writing failed, and it gets the path in the
                    // "path" extra.
                    Intent intent = new Intent(thisActivity, ImageActivity.class);
                    intent.putExtra("path", file.getAbsolutePath());
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Inserting at index 0 puts the newest thumbnail first, so thumbnails show in reverse
        // order of arrival.
        layoutView.addView(img, 0, param);
    }

    //处理"数据加载失败"提示.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message other than -1 is passed on to the default handling without a toast.
            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
            }

            super.handleMessage(msg);
        }
    };
}
