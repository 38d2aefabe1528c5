/*
 * Shows the shopping cart that ProductService loads for the mode in the intent's flag extra. The
 * user can check items, favourite or delete the checked ones, and go on to ShopCartActivity2.
 * Every reload takes the same path: a fresh list goes into currentDataTemp, then a what=0 message
 * makes mHandler copy it into currentData, refresh the adapter, switch between the list and the
 * empty layout, and recompute the total. Checked state lives on the entity objects, which both
 * lists share, and is also written back through ProductService.updateChecked.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ShopCartAdapter;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopCartActivity extends BaseActivity {
	
	private ShopCartAdapter adapter;
	private ListView listView;
	/**
	 * The list the adapter is built on; it is refilled in place rather than replaced, so the
	 * adapter keeps seeing the same instance.
	 */
	private List<ProductsEntity> currentData=new ArrayList<ProductsEntity>();
	/**
	 * The latest load from ProductService; the button handlers read checked flags from here.
	 */
	private List<ProductsEntity> currentDataTemp=new ArrayList<ProductsEntity>();
	private boolean selectAll=true;
	private int FLAG=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopcart);
		// Mode flag, default 0; it picks which cart getShopCart returns, and when it is 1 it
		// switches the prefix of the total label.
		FLAG=this.getIntent().getIntExtra("flag", 0);
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
		listView=(ListView)findViewById(R.id.listView);
		listView.setDividerHeight(0);//去掉每个item的分隔线 
		
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelection(0);
			}
		});
		aQuery.find(R.id.txtNew).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles layoutTop between visible and gone; each list refresh hides it again.
				if(aQuery.find(R.id.layoutTop).getView().getVisibility()==View.GONE){
					aQuery.find(R.id.layoutTop).visible();
				}else{
					aQuery.find(R.id.layoutTop).gone();
				}
			}
		});
		
		aQuery.find(R.id.buttonFav).clicked(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				int count=0;
				for(ProductsEntity entity:currentDataTemp){
					if(entity.isChecked()){
						new ProductService(thisActivity).addFav(entity.getId(), true);
						count++;
					}
				}
				if(count>0){
					final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
			                .setContent(R.layout.dialog_fav_suc)
			                .create();
			        tipDialog.show();
			        // The success tip closes itself after 2000 ms.
			        AQUtility.postDelayed(new Runnable() {

			            @Override
			            public void run() {
			            	tipDialog.dismiss();
			            }
			        }, 2000);
				}else{
					WYUtils.showToast(thisActivity, "未选择商品");
				}
			}
		});
		
		aQuery.find(R.id.buttonDel).clicked(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				int count=0;
				for(ProductsEntity entity:currentDataTemp){
					if(entity.isChecked()){
						new ProductService().deleteShopCart(entity.getId());
						count++;
					}
				}
				if(count>0){
					// Reloads only when something was deleted, fetching again so the removed rows
					// leave the list.
					bindListView();
				}else{
					WYUtils.showToast(thisActivity, "未选择商品");
				}
				
			}
		});
		
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		currentDataTemp=new ProductService().getShopCart(false,FLAG);
		// Select-all starts true and turns false at the first unchecked item, so an empty cart
		// also shows as all selected.
		selectAll=true;
		for(ProductsEntity entity:currentDataTemp){
			if(entity.isChecked()==false){
				selectAll=false;
				break;
			}
		}
		aQuery.find(R.id.imgAll).tag(selectAll?"1":"0");
		aQuery.find(R.id.imgAll).image(selectAll?R.drawable.icon_checked:R.drawable.icon_unchecked);
		aQuery.find(R.id.layoutAll).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The imgAll tag holds the current select-all state as "1" or "0"; a tag of "0"
				// means this click selects every item, and "1" means it clears them.
				boolean select = "0".equals(aQuery.find(R.id.imgAll).getTag().toString());

				if (select) {
					aQuery.find(R.id.imgAll).image(R.drawable.icon_checked);
				} else {
					aQuery.find(R.id.imgAll).image(R.drawable.icon_unchecked);
				}
				aQuery.find(R.id.imgAll).tag(select ? "1" : "0");
				
				for(ProductsEntity entity:currentDataTemp){
					entity.setChecked(select);
					// Each item is changed both in memory and in ProductService, then the handler
					// redraws the rows and the total.
					new ProductService().updateChecked(entity.getId(), select);
				}
				
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		});
		
		aQuery.find(R.id.layoutOrder).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean canOrder = false;
				for (ProductsEntity entity : currentDataTemp) {
					if (entity.isChecked()) {
						canOrder = true;
						break;
					}
				}

				try {
					// Ordering needs at least one checked item; the flag is passed on and this
					// screen closes.
					if (canOrder) {
						
						Intent intent = new Intent(thisActivity, ShopCartActivity2.class);
						intent.putExtra("flag", FLAG);
						startActivity(intent);
						finish();
						
					} else {
						WYUtils.showToast(thisActivity, "未选择商品");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		Message message = new Message();
		message.what = 0;
		mHandler.sendMessage(message);
	}


	/**
	 * Created as a field, so it binds to the main thread's looper and handleMessage runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1://失败
				WYUtils.showToast(thisActivity,"数据加载失败...");
				break;
			case 0://加载ListView			
				currentData.clear();
				currentData.addAll(currentDataTemp);

				if (adapter == null) {
					adapter = new ShopCartAdapter(ShopCartActivity.this,currentData,listView);
					listView.setAdapter(adapter);
				} else {
					// An empty list is reported as invalidated, otherwise as changed.
					if (currentData.size() == 0) {
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}

				}
				aQuery.find(R.id.layoutTop).gone();
				
				if (currentData.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					aQuery.find(R.id.layoutEmpty).gone();
				}else{
					listView.setVisibility(View.GONE);
					aQuery.find(R.id.layoutEmpty).visible();
				}
				
				setTotal();
				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public void bindListView() {
		currentDataTemp=new ProductService().getShopCart(false,FLAG);
		Message message = new Message();
		message.what = 0;
		mHandler.sendMessage(message);
	}

	public void setSelection(int position) {
		try {
			listView.setSelection(position);
		} catch (Exception e) {
		}
	}
	
	public void setTotal() {
		double total = 0;
		for (ProductsEntity entity : currentData) {
			if (entity.isChecked()) {
				// Only checked items count; for example, price 12.5 × quantity 2 plus 3.0 × 1
				// gives 28.0, which reaches numberFormat as the string "28.0".
				total += entity.getPrice() * entity.getQuantity();
			}
		}
		aQuery.find(R.id.txtTotal).text("合计: "+((FLAG==1)?"积分":"￥")+WYUtils.numberFormat((total+"")));
	}
}
