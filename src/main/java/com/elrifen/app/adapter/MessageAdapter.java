/*
 * Binds message entities to rows with a type name, two text lines, a date, an unread marker and an
 * icon, and handles taps on them. A tap marks the message read on the server through updateRead
 * and on the entity itself. It then refreshes the list and sets Constants.REFRESH_MESSAGE. Finally
 * it opens a detail screen chosen by message type and, for orders, by whether the session user is
 * a partner. System messages use a bundled icon; other types load their image URL through
 * FileHelper.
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

import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.activity.ManagerPartnerAuditActivity;
import com.elrifen.app.activity.OrdersPartnerDetailActivity;
import com.elrifen.app.activity.OrdersPartnerSubDetailActivity;
import com.elrifen.app.activity.OrdersSellerDetailActivity;
import com.elrifen.app.activity.OrdersSellerSubDetailActivity;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.service.MessageService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends ArrayAdapter<MessageEntity> {

	private List<MessageEntity> list;

	private Activity thisActivity;

	private LayoutInflater layoutInflater;

	public MessageAdapter(Activity context, List<MessageEntity> list) {
		super(context, 0, list);
		this.thisActivity = context;
		this.list = list;
		// Created once and reused for every new row.
		this.layoutInflater = LayoutInflater.from(this.thisActivity);
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Views are looked up only when inflating; recycled rows get their holder back from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_message, null);
			holder.ItemContainer = (View) convertView
					.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) convertView
					.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) convertView
					.findViewById(R.id.ItemText);
			holder.ItemText2 = (TextView) convertView
					.findViewById(R.id.ItemText2);
			holder.ItemDate = (TextView) convertView
					.findViewById(R.id.ItemDate);
			holder.ItemImage = (ImageView) convertView
					.findViewById(R.id.ItemImage);
			holder.ItemImage2 = (ImageView) convertView
					.findViewById(R.id.ItemImage2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (list.size() < position) {
			return null;
		}

		// Declared final so the click listener captures this row's entity, not whichever item the
		// view shows later.
		final MessageEntity item = list.get(position);
		holder.ItemTitle.setText(item.getTypename());
		holder.ItemText.setText(item.getTitle());
		holder.ItemText2.setText(item.getTitle2());
		// Formatted with a date-only pattern, so the time of day is not shown.
		holder.ItemDate.setText(DateTime.getTime(item.getCreatetime(), "yyyy-MM-dd"));
		holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entity is flipped to read before notifyDataSetChanged, so the rebind hides
				// the unread marker at once without waiting for the server.
				updateRead(item.getId());
				item.setIsread(1); // 更新为已读
				notifyDataSetChanged();
				Constants.REFRESH_MESSAGE = true;

				// Types other than the three matched here, such as TYPE_SYSTEM, are only marked
				// read and open nothing.
				if (MessageService.TYPE_ORDERS == item.getType()) {
					// 订单
					if (UserSessionInfo.getInstance().isPartner()) {
						Intent intent = new Intent(thisActivity, OrdersPartnerDetailActivity.class);
						intent.putExtra("ordersid", item.getParentid());
						thisActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(thisActivity, OrdersSellerDetailActivity.class);
						intent.putExtra("ordersid", item.getParentid());
						thisActivity.startActivity(intent);
					}
				} else if (MessageService.TYPE_SUBORDERS == item.getType()) {
					// Sub-orders follow the same partner or seller split, passing the parent id as
					// ordersid.
					if (UserSessionInfo.getInstance().isPartner()) {
						Intent intent = new Intent(thisActivity, OrdersPartnerSubDetailActivity.class);
						intent.putExtra("ordersid", item.getParentid());
						thisActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(thisActivity, OrdersSellerSubDetailActivity.class);
						intent.putExtra("ordersid", item.getParentid());
						thisActivity.startActivity(intent);
					}
				} else if (MessageService.TYPE_AUDIT == item.getType()) {
					Intent intent = new Intent(thisActivity, ManagerPartnerAuditActivity.class);
					// Audit messages pass the parent id under the key id instead of ordersid.
					intent.putExtra("id", item.getParentid());
					thisActivity.startActivity(intent);
				}
			}
		});

		// 显示是否已读
		if (item.getIsread() == 0) {
			// Both states are set because a recycled row may still show the previous message's
			// marker. INVISIBLE keeps the marker's space, so the row layout does not shift.
			holder.ItemImage2.setVisibility(View.VISIBLE);
		} else {
			holder.ItemImage2.setVisibility(View.INVISIBLE);
		}

		// 显示图片
		if (MessageService.TYPE_SYSTEM == item.getType()) {
			holder.ItemImage.setImageResource(R.drawable.icon_system);
		} else {
			// Non-system messages load their image URL, with icon_message_logo passed as the
			// resource argument.
			new FileHelper().loadImage(thisActivity, holder.ItemImage, item.getImgurl(), R.drawable.icon_message_logo);
		}
		return convertView;
	}

	// 更新为已读
	private void updateRead(String id) {
		// The callback is empty, so a failed request is neither retried nor reported, and the
		// entity stays marked read locally.
		Map<String, Object> params = new HashMap<>();
		params.put("msgid", id);
		new NetWorkService(thisActivity).ajax("https://app.teastore.example/App/UpdateMessageRead", params,
				new NetWorkService.Callback() {
					@Override
					public void callback(String url, String object, AjaxStatus status) {

					}
				});
	}

}
