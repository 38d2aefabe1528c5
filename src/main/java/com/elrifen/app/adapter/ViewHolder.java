/*
 * Holds looked-up row views for the adapters in this package that have no holder of their own.
 * Each adapter fills only the fields its row layout has and leaves the rest null.
 */
package com.elrifen.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrifen.app.view.roundedimageview.RoundedImageView;

public class ViewHolder {
	public View TopView;
	public View BottomView;
	public View ItemView;// 点击区
	public View ItemContainer;
	public View ItemContainer2;
	// Item主体
	public LinearLayout LLayout;
	public TextView ItemTitle;
	public TextView ItemText;
	public TextView ItemText2;
	public TextView ItemText3;
	public TextView ItemText4;
	public TextView ItemDel;
	public TextView ItemDate;
	public ImageView ItemImage;
	public ImageView ItemImage2;
	public RoundedImageView ItemImageR;
	public LinearLayout ItemView1;
	public LinearLayout ItemView2;
	public LinearLayout ItemView3;
}
