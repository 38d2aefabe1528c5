/*
 * Builds the points-mall home screen. It colors the top bar by the session's role, shows the
 * user's name, avatar and points, and fills three product sections as two-column tables. The three
 * product requests run one after another: each ProductsList callback starts the next request
 * before looking at its own result. Only the third callback hides the progress dialog shown at the
 * start, so the dialog stays up until all three have answered, whether they succeeded or failed.
 * Each section's header stays hidden until createViews receives a non-empty list for it.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.squareup.picasso.Transformation;
import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedImageView;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MallActivity extends BaseActivity {
    /**
     * Avatar view, set at once from cache or the default image, or later by the download callback
     * in bindUserInfo.
     */
    private RoundedImageView imgHeader;

    /**
     * Built once in onCreate and shared by every product image in createViews; it rounds only the
     * corners with index 0 and 1, each with an 8dp radius.
     */
    private Transformation mTransformation;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mall);

        // Must be built before loadProduct runs, because createViews passes this transformation to
        // every image load.
        mTransformation = new RoundedTransformationBuilder()
                .cornerRadius(0, WYUtils.dip2px(8))
                .cornerRadius(1, WYUtils.dip2px(8))
                .oval(false)
                .build();

        // Makes the spacer exactly as tall as the system status bar, so the colored bar sits
        // beneath it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity),false);
        // Keeps the top area at a 720:288 ratio to the screen width; a 1080 px wide screen gives
        // 1080 * 288 / 720 = 432 px. Multiplying before dividing avoids losing precision in
        // integer division.
        aQuery.find(R.id.layoutTop).height(WYUtils.getScreenWidth() * 288 / 720,false);

        // Roles are checked in this order and the first match wins; a session with none of these
        // roles keeps the layout's default colors.
        if (UserSessionInfo.getInstance().isPartner()){
            aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
            aQuery.find(R.id.topBar).background(R.color.colorTopbar);
        }else if (UserSessionInfo.getInstance().isSeller()){
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        }else if (UserSessionInfo.getInstance().isManager()){
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgHeader = findViewById(R.id.imgHeader);

        // These tiles and the layout01 to layout03 tiles below open the same full lists. Each
        // passes the same "other" code as the preview request for its section: 3 for the boutique
        // section, 2 for hot and 4 for new.
        aQuery.find(R.id.layout1).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("限量兑换",3);
            }
        });

        aQuery.find(R.id.layout2).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("热门产品",2);
            }
        });

        aQuery.find(R.id.layout3).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("人气新品",4);
            }
        });

        aQuery.find(R.id.layout01).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("限量兑换",3);
            }
        });

        aQuery.find(R.id.layout02).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("热门产品",2);
            }
        });

        aQuery.find(R.id.layout03).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity("人气新品",4);
            }
        });

        aQuery.find(R.id.layoutJF).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, ScoreActivity.class);
                startActivity(intent);
            }
        });

        aQuery.find(R.id.buttonCart).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only partners may open the cart; anyone else sees a tip dialog instead, and the
                // return keeps them from reaching ShopCartActivity.
                if (!UserSessionInfo.getInstance().isPartner()){
                    final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                            .setContent(R.layout.dialog_tips)
                            .create();
                    tipDialog.show();

                    // Closes the tip automatically after 2000 ms, so it needs no button.
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 2000);

                    return;
                }

                Intent intent = new Intent(thisActivity, ShopCartActivity.class);
                intent.putExtra("flag",1);
                startActivity(intent);
            }
        });

        // The cached session data is shown at once, then the points are refreshed from the server,
        // then the three-step product chain starts.
        bindUserInfo();

        loadUserInfo();

        loadProduct();
    }

    /**
     * Opens the full product list; name becomes its title and other is the list code also sent as
     * "other" in the preview requests.
     */
    private void toActivity(String name,int other){
        Intent intent = new Intent(thisActivity, MallActivity2.class);
        intent.putExtra("title",name);
        intent.putExtra("other",other);
        startActivity(intent);
    }

    private void bindUserInfo(){
        UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();
        aQuery.find(R.id.txtName).text(userSessionInfo.getUserName());
        if (TextUtils.isEmpty(userSessionInfo.getImgurl())) {
            imgHeader.setImageResource(R.drawable.bg_photo_default);
        }else{
            // Tries the locally cached bitmap first and downloads only on a miss; the downloaded
            // bitmap is then saved with its URL.
            Bitmap bMap = FileHelper.getPicassoBitmap(thisActivity, userSessionInfo.getImgurl());
            if (bMap != null) {
                imgHeader.setImageBitmap(bMap);
            } else {
                aQuery.ajax(userSessionInfo.getImgurl(), Bitmap.class, new AjaxCallback<Bitmap>(){
                    @Override
                    public void callback(String url, Bitmap object, AjaxStatus status) {
                        // Any status other than 200, or a missing bitmap, falls back to the
                        // default photo rather than leaving the view empty.
                        if (status.getCode() == 200 && object != null){
                            FileHelper.saveFile(thisActivity,object,url);
                            imgHeader.setImageBitmap(object);
                        }else{
                            imgHeader.setImageResource(R.drawable.bg_photo_default);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends an empty parameter map. txtJifen is updated only on HTTP 200 with code "0"; on any
     * other result it keeps its current text, and parse errors are only printed.
     */
    private void loadUserInfo(){
        Map<String, Object> map = new HashMap<>();

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.teamall.example/App/GetOrdersCount", map,new NetWorkService.Callback(){
            @Override
            public void callback(String url, String body, AjaxStatus status) {
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(body);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))){
                            aQuery.find(R.id.txtJifen).text("" + JSONHelper.getString(jsonObject, "jifen"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }
        });
    }

    private void loadProduct(){
        // This dialog is hidden only in loadProduct3's callback, at the end of the chain.
        showProgressDialog("正在加载...");

        // Section headers start hidden; createViews shows a header only when its section has at
        // least one product.
        aQuery.find(R.id.layoutBoutique0).gone();
        aQuery.find(R.id.layoutHot0).gone();
        aQuery.find(R.id.layoutNew0).gone();

        Map<String, Object> map = new HashMap<>();
        // Requests page 1 with 2 items and code "3", the boutique preview.
        map.put("pageindex", 1);
        map.put("pagesize", 2);
        map.put("other", "3");
        map.put("flag", 1);

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.teamall.example/App/ProductsList", map,new NetWorkService.Callback(){
            @Override
            public void callback(String url, String body, AjaxStatus status) {
                // The next request starts before this one's status is checked, so a failure here
                // still leads to the dialog being hidden.
                loadProduct2();

                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(body);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))){
                            List<ProductsEntity> productsEntityList = new ProductService().getList(jsonObject);
                            createViews(R.id.layoutBoutique, productsEntityList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadProduct2(){
        Map<String, Object> map = new HashMap<>();
        map.put("pageindex", 1);
        // Page 1 with 4 items and code "2", the hot preview.
        map.put("pagesize", 4);
        map.put("other", "2");
        map.put("flag", 1);

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.teamall.example/App/ProductsList", map,new NetWorkService.Callback(){
            @Override
            public void callback(String url, String body, AjaxStatus status) {
                // The next request starts here too whatever the status, as in loadProduct.
                loadProduct3();

                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(body);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))){
                            List<ProductsEntity> productsEntityList = new ProductService().getList(jsonObject);
                            createViews(R.id.layoutHot, productsEntityList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadProduct3(){
        Map<String, Object> map = new HashMap<>();
        map.put("pageindex", 1);
        map.put("pagesize", 4);
        map.put("other", "4");
        map.put("flag", 1);

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.teamall.example/App/ProductsList", map,new NetWorkService.Callback(){
            @Override
            public void callback(String url, String body, AjaxStatus status) {
                // Ends the chain: the dialog is hidden on success and on failure alike.
                hideProgressDialog();

                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(body);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))){
                            List<ProductsEntity> productsEntityList = new ProductService().getList(jsonObject);
                            createViews(R.id.layoutNew, productsEntityList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds one section table, placing two product cells per row, and adds filler cells so that
     * a last row with one product still has two.
     */
    private void createViews(int layoutId, List<ProductsEntity> productsEntityList){
        final TableLayout tl = (TableLayout) findViewById(layoutId);
        // Clearing first keeps a second call for the same table from stacking old rows under new
        // ones.
        tl.removeAllViews();

        if (productsEntityList.size() > 0){
            if (layoutId == R.id.layoutBoutique){
                aQuery.find(R.id.layoutBoutique0).visible();
            }else if (layoutId == R.id.layoutHot){
                aQuery.find(R.id.layoutHot0).visible();
            }else if (layoutId == R.id.layoutNew){
                aQuery.find(R.id.layoutNew0).visible();
            }
        }

        // Each cell gets half of the screen width minus 54dp; on a 1080 px screen at 3x density,
        // 54dp = 162 px, so each cell is (1080 - 162) / 2 = 459 px wide. The image is made square
        // at that size.
        int width = (WYUtils.getScreenWidth() - WYUtils.dip2px(54)) / 2;
        // Outer and top edges get the full 12dp, bottom edges half of it.
        int padding = WYUtils.dip2px(12);
        int num= 0;
        TableRow tr = null;
        for (final ProductsEntity productsEntity : productsEntityList) {
            View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_mall_product, null);
            // This local AQuery is bound to the item view, so the finds below look up only that
            // item's children.
            AQuery aQuery = new AQuery(view);

            ImageView ItemImage = view.findViewById(R.id.ItemImage);
            aQuery.find(R.id.ItemTitle).text(productsEntity.getTitle());
            aQuery.find(R.id.ItemText).text(WYUtils.numberFormat(productsEntity.getPrice()) + " 积分");

            FileHelper fileHelper = new FileHelper();
            fileHelper.loadImage(thisActivity,ItemImage,productsEntity.getImgurl(),R.drawable.icon_product_default,mTransformation);

            aQuery.find(R.id.ItemContainer).width(width,false);
            aQuery.find(R.id.ItemImage).width(width,false);
            aQuery.find(R.id.ItemImage).height(width,false);

            // two products per table row
            if (num % 2 == 0){
                // Each even index opens a new row, so tr is already set when index 0 reaches
                // addView.
                tr = new TableRow(thisActivity);
                // The left cell gets a full 12dp left padding and the right cell only 6dp, so the
                // gap between the two is 12dp + 6dp = 18dp.
                view.setPadding(padding,padding,padding,padding / 2);
            }else{
                view.setPadding(padding / 2,padding,padding,padding / 2);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(thisActivity, MallDetailActivity.class);
                    intent.putExtra("id",productsEntity.getId());
                    thisActivity.startActivity(intent);
                }
            });

            tr.addView(view);
            // A row is added to the table only once it holds its second cell; a row with one cell
            // is handled after the loop.
            if (num % 2 == 1){
                tl.addView(tr);
            }
            // num counts products placed, so num % 2 is 0 for a left cell and 1 for a right cell.
            num++;
        }

        // fill up and add the last, incomplete row
        num--;
        // After the decrement num is the last index: with 3 products it becomes 2, and 2 % 2 = 0
        // means the last row holds one cell. With an empty list it becomes -1 and tr is null,
        // which this size check guards.
        if (productsEntityList.size()>0) {
            if (num % 2 != 1) {
                // When the last index is even this runs once (i = 1), adding one blank View as the
                // missing second cell.
                for (int i=num%2+1;i<2;i++){
                    View view = new View(thisActivity);
                    tr.addView(view);
                }
                // The row with one product has not been added inside the loop, so it is added
                // here.
                tl.addView(tr);
            }
        }
    }
}
