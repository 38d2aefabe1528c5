/*
 * Lets the user review and complete one seller partner application. It loads the application
 * record, the list of cooperation types and the existing image attachments, then lets the user
 * edit region, phone, address, contract number, contract dates and type, and add or remove images
 * in two rows. Submitting sends the edited fields plus the ids of removed server images; only
 * after the server accepts does updateAttach upload each newly added image, counting outstanding
 * replies in COUNT. When that count runs out, managers pick a seller from the list loadSeller
 * fetched at start, and the choice is sent with the applicant's USERID; other users see a success
 * toast and the screen closes. Fields such as REGIONID, USERID, ATTACH_DEL, TYPEID, mCurrentFile
 * and COUNT carry state from one asynchronous step to the next.
 */
package com.elrifen.app.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.RegionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every network call here is asynchronous, so the fields below are the only link between a request
 * and the later step that needs its result; methods read them at the moment they run, not when the
 * request started.
 */
public class SellerPartnerAuditActivity extends BaseActivity {

    /**
     * Application id taken from the launching intent's "id" extra; it is sent as "id" to the
     * record query and as "applyid" to the audit, attachment list and attachment upload requests.
     */
    private String ID = "";
    /**
     * Stays empty until loadData or the region dialog fills it; the submit handler refuses to send
     * anything while it is empty.
     */
    private String REGIONID = "";
    private String REGIONNAME = "";
    /**
     * Filled from the loaded record's "userid" and used only when a manager assigns a seller in
     * showMenuDialog.
     */
    private String USERID = "";

    /**
     * The page's ScrollView; tapping the title scrolls it back to the top.
     */
    private ScrollView listView;
    /**
     * Row for attachments of type "0"; images picked while TYPEID is 0 are added here too.
     */
    private LinearLayout layoutType0;
    /**
     * Row for attachments of type "1"; images picked while TYPEID is 1 are added here.
     */
    private LinearLayout layoutType1;
    /**
     * Created lazily by selectRegion and kept for the life of the activity.
     */
    private RegionDialog regionDialog;

    private List<ProductsEntity> listType = new ArrayList<>();  // 合作类型
    private List<ProductsEntity> listSeller = new ArrayList<>();  // 业务员
    /**
     * Rebuilt by showMenuDialog on every call so its index i matches listSeller index i.
     */
    private String[] listSellerStr;

    /**
     * Start date shown in the start picker; mMonth is zero-based, as Calendar and DatePicker
     * expect, so month 3 in the text is stored as 2.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    /**
     * End date for the second picker, kept separately so the two dates never overwrite each other.
     */
    private int mYear2 = 0;
    private int mMonth2 = 0;
    private int mDay2 = 0;
    /**
     * Folder under external storage shared by camera capture and image preview; both use the
     * single file test.jpg inside it, so each write replaces the previous one.
     */
    private String mImagePath = Environment.getExternalStorageDirectory() + "/meta/";
    /**
     * Selects the row for the next picked image: 0 means layoutType0, 1 means layoutType1. It is
     * set by the img111 or img121 tap and read later in onActivityResult.
     */
    private int TYPEID = 0;
    /**
     * Set by takePicture before the camera starts and read back in onActivityResult to decode the
     * captured photo.
     */
    private File mCurrentFile; //拍照保存图片

    /**
     * Request codes that let onActivityResult tell a camera result (10) from a gallery result
     * (20).
     */
    private static int CODE_CAMERA_REQUEST = 10;
    private static int CODE_GALLERY_REQUEST = 20;
    /**
     * Each removed server image id is appended with a trailing semicolon, e.g. removing ids 12 and
     * then 15 gives "12;15;". Images whose tag starts with "new_" are never added because they
     * were never stored on the server.
     */
    private String ATTACH_DEL = ""; // 要删除的图片
    /**
     * Number of attachment uploads still waiting for a reply; updateAttach sets it and each upload
     * callback lowers it by one.
     */
    private int COUNT = 0; //计数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_partner_audit);
        listView = findViewById(R.id.scrollview);
        layoutType0 = findViewById(R.id.layoutType0);
        layoutType1 = findViewById(R.id.layoutType1);

        // Sizes the custom status bar spacer to the system status bar height so the top bar starts
        // below it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        // Managers get their own colours, a different submit label, and the seller list is
        // requested now so it can already be there when showMenuDialog runs after a successful
        // submit.
        if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
            aQuery.find(R.id.buttonDeal).text("审核通过");
            loadSeller();
        }

        // Tapping the title jumps the form back to the top.
        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // Back button closes the screen without saving anything.
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens the region chooser; its callback writes REGIONID and REGIONNAME.
        aQuery.find(R.id.layoutRegion).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRegion();
            }
        });

        // Read before loadData at the end of onCreate, because all three loading requests send
        // this id.
        ID = getIntent().getStringExtra("id");

        // Both date pickers start at today, and both date fields show today's date until loadData
        // replaces them with stored contract dates.
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mYear2 = calendar.get(Calendar.YEAR);
        mMonth2 = calendar.get(Calendar.MONTH);
        mDay2 = calendar.get(Calendar.DAY_OF_MONTH);

        aQuery.find(R.id.textStart).text(DateTime.getTime("yyyy-MM-dd"));
        aQuery.find(R.id.textEnd).text(DateTime.getTime("yyyy-MM-dd"));

        // Re-reads the field on every tap so the picker opens at the date currently shown, whether
        // it came from today, loadData or an earlier pick.
        aQuery.find(R.id.textStart).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expects the "yyyy-MM-dd" text written by this class: split on "-" gives year,
                // month and day. A leading zero is stripped before parsing and the month is
                // lowered by one, so month text "03" becomes 3 and then 2 for the picker.
                String dateText = aQuery.find(R.id.textStart).getText().toString();
                String[] parts = dateText.split("-");
                String month = parts[1];
                String day = parts[2];
                if( month.startsWith("0")) month = month.substring(1);
                if( day.startsWith("0")) day = day.substring(1);
                mYear = Integer.valueOf(parts[0]);
                mMonth = Integer.valueOf(month) - 1;
                mDay = Integer.valueOf(day);
                DatePickerDialog datePickerDialog = new DatePickerDialog(thisActivity, onDateSetListener, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Same parsing as the start field, but feeding the second date triple and
        // onDateSetListener2 so the end date is edited independently.
        aQuery.find(R.id.textEnd).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs three dash-separated parts, as in the start field handler; the month is
                // again converted to zero-based before opening the picker.
                String dateText = aQuery.find(R.id.textEnd).getText().toString();
                String[] parts = dateText.split("-");
                String month = parts[1];
                String day = parts[2];
                if( month.startsWith("0")) month = month.substring(1);
                if( day.startsWith("0")) day = day.substring(1);
                mYear2 = Integer.valueOf(parts[0]);
                mMonth2 = Integer.valueOf(month) - 1;
                mDay2 = Integer.valueOf(day);
                DatePickerDialog datePickerDialog = new DatePickerDialog(thisActivity, onDateSetListener2, mYear2, mMonth2, mDay2);
                datePickerDialog.show();
            }
        });

        // Marks the next picked image for the first row, then asks camera or gallery.
        aQuery.find(R.id.img111).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TYPEID = 0;
                showBottomSheetList();
            }
        });

        // Marks the next picked image for the second row, then asks camera or gallery.
        aQuery.find(R.id.img121).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TYPEID = 1;
                showBottomSheetList();
            }
        });

        // Submit starts disabled; the type request enables it only after at least one cooperation
        // type has arrived.
        aQuery.find(R.id.buttonDeal).enabled(false);
        aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current form; address is the only value not checked below, so it may
                // be sent empty.
                String mobile = aQuery.find(R.id.textPhone).getText().toString().trim();
                String address = aQuery.find(R.id.textAddress).getText().toString().trim();
                String contactno = aQuery.find(R.id.textContact).getText().toString().trim();
                String startdate = aQuery.find(R.id.textStart).getText().toString().trim();
                String enddate = aQuery.find(R.id.textEnd).getText().toString().trim();
                // The type is taken from the field's tag, which holds the type id set by loadData
                // or by the type sheet, not the shown name; with no tag it stays empty and fails
                // validation.
                String mtype = "";
                if (aQuery.find(R.id.textType).getTag() != null) {
                    mtype = aQuery.find(R.id.textType).getTag().toString();
                }
                // Checks run in a fixed order (region, phone, contract number, start date, end
                // date, type); the first missing value shows its toast and stops the submit.
                if (TextUtils.isEmpty(REGIONID)) {
                    WYUtils.showToast(thisActivity, "请选择有效地区");
                    return;
                }
                if (TextUtils.isEmpty(mobile)) {
                    WYUtils.showToast(thisActivity, "请填写联系电话");
                    return;
                }
                if (TextUtils.isEmpty(contactno)) {
                    WYUtils.showToast(thisActivity, "请填写合同编号");
                    return;
                }
                if (TextUtils.isEmpty(startdate)) {
                    WYUtils.showToast(thisActivity, "请选择合同开始日期");
                    return;
                }
                if (TextUtils.isEmpty(enddate)) {
                    WYUtils.showToast(thisActivity, "请选择合同结束日期");
                    return;
                }
                if (TextUtils.isEmpty(mtype)) {
                    WYUtils.showToast(thisActivity, "请选择合作类型");
                    return;
                }


                // Shown here and hidden at the start of the callback whatever the outcome.
                showProgressDialog("正在处理...");

                // Request body for the audit; only text fields and the removed image ids go here,
                // new images are uploaded separately afterwards.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("regionid", REGIONID);
                map.put("mobile", mobile);
                map.put("address", address);
                map.put("contactno", contactno);
                map.put("startdate", startdate);
                map.put("enddate", enddate);
                map.put("mtype", mtype);
                map.put("applyid", ID);
                // Deletions of server images travel with the audit itself, whereas additions wait
                // until the audit has been accepted.
                map.put("attach_del", ATTACH_DEL + "");

                NetWorkService nws = new NetWorkService(thisActivity);
                // Posts the form and handles the reply in the callback below.
                nws.ajax("https://app.shop.example/App/ApplyAudit", map, new NetWorkService.Callback() {
                    @Override
                    public void callback(String url, String result, AjaxStatus status) {
                        hideProgressDialog();
                        // Only HTTP 200 with body code "0" moves on to uploading new images;
                        // another body code shows the server's "text" message, and a non-200
                        // status or parse error just ends after the dialog hides.
                        int code = status.getCode();
                        if (code == 200) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(result);
                                String code1 = JSONHelper.getString(jsonObject, "code");
                                if ("0".equals(code1)) {
                                    // The upload step and everything after it (seller choice or
                                    // closing) start only from here.
                                    updateAttach();
                                } else {
                                    String text = JSONHelper.getString(jsonObject, "text");
                                    WYUtils.showToast(thisActivity, text);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


            }
        });

        loadData();

    }

    /**
     * The dialog is built once and reused. It starts from whatever REGIONID holds when it is first
     * opened, so opening it after loadData preselects the loaded region.
     */
    private void selectRegion() {
        if (regionDialog == null) {
            regionDialog = new RegionDialog(thisActivity, REGIONID);
            regionDialog.setOnCallback(new RegionDialog.onCallback() {
                @Override
                public void callback(String id, String name) {
                    // Stores the chosen region so the next submit sends it and shows its name in
                    // the form.
                    REGIONID = id;
                    REGIONNAME = name;
                    aQuery.find(R.id.textRegion).text(REGIONNAME);
                }
            });
        }
        regionDialog.show();
    }

    /**
     * Starts three independent requests whose replies can arrive in any order: the application
     * record fills the form, the type list enables submit, and the attachment list fills the two
     * image rows. A failure of either of the first two posts a -1 message to mHandler.
     */
    private void loadData() {
        // The progress dialog is tied only to the record request; the type and attachment requests
        // run without it.
        showProgressDialog("正在加载..");
        Map<String, Object> map = new HashMap<String, Object>();
        // Page 1 with page size 1 asks for the single record matching id.
        map.put("pageindex", 1); //页码1.2.3...
        map.put("pagesize", 1); //分页大小
        map.put("id", ID);
        map.put("action", "query");
        NetWorkService nws = new NetWorkService(thisActivity);
        nws.ajax("https://app.shop.example/App/ApplyAuditInfo", map, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                hideProgressDialog();
                int code = status.getCode();
                // Stays true unless a record with a non-empty id was applied, so a non-200 status,
                // a non-zero body code, a parse error or an empty list all lead to the failure
                // toast.
                boolean flag = true;
                if (code == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        String code1 = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code1)) {
                            String data = JSONHelper.getString(jsonObject, "data");
                            JSONArray arrData = JSONArray.parseArray(data);
                            List<ProductsEntity> listCategory = new ArrayList<>();
                            // Every record with an id overwrites the form, so with more than one
                            // record the last one wins; records without an id are skipped.
                            for (int i = 0; i < arrData.size(); i++) {
                                JSONObject jsonData = (JSONObject) arrData.get(i);
                                String id1 = JSONHelper.getString(jsonData, "id");
                                if (!TextUtils.isEmpty(id1)) {
                                    USERID = JSONHelper.getString(jsonData, "userid");
                                    String applyInfo = "申请账号: " + JSONHelper.getString(jsonData, "userid");
                                    String nickname = JSONHelper.getString(jsonData, "nickname");
                                    // The nickname is wrapped in parentheses only when present and
                                    // appended to the username, so "abc" with nickname "x" shows
                                    // "abc(x)", while an empty nickname adds nothing.
                                    if (!TextUtils.isEmpty(nickname)) nickname = "("+nickname+")";
                                    applyInfo = applyInfo + "\n" + "账号昵称: " + JSONHelper.getString(jsonData, "username") + nickname;
                                    applyInfo = applyInfo + "\n" + "申请时间: " + JSONHelper.getString(jsonData, "createtime");
                                    applyInfo = applyInfo + "\n" + "经营主体: " + JSONHelper.getString(jsonData, "name");
                                    applyInfo = applyInfo + "\n" + "申请内容: " + JSONHelper.getString(jsonData, "contents");
                                    aQuery.find(R.id.textApplyInfo).text(applyInfo);

                                    // region
                                    REGIONID = JSONHelper.getString(jsonData, "regionid");
                                    REGIONNAME = JSONHelper.getString(jsonData, "regionname");
                                    aQuery.find(R.id.textRegion).text(REGIONNAME);
                                    //mobile
                                    aQuery.find(R.id.textPhone).text(JSONHelper.getString(jsonData, "mobile"));
                                    // Moves the cursor to the end of the loaded phone number so
                                    // typing continues after it.
                                    aQuery.find(R.id.textPhone).getEditText().setSelection(JSONHelper.getString(jsonData, "mobile").length());
                                    //address
                                    aQuery.find(R.id.textAddress).text(JSONHelper.getString(jsonData, "address"));
                                    // Same cursor placement for the loaded address.
                                    aQuery.find(R.id.textAddress).getEditText().setSelection(JSONHelper.getString(jsonData, "address").length());
                                    //contactno
                                    aQuery.find(R.id.textContact).text(JSONHelper.getString(jsonData, "contactno"));
                                    //startdate
                                    String startdate = JSONHelper.getString(jsonData, "startdate");
                                    String enddate = JSONHelper.getString(jsonData, "enddate");
                                    // Dates starting with "0001" are treated as unset and leave
                                    // today's date in place; any other non-empty value is
                                    // reformatted to yyyy-MM-dd.
                                    if (!TextUtils.isEmpty(startdate) && !startdate.startsWith("0001")) aQuery.find(R.id.textStart).text(DateTime.getTime(startdate, "yyyy-MM-dd"));
                                    if (!TextUtils.isEmpty(enddate) && !enddate.startsWith("0001")) aQuery.find(R.id.textEnd).text(DateTime.getTime(enddate, "yyyy-MM-dd"));
                                    //typeid
                                    aQuery.find(R.id.textType).tag(JSONHelper.getString(jsonData, "typeid"));
                                    aQuery.find(R.id.textType).text(JSONHelper.getString(jsonData, "typename"));
                                    flag = false;

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Routed through mHandler, which shows the shared load-failure toast.
                if (flag) {
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });

        // Cooperation types need no parameters, so the body is empty.
        Map<String, Object> map1 = new HashMap<String, Object>();
        NetWorkService nws1 = new NetWorkService(thisActivity);
        nws1.ajax("https://app.shop.example/App/GetMemberType", map1, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                int code = status.getCode();
                boolean flag = true;
                if (code == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        String code1 = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code1)) {
                            String data = JSONHelper.getString(jsonObject, "data");
                            JSONArray arrData = JSONArray.parseArray(data);
                            // The list is cleared before filling so a repeated load does not
                            // duplicate entries; entries without an id are dropped.
                            listType.clear();
                            for (int i = 0; i < arrData.size(); i++) {
                                JSONObject jsonData = (JSONObject) arrData.get(i);
                                String id1 = JSONHelper.getString(jsonData, "id");
                                if (!TextUtils.isEmpty(id1)) {
                                    ProductsEntity m = new ProductsEntity();
                                    m.setId(id1);
                                    m.setTitle(JSONHelper.getString(jsonData, "name"));
                                    listType.add(m);
                                }
                            }
                            // Only a non-empty list turns on the submit button and the type
                            // chooser; an empty list leaves both off and triggers the failure
                            // toast.
                            if (listType.size() > 0) {
                                aQuery.find(R.id.buttonDeal).enabled(true);
                                flag = false;
                                aQuery.find(R.id.layoutType).clicked(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The sheet is rebuilt on every tap from listType. Each
                                        // item's tag packs "id|title", which the click handler
                                        // splits on the pipe (escaped, since split takes a regex):
                                        // "3|Retail" puts "3" in the tag and "Retail" in the text.
                                        QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(thisActivity);
                                        for (ProductsEntity m : listType) {
                                            builder.addItem(m.getTitle(), m.getId() + "|" + m.getTitle());
                                        }
                                        builder.setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                                                dialog.dismiss();
                                                aQuery.find(R.id.textType).tag(tag.split("\\|")[0]);
                                                aQuery.find(R.id.textType).text(tag.split("\\|")[1]);
                                            }
                                        }).build().show();
                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (flag) {
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });

        // Existing attachments for this application; a failure here shows no toast and simply
        // leaves the rows empty.
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("applyid", ID);
        NetWorkService nws2 = new NetWorkService(thisActivity);
        nws2.ajax("https://app.shop.example/App/GetApplyAttach", map2, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                int code = status.getCode();
                if (code == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        String code1 = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code1)) {
                            String data = JSONHelper.getString(jsonObject, "data");
                            JSONArray arrData = JSONArray.parseArray(data);
                            List<ProductsEntity> listData = new ArrayList<>();
                            for (int i = 0; i < arrData.size(); i++) {
                                JSONObject jsonData = (JSONObject) arrData.get(i);
                                String id1 = JSONHelper.getString(jsonData, "id");
                                if (!TextUtils.isEmpty(id1)) {
                                    ProductsEntity m = new ProductsEntity();
                                    m.setId(id1);
                                    m.setTypeid(JSONHelper.getString(jsonData, "typeid"));
                                    m.setImgurl(JSONHelper.getString(jsonData, "filepath"));
                                    listData.add(m);
                                }
                            }
                            // Type "0" images go to the first row and type "1" to the second;
                            // other type ids are ignored. Each thumbnail keeps the server id as
                            // its tag, so a later long-press delete records that id in ATTACH_DEL.
                            for (ProductsEntity m : listData) {
                                if ("0".equals(m.getTypeid())) {
                                    if (!TextUtils.isEmpty(m.getImgurl())) {
                                        // A locally cached bitmap is used first; only when none is
                                        // found is the image downloaded.
                                        Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, m.getImgurl());
                                        if (bitmap != null) {
                                            createView(layoutType0, bitmap, m.getId());
                                        } else {
                                            // The download runs asynchronously, so thumbnails can
                                            // appear in a different order from the list; a
                                            // downloaded bitmap is saved through FileHelper before
                                            // being shown, and a failed download adds nothing.
                                            aQuery.ajax(m.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                                                @Override
                                                public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                                                    if (bitmap != null) {
                                                        FileHelper.saveFile(thisActivity, bitmap, url);
                                                        createView(layoutType0, bitmap, m.getId());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else if ("1".equals(m.getTypeid())) {
                                    if (!TextUtils.isEmpty(m.getImgurl())) {
                                        Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, m.getImgurl());
                                        if (bitmap != null) {
                                            createView(layoutType1, bitmap, m.getId());
                                        } else {
                                            // Same cache-then-download path as the first row,
                                            // feeding the second row instead.
                                            aQuery.ajax(m.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>() {
                                                @Override
                                                public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                                                    if (bitmap != null) {
                                                        FileHelper.saveFile(thisActivity, bitmap, url);
                                                        createView(layoutType1, bitmap, m.getId());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Message what -1 shows the load-failure toast; any other code is ignored. The handler is
     * created with the activity, so the toast is shown on the main thread even when posted from a
     * callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Writes the picked start date into the field as yyyy-MM-dd. The picker's month is zero-based,
     * so 1 is added, and the four branches add a leading zero to month and day when below 10:
     * month 2 and day 7 give "-03-07".
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
            String dateString;
            if (mMonth + 1 < 10) {
                if (mDay < 10) dateString = new StringBuffer().append(mYear).append("-").append("0").append(mMonth + 1).append("-").append("0").append(mDay).append("").toString();
                else dateString = new StringBuffer().append(mYear).append("-").append("0").append(mMonth + 1).append("-").append(mDay).append("").toString();
            } else  {
                if (mDay < 10) dateString = new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append("0").append(mDay).append("").toString();
                else dateString = new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).append("").toString();
            }
            // The field text, not the three fields above, is what submit sends and what the next
            // tap re-parses.
            aQuery.find(R.id.textStart).text(dateString);
        }
    };

    /**
     * Same formatting as the start listener, writing into the end field and the second date
     * triple.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            mYear2 = year;
            mMonth2 = month;
            mDay2 = day;
            String dateString;
            if (mMonth2 + 1 < 10) {
                if (mDay2 < 10) dateString = new StringBuffer().append(mYear2).append("-").append("0").append(mMonth2 + 1).append("-").append("0").append(mDay2).append("").toString();
                else dateString = new StringBuffer().append(mYear2).append("-").append("0").append(mMonth2 + 1).append("-").append(mDay2).append("").toString();
            } else  {
                if (mDay2 < 10) dateString = new StringBuffer().append(mYear2).append("-").append(mMonth2 + 1).append("-").append("0").append(mDay2).append("").toString();
                else dateString = new StringBuffer().append(mYear2).append("-").append(mMonth2 + 1).append("-").append(mDay2).append("").toString();
            }
            // Submit sends this text as enddate.
            aQuery.find(R.id.textEnd).text(dateString);
        }
    };

    /**
     * Sheet position 0 takes a photo and position 1 opens the gallery. The camera needs both
     * camera and storage permission and the gallery needs storage permission; when one is missing
     * the request codes 102 and 100 let onRequestPermissionsResult resume the same action after a
     * grant.
     */
    private void showBottomSheetList() {
        new QMUIBottomSheet.BottomListSheetBuilder(thisActivity)
                .addItem("拍照")
                .addItem("相册")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                        dialog.dismiss();
                        if( position == 0 ){
                            if (ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                takePicture();
                            } else {
                                ActivityCompat.requestPermissions(thisActivity,  new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        }else{
                            if (ContextCompat.checkSelfPermission(thisActivity,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(thisActivity,  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
                            } else choosePicture();
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * Does nothing when no app can handle the capture intent. Otherwise it creates the one-level
     * folder if needed, deletes any earlier test.jpg so a stale photo can't be read back, and
     * hands the camera a FileProvider content URI with read permission as its output target.
     */
    private void takePicture() { // 拍照
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if( intent.resolveActivity(getPackageManager()) != null ){
            Uri uri = null;
            File fdir = new File(mImagePath);
            if (!fdir.exists())  fdir.mkdir();
            mCurrentFile = new File(mImagePath, "test.jpg");
            if( mCurrentFile.exists() )  mCurrentFile.delete();
            uri = FileProvider.getUriForFile(thisActivity, getPackageName() + ".provider", mCurrentFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);// 指定存储路径，这样就可以保存原图了
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * Opens the gallery limited to images; the chosen image's URI comes back in the result data.
     */
    private void choosePicture() { // 相册
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    /**
     * 100 resumes the gallery and 102 resumes the camera; a single denied permission shows a toast
     * instead. An empty grantResults array leaves allGranted true, so the action proceeds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) { //相册
            boolean allGranted = true;
            for( int grant : grantResults) { if( grant != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
            if (!allGranted) {
                WYUtils.showToast(thisActivity, "请允许读取相册权限");
            } else {
                choosePicture();
            }
        }else if (requestCode == 102) { //拍照
            boolean allGranted = true;
            for( int grant : grantResults) { if( grant != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
            if (!allGranted) {
                WYUtils.showToast(thisActivity, "请允许拍照和存储权限");
            } else {
                takePicture();
            }
        }
    }

    /**
     * Both branches decode the picture, then add it to the row chosen by TYPEID with a "new_" plus
     * random UUID tag; that prefix marks images that updateAttach must upload and that must not be
     * listed in ATTACH_DEL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch needs returned data because the picked image's URI is in it.
        if( requestCode == CODE_GALLERY_REQUEST && data != null) { //相册
            Bitmap bitmap = getBitmapFromUri(data.getData());
            if( bitmap != null ){
                if( TYPEID == 0 ){
                    createView(layoutType0, bitmap, "new_" + UUID.randomUUID());
                }else if( TYPEID == 1 ){
                    createView(layoutType1, bitmap, "new_" + UUID.randomUUID());
                }
            }
        } else if(requestCode == CODE_CAMERA_REQUEST ) { //拍照
            // Rebuilds a content URI for the file the camera wrote into; if decoding fails,
            // getBitmapFromUri returns null and nothing is added.
            Uri uri = FileProvider.getUriForFile(thisActivity, "com.elrifen.app.provider", mCurrentFile);
            Bitmap bitmap = getBitmapFromUri(uri);
            if( bitmap != null ){
                if( TYPEID == 0 ){
                    createView(layoutType0, bitmap, "new_" + UUID.randomUUID());
                }else if( TYPEID == 1 ){
                    createView(layoutType1, bitmap, "new_" + UUID.randomUUID());
                }
            }
        }
    }

    /**
     * Adds a 40 dp square thumbnail with a 5 dp right margin at index 0, so the latest image is
     * leftmost. The tag is either a server attachment id or a "new_" id and is what deletion and
     * upload look up later.
     */
    private void createView( LinearLayout layout, Bitmap bitmap, String tag){
        ImageView imgView = new ImageView(thisActivity);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgView.setImageBitmap(bitmap);
        imgView.setTag(tag);
        LinearLayout.LayoutParams lmp = new LinearLayout.LayoutParams(WYUtils.dip2px(40), WYUtils.dip2px(40));
        lmp.rightMargin = WYUtils.dip2px(5);
        imgView.setLayoutParams(lmp);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Tapping saves the bitmap as a full-quality JPEG into the shared test.jpg and
                    // opens ImageActivity on that path; any earlier file there is deleted first.
                    new File(mImagePath).mkdir();
                    File myCaptureFile = new File(mImagePath, "test.jpg");  //  创建文件
                    if( myCaptureFile.exists() ) myCaptureFile.delete();
                    try {
                        myCaptureFile.createNewFile();
                        // If writing fails, the exception is printed and ImageActivity still opens
                        // on the same path.
                        FileOutputStream bos = new FileOutputStream(myCaptureFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(thisActivity, ImageActivity.class);
                    intent.putExtra("path", myCaptureFile.getAbsolutePath());
                    startActivity(intent);
                }catch(Exception e){e.printStackTrace();}
            }
        });
        imgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Returning true consumes the long press so the tap preview does not also open; a
                // view with an empty tag gets no delete sheet.
                if( !TextUtils.isEmpty((String) view.getTag()) ) {
                    QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(thisActivity);
                    builder.addItem("删除", view.getTag().toString());
                    builder.setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                        @Override
                        public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                            dialog.dismiss();
                            // The sheet item's tag is the image tag, so only ids stored on the
                            // server are queued for deletion on submit.
                            if( !tag.startsWith("new_") )  ATTACH_DEL = ATTACH_DEL  + tag + ";";
                            // The listener does not know which row holds the image, so both rows
                            // are searched by tag and the view is removed from whichever contains
                            // it.
                            View child0 = layoutType0.findViewWithTag(tag);
                            if( child0 != null ) layoutType0.removeView(child0);
                            View child1 = layoutType1.findViewWithTag(tag);
                            if( child1 != null ) layoutType1.removeView(child1);
                        }
                    }).build().show();
                    return true;
                }
                return false;
            }
        });
        // The same params object is passed again on insertion so the size and margin set above
        // take effect.
        layout.addView(imgView, 0, lmp);
        // The long-press hint appears only for images the user has just added, not for ones loaded
        // from the server.
        if( tag.startsWith("new_") ) WYUtils.showToast(thisActivity, "长按删除所选图片");
    }



    /**
     * Opens the URI through the content resolver, decodes it, closes the stream and passes the
     * bitmap through WYUtils.compressImage; any exception along the way yields null, which callers
     * treat as nothing picked.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream input = thisActivity.getContentResolver().openInputStream(uri);
            Bitmap bitmap2 = BitmapFactory.decodeStream(input);
            input.close();
            bitmap = WYUtils.compressImage(bitmap2, 1024);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Runs only after the audit was accepted. It collects the images whose tag starts with "new_"
     * from each row, encodes them as Base64, and uploads them with typeid "0" or "1" by row;
     * images already on the server are skipped.
     */
    private void updateAttach() {
        List<String> lstType0 = new ArrayList<>();
        List<String> lstType1 = new ArrayList<>();
        for(int i=0; i<layoutType0.getChildCount(); i++) {
            // Children without a tag are skipped, as are tags without the "new_" prefix.
            ImageView img = (ImageView) layoutType0.getChildAt(i);
            if( img != null && img.getTag() != null ){
                if( img.getTag().toString().startsWith("new_") ) {
                    BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
                    Bitmap bitmap = bd.getBitmap();
                    if( bitmap != null ) lstType0.add(WYUtils.bitmapToBase64(bitmap));
                }
            }
        }
        for(int i=0; i<layoutType1.getChildCount(); i++) {
            ImageView img = (ImageView) layoutType1.getChildAt(i);
            if( img != null && img.getTag() != null ){
                if( img.getTag().toString().startsWith("new_") ) {
                    BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
                    Bitmap bitmap = bd.getBitmap();
                    if( bitmap != null ) lstType1.add(WYUtils.bitmapToBase64(bitmap));
                }
            }
        }

        // COUNT is the total number of uploads; with 2 new images in the first row and 1 in the
        // second it is 3, and completion waits for the third reply.
        COUNT = lstType0.size() + lstType1.size();
        // All uploads are started at once; uploadAttach's callbacks lower COUNT and the last one
        // runs the completion step.
        if( COUNT > 0 ){
            showProgressDialog("正在上传图片...");
            for(String base64: lstType0) uploadAttach("0", base64);
            for(String base64: lstType1) uploadAttach("1", base64);
        }else{
            // With no new images the completion step runs immediately: the shared refresh flag is
            // set, then managers are asked to pick a seller and everyone else sees a success toast
            // and the screen closes.
            Constants.REFRESH_PARTNER = true;
            if (UserSessionInfo.getInstance().isManager()) {
                WYUtils.showToast(thisActivity, "请指定业务员");
                showMenuDialog();
            }else{
                WYUtils.showToast(thisActivity, "操作成功");
                finish();
            }
        }
    }

    /**
     * Sends one image for this application per request.
     */
    private void uploadAttach(String typeid, String base64) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("applyid", ID);
        map.put("typeid", typeid);
        map.put("base64", base64);
        NetWorkService nws = new NetWorkService(thisActivity);
        nws.ajax("https://app.shop.example/App/ApplyAttach", map, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                // Lowered on every reply, success or not, so a failed upload still counts as
                // finished and cannot stall completion; the body code does not change the flow.
                COUNT--;
                int code = status.getCode();
                if (code == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        String code1 = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code1)) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the reply that brings COUNT to zero or below runs the completion step,
                // mirroring the no-image branch of updateAttach.
                if(  COUNT <= 0 ){
                    Constants.REFRESH_PARTNER = true;
                    hideProgressDialog();
                    if (UserSessionInfo.getInstance().isManager()) {
                        WYUtils.showToast(thisActivity, "请指定业务员");
                        showMenuDialog();
                    }else{
                        WYUtils.showToast(thisActivity, "操作成功");
                        finish();
                    }
                }
            }
        });
    }

    // 加载业务员
    private void loadSeller() {
        // Asks for sellers sorted by username and replaces listSeller with the parsed result on
        // success; on failure listSeller stays empty, so showMenuDialog later shows nothing.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("orderby", "username");
        NetWorkService nws = new NetWorkService(thisActivity);
        nws.ajax("https://app.shop.example/App/GetSeller", map, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                int code = status.getCode();
                if (code == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        String code1 = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code1)) {
                            listSeller = new ProductService().getSellerList(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    /**
     * Shows one entry per seller as "menuname(itemno)"; with an empty list no dialog appears and
     * the screen stays open.
     */
    private void showMenuDialog() {
        if( listSeller.size() > 0 ){
            listSellerStr = new String[listSeller.size()];
            int i = 0;
            for(ProductsEntity seller: listSeller){
                listSellerStr[i] = seller.getMenuname() + "(" + seller.getItemno() + ")";
                i++;
            }

            QMUIDialog.MenuDialogBuilder builder1 = new QMUIDialog.MenuDialogBuilder(thisActivity);
            builder1.addItems(listSellerStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which indexes listSeller directly because the labels were built in
                            // the same order; the seller's itemno is sent as the manager together
                            // with the applicant's USERID.
                            String manager = listSeller.get(which).getItemno();
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("manager", manager);
                            map.put("userid", USERID);
                            NetWorkService nws = new NetWorkService(thisActivity);
                            nws.ajax("https://app.shop.example/App/AddPartner", map, new NetWorkService.Callback() {
                                @Override
                                public void callback(String url, String result, AjaxStatus status) {
                                    int code = status.getCode();
                                    if (code == 200) {
                                        try {
                                            JSONObject jsonObject = JSON.parseObject(result);
                                            String code1 = JSONHelper.getString(jsonObject, "code");
                                            // Body code "0" closes the screen after a toast;
                                            // another code shows the server's text, and a non-200
                                            // status leaves the dialog closed and the screen open.
                                            if ("0".equals(code1)) {
                                                WYUtils.showToast(thisActivity, "操作成功");
                                                finish();
                                            }else{
                                                String text = JSONHelper.getString(jsonObject, "text");
                                                WYUtils.showToast(thisActivity, text);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
            ).show();
        }
    }

}
