/*
 * Shows the settings screen: a back button that closes it, a logout button behind a confirmation
 * dialog, and a one-row menu built in bindMenu and drawn by MenuAdapter inside a
 * LinearLayoutForListView. onCreate must set the layout and look up listView before calling
 * bindMenu, because bindMenu sets the adapter on that field.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.view.View;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.adapter.MenuAdapter;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {
	
	private LinearLayoutForListView listView;
	
	private MenuAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Sizes the status_bar view to the device status bar height so the content starts below
		// it.
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
		
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		aQuery.find(R.id.buttonExit).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QMUIDialog.MessageDialogBuilder builder=new QMUIDialog.MessageDialogBuilder(thisActivity)
						.setTitle("询问")
						.setMessage("确认退出登录？")
						.addAction("取消", new QMUIDialogAction.ActionListener() {
							@Override
							public void onClick(QMUIDialog dialog, int index) {
								dialog.dismiss();
							}
						})
						.addAction("确定", new QMUIDialogAction.ActionListener() {
							@Override
							public void onClick(QMUIDialog dialog, int index) {
								dialog.dismiss();
								// Only the confirm action reaches here; the dialog is dismissed
								// before this activity is handed to AppManager.startLoginActivity.
								AppManager.getInstance().startLoginActivity(thisActivity);
							}
						});
				builder.show();
				
			}
		});
		
		listView=(LinearLayoutForListView)findViewById(R.id.listView);
		
		bindMenu();
	}

	
	
	private void bindMenu() {
		List<NewsEntity> listData=new ArrayList<NewsEntity>();

		NewsEntity menu=new NewsEntity();
		menu.setTitle("个人信息");
		// The menu icon is passed as the drawable's resource id, in decimal string form, through
		// the url field.
		menu.setUrl(String.valueOf(R.drawable.icon_menu_setting));
		listData.add(menu);
		
		adapter=new MenuAdapter(thisActivity, listData);
		listView.setAdapter(adapter);
	}
}
