/*
 * Shows one product's detail screen. The product is read from the local store using the "id"
 * intent extra. When it is found, a header with an image pager is added to the list, and the
 * adapter receives the product twice followed by one row per detail image. Bottom buttons toggle
 * the favourite state through ProductService.addFav. For partner users they open a bottom-sheet
 * amount panel that writes quantity and memo to the shop cart, and non-partners get a two-second
 * tip dialog instead. After a cart write, setAmount refreshes the list view tagged "amount". The
 * entity field is set once in onCreate and read by every click handler.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Transformation;
import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ProductsDetailAdapter;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductDetailPagerService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.MyCalculator;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProductsDetailActivity extends BaseActivity {
    private ListView listView;
    private ProductsDetailAdapter adapter;

    /**
     * Rows handed to ProductsDetailAdapter: the product twice, then one entry per non-blank detail
     * image URL carrying that image's width and height.
     */
    private List<ProductsEntity> currentData = new ArrayList<>();
    /**
     * Stays null when the "id" extra is empty or the lookup returns nothing. Then no header,
     * adapter or favourite handler is set up, and the cart and order buttons do nothing for
     * partners.
     */
    private ProductsEntity entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productsdetail);
        // AQuery's height(int, boolean) with false takes the value in pixels, so the placeholder
        // matches the system status bar height exactly.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        // Seller is tested first, so a user who is both seller and manager gets green. Other roles
        // keep the layout's colours.
        if (UserSessionInfo.getInstance().isSeller()) {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        } else if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        listView = (ListView) findViewById(R.id.listView);

        String id = getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            entity = new ProductService().getFromDBById(id);
        }

        // Tapping the title jumps back to position 0, which is the header whenever a product was
        // found.
        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelection(0);
            }
        });

        aQuery.find(R.id.buttonCart).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only partners reach the cart. Anyone else sees a tip dialog that is dismissed
                // after 2000 ms, and the same gate is repeated on the cart, order and amount-panel
                // paths.
                if (!UserSessionInfo.getInstance().isPartner()) {
                    final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                            .setContent(R.layout.dialog_tips)
                            .create();
                    tipDialog.show();
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 2000);
                } else {
                    Intent intent = new Intent(thisActivity, ShopCartActivity.class);
                    intent.putExtra("flag", 0);
                    startActivity(intent);
                }
            }
        });

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Emptied before filling, so currentData holds only this product's rows.
        currentData.clear();
        if (entity != null) {
            View headview = LayoutInflater.from(thisActivity).inflate(R.layout.item_product_title, null);
            RelativeLayout container = (RelativeLayout) headview.findViewById(R.id.container);
            ViewPager pager = (ViewPager) headview.findViewById(R.id.pager10);
            CirclePageIndicator indicator = (CirclePageIndicator) headview.findViewById(R.id.indicator10);
            // The header is full screen width and 25 dp shorter than that. For example, with
            // dip2px(25) giving 75 px, a 1080 px wide screen gets a 1080 x 1005 header.
            container.setLayoutParams(new AbsListView.LayoutParams(WYUtils.getScreenWidth(), WYUtils.getScreenWidth() - WYUtils.dip2px(25)));
            ProductDetailPagerService.getInstance().setViewPager(this, pager, indicator, entity.getImgurl3());
            // The header is added before setAdapter further down, which older ListView versions
            // require. It also shifts every adapter row down by one list position.
            listView.addHeaderView(headview);
            // The same product is added twice, so it sits at adapter positions 0 and 1, and image
            // rows start at position 2.
            currentData.add(entity);
            currentData.add(entity);

            // imgurl2 and imgurl2wh are parallel semicolon-separated lists whose entries are
            // paired by position.
            String[] imgurls = entity.getImgurl2().split(";");
            String[] imgurls_wh = entity.getImgurl2wh().split(";");
            // index advances for every split element, blank ones included, so a skipped URL still
            // uses up its size entry. For example, "a.jpg;;b.jpg" with "100*200;;300*400" gives
            // b.jpg the size 300 x 400.
            int index = 0;
            for (String imgurl : imgurls) {
                if (!TextUtils.isEmpty(imgurl.trim())) {
                    int width = 0, height = 0;
                    // Sizes are written as "W*H", and the star is escaped because split takes a
                    // regex. A missing or malformed entry throws and keeps what was parsed so far:
                    // "640*abc" yields width 640 and height 0.
                    try {
                        String wh = imgurls_wh[index];
                        String[] wharr = wh.split("\\*");
                        width = Integer.valueOf(wharr[0]);
                        height = Integer.valueOf(wharr[1]);
                    } catch (Exception e) {
                    }

                    ProductsEntity entity1 = new ProductsEntity();
                    entity1.setImgurl2(imgurl.trim());
                    entity1.setWidth(width);
                    entity1.setHeight(height);
                    currentData.add(entity1);
                }
                index++;
            }

            adapter = new ProductsDetailAdapter(this, currentData);
            listView.setAdapter(adapter);

            // The favourite state lives in the icon's tag ("0" or "1"), seeded from favcount. The
            // click handler below reads and flips the tag, not favcount.
            aQuery.find(R.id.imgFav).tag(entity.getFavcount() == 0 ? "0" : "1");
            aQuery.find(R.id.imgFav).image(entity.getFavcount() == 0 ? R.drawable.icon_collect01 : R.drawable.icon_collect11);
            aQuery.find(R.id.txtFav).textColorId(entity.getFavcount() == 0 ? R.color.colorSubText : R.color.colorTopbar);

            aQuery.find(R.id.layoutFav).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When addToFav is true the product is not yet a favourite, so this click adds
                    // it; otherwise it removes it.
                    final boolean addToFav = "0".equals(aQuery.find(R.id.imgFav).getTag().toString());

                    // The icon, tag and text colour flip before the service call, and flip back
                    // when addFav returns false. The tip dialog below appears only when it returns
                    // true.
                    if (addToFav) {
                        aQuery.find(R.id.imgFav).image(R.drawable.icon_collect11);
                    } else {
                        aQuery.find(R.id.imgFav).image(R.drawable.icon_collect01);
                    }
                    aQuery.find(R.id.imgFav).tag(addToFav ? "1" : "0");
                    aQuery.find(R.id.txtFav).textColorId(addToFav ? R.color.colorTopbar : R.color.colorSubText);

                    ProductService service = new ProductService(thisActivity);
                    // addFav runs synchronously on the click. Its result chooses between showing
                    // the tip dialog and rolling back the optimistic UI change.
                    if (service.addFav(entity.getId(), addToFav)) {
                        final QMUITipDialog tipDialog;
                        if (addToFav) {
                            tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                                    .setContent(R.layout.dialog_fav_suc)
                                    .create();
                        } else {
                            tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                                    .setContent(R.layout.dialog_fav_fail)
                                    .create();
                        }
                        tipDialog.show();
                        AQUtility.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tipDialog.dismiss();
                            }
                        }, 2000);
                    } else {
                        // Rollback restores the icon, tag and text colour to their state before
                        // the click.
                        aQuery.find(R.id.imgFav).image(addToFav ? R.drawable.icon_collect01 : R.drawable.icon_collect11);
                        aQuery.find(R.id.imgFav).tag(addToFav ? "0" : "1");
                        aQuery.find(R.id.txtFav).textColorId(addToFav ? R.color.colorSubText : R.color.colorTopbar);
                    }

                    // The "FavActivity" flag is set to "1" after every click, whether or not
                    // addFav succeeded.
                    WYUtils.setValue("FavActivity", "1");
                }
            });
        }

        // The cart button opens the amount panel with addCart true, and the order button opens it
        // with false.
        aQuery.find(R.id.layoutCart).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSessionInfo.getInstance().isPartner()) {
                    final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                            .setContent(R.layout.dialog_tips)
                            .create();
                    tipDialog.show();
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 2000);
                } else if (entity != null) {
                    showAmountPanel(entity, true);
                }
            }
        });

        aQuery.find(R.id.layoutOrder).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSessionInfo.getInstance().isPartner()) {
                    final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                            .setContent(R.layout.dialog_tips)
                            .create();
                    tipDialog.show();
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 2000);
                } else if (entity != null) {
                    showAmountPanel(entity, false);
                }
            }
        });
    }

    /**
     * findViewWithTag only searches rows currently attached to the list. Nothing changes if the
     * "amount" row is scrolled away or the cart has no entry for proId. The text is the stored
     * quantity, plus the memo when it is non-empty.
     */
    public void setAmount(String proId) {
        final TextView textView = (TextView) listView.findViewWithTag("amount");
        if (textView != null) {
            final ProductsEntity cart = new ProductService().getShopCart(proId);
            if (cart != null) {
                String text = "已选数量: " + cart.getQuantity();
                if (!TextUtils.isEmpty(cart.getMemo())) {
                    text = text + " ,备注: " + cart.getMemo();
                }
                textView.setText(text);
            }
        }
    }

    /**
     * Any exception from setSelection is swallowed, so a bad position simply leaves the list where
     * it is.
     */
    public void setSelection(int position) {
        try {
            listView.setSelection(position);
        } catch (Exception e) {
        }
    }

    /**
     * Repeats the partner gate, so a non-partner caller gets only the tip dialog. The product
     * passed in is mutated, and from the click handlers that is the activity's shared entity.
     */
    public void showAmountPanel(final ProductsEntity product, final boolean addCart) {

        if (!UserSessionInfo.getInstance().isPartner()) {
            final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                    .setContent(R.layout.dialog_tips)
                    .create();
            tipDialog.show();
            AQUtility.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tipDialog.dismiss();
                }
            }, 2000);
            return;
        }

        final QMUIBottomSheet dialog = new QMUIBottomSheet(thisActivity);

        // Stored cart quantity and memo overwrite the product's own. With no cart entry, the
        // product keeps whatever it had, and a quantity of 0 is then raised to 1.
        ProductsEntity cart = new ProductService().getShopCart(product.getId());
        if (cart != null) {
            product.setQuantity(cart.getQuantity());
            product.setMemo(cart.getMemo());
        }

        if (product.getQuantity() < 1) {
            product.setQuantity(1);
        }

        // Thumbnail corners are rounded by 8 dp and the image is not made oval.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();
        View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_product_detail_amount_panel, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        FileHelper helper = new FileHelper();
        helper.loadImage(thisActivity, imageView, product.getImgurl(), R.drawable.icon_product_default, transformation);

        final AQuery aq = new AQuery(view);
        aq.find(R.id.title).text(product.getTitle());
        aq.find(R.id.price).text("￥" + WYUtils.numberFormat(product.getPrice()));
        // The "x n" label shows the quantity at opening and is not updated by the plus, minus or
        // calculator controls. Only txtAmount changes.
        aq.find(R.id.amount).text("x " + product.getQuantity());
        aq.find(R.id.txtAmount).text("" + product.getQuantity());
        aq.find(R.id.txtMemo).text(product.getMemo());

        aq.find(R.id.imageJia).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter's text is the source of truth. Plus has no upper bound.
                int amount = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
                amount = amount + 1;
                aq.find(R.id.txtAmount).text("" + amount);
            }
        });

        aq.find(R.id.imageJian).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int amount = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
                amount = amount - 1;
                // Minus is floored at 1, so pressing it at 1 computes 0 and resets to 1.
                if (amount <= 1) {
                    amount = 1;
                }
                aq.find(R.id.txtAmount).text("" + amount);
            }
        });

        aq.find(R.id.layoutOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm button sends the counter value and the trimmed memo to addShopCart.
                int amount = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());
                ProductService service = new ProductService();
                String memo = aq.find(R.id.txtMemo).getEditText().getText().toString().trim();
                boolean result = service.addShopCart(product.getId(), amount, memo);
                // In cart mode, success closes the sheet and failure leaves it open. Either way,
                // after 2000 ms setAmount refreshes the list's amount row and the tip is
                // dismissed.
                if (addCart) {
                    final QMUITipDialog tipDialog;
                    if (result) {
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
                        @Override
                        public void run() {
                            setAmount(product.getId());
                            tipDialog.dismiss();
                        }
                    }, 2000);
                } else {
                    // In order mode, success closes the sheet and opens ShopCartActivity directly
                    // with no tip. Failure shows the fail tip and refreshes the amount row.
                    if (result) {
                        dialog.dismiss();
                        Intent intent = new Intent(thisActivity, ShopCartActivity.class);
                        intent.putExtra("flag", 0);
                        startActivity(intent);
                    } else {
                        final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                                .setContent(R.layout.dialog_shopcart_fail)
                                .create();
                        tipDialog.show();
                        AQUtility.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setAmount(product.getId());
                                tipDialog.dismiss();
                            }
                        }, 2000);
                    }
                }
            }
        });

        aq.find(R.id.txtAmount).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current counter value becomes the calculator's starting number.
                int amount = Integer.valueOf(aq.find(R.id.txtAmount).getText().toString());

                MyCalculator calculator = new MyCalculator(thisActivity, new MyCalculator.Callback() {
                    @Override
                    public void callback(float num) {
                        // The calculator's float is cut to an int, so 2.9 becomes 2, and kept at 1 at
                        // least, as the minus button keeps it.
                        aq.find(R.id.txtAmount).text("" + Math.max(1, Float.valueOf(num).intValue()));
                    }
                });
                calculator.setTitle("请选择数量");
                calculator.setNum("" + amount);
            }
        });

        // The sheet is shown only after every listener on the inflated view is wired.
        dialog.addContentView(view);
        dialog.show();
    }

}
