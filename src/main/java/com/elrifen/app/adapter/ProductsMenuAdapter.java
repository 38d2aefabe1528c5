/*
 * Shows products two per row. The adapter's own list only sets how many rows there are. Each row's
 * products come from a map, set through setMaps, whose key is the row position as a decimal string
 * and whose value holds up to two entries. getView reuses row views through a private holder and
 * fills the left slot from entry 0 and the right slot from entry 1. It sizes both images as
 * squares, rebuilds each slot's label icons with createLabels, and opens ProductsDetailActivity
 * with the product id on a tap. setMaps must be called before the list is drawn, because getView
 * reads the map without a null check.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;
import java.util.List;

public class ProductsMenuAdapter extends ArrayAdapter<ProductsEntity> {

	private LayoutInflater layoutInflater;
	private Activity thisActivity;
	private List<ProductsEntity> list;
	/**
	 * Side length in pixels of every product image, worked out once in the constructor and applied
	 * to both slots of each row.
	 */
	private int screenWidth = 0;
	/**
	 * Maps a row position written as a string, such as "0", to the products drawn in that row;
	 * only the first two entries of each list are used.
	 */
	private HashMap<String, List<ProductsEntity>> map;

	public ProductsMenuAdapter(Activity thisActivity, List<ProductsEntity> list) {
		super(thisActivity, 0, list);
		this.thisActivity = thisActivity;
		this.list = list;
		layoutInflater = LayoutInflater.from(thisActivity);
		// Half of what is left after WYUtils.dip2px(70) is taken from WYUtils.getScreenWidth();
		// for example, a width of 1080 and a result of 210 give (1080 - 210) / 2 = 435 pixels per
		// image.
		screenWidth = (WYUtils.getScreenWidth() - WYUtils.dip2px(70)) / 2;
	}

	public void setMaps(HashMap<String, List<ProductsEntity>> map) {
		this.map = map;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			itemView = layoutInflater.inflate(R.layout.item_menuproduct, null);
			holder.layout1 = itemView.findViewById(R.id.layout1);
			holder.ItemTitle1 = (TextView) itemView.findViewById(R.id.ItemTitle1);// 标题
			holder.ItemText1 = (TextView) itemView.findViewById(R.id.ItemText1);// 季节、餐类
			holder.ItemText21 = (TextView) itemView.findViewById(R.id.ItemText21);// 价格
			holder.ItemText31 = (TextView) itemView.findViewById(R.id.ItemText31);// 原价
			holder.ItemImage1 = (ImageView) itemView.findViewById(R.id.ItemImage1);// 图片
			holder.LLayout1 = (LinearLayout) itemView.findViewById(R.id.LLayout1);
			holder.layout2 = itemView.findViewById(R.id.layout2);
			holder.ItemTitle2 = (TextView) itemView.findViewById(R.id.ItemTitle2);// 标题
			holder.ItemText2 = (TextView) itemView.findViewById(R.id.ItemText2);// 季节、餐类
			holder.ItemText22 = (TextView) itemView.findViewById(R.id.ItemText22);// 价格
			holder.ItemText32 = (TextView) itemView.findViewById(R.id.ItemText32);// 原价
			holder.ItemImage2 = (ImageView) itemView.findViewById(R.id.ItemImage2);// 图片
			holder.LLayout2 = (LinearLayout) itemView.findViewById(R.id.LLayout2);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		if (this.list.size() < position)
			return null;
		else {
			// The key is the position turned into a string, so row 3 reads map.get("3"); each row
			// position from 0 up needs an entry, since the result is used without a null check.
			List<ProductsEntity> list = map.get("" + position);
			if (list.size() > 0) {
				final ProductsEntity u = list.get(0);
				holder.ItemTitle1.setText(u.getTitle());
				holder.ItemText1.setText(u.getMenuname() + "  " + u.getTypename2());
				holder.ItemText21.setText("￥" + WYUtils.numberFormat(u.getPrice()));
				// The former price is shown struck through only when it is higher than the current
				// price; otherwise the text is cleared so a reused row drops the value from its
				// last bind.
				if (u.getPrice2() > u.getPrice()) {
					holder.ItemText31.setText(Html.fromHtml("￥<s>" + WYUtils.numberFormat(u.getPrice2()) + "</s>"));
				} else {
					holder.ItemText31.setText("");
				}
				createLabels(holder.LLayout1, u.getLabelfiles());
				// The listener captures this row's product, so each bind replaces the listener
				// left by the previous use of a recycled view.
				holder.layout1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
						intent.putExtra("id", u.getId());
						thisActivity.startActivity(intent);
					}
				});
				new FileHelper().loadImage(thisActivity, holder.ItemImage1, u.getImgurl(),
						R.drawable.icon_product_default);
				// Width and height both take screenWidth, so the image becomes a square of the
				// size computed in the constructor.
				ViewGroup.LayoutParams lp = holder.ItemImage1.getLayoutParams();
				lp.width = screenWidth;
				lp.height = lp.width;
				holder.ItemImage1.setLayoutParams(lp);
			}
			if (list.size() > 1) {
				holder.layout2.setVisibility(View.VISIBLE);
				final ProductsEntity u = list.get(1);
				holder.ItemTitle2.setText(u.getTitle());
				holder.ItemText2.setText(u.getMenuname() + "  " + u.getTypename2());
				holder.ItemText22.setText("￥" + WYUtils.numberFormat(u.getPrice()));
				if (u.getPrice2() > u.getPrice()) {
					holder.ItemText32.setText(Html.fromHtml("￥<s>" + WYUtils.numberFormat(u.getPrice2()) + "</s>"));
				} else {
					holder.ItemText32.setText("");
				}
				createLabels(holder.LLayout2, u.getLabelfiles());
				holder.layout2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
						intent.putExtra("id", u.getId());
						thisActivity.startActivity(intent);
					}
				});
				new FileHelper().loadImage(thisActivity, holder.ItemImage2, u.getImgurl(),
						R.drawable.icon_product_default);
				ViewGroup.LayoutParams lp = holder.ItemImage2.getLayoutParams();
				lp.width = screenWidth;
				lp.height = lp.width;
				holder.ItemImage2.setLayoutParams(lp);
			} else {
				// INVISIBLE hides the right slot but keeps its space in the layout when the row
				// has only one product.
				holder.layout2.setVisibility(View.INVISIBLE);
			}
		}
		return itemView;
	}

	/**
	 * Rebuilds a slot's label icons from a semicolon-separated string of image addresses; labels
	 * must not be null, since split is called on it directly.
	 */
	private void createLabels(LinearLayout layout, String labels) {
		// Clearing first is needed because the layout belongs to a recycled row and would
		// otherwise keep the icons from every earlier bind.
		layout.removeAllViews();
		// One params object, 15 by 15 through WYUtils.dip2px with a left margin of
		// WYUtils.dip2px(5), is shared by every icon added in this call.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WYUtils.dip2px(15), WYUtils.dip2px(15));
		lp.setMargins(WYUtils.dip2px(5), 0, 0, 0);
		String[] arrays = labels.split(";");
		for (String fileurl : arrays) {
			// Blank pieces are skipped, so "a.png;;b.png" gives two icons and an empty string
			// gives none.
			if (TextUtils.isEmpty(fileurl.trim()))
				continue;
			ImageView img = new ImageView(thisActivity);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			new FileHelper().loadImage(thisActivity, img, fileurl, R.drawable.icon_product_default);
			img.setLayoutParams(lp);
			layout.addView(img);
		}
	}

	/**
	 * Private holder for the two-slot row layout; inside this class it shadows the package-level
	 * ViewHolder.
	 */
	private class ViewHolder {
		public View layout1;
		public TextView ItemTitle1;// 标题
		public TextView ItemText1;// 季节、餐类
		public TextView ItemText21;// 价格
		public TextView ItemText31;// 原价
		public ImageView ItemImage1;// 图片
		public LinearLayout LLayout1;
		public View layout2;
		public TextView ItemTitle2;// 标题
		public TextView ItemText2;// 季节、餐类
		public TextView ItemText22;// 价格
		public TextView ItemText32;// 原价
		public ImageView ItemImage2;// 图片
		public LinearLayout LLayout2;
	}
}
