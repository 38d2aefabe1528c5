/*
 * Lists the user's saved delivery addresses, fetched in full from the MyAddressInfo endpoint with
 * action "query". loadData shows a progress dialog, stores the parsed list through
 * MyAddressService and in currentData, then posts to mHandler to bind or refresh the adapter.
 * Tapping the new-address row opens MyAddressActivity2 for a result, and a RESULT_OK reply reloads
 * the list. The selectAddress extra is passed to the adapter unchanged.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.adapter.MyAddressAdapter;
import com.elrifen.app.entitys.MyAddressEntity;
import com.elrifen.app.service.MyAddressService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAddressActivity extends BaseActivity {

	private ListView listView;
	private MyAddressAdapter adapter;
	/**
	 * Null until the first successful load. The handler builds the adapter only after that load,
	 * so the adapter never receives null.
	 */
	private List<MyAddressEntity> currentData;
	private boolean isLoading = false;
	/**
	 * Read from the launching intent; false when the extra is absent.
	 */
	private boolean selectAddress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaddress);
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title scrolls back to the first row.
				setSelection(0);
			}
		});

		aQuery.find(R.id.layoutNew).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, MyAddressActivity2.class);
				// Request code 0 is the only one onActivityResult reacts to.
				startActivityForResult(intent, 0);
			}
		});

		selectAddress = getIntent().getBooleanExtra("selectAddress", false);

		listView = (ListView) findViewById(R.id.listView);
		listView.setDividerHeight(0);

		loadData();
	}

	public void loadData() {
		if (isLoading == true) {
			return;
		}
		isLoading = true;
		// Dismissed at the start of the callback, whatever the outcome.
		showProgressDialog("正在加载...");
		Map<String, Object> param = new HashMap<>();
		param.put("action", "query");

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/MyAddressInfo", param, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String result, AjaxStatus status) {
				hideProgressDialog();
				isLoading = false;
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject obj = JSON.parseObject(result);
						if ("0".equals(JSONHelper.getString(obj, "code"))) {
							isError = false;
							List<MyAddressEntity> tmpData = new MyAddressService().getList(obj);
							// 保存到数据库
							new MyAddressService().saveToDB(tmpData);
							if (currentData == null) {
								currentData = new ArrayList<MyAddressEntity>();
							}

							// Each load replaces the whole list in place, so the adapter's
							// reference stays valid.
							currentData.clear();
							currentData.addAll(tmpData);

							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (isError == true) {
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
			listView.setSelection(firstVisibleItem);
		} catch (Exception ex) {

		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Also reset here, although the callback has already cleared it.
			isLoading = false;
			switch (msg.what) {
			// 加载失败
			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			// 绑定数据
			case 0:
				if (adapter == null) {
					adapter = new MyAddressAdapter(MyAddressActivity.this, currentData, selectAddress);
					listView.setAdapter(adapter);
				} else {
					if (currentData.size() == 0) {
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for request code 0 with RESULT_OK, which MyAddressActivity2 returns after a
		// successful save or delete.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				loadData();
			}

		}
	}
}
