/*
 * Lists the files in the app-named folder on external storage, keeping those in the category
 * chosen by the status argument. The folder is scanned on a background thread, and each file
 * becomes a `NewsEntity` carrying its name, modified time, size label and path. The sorted results
 * go into a temporary list that `mHandler` copies into the list shown by the adapter.
 * Pull-to-refresh is disabled, so loading happens once each time the view is created.
 */
package com.elrifen.app.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.adapter.CacheAdapter;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.WYUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 已缓存
 */
public class CacheFragment extends Fragment {

	private BaseActivity thisActivity;
	private PullToRefreshListView listView;
	/**
	 * `currentData` is the adapter's list and `currentDataTemp` is filled by the worker thread;
	 * the handler copies one into the other so the adapter's list only changes on the handler's
	 * thread.
	 */
	private List<NewsEntity> currentData = new ArrayList<NewsEntity>();
	private List<NewsEntity> currentDataTemp = new ArrayList<NewsEntity>();
	private CacheAdapter adapter;
	
	/**
	 * Filled by `getFile` and cleared at the start of each load.
	 */
	private List<File> mFileList = new ArrayList<File>();
	/**
	 * "0" keeps every file, "1" images, "2" documents and "3" videos, per the `WYUtils` checks,
	 * and "4" keeps files matching none of those three.
	 */
	private String STATUS = "";
	private boolean isLoading = false;
	
	
	public static CacheFragment getInstance(String status) {
		CacheFragment sf = new CacheFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("status", status);
		sf.setArguments(bundle);
		return sf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		STATUS = getArguments().getString("status");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news1, container, false);
		thisActivity = (BaseActivity) getActivity();
		
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.getRefreshableView().setDividerHeight(0);
		// With pulling disabled, `onRefreshComplete` in the handler has no refresh to end, and the
		// list reloads only through `onCreateView`.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);	
		// A recreated view has no adapter yet: the handler builds one for it.
		adapter = null;
		loadData();
		return view;
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listView.onRefreshComplete();
			isLoading = false;
			switch (msg.what) {
				case 0:
					currentData.clear();
					currentData.addAll(currentDataTemp);
					if (adapter == null) {
						adapter = new CacheAdapter(thisActivity, currentData);
						listView.setAdapter(adapter);
					} else {
						if (currentData.size() == 0) {
							adapter.notifyDataSetInvalidated();
						} else {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case -1:
					WYUtils.showToast(thisActivity, "数据加载失败...");
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void loadData() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Directory listing and file stats run off the calling thread; results reach the UI only
		// through message 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mFileList.clear();
				currentDataTemp.clear();
				String filepath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/";
				// The local name hides the field, but `getFile` returns the field itself, so both
				// refer to the same list.
				List<File> mFileList = getFile(new File(filepath));
				for (File file : mFileList) {
					NewsEntity entity = new NewsEntity();
					entity.setTitle(file.getName());
					String filetime = DateTime.getTime(new Date(file.lastModified()), "yyyy年M月d日 HH:mm");
					// `sortindex` holds the raw modification time; the order from
					// `Collections.sort` depends on `NewsEntity`'s own comparison.
					entity.setSortindex(file.lastModified());
					long size = file.length();
					// Sizes of at least 921600 bytes are shown in MB with two decimals (921600
					// gives "0.88MB"); smaller ones in whole KB by integer division (1500 gives
					// "1KB").
					if (size >= 1024 * 900) {
						DecimalFormat df = new DecimalFormat("0.00");
						filetime = filetime + " " + df.format(size / (1024 * 1024.0)) + "MB";
					} else {
						filetime = filetime + " " + size / 1024 + "KB";
					}
					entity.setCreatetime(filetime);
					// The file's path is stored in the `imgurl` field for the adapter to use.
					entity.setImgurl(file.getPath());
					currentDataTemp.add(entity);
				}
				Collections.sort(currentDataTemp);
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		}).start();
	}
	
	
	/**
	 * Scans only the top level of the folder, files only, and adds matches to `mFileList`. If the
	 * folder is missing, `listFiles` yields null, the loop throws, the exception is swallowed and
	 * the list is returned as it stands.
	 */
	public List<File> getFile(File filepath) {
		try {
			File f[] = filepath.listFiles();
			for (File file : f) {
				if (file.isFile()) {
					if (STATUS.equals("0")) {//全部
						mFileList.add(file);
					} else if (STATUS.equals("1") && WYUtils.isImages(file.getName())) {//相片
						mFileList.add(file);
					} else if (STATUS.equals("2") && WYUtils.isFile(file.getName())) {//文件
						mFileList.add(file);
					} else if (STATUS.equals("3") && WYUtils.isVideo(file.getName())) {//视频
						mFileList.add(file);
					} else if (STATUS.equals("4") && !WYUtils.isImages(file.getName()) && !WYUtils.isFile(file.getName()) && !WYUtils.isVideo(file.getName())) {
						mFileList.add(file);
					}

				}
			}
		} catch (Exception e) {
		}
		return mFileList;
	}
	
	/**
	 * Same as elsewhere: scrolls the inner list and ignores any exception, including one raised
	 * before the view exists.
	 */
	public void setSelection(int top) {
		try {
			listView.getRefreshableView().setSelection(top);
		} catch (Exception e) {
		}
	}

}
