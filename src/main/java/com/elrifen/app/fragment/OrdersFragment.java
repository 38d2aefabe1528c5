/*
 * Shows a paged list of orders for one status string, fetched from a remote endpoint into a
 * pull-to-refresh list. getInstance stores the status in the arguments and onCreate reads it back.
 * onCreateView wires pull-down to reload page 1 and pull-up to fetch the next page, then loads
 * page 1. loadData, guarded by isLoading, posts the request; its callback updates currentData and
 * pageCount, then posts a message so mHandler refreshes the adapter, the empty view and the pull
 * modes. onResume reloads page 1 whenever Constants.REFRESH_PAGE has been set.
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
import com.elrifen.app.activity.OrdersPartnerActivity;
import com.elrifen.app.adapter.OrdersAdapter;
import com.elrifen.app.application.Constants;
import com.elrifen.app.entitys.OrdersEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.service.OrdersService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersFragment extends Fragment {
	private AQuery aQuery;
	private OrdersPartnerActivity thisActivity;
	private OrdersAdapter adapter;
	private PullToRefreshListView listView;
	/**
	 * Rows the adapter shows. The adapter is built on this same list, so it is only cleared and
	 * appended to, never reassigned.
	 */
	private List<OrdersEntity> currentData = new ArrayList<OrdersEntity>();
	private List<OrdersEntity> currentDataTemp= new ArrayList<OrdersEntity>();
	/**
	 * Status filter sent as the "status" parameter with every request, read from the arguments in
	 * onCreate.
	 */
	private String STATUS = "";


	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Total pages from the last successful response; mHandler compares pageIndex with it to choose
	 * the pull modes, e.g. pageIndex 3 of 3 allows only pull-down.
	 */
	private int pageCount = 0;
	/**
	 * True while a request is out. It makes loadData drop further calls, and it is cleared first
	 * thing in the callback.
	 */
	private boolean isLoading = false;
	
	
	/**
	 * Runs on the looper of the thread that created the fragment, so view and adapter updates
	 * happen here rather than in the network callback; what -1 means the load failed, 0 that
	 * currentData was updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the pull animation, whether the load succeeded or failed.
			listView.onRefreshComplete();
			switch (msg.what) {
			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			case 0:
				if (adapter == null) {
					adapter = new OrdersAdapter(thisActivity,OrdersFragment.this,currentData,listView);
					listView.setAdapter(adapter);
				} else {
					if(currentData.size()==0){
						adapter.notifyDataSetInvalidated();
					}else{
						adapter.notifyDataSetChanged();
					}
				}
				
				// The empty placeholder shows only when no orders are loaded.
				if(currentData.size()==0){
					aQuery.find(R.id.layoutEmpty).visible();
				}else{
					aQuery.find(R.id.layoutEmpty).gone();
				}

				// last page reached: only pull-down refresh remains
				if (pageIndex >= pageCount)
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				else
					listView.setMode(PullToRefreshBase.Mode.BOTH);

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	public static OrdersFragment getInstance(String status) {
		OrdersFragment instance = new OrdersFragment();
		Bundle args = new Bundle();
		args.putSerializable("status", status);
		instance.setArguments(args);
		return instance;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.STATUS = getArguments().getString("status");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news1, container,
				false);
		
		this.thisActivity = (OrdersPartnerActivity) getActivity();
		
		aQuery = new AQuery(view);
		

		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.getRefreshableView().setDividerHeight(0);
		// A recreated view has no adapter yet: the handler builds one for it.
		adapter = null;
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");

				pageIndex = 1;
				loadData();	
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up advances the page first, unless a request is in flight: loadData drops
				// this call then, so the page stays. A failed request steps it back, so the next
				// pull asks for the same page again.
				if (!isLoading) pageIndex++;
				loadData();
			}
		});
		
		
		// Cleared before the initial load so that onResume, which runs after this, does not ask
		// for page 1 again.
		Constants.REFRESH_PAGE = false;
		
		loadData(1);
		return view;
	}
	
	/**
	 * Sets the page and then runs the guarded load; when a request is already out, the page is
	 * still overwritten but no request is made.
	 */
	public void loadData(int pageIndex) {
		this.pageIndex = pageIndex;
		loadData();
	}
	
	public void loadData() {
		if (isLoading ) {
			return;
		}
		isLoading = true;
		
		// A failed first page steps pageIndex back to 0 in the callback; this clamp turns it back
		// into 1 on the next call.
		if (pageIndex < 1) {
			pageIndex = 1;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageindex",pageIndex );
		params.put("pagesize", pageSize);
		params.put("status", STATUS);
		
		
		NetWorkService apiService = new NetWorkService(thisActivity);
		apiService.ajax("https://app.shop.example/App/GetOrders2", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				isLoading = false;
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject jsonObject = JSON.parseObject(json);
						if ("0".equals(JSONHelper.getString(jsonObject,"code"))) {
							pageCount = NewsService.getPageCount(jsonObject,
									pageSize);
							
							currentDataTemp = new OrdersService().getList(jsonObject);
							
							// Page 1 replaces the list and later pages append, e.g. a second page
							// of 10 rows makes 20.
							if (pageIndex == 1) {
								currentData.clear();
							}
							
							currentData.addAll(currentDataTemp);
							
							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
							
							isError = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Any failure (a non-200 status, a code other than "0", or a parse exception)
				// steps pageIndex back, so the same page is requested next time.
				if(isError){
					pageIndex--;
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Scrolls the inner ListView to the given row; errors, such as a call before onCreateView has
	 * run, are ignored.
	 */
	public void setSelection(int index) {
		
		try {
			listView.getRefreshableView().setSelection(index);
		} catch (Exception e) {
			
		}
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Consuming the shared flag here reloads page 1 once each time it is set.
		if (Constants.REFRESH_PAGE) {
			Constants.REFRESH_PAGE = false;
			loadData(1);
		}
	}
	
}
