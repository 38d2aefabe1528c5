/*
 * Launch screen. It clears the stored "PRODUCTS_ID", reads the launch link, and stores the id when
 * the link's starttype is "products". It then starts the update check in DownloadApp. Pressing
 * back on this screen exits the whole app through AppManager.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elrifen.app.R;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.service.DownloadApp;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;

/**
 * 启动页面，版本升级等初始化管理
 *
 */
public class LoadingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		// Cleared first so an id saved by an earlier launch does not carry over when this link has
		// none.
		WYUtils.setValue("PRODUCTS_ID", "");
		String link = getIntent().getDataString();
		if(!TextUtils.isEmpty(link) && link.contains("://")){
			link = link.substring(link.indexOf("://")+3);
			HashMap<String,String> map = WYUtils.getHashMapFromUrl(link);
			String startType = map.get("starttype");
			if(!TextUtils.isEmpty(startType) && startType.equals("products")){
				String id = map.get("id");
				if(!TextUtils.isEmpty(id)){
					WYUtils.setValue("PRODUCTS_ID",id);
				}
			}
		}
		//升级检测
		new DownloadApp(thisActivity,true).downLoad();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down event of back is consumed; every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AppManager.getInstance().exitApp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
