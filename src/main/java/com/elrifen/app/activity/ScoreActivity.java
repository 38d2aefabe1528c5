/*
 * Shows the member's score records in a pull-to-refresh list, fetched ten at a time. loadData
 * posts the page index and size, turns each record into a NewsEntity, and either replaces (page 1)
 * or extends currentData. The network callback then signals mHandler with 0 for success or -1 for
 * failure. The handler ends the refresh animation, binds or refreshes ScoreAdapter, toggles the
 * empty layout and turns off pull-up once the last page is reached. pageIndex, isLoading and
 * currentData are shared by the pull listeners, the callback and the handler.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ScoreAdapter;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//我的积分
public class ScoreActivity extends BaseActivity {
    //下拉列表部分
    private PullToRefreshListView listView;
    private ScoreAdapter adapter;
    private List<NewsEntity> currentData;
    /**
     * Guards loadData, so a pull that arrives while a request is outstanding is dropped instead of
     * starting a second request.
     */
    private boolean isLoading = false;
    private int pageIndex = 1;//当前第几页
    private int pageSize = 10;//每页多少条
    /**
     * Refilled from each successful response by NewsService.getPageCount and compared with
     * pageIndex to decide whether pull-up stays enabled.
     */
    private int pageCount = 0;//总页数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        //自定义顶部状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        //返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.getRefreshableView().setDividerHeight(0);
        // Both directions start enabled, and the handler narrows this to pull-down only after the
        // last page loads.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getRefreshableView().setDividerHeight(0);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                // Pull-down restarts at page 1, which also makes the callback clear currentData
                // before adding the fresh rows.
                pageIndex = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The index is advanced before the request. If the request fails, the callback
                // steps it back so the same page is requested again next time.
                pageIndex++;
                loadData();
            }
        });

        loadData();
    }

    private void loadData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Clamps the 0 produced when a first-page request fails and pageIndex is decremented: 1
        // becomes 0, then back to 1 here.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        // Only a first-page load shows the blocking dialog, and later pages rely on the pull-up
        // indicator.
        if (pageIndex == 1) {
            showProgressDialog("正在加载...");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pageindex", pageIndex);
        map.put("pagesize", pageSize);
        new NetWorkService(thisActivity).ajax("https://app.teashop.example/App/MemberScore", map, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                hideProgressDialog();
                isLoading = false;
                boolean canLoad = false;
                if (status.getCode() == 200) {
                    try {
                        JSONObject resultObj = JSON.parseObject(json);
                        String result = JSONHelper.getString(resultObj, "code");
                        if ("0".equals(result)) {
                            pageCount = NewsService.getPageCount(resultObj, pageSize);

                            JSONArray arrayList = JSONArray.parseArray(JSONHelper.getString(resultObj, "data"));
                            List<NewsEntity> list = new ArrayList<NewsEntity>();
                            for (int i = 0; i < arrayList.size(); i++) {
                                JSONObject jsonObject = (JSONObject) arrayList.get(i);
                                String id = JSONHelper.getString(jsonObject, "id");
                                // Records without an id are skipped, so a page can add fewer rows
                                // than pageSize.
                                if (!TextUtils.isEmpty(id)) {
                                    NewsEntity newsEntity = new NewsEntity();
                                    newsEntity.setId(id);
                                    newsEntity.setTitle(JSONHelper.getString(jsonObject, "name"));
                                    newsEntity.setCreatetime(JSONHelper.getString(jsonObject, "createtime"));
                                    newsEntity.setImgurl(JSONHelper.getString(jsonObject, "imgurl"));
                                    // NewsEntity is reused for these rows, so the score is carried
                                    // in the width field and ordersid in desc.
                                    newsEntity.setWidth(JSONHelper.getInt(jsonObject, "score"));
                                    newsEntity.setDesc(JSONHelper.getString(jsonObject, "ordersid"));
                                    list.add(newsEntity);
                                }
                            }

                            if (currentData == null) {
                                currentData = new ArrayList<NewsEntity>();
                            }
                            // A response for page 1 replaces the list and any later page is
                            // appended, so pages 1 and 2 of ten rows each give twenty rows.
                            if (pageIndex == 1) {
                                currentData.clear();
                            }
                            currentData.addAll(list);
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                            canLoad = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // canLoad stays false for a non-200 status, a code other than "0" or an exception.
                // Each of these rolls back pageIndex and posts the failure message.
                if (!canLoad) {
                    pageIndex--;
                    Message message = new Message();
                    message.what = -1;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Bound to the thread that created the activity, so adapter and view updates run there
     * regardless of which thread delivered the network callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The refresh indicator is finished for both success and failure messages.
            listView.onRefreshComplete();
            isLoading = false;

            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                case 0:
                    if (adapter == null) {
                        adapter = new ScoreAdapter(thisActivity, currentData);
                        listView.setAdapter(adapter);
                    } else if (currentData.size() == 0) {
                        adapter.notifyDataSetInvalidated();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    if (currentData.size() == 0) {
                        aQuery.find(R.id.layoutEmpty).visible();
                    } else {
                        aQuery.find(R.id.layoutEmpty).gone();
                    }
                    // With pageCount 3, loading page 3 leaves only pull-down. If pageCount is 0
                    // because there are no records, pull-up is also turned off after page 1.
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
}
