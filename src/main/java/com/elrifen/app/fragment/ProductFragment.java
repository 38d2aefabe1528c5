/*
 * Builds a home list whose rows are entities identified only by string ids, with each row's
 * products kept in maps under the matching id. Rows are first built from data cached in the local
 * database and shown at once. A chain of three requests (new products, hot products, menu list)
 * then refreshes that cache and the rows, after which loadMenu rebuilds and shows them again.
 * currentDataTemp and maps are the working state shared by every step; mHandler copies
 * currentDataTemp into currentData, the list the adapter shows. loadData must run before
 * initLocalData, since it resets both.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.SearchActivity;
import com.elrifen.app.adapter.ProductsHomeAdapter;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.MenuService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductFragment extends Fragment {
	private AQuery aQuery;

	private PullToRefreshListView listView;
	private ProductsHomeAdapter adapter;

	/**
	 * List the adapter holds; mHandler only refills it in place from currentDataTemp.
	 */
	private List<ProductsEntity> currentData = new ArrayList<ProductsEntity>();
	/**
	 * Row list under construction, rebuilt by loadData, initLocalData and loadMenu and published
	 * to currentData only through a message.
	 */
	private List<ProductsEntity> currentDataTemp = new ArrayList<ProductsEntity>();
	
	/**
	 * Set by loadProductNew and cleared only in the loadProducts callback, so it spans the whole
	 * three-request chain and stops a second chain from starting.
	 */
	private boolean isLoading = false;

	private BaseActivity thisActivity;
	private Fragment thisFragment;

	/**
	 * Products per row, keyed by row id: "0" and "1" map to null, "2" to "5" hold the new and hot
	 * product splits, and "6" onward hold menu pairs.
	 */
	private HashMap<String, List<ProductsEntity>> maps = new HashMap<String, List<ProductsEntity>>();


	/**
	 * On message 0 it copies the rebuilt rows into currentData and hands the adapter the current
	 * maps; the first such message creates the adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listView.onRefreshComplete();

			switch (msg.what) {
			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			case 0:
				// Cleared and refilled rather than replaced because the adapter was built on this
				// list object.
				currentData.clear();
				currentData.addAll(currentDataTemp);
				if (adapter == null) {
					adapter = new ProductsHomeAdapter(thisFragment, currentData);
					adapter.setMaps(maps);
					listView.setAdapter(adapter);
				} else {
					adapter.setMaps(maps);
					if (currentData.size() == 0) {
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 对应fragment的视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product, container,
				false);
		this.thisFragment = this;
		this.aQuery = new AQuery(view);

		thisActivity = (BaseActivity) getActivity();
		
		
		// Sizes the status bar view to the system status bar height and, for seller or manager
		// sessions, tints it and the top bar; other sessions keep the layout colours.
		this.aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		
		if (UserSessionInfo.getInstance().isSeller()) {
			this.aQuery.find(R.id.status_bar).background(
					R.color.colorGreen);
			this.aQuery.find(R.id.topBar).background(
					R.color.colorGreen);
		}else if (UserSessionInfo.getInstance().isManager()) {
			this.aQuery.find(R.id.status_bar).background(
					R.color.colorManager);
			this.aQuery.find(R.id.topBar).background(
					R.color.colorManager);
		}
		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.getRefreshableView().setDividerHeight(0);
		// A recreated view has no adapter yet: the handler builds one for it.
		adapter = null;
		// Only pull-down is enabled: the whole screen reloads at once and there are no further
		// pages.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// As on the first load: the cached rows stay when the requests fail, and the chain
				// (started by initLocalData) replaces them when they succeed.
				loadData();
				initLocalData();

			}
		});
		
		this.aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Tapping the title scrolls back to the first row; any error is ignored.
					listView.getRefreshableView().setSelection(0);
				} catch (Exception e) {
					
				}
					
			}
		});
		
		this.aQuery.find(R.id.txtSearch).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity,
						SearchActivity.class);
				startActivity(intent);
			}
		});
		

		// Order matters: loadData resets rows and maps, then initLocalData appends the cached rows
		// and starts the network chain through loadMenu(true).
		loadData();
		initLocalData();
		return view;
	}

	/**
	 * Adds rows 2 to 5 from the lists cached under the same keys that loadProductNew and
	 * loadProductHot save to, then builds the menu rows and starts the chain.
	 */
	private void initLocalData() {
		List<ProductsEntity> dataTempNew = new ProductService().getFromDB("products_isnew");
		List<ProductsEntity> dataTempHot = new ProductService().getFromDB("products_hot");
		
		List<ProductsEntity> dataNew1 = new ArrayList<ProductsEntity>();
		List<ProductsEntity> dataNew2 = new ArrayList<ProductsEntity>();
		
		List<ProductsEntity> dataHot1 = new ArrayList<ProductsEntity>();
		List<ProductsEntity> dataHot2 = new ArrayList<ProductsEntity>();
		
		// The first three items go to one row and the rest to the next: 6 cached items give rows 2
		// and 3 three each, while 2 items leave row 3 empty but still added.
		int n=0;
		for (ProductsEntity entity : dataTempNew) {
			if (n<3) {
				dataNew1.add(entity);
			}else {
				dataNew2.add(entity);
			}
			n++;
		}
		int h=0;
		for (ProductsEntity entity : dataTempHot) {
			if (h<3) {
				dataHot1.add(entity);
			}else {
				dataHot2.add(entity);
			}
			h++;
		}
		
		currentDataTemp.add(new ProductsEntity("2"));
		currentDataTemp.add(new ProductsEntity("3"));
		currentDataTemp.add(new ProductsEntity("4"));
		currentDataTemp.add(new ProductsEntity("5"));
		
		maps.put("2", dataNew1);
		maps.put("3", dataNew2);
		maps.put("4", dataHot1);
		maps.put("5", dataHot2);
		
		loadMenu(true);
	}

	/**
	 * Makes no request: it clears the rows and maps and seeds the two leading rows, whose product
	 * lists are null.
	 */
	private void loadData() {
		maps.clear();
		currentDataTemp.clear();
		
		currentDataTemp.add(new ProductsEntity("0"));
		currentDataTemp.add(new ProductsEntity("1"));
		
		maps.put("0", null);
		maps.put("1", null);
	}

	/**
	 * First link of the chain, returning at once if the chain is running. The next link is called
	 * whatever the outcome, so a failure here still refreshes hot products and the menu.
	 */
	private void loadProductNew() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageindex", 1);
		params.put("pagesize", 6);
		params.put("other", "4");

		NetWorkService apiService = new NetWorkService(thisActivity);
		apiService.ajax("https://app.shop.example/App/ProductsList", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						JSONObject jsonObject = JSON.parseObject(json);

						if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {

							List<ProductsEntity> dataTemp = new ProductService().getList(jsonObject);
							// Saved to the cache that initLocalData reads on the next build.
							new ProductService().saveToDB("products_isnew", dataTemp);
							
							List<ProductsEntity> data1 = new ArrayList<ProductsEntity>();
							List<ProductsEntity> data2 = new ArrayList<ProductsEntity>();
							
							int n=0;
							for (ProductsEntity entity : dataTemp) {
								if (n<3) {
									data1.add(entity);
								}else {
									data2.add(entity);
								}
								n++;
							}
							
							// addItem adds only rows that are missing, so rows 2 and 3 already
							// added from the cache are not repeated; only their product lists are
							// replaced.
							addItem("2");
							addItem("3");
							
							maps.put("2", data1);
							maps.put("3", data2);
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Called outside the success branch so the chain continues after a failed request.
				loadProductHot();
			}
		});
	}
	
	/**
	 * Second link; it needs no isLoading check of its own because only loadProductNew starts it.
	 */
	private void loadProductHot() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageindex", 1);
		params.put("pagesize", 6);
		params.put("other", "2");

		NetWorkService apiService = new NetWorkService(thisActivity);
		apiService.ajax("https://app.shop.example/App/ProductsList", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() == 200) {
					try {
						JSONObject jsonObject = JSON.parseObject(json);

						if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {

							List<ProductsEntity> dataTemp = new ProductService().getList(jsonObject);
							new ProductService().saveToDB("products_hot", dataTemp);
							
							List<ProductsEntity> data1 = new ArrayList<ProductsEntity>();
							List<ProductsEntity> data2 = new ArrayList<ProductsEntity>();
							
							int n=0;
							for (ProductsEntity entity : dataTemp) {
								if (n<3) {
									data1.add(entity);
								}else {
									data2.add(entity);
								}
								n++;
							}
							
							addItem("4");
							addItem("5");
							
							maps.put("4", data1);
							maps.put("5", data2);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				loadProducts();
			}
		});
	}

	// 加载列表要显示的内容
	private void loadProducts() {
		// Last link: fetches the menu list and saves it for loadMenu to read, then releases
		// isLoading whatever the result.
		HashMap<String, Object> params = new HashMap<String, Object>();
		NetWorkService apiService = new NetWorkService(thisActivity);
		apiService.ajax("https://app.shop.example/App/MenuList", params, new NetWorkService.Callback() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// Cleared before parsing, so a failure here cannot leave the chain locked.
				isLoading = false;
				if (status.getCode() == 200) {
					try {
						JSONObject jsonObject = JSON.parseObject(json);

						if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {

							List<MenuEntity> dataTemp = new MenuService()
									.getList(jsonObject);

							new MenuService().saveToDB(dataTemp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// false rebuilds the rows without starting the chain again.
				loadMenu(false);
			}

		});
	}

	/**
	 * Builds the menu rows from the database, prefetches missing menu images, publishes all rows
	 * through mHandler and, when downloadPic is true, starts the request chain.
	 */
	private void loadMenu(boolean downloadPic) {
		MenuService ms = new MenuService();

		List<MenuEntity> menu = new ArrayList<MenuEntity>();
		for (int i = 1; i <= 2; i++) {
			// Cleared before each pass so the loop reads only what this pass's sortMenu call
			// leaves in getSortMenu.
			ms.getSortMenu.clear();
			ms.sortMenu(ms.getFromDB("" + i), "0");
			for (MenuEntity entity : ms.getSortMenu) {
				// Keeps only entries whose level is above 1 and below 4.
				if (entity.getLev() <= 1 || entity.getLev() >= 4) {
					// do nothing
				} else {
					menu.add(entity);
				}
			}
		}
		// Two fixed entries, for ids "4" and "5", always follow. If an id is not in the database,
		// the entry keeps its fallback name and code and has no id or images, so menu always has
		// at least two entries.
		MenuEntity tea_food = ms.getFromDBById("4");
		
		MenuEntity m2 = new MenuEntity();
		m2.setName("茶食");
		m2.setCode("茶食");


		if (tea_food != null) {
			m2.setName(tea_food.getName());
			m2.setImgurl(tea_food.getImgurl());
			m2.setImgurl2(tea_food.getImgurl2());
			m2.setTitle(tea_food.getTitle());
			m2.setId(tea_food.getId());
		}
		
		menu.add(m2);

		MenuEntity tea_care = ms.getFromDBById("5");
		
		MenuEntity m3 = new MenuEntity();
		m3.setName("茶护");
		m3.setCode("茶护");

		if (tea_care != null) {
			m3.setName(tea_care.getName());
			m3.setImgurl(tea_care.getImgurl());
			m3.setImgurl2(tea_care.getImgurl2());
			m3.setTitle(tea_care.getTitle());
			m3.setId(tea_care.getId());
		}
		
		menu.add(m3);

		// Downloads imgurl2 for each entry whose local copy is missing and stores it under its
		// url. Only non-null bitmaps with status 200 are written, and these downloads run
		// independently of the message sent below.
		for (MenuEntity entity : menu) {
			if (!FileHelper.getPicassoFile(thisActivity,
					entity.getImgurl2()).exists()) {
				aQuery.ajax(entity.getImgurl2(), Bitmap.class,
						new AjaxCallback<Bitmap>() {
							@Override
							public void callback(String url, Bitmap bmp,
									AjaxStatus status) {
								if (status.getCode() == 200 && bmp != null) {
									FileHelper.saveFile(thisActivity, bmp,
											url);
								}
							}
						});
			}
		}

		// Removes the menu rows from an earlier run first, so the second loadMenu call after the
		// chain does not add them twice.
		List<ProductsEntity> dataTemp = new ArrayList<ProductsEntity>();
		for (ProductsEntity pp : currentDataTemp) {
			if (!"6".equals(pp.getId()))
				dataTemp.add(pp);
		}
		currentDataTemp = dataTemp;

		// Pairs menu entries: each odd index closes a pair into a new row "6", with the pair's
		// list stored under key j, starting at "6".
		int i = 0;
		int j = 6;
		List<ProductsEntity> productsList = null;
		for (MenuEntity entity : menu) {
			boolean startsPair = (i % 2 == 0);

			if (startsPair) {
				productsList = new ArrayList<ProductsEntity>();
			}

			ProductsEntity product = new ProductsEntity();
			product.setId(entity.getId());
			product.setTitle(entity.getName());
			product.setContents(entity.getTitle());
			product.setImgurl(entity.getImgurl());
			product.setImgurl2(entity.getImgurl2());
			product.setMemo(entity.getCode());
			productsList.add(product);

			if (i % 2 != 0) {
				currentDataTemp.add(new ProductsEntity("6"));
				maps.put(j + "", productsList);
				j++;
			}

			i++;
		}

		// A leftover single entry gets its own row: with 3 entries the loop stores [A, B] under
		// "6", and this adds [C] under "7".
		int index = menu.size();
		if (index % 2 == 1) {
			productsList = new ArrayList<ProductsEntity>();
			MenuEntity entity = menu.get(index - 1);
			ProductsEntity product = new ProductsEntity();
			product.setId(entity.getId());
			product.setTitle(entity.getName());
			product.setContents(entity.getTitle());
			product.setImgurl(entity.getImgurl());
			product.setImgurl2(entity.getImgurl2());
			product.setMemo(entity.getCode());
			productsList.add(product);
			currentDataTemp.add(new ProductsEntity("6"));
			maps.put(j + "", productsList);
		}

		// Publishes the rows; the handler, not this method, copies them into currentData.
		Message msg = new Message();
		msg.what = 0;
		mHandler.sendMessage(msg);
		
		if (downloadPic) {
			loadProductNew();
		}
	}

	/**
	 * Appends a row with this id only if none exists, keeping row ids unique when cached rows are
	 * already in place.
	 */
	private void addItem(String id) {
		boolean found = false;
		for (ProductsEntity item : currentDataTemp) {
			if (id.equals(item.getId())) {
				found = true;
				break;
			}
		}
		if (!found) {
			currentDataTemp.add(new ProductsEntity(id));
		}
	}
}
