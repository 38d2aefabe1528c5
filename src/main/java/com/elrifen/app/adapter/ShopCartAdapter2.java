/*
 * Shows cart products as plain rows with title, memo, price, former price, quantity and image,
 * reusing views through the package-level ViewHolder. It sets no click handlers and has no edit
 * panel, so the rows only display data.
 */
package com.elrifen.app.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class ShopCartAdapter2 extends ArrayAdapter<ProductsEntity> {

	private LayoutInflater layoutInflater;
	private Activity thisActivity;
	private List<ProductsEntity> list;

	public ShopCartAdapter2(Activity thisActivity, List<ProductsEntity> list) {
		super(thisActivity, 0, list);
		this.thisActivity = thisActivity;
		this.list = list;
		layoutInflater = LayoutInflater.from(thisActivity);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			itemView = layoutInflater.inflate(R.layout.item_shopcart2, null);
			holder.ItemTitle = (TextView) itemView.findViewById(R.id.ItemTitle);// 标题
			holder.ItemText = (TextView) itemView.findViewById(R.id.ItemText);// 描述
			holder.ItemText2 = (TextView) itemView.findViewById(R.id.ItemText2);// 价格
			holder.ItemText3 = (TextView) itemView.findViewById(R.id.ItemText3);// 原价
			holder.ItemText4 = (TextView) itemView.findViewById(R.id.ItemText4);// 数量
			holder.ItemImage = (ImageView) itemView.findViewById(R.id.ItemImage);// 图片
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		if (this.list.size() < position)
			return null;
		else {
			ProductsEntity u = list.get(position);
			holder.ItemTitle.setText(u.getTitle());
			holder.ItemText.setText(u.getMemo());
			// A flag of 1 shows the price without the currency sign; any other flag adds the sign.
			if (u.getFlag() == 1) {
				holder.ItemText2.setText("" + WYUtils.numberFormat(u.getPrice()));
			} else {
				holder.ItemText2.setText("￥" + WYUtils.numberFormat(u.getPrice()));
			}
			// The former price appears struck through only when it is above the current price, for
			// example 12 against 10; an equal or lower value clears the text so a reused row drops
			// its old value.
			if (u.getPrice2() > u.getPrice()) {
				holder.ItemText3.setText(Html.fromHtml("￥<s>" + WYUtils.numberFormat(u.getPrice2()) + "</s>"));
			} else {
				holder.ItemText3.setText("");
			}
			// Quantity is shown with an "x " prefix, so 3 appears as "x 3".
			holder.ItemText4.setText("x " + u.getQuantity());

			new FileHelper().loadImage(thisActivity, holder.ItemImage, u.getImgurl(), R.drawable.icon_product_default);
		}
		return itemView;
	}
}
