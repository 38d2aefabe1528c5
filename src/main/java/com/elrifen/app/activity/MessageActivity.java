/*
 * Shows the current user's messages in a pull-to-refresh list fetched page by page from the
 * GetMessage endpoint. onCreate and the pull gestures call loadData. Its network callback merges
 * the page into currentData and posts to mHandler, which binds the adapter, toggles the empty view
 * and decides whether pulling up for more is allowed. pageIndex, pageCount and isLoading are
 * shared by the listeners, the callback and the handler, and isLoading keeps requests from
 * overlapping. onResume can force a re-render through the same handler when
 * Constants.REFRESH_MESSAGE is set.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrifen.app.R;
import com.elrifen.app.adapter.MessageAdapter;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.service.MessageService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity {

	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	/**
	 * Rows from all loaded pages. The adapter holds this same list, so it is cleared and refilled
	 * in place rather than replaced.
	 */
	private List<MessageEntity> currentData = new ArrayList<>();
	/**
	 * Rows from the most recent response only; they are appended to currentData.
	 */
	private List<MessageEntity> currentDataTemp = new ArrayList<>();
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Total pages, derived by NewsService from the response and pageSize. The handler compares it
	 * with pageIndex to enable or disable pull-up paging.
	 */
	private int pageCount = 0;
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// Cleared here because this creation already loads fresh data; onResume only re-renders
		// when the flag is set again later.
		Constants.REFRESH_MESSAGE = false;
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		// 设置状态栏
		if (UserSessionInfo.getInstance().isSeller()) {
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
		} else if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.getRefreshableView().setDividerHeight(0);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// A pull while a page is in flight waits for that page instead of moving pageIndex.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				if (!isLoading) {
					pageIndex = 1;
					loadData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
					// The page number advances before the request. The callback steps it back if
					// the page fails, so the next pull asks for the same page again.
					pageIndex++;
					loadData();
				}
			}
		});

		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageActivity.this.finish();
			}
		});

		loadData();
	}

	// 加载数据
	public void loadData() {
		if (isLoading == true) {
			return;
		}
		isLoading = true;

		// Undoes the error path's decrement: a failed first page leaves pageIndex at 0, and it is
		// raised back to 1 here.
		if (pageIndex < 1) {
			pageIndex = 1;
		}
		Map<String, Object> param = new HashMap<>();
		param.put("pageindex", pageIndex);
		param.put("pagesize", pageSize);

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/GetMessage", param, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String result, AjaxStatus status) {
				// Cleared first so a new pull is accepted even if parsing below throws.
				isLoading = false;
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject obj = JSON.parseObject(result);
						if ("0".equals(JSONHelper.getString(obj, "code"))) {
							isError = false;
							pageCount = NewsService.getPageCount(obj, pageSize);

							currentDataTemp = new MessageService().getList(obj);

							// Page 1 replaces the list, as on a pull-down refresh; later pages
							// append. For example, pages 1 and 2 of size 10 give 20 rows.
							if (pageIndex == 1) {
								currentData.clear();
							}
							currentData.addAll(currentDataTemp);

							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Reached for a non-200 status, a parsing exception, or a code other than "0".
				if (isError == true) {
					pageIndex--;
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	// 移动滚动条位置
	public void setSelection(int firstVisibleItem) {
		try {
			listView.getRefreshableView().setSelection(firstVisibleItem);
		} catch (Exception ex) {

		}
	}

	/**
	 * Created as a field, so it is bound to the activity's main thread; the adapter and views are
	 * updated there, not in the network callback.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ends the pull animation on both success and failure.
			listView.onRefreshComplete();
			switch (msg.what) {
			// 加载失败
			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			// 绑定数据
			case 0:
				// The first success attaches the adapter. Later successes only notify it, because
				// it already references currentData.
				if (adapter == null) {
					adapter = new MessageAdapter(thisActivity, currentData);
					listView.setAdapter(adapter);
				} else {
					if (currentData.size() == 0) {
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				if (currentData.size() == 0) {
					aQuery.find(R.id.layoutEmpty).visible();
				} else {
					aQuery.find(R.id.layoutEmpty).gone();
				}
				// With pageCount 3, reaching page 3 allows only pull-down; on pages 1 and 2 both
				// directions are enabled.
				if (pageIndex >= pageCount) {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					listView.setMode(PullToRefreshBase.Mode.BOTH);

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Re-renders the rows already held, without sending a new request.
		if (Constants.REFRESH_MESSAGE) {
			Constants.REFRESH_MESSAGE = false;
			Message msg = new Message();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}
}
