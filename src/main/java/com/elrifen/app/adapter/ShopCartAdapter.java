/*
 * Binds shopping cart rows, each holding a display panel and an edit panel in one row view, and
 * reuses views through the package-level ViewHolder. Tapping the check icon flips the product's
 * checked state, stores it with ProductService and asks ShopCartActivity to recompute the total.
 * Tapping the item area hides the display panel and shows the edit panel; both panels are found in
 * the ListView through tags based on the row position. bindView then wires the edit panel's plus,
 * minus, amount and OK controls. Plus, minus and OK each write quantity and memo back through
 * ProductService, and OK also asks the activity to rebuild the list.
 */
package com.elrifen.app.adapter;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.elrifen.app.R;
import com.elrifen.app.activity.MallDetailActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ShopCartActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.MyCalculator;

import java.util.List;

public class ShopCartAdapter extends ArrayAdapter<ProductsEntity> {

	private LayoutInflater layoutInflater;
	private ShopCartActivity thisActivity;
	private List<ProductsEntity> list;
	/**
	 * Needed to find a row's panels by tag when that row's edit control is tapped.
	 */
	private ListView listView;

	public ShopCartAdapter(ShopCartActivity thisActivity, List<ProductsEntity> list, ListView listView) {
		super(thisActivity, 0, list);
		this.thisActivity = thisActivity;
		this.list = list;
		this.listView = listView;
		layoutInflater = LayoutInflater.from(thisActivity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View itemView = null;
		if (convertView == null) {
			holder = new ViewHolder();
			itemView = layoutInflater.inflate(R.layout.item_shopcart, null);
			holder.ItemContainer = (View) itemView.findViewById(R.id.ItemContainer);
			holder.ItemContainer2 = (View) itemView.findViewById(R.id.ItemContainer2);
			holder.ItemTitle = (TextView) itemView.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) itemView.findViewById(R.id.ItemText);
			holder.ItemText2 = (TextView) itemView.findViewById(R.id.ItemText2);
			holder.ItemText3 = (TextView) itemView.findViewById(R.id.ItemText3);
			holder.ItemText4 = (TextView) itemView.findViewById(R.id.ItemText4);
			holder.ItemImage = (ImageView) itemView.findViewById(R.id.ItemImage);
			holder.ItemImage2 = (ImageView) itemView.findViewById(R.id.ItemImage2);
			holder.ItemView = (View) itemView.findViewById(R.id.ItemView);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		if (this.list.size() < position)
			return null;
		else {

			final ProductsEntity u = list.get(position);
			// Every bind resets the row to display panel shown and edit panel hidden, so a
			// recycled row does not show an edit panel opened for another product.
			holder.ItemContainer.setVisibility(View.VISIBLE);
			holder.ItemContainer2.setVisibility(View.INVISIBLE);
			holder.ItemTitle.setText(u.getTitle());
			holder.ItemText.setText(u.getMemo());
			// A flag of 1 drops the currency sign from the price, and the same flag later chooses
			// MallDetailActivity instead of ProductsDetailActivity.
			if (u.getFlag() == 1) {
				holder.ItemText2.setText("" + WYUtils.numberFormat(u.getPrice()));
			} else {
				holder.ItemText2.setText("￥" + WYUtils.numberFormat(u.getPrice()));
			}
			if (u.getPrice2() > u.getPrice()) {
				holder.ItemText3.setText(Html.fromHtml("￥<s>" + WYUtils.numberFormat(u.getPrice2()) + "</s>"));
			} else {
				holder.ItemText3.setText("");
			}
			holder.ItemText4.setText("x " + u.getQuantity());

			// 判断是否选中
			holder.ItemImage2.setImageResource(u.isChecked() ? R.drawable.icon_checked : R.drawable.icon_unchecked);
			// The in-memory flag is changed before updateChecked, so the stored value and the
			// redrawn icon both reflect the new state; the total is refreshed last.
			holder.ItemImage2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ImageView imgview = (ImageView) v;
					if (u.isChecked()) {
						u.setChecked(false);
					} else {
						u.setChecked(true);
					}
					new ProductService().updateChecked(u.getId(), u.isChecked());// 更新数据库
					imgview.setImageResource(u.isChecked() ? R.drawable.icon_checked : R.drawable.icon_unchecked);
					// 总价格更新
					thisActivity.setTotal();
				}
			});

			// The tags carry the current position, so a recycled view is retagged on every bind
			// and findViewWithTag finds the panels of the row now showing that position.
			holder.ItemContainer.setTag("itemview_" + position);
			holder.ItemContainer2.setTag("itemview2_" + position);
			holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only flags 0 and 1 open a screen; for any other flag this tap does nothing.
					if (u.getFlag() == 0) {
						Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
						intent.putExtra("id", u.getId());
						thisActivity.startActivity(intent);
					} else if (u.getFlag() == 1) {
						Intent intent = new Intent(thisActivity, MallDetailActivity.class);
						intent.putExtra("id", u.getId());
						thisActivity.startActivity(intent);
					}
				}
			});
			holder.ItemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The panels are found by tag rather than through the holder. Each lookup is
					// null-checked because the row may have scrolled away or been rebound to
					// another position.
					View displayContainer = listView.findViewWithTag("itemview_" + position);
					if (displayContainer != null) {
						displayContainer.setVisibility(View.INVISIBLE);
					}
					View editContainer = listView.findViewWithTag("itemview2_" + position);
					if (editContainer != null) {
						editContainer.setVisibility(View.VISIBLE);
						bindView(editContainer, u);
					}
				}
			});

			new FileHelper().loadImage(thisActivity, holder.ItemImage, u.getImgurl(), R.drawable.icon_product_default);
		}
		return itemView;
	}

	/**
	 * 编辑数量和备注
	 */
	private void bindView(final View view, final ProductsEntity u) {
		// Fills the edit panel with the product's current quantity and memo, then sets its click
		// handlers; this runs each time the panel is opened and replaces the previous handlers.
		final AQuery aq = new AQuery(view);
		aq.find(R.id.txtAmount).text("" + u.getQuantity());
		aq.find(R.id.txtMemo).text(u.getMemo());
		aq.find(R.id.imageJia).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				// The amount is read back from the text view, so this relies on txtAmount holding
				// an integer, as written by these handlers and by the calculator callback.
				int num = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				num = num + 1;
				aq.find(R.id.txtAmount).text("" + num);

				String memo = aq.find(R.id.txtMemo).getEditText().getText().toString().trim();
				ProductService service = new ProductService();
				// Each step is saved at once together with the memo currently typed, so quantity
				// and memo are stored even if OK is never tapped.
				service.updateShopCart(u.getId(), num, memo);
				thisActivity.hideSoftKeyBoard();
			}
		});
		aq.find(R.id.imageJian).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				int num = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				num = num - 1;
				// Quantity never drops below 1: from 3 a tap gives 2, and from 1 it stays 1.
				if (num <= 1)
					num = 1;
				aq.find(R.id.txtAmount).text("" + num);

				String memo = aq.find(R.id.txtMemo).getEditText().getText().toString().trim();
				ProductService service = new ProductService();
				service.updateShopCart(u.getId(), num, memo);
				thisActivity.hideSoftKeyBoard();
			}
		});
		aq.find(R.id.buttonOK).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				int num = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				String memo = aq.find(R.id.txtMemo).getEditText().getText().toString().trim();
				ProductService service = new ProductService();
				service.updateShopCart(u.getId(), num, memo);

				thisActivity.hideSoftKeyBoard();
				// Only OK asks the activity to rebuild the list after saving; plus and minus save
				// without a rebuild.
				thisActivity.bindListView();
			}
		});
		aq.find(R.id.txtAmount).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				int num = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				// The calculator result is cut to an int, so 2.7 becomes 2. It is only written
				// into txtAmount and is not saved until plus, minus or OK is tapped.
				MyCalculator dia = new MyCalculator(thisActivity, new MyCalculator.Callback() {
					public void callback(float value) {
						aq.find(R.id.txtAmount).text("" + (int) value);
					}
				});
				dia.setTitle("请选择数量");
				dia.setNum("" + num);
			}
		});
	}

}
