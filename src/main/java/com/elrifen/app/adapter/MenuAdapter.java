/*
 * Renders menu rows from NewsEntity items and turns a tap into navigation. getView inflates or
 * reuses a row, shows the title and an optional icon, and stores the title as the container's tag.
 * The click listener reads that tag back, and onItemClick matches it against fixed title strings
 * to start an activity or show a dialog. Any title without a matching branch falls back to a
 * toast.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.activity.AboutActivity;
import com.elrifen.app.activity.AuditActivity;
import com.elrifen.app.activity.CacheActivity;
import com.elrifen.app.activity.FavActivity;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<NewsEntity> {

	/**
	 * Same list handed to the superclass; getView indexes it directly by position.
	 */
	private List<NewsEntity> list;

	private Activity thisActivity;

	/**
	 * Passes resource id 0 because getView inflates its own row layout.
	 */
	public MenuAdapter(Activity context, List<NewsEntity> list) {
		super(context, 0, list);
		this.thisActivity = context;
		this.list = list;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up only for a new row; a recycled row brings its ViewHolder back
		// from its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(thisActivity).inflate(
					R.layout.item_menu, null);// 布局
			viewHolder.ItemContainer = (View) convertView
					.findViewById(R.id.ItemContainer);
			viewHolder.ItemTitle = (TextView) convertView
					.findViewById(R.id.ItemTitle);
			viewHolder.ItemImage = (ImageView) convertView
					.findViewById(R.id.ItemImage);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final NewsEntity item = list.get(position);
		viewHolder.ItemTitle.setText(item.getTitle());
		// The title doubles as the click key, so renaming an item in the data changes which branch
		// onItemClick takes.
		viewHolder.ItemContainer.setTag(item.getTitle());
		// The url field carries an icon resource id as a decimal string (for example "123" becomes
		// 123), and a non-numeric value makes Integer.valueOf throw. An empty value hides the
		// image, so a recycled row does not keep an old icon.
		if (TextUtils.isEmpty(item.getUrl())) {
			viewHolder.ItemImage.setVisibility(View.GONE);
		} else {
			viewHolder.ItemImage.setImageResource(Integer.valueOf(item.getUrl()));
			viewHolder.ItemImage.setVisibility(View.VISIBLE);
		}

		viewHolder.ItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(v.getTag().toString());
			}
		});

		return convertView;
	}

	/**
	 * The first title that matches wins.
	 */
	private void onItemClick(String item) {
		if ("我的收藏".equals(item)) {
			thisActivity.startActivity(new Intent(thisActivity, FavActivity.class));
		} else if ("个人设置".equals(item)) {
			thisActivity.startActivity(new Intent(thisActivity, UserCenterActivity.class));
		} else if ("星伙伴申请".equals(item)){
			thisActivity.startActivity(new Intent(thisActivity, AuditActivity.class));
		} else if ("离线缓存".equals(item)){
			thisActivity.startActivity(new Intent(thisActivity, CacheActivity.class));
		} else if ("反馈投诉".equals(item)){
			new QMUIDialog.MessageDialogBuilder(thisActivity)
                    .setTitle("反馈投诉")
                    .setMessage("请通过拨打示例茶业全国客服专线400-123-4567进行反馈")
                    .addAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                        }
                    })
                    .addAction("立即拨打", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            dialog.dismiss();
                            // ACTION_DIAL only opens the dialer with the number filled in, so it
                            // never places the call itself.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4001234567"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            thisActivity.startActivity(intent);
                        }
                    }).show();
		} else if ("关于".equals(item)){
			thisActivity.startActivity(new Intent(thisActivity, AboutActivity.class));
		} else {
			WYUtils.showToast(thisActivity, item);
		}
	}

}
