/*
 * Shows one banner image and makes it clickable according to the banner's link. getInstance puts
 * the entity and a fallback image id into the arguments, and onCreate reads them back, so the
 * pager can recreate the page. onCreateView loads the image and wires a click that opens either a
 * product, after the server confirms it, or a web page.
 */
package com.elrifen.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFragment extends Fragment {
	private AQuery aQuery;
	private BaseActivity thisActivity;

	private String LINK = "";

	private HomeUrlEntity entity;
	private int defaultResId = 0;

	public static ImageFragment getInstance(HomeUrlEntity entity, int defaultResId) {
		ImageFragment itemFragment = new ImageFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("entity", entity);
		// The int is stored as a boxed Integer; getInt in onCreate reads it back and falls back to
		// icon_product_default only when the key is absent.
		bundle.putSerializable("defaultResId", defaultResId);
		itemFragment.setArguments(bundle);
		return itemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entity = (HomeUrlEntity) getArguments().getSerializable("entity");
		defaultResId = getArguments().getInt("defaultResId", R.drawable.icon_product_default);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.item_image, container, false);
		aQuery = new AQuery(layout);
		thisActivity = (BaseActivity) getActivity();

		// With no entity the page is the bare layout with no image and no click.
		if (entity != null) {
			String imgurl = entity.getImgurl();
			// The second image field holds the click target, not a picture.
			String linkUrl = entity.getImgurl2();

			ImageView ItemImage = (ImageView) layout
					.findViewById(R.id.ItemImage);

			FileHelper fileHelper = new FileHelper();
			fileHelper.loadImage(thisActivity, ItemImage, imgurl, defaultResId);
			
			if(!TextUtils.isEmpty(linkUrl)){
				// A link such as "productsid:42" yields id "42"; the click is attached only after
				// the server returns that product.
				if(linkUrl.startsWith("productsid:")){
					String id = linkUrl.substring("productsid:".length());
					loadProduct(id, ItemImage);
				}else if(URLUtil.isNetworkUrl(linkUrl)){
					LINK = linkUrl;
					ItemImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(thisActivity,
									WebviewActivity.class);
							intent.putExtra("url", LINK);
							startActivity(intent);
						}
					});
				}
			}
		}
		return layout;
	}

	/**
	 * Requests the product by id; a non-empty result makes the image open the detail screen with
	 * the same id string, and any failure leaves it without a click.
	 */
	private void loadProduct(final String id, final ImageView linkView) {
		Map<String, Object> paras = new HashMap<String, Object>();
		paras.put("id", id);

		NetWorkService service = new NetWorkService(thisActivity);
		service.ajax("https://app.teashop.example/App/ProductsList", paras,
				new NetWorkService.Callback() {

					@Override
					public void callback(String url, String json,
							AjaxStatus status) {
						int ajaxCode = status.getCode();

						if (ajaxCode == 200) {
							try {
								JSONObject obj = JSON.parseObject(json);
								String code = JSONHelper.getString(obj,
										"code");
								if ("0".equals(code)) {
									List<ProductsEntity> list = new ProductService()
											.getList(obj);
									if(list.size() > 0){
										linkView.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(thisActivity,
														ProductsDetailActivity.class);
												intent.putExtra("id", id);
												startActivity(intent);
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				});
	}
}
