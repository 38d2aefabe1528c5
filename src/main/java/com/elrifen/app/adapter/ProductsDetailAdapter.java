/*
 * getView picks a layout for each row through getItemViewType, reuses or creates the holder that
 * matches it, and then binds the row's ProductsEntity. The list is shared with the ArrayAdapter
 * superclass. The summary and amount rows rebuild their label and thumbnail views on every bind
 * from semicolon-separated strings. Image rows size their ImageView from the entity's width and
 * height. Cart state is fetched from ProductService on every bind, and taps hand control to
 * ProductsDetailActivity or ShareUtils.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.elrifen.app.R;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.ShareEntity;
import com.elrifen.app.utils.ShareUtils;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail list for one product: row 0 is the summary, row 1 the amount and spec panel, and every
 * later row a full-width image.
 */
public class ProductsDetailAdapter extends ArrayAdapter<ProductsEntity> {

	/**
	 * The values double as view types, so they must run from 0 and stay below TYPE_ITEM_COUNT.
	 */
	private static final int TYPE_TEA = 0;
	private static final int TYPE_AMOUNT = 1;
	private static final int TYPE_IMAGES = 2;
	private static final int TYPE_ITEM_COUNT = 3;

	private List<ProductsEntity> list;
	private ProductsDetailActivity thisActivity;
	private LayoutInflater layoutInflater;

	/**
	 * 5dp converted to pixels. It is the unit from which icon sizes, thumbnail sizes and text
	 * padding below are built.
	 */
	private int padding;
	/**
	 * Read once at construction, so image rows keep this width until the adapter is created again.
	 */
	private int screenWidth = 0;

	/**
	 * The list goes to the superclass and is also kept here, so both refer to the same object. The
	 * layout resource 0 is never used because getView inflates every row itself.
	 */
	public ProductsDetailAdapter(ProductsDetailActivity activity, List<ProductsEntity> list) {
		super(activity, 0, list);
		this.padding = WYUtils.dip2px(5.0F);
		this.list = list;
		this.thisActivity = activity;
		this.layoutInflater = LayoutInflater.from(thisActivity);
		this.screenWidth = WYUtils.getScreenWidth();

	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		TeaViewHolder teaHolder = null;
		AmountHolder amountHolder = null;
		ItemHolder itemHolder = null;

		// Only the holder for this row's type is set; the other two stay null, and the binding
		// code below uses only the matching one.
		switch (getItemViewType(position)) {
		case TYPE_TEA:
			if (convertView == null) {
				teaHolder = new TeaViewHolder();
				// With a null parent, the layout's root size attributes are not applied to the
				// inflated row.
				rowView = layoutInflater.inflate(R.layout.item_product_detail_tea, null);
				teaHolder.layout1 = rowView.findViewById(R.id.layout1);
				rowView.setTag(teaHolder);
			} else {
				teaHolder = (TeaViewHolder) convertView.getTag();
			}

			break;

		case TYPE_AMOUNT:

			if (convertView == null) {
				amountHolder = new AmountHolder();
				rowView = layoutInflater.inflate(R.layout.item_product_detail_amount, null);
				amountHolder.layout1 = rowView.findViewById(R.id.layout1);
				rowView.setTag(amountHolder);
			} else {
				amountHolder = (AmountHolder) convertView.getTag();
			}

			break;

		case TYPE_IMAGES:

			if (convertView == null) {
				itemHolder = new ItemHolder();
				rowView = layoutInflater.inflate(R.layout.item_image, null);
				itemHolder.ItemImage = (ImageView) rowView.findViewById(R.id.ItemImage);
				rowView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			break;

		}

		if (this.list.size() < position) {
			return null;
		}

		// The entity at this position supplies all data for the row, whatever its type.
		final ProductsEntity product = this.list.get(position);
		int type = getItemViewType(position);

		if (type == TYPE_TEA) {

			// AQuery is scoped to layout1, so find looks up ids only inside this row.
			AQuery aq = new AQuery(teaHolder.layout1);
			aq.find(R.id.title).text(product.getTitle());
			aq.find(R.id.text).text(product.getMenuname() + "  " + product.getTypename2());

			aq.find(R.id.price1).text("￥" + WYUtils.numberFormat(product.getPrice()));

			// The struck-through list price shows only when it exceeds the selling price.
			// Otherwise it is cleared so a recycled row drops stale text.
			if (product.getPrice2() > product.getPrice()) {
				aq.find(R.id.price2).text(Html.fromHtml("￥<s>" + WYUtils.numberFormat(product.getPrice2()) + "</s>"));
			} else {
				aq.find(R.id.price2).text("");
			}

			// The listener is replaced on each bind and captures this bind's product, so a
			// recycled row shares the right item.
			aq.find(R.id.txtShare).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ShareEntity share = new ShareEntity();
					share.setTitle(product.getTitle());
					share.setDesc(product.getContents());
					share.setImgurl(product.getImgurl());
					share.setWeburl(product.getShareurl());
					share.setResid(R.drawable.ic_launcher);

					new ShareUtils(thisActivity, share).shareToOtherPlatform();

				}
			});

			LinearLayout LLayout = (LinearLayout) teaHolder.layout1.findViewById(R.id.LLayout);
			LinearLayout LLayout2 = (LinearLayout) teaHolder.layout1.findViewById(R.id.LLayout2);
			// Recycled rows keep their old label views, so both rows are emptied before refilling.
			LLayout.removeAllViews();
			LLayout2.removeAllViews();

			// 标签
			String labelFiles = product.getLabelfiles();
			String labelNames = product.getLabelName();

			// Names and icons are paired by index in two semicolon lists. Empty names are skipped,
			// but i still advances so later icons stay aligned.
			String files[] = labelFiles.split(";");
			// split drops trailing empty strings, for example "a;;b;" gives ["a", "", "b"].
			String names[] = labelNames.split(";");

			List<String> imgList = new ArrayList<String>();
			List<String> nameList = new ArrayList<String>();
			try {
				int i = 0;

				for (String name : names) {
					if (!TextUtils.isEmpty(name)) {
						nameList.add(name);
						// If there are fewer icon entries than names, the exception ends the loop
						// and only the labels gathered so far are shown.
						imgList.add(files[i]);
					}
					i++;
				}
			} catch (Exception e) {

			}

			try {
				int i = 0;
				for (String name : nameList) {
					ImageView image = new ImageView(thisActivity);

					try {
						// imgList and nameList grow together, so index i picks the icon paired
						// with the current name.
						new FileHelper().loadImage(thisActivity, image, imgList.get(i), R.drawable.icon_product_default);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Square icon three paddings wide, 15dp with the 5dp padding.
					image.setLayoutParams(new LinearLayout.LayoutParams(padding * 3, padding * 3));

					TextView text = new TextView(thisActivity);
					text.setTextSize(14);
					text.setTextColor(Color.parseColor("#333333"));
					text.setText(name);
					// The text has half a padding on the left, next to its icon, and two paddings
					// on the right before the next label.
					text.setPadding(padding / 2, padding, padding * 2, padding);

					// the first three labels go in the first row, the rest in the second
					if (i < 3) {
						LLayout.addView(image);
						LLayout.addView(text);
					} else {
						LLayout2.addView(image);
						LLayout2.addView(text);
					}
					i++;
				}
			} catch (Exception e) {

			}

			// The second label row is hidden unless there are at least four labels.
			int visibility = LLayout2.getChildCount() > 0 ? View.VISIBLE : View.GONE;
			// Because both rows are emptied first, this also hides a second row left over from a
			// recycled view.
			LLayout2.setVisibility(visibility);

		} else if (type == TYPE_AMOUNT) {

			AQuery aq = new AQuery(amountHolder.layout1);
			// The text is reset on every bind so a recycled row does not keep a previous cart
			// summary.
			aq.find(R.id.txtAmount).text("选择数量 备注");
			aq.find(R.id.txtAmount).tag("amount");
			// With no cart entry for this product the placeholder text stays.
			ProductsEntity productCart = new ProductService().getShopCart(product.getId());
			// The text is rebuilt from the cart entry's quantity, and the memo is appended only
			// when it is not empty.
			if (productCart != null) {
				String amountStr = "已选数量: " + productCart.getQuantity();
				if (!TextUtils.isEmpty(productCart.getMemo())) {
					amountStr += " ,备注: " + productCart.getMemo();
				}
				aq.find(R.id.txtAmount).text(amountStr);
			}
			aq.find(R.id.txtAmount).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opens the amount panel for this product; the true argument is passed as
					// given.
					thisActivity.showAmountPanel(product, true);

				}
			});

			aq.find(R.id.itemno).text(product.getItemno());
			aq.find(R.id.title).text(product.getTitle());
			aq.find(R.id.level).text(product.getLevel());
			aq.find(R.id.standard).text(product.getStandard());
			aq.find(R.id.bardcode).text(product.getBarcode());
			aq.find(R.id.contents).text(product.getContents());

			LinearLayout LLayout = (LinearLayout) amountHolder.layout1.findViewById(R.id.LLayout);
			// Cleared first so a recycled amount row does not keep old thumbnails.
			LLayout.removeAllViews();

			String labelFiles = product.getLabelfiles2();
			// Empty entries, such as a leading or doubled ";", are skipped by the check below.
			String files[] = labelFiles.split(";");
			for (String fileurl : files) {
				if (!TextUtils.isEmpty(fileurl)) {

					ImageView image = new ImageView(thisActivity);

					try {
						new FileHelper().loadImage(thisActivity, image, fileurl, R.drawable.icon_product_default);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Thumbnails are ten paddings square (50dp) with one padding between them.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(padding * 10, padding * 10);
					lp.rightMargin = padding;
					image.setLayoutParams(lp);
					LLayout.addView(image);
				}
			}

		} else if (type == TYPE_IMAGES) {
			// Image rows reload their picture on every bind from the entity's second image URL.
			new FileHelper().loadImage(thisActivity, itemHolder.ItemImage, product.getImgurl2(), 0);
			// Resizing is skipped when either dimension is zero, which also avoids dividing by
			// zero.
			if (product.getWidth() * product.getHeight() > 0) {
				// The view's current layout params are changed in place and assigned again so the
				// new size takes effect.
				ViewGroup.LayoutParams layoutParams = itemHolder.ItemImage.getLayoutParams();
				layoutParams.width = screenWidth;
				// Keeps the aspect ratio with integer math, e.g. width 800, height 600 on a 1080px
				// screen gives 1080 * 600 / 800 = 810.
				layoutParams.height = layoutParams.width * product.getHeight() / product.getWidth();
				itemHolder.ItemImage.setLayoutParams(layoutParams);
			}
		}

		return rowView;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps position 0 to TYPE_TEA, 1 to TYPE_AMOUNT and 2 onward to TYPE_IMAGES. The result
		// must stay below getViewTypeCount(), so a recycled convertView always carries the holder
		// class cast for its type.
		return position >= 2 ? TYPE_IMAGES : position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay above every value that getItemViewType returns.
		return TYPE_ITEM_COUNT;
	}

	/**
	 * Only layout1 is cached; all other views in the row are found through AQuery on each bind.
	 */
	class TeaViewHolder {
		public View layout1;
	}

	class AmountHolder {
		public View layout1;
	}

	/**
	 * The field name is used as written, matching the view id it is bound to.
	 */
	class ItemHolder {
		public ImageView ItemImage;
	}

}
