/*
 * Shows HomeUrlEntity items as selectable tiles with a title and a square image, reusing rows
 * through a ViewHolder in each row view's tag. The checked state lives on each entity. A tap flips
 * that state, updates the tile's border and check mark at once, and calls the fragment's setCount.
 * Every later bind repaints the border and the mark from the entity, so the selection stays
 * correct when rows are recycled.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.fragment.NewsFragment3;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class NewsAdapter3 extends ArrayAdapter<HomeUrlEntity> {
	private BaseActivity thisActivity;
	private NewsFragment3 fragment;
	private List<HomeUrlEntity> list;
	private LayoutInflater layoutInflater;
	private int screenWidth = 0;

	public NewsAdapter3(NewsFragment3 fragment, List<HomeUrlEntity> list) {
		super(fragment.getActivity(), 0, list);

		this.fragment = fragment;
		this.thisActivity = (BaseActivity) fragment.getActivity();
		this.list = list;
		this.layoutInflater = LayoutInflater.from(thisActivity);
		// Tile image side in pixels is a quarter of the screen width, for example 1080 * 25 / 100
		// = 270.
		this.screenWidth = WYUtils.getScreenWidth() * 25 / 100;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = null;

		if (convertView == null) {
			holder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.item_news3, null);
			holder.ItemContainer = (View) view.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
			holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
			holder.ItemImage2 = (ImageView) view.findViewById(R.id.ItemImage2);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (list.size() < position) {
			return null;
		}

		final HomeUrlEntity news = list.get(position);
		holder.ItemTitle.setText(news.getTitle());

		holder.ItemContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle the checked state and its border and check mark
				if (news.isChecked())
				{
					news.setChecked(false);
					v.setBackgroundResource(R.drawable.selector_border_gray);
				}
				else
				{
					news.setChecked(true);
					v.setBackgroundResource(R.drawable.selector_border_red);
				}
				// The check mark is found through the tag that binding sets on ItemImage2. Because
				// findViewWithTag searches only v and its descendants, this relies on ItemImage2
				// sitting inside the container.
				v.findViewWithTag("image").setVisibility(news.isChecked() ? View.VISIBLE : View.GONE);
				fragment.setCount();
			}
		});
		// The border is repainted from the entity on every bind, since a recycled container still
		// carries the previous item's background.
		if (news.isChecked())
		{
			holder.ItemContainer.setBackgroundResource(R.drawable.selector_border_red);
		}
		else
		{
			holder.ItemContainer.setBackgroundResource(R.drawable.selector_border_gray);
		}
		new FileHelper().loadImage(thisActivity, holder.ItemImage,
				news.getImgurl2(), R.drawable.icon_news_default);
		
		ViewGroup.LayoutParams lParams = holder.ItemImage.getLayoutParams();
		lParams.width = this.screenWidth;
		// Width and height both take screenWidth, so the image is always square, whatever the
		// picture's own proportions.
		lParams.height = this.screenWidth;
		holder.ItemImage.setLayoutParams(lParams);
		
		holder.ItemImage2.setVisibility(news.isChecked() ? View.VISIBLE : View.GONE);
		holder.ItemImage2.setTag("image");

		return view;
	}
}
