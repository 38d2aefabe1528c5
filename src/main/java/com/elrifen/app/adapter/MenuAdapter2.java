/*
 * Renders a second menu of titled rows, each followed by a divider view, and dispatches taps by
 * title. As in the first menu adapter, getView stores each row's title as the container's tag.
 * onItemClick matches that tag against fixed strings to open screens, open web pages in
 * WebviewActivity, or call DownloadApp.downLoad. Titles with no branch become a toast.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.activity.ManagerPartnerAuditActivity;
import com.elrifen.app.activity.MyAddressActivity;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.DownloadApp;
import com.elrifen.app.utils.WYUtils;

import java.util.List;
import java.util.Random;

public class MenuAdapter2 extends ArrayAdapter<NewsEntity> {

	private List<NewsEntity> list;

	private Activity thisActivity;

	/**
	 * Resource 0 is unused because rows are inflated from item_menu2 in getView.
	 */
	public MenuAdapter2(Activity context, List<NewsEntity> list) {
		super(context, 0, list);
		this.thisActivity = context;
		this.list = list;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate only for new rows; recycled rows reuse the ViewHolder kept in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(thisActivity).inflate(
					R.layout.item_menu2, null);// 布局
			viewHolder.ItemContainer = (View) convertView
					.findViewById(R.id.ItemContainer);
			viewHolder.ItemTitle = (TextView) convertView
					.findViewById(R.id.ItemTitle);
			viewHolder.ItemView = (View) convertView
					.findViewById(R.id.ItemView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final NewsEntity item = list.get(position);
		viewHolder.ItemTitle.setText(item.getTitle());
		// The title is the key that the click listener passes to onItemClick.
		viewHolder.ItemContainer.setTag(item.getTitle());

		viewHolder.ItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(v.getTag().toString());
			}
		});
		// Only the last row hides ItemView; with 4 items, position 3 gets GONE. Both branches are
		// needed because a recycled row may come from a non-last position.
		if (position == list.size() - 1) {
			viewHolder.ItemView.setVisibility(View.GONE);
		} else {
			viewHolder.ItemView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private void onItemClick(String item) {
		if ("星伙伴资料".equals(item)) {
			thisActivity.startActivity(new Intent(thisActivity, ManagerPartnerAuditActivity.class));
		} else if ("我的地址".equals(item)) {
			thisActivity.startActivity(new Intent(thisActivity, MyAddressActivity.class));
		} else if ("使用协议".equals(item)){
			Intent intent = new Intent(thisActivity, WebviewActivity.class);
			// A new random double is appended as the query, so the requested URL differs every
			// time the page is opened.
			intent.putExtra("url", "https://app.teastore.example/App/Agreement?" + new Random().nextDouble());
			intent.putExtra("shareButton", 0);
			intent.putExtra("title", "使用协议");
		    thisActivity.startActivity(intent);
		} else if ("用户声明".equals(item)){
			Intent intent = new Intent(thisActivity, WebviewActivity.class);
			intent.putExtra("url", "https://app.teastore.example/App/Statement?" + new Random().nextDouble());
			intent.putExtra("shareButton", 0);
			intent.putExtra("title", "用户声明");
		    thisActivity.startActivity(intent);
		} else if ("版本更新".equals(item)){
			new DownloadApp(thisActivity, false).downLoad();
		} else {
			WYUtils.showToast(thisActivity, item);
		}
	}

}
