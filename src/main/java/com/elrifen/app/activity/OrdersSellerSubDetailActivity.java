/*
 * Shows one seller sub-order: onCreate styles the bar, reads the "ordersid" extra and calls
 * loadData, which posts it to the server as "subid". On a good reply the callback keeps the order
 * JSON in ORDERS and the manager array in MANAGER, builds the product rows with createView, then
 * sends message 0. The handler then fills the header, status text and bottom button, and builds
 * the manager rows with createView2. Any failure sends message -1, which shows a toast, and
 * onResume reloads when the shared refresh flag is raised.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersSellerSubDetailActivity extends BaseActivity {
	/**
	 * Holds the product rows built by createView; LLayout2 holds the manager rows built by
	 * createView2.
	 */
	private LinearLayout LLayout;
	private LinearLayout LLayout2;
	/**
	 * Sub-order id from the "ordersid" extra; sent as "subid" and passed on to the status and
	 * logistics screens.
	 */
	private String ORDERSID = "";
	/**
	 * Rounded-corner transformation (8dp, not oval) shared by product images and manager photos.
	 */
	private Transformation mTransformation;
	List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();
	/**
	 * Raw JSON text of the order ("data") and the manager list ("manager"), set by loadData before
	 * message 0 is sent and read by the handler.
	 */
	private String ORDERS = "";
	private String MANAGER = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_seller_detail);
								
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		// Managers get a different colour on both the status bar and the top bar.
		if(UserSessionInfo.getInstance().isManager()){
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mTransformation = new RoundedTransformationBuilder()  
				.cornerRadiusDp(8)  
				.oval(false)  
				.build();
		LLayout = (LinearLayout) findViewById(R.id.LLayout);
		LLayout2 = (LinearLayout) findViewById(R.id.LLayout2);
		
		ORDERSID = getIntent().getStringExtra("ordersid");
		
		// Hidden until the handler knows the status, since only status 1 shows it.
		aQuery.find(R.id.layoutBottom).gone();
		
		aQuery.find(R.id.layoutStatus).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, OrdersPartnerStatusActivity.class);
				intent.putExtra("ordersid", ORDERSID);
				startActivity(intent);
			}
		});
		
		loadData();
	}
	
	/**
	 * Created with the activity, so it runs on that thread; message 0 renders ORDERS and MANAGER,
	 * -1 reports a load failure, and other codes do nothing.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case 0:
					try {
						// The header and manager sections sit in separate try blocks, so a parse
						// error in one still lets the other render.
						if(!TextUtils.isEmpty(ORDERS)){
							JSONObject data = JSON.parseObject(ORDERS);
							String statusname = JSONHelper.getString(data, "statusname");
							int status = JSONHelper.getInt(data, "status");
							
							String txtStatus2 = "";
							// Only statuses 0 and 1 get a hint line; any other status leaves it
							// empty.
							if(status == 0){
								txtStatus2 = "请尽快与总部核对订单信息，确认后点击下方受理按钮";
							}else{
								if(status == 1){
									txtStatus2 = "请尽快安排发货并填写物流信息";
								}
							}
							
							aQuery.find(R.id.txtStatus).text("订单" + statusname);
							aQuery.find(R.id.txtStatus2).text(txtStatus2);
							aQuery.find(R.id.txtTotal).text("￥" + WYUtils.numberFormat(JSONHelper.getString(data, "total")));
							aQuery.find(R.id.txtQuantity).text("共" + JSONHelper.getInt(data, "quantity") + "件商品");
							String createtime = "";
							String subno = "销售单号：" + JSONHelper.getString(data, "subno");
							// A createtime starting with "0001" is left out, leaving only the
							// sales number; otherwise the acceptance time goes on a second line.
							if(!JSONHelper.getString(data, "createtime").startsWith("0001")){
								createtime = subno + "\n受理时间："  + JSONHelper.getString(data, "createtime");
							}else{
								createtime = subno;
							}
							aQuery.find(R.id.txtOrders).text(createtime);
							
							// For status 1 the reject button is hidden and the main button opens
							// the logistics screen; every other status hides the whole bottom bar.
							if(status==1){
								aQuery.find(R.id.buttonNotDeal).gone();
								aQuery.find(R.id.layoutBottom).visible();
								
								aQuery.find(R.id.buttonDeal).text("填写物流信息");
								aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(thisActivity, OrdersLogisticsActivity.class);
										intent.putExtra("ordersid", ORDERSID);
										startActivity(intent);
									}
								});
							}else{
								aQuery.find(R.id.layoutBottom).gone();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					try {
						if(!TextUtils.isEmpty(MANAGER)){
		
							// Entries with an empty id are skipped; the mobile number is stored in
							// the title field, which createView2 dials.
							JSONArray carts = JSONArray.parseArray(MANAGER);
							List<MenuEntity> items = new ArrayList<MenuEntity>();
							for (int i=0;i<carts.size();i++){
								 JSONObject item=(JSONObject)carts.get(i);
								 String userid = JSONHelper.getString(item, "id");
								 if(!TextUtils.isEmpty(userid)){
									 MenuEntity entity = new MenuEntity();
									 entity.setId(userid);
									 entity.setName(JSONHelper.getString(item, "username"));
									 entity.setImgurl(JSONHelper.getString(item, "imgurl"));
									 entity.setTitle(JSONHelper.getString(item, "mobile"));
									 entity.setType(JSONHelper.getString(item, "typename"));
									 items.add(entity);
								 }
							}
								// Runs even when no entry is kept, which just clears LLayout2.
								createView2(LLayout2, items);
					}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					break;
				case -1:
					WYUtils.showToast(thisActivity, "数据加载失败...");
					break;
			}
			super.handleMessage(msg);
		}
		
	};

	private void loadData() {
		showProgressDialog("正在加载...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("subid", ORDERSID);
		NetWorkService netWorkService = new NetWorkService(thisActivity);
		netWorkService.ajax("https://app.orders.example/App/GetSubOrdersById", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				hideProgressDialog();
				
				// Stays true unless the reply is HTTP 200, carries code "0" and parses without
				// throwing; in that case message -1 is sent instead of 0.
				boolean isError = true;

				// 判断服务器返回是否正常
				if(status.getCode() == 200){
					try {
						JSONObject data = JSON.parseObject(json);
						String code = JSONHelper.getString(data, "code");
						if("0".equals(code)){
							ORDERS = JSONHelper.getString(data, "data");
							MANAGER = JSONHelper.getString(data, "manager");
							 
							JSONObject obj=JSON.parseObject(ORDERS);
							ProductService productService = new ProductService();
							// Product rows are built here in the callback, before message 0 is
							// handled, so they appear before the header is filled.
							currentDataTemp = productService.getList(obj);
							
							createView(LLayout, currentDataTemp);
							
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
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
		});
	}
	
	private void createView(LinearLayout container,List<ProductsEntity> items) {
		container.removeAllViews();
		
		for(ProductsEntity item : items){
			String priceText = "￥";
			// Flag 1 items are priced in points, others with the currency sign; the chosen label
			// prefixes all three price fields.
			if(item.getFlag() == 1){
				priceText = "积分";
			}
			
			View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail, null);
			view.setBackgroundColor(Color.WHITE);
			ImageView itemImage = (ImageView) view.findViewById(R.id.ItemImage);
			
			AQuery aq = new AQuery(view);
			aq.find(R.id.ItemTitle).text(item.getTitle());
			aq.find(R.id.ItemText).text(item.getMemo());
			
			aq.find(R.id.ItemText2).text(priceText + WYUtils.numberFormat(item.getPrice()));
			// The struck-through price shows only when price2 exceeds price, e.g. price 80 and
			// price2 100 gives a struck "100"; equal or lower leaves the field blank.
			if(item.getPrice2() > item.getPrice()){
				aq.find(R.id.ItemText3).text(Html.fromHtml(priceText + "<s>"+ WYUtils.numberFormat(item.getPrice2()) +"</s>"));
			}else{
				aq.find(R.id.ItemText3).text("");
			}
			
			aq.find(R.id.ItemText4).text("x  " + item.getQuantity());
			aq.find(R.id.ItemText5).text(priceText + WYUtils.numberFormat(item.getTotal()));
			
			FileHelper fileHelper = new FileHelper();
			fileHelper.loadImage(thisActivity,
					itemImage,
					item.getImgurl(), R.drawable.icon_product_default,mTransformation);
					
			container.addView(view);
		}
	}
	
	private void createView2(LinearLayout container,List<MenuEntity> items) {
		container.removeAllViews();
		
		// Counts rows so the last one can drop its divider.
		int i = 0;
		for(final MenuEntity m : items){			
			View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_detail_manager, null);
			
			RoundedImageView ItemImage = (RoundedImageView) view.findViewById(R.id.imgHeader);
			
			AQuery aq = new AQuery(view);
			aq.find(R.id.textTypeName).text("受理" + m.getType());
			aq.find(R.id.textName).text(m.getName());
			
			aq.find(R.id.ItemImage).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_DIAL opens the dialer with the manager's number filled in but does
					// not place the call.
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m.getTitle())); 
					phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(phoneIntent); 
				}
			});
			
			// With 3 managers i reaches 2, which equals size-1 only on the last row, so only that
			// row hides ItemLine.
			if(i >= items.size()-1){
				aq.find(R.id.ItemLine).gone();
			}
					
			FileHelper fileHelper = new FileHelper();
			fileHelper.loadImage(thisActivity,
					ItemImage,
					m.getImgurl(), R.drawable.bg_photo_default, mTransformation);
			
			container.addView(view);
			i = i+1;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clears the shared flag before reloading, so each raised flag causes one reload rather
		// than one on every resume.
		if(Constants.REFRESH_PAGE){
			Constants.REFRESH_PAGE = false;
			loadData();
		}
	}
}
