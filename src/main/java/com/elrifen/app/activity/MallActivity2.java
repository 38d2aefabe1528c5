/*
 * Shows a two-column grid of mall products that can be sorted by hot time or price, and opens a
 * product's detail screen on tap. `onCreate` tints the header by the user's role, reads the title
 * and the `other` filter from the intent, wires the back, sort and pull-to-refresh controls, and
 * then calls `loadProduct`. `loadProduct` is the only path to data: it posts the filter and
 * `orderBy` to the product list endpoint and gets back entities from `ProductService`. It pairs
 * them into rows keyed by row index and hands both to `ThisAdapter`, which draws one or two
 * products per row.
 */
package com.elrifen.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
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

public class MallActivity2 extends BaseActivity {
	private PullToRefreshListView listView;

	/**
	 * Filter value from the intent extra `other` (default 0), sent to the server as a string in
	 * the `other` parameter.
	 */
	private int TYPE = 0;
	/**
	 * Current sort sent as `orderby`; it is shared by both sort buttons, so whichever was clicked
	 * last decides the order.
	 */
	private String orderBy = "hottime desc";
	private Transformation mTransformation;
	/**
	 * True while a request is in flight; it keeps refreshes and sort clicks from starting a second
	 * request.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall2);

		// One transformation, with two corners rounded by 8dp, is built once and reused for every
		// product image in the grid.
		mTransformation = new RoundedTransformationBuilder()
			.cornerRadius(0, WYUtils.dip2px(8))
			.cornerRadius(1, WYUtils.dip2px(8))
			.oval(false)
			.build();

		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		// The role checks run in order, so the first matching role sets the colour; if no role
		// matches, the layout's own colours stay.
		if (UserSessionInfo.getInstance().isPartner()) {
			aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
			aQuery.find(R.id.topBar).background(R.color.colorTopbar);
		} else if (UserSessionInfo.getInstance().isSeller()) {
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
		} else if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}

		String title = getIntent().getStringExtra("title");
		TYPE = getIntent().getIntExtra("other", 0);

		// A missing or empty title extra shows as blank text.
		if (TextUtils.isEmpty(title)) {
			title = "";
		}

		aQuery.find(R.id.txtTitle).text(title);
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.getRefreshableView().setDividerHeight(0);
		// Only pull-down refresh is enabled, because `loadProduct` fetches every product in a
		// single page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadProduct();
			}
		});

		aQuery.find(R.id.image001).visible();
		// Each sort button's tag holds the sort string it last applied, and its click handler
		// reads the tag back to flip the direction.
		aQuery.find(R.id.layoutHot).tag(orderBy);
		aQuery.find(R.id.layoutPrice).tag("price desc");

		aQuery.find(R.id.layoutHot).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				aQuery.find(R.id.image001).visible();
				aQuery.find(R.id.image002).gone();

				// Example: the tag starts as "hottime desc", so the first click gives "hottime"
				// with an up arrow, and the next click sees "hottime" and gives "hottime desc"
				// with a down arrow.
				if (aQuery.find(R.id.layoutHot).getTag().toString().equals("hottime")) {
					orderBy = "hottime desc";
					aQuery.find(R.id.image001).image(R.drawable.icon_todown);
				} else {
					orderBy = "hottime";
					aQuery.find(R.id.image001).image(R.drawable.icon_toup);
				}
				aQuery.find(R.id.layoutHot).tag(orderBy);
				loadProduct();
			}
		});

		aQuery.find(R.id.layoutPrice).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				aQuery.find(R.id.image001).gone();
				aQuery.find(R.id.image002).visible();

				// The price tag starts as "price desc", so the first price click sorts ascending
				// ("price"), and later clicks alternate.
				if (aQuery.find(R.id.layoutPrice).getTag().toString().equals("price")) {
					orderBy = "price desc";
					aQuery.find(R.id.image002).image(R.drawable.icon_todown);
				} else {
					orderBy = "price";
					aQuery.find(R.id.image002).image(R.drawable.icon_toup);
				}
				aQuery.find(R.id.layoutPrice).tag(orderBy);
				loadProduct();
			}
		});

		loadProduct();
	}

	private void loadProduct() {

		// A request that arrives while another is loading is dropped, not queued, so the newer
		// sort choice is not fetched until the user acts again.
		if (isLoading) {
			return;
		}
		isLoading = true;

		Map<String, Object> map = new HashMap<>();
		// Page 1 with size 1000 fetches the whole list in one call; nothing here asks for later
		// pages.
		map.put("pageindex", 1);
		map.put("pagesize", 1000);
		map.put("other", TYPE + "");
		map.put("flag", 1);
		map.put("orderby", orderBy);

		showProgressDialog("正在加载...");
		new NetWorkService(thisActivity).ajax("https://api.example/App/ProductsList", map, new NetWorkService.Callback() {

			@Override
			public void callback(String url, String json, AjaxStatus status) {
				hideProgressDialog();
				// The flag and the refresh spinner are cleared before the status check, so a
				// failed or non-200 response still lets the next request run.
				isLoading = false;
				listView.onRefreshComplete();
				if (status.getCode() == 200) {
					try {
						JSONObject object = JSON.parseObject(json);
						// Only a `code` of "0" rebuilds the list; any other code, or a parse
						// exception, leaves the current adapter on screen.
						if ("0".equals(JSONHelper.getString(object, "code"))) {
							ProductService service = new ProductService();
							List<ProductsEntity> lists = service.getList(object);

							// group products two per row; each row gets a placeholder entity in the adapter list
							List<ProductsEntity> listsRow = new ArrayList<>();
							ProductsEntity item = null;
							List<ProductsEntity> listsColm = null;
							HashMap<String, List<ProductsEntity>> map = new HashMap<>();
							int index = 0;
							int row = 0;
							// Example with five products a–e: rows "0"=[a,b] and "1"=[c,d] are
							// stored inside the loop, and e is left alone in `listsColm` with
							// `row` at 2.
							for (ProductsEntity m : lists) {
								if (index % 2 == 0) {
									listsColm = new ArrayList<>();
									listsColm.add(m);
								} else {
									listsColm.add(m);
									map.put(row + "", listsColm);
									item = new ProductsEntity();
									listsRow.add(item);
									row++;
								}
								index++;
							}

							// An odd count leaves one unpaired product, so it is stored as the
							// last row along with one more placeholder; an empty list adds
							// nothing.
							if (lists.size() > 0 && lists.size() % 2 == 1) {
								map.put(row + "", listsColm);
								item = new ProductsEntity();
								listsRow.add(item);
							}

							ThisAdapter adapter = new ThisAdapter(listsRow);
							adapter.setMaps(map);
							listView.setAdapter(adapter);

							// `listsRow` is empty only when no products came back, which shows the
							// empty-state layout.
							if (listsRow.size() == 0) {
								aQuery.find(R.id.layoutEmpty).visible();
							} else {
								aQuery.find(R.id.layoutEmpty).gone();
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Adapter whose list entries are only placeholders that set the row count; the products to
	 * draw come from the row map set through `setMaps`, which must be called before the list
	 * draws.
	 */
	private class ThisAdapter extends ArrayAdapter<ProductsEntity> {
		private List<ProductsEntity> list;
		private LayoutInflater layoutInflater;
		private HashMap<String, List<ProductsEntity>> map;

		private int width = 0;

		public ThisAdapter(List<ProductsEntity> list) {
			super(thisActivity, 0, list);
			this.list = list;
			this.layoutInflater = LayoutInflater.from(thisActivity);
			// Each cell is half the screen width minus 14dp, and the image is made square at that
			// size.
			width = WYUtils.getScreenWidth() / 2 - WYUtils.dip2px(14);
		}

		public void setMaps(HashMap<String, List<ProductsEntity>> map) {
			this.map = map;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder = null;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = layoutInflater.inflate(R.layout.item_mall_item, null);
				holder.layout1 = convertView.findViewById(R.id.layout1);
				holder.layout2 = convertView.findViewById(R.id.layout2);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			if (list.size() < position) {
				return null;
			}

			// The row's one or two products are looked up by the position turned into a string,
			// which matches the keys built in `loadProduct`.
			List<ProductsEntity> mm = map.get(position + "");
			if (mm != null) {
				if (mm.size() > 0) {
					final ProductsEntity m = mm.get(0);

					AQuery query = new AQuery(holder.layout1);
					ImageView imageView = (ImageView) holder.layout1.findViewById(R.id.image1);

					query.find(R.id.title1).text(m.getTitle());
					query.find(R.id.text1).text(WYUtils.numberFormat(m.getPrice()) + " 积分");

					FileHelper fileHelper_header = new FileHelper();
					fileHelper_header.loadImage(thisActivity, imageView, m.getImgurl(),
						R.drawable.icon_product_default, mTransformation);

					query.find(R.id.lay1).width(width, false);
					query.find(R.id.image1).width(width, false);
					query.find(R.id.image1).height(width, false);

					// Only the first row gets extra top spacing; a recycled view loses it.
					if (position == 0) {
						query.find(R.id.image1).margin(0, 10, 0, 0);
					} else {
						query.find(R.id.image1).margin(0, 0, 0, 0);
					}

					// The listener captures this row's product, so a recycled view gets a new
					// listener each bind and always opens the product now shown.
					holder.layout1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(thisActivity, MallDetailActivity.class);
							i.putExtra("id", m.getId());

							thisActivity.startActivity(i);
						}
					});
				}

				// A row with one product hides the second cell with `INVISIBLE`, not `GONE`, so
				// the cell keeps its space and the first cell stays at half width; a recycled view
				// is made visible again here when it has two products.
				if (mm.size() > 1) {
					holder.layout2.setVisibility(View.VISIBLE);
					final ProductsEntity m = mm.get(1);

					AQuery query = new AQuery(holder.layout2);
					ImageView imageView = (ImageView) holder.layout2.findViewById(R.id.image2);

					query.find(R.id.title2).text(m.getTitle());
					query.find(R.id.text2).text(WYUtils.numberFormat(m.getPrice()) + " 积分");

					FileHelper fileHelper_header = new FileHelper();
					fileHelper_header.loadImage(thisActivity, imageView, m.getImgurl(),
						R.drawable.icon_product_default, mTransformation);

					query.find(R.id.lay2).width(width, false);
					query.find(R.id.image2).width(width, false);
					query.find(R.id.image2).height(width, false);

					if (position == 0) {
						query.find(R.id.image2).margin(0, 10, 0, 0);
					} else {
						query.find(R.id.image2).margin(0, 0, 0, 0);
					}

					holder.layout2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(thisActivity, MallDetailActivity.class);
							i.putExtra("id", m.getId());
							thisActivity.startActivity(i);
						}
					});
				} else {
					holder.layout2.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

		class ItemHolder {
			public View layout1, layout2;
		}

	}

}
