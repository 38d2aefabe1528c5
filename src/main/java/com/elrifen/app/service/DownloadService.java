/*
 * Downloads a file with the system DownloadManager into a directory under external storage while a
 * dialog that cannot be cancelled shows the percentage. A DownloadObserver reports progress to
 * mHandler, which updates the dialog. On the first value of 100 or more, or -1 or less, it sends
 * the caller's handler SUCCESS or FAILED, closes the dialog and stops observing.
 */
package com.elrifen.app.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.utils.WYUtils;

import java.io.File;

/**
 *使用DownloadManager系统进行下载
 */
public class DownloadService {
    private DownloadManager downloadManager;
    private DownloadObserver mDownloadObserver;
    private long downId;
    private TextView textView;
    private ProgressBar progress;
    private TextView txetTitle;
    private AlertDialog alert;

    /**
     * These are the only two what values the caller's handler receives; they are not percentages.
     */
    public static final int FAILED = -1;    //下载失败
    public static final int SUCCESS = 0;    //下载完毕

    private Activity thisActivity;

    private String downloadUrl;
    private String saveFullPath,savePath,saveFile;

    /**
     * Set on either outcome, so the caller is told only once even if more changes arrive.
     */
    private boolean isSuccess = false;
    private Handler handler;

    public DownloadService(Activity thisActivity,String url, String path, String saveFile,Handler handler){
        this.thisActivity = thisActivity;
        this.savePath     = path;
        // The full directory is the external storage root plus path, the same path DownloadApp
        // rebuilds to check and install the file.
        this.saveFullPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+path;
        this.handler      = handler;
        this.saveFile     = saveFile;
        this.downloadUrl  = url;
    }

    //下载
    public void downLoad(){
        alert = new AlertDialog.Builder(thisActivity).create();
        alert.setCancelable(false);
        // show() comes before setContentView because AlertDialog sets up its own content when it
        // is first shown, which would replace a layout set earlier.
        alert.show();

        alert.setContentView(R.layout.view_progress);
        progress = (ProgressBar) alert.findViewById(R.id.progress);
        textView = (TextView) alert.findViewById(R.id.textView);
        txetTitle = (TextView) alert.findViewById(R.id.txetTitle);
        txetTitle.setText(thisActivity.getString(R.string.app_name));
        textView.setText("开始下载...");
        progress.setProgress(0);

        //删除旧文件
        File dir = new File(saveFullPath,saveFile);
        // A false return, as when no earlier file exists, is ignored.
        dir.delete();

        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The same file as saveFullPath/saveFile: API 29+ accepts only standard public directories here.
        request.setDestinationUri(Uri.fromFile(new File(saveFullPath, saveFile)));
        // No system notification is shown, so the dialog is the only display of progress.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // Created on the first call and reused by later calls on the same instance.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) thisActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        //添加一个下载任务
        downId = downloadManager.enqueue(request);

        //观察下载进度
        mDownloadObserver = new DownloadObserver(thisActivity, downId, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Relays the observer's percentage, or -1, to mHandler.
                mHandler.sendEmptyMessage(msg.what);
            }
        });

        //监听下载的变化
        thisActivity.getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, mDownloadObserver);
    }

    /**
     * Handler() binds to the looper of the thread that creates this object, so DownloadService has
     * to be built on a thread with a Looper, such as the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            WYUtils.log("dowload: "+msg.what+"%");
            textView.setText(msg.what+"%");
            progress.setProgress(msg.what);

            // The first value of 100 or more reports SUCCESS, and since isSuccess is then true, a
            // later -1 is not reported as FAILED.
            if(msg.what >= 100 && isSuccess ==false){
                isSuccess = true;
                //下载完毕
                DownloadService.this.handler.sendEmptyMessage(SUCCESS);

                DownloadService.this.alert.dismiss();
                //取消监听
                thisActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            }

            if(msg.what <= -1 && isSuccess ==false){
                isSuccess = true;
                //下载失败
                DownloadService.this.handler.sendEmptyMessage(FAILED);

                DownloadService.this.alert.dismiss();
                //取消监听
                thisActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            }
        }
    };
}
