/*
 * Checks the server's version settings and, when needed, downloads and installs a newer build of
 * the app, either at launch or on request. The constructor registers a receiver for permission
 * results, and downLoad asks for storage write access; granted or refused, it goes on to
 * downLoad1, which fetches the config and chooses between a forced update, an optional update or
 * none. Choosing an update runs downLoad2, which downloads through DownloadService, checks the
 * file's package name and signatures, then hands it to the system installer and exits. apkURL and
 * forceUpdate are written from the config response and read after the download, and openApp moves
 * a launch on to the login or main screen.
 */
package com.elrifen.app.service;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadApp {
    private Activity thisActivity;
    /**
     * Filled from downloadUrl in the config response; downLoad2 downloads it only when it is an
     * http or https URL.
     */
    private String apkURL = "";     //APK下载地址

    /**
     * A directory relative to the external storage root, and a file name. DownloadService builds
     * the download path from them, and hasMatchingSignature and installAPK rebuild the same full
     * path, so all three must agree.
     */
    private String savePath,saveFile;
    private PermissionsBroadcastReceiver permissionsBroadcastReceiver;

    /**
     * forceUpdate is set when the installed version is below the minimum and decides whether a
     * failed download exits the app or carries on. startApp marks a check run at launch, which
     * then leads on to the next screen and limits how often optional prompts appear.
     */
    private boolean startApp ,forceUpdate= false;

    /**
     * The receiver is registered here, before any request is made, and stays registered until one
     * of the paths into downLoad1 removes it.
     */
    public DownloadApp(Activity activity, boolean startApp) {
        this.savePath = "meta";
        this.saveFile = "teashop.apk";
        this.thisActivity = activity;
        this.startApp = startApp;

        IntentFilter filter = new IntentFilter();
        // The action string matches the request code 101 given to requestPermissions; the receiver
        // expects the result in an int extra keyed by the permission name.
        filter.addAction("101");

        this.permissionsBroadcastReceiver = new PermissionsBroadcastReceiver();
        activity.registerReceiver(permissionsBroadcastReceiver, filter);
    }

    //判断功能权限：读写
    public void downLoad(){
        // Without the permission, the request is made and the flow waits for the broadcast; with
        // it, the receiver is removed and the version check starts at once. Because the receiver
        // is removed here, a later call on the same instance would unregister it a second time,
        // which Android rejects with an exception.
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            //已经有权限了
            thisActivity.unregisterReceiver(permissionsBroadcastReceiver);
            downLoad1();
        }
    }

    private class PermissionsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgAction = intent.getAction();
            switch (msgAction) {
                case "101":
                    // The default of 10 treats a missing extra as not granted. 0 equals
                    // PackageManager.PERMISSION_GRANTED, so downLoad() runs again and now passes
                    // the check. Refused, the version check still runs, and the start goes on
                    // from it.
                    int intExtra = intent.getIntExtra(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
                    if (intExtra == 0) {
                        downLoad();
                    } else {
                        thisActivity.unregisterReceiver(this);
                        downLoad1();
                    }
                    break;
            }
        }
    }

    //判断版本信息
    private void downLoad1(){
        Map<String,Object> map = new HashMap<String,Object>();
        NetWorkService netWorkService = new NetWorkService(thisActivity);
        // Posts an empty parameter map; the reply is JSON read for minVersionCode, maxVersionCode,
        // updateTips and downloadUrl.
        netWorkService.ajax("https://app.teashop.example/App/SysConfig", map, new NetWorkService.Callback(){

            @Override
            public void callback(String serviceUrl, String json, AjaxStatus status) {
                // Any status other than 200 skips every dialog and goes to openApp, which only
                // acts for a launch check, so a manual check then ends with nothing shown.
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        int minVersionCode = JSONHelper.getInt(jsonObject,"minVersionCode");
                        int maxVersionCode = JSONHelper.getInt(jsonObject,"maxVersionCode");
                        String updateTips =   JSONHelper.getString(jsonObject,"updateTips");
                        apkURL        = JSONHelper.getString(jsonObject,"downloadUrl");

                        //比较版本信息
                        int vc = WYUtils.getVersionCode();

                        // The installed code is compared with the two limits in order. With
                        // minVersionCode 5 and maxVersionCode 8, code 4 forces an update, 6 offers
                        // one, and 8 or higher counts as current; a code below the minimum takes
                        // the forced branch whatever the maximum is.
                        if(vc < minVersionCode){
                            //终端如果版本号小于minVersionCode，强制要求升级，不升级将无法使用
                            forceUpdate = true;
                            new QMUIDialog.MessageDialogBuilder(thisActivity)
                                    .setTitle("版本更新")
                                    .setMessage(updateTips)
                                    .addAction("退出", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            AppManager.getInstance().exitApp();
                                        }
                                    })
                                    .addAction("更新", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            downLoad2();
                                        }
                                    })
                                    .show();
                        }else if(vc < maxVersionCode){
                            //终端如果版本号在minVersionCode和maxVersionCode之间，软件运行时指定频率提醒升级，但是不强制
                            if(startApp){
                                // When no time is stored yet, "0" is written first, so the
                                // seven-day test below passes at once.
                                String cfgSTR = WYUtils.getValue("UPDATETIME");
                                if(TextUtils.isEmpty(cfgSTR)){
                                    WYUtils.setValue("UPDATETIME","0");
                                }

                                // A stored value that is not a number makes Long.valueOf throw,
                                // and the catch below turns that into openApp.
                                long UPDATETIME = Long.valueOf(WYUtils.getValue("UPDATETIME"));
                                // 24*3600*1000*7 is 604,800,000 ms, seven days, which fits in int
                                // arithmetic. Only the "later" choice records the time, so while
                                // the user keeps declining, the launch prompt comes back at most
                                // once every seven days.
                                if(System.currentTimeMillis()-UPDATETIME>(24*3600*1000*7)){
                                    new QMUIDialog.MessageDialogBuilder(thisActivity)
                                            .setTitle("版本更新")
                                            .setMessage(updateTips)
                                            .addAction("以后再说", new QMUIDialogAction.ActionListener() {
                                                @Override
                                                public void onClick(QMUIDialog dialog, int index) {
                                                    dialog.dismiss();
                                                    WYUtils.setValue("UPDATETIME",""+System.currentTimeMillis());
                                                    openApp();
                                                }
                                            })
                                            .addAction("更新", new QMUIDialogAction.ActionListener() {
                                                @Override
                                                public void onClick(QMUIDialog dialog, int index) {
                                                    dialog.dismiss();
                                                    downLoad2();
                                                }
                                            })
                                            .show();
                                }else{
                                    //直接打开首页
                                    openApp();
                                }
                            }else{
                                // A manual check below the maximum prompts every time with no time
                                // limit, and declining just closes the dialog.
                                new QMUIDialog.MessageDialogBuilder(thisActivity)
                                        .setTitle("版本更新")
                                        .setMessage(updateTips)
                                        .addAction("不更新", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .addAction("更新", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                                downLoad2();
                                            }
                                        })
                                        .show();
                            }
                        }else{
                            //如果启动APP就自动打开首页
                            if(startApp){
                                //直接打开首页
                                openApp();
                            }else{
                                new QMUIDialog.MessageDialogBuilder(thisActivity)
                                        .setTitle("版本更新")
                                        .setMessage("已经是最新的版本!")
                                        .addAction("确定", new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        // A parse error or any other exception in the branches above still lets a
                        // launch go on.
                        e.printStackTrace();
                        openApp();
                    }
                } else {
                    openApp();
                }
            }
        });
    }

    /**
     * Does nothing unless the check began at launch. In that case, after 500 ms it opens
     * LoginActivity when no session token is stored, and MainActivity otherwise, then finishes the
     * current activity so Back does not return to it.
     */
    private void openApp(){
        if(startApp == true){
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(UserSessionInfo.getInstance().getToken())){
                        thisActivity.startActivity(new Intent(thisActivity, LoginActivity.class));
                    }else{
                        //加载首页
                        thisActivity.startActivity(new Intent(thisActivity, MainActivity.class));
                    }
                    thisActivity.finish();
                }
            }, 500);
        }
    }

    //下载
    private void downLoad2(){
        // URLUtil.isNetworkUrl accepts only http and https URLs, so an empty or missing
        // downloadUrl skips the download and goes to openApp.
        if(URLUtil.isNetworkUrl(apkURL)){
            DownloadService downloadService = new DownloadService(thisActivity,apkURL,savePath,saveFile,new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // DownloadService sends this handler either SUCCESS or FAILED. A SUCCESS whose
                    // file fails the package and signature check falls through to the next branch
                    // and gets the same failure dialog as FAILED.
                    if(msg.what== DownloadService.SUCCESS && hasMatchingSignature()){
                        installAPK();
                    }else if(msg.what == DownloadService.FAILED || msg.what == DownloadService.SUCCESS){
                        new QMUIDialog.MessageDialogBuilder(thisActivity)
                                .setTitle("版本更新")
                                .setMessage("下载失败！")
                                .addAction("确定", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                        if(forceUpdate==true){
                                            AppManager.getInstance().exitApp();
                                        }else{
                                            openApp();
                                        }
                                    }
                                })
                                .show();
                    }
                }
            });
            // Shows the progress dialog and queues the download; the result arrives later on the
            // handler above.
            downloadService.downLoad();
        }else{
            openApp();
        }
    }

    //校验下载的安装包与当前应用的包名及签名一致
    private boolean hasMatchingSignature() {
        // Accepts the downloaded file only if it parses as a package, has this app's package name
        // and carries exactly the same set of signing certificates as the installed app.
        try {
            String app_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + savePath + "/" + saveFile;
            PackageManager pm = thisActivity.getPackageManager();
            // getPackageArchiveInfo returns null when the file is missing or is not a readable
            // package, and null is rejected below.
            PackageInfo archive = pm.getPackageArchiveInfo(app_path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !thisActivity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(thisActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing them as sets ignores order but needs every signer to match: an installed
            // set {A} against a file signed with {A, B} returns false.
            Set<Signature> expected = new HashSet<Signature>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<Signature>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //安装
    private void installAPK() {
        String app_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + savePath + "/" + saveFile;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = FileProvider.getUriForFile(thisActivity, thisActivity.getPackageName()+".provider", new File(app_path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
        } else {
            // Before N, the installer reads the file through a plain file URI.
            intent.setDataAndType(Uri.fromFile(new File(app_path)),"application/vnd.android.package-archive");
        }
        thisActivity.startActivity(intent);

        //调用系统安装器进行程序安装时，关闭程序
        AppManager.getInstance().exitApp();
    }


}
