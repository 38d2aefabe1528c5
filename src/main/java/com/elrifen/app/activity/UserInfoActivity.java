/*
 * Lets the user replace their avatar: tapping the header opens a sheet for camera or gallery, and
 * both paths end in a square crop whose bitmap becomes a Base64 string. The flow is chained
 * through request codes: takePicture or choosePicture start an activity, onActivityResult sends
 * the image to cropRawPhoto, and the crop result sets base64Str and previews the bitmap. If a
 * permission is missing, the sheet requests it and onRequestPermissionsResult restarts the same
 * step once it is granted. Saving uploads base64Str and, on success, stores the returned image URL
 * in the UserSessionInfo session before closing.
 */
package com.elrifen.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends BaseActivity
{
    /**
     * Starts with the session avatar and is later replaced by the cropped bitmap preview.
     */
    private RoundedImageView imgHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        keyboardEnable();
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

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

        UserSessionInfo user = UserSessionInfo.getInstance();
        imgHeader = (RoundedImageView) findViewById(R.id.imgHeader);

        FileHelper fileHelper = new FileHelper();
        // Starts from the avatar URL in the session, with the default drawable passed as
        // loadImage's fallback.
        fileHelper.loadImage(thisActivity, imgHeader, user.getImgurl(), R.drawable.bg_photo_default);

        // 弹出拍照/相机
        aQuery.find(R.id.imgHeader).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showBottomSheetList();
            }
        });

        // 返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 更新头像
        aQuery.find(R.id.buttonOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // base64Str stays empty until a crop returns a bitmap, so saving before picking an
                // image only shows a toast.
                if(TextUtils.isEmpty(base64Str))
                {
                    WYUtils.showToast(thisActivity, "请选择头像");
                }
                else
                {
                    // The button is disabled while the request runs so repeated taps cannot send
                    // the upload twice; the callback re-enables it before checking any status.
                    aQuery.find(R.id.buttonOK).clickable(false);
                    showProgressDialog("正在处理...");
                    Map<String,Object> params = new HashMap<String, Object>();
                    // The body carries the Base64 image together with the update action.
                    params.put("base64", base64Str);
                    params.put("action", "update");

                    NetWorkService serv = new NetWorkService(thisActivity);
                    serv.ajax("https://app.example/App/UserInfo", params, new NetWorkService.Callback() {
                        @Override
                        public void callback(String url, String object, AjaxStatus status) {
                            aQuery.find(R.id.buttonOK).clickable(true);
                            hideProgressDialog();
                            if (status.getCode() == 200) {
                                try {
                                    UserSessionInfo user = UserSessionInfo.getInstance();
                                    JSONObject json = JSON.parseObject(object);
                                    String code = JSONHelper.getString(json, "code");
                                    // Only body code "0" counts as success; any other code or HTTP
                                    // status leaves the screen open, with the button usable again
                                    // and no message shown.
                                    if ("0".equals(code)) {
                                        String url2 = JSONHelper.getString(json, "imgurl");
                                        // An empty imgurl in the reply keeps the old session URL,
                                        // so the user center keeps showing the previous avatar.
                                        if(!TextUtils.isEmpty(url2))
                                            user.setImgurl(url2);

                                        WYUtils.showToast(thisActivity, "保存成功");
                                        // Closing 2000 ms later gives the toast time to be seen;
                                        // UserCenterActivity's onResume then reads the updated
                                        // session URL.
                                        AQUtility.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 2000);
                                    }
                                } catch (Exception e) {
                                    // Parse and other failures are only logged; the dialog is
                                    // already hidden and the button already re-enabled above.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }



    /**
     * 打开底部选择列表相册\相机
     */
    private void showBottomSheetList()
    {
        new QMUIBottomSheet.BottomListSheetBuilder(thisActivity)
                .addItem("拍照")
                .addItem("相册")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                        // Dismissed before either branch, so the sheet is gone whether the next
                        // step is a permission prompt or a capture.
                        dialog.dismiss();
                        // Position 0 is the first item added, the camera; position 1 is the
                        // gallery.
                        if(position==0)
                        {
                            // The camera path needs both camera and storage write access because
                            // the photo is written to a file under external storage; if either is
                            // missing, both are requested with code 102.
                            if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                            else {
                                takePicture();
                            }
                        }
                        else
                        {
                            // The gallery path needs only storage access, requested with code 100.
                            if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            }
                            else {
                                choosePicture();
                            }
                        }
                    }
                })
                .build().show();
    }





    ////////////////////////////////////拍照相关/////////////////////////////////////////////////////
    private static int CODE_CAMERA_REQUEST   = 10;
    /**
     * Request codes dispatched in onActivityResult: camera capture (10) and gallery pick (20) both
     * lead to a crop, and the crop (30) returns the final bitmap.
     */
    private static int CODE_GALLERY_REQUEST  = 20;
    private static int CODE_RESULT_REQUEST   = 30;

    private File mCurrentFile;  //拍照后的临时文件
    /**
     * Built once from the external storage root; takePicture creates this folder if it is absent.
     */
    private String mImagePath = Environment.getExternalStorageDirectory() +"/meta/"; //文件夹路径
    /**
     * Holds the Base64 of the last cropped image; an empty value means nothing to upload, and a
     * crop that returns extras with no bitmap resets it to empty.
     */
    private String base64Str = "";

    //拍照
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, nothing happens and no feedback is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File rootFile = new File(mImagePath);
            if (!rootFile.exists()) {
                rootFile.mkdir();
            }
            // Each capture reuses the same file name, overwriting the previous shot;
            // onActivityResult rebuilds this same path as the crop source.
            mCurrentFile = new File(mImagePath, "test.jpg");
            // The camera app receives a content URI from the FileProvider registered under the
            // package name plus ".provider", not a raw file path.
            Uri uri = FileProvider.getUriForFile(thisActivity, getPackageName() + ".provider", mCurrentFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    //选择图片
    private void choosePicture( ) {
        // ACTION_PICK on the media store images returns the chosen image's content URI as the
        // result intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // setDataAndType sets the same URI again and adds the image MIME type.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent,CODE_GALLERY_REQUEST);
    }

    //裁剪结果
    public void cropRawPhoto(Uri uri) {
        // Both URI grants let the app handling the crop action read the source image, which may be
        // this app's FileProvider file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        //设置宽高比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //设置裁剪图片宽高
        intent.putExtra("outputX", 144);
        // With a 1:1 aspect and a 144 by 144 output, the crop comes back as a 144 px square.
        intent.putExtra("outputY", 144);
        //是否返回bitmap对象
        intent.putExtra("return-data", true);
        // With return-data true, the cropped image comes back as the "data" extra that
        // onActivityResult reads; no output file is involved.
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // access starts true, and the loop stops at the first denied entry, so a single denial
        // blocks the action.
        boolean access = true;

        // Code 100 comes from the gallery option; once it is granted the picker opens straight
        // away without a second tap.
        if(requestCode==100)
        {
            for (int s : grantResults) {
                if (s != PackageManager.PERMISSION_GRANTED) {
                    access = false;
                    break;
                } else {
                    access = true;
                }
            }
            if (!access)
            {
                WYUtils.showToast(thisActivity, "请允许读取相册权限");
            }
            else
            {
                choosePicture();
            }
        }
        else if(requestCode==102)
        {
            // Code 102 comes from the camera option and covers both camera and storage; every
            // entry must be granted before takePicture runs.
            for (int s : grantResults) {
                if (s != PackageManager.PERMISSION_GRANTED) {
                    access = false;
                    break;
                } else {
                    access = true;
                }
            }
            if (!access)
            {
                WYUtils.showToast(thisActivity, "请允许拍照和存储权限");
            }
            else
            {
                takePicture();
            }
        }
    }


    /**
     * 返回值处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result is cropped only when an intent comes back, with its data URI as the
        // crop source.
        if (requestCode == CODE_GALLERY_REQUEST ) { //相册数据
            if(data!=null) {
                cropRawPhoto(data.getData());
            }
        } else if (requestCode == CODE_CAMERA_REQUEST && resultCode == RESULT_OK) {
            // The crop source for the camera is always the file takePicture names; a cancelled
            // camera starts no crop. The name is taken again, as a recreated screen has no
            // mCurrentFile.
            Uri uri = FileProvider.getUriForFile(thisActivity,"com.elrifen.app.provider", new File(mImagePath, "test.jpg"));
            cropRawPhoto(uri);
        } else if (requestCode == CODE_RESULT_REQUEST) {
            // The crop result is read from the "data" extra set by return-data; a result without
            // extras changes nothing, while extras without a bitmap clear base64Str so saving asks
            // for a picture again.
            if(data!=null) {
                Bundle bundle = data.getExtras();
                if(bundle != null) {
                    //获取bitmap
                    Bitmap bitmap = bundle.getParcelable("data");
                    if(bitmap != null) {
                        // Encoding here, not at save time, means the upload sends exactly the
                        // image previewed below.
                        base64Str = WYUtils.bitmapToBase64(bitmap);
                        aQuery.find(R.id.imgHeader).image(bitmap);
                    }
                    else
                    {
                        base64Str = "";
                    }
                }
            }
        }
    }
}
