/*
 * Binds a list of NewsEntity items to list rows that show a title, a description and an image,
 * reusing inflated rows through a ViewHolder kept in each row view's tag. Tapping a row's
 * container opens WebviewActivity with the whole entity as the "entity" extra, but only when the
 * item's URL is non-empty.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsEntity> {
	private Activity thisActivity;
	private List<NewsEntity> list;
	private LayoutInflater layoutInflater;
	private int screenWidth = 0;

	public NewsAdapter(Activity thisActivity,
			List<NewsEntity> list) {
		super(thisActivity, 0, list);

		this.thisActivity = thisActivity;
		this.list = list;
		this.layoutInflater = LayoutInflater.from(thisActivity);
		this.screenWidth = WYUtils.getScreenWidth() / 4;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = null;

		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// child views are looked up once and stored as the tag; recycled rows reuse that holder
		// and skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.item_news, null);
			holder.ItemContainer = (View) view.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) view.findViewById(R.id.ItemText);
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
		holder.ItemTitle.setText(news.getTitle());
		holder.ItemText.setText(news.getDesc());

		// A new listener is set on every bind so that it captures the current item; otherwise a
		// recycled row would open the previous item's page.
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
		// A new FileHelper loads the item's image URL into the row's ImageView, and
		// icon_product_default_270 is passed along with the URL.
		new FileHelper().loadImage(thisActivity, holder.ItemImage,
				news.getImgurl(),
				R.drawable.icon_product_default_270);

		return view;
	}
}
