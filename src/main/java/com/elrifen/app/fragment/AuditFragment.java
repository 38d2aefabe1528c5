/*
 * Shows a paged, pull-to-refresh list of audit records fetched from a remote endpoint and filtered
 * by the status string given to `getInstance`. Pulling down reloads page 1 and pulling up requests
 * the next page. `loadData` posts the query, and its callback parses the JSON and writes the total
 * into the hosting activity's title. It then merges the page into `currentData` and messages
 * `mHandler`. The handler builds or refreshes the adapter and decides whether pulling up stays
 * enabled. `isLoading` keeps requests from overlapping, and a failed request rolls `pageIndex`
 * back.
 */
package com.elrifen.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrifen.app.R;
import com.elrifen.app.activity.AuditActivity;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.adapter.AuditAdapter;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核列表
 */
public class AuditFragment extends Fragment {
    /**
     * `pageIndex` is the 1-based page to request next; `pageCount` comes from the last successful
     * response and is compared with it to decide whether more pages can be pulled.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private int pageCount = 0;

    private BaseActivity thisActivity;
    private PullToRefreshListView listView;
    private AuditAdapter adapter;
    private AQuery aQuery;
    /**
     * Set by `loadData` and cleared in both the callback and the handler, so a second call while a
     * request is in flight is dropped.
     */
    private boolean isLoading = false;

    /**
     * Only "0" and "1" route the total into a title slot; any other value is still queried but
     * leaves the title untouched.
     */
    private String STATUS = "";
    /**
     * Created lazily and handed to the adapter as the same list, so it is changed in place and
     * then the adapter is notified.
     */
    private List<NewsEntity> currentData;


    /**
     * The status travels in the arguments `Bundle` so `onCreate` can read it back after the
     * fragment is recreated.
     */
    public static AuditFragment getInstance(String status) {
        AuditFragment sf = new AuditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status", status);
        sf.setArguments(bundle);
        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        STATUS = getArguments().getString("status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news1, container, false);
        aQuery = new AQuery(view);
        thisActivity = (BaseActivity) getActivity();

        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.getRefreshableView().setDividerHeight(0);
        // A recreated view has no adapter yet: the handler builds one for it.
        adapter = null;
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // Resetting to page 1 makes the callback clear `currentData` before adding, so the
                // list is replaced, not extended.
                pageIndex = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advanced before the request; the callback's failure branch decrements it again
                // so the same page is retried next time.
                pageIndex++;
                loadData();
            }
        });
        loadData();
        return view;
    }

    private void loadData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // A failed page-1 request leaves `pageIndex` at 0 (1 - 1), so this clamp sends page 1
        // again on the next load.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageindex", pageIndex);
        params.put("pagesize", pageSize);
        params.put("status", STATUS);
        params.put("action", "query");
        NetWorkService webService = new NetWorkService(thisActivity);
        webService.ajax("https://api.teashop.example/App/ApplyAuditInfo", params, new NetWorkService.Callback() {

            @Override
            public void callback(String url, String json, AjaxStatus status) {
                isLoading = false;
                boolean isOK = false;
                // Success needs HTTP 200 and a body `code` of "0"; any other result, including a
                // parse error or a failed cast of the activity, reaches the failure branch below.
                if (status.getCode() == 200) {
                    try {
                        JSONObject object = JSON.parseObject(json);
                        if ("0".equals(JSONHelper.getString(object, "code"))) {
                            int total = JSONHelper.getInt(object, "total");
                            // The hosting activity is assumed to be an `AuditActivity`; `setTitle`
                            // receives the slot (0 or 1) and the server's total.
                            AuditActivity activity = (AuditActivity) thisActivity;
                            if (STATUS.equals("0")) {
                                activity.setTitle(0, total);
                            } else if (STATUS.equals("1")) {
                                activity.setTitle(1, total);
                            }


                            pageCount = NewsService.getPageCount(object, pageSize);
                            NewsService newsService = new NewsService();
                            List<NewsEntity> list = newsService.getAuditList(object);
                            if (currentData == null) {
                                currentData = new ArrayList<NewsEntity>();
                            }
                            // Page 1 replaces the list, later pages append: after page 1 with 10
                            // items and page 2 with 10 more, `currentData` holds 20.
                            if (pageIndex == 1) {
                                currentData.clear();
                            }
                            currentData.addAll(list);
                            // Adapter and list updates are not done here but passed to `mHandler`
                            // as message 0.
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                            isOK = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Failure path: undo the page advance and send message -1 so the handler stops the
                // spinner and shows a toast.
                if (!isOK) {
                    pageIndex--;
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Built at field initialisation, so it handles messages on the `Looper` of the thread that
     * constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for both outcomes so the pull indicator never stays spinning.
            listView.onRefreshComplete();
            isLoading = false;
            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                case 0:

                    // 刷新
                    if (adapter == null) {
                        adapter = new AuditAdapter(thisActivity, currentData);
                        listView.setAdapter(adapter);
                    } else {
                        // An empty result invalidates the adapter; otherwise the list is told its
                        // contents changed.
                        if (currentData.size() == 0) {
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // On the last page only pull-down remains: with `pageCount` 3 and `pageIndex`
                    // 3 the mode becomes `PULL_FROM_START`; with `pageIndex` 2 it stays `BOTH`.
                    if (pageIndex >= pageCount) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;


            }
            super.handleMessage(msg);
        }
    };

    /**
     * Scrolls the inner `ListView` to a position; exceptions, such as the `NullPointerException`
     * when `listView` is not yet set, are swallowed.
     */
    public void setSelection(int top) {
        try {
            listView.getRefreshableView().setSelection(top);
        } catch (Exception e) {
        }
    }
}
