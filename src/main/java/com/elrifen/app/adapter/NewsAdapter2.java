/*
 * Shows NewsEntity items as image-only rows, reusing rows through a ViewHolder stored in each row
 * view's tag. Each bind sizes the image from a precomputed width and the item's own aspect ratio.
 * A tap on the container opens WebviewActivity with the entity when its URL is non-empty.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class NewsAdapter2 extends ArrayAdapter<NewsEntity> {
	private BaseActivity thisActivity;
	private List<NewsEntity> list;
	private LayoutInflater layoutInflater;
	private int screenWidth = 0;

	public NewsAdapter2(BaseActivity thisActivity, List<NewsEntity> list) {
		super(thisActivity, 0, list);

		this.thisActivity = thisActivity;
		this.list = list;
		this.layoutInflater = LayoutInflater.from(thisActivity);
		// Target image width in pixels is the screen width less WYUtils.dip2px(20). It is computed
		// once per adapter, so a later change of screen width is not picked up.
		this.screenWidth = WYUtils.getScreenWidth()
				- WYUtils.dip2px(20);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = null;

		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.item_news2, null);
			holder.ItemContainer = (View) view.findViewById(R.id.ItemContainer);
			holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
			holder.ItemView = (View) view.findViewById(R.id.ItemView);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (list.size() < position) {
			return null;
		}

		final NewsEntity news = list.get(position);

		// The listener is replaced on each bind so that it captures this position's item rather
		// than the one a recycled row showed before.
		holder.ItemContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(news.getUrl()))
				{
					Intent intent = new Intent(thisActivity,
							WebviewActivity.class);
					intent.putExtra("entity", news);
					thisActivity.startActivity(intent);
				}
			}
		});
		new FileHelper().loadImage(thisActivity, holder.ItemImage,
				news.getImgurl(), R.drawable.icon_news_default);

		// Scale the image to full width, keeping its aspect ratio
		ViewGroup.LayoutParams layoutParams = holder.ItemImage.getLayoutParams();
		if ((news.getWidth() * news.getHeight()) > 0)
		{
			// The product is positive only when neither size is zero, so the division below never
			// divides by zero. Otherwise the image gets the layout's height back, not the one a
			// recycled row had from its previous item.
			layoutParams.width = this.screenWidth;
			// Multiplying before dividing keeps integer truncation to a single step: with
			// screenWidth 1020 and a 600 by 400 image, 1020 * 400 / 600 gives 680.
			layoutParams.height = this.screenWidth * news.getHeight() / news.getWidth();
			holder.ItemImage.setLayoutParams(layoutParams);
		} else {
			layoutParams.height = WYUtils.dip2px(180); // item_news2's height
			holder.ItemImage.setLayoutParams(layoutParams);
		}

		return view;
	}
}
