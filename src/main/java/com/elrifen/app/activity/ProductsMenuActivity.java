/*
 * Lists the products of one menu. The "menucode" and "menuid" intent extras must both be
 * non-empty, and the menu read from the local store supplies the title. If the menu has imgurl2, a
 * header image is taken from a local cache or downloaded, then sized to screen width keeping its
 * aspect ratio. Products arrive in one request and are paired two per row: currentData gets one
 * empty entity per row, while maps holds each pair under keys "0", "1" and so on, and both go to
 * ProductsMenuAdapter. A scroll listener switches the top bar between transparent over the header
 * and coloured with the title.
 */
package com.elrifen.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ProductsMenuAdapter;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.MenuService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductsMenuActivity extends BaseActivity {
    private ListView listView;
    private ProductsMenuAdapter adapter;
    private List<ProductsEntity> currentData = new ArrayList<>();
    private ImageView titleImage;
    /**
     * Empty until the menu is found, and displayed only once the list is scrolled past its first
     * item.
     */
    private String TITLE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menuproducts);

        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        // Dark status-bar icons to start, because the bar begins transparent over the header
        // image.
        mImmersionBar.statusBarDarkFont(true).init();

        listView = (ListView) findViewById(R.id.listView);
        listView.setDividerHeight(0);

        aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listView.setSelection(0);
                } catch (Exception e) {
                }
            }
        });

        String menucode = getIntent().getStringExtra("menucode");
        String menuid = getIntent().getStringExtra("menuid");

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // If either extra is empty, or the menu lookup returns null, no header, request or adapter
        // is set. The early return below also skips registering the scroll listener.
        if (!TextUtils.isEmpty(menucode) && !TextUtils.isEmpty(menuid)) {
            MenuEntity menu = new MenuService().getFromDBById(menuid);
            if (menu == null) {
                return;
            }

            TITLE = menu.getName();

            if (!TextUtils.isEmpty(menu.getImgurl2())) {
                View headview = LayoutInflater.from(thisActivity).inflate(R.layout.item_menuproduct_title, null);
                titleImage = (ImageView) headview.findViewById(R.id.titleImage);

                // The cached bitmap is tried first. Otherwise the image is downloaded, and only a
                // 200 response with a non-null bitmap is saved to file and shown, so other
                // outcomes leave the header image empty.
                Bitmap bitmap = FileHelper.getPicassoBitmap(thisActivity, menu.getImgurl2());
                if (bitmap != null) {
                    titleImage.setImageBitmap(bitmap);
                    setImageHeight(bitmap);
                } else {
                    aQuery.ajax(menu.getImgurl2(), Bitmap.class, new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, Bitmap object, AjaxStatus status) {
                            if (status.getCode() == 200 && object != null) {
                                FileHelper.saveFile(thisActivity, object, url);

                                titleImage.setImageBitmap(object);
                                setImageHeight(object);
                            }
                        }
                    });
                }
                // The header is added here, before the adapter, which is set later in the network
                // callback.
                listView.addHeaderView(headview);
            }

            showProgressDialog("正在加载...");
            Map<String, Object> params = new HashMap<>();
            // Page 1 with a page size of 10000 fetches the whole menu in one request.
            params.put("pageindex", 1);
            params.put("pagesize", 10000);
            params.put("menucode", menucode);

            NetWorkService netWorkService = new NetWorkService(thisActivity);
            netWorkService.ajax("https://app.teashop.example/App/ProductsList", params, new NetWorkService.Callback() {
                @Override
                public void callback(String url, String json, AjaxStatus status) {
                    // The progress dialog is hidden first, whatever the outcome.
                    hideProgressDialog();
                    // Stays true unless the status is 200, code is "0" and the adapter is set. Any
                    // other status, code or exception shows the failure toast.
                    boolean isError = true;

                    if (status.getCode() == 200) {
                        try {
                            JSONObject object = JSON.parseObject(json);
                            String code = JSONHelper.getString(object, "code");
                            if ("0".equals(code)) {
                                ProductService service = new ProductService();
                                List<ProductsEntity> products = service.getList(object);
                                int index = 0;
                                List<ProductsEntity> data = null;
                                // products are grouped in pairs, one list row per pair
                                HashMap<String, List<ProductsEntity>> maps = new HashMap<>();
                                for (ProductsEntity entity : products) {
                                    // Even indexes start a new pair and odd indexes complete it.
                                    // With 5 products, pairs (0,1) and (2,3) are stored under "0"
                                    // and "1" inside the loop, and product 4 is stored under "2"
                                    // after it.
                                    if (index % 2 == 0) {
                                        data = new ArrayList<>();
                                        data.add(entity);
                                    } else {
                                        data.add(entity);
                                        // The empty entity only makes currentData's size equal the
                                        // row count. The row's products are in maps.
                                        currentData.add(new ProductsEntity());
                                        // The key is maps' size before insertion, so keys run "0",
                                        // "1", … in row order.
                                        maps.put("" + maps.size(), data);
                                    }
                                    index++;
                                }
                                // An odd product count leaves the last single-item list unstored
                                // by the loop. This adds it as a final row.
                                if (products.size() % 2 == 1) {
                                    currentData.add(new ProductsEntity());
                                    maps.put("" + maps.size(), data);
                                }

                                adapter = new ProductsMenuAdapter(thisActivity, currentData);
                                adapter.setMaps(maps);
                                listView.setAdapter(adapter);
                                isError = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (isError) {
                        WYUtils.showToast(thisActivity, "数据加载失败...");
                    }
                }
            });
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem includes the header, so any value above 0 means position 0 has
                // scrolled off the top. The bar is then coloured, icons turn light and the title
                // appears.
                if (firstVisibleItem > 0) {
                    mImmersionBar.statusBarDarkFont(false).init();
                    aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
                    aQuery.find(R.id.topBar).background(R.color.colorTopbar);
                    aQuery.find(R.id.txtTitle).text(TITLE);
                } else {
                    mImmersionBar.statusBarDarkFont(true).init();
                    // Background 0 clears the colour so the header image shows through the bar
                    // again.
                    aQuery.find(R.id.status_bar).background(0);
                    aQuery.find(R.id.topBar).background(0);
                    aQuery.find(R.id.txtTitle).text("");
                }
            }
        });
    }

    /**
     * The header's height is the screen width scaled by the bitmap's aspect ratio, in integer
     * math. For example, a 750 x 400 bitmap on a 1080 px screen gives 1080 * 400 / 750 = 576. The
     * width check avoids dividing by zero.
     */
    private void setImageHeight(Bitmap bitmap) {
        if (bitmap != null && bitmap.getWidth() > 0) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    WYUtils.getScreenWidth(), WYUtils.getScreenWidth() * bitmap.getHeight() / bitmap.getWidth());
            titleImage.setLayoutParams(param);
        }
    }
}
