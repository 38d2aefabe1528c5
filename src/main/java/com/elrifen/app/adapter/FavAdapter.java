/*
 * Shows favourite products as rows with a title, category names, a price, an optional
 * struck-through second price and a rounded thumbnail. Tapping the top area opens
 * ProductsDetailActivity with the product id. Tapping delete asks for confirmation, then calls
 * ProductService.addFav with false; only if that returns true does it ask FavActivity.removeItem
 * to drop the product and show a tip dialog for two seconds. The rounded-corner transformation is
 * built once in the constructor and shared by every image load.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.activity.FavActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.List;

public class FavAdapter extends ArrayAdapter<ProductsEntity> {

    private FavActivity thisActivity;
    private LayoutInflater layoutInflater;
    private List<ProductsEntity> list;
    /**
     * Built once with 8dp corners and oval turned off, and handed to every image load so all
     * thumbnails share one instance.
     */
    private Transformation mTransformation;

    public FavAdapter(FavActivity activity, List<ProductsEntity> list) {
        super(activity, 0, list);
        thisActivity = activity;
        this.list = list;
        layoutInflater = LayoutInflater.from(activity);
        mTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows bring their ViewHolder in the tag, so the nine child views are looked up
        // only when a row is first inflated.
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_fav, null);
            holder.ItemContainer = view.findViewById(R.id.ItemContainer);
            holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
            holder.ItemText = (TextView) view.findViewById(R.id.ItemText);
            holder.ItemText2 = (TextView) view.findViewById(R.id.ItemText2);
            holder.ItemText3 = (TextView) view.findViewById(R.id.ItemText3);
            holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
            holder.ItemDel = (TextView) view.findViewById(R.id.ItemDel);
            holder.TopView = (View) view.findViewById(R.id.TopView);
            holder.BottomView = (View) view.findViewById(R.id.BottomView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (list.size() < position)
            return null;

        final ProductsEntity product = list.get(position);

        holder.ItemTitle.setText(product.getTitle());
        // Category text joins the menu name and second type name with two spaces.
        holder.ItemText.setText(product.getMenuname() + "  " + product.getTypename2());
        holder.ItemText2.setText("￥" + WYUtils.numberFormat(product.getPrice()));
        // The second price is shown struck through with an HTML s tag only when it is higher than
        // the current price, e.g. price 80 and price2 100 show both; otherwise the field is
        // cleared so a recycled row shows no stale value.
        if (product.getPrice2() > product.getPrice()) {
            holder.ItemText3.setText(Html.fromHtml("￥<s>" + WYUtils.numberFormat(product.getPrice2()) + "</s>"));
        } else {
            holder.ItemText3.setText("");
        }

        // Listeners are set on every bind and capture this row's product, so a recycled row always
        // opens and deletes its current product.
        holder.TopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
                intent.putExtra("id", product.getId());
                thisActivity.startActivity(intent);
            }
        });

        holder.ItemDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new QMUIDialog.MessageDialogBuilder(thisActivity).setTitle("询问").setMessage("确认删除该收藏？").addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                }).addAction("确定", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // The confirmation dialog closes before the service call, whatever the
                        // call returns.
                        dialog.dismiss();
                        // The call's boolean result decides the rest: when it is false nothing
                        // else happens and no message is shown.
                        boolean result = new ProductService(thisActivity).addFav(product.getId(), false);
                        if (result) {
                            // The activity removes the product by id, then the tip dialog is shown
                            // and dismissed by AQUtility.postDelayed after 2000 ms.
                            thisActivity.removeItem(product.getId());

                            final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity).setContent(R.layout.dialog_fav_fail).create();
                            tipDialog.show();

                            AQUtility.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tipDialog.dismiss();
                                }
                            }, 2000);
                        }
                    }
                }).show();
            }
        });

        // A new FileHelper is created on each bind and given the default product drawable along
        // with the shared rounded transformation.
        FileHelper fileHelper = new FileHelper();
        fileHelper.loadImage(thisActivity, holder.ItemImage, product.getImgurl(), R.drawable.icon_product_default, mTransformation);

        return view;
    }
}
