/*
 * Shows a paged news list of type "2" in a pull-to-refresh list. onCreateView first shows the rows
 * cached in the local database and then asks the server for page 1. Pulling down reloads page 1,
 * and pulling up fetches the next page. Both paths fill the shared currentData list and post
 * message 0 to mHandler, which builds or refreshes the adapter and sets the pull modes from
 * pageCount. Failures post -1 instead, and isLoading keeps at most one request in flight.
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
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.adapter.NewsAdapter;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment1 extends Fragment {
    private BaseActivity thisActivity;
    private AQuery aQuery;
    private NewsAdapter adapter;
    // 每次加载的数据
    private List<NewsEntity> currentData;
    private PullToRefreshListView listView;
    /**
     * pageIndex is the 1-based page last requested. pageCount comes from the last successful
     * response and starts at 0, so until the server answers, any page counts as the last one and
     * pull-up stays disabled.
     */
    private int pageIndex = 1, pageSize = 10, pageCount = 0;
    /**
     * Set when a request starts and cleared in its callback; while it is set, loadData returns at
     * once without sending anything.
     */
    private boolean isLoading = false;
    private String TYPE = "2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news1, container, false);
        aQuery = new AQuery(view);
        thisActivity = (BaseActivity) this.getActivity();
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.getRefreshableView().setDividerHeight(0);
        // A recreated view has no adapter yet: the handler builds one for it.
        adapter = null;
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = "";
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down always restarts at page 1, so the callback clears the list and
                // overwrites the database cache.
                pageIndex = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advanced before loading; a failed request decrements it back in the callback.
                pageIndex++;
                loadData();
            }
        });

        // 显示数据
        initLocalData();
        // 加载最新数据
        loadData();

        return view;
    }

    private void initLocalData() {
        // Rows cached by the last successful page-1 load, so something shows before the network
        // answers.
        List<NewsEntity> t = new NewsService().getFromDB(TYPE);
        if (currentData == null) {
            currentData = new ArrayList<NewsEntity>();
        }
        currentData.clear();
        currentData.addAll(t);

        Message msg = new Message();
        msg.what = 0;
        // Message 0 shows the cached rows through the same handler path as a network result.
        mHandler.sendMessage(msg);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Covers a failed page-1 request, which leaves pageIndex at 0; the next load asks for page
        // 1 again.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageindex", pageIndex);
        params.put("pagesize", pageSize);
        params.put("type", TYPE);
        NetWorkService netWork = new NetWorkService(thisActivity);
        netWork.ajax("https://app.teashop.example/App/TopicalList", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                // Cleared before parsing so a parse exception below still lets the fragment load
                // again.
                isLoading = false;

                // Any outcome other than HTTP 200 with code "0" and no exception counts as a
                // failure.
                boolean isError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        String statuscode = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(statuscode)) {
                            // mHandler compares this with pageIndex to decide whether pull-up
                            // stays enabled.
                            pageCount = NewsService.getPageCount(jsonObject, pageSize);
                            List<NewsEntity> t = new NewsService().getList(jsonObject);

                            // 将第一页的内容保存到数据库
                            if (pageIndex == 1) {
                                // Only page 1 is cached, so the database always holds the newest
                                // first page and never appended pages.
                                new NewsService().saveToDB(TYPE, t);
                            }

                            // 加载到内存
                            if (currentData == null) {
                                currentData = new ArrayList<NewsEntity>();
                            }
                            if (pageIndex == 1) {
                                // pageIndex==1从第一页开始刷新，清空之前的列表
                                // 否则'滚动到底部加载更多'，将pageIndex++，加载到的是第二页的内容
                                currentData.clear();
                            }
                            currentData.addAll(t);

                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                            isError = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isError) {
                    // Undoes a pull-up's increment so the same page is requested next time; after
                    // a failed page 1 it drops to 0 and loadData raises it back.
                    pageIndex--;

                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Created with the fragment and tied to the looper of the thread that constructs it; both
     * message kinds first end the pull animation.
     */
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
                    if (adapter == null) {
                        adapter = new NewsAdapter(thisActivity, currentData);
                        listView.setAdapter(adapter);
                    } else {
                        // An emptied list invalidates the adapter's data set instead of reporting
                        // a change.
                        if (currentData.size() == 0) {
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // With pageCount 3, after page 2 both pull directions stay enabled; after page
                    // 3, pageIndex >= pageCount and only pull-down remains.
                    if (pageIndex >= pageCount) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Scrolls the inner ListView; any exception, such as listView still being null before
     * onCreateView, is swallowed.
     */
    public void setSelection(int position) {
        try {
            listView.getRefreshableView().setSelection(position);
        } catch (Exception e) {
        }
    }
}
