/*
 * Shows one product from the local store, with an image pager, title, description and point price,
 * and lets a partner pick a quantity and add it to the shop cart. `onCreate` loads the product by
 * the `id` extra through `ProductService`; when no product is found, the header, text, share and
 * buy controls are left unset. The buy button opens `showAmountPanel`, which starts the quantity
 * from any existing cart entry. On confirm it writes to the cart through `addShopCart` and then
 * either shows a tip or opens `ShopCartActivity`, depending on `isShopCart`.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Transformation;
import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductDetailPagerService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.ShareEntity;
import com.elrifen.app.utils.ShareUtils;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

public class MallDetailActivity extends BaseActivity {
	private LinearLayout layoutHeader;
	private ScrollView scrollView;

	/**
	 * Product loaded from the local database; it stays null when the `id` extra is empty or no
	 * stored record matches.
	 */
	private ProductsEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_detail);

		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
		if (UserSessionInfo.getInstance().isPartner()) {
			aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
			aQuery.find(R.id.topBar).background(R.color.colorTopbar);
		} else if (UserSessionInfo.getInstance().isSeller()) {
			aQuery.find(R.id.status_bar).background(R.color.colorGreen);
			aQuery.find(R.id.topBar).background(R.color.colorGreen);
		} else if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		layoutHeader = (LinearLayout) findViewById(R.id.layoutHeader);

		String id = getIntent().getStringExtra("id");
		// An empty or missing id skips the lookup, which leaves `entity` null.
		if (!TextUtils.isEmpty(id)) {
			entity = new ProductService().getFromDBById(id);
		}

		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelection(0);
			}
		});

		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Everything that reads `entity` is wired only inside this block, so the share and buy
		// buttons do nothing when the product was not found.
		if (entity != null) {

			View layout = LayoutInflater.from(thisActivity).inflate(R.layout.item_product_title, null);
			RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.container);
			ViewPager viewPager = (ViewPager) layout.findViewById(R.id.pager10);
			CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.indicator10);

			// The pager area is as wide as the screen and 25dp shorter than that width, so it is
			// nearly square.
			relativeLayout.setLayoutParams(new AbsListView.LayoutParams(WYUtils.getScreenWidth(),
				WYUtils.getScreenWidth() - WYUtils.dip2px(25)));

			ProductDetailPagerService.getInstance().setViewPager(this, viewPager, indicator, entity.getImgurl3());

			// The header is cleared before the pager view is added, so it holds exactly one pager
			// view.
			layoutHeader.removeAllViews();
			layoutHeader.addView(layout);

			aQuery.find(R.id.title).text(entity.getTitle());
			aQuery.find(R.id.text).text(entity.getContents());
			aQuery.find(R.id.price1).text(Html.fromHtml("<small>所需积分</small>  " + WYUtils.numberFormat(entity.getPrice())));

			aQuery.find(R.id.txtShare).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareEntity shareEntity = new ShareEntity();
					shareEntity.setTitle(entity.getTitle());
					shareEntity.setDesc(entity.getContents());
					shareEntity.setImgurl(entity.getImgurl());
					shareEntity.setWeburl(entity.getShareurl());
					shareEntity.setResid(R.drawable.ic_launcher);

					new ShareUtils(thisActivity, shareEntity).shareToOtherPlatform();
				}
			});

			aQuery.find(R.id.buttonDeal).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passing false means that a successful add goes straight to the shop cart
					// screen, not to a tip.
					showAmountPanel(entity, false);
				}
			});
		}

	}

	public void setSelection(int position) {
		try {
			scrollView.fullScroll(position);
		} catch (Exception e) {
			// ignored
		}
	}

	public void showAmountPanel(final ProductsEntity entity, final boolean isShopCart) {
		// Users who are not partners get a tip dialog that closes itself after 2000 ms, and no
		// quantity panel is shown.
		if (!UserSessionInfo.getInstance().isPartner()) {
			final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
				.setContent(R.layout.dialog_tips)
				.create();
			tipDialog.show();
			AQUtility.postDelayed(new Runnable() {
				public void run() {
					tipDialog.dismiss();
				}
			}, 2000);

			return;
		}

		final QMUIBottomSheet dialog = new QMUIBottomSheet(thisActivity);

		// An existing cart entry for the same product copies its quantity and memo onto the passed
		// entity, so the panel starts from what is already in the cart.
		ProductsEntity model = new ProductService().getShopCart(entity.getId());
		if (model != null) {
			entity.setQuantity(model.getQuantity());
			entity.setMemo(model.getMemo());
		}

		// A quantity below 1, for example 0 when there is no cart entry, is raised to 1, so the
		// counter never starts at zero.
		if (entity.getQuantity() < 1) {
			entity.setQuantity(1);
		}

		Transformation transformation = new RoundedTransformationBuilder()
			.cornerRadiusDp(8)
			.oval(false)
			.build();

		View layout = LayoutInflater.from(thisActivity).inflate(R.layout.item_mall_detail_amount_panel, null);
		ImageView imageView = (ImageView) layout.findViewById(R.id.image);

		FileHelper fileHelper_header = new FileHelper();
		fileHelper_header.loadImage(thisActivity, imageView, entity.getImgurl(), R.drawable.icon_product_default,
			transformation);

		final AQuery aq = new AQuery(layout);
		aq.find(R.id.title).text(entity.getTitle());
		aq.find(R.id.price).text(WYUtils.numberFormat(entity.getPrice()) + "");
		aq.find(R.id.txtAmount).text(entity.getQuantity() + "");

		aq.find(R.id.imageJia).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter's text view is the only store of the chosen quantity; plus, minus
				// and confirm each parse it back from the text.
				int count = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				count++;

				aq.find(R.id.txtAmount).text(count + "");
			}
		});

		aq.find(R.id.imageJian).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
				count--;
				// Minus never goes below 1: from 1 it computes 0 and then clamps back to 1.
				if (count <= 1) {
					count = 1;
				}
				aq.find(R.id.txtAmount).text(count + "");
			}
		});

		aq.find(R.id.layoutOK).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());

				ProductService service = new ProductService();
				// The chosen count is saved with an empty memo string.
				boolean isSuc = service.addShopCart(entity.getId(), count, "");

				// In cart mode the sheet closes only on success, and a tip shows either way; on
				// failure the sheet stays open so the user can retry.
				if (isShopCart) {
					final QMUITipDialog tipDialog;

					if (isSuc) {
						tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
							.setContent(R.layout.dialog_shopcart_suc)
							.create();
						dialog.dismiss();
					} else {
						tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
							.setContent(R.layout.dialog_shopcart_fail)
							.create();
					}

					tipDialog.show();
					AQUtility.postDelayed(new Runnable() {
						public void run() {
							tipDialog.dismiss();
						}
					}, 2000);
				} else {

					// In direct-buy mode a success closes the sheet and opens the cart with `flag`
					// 1, and a failure only shows the failure tip.
					if (isSuc) {
						dialog.dismiss();
						Intent intent = new Intent(thisActivity, ShopCartActivity.class);
						intent.putExtra("flag", 1);
						startActivity(intent);
					} else {
						final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
							.setContent(R.layout.dialog_shopcart_fail)
							.create();
						tipDialog.show();
						AQUtility.postDelayed(new Runnable() {
							public void run() {
								tipDialog.dismiss();
							}
						}, 2000);
					}
				}

			}
		});

		dialog.addContentView(layout);
		dialog.show();

	}

}
