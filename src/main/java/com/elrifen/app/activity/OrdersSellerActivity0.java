/*
 * Shows a seller's sales totals, the orders still waiting to be accepted, and a paged, sortable
 * history of orders for a chosen month. Loading runs as a chain: loadData fetches the totals,
 * loadOrders then fills the pending list, and loadOrdersStat then builds one tab per month.
 * Clicking the first month tab makes loadOrders2 request the first history page. The history
 * request reads the shared fields ORDERBY, DATE1, DATE2 and pageIndex, so the sort tabs, month
 * tabs and pull gestures only change those fields and call loadOrders2 again. Network callbacks
 * pass the history result to mHandler, which ends the pull animation, decides whether more pages
 * can be pulled, and draws the rows.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.OrdersEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.service.OrdersService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.RoundProgressBar;
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//我的订单
public class OrdersSellerActivity0 extends BaseActivity {

	/**
	 * indicator holds one custom-view tab per month from the stats reply; indicator2 holds the
	 * four fixed sort tabs, whose tags carry the current sort clause.
	 */
	private TabLayout indicator, indicator2;
	private PullToRefreshScrollView listView;
	private LinearLayout layoutOrders0, layoutOrders2;
	private RoundProgressBar roundProgressBar101;

	private boolean isFirstLoad = true;

	/**
	 * Paging state for the history list: pageIndex is the page requested next or last shown,
	 * starting at 1, and pageCount comes from the server reply and is compared with pageIndex to
	 * decide whether pull-up stays enabled.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int pageCount = 0;
	/**
	 * Order count from the pending-orders reply, shown in the pending block's header.
	 */
	private int total = 10;

	/**
	 * Filters sent with every history request: ORDERBY stays empty until a sort tab is chosen, and
	 * DATE1 and DATE2 are set from the month tab that was clicked.
	 */
	private String ORDERBY = "";
	private String DATE1 = "";
	private String DATE2 = "";
	/**
	 * isReady becomes true only after the month stats load, so sort tab events before then are
	 * ignored; isLoading blocks a second history request while one is in flight, and the later
	 * call is dropped, not queued.
	 */
	private boolean isReady = false;
	private boolean isLoading = false;

	/**
	 * currentData holds the latest history page until mHandler draws it; currentDataTemp holds the
	 * pending list drawn into layoutOrders0.
	 */
	private List<OrdersEntity> currentData = new ArrayList<>();
	private List<OrdersEntity> currentDataTemp = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_seller);

		indicator = (TabLayout) findViewById(R.id.indicator);
		indicator.setTabMode(TabLayout.MODE_FIXED);
		// Cleared here so that the first onResume after creation does not start a second load on
		// top of the one at the end of onCreate.
		Constants.REFRESH_ORDERS_LIST = false;
		indicator2 = (TabLayout) findViewById(R.id.indicator2);
		indicator2.setTabMode(TabLayout.MODE_FIXED);
		listView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		// The month stats block stays hidden until loadOrdersStat succeeds.
		aQuery.find(R.id.layoutStat).gone();
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		if(UserSessionInfo.getInstance().isManager()){
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title scrolls the list back to the top.
				listView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
			}
		});
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		aQuery.find(R.id.buttonCollege).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows or hides the pending-orders block and switches the button label between
				// collapse and expand to match.
				try{
					//收起
					if (aQuery.find(R.id.layoutOrders0).getView().getVisibility() == View.VISIBLE) {
						aQuery.find(R.id.buttonCollege).text("展开");
						aQuery.find(R.id.layoutOrders0).gone();
					} else { //展开
						aQuery.find(R.id.buttonCollege).text("收起");
						aQuery.find(R.id.layoutOrders0).visible();
					}
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
		roundProgressBar101 = (RoundProgressBar)findViewById(R.id.roundProgressBar101);
		layoutOrders0 = (LinearLayout) findViewById(R.id.layoutOrders0);
		layoutOrders2 = (LinearLayout) findViewById(R.id.layoutOrders2);
		// Each sort tab's tag holds its sort key; setTab rewrites the tag on every selection, so
		// choosing the same tab again reverses the direction.
		indicator2.addTab(indicator2.newTab().setText("按时间").setTag("createtime desc"));
		indicator2.addTab(indicator2.newTab().setText("按金额").setTag("total"));
		indicator2.addTab(indicator2.newTab().setText("按姓名").setTag("name"));
		indicator2.addTab(indicator2.newTab().setText("按类型").setTag("status"));

		// Both a first selection and a reselection go through setTab, so tapping the active tab
		// reverses the sort.
		indicator2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setTab(tab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				setTab(tab);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// 更新数据
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// Pull down restarts paging at page 1: loadData reruns the totals, pending list
				// and month tabs chain, and loadOrders2 refreshes the history at the same time; if
				// the month tab chain calls loadOrders2 while this request is still in flight,
				// isLoading drops that call.
				pageIndex = 1;
				loadData();
				loadOrders2();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull up asks for the next page; on failure the callback decrements pageIndex, so
				// the same page is requested next time.
				pageIndex++;
				loadOrders2();
			}

		});
		// Starts the load chain; the history list fills once the month tabs arrive.
		loadData();
	}

	/**
	 * Builds the ORDERBY clause for a sort tab and writes it back into the tab's tag, so each tap
	 * alternates the direction. The time tab starts tagged "createtime desc", which does not equal
	 * "createtime", so the first tap gives ascending createtime and the next tap gives "createtime
	 * desc". The other tabs start tagged with the bare key, so they begin descending. The new sort
	 * takes effect by clicking the selected month tab's view, which reloads page 1 with the
	 * current dates.
	 */
	private void setTab(TabLayout.Tab tab) {
		if(!isReady){
			return;
		}
		if(tab.getPosition() == 0) {
			if (tab.getTag().toString().equals("createtime")) {
				ORDERBY = "createtime desc";
			} else {
				ORDERBY = "createtime";
			}
		}else if(tab.getPosition() == 1) {
			if (tab.getTag().toString().equals("total")) {
				ORDERBY = "total desc";
			} else {
				ORDERBY = "total";
			}
		}else if(tab.getPosition() == 2) {
			if (tab.getTag().toString().equals("name")) {
				ORDERBY = "name desc";
			} else {
				ORDERBY = "name";
			}
		}else if(tab.getPosition() == 3) {
			if (tab.getTag().toString().equals("status")) {
				ORDERBY = "status desc";
			} else {
				ORDERBY = "status";
			}
		}
		tab.setTag(ORDERBY);
		// The click goes to the custom view set by loadOrdersStat; with no month tabs there is no
		// reload.
		if(indicator.getTabCount()>0) {
			indicator.getTabAt(indicator.getSelectedTabPosition()).getCustomView().performClick();
		}
	}
	//加载数据
	private void loadData(){
		// Fetches the yearly totals with no parameters and fills the summary header. The callback
		// always moves on to loadOrders, even after an HTTP or parse failure, and loadOrders is
		// where the progress dialog opened here is hidden.
		showProgressDialog("正在加载..");
		HashMap<String, Object> params = new HashMap<String, Object>();
		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/GetOrdersCount", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() == 200){
					try{
						JSONObject jso = JSON.parseObject(json);
						String code = JSONHelper.getString(jso, "code");
						// Only a reply whose code is the string "0" updates the header; any other
						// code leaves the old values on screen.
						if ("0".equals(code)) {
							double yeji = JSONHelper.getDouble(jso,"yeji");
							aQuery.find(R.id.txtYeJi).text(yeji +"");
							aQuery.find(R.id.txtTarget).text("全年任务: "+ JSONHelper.getInt(jso,"target") +"万");
							double yeji100 = JSONHelper.getDouble(jso,"yeji_100");
							aQuery.find(R.id.txtYeJi100).text(yeji100 + "%");
							aQuery.find(R.id.txtYejiLast).text("去年同期: "+ JSONHelper.getInt(jso,"yeji_last") + "万");
							double yeji_last_100 = JSONHelper.getDouble(jso,"yeji_last_100");
							// The change against last year gets an explicit plus sign when
							// positive; a negative value is shown as a minus sign followed by its
							// absolute value.
							if(yeji_last_100 > 0){
								aQuery.find(R.id.txtYejiLast100).text("+" +yeji_last_100 + "%");
							}else if(yeji_last_100 == 0){
								aQuery.find(R.id.txtYejiLast100).text(yeji_last_100 + "%");
							}else{
								aQuery.find(R.id.txtYejiLast100).text("-" +Math.abs(yeji_last_100) + "%");
							}
							// Both percentages are capped at 100 before being turned into widths
							// of at most 60. For example, a yeji100 of 75.5 truncates to 75 and
							// gives 75*60/100 = 45, while 130 is capped to 100 and gives 60.
							double temp1 = yeji100>100?100:yeji100;
							double temp2 = yeji_last_100>100?100:yeji_last_100;

							aQuery.find(R.id.txtYeJi100).width((Double.valueOf(temp1).intValue()*60/100));
							aQuery.find(R.id.txtYejiLast100).width((60*Double.valueOf(temp2).intValue()/100));
							// The ring takes the integer form of the same percentage that is shown
							// as text above.
							roundProgressBar101.setProgress(JSONHelper.getInt(jso,"yeji_100"));
							aQuery.find(R.id.txtOrdersCount).text(Html.fromHtml("订单累计<font color='#EC0004'>" + JSONHelper.getInt(jso,"orderscount") + "</font>单,平均每单<font color='#EC0004'>" + JSONHelper.getInt(jso,"orderstotal2") + "</font>元"));
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				loadOrders();
			}
		});
	}
	/**
	 * Requests up to 100 orders with status 0 for the pending block, always page 1 and separate
	 * from the history paging. It then starts loadOrdersStat whether or not this request
	 * succeeded.
	 */
	private void loadOrders(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageindex", 1);
		params.put("pagesize", 100);
		params.put("status", 0);
		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/GetOrders2", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// Hides the dialog opened by loadData; doing it here covers the failure paths as
				// well.
				hideProgressDialog();
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject jso = JSON.parseObject(json);
						String code = JSONHelper.getString(jso, "code");
						if ("0".equals(code)) {
							pageCount = NewsService.getPageCount(jso,pageSize);
							total = JSONHelper.getInt(jso, "total");
							currentDataTemp  = new OrdersService().getList(jso);
							createViews(currentDataTemp);
							isError = false;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The month tabs load after the pending list in every case, so the history still
				// appears when the pending request fails.
				loadOrdersStat();
				if (isError) {
					pageIndex--;
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
		});
	}
	//取消订单
	private void cancelOrders(String ordersid, int status){
		// Sends the chosen status for one order. On code 0 it shows a toast and reloads only the
		// pending list; on any other code it shows the reply's text field; on an HTTP failure it
		// only hides the dialog.
		showProgressDialog("正在处理...");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ordersid",ordersid);
		params.put("status",status);
		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/CancelOrders", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				hideProgressDialog();
				if (status.getCode() == 200){
					try{
						JSONObject jso = JSON.parseObject(json);
						String code = JSONHelper.getString(jso,"code");
						if("0".equals(code)){
							WYUtils.showToast(thisActivity, "操作成功");
							loadOrders();
						}else{
							WYUtils.showToast(thisActivity, JSONHelper.getString(jso,"text"));
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Fetches per-month figures and rebuilds the month tabs from the data array, one tab per entry
	 * in reply order. Each tab gets an inflated view showing the month, total and count, and that
	 * view's click handler does the actual month selection.
	 */
	private void loadOrdersStat(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/GetOrdersStat", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() == 200){
					try{
						JSONObject jso = JSON.parseObject(json);
						String code = JSONHelper.getString(jso, "code");
						if ("0".equals(code)) {
							// From here on the sort tabs may trigger reloads.
							isReady = true;
							aQuery.find(R.id.layoutStat).visible();
							JSONArray list = JSON.parseArray(JSONHelper.getString(jso, "data"));
							// 重新加载时清除旧的月份标签
							indicator.removeAllTabs();
							for(int i=0;i<list.size();i++){
								indicator.addTab(indicator.newTab());
							}
							// Fewer than four months are shown side by side; four or more make the
							// tab strip scrollable.
							if(indicator.getTabCount()<4){
								indicator.setTabMode(TabLayout.MODE_FIXED);
							}else{
								indicator.setTabMode(TabLayout.MODE_SCROLLABLE);
							}
							for(int i=0;i< indicator.getTabCount();i++){
								TabLayout.Tab tab = indicator.getTabAt(i);
								JSONObject item = (JSONObject)list.get(i);
								View views = LayoutInflater.from(thisActivity).inflate(R.layout.activity_orders_seller_stat, null);
								AQuery aq = new AQuery(views);
								aq.find(R.id.textMonth).text(JSONHelper.getString(item,"month"));
								aq.find(R.id.textTotal).text(Html.fromHtml(JSONHelper.getString(item,"total") + "<font><small>万</small></font>"));
								aq.find(R.id.textCount).text(JSONHelper.getString(item,"count") + "单");
								// The tag packs the tab position and both dates as
								// "position,date1,date2", which the click handler splits on
								// commas; a tag "2,d1,d2" selects tab 2 and sets DATE1 to d1 and
								// DATE2 to d2.
								views.setTag(i + "," + JSONHelper.getString(item,"date1") + "," + JSONHelper.getString(item,"date2"));
								views.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String tag = v.getTag().toString();
										int position = Integer.valueOf(tag.split(",")[0]);
										indicator.getTabAt(position).select();
										DATE1 = tag.split(",")[1];
										DATE2 = tag.split(",")[2];
										// Resets every month view to the unselected colours before
										// colouring the clicked one, so only one month is
										// highlighted.
										for(int i=0;i< indicator.getTabCount();i++) {
											View resetViews = indicator.getTabAt(i).getCustomView();
											if(resetViews !=null) {
												AQuery aq = new AQuery(resetViews);
												aq.find(R.id.textMonth).textColorId(R.color.colorTopbar);
												aq.find(R.id.textTotal).textColorId(R.color.colorBlack);
												aq.find(R.id.textCount).textColorId(R.color.colorSubText);
											}
										}
										AQuery aq = new AQuery(v);
										aq.find(R.id.textMonth).textColorId(R.color.colorTopbar);
										aq.find(R.id.textTotal).textColorId(R.color.colorTopbar);
										aq.find(R.id.textCount).textColorId(R.color.colorTopbar);
										// The header gets the month label here; loadOrders2 later
										// appends the count in brackets.
										aQuery.find(R.id.textYearMonth).text(JSONHelper.getString(item, "month") + "历史订单");
										pageIndex = 1;
										loadOrders2();
									}
								});
								tab.setCustomView(views);
								// Clicking the first view selects the first entry and loads its
								// history, which is how the first history page is requested.
								if(i==0) {
									views.performClick();
								}
							}
							if(indicator.getTabCount()>0) {
								indicator.getTabAt(0).select();
							}
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Requests one history page with status -1 and the current page, sort and month range. The
	 * reply is not drawn here: the list is stored in currentData and a message with what 0 goes to
	 * mHandler, while any failure sends -1 and steps pageIndex back.
	 */
	private void loadOrders2(){
		if(isLoading){
			return;
		}
		isLoading = true;
		// pageIndex can drop to 0 after a failed first page, so it is raised back to 1 before use.
		if(pageIndex< 1){
			pageIndex = 1;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageindex", pageIndex);
		params.put("pagesize", pageSize);
		params.put("status", -1);
		params.put("orderby", ORDERBY);
		params.put("date1", DATE1);
		params.put("date2", DATE2);
		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.shop.example/App/GetOrders2", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				isLoading = false;
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject jso = JSON.parseObject(json);
						String code = JSONHelper.getString(jso, "code");
						if ("0".equals(code)) {
							// Strips a trailing bracketed count before appending the new total, so
							// repeated loads replace it: a header ending in (12) with a total of
							// 15 ends in (15), not (12)(15).
							String txtYearMonth = aQuery.find(R.id.textYearMonth).getText().toString().replaceAll("\\(\\d*\\)$", "");
							aQuery.find(R.id.textYearMonth).text(txtYearMonth + "(" + JSONHelper.getString(jso, "total") + ")");

							pageCount = NewsService.getPageCount(jso,pageSize);
							currentData  = new OrdersService().getList(jso);
							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
							isError = false;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (isError) {
					pageIndex--;
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
				}
			}
		});
	}
	/**
	 * Redraws the pending block from scratch from the given list and sets its header to the total
	 * from the same reply. Each row shows the image, date, the name and city read from the JSON in
	 * addressid, the amount and up to three product titles. Each row also offers reject, accept
	 * and open-detail actions.
	 */
	private void createViews(List<OrdersEntity> list){
		layoutOrders0.removeAllViews();
		aQuery.find(R.id.txtOrders0).text("未受理的订单("+total+")");
		for(OrdersEntity m : list){
			View views = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_seller, null);
			RoundedImageView ItemImage = (RoundedImageView) views.findViewById(R.id.ItemImage);

			String imgUrl = m.getImgurl();
			if (!TextUtils.isEmpty(imgUrl)) {
				FileHelper fh = new FileHelper();
				fh.loadImage(thisActivity, ItemImage, imgUrl,R.drawable.bg_photo_default);
			}
			AQuery aq = new AQuery(views);
			// createtime is parsed into a date and then formatted as two-digit year, month and
			// day.
			Date date = DateTime.getDate(m.getCreatetime());
			aq.find(R.id.textDate).text(DateTime.getTime(date, "yy年M月d日"));
			try {
				// addressid holds a JSON object; if it cannot be parsed or read, name and city are
				// set to empty text instead of keeping the layout's text.
				JSONObject address = JSONObject.parseObject(m.getAddressid());
				aq.find(R.id.textName).text(JSONHelper.getString(address, "name"));
				aq.find(R.id.textCity).text(JSONHelper.getString(address, "city"));
			}catch (Exception ex){
				ex.printStackTrace();
				aq.find(R.id.textName).text("");
				aq.find(R.id.textCity).text("");
			}
			aq.find(R.id.textTotal).text("￥"+WYUtils.numberFormat(m.getTotal()));
			// Reject asks for confirmation first; only the confirm action calls cancelOrders, with
			// status 0.
			aq.find(R.id.buttonNotDeal).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(thisActivity)
							.setTitle("询问")
							.setMessage("确认不受理该订单？");
									builder.addAction("取消", new QMUIDialogAction.ActionListener() {
										@Override
										public void onClick(QMUIDialog dialog, int index) {
											dialog.dismiss();
										}
									});
									builder.addAction("确定", new QMUIDialogAction.ActionListener() {
										@Override
										public void onClick(QMUIDialog dialog, int index) {
											dialog.dismiss();
											cancelOrders(m.getOrdersid(), 0);
										}
									}).show();
				}
			});
			aq.find(R.id.buttonDeal).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//受理，进入详情页
					Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity2.class);
					intent.putExtra("ordersid", m.getOrdersid());
					startActivity(intent);
				}
			});
			//点击条目，进入详情
			aq.find(R.id.layout).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity.class);
					intent.putExtra("ordersid", m.getOrdersid());
					startActivity(intent);
				}
			});
			// With titles A, B, C, D and a quantity of 7 this gives 订货: A、B、C等7件: the substring
			// cuts off the last separator. With no products the text stays at the prefix.
			String products = "订货: ";
			int index = 0;
			//拼接最多3个产品名称
			for (ProductsEntity pe : m.getListPro()){
				if(index >=3){
					break;
				}
				products += pe.getTitle() + "、";
				index++;
			}
			//拼接产品个数
			if(index>0){
				products = products.substring(0,products.length()-1) + "等" + m.getQuantity() + "件" ;
			}
			aq.find(R.id.textProducts).text(products);
			layoutOrders0.addView(views);
		}
	}
	/**
	 * Draws a history page into layoutOrders2, clearing it only for page 1, so later pages are
	 * appended below earlier ones. Rows reuse the pending layout but hide the reject button and
	 * turn the accept button into a status label, with no click action set here; only the row
	 * itself opens the detail screen.
	 */
	private void createViews2(List<OrdersEntity> list){
		if(pageIndex == 1) {
			layoutOrders2.removeAllViews();
		}
		for(OrdersEntity m : list){
			View views = LayoutInflater.from(thisActivity).inflate(R.layout.item_orders_seller, null);

			RoundedImageView ItemImage = (RoundedImageView) views.findViewById(R.id.ItemImage);
			String imgUrl = m.getImgurl();
			if (!TextUtils.isEmpty(imgUrl)) {
				FileHelper fh = new FileHelper();
				fh.loadImage(thisActivity, ItemImage, imgUrl,R.drawable.bg_photo_default);
			}
			views.setBackgroundColor(Color.WHITE);
			AQuery aq = new AQuery(views);
			aq.find(R.id.textDate).text(DateTime.getTime(m.getCreatetime(), "yy年M月d日"));
			try {
				JSONObject address = JSONObject.parseObject(m.getAddressid());
				aq.find(R.id.textName).text(JSONHelper.getString(address, "name"));
				aq.find(R.id.textCity).text(JSONHelper.getString(address, "city"));

			}catch (Exception ex){
				ex.printStackTrace();
				aq.find(R.id.textName).text("");
				aq.find(R.id.textCity).text("");
			}
			aq.find(R.id.textTotal).text("￥"+WYUtils.numberFormat(m.getTotal()));
			aq.find(R.id.buttonNotDeal).gone();
			aq.find(R.id.buttonDeal).background(R.drawable.button_border_red5);
			aq.find(R.id.buttonDeal).text(m.getStatusname());
			aq.find(R.id.buttonDeal).textColorId(R.color.colorTopbar);

			String products = "订货: ";
			int index = 0;
			//拼接最多3个产品名称
			for (ProductsEntity pe : m.getListPro()){
				if(index >=3){
					break;
				}
				products += pe.getTitle() + "、";
				index++;
			}
			//拼接产品个数
			if(index>0){
				products = products.substring(0,products.length()-1) + "等" + m.getQuantity() + "件" ;
			}
			aq.find(R.id.textProducts).text(products);

			//点击条目，进入详情
			aq.find(R.id.layout).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity.class);
					intent.putExtra("ordersid", m.getOrdersid());
					startActivity(intent);
				}
			});
			layoutOrders2.addView(views);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
			// When the shared REFRESH_ORDERS_LIST flag is set on return to this screen, it is
			// cleared and both the totals chain and page 1 of the history are reloaded.
			if(Constants.REFRESH_ORDERS_LIST){
				Constants.REFRESH_ORDERS_LIST = false;
				loadData();
				pageIndex = 1;
				loadOrders2();
			}
	}
	/**
	 * Created with the activity on the main thread, so network callbacks post to it to touch the
	 * list. Every message ends the pull animation. A message with what -1 shows a failure toast. A
	 * message with what 0 turns pull-up off once pageIndex has reached pageCount (for example page
	 * 3 of 3), then appends currentData.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			listView.onRefreshComplete();
			switch (msg.what) {
				case -1:
					WYUtils.showToast(thisActivity, "数据加载失败...");
					break;
				case 0:
					if (pageIndex >= pageCount)
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					else {
						listView.setMode(PullToRefreshBase.Mode.BOTH);
					}
					createViews2(currentData);
					break;
			}
			super.handleMessage(msg);
		}
	};
}
