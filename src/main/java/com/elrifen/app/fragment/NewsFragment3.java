/*
 * Shows a grid of link entries of type "200" and downloads the ones the user has checked. Entries
 * come first from the local database and then from the server. Each source fills the staging list
 * currentDataTemp and posts message 0, and mHandler copies it into currentData, which the adapter
 * shows, then recounts the selection. Pressing OK gathers checked entries into downList, and
 * downLoad runs at once, or after a broadcast with action "101" reports storage permission
 * granted. Each file is queued with the system DownloadManager, and a completion receiver
 * registered on the first download triggers a status query.
 */
package com.elrifen.app.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.adapter.NewsAdapter3;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.service.HomeUrlService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment3 extends Fragment {
    private BaseActivity thisActivity;
    private AQuery aQuery;
    private NewsAdapter3 adapter;
    // 每次加载的数据
    private List<HomeUrlEntity> currentData = new ArrayList<>(), currentDataTemp = new ArrayList<>();
    private PullToRefreshGridView listView;
    private boolean isLoading = false;
    private String TYPE = "200";
    private PermissionsBroadcastReceiver permissionsBroadcastReceiver;

    /**
     * Entries picked for the current download request; cleared on each OK press and again after
     * downloads are queued.
     */
    private List<HomeUrlEntity> downList = new ArrayList<>();
    private DownLoadBroadcastReceiver downLoadBroadcastReceiver;
    private DownloadManager downloadManager;
    /**
     * Holds only the id of the most recently enqueued download; each entity also keeps its own id
     * through setType.
     */
    private long mTaskId = 0;// 下载任务id

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news3, container, false);
        aQuery = new AQuery(view);
        thisActivity = (BaseActivity) this.getActivity();
        listView = (PullToRefreshGridView) view.findViewById(R.id.listView);
        // A recreated view has no adapter yet: the handler builds one for it.
        adapter = null;
        // The grid has no paging, so every pull reloads the whole list.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                String label = "";
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData();
            }
        });

        aQuery.find(R.id.buttonOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downList.clear();
                // Walks the displayed list, not the staging list, so only entries the user can see
                // are considered.
                if (!(currentData == null || currentData.size() <= 0)) {//选择的路径大于0条
                    for (HomeUrlEntity t : currentData) {
                        if (t.isChecked()) {
                            downList.add(t);
                        }
                    }
                }
                // Nothing happens when no entry is checked.
                if (downList.size() > 0) {// 要下载
                    if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The request code 101 matches the action string "101" that
                        // PermissionsBroadcastReceiver listens for below.
                        ActivityCompat.requestPermissions(thisActivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);// 权限号唯一 101代表读写
                    } else {
                        downLoad();
                    }
                }
            }
        });

        // Runs before any data exists, so the bottom bar starts hidden with a count of 0.
        setCount();

        // 显示数据
        initLocalData();
        // 加载最新数据
        loadData();

        // The receiver stays registered until onDestroy and starts downLoad when the broadcast
        // reports the permission granted.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("101");
        permissionsBroadcastReceiver = new PermissionsBroadcastReceiver();
        thisActivity.registerReceiver(permissionsBroadcastReceiver, intentFilter);

        return view;
    }

    private void initLocalData() {
        // The list saved by the last successful server load of this type.
        List<HomeUrlEntity> t = new HomeUrlService().getFromDB(TYPE);
        currentDataTemp.clear();
        currentDataTemp.addAll(t);

        Message msg = new Message();
        msg.what = 0;
        mHandler.sendMessage(msg);
    }

    private void loadData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", TYPE);
        NetWorkService netWork = new NetWorkService(thisActivity);
        netWork.ajax("https://app.teashop.example/App/Homeurllist", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                isLoading = false;

                boolean isError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String statuscode = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(statuscode)) {
                            // Replaces the staging list with a new object. currentData keeps its
                            // own instance, so the adapter is unaffected until mHandler copies the
                            // rows over.
                            currentDataTemp = new HomeUrlService().getList(jsonObject);

                            // 将内容保存到数据库
                            new HomeUrlService().saveToDB(TYPE, currentDataTemp);

                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                            isError = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On failure the displayed list is left unchanged and only a toast appears.
                if (isError) {
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //刷新完毕
            listView.onRefreshComplete();

            switch (msg.what) {
                case -1: {// 数据加载失败
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                }
                case 0: {
                    // clear and addAll keep the adapter's list object. Both lists then share the
                    // same entity objects, so a checked flag changed through either list shows in
                    // both.
                    currentData.clear();
                    currentData.addAll(currentDataTemp);
                    if (adapter == null) {
                        // The adapter receives the fragment itself rather than the activity.
                        adapter = new NewsAdapter3(NewsFragment3.this, currentData);
                        listView.setAdapter(adapter);
                    } else {
                        if (currentData.size() == 0) {
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Recounted after every refresh so the bottom bar matches the checked flags of
                    // the new rows.
                    setCount();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void setSelection(int position) {
        try {
            listView.getRefreshableView().setSelection(position);
        } catch (Exception e) {
        }
    }

    /**
     * Counts checked entries in currentData and updates the bottom bar. For example, 3 checked
     * entries out of 10 show "已选定3个" with the bar visible, while 0 hides the bar; a null or empty
     * list counts as 0.
     */
    public void setCount() {
        int sum = 0;
        if (!(currentData == null || currentData.isEmpty())) {
            for (HomeUrlEntity t : currentData) {
                if (t.isChecked()) {
                    sum++;
                }
            }
        }
        aQuery.find(R.id.txtCount).text("已选定" + sum + "个");
        if (sum > 0) {
            aQuery.find(R.id.layoutBottom).visible();
        } else {
            aQuery.find(R.id.layoutBottom).gone();
        }
    }

    //内部类
    private class PermissionsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("101")) {
                // The default 10 is not PERMISSION_GRANTED, so a broadcast without this extra does
                // not start a download.
                int per = intent.getIntExtra(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
                if (per == PackageManager.PERMISSION_GRANTED) {
                    downLoad();
                }
            }
        }
    }

    //内部类
    private class DownLoadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // downloadManager is non-null here, because this receiver is registered only after
            // downLoad has obtained it.
            checkDownloadStatus();//检查下载状态
        }
    }

    /**
     * Queues one system download per entry in downList whose image URL is a network URL; other
     * entries are skipped and not counted. If nothing was queued, downList and the checked flags
     * stay as they were and no dialog appears.
     */
    private void downLoad() {
        int sum = 0;
        for (HomeUrlEntity t : downList) {

            // URLUtil.isNetworkUrl accepts http and https URLs only.
            if (URLUtil.isNetworkUrl(t.getImgurl())) {// 如果是网络地址也加进去

                // 先删除此文件
                File dir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
                File file = new File(dir, t.getTitle());
                // Skips entries whose title would resolve outside dir, such as a title containing
                // "../".
                if (!isInsideDir(dir, file)) {
                    continue;
                }
                // Removes an earlier copy so the new download can use the same name; a missing
                // file is fine because the result is ignored.
                file.delete();

                //创建下载请求
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(t.getImgurl()));
                //下载文件到存储卡的getString(R.string.app_name)文件夹中
                request.setDestinationUri(Uri.fromFile(file));
                request.setTitle("正在下载" + t.getTitle());

                //获得系统服务
                if (downloadManager == null) {
                    downloadManager = (DownloadManager) thisActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                }
                // enqueue returns an id straight away, and the system carries out the transfer in
                // the background.
                mTaskId = downloadManager.enqueue(request);

                // The entity's type field now holds this task id as a string.
                t.setType(mTaskId + "");// 将下载id保存至type

                // Registered once, on the first queued download, and unregistered in onDestroy.
                if (downLoadBroadcastReceiver == null) {
                    downLoadBroadcastReceiver = new DownLoadBroadcastReceiver();
                    //注册广播接收者，监听下载状态
                    thisActivity.registerReceiver(downLoadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
                sum++;
            }
        }
        if (sum > 0) {
            downList.clear();
            new QMUIDialog.MessageDialogBuilder(getActivity())
                    .setTitle("下载提示")
                    .setMessage("所选文件已开始下载，文件将保存在存储卡\"茗香\"文件夹下面，请在通知栏查看下载进度")
                    .addAction("确定", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Unchecks through currentDataTemp. Because currentData holds the same entity objects,
            // message 0 then shows every entry unchecked, and setCount hides the bar.
            for (HomeUrlEntity t : currentDataTemp) {
                t.setChecked(false);
            }
            Message msg = new Message();
            msg.what = 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as dir + "Other" from matching. Example: dir /sdcard/A with title
     * "../b" resolves to /sdcard/b, which does not start with "/sdcard/A/", so the result is
     * false. An IOException also counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 检查下载状态
     */
    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Only mTaskId, the last enqueued task, is looked up, whichever download triggered the
        // broadcast.
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL://完成
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
            }
        }
        // Closed whether or not a row was found.
        c.close();
    }

    @Override
    public void onDestroy() {
        if (downLoadBroadcastReceiver != null) {
            thisActivity.unregisterReceiver(downLoadBroadcastReceiver);
            downLoadBroadcastReceiver = null;
            WYUtils.log("unregisterReceiver NewsFragment downLoadBroadcastReceiver");
        }
        if (permissionsBroadcastReceiver != null) {
            thisActivity.unregisterReceiver(permissionsBroadcastReceiver);
            permissionsBroadcastReceiver = null;
            WYUtils.log("unregisterReceiver NewsFragment permissionsBroadcastReceiver");
        }
        super.onDestroy();
    }
}
