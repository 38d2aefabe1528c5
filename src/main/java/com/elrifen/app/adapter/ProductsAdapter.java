/*
 * Binds ProductsEntity items to product rows in a list, reusing row views through a holder kept in
 * each view's tag. getView fills in the title, the category text, the current price and a
 * struck-through second price, a star icon for the recommend level, label chips from a
 * semicolon-separated string, and a square image. Tapping a row opens ProductsDetailActivity with
 * the product id as the "id" extra.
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
import com.elrifen.app.view.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * 商品列表。
 */
@SuppressLint("InflateParams")
public class ProductsAdapter extends ArrayAdapter<ProductsEntity> {
	private List<ProductsEntity> list;
	private LayoutInflater layoutInflater;
	private Activity thisActivity;
	
	/**
	 * Read once in the constructor, so the image size does not follow later screen changes.
	 */
	private int screenWidth = 0;
	
	public ProductsAdapter(Activity activity, List<ProductsEntity> list) {
		super(activity, 0, list);
		this.thisActivity = activity;
		this.list = list;
		layoutInflater = LayoutInflater.from(activity);
		
		screenWidth = WYUtils.getScreenWidth();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_product, null);
			holder.ItemContainer = convertView.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
			holder.ItemText2 = (TextView) convertView.findViewById(R.id.ItemText2);
			holder.ItemText3 = (TextView) convertView.findViewById(R.id.ItemText3);
			holder.ItemImageR = (RoundedImageView) convertView.findViewById(R.id.ItemImage);
			holder.ItemImage2 = (ImageView) convertView.findViewById(R.id.ItemImage2);
			holder.LLayout = (LinearLayout) convertView.findViewById(R.id.LLayout);
			// The holder is stored as the tag so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Returns null only when position is greater than the list size.
		if (list.size() < position) return null;
		final ProductsEntity product = list.get(position);
		
		holder.ItemTitle.setText(product.getTitle());
		holder.ItemText.setText(product.getMenuname()+"  "+product.getTypename2());
		holder.ItemText2.setText("￥" + WYUtils.numberFormat(product.getPrice()));
		// The second price is shown struck through only when it is higher than the current price,
		// for example 120 against 99; otherwise the text is cleared, because a recycled row may
		// still hold an old value.
		if (product.getPrice2()>product.getPrice()) {
			holder.ItemText3.setText(Html.fromHtml("￥<s>"+ WYUtils.numberFormat(product.getPrice2())+"</s>"));
		} else {
			holder.ItemText3.setText("");
		}
		
		// Visibility is reset first because a recycled row may have been hidden by an earlier
		// product.
		holder.ItemImage2.setVisibility(View.VISIBLE);
		// Recommend levels 1 to 5 map to star icons. Any other value hides the icon with
		// INVISIBLE, which keeps its space in the layout.
		if (product.getRecommend() == 1) {
			holder.ItemImage2.setImageResource(R.drawable.icon_star1);
		} else if (product.getRecommend() == 2) {
			holder.ItemImage2.setImageResource(R.drawable.icon_star2);
		} else if (product.getRecommend() == 3) {
			holder.ItemImage2.setImageResource(R.drawable.icon_star3);
		} else if (product.getRecommend() == 4) {
			holder.ItemImage2.setImageResource(R.drawable.icon_star4);
		} else if (product.getRecommend() == 5) {
			holder.ItemImage2.setImageResource(R.drawable.icon_star5);
		} else {
			holder.ItemImage2.setVisibility(View.INVISIBLE);
		}
		
		createLabels(holder.LLayout, product.getLabelName());
		
		holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
				intent.putExtra("id", product.getId());
				thisActivity.startActivity(intent);
			}
		});
		
		new FileHelper().loadImage(thisActivity, holder.ItemImageR, product.getImgurl(), R.drawable.icon_product_default);
		ViewGroup.LayoutParams layoutParams = holder.ItemImageR.getLayoutParams();
		// The image is square at 40% of the screen width, for example 1080 px wide gives 432 by
		// 432.
		layoutParams.width = screenWidth * 40 / 100;
		layoutParams.height = layoutParams.width;
		holder.ItemImageR.setLayoutParams(layoutParams);
		
		return convertView;
	}
	
	private void createLabels(LinearLayout linearLayout, String labelNames) {
		// Labels from the row's previous product are removed before new ones are added.
		linearLayout.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int dip6 = WYUtils.dip2px(6);
		// Integer half of the 6 dp pixel value, for example 18 px gives 9, used for the top and
		// bottom margins.
		int dip3 = dip6/2;
		layoutParams.setMargins(0, dip3, dip6, dip3);
		
		// For example "new;;hot " splits into "new", "", and "hot ". The empty piece is skipped,
		// and "hot " is shown untrimmed.
		String[] labelarray = labelNames.split(";");
		for(String l : labelarray) {
			if (TextUtils.isEmpty(l.trim())) continue;
			TextView textView = (TextView) LayoutInflater.from(thisActivity).inflate(R.layout.item_label, null);
			textView.setText(l);
			// One LayoutParams instance is shared by every label in the row.
			textView.setLayoutParams(layoutParams);
			linearLayout.addView(textView);
		}
	}
}
