/*
 * Binds OrdersEntity items to expandable rows: a header line with the date, the quantity and a red
 * total, a link that opens OrdersPartnerDetailActivity for the order, and a hidden panel that
 * lists the order's products. On each bind, createView rebuilds that panel from the order's
 * product list and hides it. A tap on the toggle view finds the panel and arrow of the same row by
 * their position-based tags inside the pull-to-refresh list, then shows or hides the panel and
 * flips the arrow.
 */
package com.elrifen.app.adapter;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.activity.OrdersPartnerActivity;
import com.elrifen.app.activity.OrdersPartnerDetailActivity;
import com.elrifen.app.entitys.OrdersEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.fragment.OrdersFragment;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.Date;
import java.util.List;

public class OrdersAdapter extends ArrayAdapter<OrdersEntity> {
	private OrdersPartnerActivity thisActivity;
	private OrdersFragment thisFragment;
	private List<OrdersEntity> list;
	private LayoutInflater layoutInflater;
	private PullToRefreshListView listView;

	private Transformation mTransformation;

	public OrdersAdapter(OrdersPartnerActivity thisActivity,
			OrdersFragment thisFragment,
			List<OrdersEntity> list, PullToRefreshListView listView) {
		super(thisActivity, 0, list);

		this.thisActivity = thisActivity;
		this.list = list;
		this.listView = listView;
		this.thisFragment = thisFragment;
		this.layoutInflater = LayoutInflater.from(thisActivity);
		// One rounded-corner transformation, with an 8dp radius and not oval, is built here and
		// shared by every product image that createView loads.
		this.mTransformation = new RoundedTransformationBuilder()
				.cornerRadiusDp(8).oval(false).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = null;

		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.item_orders, null);
			holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
			holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
			holder.ItemText3 = (TextView) view.findViewById(R.id.ItemText3);
			holder.LLayout = (LinearLayout) view.findViewById(R.id.LLayout);
			holder.ItemView = (View) view.findViewById(R.id.ItemView);
			holder.ItemDate = (TextView) view.findViewById(R.id.ItemDate);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (list.size() < position) {
			return null;
		}

		final OrdersEntity order = list.get(position);
		Date date = DateTime.getDate(order.getCreatetime());

		// The unit prefix has a default value and switches to another when the order's flag is 1;
		// createView applies the same rule to each product.
		String unit = "\uffe5";
		if (order.getFlag() == 1) {
			unit = "\u79ef\u5206";
		}
		// Html.fromHtml is used so that the font tag can color the unit and the formatted total
		// red within the single title text.
		holder.ItemTitle
				.setText(Html.fromHtml(DateTime.getTime(date, "yyyy\u5e74M\u6708d\u65e5")
						+ "\u3000\u3000\u3000" + order.getQuantity() + "\u4ef6 \u3000\u3000\u3000<font color='red'>"
						+ unit + WYUtils.numberFormat(order.getTotal())
						+ "</font>"));
		
		holder.ItemText3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity,
						OrdersPartnerDetailActivity.class);
				intent.putExtra("ordersid", order.getOrdersid());
				thisActivity.startActivity(intent);
			}
		});

		holder.ItemDate.setText(order.getStatusname());
		// Tags link the toggle view to its row's detail layout and arrow image
		holder.LLayout.setTag("layout_" + position);
		holder.ItemImage.setTag("image_" + position);
		holder.ItemView.setTag("view_" + position);
		holder.ItemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is read back from the clicked view's own tag rather than captured,
				// so view_3 gives layout_3 and image_3. Every bind reassigns these tags, so only
				// the row currently bound to that position carries them. The null check skips the
				// toggle when no matching view is found.
				String position = v.getTag().toString().replace("view_", "");
				String imageKey = "image_" + position;
				String layoutKey = "layout_" + position;

				LinearLayout layout = (LinearLayout) listView
						.findViewWithTag(layoutKey);
				ImageView imageView = (ImageView) listView
						.findViewWithTag(imageKey);

				if (layout != null && imageView != null) {
					if (layout.getVisibility() == View.VISIBLE) {
						layout.setVisibility(View.GONE);
						imageView.setImageResource(R.drawable.icon_order_down);
					} else {
						layout.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.icon_order_up);
					}
				}
			}
		});
		// The arrow is reset to down because createView always leaves the panel hidden, so a
		// recycled row starts collapsed whatever its previous item showed.
		holder.ItemImage.setImageResource(R.drawable.icon_order_down);

		createView(holder.LLayout, order.getListPro());

		return view;
	}

	private void createView(final LinearLayout LLayout,
			List<ProductsEntity> products) {
		// Clearing the panel first stops a recycled row from keeping the previous order's product
		// rows; with an empty product list, the panel ends up empty and hidden.
		LLayout.removeAllViews();

		int i = 0;
		for (ProductsEntity entity : products) {
			String unit = "\uffe5";
			if (entity.getFlag() == 1) {
				unit = "\u79ef\u5206";
			}

			View view = LayoutInflater.from(thisActivity).inflate(
					R.layout.item_orders_detail, null);
			ImageView ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
			AQuery aq = new AQuery(view);
			aq.find(R.id.ItemTitle).text(entity.getTitle());
			aq.find(R.id.ItemText).text(entity.getMemo());
			aq.find(R.id.ItemText2).text(unit + WYUtils.numberFormat(entity.getPrice()));
			// The second price is shown struck through only when it is greater than the price;
			// otherwise the field is emptied, so a recycled value does not remain.
			if(entity.getPrice2()>entity.getPrice())
			{
				aq.find(R.id.ItemText3).text(Html.fromHtml(unit + "<s>" + WYUtils.numberFormat(entity.getPrice2()) + "</s>"));	
			}
			else
			{
				aq.find(R.id.ItemText3).text("");
			}
			aq.find(R.id.ItemText4).text("x  " + entity.getQuantity());
			aq.find(R.id.ItemText5).text(unit + WYUtils.numberFormat(entity.getTotal()));
			
			new FileHelper()
					.loadImage(thisActivity, ItemImage, entity.getImgurl(),
							R.drawable.icon_product_default, mTransformation);

			// The separator is hidden on the last product only: with three products, i is 2 on the
			// last pass, and 2 >= 3 - 1.
			if (i >= products.size() - 1) {
				aq.find(R.id.ItemLine).gone();
			}

			LLayout.addView(view);
			i++;
		}

		// The panel always starts collapsed, and only the toggle listener set in getView opens it.
		LLayout.setVisibility(View.GONE);
	}
}
