/*
 * Lists entries as rows with a title, a formatted creation time, a signed number and a rounded
 * image, reusing row views through the package-level ViewHolder. The entity's width value does two
 * jobs. It sets the sign that is shown, and it chooses which order detail screen opens on a tap.
 * The entity's desc is passed to that screen as the order id.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.activity.OrdersPartnerDetailActivity;
import com.elrifen.app.activity.OrdersPartnerSubDetailActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.List;

public class ScoreAdapter extends ArrayAdapter<NewsEntity> {

	private LayoutInflater layoutInflater;
	private Activity thisActivity;
	private List<NewsEntity> list;
	private int screenWidth = 0;
	private Transformation mTransformation;

	public ScoreAdapter(Activity thisActivity, List<NewsEntity> list) {
		super(thisActivity, 0, list);
		this.thisActivity = thisActivity;
		this.list = list;
		// Built once and reused for every row image; it gives corners of 8 dp and does not clip
		// the image to an oval.
		mTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();
		layoutInflater = LayoutInflater.from(thisActivity);
		screenWidth = WYUtils.getScreenWidth() / 4;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			itemView = layoutInflater.inflate(R.layout.item_score, null);
			holder.ItemContainer = (View) itemView.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) itemView.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) itemView.findViewById(R.id.ItemText);
			holder.ItemText2 = (TextView) itemView.findViewById(R.id.ItemText2);
			holder.ItemImage = (ImageView) itemView.findViewById(R.id.ItemImage);
			holder.ItemView = (View) itemView.findViewById(R.id.ItemView);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}
		if (this.list.size() < position)
			return null;
		else {
			final NewsEntity u = list.get(position);
			holder.ItemTitle.setText(u.getTitle());
			// The creation time is shown through DateTime.getTime with a pattern of year, month,
			// day, hour and minute.
			holder.ItemText.setText(DateTime.getTime(u.getCreatetime(), "yyyy-MM-dd HH:mm"));
			// Only positive values get an explicit plus sign: 5 shows as "+5", while -3 and 0 show
			// as "-3" and "0", since a negative number carries its own minus sign.
			if (u.getWidth() > 0) {
				holder.ItemText2.setText("+" + u.getWidth());
			} else {
				holder.ItemText2.setText("" + u.getWidth());
			}
			new FileHelper().loadImage(thisActivity, holder.ItemImage, u.getImgurl(), R.drawable.icon_mall_score,
					mTransformation);
			holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The same width test chooses the screen: a value above zero opens
					// OrdersPartnerSubDetailActivity, and zero or below opens
					// OrdersPartnerDetailActivity, both with desc under the "ordersid" extra.
					if (u.getWidth() > 0) {
						Intent intent = new Intent(thisActivity, OrdersPartnerSubDetailActivity.class);
						intent.putExtra("ordersid", u.getDesc());
						thisActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(thisActivity, OrdersPartnerDetailActivity.class);
						intent.putExtra("ordersid", u.getDesc());
						thisActivity.startActivity(intent);
					}

				}
			});
		}
		return itemView;
	}
}
