/*
 * Shows the progress of one order. The order's status history, recipient address and shipping
 * records arrive from the server in a single request. onCreate colors the header by the user's
 * role, reads the order id from the intent and posts the request. The network callback stores the
 * three raw JSON array strings in fields and signals mHandler, which parses them and fills the
 * progress timeline, the address block and the logistics block. The copy button reads LOGNO, which
 * is set only after the handler has parsed logistics entries.
 */
package com.elrifen.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrdersPartnerStatusActivity extends BaseActivity{
	private String ORDERSID = "";
	/**
	 * STATUS, ADDRESS and LOGISTICS hold unparsed JSON array text exactly as the server sent it;
	 * an empty value makes the handler leave that section of the page untouched.
	 */
	private String STATUS = "";
	private String ADDRESS = "";
	private String LOGISTICS = "";
	/**
	 * LOGNO is filled by the handler from the last logistics entry; until then it stays empty, and
	 * the copy button does nothing.
	 */
	private String LOGNO = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_status);
		
		// The status bar spacer gets the system status bar height, passed as pixels rather than dp
		// because of the false flag, so the colored header also covers the area under the status
		// bar.
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		// The seller check comes first, so a user who is both seller and manager gets green; users
		// who are neither keep the layout's default colors.
		if(UserSessionInfo.getInstance().isSeller()){
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
			aQuery.find(R.id.layoutStatus).backgroundColor(Color.parseColor("#55ad1d"));
		}else if(UserSessionInfo.getInstance().isManager()){
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
			aQuery.find(R.id.layoutStatus).backgroundColor(Color.parseColor("#be8861"));
		}
		
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The id is sent as it is, so a missing extra sends a null ordersid.
		ORDERSID = getIntent().getStringExtra("ordersid");

		//加载数据
		
		showProgressDialog("正在加载...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ordersid", ORDERSID);
		NetWorkService netService = new NetWorkService(thisActivity);
		netService.ajax("https://shop.example/App/GetOrdersStatus",
				params, new NetWorkService.Callback() {
					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						// The dialog is hidden before any checks, so it closes on success, on an
						// HTTP error and on a parse failure alike.
						hideProgressDialog();
						// isPostFail is cleared only for HTTP 200 with a body whose code is "0";
						// any other status, any other code or a parse exception ends in message -1
						// and a failure toast.
						boolean isPostFail = true;
						int statusCode = status.getCode();
						if (statusCode == 200) {
							try {
								JSONObject jsonObject = JSON.parseObject(json);
								String code = JSONHelper.getString(jsonObject, "code");
								if ("0".equals(code)) {
									STATUS = JSONHelper.getString(jsonObject, "status");
									ADDRESS = JSONHelper.getString(jsonObject, "address");
									LOGISTICS = JSONHelper.getString(jsonObject, "logistics");
									isPostFail = false;

									// The callback only stores strings; all view updates happen in
									// mHandler.
									Message msg = new Message();
									msg.what = 0;
									mHandler.sendMessage(msg);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (isPostFail) {
							Message msg = new Message();
							msg.what = -1;
							mHandler.sendMessage(msg);
						}
					}
				});

		// 复制运单号
		aQuery.find(R.id.textCopy).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying happens only once a waybill number has been parsed from the logistics
				// data.
				if(!TextUtils.isEmpty(LOGNO)){
					ClipboardManager clipboard = (ClipboardManager) thisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text", LOGNO);
					clipboard.setPrimaryClip(clip);
					WYUtils.showToast(thisActivity, "复制成功");
				}
			}
		});
	}
	
	/**
	 * The Handler is built without a Looper argument, so it binds to the looper of the thread that
	 * constructs the activity, and handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				// 加载数据失败
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			case 0:
				// 显示订单状态
				if(!TextUtils.isEmpty(STATUS)){
					try{
						JSONArray array = JSONArray.parseArray(STATUS);
						// This first pass writes a month-day date such as "3-7" into the label of
						// each known stage (0, 1, 2 or 8); other codes are ignored, and when a
						// code repeats, the later entry's date wins.
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							int status = JSONHelper.getInt(item, "status");
							Date createTime = DateTime.getDate(JSONHelper.getString(item, "createtime"));
							if(status==8) aQuery.find(R.id.text401).text(DateTime.getTime(createTime, "M-d"));
							if(status==2) aQuery.find(R.id.text301).text(DateTime.getTime(createTime, "M-d"));
							if(status==1) aQuery.find(R.id.text201).text(DateTime.getTime(createTime, "M-d"));
							if(status==0) aQuery.find(R.id.text101).text(DateTime.getTime(createTime, "M-d"));
						}
						// only the first matching status entry is highlighted
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							int status = JSONHelper.getInt(item, "status");
							// Each branch whitens the connectors and icons of every stage up to
							// and including its own. Code 8 fills four stages, 2 fills three, 1
							// fills two and 0 fills one. Each branch also sets the big status
							// icon.
							if(status==8){
								aQuery.find(R.id.text401).textColor(Color.WHITE);
								aQuery.find(R.id.text402).textColor(Color.WHITE);
								aQuery.find(R.id.view100).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view104).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view101).getImageView().setImageResource(R.drawable.icon_orders_progress0);
								aQuery.find(R.id.view200).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view204).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view201).getImageView().setImageResource(R.drawable.icon_orders_progress1);
								aQuery.find(R.id.view300).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view304).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view301).getImageView().setImageResource(R.drawable.icon_orders_progress2);
								aQuery.find(R.id.view400).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view404).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view401).getImageView().setImageResource(R.drawable.icon_orders_progress8);
								aQuery.find(R.id.view501).getImageView().setImageResource(R.drawable.icon_status8);
								
								// The title and body shown come from the same entry that chose the
								// highlight.
								aQuery.find(R.id.textTitle).text(JSONHelper.getString(item,"title"));
								aQuery.find(R.id.textContents).text(JSONHelper.getString(item,"contents"));
								break;
							}else if(status==2){
								aQuery.find(R.id.text301).textColor(Color.WHITE);
								aQuery.find(R.id.text302).textColor(Color.WHITE);
								aQuery.find(R.id.view100).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view104).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view101).getImageView().setImageResource(R.drawable.icon_orders_progress0);
								aQuery.find(R.id.view200).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view204).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view201).getImageView().setImageResource(R.drawable.icon_orders_progress1);
								aQuery.find(R.id.view300).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view304).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view301).getImageView().setImageResource(R.drawable.icon_orders_progress2);
								aQuery.find(R.id.view501).getImageView().setImageResource(R.drawable.icon_status2);
								
								aQuery.find(R.id.textTitle).text(JSONHelper.getString(item,"title"));
								aQuery.find(R.id.textContents).text(JSONHelper.getString(item,"contents"));
								break;
							}else if(status==1){
								aQuery.find(R.id.text201).textColor(Color.WHITE);
								aQuery.find(R.id.text202).textColor(Color.WHITE);
								aQuery.find(R.id.view100).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view104).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view101).getImageView().setImageResource(R.drawable.icon_orders_progress0);
								aQuery.find(R.id.view200).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view204).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view201).getImageView().setImageResource(R.drawable.icon_orders_progress1);
								aQuery.find(R.id.view501).getImageView().setImageResource(R.drawable.icon_status1);
								
								aQuery.find(R.id.textTitle).text(JSONHelper.getString(item,"title"));
								aQuery.find(R.id.textContents).text(JSONHelper.getString(item,"contents"));
								break;
							}else if(status==0){
								aQuery.find(R.id.text101).textColor(Color.WHITE);
								aQuery.find(R.id.text102).textColor(Color.WHITE);
								aQuery.find(R.id.view100).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view104).backgroundColorId(R.color.colorWhite);
								aQuery.find(R.id.view101).getImageView().setImageResource(R.drawable.icon_orders_progress0);
								aQuery.find(R.id.view501).getImageView().setImageResource(R.drawable.icon_status0);
								
								aQuery.find(R.id.textTitle).text(JSONHelper.getString(item,"title"));
								aQuery.find(R.id.textContents).text(JSONHelper.getString(item,"contents"));
								break;
							}
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				
				// 显示收货人地址
				if(!TextUtils.isEmpty(ADDRESS)){
					try{
						JSONArray array = JSONArray.parseArray(ADDRESS);
						// Every entry writes into the same three views, so only the last address
						// in the array remains visible.
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							aQuery.find(R.id.textName).text("收件人: " + JSONHelper.getString(item, "name"));
							aQuery.find(R.id.textPhone).text(JSONHelper.getString(item, "mobile"));
							aQuery.find(R.id.textAddress).text("收件地址: " + JSONHelper.getString(item, "fulladdress"));
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				
				// 显示物流信息
				if(!TextUtils.isEmpty(LOGISTICS)){
					try{
						JSONArray array = JSONArray.parseArray(LOGISTICS);
						// As with addresses, each entry overwrites the same views, so the last
						// entry is shown, and LOGNO ends up holding its waybill number.
						for (int i = 0; i < array.size(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							aQuery.find(R.id.textLogName).text(JSONHelper.getString(item,"logname"));
							Date createTime = DateTime.getDate(JSONHelper.getString(item, "createtime"));
							// The ship time uses the full year-month-day pattern, unlike the short
							// month-day labels on the timeline.
							aQuery.find(R.id.textLogno).text("运单编号: " + JSONHelper.getString(item,"logno") + "\n发货时间: " + DateTime.getTime(createTime, "yyyy-MM-dd"));
							String logo = JSONHelper.getString(item,"logo");
							// The logo is fetched only when a URL is present, with a default
							// drawable as the placeholder.
							if(!TextUtils.isEmpty(logo)) {
								FileHelper fileHelper = new FileHelper();
								fileHelper.loadImage(thisActivity,aQuery.find(R.id.imgLogo).getImageView(), logo, R.drawable.icon_news_default);
							}
							// Once at least one logistics entry parses, the empty-state layout is
							// swapped for the filled one.
							aQuery.find(R.id.layoutLogistics0).gone();
							aQuery.find(R.id.layoutLogistics1).visible();
							LOGNO = JSONHelper.getString(item,"logno");
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
				break;
			}
			// Messages with any other what value fall through the switch and only reach the base
			// implementation.
			super.handleMessage(msg);
		}
	};
}
