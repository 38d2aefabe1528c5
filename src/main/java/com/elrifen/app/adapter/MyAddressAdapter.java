/*
 * Shows saved addresses and handles the set-default, edit, delete and pick actions on each row.
 * getView binds the name, a space-joined area line and the mobile formatted by WYUtils, then wires
 * four click targets. Set-default and delete post to the address endpoint with an action
 * parameter. When the JSON reply carries code "0", they ask the owning MyAddressActivity to reload
 * through loadData. Edit starts MyAddressActivity2 for a result. In select mode, a row tap stores
 * the id under ADDRESSID and finishes the activity.
 */
package com.elrifen.app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.activity.MyAddressActivity;
import com.elrifen.app.activity.MyAddressActivity2;
import com.elrifen.app.entitys.MyAddressEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAddressAdapter extends ArrayAdapter<MyAddressEntity> {

	private List<MyAddressEntity> list;

	/**
	 * Typed as MyAddressActivity rather than Activity because the callbacks call its loadData and
	 * hideProgressDialog.
	 */
	private MyAddressActivity thisActivity;

	private LayoutInflater layoutInflater;
	
	/**
	 * When true, tapping a row picks that address and closes the screen; when false, row taps do
	 * nothing.
	 */
	private boolean selectAddress = false;

	public MyAddressAdapter(MyAddressActivity context, List<MyAddressEntity> list, boolean selectAddress) {
		super(context, 0, list);
		this.thisActivity = context;
		this.list = list;
		this.selectAddress = selectAddress;
		this.layoutInflater = LayoutInflater.from(this.thisActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Views are looked up only for new rows. ItemView1 must hold an ImageView as child 0 and a
		// TextView as child 1 for the casts below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_myaddres, null);
			holder.ItemContainer = (View) convertView.findViewById(R.id.ItemContainer);
			holder.ItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
			holder.ItemText2 = (TextView) convertView.findViewById(R.id.ItemText2);
			holder.ItemView1 = (LinearLayout) convertView.findViewById(R.id.ItemView1);
			holder.ItemView2 = (LinearLayout) convertView.findViewById(R.id.ItemView2);
			holder.ItemView3 = (LinearLayout) convertView.findViewById(R.id.ItemView3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (list.size() < position) {
			return null;
		}

		final MyAddressEntity item = list.get(position);
		holder.ItemTitle.setText(item.getName());
		// The parts are joined with single spaces, so A, B, C and D give "A B C D". A null part
		// appears as the text null under Java string concatenation.
		final String areaInfo = item.getProvince() + " " + item.getCity() + " " + item.getRegion() + " " + item.getAddress();
		holder.ItemText.setText(areaInfo);
		holder.ItemText2.setText(WYUtils.getMobile(item.getMobile()));

		// 是否是默认地址
		if (item.getIsdefault() == 1) {
			((ImageView)holder.ItemView1.getChildAt(0)).setImageResource(R.drawable.icon_checked2);
			((TextView)holder.ItemView1.getChildAt(1)).setText("默认地址");
			// The tag records the default state ("1" or "0"), so the click listener can decide
			// from the view alone whether to send a request.
			holder.ItemView1.setTag("1");
		} else {
			((ImageView)holder.ItemView1.getChildAt(0)).setImageResource(R.drawable.icon_unchecked2);
			((TextView)holder.ItemView1.getChildAt(1)).setText("设为默认地址");
			holder.ItemView1.setTag("0");
		}
		// 设为默认
		holder.ItemView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a non-default address sends a request; tapping the current default does
				// nothing.
				if ("0".equals(v.getTag().toString())) {
					setDefault(item.getId());
				}
			}
		});
		// 编辑
		holder.ItemView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(thisActivity, MyAddressActivity2.class);
				intent.putExtra("id", item.getId());
				// Request code 0; the result is delivered to MyAddressActivity's onActivityResult.
				thisActivity.startActivityForResult(intent, 0);
			}
		});
		// 删除
		holder.ItemView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(item.getId());
			}
		});
		// 选择地址
		holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectAddress) {
					// The chosen id is saved through WYUtils.setValue before finish, the only way
					// this tap passes the choice on.
					WYUtils.setValue("ADDRESSID", item.getId());
					thisActivity.finish();
				}
			}
		});
		return convertView;
	}

	// 设置默认地址
	private void setDefault(String id) {
		// Success needs both HTTP 200 and a JSON code of "0", after which loadData rebinds every
		// row's default marker. A 200 reply with another code shows the server's text and then,
		// because isError is still true, the generic failure toast as well. Any other status, or a
		// parse exception, shows only the failure toast.
		Map<String, Object> params = new HashMap<>();
		params.put("id", id);
		params.put("action", "setdefault");
		new NetWorkService(thisActivity).ajax("https://app.teastore.example/App/MyAddressInfo", params,
				new NetWorkService.Callback() {
					@Override
					public void callback(String url, String object, AjaxStatus status) {
						boolean isError = true;
						if (status.getCode() == 200) {
							try {
								JSONObject result = JSON.parseObject(object);
								if ("0".equals(JSONHelper.getString(result, "code"))) {
									isError = false;
									WYUtils.showToast(thisActivity, "设置成功");
									thisActivity.loadData();
								} else {
									WYUtils.showToast(thisActivity, JSONHelper.getString(result, "text"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (isError) {
							WYUtils.showToast(thisActivity, "设置失败...");
						}
					}
				});
	}

	public void showDeleteDialog(final String id) {
		// Nothing is sent until the confirm action is tapped; cancel only dismisses the dialog.
		new QMUIDialog.MessageDialogBuilder(thisActivity)
                .setTitle("询问")
                .setMessage("确认删除该地址？")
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
                        // 删除
            			Map<String, Object> params = new HashMap<>();
            			params.put("id", id);
            			params.put("action", "delete");
            			// Follows the same request and reply handling as setDefault, but with
            			// action delete. Every reply first hides the activity's progress dialog,
            			// and a successful one reloads the list so the deleted row disappears.
            			new NetWorkService(thisActivity).ajax("https://app.teastore.example/App/MyAddressInfo", params,
            					new NetWorkService.Callback() {
            						@Override
            						public void callback(String url, String object, AjaxStatus status) {
            							thisActivity.hideProgressDialog();
            							boolean isError = true;
            							if (status.getCode() == 200) {
            								try {
            									JSONObject result = JSON.parseObject(object);
            									if ("0".equals(JSONHelper.getString(result, "code"))) {
            										isError = false;
            										WYUtils.showToast(thisActivity, "删除成功");
            										thisActivity.loadData();
            									} else {
            										WYUtils.showToast(thisActivity, JSONHelper.getString(result, "text"));
            									}
            								} catch (Exception e) {
            									e.printStackTrace();
            								}
            							}
            							if (isError) {
            								WYUtils.showToast(thisActivity, "设置失败...");
            							}
            						}
            					});
                    }
                })
                .show();
	}

}
