/*
 * Confirms and submits an order for the cart items that ProductService.getShopCart(true, flag)
 * returns, once a delivery address has been chosen. onCreate loads those items, shows their total
 * and wires the address and order buttons. onResume fills the address panel from the stored
 * ADDRESSID value through the local MyAddressService table, or from the server through loadAddress
 * when nothing is stored. Submitting sends the items as pipe-joined strings to the order endpoint;
 * on code "0" the items are removed from the cart and the screen closes.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ShopCartAdapter2;
import com.elrifen.app.entitys.MyAddressEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.MyAddressService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopCartActivity2 extends BaseActivity {
	
	private ShopCartAdapter2 adapter;
	private LinearLayoutForListView listView;
	private List<ProductsEntity> currentData=new ArrayList<ProductsEntity>();
	
	/**
	 * Id of the address currently shown; an empty value blocks ordering.
	 */
	private String ADDRESSID="";
	/**
	 * Key for the address id that is stored through WYUtils.setValue and read back in onResume.
	 */
	private String ADDRESSID_NAME="ADDRESSID";
	/**
	 * Set only after the server accepts the order, so a second tap is refused.
	 */
	private boolean isOK=false;
	
	/**
	 * Makes the automatic jump to the address picker happen at most once while this activity
	 * lives.
	 */
	private boolean firstLoad=true;
	private int FLAG=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopcart2);
		FLAG=this.getIntent().getIntExtra("flag", 0);
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
		listView=(LinearLayoutForListView)findViewById(R.id.listView);


		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Loaded before setTotal and the adapter below, because both read currentData.
		currentData= new ProductService().getShopCart(true,FLAG);
		
		aQuery.find(R.id.layoutAddress).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(thisActivity, MyAddressActivity.class);
				intent.putExtra("selectAddress", true);
				// Opened with selectAddress=true; no result is read back here, and onResume picks
				// up the stored address id on return.
				startActivity(intent);
			}
		});
		
		aQuery.find(R.id.layoutOrder).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(isOK){
					WYUtils.showToast(thisActivity, "请不要重复下单");
					return;
				}
				
				if(TextUtils.isEmpty(ADDRESSID)){
					WYUtils.showToast(thisActivity, "请选择收货地址");
					return;
				}
				
				QMUIDialog.MessageDialogBuilder builder=new QMUIDialog.MessageDialogBuilder(thisActivity)
						.setTitle("询问")
						.setMessage("请确认收货地址及购买商品无误后再提交订单")
						.addAction("取消", new QMUIDialogAction.ActionListener() {
							@Override
							public void onClick(QMUIDialog dialog, int index) {
								dialog.dismiss();
							}
						})
						.addAction("确定", new QMUIDialogAction.ActionListener() {
							@Override
							public void onClick(QMUIDialog dialog, int index) {
								dialog.dismiss();
								showProgressDialog("正在处理...");
								String productsids="";
								String quantitys="";
								String memos="";
								// Builds parallel pipe-terminated lists: items with ids 5 and 9
								// and quantities 2 and 1 give "5|9|" and "2|1|". Pipes are removed
								// from each memo so its fields stay aligned with the others.
								for(ProductsEntity entity:currentData){
									productsids+=entity.getId()+"|";
									quantitys+=entity.getQuantity()+"|";
									memos+=entity.getMemo().replace("|", "")+"|";
								}
								
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("productsids", productsids);
								params.put("quantitys", quantitys);
								params.put("memos", memos);
								params.put("remarks", "");
								params.put("addressid", ADDRESSID);
								params.put("flag", FLAG);
								
								new NetWorkService(thisActivity).ajax("https://app.shop.example/App/AddOrders", params, new NetWorkService.Callback() {

									@Override
									public void callback(String url, String json, AjaxStatus status) {
										hideProgressDialog();
										// Non-200 responses and parse errors only close the
										// progress dialog, leaving isOK false so the order can be
										// tried again.
										if (status.getCode() == 200) {
											try {
												JSONObject jsonobj = JSON.parseObject(json);
												String code = JSONHelper.getString(jsonobj, "code");
												String text = JSONHelper.getString(jsonobj, "text");
												if ("0".equals(code)) {
													isOK=true;
													// The ordered items are removed from the local cart
													// only after the server reports code "0".
													for(ProductsEntity entity:currentData){
														new ProductService().deleteShopCart(entity.getId());
													}
													WYUtils.showToast(thisActivity, "成功提交订单");
													
													// Only flag 0 opens OrdersPartnerActivity; other
													// modes just close the screen.
													if(FLAG==0){
														//商品商城直接跳转我的订单
														Intent intent=new Intent(thisActivity, OrdersPartnerActivity.class);
														startActivity(intent);
													}

													finish();
												} else {
													// Any other code shows the server's text in a
													// dialog.
													WYUtils.showMessageDialog(thisActivity, text);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						});
				builder.show();
			}
		});
		
		setTotal();
		adapter = new ShopCartAdapter2(thisActivity,currentData);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//选择地址后回调
		if(!TextUtils.isEmpty(WYUtils.getValue(ADDRESSID_NAME))){
			//先从本地读取
			MyAddressService service=new MyAddressService();
			MyAddressEntity addressEntity=service.getFromById(WYUtils.getValue(ADDRESSID_NAME));
			if(addressEntity==null){
				addressEntity=service.getDefaultAddress();
			}
			if(addressEntity!=null){
				String address=addressEntity.getProvince()+" "+addressEntity.getCity()+" "+addressEntity.getRegion()+" "+addressEntity.getAddress();
				aQuery.find(R.id.txtName).text("收件人: "+addressEntity.getName());
				aQuery.find(R.id.txtPhone).text(addressEntity.getMobile());
				aQuery.find(R.id.txtAddress).text("收件地址: "+address);
				// Both the field and the stored value are updated, so a fallback default replaces
				// a stale id.
				ADDRESSID=addressEntity.getId();
				WYUtils.setValue(ADDRESSID_NAME, addressEntity.getId());
			}else{
				if(firstLoad){
					//首次添加地址
					firstLoad=false;
					// With no address available, the picker opens once through a simulated click
					// on layoutAddress.
					aQuery.find(R.id.layoutAddress).click();
				}
			}
		}else{
			loadAddress();
		}
	}
	
	public void setTotal() {
		double total = 0;
		for (ProductsEntity entity : currentData) {
			// Every item counts, checked or not; for example, 8.0 × 3 gives "24.0" before
			// formatting.
			total += entity.getPrice() * entity.getQuantity();
		}
		aQuery.find(R.id.txtTotal).text("合计: "+((FLAG==1)?"积分":"￥")+WYUtils.numberFormat((total+"")));
	}
	
	//加载地址
	public void loadAddress(){
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "query");

		// Asks the server for the address list with action=query, stores it locally, then shows
		// the default address the same way onResume does.
		new NetWorkService(thisActivity).ajax("https://app.shop.example/App/MyAddressInfo", params,new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,AjaxStatus status) {

						if (status.getCode() == 200) {
							try {
								JSONObject jsonobj = JSON.parseObject(json);
								String code = JSONHelper.getString(jsonobj,"code");
								if ("0".equals(code)) {
									// 解析地址列表
									List<MyAddressEntity> list = new MyAddressService().getList(jsonobj);
									
									//保存到本地
									MyAddressService myAddressService=new MyAddressService();
									myAddressService.saveToDB(list);
									
									MyAddressEntity addressEntity=myAddressService.getDefaultAddress();
									if(addressEntity!=null){
										String address=addressEntity.getProvince()+" "+addressEntity.getCity()+" "+addressEntity.getRegion()+" "+addressEntity.getAddress();
										aQuery.find(R.id.txtName).text("收件人: "+addressEntity.getName());
										aQuery.find(R.id.txtPhone).text(addressEntity.getMobile());
										aQuery.find(R.id.txtAddress).text("收件地址: "+address);
										ADDRESSID=addressEntity.getId();
										WYUtils.setValue(ADDRESSID_NAME, addressEntity.getId());
									}else{
										if(firstLoad){
											//首次添加地址
											firstLoad=false;
											aQuery.find(R.id.layoutAddress).click();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
	}
}
