/*
 * Shows a list of menu entries in a dialog sized to its contents and reports the chosen entry to
 * an optional listener. The constructor shows the dialog, sets its layout and calls create. create
 * binds the adapter, measures every row to total the list height, and sets the window size from
 * that total and the screen size. Picking a row calls the listener if one is set, then always
 * dismisses the dialog.
 */
package com.elrifen.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrifen.app.R;
import com.elrifen.app.adapter.ContextMenuAdapter;
import com.elrifen.app.entitys.ContextMenuEntity;
import com.elrifen.app.utils.WYUtils;

import java.util.List;

public class MyContextMenu {

	private Activity context;

	private List<ContextMenuEntity> currentData;

	private ListView listView;

	private ContextMenuAdapter adapter;
	private AlertDialog alert;

	private int screenWidth = 0;
	
	private boolean isSingleLine = true;

	public MyContextMenu(Activity context, boolean isSingleLine, List<ContextMenuEntity> currentData){
		this.context = context;
		this.currentData = currentData;
		this.isSingleLine = isSingleLine;
		
		screenWidth = WYUtils.getScreenWidth();

		alert = new AlertDialog.Builder(context).create();
		alert.show();
		alert.setContentView(R.layout.dialog_contextmenu);

		create();
	}

	// 菜单项点击回调，点击后关闭dialog
	public interface onItemClickListener{
		public void onItemClick(ContextMenuEntity entity);
	}

	public onItemClickListener itemClickListener;

	public void setItemClickListener(onItemClickListener listener){
		this.itemClickListener = listener;
	}

	public void create() {
		alert.setCancelable(true);

		listView = (ListView) alert.findViewById(R.id.ListView01);
		// The click listener reads itemClickListener when a row is tapped, so setItemClickListener
		// may be called after construction.
		listView.setOnItemClickListener(new listViewOnItemClickListener());
		
		adapter = new ContextMenuAdapter(context, 0, currentData);
		
		listView.setAdapter(adapter);

		
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0; 
        int maxWidth = 0;
        
        // 逐个测量每个Item的高度和宽度
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built with no recycled view and measured unconstrained, so the sum is
            // the list's natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight(); 
            
            int width = listItem.getMeasuredWidth();
            if(width > maxWidth){
            	maxWidth = width;
            }
        }
        
        //getDividerHeight获取子项间分隔符占用的高度  
        //listView的最终高度=每个item的高度+间隔(即n-1条横线)  
        int listHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  

        // 如果超出屏幕高度，减去上下50的空隙
        int screenHeight = WYUtils.getScreenHeight();
        // The cap starts at the screen height minus 100. If the list plus 120 fits under it, the
        // height becomes the list plus 100. For example, a 1280 screen gives a cap of 1180: a 303
        // pixel list becomes 403, while a 1200 pixel list keeps 1180.
        screenHeight = screenHeight - 100; 
        
        if(listHeight+20+100 <= screenHeight){
        	screenHeight = listHeight+100;
        }
        
        /*** 设置窗口大小 ***/
		Window window = alert.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Narrow screens get 90 percent of the width and of that height; wider ones get 80 percent
		// of the width and the full computed height.
		if(screenWidth <= 480){
			params.width = screenWidth* 90 / 100; // 宽度为屏幕的90%
			params.height = screenHeight * 90 / 100;
		}else{
			// 如果屏幕太宽，设置为80%显示
			params.width = screenWidth* 80 / 100; 
			params.height = screenHeight;
		}
		
		
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	public void setCancelable(boolean cancelFlag){
		alert.setCancelable(cancelFlag);
	}

	public void dismiss(){
		alert.dismiss();
	}

	public void setSingleLine(boolean isSingleLine) {
		this.isSingleLine = isSingleLine;
	}

	// ==================================== ListView 事件 ======================================
	class listViewOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(itemClickListener != null){
				// The entity comes from the list's adapter at the tapped position, which is the
				// ContextMenuAdapter built over currentData.
				ContextMenuEntity listEntity = (ContextMenuEntity) parent.getAdapter().getItem(position);
				
				itemClickListener.onItemClick(listEntity);
			}
			
			// Dismissal happens whether or not a listener is set.
			alert.dismiss();
		}
	}
}
