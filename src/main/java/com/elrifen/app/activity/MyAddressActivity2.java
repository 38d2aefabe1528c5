/*
 * Creates or edits one delivery address and can delete it. An "id" intent extra selects edit mode,
 * which prefills the form from MyAddressService's stored copy; without the extra, the form starts
 * empty and the delete control is hidden. The region picker fills the province, city and region
 * ids and names. The OK button validates the fields and posts them with action "update", and the
 * delete dialog posts action "delete"; both report success to the caller with RESULT_OK.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MyAddressEntity;
import com.elrifen.app.entitys.RegionEntity;
import com.elrifen.app.service.MyAddressService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.RegionService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.RegionDialog3;

import java.util.HashMap;
import java.util.Map;

public class MyAddressActivity2 extends BaseActivity {

	/**
	 * Empty for a new address. It is sent as "id" in the update request in both modes.
	 */
	private String Id = "";
	private RegionDialog3 regionDialog;
	/**
	 * The six location fields are set from the stored entity in edit mode and by the region
	 * picker, then sent as they are with the save request.
	 */
	private String provinceId = "";
	private String cityId = "";
	private String regionId = "";
	private String province = "";
	private String city = "";
	private String region = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaddress2);
		keyboardEnable();
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Id = getIntent().getStringExtra("id");

		// A missing extra and an empty extra both mean create mode.
		if (TextUtils.isEmpty(Id)) {
			Id = "";
			aQuery.find(R.id.txtTitle).text("新建收货地址");
			aQuery.find(R.id.txtNew).gone();
		} else {
			aQuery.find(R.id.txtTitle).text("编辑收货地址");
			// In edit mode txtNew serves as the delete control.
			aQuery.find(R.id.txtNew).visible();
			MyAddressEntity entity = new MyAddressService().getFromById(Id);
			if (entity != null) {
				aQuery.find(R.id.txtName).text(entity.getName());
				aQuery.find(R.id.txtPhone).text(entity.getMobile());
				aQuery.find(R.id.txtRegion)
						.text("所在地区：" + entity.getProvince() + "-" + entity.getCity() + "-" + entity.getRegion());
				aQuery.find(R.id.txtAddress).text(entity.getAddress());
				provinceId = entity.getProvinceid();
				cityId = entity.getCityid();
				regionId = entity.getRegionid();
				province = entity.getProvince();
				city = entity.getCity();
				region = entity.getRegion();

			} else {
				// An id with no stored entity leaves the form empty and disables saving.
				aQuery.find(R.id.buttonOK).clickable(false);
			}
		}

		aQuery.find(R.id.txtNew).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(Id)) {
					showDeleteDialog(Id);
				}
			}
		});

		aQuery.find(R.id.layoutRegion).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectRegion();
			}
		});

		aQuery.find(R.id.buttonOK).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = aQuery.find(R.id.txtName).getText().toString().trim();

				if (TextUtils.isEmpty(name)) {
					WYUtils.showToast(thisActivity, "请输入收货人");
					return;
				}

				String mobile = aQuery.find(R.id.txtPhone).getText().toString().trim();

				if (TextUtils.isEmpty(mobile)) {
					WYUtils.showToast(thisActivity, "请输入手机号码");
					return;
				}

				String address = aQuery.find(R.id.txtAddress).getText().toString().trim();

				if (TextUtils.isEmpty(address)) {
					WYUtils.showToast(thisActivity, "请输入详细地址");
					return;
				}

				// Only the region id is checked; the province and city values are sent as the
				// picker last resolved them.
				if (TextUtils.isEmpty(regionId)) {
					WYUtils.showToast(thisActivity, "请选择所在地区");
					return;
				}

				// Disabled until the callback runs, which blocks a second submission while the
				// first is in flight. It is re-enabled on every outcome.
				aQuery.find(R.id.buttonOK).clickable(false);
				showProgressDialog("正在处理...");
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("id", Id);
				param.put("provinceid", provinceId);
				param.put("province", province);
				param.put("cityid", cityId);
				param.put("city", city);
				param.put("regionid", regionId);
				param.put("region", region);
				param.put("name", name);
				param.put("mobile", mobile);
				param.put("address", address);
				// Every save sends isdefault 0; this screen has no control for the default flag.
				param.put("isdefault", 0);
				param.put("action", "update");

				NetWorkService service = new NetWorkService(thisActivity);
				service.ajax("https://app.shop.example/App/MyAddressInfo", param, new NetWorkService.Callback() {
					@Override
					public void callback(String url, String result, AjaxStatus status) {
						aQuery.find(R.id.buttonOK).clickable(true);
						hideProgressDialog();
						if (status.getCode() == 200) {
							try {
								UserSessionInfo.getInstance();

								if ("0".equals(JSONHelper.getString(JSON.parseObject(result), "code"))) {
									WYUtils.showToast(thisActivity, "上传成功");
									// Closes 2 seconds after the success toast. The caller then
									// receives RESULT_OK and reloads its list.
									AQUtility.postDelayed(new Runnable() {
										@Override
										public void run() {
											setResult(RESULT_OK);
											finish();
										}
									}, 2000L);

								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				});

			}
		});
	}

	/**
	 * Asks for confirmation before deleting. The parameter shadows the field but holds the same
	 * value, passed from the txtNew click.
	 */
	public void showDeleteDialog(final String Id) {

		new QMUIDialog.MessageDialogBuilder(thisActivity).setTitle("询问").setMessage("确认删除该地址？")
				.addAction("取消", new QMUIDialogAction.ActionListener() {
					@Override
					public void onClick(QMUIDialog dialog, int index) {
						dialog.dismiss();
					}
				}).addAction("确定", new QMUIDialogAction.ActionListener() {
					@Override
					public void onClick(QMUIDialog dialog, int index) {
						dialog.dismiss();
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("id", Id);
						param.put("action", "delete");
						showProgressDialog("正在处理...");
						NetWorkService service = new NetWorkService(thisActivity);
						service.ajax("https://app.shop.example/App/MyAddressInfo", param, new NetWorkService.Callback() {
							@Override
							public void callback(String url, String result, AjaxStatus status) {
								hideProgressDialog();
								boolean isError = true;
								if (status.getCode() == 200) {
									try {
										JSONObject obj = JSON.parseObject(result);
										// On success the screen closes straight away with
										// RESULT_OK.
										if ("0".equals(JSONHelper.getString(obj, "code"))) {
											isError = false;
											WYUtils.showToast(thisActivity, "删除成功");
											setResult(RESULT_OK);
											finish();
										} else {
											// A non-zero code shows the server's "text" message.
											// isError stays true, so the generic failure toast
											// follows it.
											WYUtils.showToast(thisActivity, JSONHelper.getString(obj, "text"));
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								// Also covers a non-200 status and unparseable JSON.
								if (isError == true) {
									WYUtils.showToast(thisActivity, "删除失败...");
								}
							}
						});
					}
				}).show();
	}

	// 地区选择
	private void selectRegion() {
		// The dialog is built once, with the region id held at the first tap, and reused on later
		// taps.
		if (regionDialog == null) {
			regionDialog = new RegionDialog3(thisActivity, regionId);
			regionDialog.setOnCallback(new RegionDialog3.onCallback() {

				@Override
				public void callback(String id, String name) {
					// The picked id is stored even if the local region lookup below finds nothing.
					regionId = id;

					// Walks up from the chosen region: its parent becomes the city and the city's
					// parent becomes the province. If any lookup returns null, the higher levels
					// keep their earlier values.
					RegionService regionService = new RegionService();
					RegionEntity regionEntity = regionService.getRegion(id);
					if (regionEntity != null) {
						region = regionEntity.getName();
						regionEntity = regionService.getRegion(regionEntity.getParentid());
						if (regionEntity != null) {
							city = regionEntity.getName();
							cityId = regionEntity.getId();
							regionEntity = regionService.getRegion(regionEntity.getParentid());
							if (regionEntity != null) {
								province = regionEntity.getName();
								provinceId = regionEntity.getId();
							}
						}
					}

					// Shows the name supplied by the dialog, not the names resolved above.
					aQuery.find(R.id.txtRegion).text("所在地区：" + name);
				}
			});
		}
		regionDialog.show();
	}

}
