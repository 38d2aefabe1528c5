/*
 * Builds the home tab: a paged image banner at the top and a three-column grid of featured
 * products below it, inside a pull-to-refresh scroll view. When the view is created it first shows
 * what is stored locally, then fetches fresh banner and product lists from the server; pulling
 * down repeats only the fetch. Network callbacks save their results locally. Banner data reaches
 * the UI through currentDataTemp and message 0 to mHandler, which copies it into currentData,
 * rebuilds the pager and starts a five-second auto-advance loop driven by message -2. Failures
 * post message -1, which shows a toast.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.picasso.Transformation;
import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.SearchActivity;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.HomeUrlService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {
	private AQuery aQuery;
	private BaseActivity thisActivity;
	private PullToRefreshScrollView listView;
	/**
	 * Stops loadData from starting a second banner request while one is outstanding; it is cleared
	 * by the handler, the banner callback and the boutique callback.
	 */
	private boolean isLoading = false;

	private PagesAdapter adapter;
	private ViewPager mViewPager;
	private CirclePageIndicator indicator;

	/**
	 * Backs PagesAdapter and is changed only inside the handler's message 0, on the main thread,
	 * right before a new adapter is set.
	 */
	private List<HomeUrlEntity> currentData = new ArrayList<HomeUrlEntity>();
	/**
	 * Staging list that the loaders fill before posting message 0; the handler copies it into
	 * currentData.
	 */
	private List<HomeUrlEntity> currentDataTemp = new ArrayList<HomeUrlEntity>();

	/**
	 * Banner category sent to the server and also used as the key for storing and reading the
	 * banner list locally.
	 */
	private String TYPE = "1";

	private Transformation mTransformation;

	/**
	 * Root layout kept so that createViews can find the product table when a network callback
	 * fires after onCreateView has returned.
	 */
	private View VIEW;

	/**
	 * Message codes are 0 for new banner data, -1 for a load failure and -2 for an auto-scroll
	 * tick; every message also ends the refresh spinner and clears isLoading.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			isLoading = false;
			listView.onRefreshComplete();

			switch (msg.what) {
			case 0:
				currentData.clear();
				currentData.addAll(currentDataTemp);

				adapter = new PagesAdapter(getChildFragmentManager());
				mViewPager.setAdapter(adapter);

				// The offscreen limit equals the number of banners, so every image page stays
				// alive.
				mViewPager.setOffscreenPageLimit(currentData.size());
				indicator.setViewPager(mViewPager);

				if (mViewPager.getChildCount() > 1) {
					mViewPager.setCurrentItem(2);
				}

				// Any pending tick is removed before a new one is scheduled, so only one timer
				// runs even though message 0 arrives twice, once for local data and once for
				// network data.
				mHandler.removeMessages(-2);
				mHandler.sendEmptyMessageDelayed(-2, 5000);

				break;

			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;

			// 定时滑动
			case -2:
				mHandler.removeMessages(-2);

				// The count is the number of page views attached to the pager. Example: with 3
				// attached and current 2, index 3 equals the count and wraps to 0 without
				// animation; from page 0 it moves to 1 smoothly.
				int count = mViewPager.getChildCount();
				if (count > 0) {
					int current = mViewPager.getCurrentItem();
					int index = current + 1;
					if (count == index) {
						index = 0;
					}
					mViewPager.setCurrentItem(index, current != count - 1 ? true
							: false);
				}
				// The tick reschedules itself, so the loop runs until onDestroyView removes it or
				// message 0 restarts it.
				mHandler.sendEmptyMessageDelayed(-2, 5000);

				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_home, container, false);
		aQuery = new AQuery(layout);
		thisActivity = (BaseActivity) getActivity();

		// Sizes the spacer view to the system status bar height.
		aQuery.find(R.id.status_bar).height(
				WYUtils.getStatusBarHeight(thisActivity), false);

		// Seller and manager sessions recolour both bars; other roles keep the layout's colour.
		if (UserSessionInfo.getInstance().isSeller()) {
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
		}else if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}
		
		listView = (PullToRefreshScrollView) layout.findViewById(R.id.listView);

		mViewPager = (ViewPager) layout.findViewById(R.id.pager0);
		indicator = (CirclePageIndicator) layout.findViewById(R.id.indicator0);

		mTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8)
				.oval(false).build();

		// Pull only from the top; a refresh calls initData, which re-fetches from the network but
		// does not reread local data.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				initData();
			}
		});

		VIEW = layout;
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title scrolls the page back to the top.
				listView.getRefreshableView()
						.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		aQuery.find(R.id.layoutSearch).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, SearchActivity.class);
				startActivity(intent);
			}
		});

		aQuery.find(R.id.layoutMore).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, ProductsActivity.class);
				startActivity(intent);
			}
		});

		// Local data comes first so the screen has content before the network answers; both paths
		// post to the same handler, and the later post wins.
		initLocalData();
		initData();

		return layout;
	}

	@Override
	public void onDestroyView() {
		// The banner's timer goes with its view; the next view's banner data (message 0) starts it again.
		mHandler.removeMessages(-2);
		super.onDestroyView();
	}

	private void initLocalData() {
		// 获取顶部广告图
		List<HomeUrlEntity> list = new HomeUrlService().getFromDB(TYPE);

		currentDataTemp.clear();
		currentDataTemp.addAll(list);
		Message msg = new Message();
		msg.what = 0;
		// The message is queued, so the handler runs it after onCreateView returns.
		mHandler.sendMessage(msg);

		// 加载精品产品
		ProductService service = new ProductService();
		// Featured products stored under "boutique" are drawn at once and replaced when
		// loadProductBoutique answers.
		List<ProductsEntity> products = service.getFromDB("boutique");

		createViews(R.id.layoutBoutique, products);

		Map<String, Object> paras = new HashMap<String, Object>();
		// Banner type "202" is fetched and saved under "search_other"; this fragment does not
		// display it.
		paras.put("type", "202");

		NetWorkService webService = new NetWorkService(thisActivity);
		webService.ajax("https://app.teashop.example/App/Homeurllist", paras,
				new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						int ajaxCode = status.getCode();

						// The list is saved only on HTTP 200 with code "0"; other outcomes are
						// ignored and parse errors are only printed.
						if (ajaxCode == 200) {
							try {
								JSONObject obj = JSON.parseObject(json);
								String code = JSONHelper.getString(obj,
										"code");
								if ("0".equals(code)) {
									List<HomeUrlEntity> list = new HomeUrlService()
											.getList(obj);

									// 保存到数据库
									HomeUrlService dbService = new HomeUrlService();
									dbService.saveToDB("search_other", list);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				});
	}

	private void initData() {
		// 重新加载顶部广告图
		loadData();

		// 加载精品产品
		loadProductBoutique();

		// 加载热销产品
		loadProductHot();
	}

	private void loadData() {
		// While a banner request is out, a refresh skips this request and only re-requests the
		// product lists.
		if (isLoading) {
			return;
		}

		isLoading = true;

		Map<String, Object> paras = new HashMap<String, Object>();
		paras.put("type", TYPE);

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.teashop.example/App/Homeurllist", paras,
				new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						// Reset at the start of the callback so the next refresh can start
						// whatever the outcome.
						isLoading = false;

						int ajaxCode = status.getCode();

						// Stays true unless the server answered 200 with code "0" and the list
						// parsed; a non-200 status, another code or an exception all post message
						// -1.
						boolean isLoadDataError = true;

						if (ajaxCode == 200) {
							try {
								JSONObject obj = JSON.parseObject(json);
								String code = JSONHelper.getString(obj,
										"code");
								if ("0".equals(code)) {
									List<HomeUrlEntity> list = new HomeUrlService()
											.getList(obj);

									// 保存到数据库
									HomeUrlService service = new HomeUrlService();
									// Saved before display so that initLocalData shows this list
									// the next time the view is built.
									service.saveToDB(TYPE, list);

									currentDataTemp.clear();
									currentDataTemp.addAll(list);

									Message msg = new Message();
									msg.what = 0;
									mHandler.sendMessage(msg);

									isLoadDataError = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (isLoadDataError) {
							Message msg = new Message();
							msg.what = -1;
							mHandler.sendMessage(msg);
						}
					}

				});
	}

	private void loadProductHot() {
		Map<String, Object> paras = new HashMap<String, Object>();
		paras.put("pageindex", 1);
		// Fetches the first page of 6 products with other "2" and saves it under "hot"; this
		// fragment does not draw them.
		paras.put("pagesize", 6);
		paras.put("other", "2");

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.teashop.example/App/ProductsList", paras,
				new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						int ajaxCode = status.getCode();

						if (ajaxCode == 200) {
							try {
								JSONObject obj = JSON.parseObject(json);
								String code = JSONHelper.getString(obj,
										"code");
								if ("0".equals(code)) {
									List<ProductsEntity> list = new ProductService()
											.getList(obj);
									// 进行保存
									new ProductService().saveToDB("hot", list);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void loadProductBoutique() {
		Map<String, Object> paras = new HashMap<String, Object>();
		paras.put("pageindex", 1);
		// Fetches the first 24 products with other "3", saves them under "boutique" and redraws
		// the table, replacing the locally loaded rows.
		paras.put("pagesize", 24);
		paras.put("other", "3");

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.teashop.example/App/ProductsList", paras,
				new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						isLoading = false;

						int ajaxCode = status.getCode();

						boolean isError = true;

						if (ajaxCode == 200) {
							try {
								JSONObject obj = JSON.parseObject(json);
								String code = JSONHelper.getString(obj,
										"code");
								if ("0".equals(code)) {
									List<ProductsEntity> list = new ProductService()
											.getList(obj);
									// 进行保存
									new ProductService()
											.saveToDB("boutique", list);
									createViews(R.id.layoutBoutique, list);
								}
								// Cleared whenever parsing does not throw, even for a code other
								// than "0"; only a non-200 status or an exception posts -1.
								isError = false;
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

	/**
	 * Rebuilds the table from scratch with three products per row; each cell opens that product's
	 * detail screen.
	 */
	private void createViews(int containerViewId, List<ProductsEntity> list) {
		TableLayout tableLayout = (TableLayout) VIEW
				.findViewById(containerViewId);
		tableLayout.removeAllViews();

		// Each image is a square whose side is a third of the screen width minus 15dp; a 1080px
		// screen where dip2px(15) is 45 gives 360 - 45 = 315px.
		int ItemImageWidth = (WYUtils.getScreenWidth() / 3) - WYUtils.dip2px(15);

		int i = 0;

		TableRow tr = null;
		for (final ProductsEntity product : list) {
			View view = LayoutInflater
					.from(thisActivity).inflate(
							R.layout.item_home_product, null);
			AQuery itemQuery = new AQuery(view);
			ImageView ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
			itemQuery.find(R.id.ItemTitle).text(product.getTitle());
			itemQuery.find(R.id.ItemText).text(
					"￥" + WYUtils.numberFormat(product.getPrice()));

			FileHelper fileHelper = new FileHelper();
			fileHelper.loadImage(thisActivity, ItemImage, product.getImgurl(),
					R.drawable.icon_product_default, mTransformation);

			itemQuery.find(R.id.ItemImage).width(ItemImageWidth,
					false);
			itemQuery.find(R.id.ItemImage).height(ItemImageWidth,
					false);

			// The column index starts a new row at 0 and attaches the row to the table at 2.
			int cIndex = i % 3;

			if (cIndex == 0) {
				tr = new TableRow(thisActivity);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity,
							ProductsDetailActivity.class);
					intent.putExtra("id", product.getId());
					thisActivity.startActivity(intent);
				}
			});

			tr.addView(view);

			if (cIndex == 2) {
				tableLayout.addView(tr);
			}
			i += 1;
		}

		// i now indexes the last item. With 7 items, i is 6 and cIndex is 0, so the loop below
		// adds blank views for k = 0, 1 and 2 before attaching the row.
		i = i - 1;

		// An empty list leaves the table cleared; the guard also keeps tr, which is still null,
		// from being used.
		if (list.size() > 0) {
			int cIndex = i % 3;
			if (cIndex != 2) {
				for (int k = cIndex; k < 3; k++) {
					tr.addView(new View(thisActivity));
				}
				// A full last row, with cIndex 2, was already attached inside the loop.
				tableLayout.addView(tr);
			}
		}
	}

	/**
	 * Gives one ImageFragment per banner, read by position from currentData; the state adapter can
	 * destroy pages and rebuild them from their arguments.
	 */
	private class PagesAdapter extends FragmentStatePagerAdapter {

		public PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			HomeUrlEntity item = currentData.get(position);
			return ImageFragment.getInstance(item, R.drawable.icon_product_default_200);
		}

		@Override
		public int getCount() {
			return currentData.size();
		}
	}
}
