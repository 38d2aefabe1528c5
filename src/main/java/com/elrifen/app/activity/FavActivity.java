/*
 * Favourites list that first shows products cached in the local "products_fav" table, then asks
 * the server for the list with fav=1, stores the reply in that table and shows it. Every update is
 * staged in currentDataTemp and applied through handler message 0, which copies it into
 * currentData, the list shared with FavAdapter. onResume reloads only when the stored
 * "FavActivity" value is "1", then clears it. removeItem drops an id from the list in memory only.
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
import com.elrifen.app.R;
import com.elrifen.app.adapter.FavAdapter;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavActivity extends BaseActivity {
	private FavAdapter adapter;
	private ListView listView;
	
	/**
	 * Passed to FavAdapter once; it is cleared and refilled in place and never replaced, so the
	 * adapter sees each change.
	 */
	private List<ProductsEntity> currentData = new ArrayList<ProductsEntity>();
	/**
	 * Each load or removal replaces this list; the handler then copies it into currentData.
	 */
	private List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);
			
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setDividerHeight(0);	
		
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					listView.setSelection(0);
				}catch(Exception e){}
			}
		});
		
    	aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	//刷新
    	WYUtils.setValue("FavActivity", "");
		loadData();  	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(WYUtils.getValue("FavActivity").equals("1"))loadData();
		WYUtils.setValue("FavActivity", "");
	}
	
	private void loadData(){
		currentDataTemp = new ProductService().getFromDB("products_fav");
		Message message = new Message();
		message.what = 0;
		// mHandler was created on the same thread that runs loadData, so this message is handled
		// only after the sleep and this method return.
		mHandler.sendMessage(message);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fav", "1");
		new NetWorkService(thisActivity).ajax("https://app.teashop.example/App/ProductsList",params,new NetWorkService.Callback(){
			@Override
			public void callback(String url, String object,AjaxStatus status) {	
				hideProgressDialog();
				// Any status other than 200 changes nothing, and the cached list stays on screen.
				if(status.getCode() == 200 ){
					try{
						JSONObject json = JSON.parseObject(object);
						String code = JSONHelper.getString(json, "code");
						// Code "0" means success; any other code shows the server's "text" field
						// in a dialog.
						if("0".equals(code)){
							currentDataTemp = new ProductService().getList(json);
							new ProductService().saveToDB("products_fav",currentDataTemp);
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
						}else{
							WYUtils.showMessageDialog(thisActivity, JSONHelper.getString(json, "text"));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				currentData.clear();
				currentData.addAll(currentDataTemp);
				// The first message creates the adapter; later ones only notify it, using
				// notifyDataSetInvalidated when the list is empty.
				if(adapter == null){
					adapter = new FavAdapter(FavActivity.this,currentData);
					listView.setAdapter(adapter);
				}else{
					if(currentData.size() == 0){
						adapter.notifyDataSetInvalidated();	
					}else{
						adapter.notifyDataSetChanged();	
					}
				}
				if(currentData.size() == 0){
					aQuery.find(R.id.layoutEmpty).visible();
				}else{
					aQuery.find(R.id.layoutEmpty).gone();
				}
				break;
				// Shows a load-failure toast, but no code in this class sends -1.
				case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Rebuilds the list without every entry whose id matches; if none match, the same items are
	 * shown again, and neither the cache table nor the server is changed.
	 */
	public void removeItem(String productID) {
		if(currentData != null){
			List<ProductsEntity> dataTemp = new ArrayList<ProductsEntity>();
			for(ProductsEntity entity:currentData){
				if(!productID.equals(entity.getId())){
					dataTemp.add(entity);
				}
			}
			currentDataTemp = dataTemp;
			Message message = new Message();
			message.what = 0;
			mHandler.sendMessage(message);
		}
	}
}
