/*
 * Shows a searchable, sortable and filterable product list that pages in results from a server
 * endpoint. onCreate wires up the search box, the sort panel and a right-side filter drawer. Each
 * search, sort change or filter confirmation resets pageIndex to 1 and calls loadData, which
 * builds the request from the fields and the on-screen inputs. The network callback parses a page
 * into currentDataTemp and posts to mHandler, which appends it to currentData, updates the adapter
 * and turns pull-up paging on or off from pageCount. isLoading is shared by loadData, the pull-up
 * listener, the callback and the handler so that one request runs at a time, and drawer choices
 * wait in the Temp fields until OK copies them into the fields the request uses.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ProductsAdapter;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MenuEntity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.HomeUrlService;
import com.elrifen.app.service.MenuService;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductsActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout; //声明一个抽屉的布局

    private EditText editText;

    private LinearLayout layoutMenuContent;  // 选出茶 做的类别
    /**
     * Holds rows of buttons built from menu entries above level 1; their tags carry entity ids,
     * which end up in typeId once OK is pressed.
     */
    private LinearLayout layoutSmellContent;

    private PullToRefreshListView listView;
    /**
     * Inflated once in onCreate without a parent; it is added above the list only for the cached
     * fallback case and removed again when the next normal page arrives.
     */
    private View headerView;
    private ProductsAdapter adapter;

    /**
     * Server sort column; the three sort options set it to "hottime", "price" or "aromatime", and
     * sortValue holds the direction, defaulting to "desc".
     */
    private String sortKey = "hottime";
    private String sortValue = "desc";
    /**
     * Committed filters sent with every request. typeName and menuCode start from the launching
     * intent, and OK overwrites menuCode and typeId with the drawer selections.
     */
    private String typeId = "";
    private String typeName = "";
    private String menuCode = "";

    /**
     * Drawer selections not yet applied: menu buttons write menuCodeTemp, smell buttons write
     * typeIdTemp, Reset blanks both, and only OK copies them into the committed fields.
     */
    private String typeIdTemp = "";
    private String menuCodeTemp = "";

    /**
     * pageIndex is 1-based; page 1 replaces the list and later pages append to it. pageCount is
     * set from each successful response and decides whether pull-up paging stays enabled.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private int pageCount = 0;
    /**
     * Set by loadData and cleared by both the callback and the handler; while it is true, further
     * loadData calls and pull-up paging do nothing.
     */
    private boolean isLoading = false;

    /**
     * currentData is the list given to the adapter. currentDataTemp holds the latest parsed page,
     * or the cached fallback list, until the handler appends it.
     */
    private List<ProductsEntity> currentData = new ArrayList<>();
    private List<ProductsEntity> currentDataTemp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        // Missing or empty extras become "" so that the equals checks and the request map below
        // never see null.
        typeName = getIntent().getStringExtra("typename");
        if (TextUtils.isEmpty(typeName)) {
            typeName = "";
        }
        menuCode = getIntent().getStringExtra("menucode");
        if (TextUtils.isEmpty(menuCode)) {
            menuCode = "";
        }

        // Sizes the placeholder view to the status bar height so the top bar sits below it; seller
        // and manager sessions recolor both views.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        //设置状态栏
        if (UserSessionInfo.getInstance().isSeller()) {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        } else if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        // The drawer panel is 85% of the screen width; createButtons uses the same 85% to size its
        // buttons so that three fit in a row.
        aQuery.find(R.id.layoutRight).width(WYUtils.getScreenWidth() * 85 / 100, false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout); //实例化抽屉布局对象
        // Locked closed so an edge swipe cannot open the drawer, leaving the filter button's
        // openDrawer call as the way in. The listener unlocks it while it is open so a swipe can
        // close it, then relocks it once it is closed.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // 1 禁止滑动
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        editText = findViewById(R.id.txtKey);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Keeps the cursor at the end of the text whenever any editor action arrives.
                editText.setSelection(editText.getText().length());

                // Accepts both the IME search action and a hardware Enter key; event can be null
                // for IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    hideSoftKeyBoard();

                    // The cleaned text is only stored in search history, and only when it is
                    // non-empty; the request itself reads the field's trimmed text again in
                    // loadData.
                    String searchkey = editText.getText().toString().trim();
                    searchkey = searchkey.replace(";", "");
                    if (!TextUtils.isEmpty(searchkey)) {
                        new HomeUrlService().saveSearchKeyToDB("search_key", searchkey);
                    }

                    // A new search always restarts at page 1, which makes the callback clear the
                    // old list before the new results are appended.
                    pageIndex = 1;
                    loadData();
                    return true;
                }

                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            // 输入文本前的状态
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // 输入文字后的状态
            @Override
            public void afterTextChanged(Editable edt) {
                // The clear button is visible only while the field has text.
                if (TextUtils.isEmpty(editText.getText())) {
                    aQuery.find(R.id.buttonClose).gone();
                } else {
                    aQuery.find(R.id.buttonClose).visible();
                }
            }
        });

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        aQuery.find(R.id.buttonClose).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text does not reload; the next load of any kind sends an empty
                // searchkey.
                editText.setText("");
            }
        });

        aQuery.find(R.id.layoutKeyPanel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the panel backdrop hides the sort panel. setSearchIcon has to follow
                // every visibility change so the arrow matches the panel.
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();
            }
        });

        aQuery.find(R.id.layoutKey).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sort panel, then refreshes the arrow and the highlight of the active
                // sort option.
                if (aQuery.find(R.id.layoutKeyPanel).getView().getVisibility() == View.VISIBLE) {
                    aQuery.find(R.id.layoutKeyPanel).gone();
                } else {
                    aQuery.find(R.id.layoutKeyPanel).visible();
                }
                setSearchIcon();
                setSearchPanelColor();
            }
        });

        //热销
        aQuery.find(R.id.layoutKeyHot).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sort option updates the label, closes the panel, switches sortKey and
                // reloads from page 1, keeping the current direction in sortValue.
                aQuery.find(R.id.txtSortKey).text(R.string.search_hot);
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();
                sortKey = "hottime";
                pageIndex = 1;
                loadData();
            }
        });

        //价格
        aQuery.find(R.id.layoutKeyPrice).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.txtSortKey).text(R.string.search_price);
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();
                sortKey = "price";
                pageIndex = 1;
                loadData();
            }
        });

        //闻香
        aQuery.find(R.id.layoutKeySmell).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.txtSortKey).text(R.string.search_smell);
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();
                sortKey = "aromatime";
                pageIndex = 1;
                loadData();
            }
        });

        aQuery.find(R.id.layoutValue).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();
                // Flips between "asc" and "desc" and reloads; loadData updates the direction label
                // and arrow from the new value.
                if (sortValue.equals("asc")) {
                    sortValue = "desc";
                } else {
                    sortValue = "asc";
                }
                pageIndex = 1;
                loadData();
            }
        });

        aQuery.find(R.id.layoutFilter).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.layoutKeyPanel).gone();
                setSearchIcon();

                // Opening it from code works even though the drawer is locked closed for swipes.
                mDrawerLayout.openDrawer(Gravity.END);
            }
        });

        aQuery.find(R.id.txtPrice0).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presets only fill the min and max fields and do not reload; whatever the
                // fields hold is sent by the next load of any kind. The 1500 preset leaves max
                // empty so that only a minimum is sent.
                aQuery.find(R.id.txtPrice1).text("0");
                aQuery.find(R.id.txtPrice2).text("500");
            }
        });
        aQuery.find(R.id.txtPrice500).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.txtPrice1).text("500");
                aQuery.find(R.id.txtPrice2).text("1500");
            }
        });
        aQuery.find(R.id.txtPrice1500).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aQuery.find(R.id.txtPrice1).text("1500");
                aQuery.find(R.id.txtPrice2).text("");
            }
        });
        aQuery.find(R.id.txtPrice1).getEditText().setHint("最低价");
        aQuery.find(R.id.txtPrice2).getEditText().setHint("最高价");

        layoutMenuContent = findViewById(R.id.layoutMenuContent);
        layoutSmellContent = findViewById(R.id.layoutSmellContent);

        MenuService menuService = new MenuService();

        // Menu buttons: with no typeName both groups "1" and "2" are loaded, otherwise the group
        // or fixed entry that matches typeName. Any other typeName leaves the list empty, so the
        // section gets no buttons.
        List<MenuEntity> list = new ArrayList<>();

        if (TextUtils.isEmpty(typeName)) {

            for (int i = 1; i <= 2; i++) {
                // getSortMenu is read back after sortMenu, so it is cleared first to keep out
                // entries from an earlier group. Entries whose parentid is "0" are then dropped.
                menuService.getSortMenu.clear();
                menuService.sortMenu(menuService.getFromDB("" + i), "0");
                for (MenuEntity entity : menuService.getSortMenu) {
                    if (!entity.getParentid().equals("0")) {
                        list.add(entity);
                    }
                }
            }

            // Fixed entries whose name equals their code, so selecting one sends that same text as
            // menucode.
            MenuEntity entity = new MenuEntity();
            entity.setName("茶食");
            entity.setCode("茶食");
            list.add(entity);

            entity = new MenuEntity();
            entity.setName("茶护");
            entity.setCode("茶护");
            list.add(entity);

        } else {

            if ("茶".equals(typeName)) {

                menuService.getSortMenu.clear();
                menuService.sortMenu(menuService.getFromDB("1"), "0");
                for (MenuEntity entity : menuService.getSortMenu) {
                    if (!entity.getParentid().equals("0")) {
                        list.add(entity);
                    }
                }

            } else if ("器".equals(typeName)) {

                menuService.getSortMenu.clear();
                menuService.sortMenu(menuService.getFromDB("2"), "0");
                for (MenuEntity entity : menuService.getSortMenu) {
                    if (!entity.getParentid().equals("0")) {
                        list.add(entity);
                    }
                }

            } else if ("茶食".equals(typeName)) {

                MenuEntity entity = new MenuEntity();
                entity.setName("茶食");
                entity.setCode("茶食");
                list.add(entity);

            } else if ("茶护".equals(typeName)) {

                MenuEntity entity = new MenuEntity();
                entity.setName("茶护");
                entity.setCode("茶护");
                list.add(entity);

            }

        }

        createButtons(layoutMenuContent, list);

        // Smell buttons come from group "0" entries above level 1 and appear only when typeName is
        // empty or "茶"; otherwise the whole section is hidden.
        if (TextUtils.isEmpty(typeName) || "茶".equals(typeName)) {
            List<MenuEntity> list1 = new MenuService().getFromDB("0");
            list = new ArrayList<>();
            for (MenuEntity entity : list1) {
                if (entity.getLev() > 1) {
                    list.add(entity);
                }
            }
            createButtons(layoutSmellContent, list);

            aQuery.find(R.id.layoutMenuSmell).visible();
        } else {
            aQuery.find(R.id.layoutMenuSmell).gone();
        }

        aQuery.find(R.id.txtReset).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only clears pending selections, the price fields and the button
                // highlights. The committed menuCode and typeId stay in force until OK, and no
                // reload happens.
                menuCodeTemp = "";
                typeIdTemp = "";
                aQuery.find(R.id.txtPrice1).text("");
                aQuery.find(R.id.txtPrice2).text("");
                for (int i = 0 ; i< layoutMenuContent.getChildCount() ; i++){
                    LinearLayout layout1 = (LinearLayout)layoutMenuContent.getChildAt(i);
                    if(layout1 == null)
                    {
                        continue;
                    }
                    for (int j = 0 ; j < layout1.getChildCount() ; j++){
                        TextView textView = (TextView) layout1.getChildAt(j);
                        if(textView == null)
                        {
                            continue;
                        }
                        textView.setBackgroundResource(R.drawable.shape_button_normal);
                        textView.setTextColor(Color.parseColor("#333333"));
                    }
                }

                for(int i=0;i<layoutSmellContent.getChildCount();i++)
                {
                    LinearLayout layout1 = (LinearLayout) layoutSmellContent.getChildAt(i);
                    if(layout1 == null)
                    {
                        continue;
                    }
                    for(int j=0;j<layout1.getChildCount();j++)
                    {
                        TextView textView = (TextView) layout1.getChildAt(j);
                        if(textView == null)
                        {
                            continue;
                        }
                        textView.setBackgroundResource(R.drawable.shape_button_normal);
                        textView.setTextColor(Color.parseColor("#333333"));
                    }
                }
            }
        });

        aQuery.find(R.id.txtOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the pending drawer choices into the request fields; an empty pending
                // value clears that filter.
                menuCode = menuCodeTemp;
                typeId = typeIdTemp;
                pageIndex = 1;
                loadData();//加载数据
                //关闭抽屉
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        });

        //打开购物车
        aQuery.find(R.id.buttonCart).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-partners see a tip dialog that closes itself after 2000 ms; partners open
                // the cart with flag 0.
                if(!UserSessionInfo.getInstance().isPartner())
                {
                    final QMUITipDialog tipDialog = new QMUITipDialog.CustomBuilder(thisActivity)
                            .setContent(R.layout.dialog_tips)
                            .create();
                    tipDialog.show();
                    AQUtility.postDelayed(new Runnable() {
                        public void run() {
                            tipDialog.dismiss();
                        }
                    }, 2000);
                }
                else {
                    Intent intent = new Intent(thisActivity, ShopCartActivity.class);
                    intent.putExtra("flag",0);
                    startActivity(intent);
                }
            }
        });

        //商品列表
        headerView = LayoutInflater.from(thisActivity).inflate(R.layout.activity_products_header, null);
        listView = findViewById(R.id.listView);
        listView.getRefreshableView().setDividerHeight(0);
        // Only pull-up from the end is enabled and pull-down does nothing; the handler later
        // switches the mode to DISABLED once the last page is reached.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves to the next page before loading; results are appended because pageIndex is
                // no longer 1. While a load is in flight the pull waits for it instead.
                if (!isLoading) {
                    pageIndex++;
                    loadData();
                }
            }
        });

        // A searchKey extra fills the box before the first load, so that first request already
        // filters by it.
        String searchKey = getIntent().getStringExtra("searchKey");
        if (!TextUtils.isEmpty(searchKey)) {
            this.editText.setText(searchKey);
            this.editText.setSelection(this.editText.getText().length());
        }

        // The first load asks for page 1 with the default "hottime desc" order and the filters
        // from the intent.
        pageIndex = 1;
        loadData();

    }

    /**
     * Resets all three sort options to the plain color with their marks hidden, then highlights
     * the one that matches sortKey; an unknown sortKey leaves none highlighted.
     */
    private void setSearchPanelColor() {
        aQuery.find(R.id.layoutKeyHotText).textColorId(R.color.colorText);
        aQuery.find(R.id.layoutKeyHotImg).invisible();
        aQuery.find(R.id.layoutKeyPriceText).textColorId(R.color.colorText);
        aQuery.find(R.id.layoutKeyPriceImg).invisible();
        aQuery.find(R.id.layoutKeySmellText).textColorId(R.color.colorText);
        aQuery.find(R.id.layoutKeySmellImg).invisible();
        if (sortKey.equals("hottime")) {
            aQuery.find(R.id.layoutKeyHotText).textColorId(R.color.colorTopbar);
            aQuery.find(R.id.layoutKeyHotImg).visible();
        } else if (sortKey.equals("price")) {
            aQuery.find(R.id.layoutKeyPriceText).textColorId(R.color.colorTopbar);
            aQuery.find(R.id.layoutKeyPriceImg).visible();
        } else if (sortKey.equals("aromatime")) {
            aQuery.find(R.id.layoutKeySmellText).textColorId(R.color.colorTopbar);
            aQuery.find(R.id.layoutKeySmellImg).visible();
        }
    }

    /**
     * Shows an up arrow while the sort panel is visible and a down arrow otherwise; callers run it
     * after changing the panel's visibility.
     */
    private void setSearchIcon() {
        if (aQuery.find(R.id.layoutKeyPanel).getView().getVisibility() == View.VISIBLE) {
            aQuery.find(R.id.layoutKeyImg).image(R.drawable.icon_up);
        } else {
            aQuery.find(R.id.layoutKeyImg).image(R.drawable.icon_down);
        }
    }

    /**
     * Rebuilds layoutContent as rows of three buttons, one per entry. Each tag is "<container
     * id>|<value>", using the code for the menu container and the id for the smell container. A
     * click splits the tag, clears highlighting in that container only, stores the value in
     * menuCodeTemp or typeIdTemp, and highlights the clicked button.
     */
    private void createButtons(LinearLayout layoutContent, List<MenuEntity> list) {

        // Clears the old rows first so that rebuilding never duplicates buttons.
        layoutContent.removeAllViews();

        //定义按钮属性
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by every button: half a margin above and below, a full
        // margin to the right. Width is the 85% drawer width minus 40dp, split three ways; on a
        // 1080px screen where dip2px(40) returns 120, that is (918 - 120) / 3 = 266px.
        int margin = WYUtils.dip2px(8);
        int margin_half = margin / 2;
        param.setMargins(0, margin_half, margin, margin_half);
        int width = (WYUtils.getScreenWidth() * 85 / 100 - WYUtils.dip2px(40)) / 3;
        param.width = width;

        int i = 0;
        LinearLayout layout = null;
        for (MenuEntity entity : list) {

            //每三个按钮声明一行的LinearLayout
            if (i % 3 == 0) {
                layout = new LinearLayout(thisActivity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
            }
            //加载按钮
            TextView button = (TextView) LayoutInflater.from(thisActivity).inflate(R.layout.item_button, null);
            //设置按钮文字
            button.setText(entity.getName());
            if (layoutContent.getId() == R.id.layoutMenuContent) {
                button.setTag(layoutContent.getId() + "|" + entity.getCode());
            } else if (layoutContent.getId() == R.id.layoutSmellContent) {
                button.setTag(layoutContent.getId() + "|" + entity.getId());
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String[] array = v.getTag().toString().split("\\|");

                    // The first tag part is the container id written as a decimal string, so it is
                    // parsed back to compare it against both ids.
                    int id = Integer.valueOf(array[0]);
                    if (id == R.id.layoutMenuContent) {
                        for (int i = 0 ; i< layoutMenuContent.getChildCount() ; i++){
                            LinearLayout layout1 = (LinearLayout)layoutMenuContent.getChildAt(i);
                            if(layout1 == null)
                            {
                                continue;
                            }
                            for (int j = 0 ; j < layout1.getChildCount() ; j++){
                                TextView textView = (TextView) layout1.getChildAt(j);
                                if(textView == null)
                                {
                                    continue;
                                }
                                textView.setBackgroundResource(R.drawable.shape_button_normal);
                                textView.setTextColor(Color.parseColor("#333333"));
                            }
                        }
                        menuCodeTemp = array[1];
                    }
                    // Highlights in the other container are left alone, so one menu choice and one
                    // smell choice can be pending at the same time.
                    if (id == R.id.layoutSmellContent) {
                        for(int i=0;i<layoutSmellContent.getChildCount();i++)
                        {
                            LinearLayout layout1 = (LinearLayout) layoutSmellContent.getChildAt(i);
                            if(layout1 == null)
                            {
                                continue;
                            }
                            for(int j=0;j<layout1.getChildCount();j++)
                            {
                                TextView textView = (TextView) layout1.getChildAt(j);
                                if(textView == null)
                                {
                                    continue;
                                }
                                textView.setBackgroundResource(R.drawable.shape_button_normal);
                                textView.setTextColor(Color.parseColor("#333333"));
                            }
                        }
                        typeIdTemp = array[1];
                    }

                    TextView tv = (TextView) v;
                    tv.setBackgroundResource(R.drawable.shape_button_pressed);
                    tv.setTextColor(Color.WHITE);
                }
            });
            //设置按钮参数
            button.setLayoutParams(param);
            //把按钮添加到LinearLayout一行中
            layout.addView(button);
            //把一行加到主布局中
            if ((i++) % 3 == 2) {
                // A row is attached after its third button; i is incremented inside the check, so
                // it ends up counting the buttons added.
                layoutContent.addView(layout);
            }
        }
        // Attaches a last partial row. With 7 entries, rows are attached at counts 3 and 6 and the
        // loop ends with i = 7; (7 - 1) % 3 = 0, so the one-button row is added. With 6, (6 - 1) %
        // 3 = 2 and the full row is already attached. An empty list adds nothing.
        if (list.size() > 0) {
            if ((i - 1) % 3 != 2) {
                layoutContent.addView(layout);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly, even while the drawer or the sort panel is open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //按返回键直接关闭页面
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread, so results posted here update views there. Every message ends
     * the refresh animation and clears isLoading. what is -1 for a failure, 0 for a fetched page
     * and 2 to show the cached fallback list.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            ProductsActivity.this.listView.onRefreshComplete();
            isLoading = false;

            switch (msg.what) {
                case -1:
                    WYUtils.showToast(thisActivity, "数据加载失败...");
                    break;
                case 0:
                    // The callback clears currentData before posting for page 1, so this either
                    // fills a fresh list or appends the next page.
                    currentData.addAll(currentDataTemp);

                    try {
                        // Drops the fallback header if an earlier empty search added it; the
                        // exception thrown when no header is present is ignored.
                        listView.getRefreshableView().removeHeaderView(headerView);
                    }catch (Exception ex){}

                    // The adapter is created once with currentData; after that, new pages only
                    // notify it.
                    if (adapter == null) {
                        adapter = new ProductsAdapter(thisActivity, currentData);
                        listView.setAdapter(adapter);
                    } else {
                        if (currentData.size() == 0) {
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Pull-up stays enabled only while pages remain. With pageCount 3 it is
                    // enabled after pages 1 and 2 and disabled after page 3; a pageCount of 0
                    // disables it at once.
                    if (pageIndex >= pageCount) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                    // An empty first page falls back to products cached under "hot"; if there are
                    // any, message 2 shows them under the apology header. currentDataTemp is
                    // replaced here so that case 2 appends the cached list.
                    if (pageIndex == 1 && currentData.size() == 0) {
                        currentDataTemp = new ProductService().getFromDB("hot");//热销商品
                        if (currentDataTemp.size() > 0) {
                            Message msg1 = new Message();
                            msg1.what = 2;
                            mHandler.sendMessage(msg1);
                        }
                    }

                    // Scrolls to the top only for a fresh list, not after appending a page.
                    if(pageIndex == 1) {
                        setSelection(0);
                    }

                    break;
                case 2:

                    AQuery aQuery = new AQuery(headerView);

                    // The string resource contains a "name" placeholder, which is replaced with
                    // the quoted search text or removed when the box is empty.
                    String notips = getString(R.string.products_notips);

                    String key = ProductsActivity.this.aQuery.find(R.id.txtKey).getText().toString().trim();
                    if (!TextUtils.isEmpty(key)) {
                        notips = notips.replace("name", "关于”" + key + "“的");
                    } else {
                        notips = notips.replace("name", "");
                    }
                    aQuery.find(R.id.txtSorryMsg).text(notips);

                    // The header is added and paging turned off because the fallback list is not
                    // paged. currentData was empty when message 2 was posted, so the appended list
                    // is just the cached products.
                    listView.getRefreshableView().addHeaderView(headerView);
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    currentData.addAll(currentDataTemp);
                    if (adapter == null) {
                        adapter = new ProductsAdapter(thisActivity, currentData);
                        listView.setAdapter(adapter);
                    } else {
                        if (currentData.size() == 0) {
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    setSelection(0);

                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Builds the request from the committed fields and the current inputs and sends it; results
     * come back through the callback and mHandler.
     */
    private void loadData() {

        // Guards against overlapping requests; a call made while a load is running is dropped, not
        // queued.
        if (isLoading) {
            return;
        }
        isLoading = true;

        // A failed page-1 load decrements pageIndex to 0, so it is raised back to 1 here.
        if (this.pageIndex < 1) {
            this.pageIndex = 1;
        }

        String price1 = aQuery.find(R.id.txtPrice1).getEditText().getText().toString().trim();
        String price2 = aQuery.find(R.id.txtPrice2).getEditText().getText().toString().trim();

        // The filter label is highlighted when any pending drawer choice or price is set. It
        // checks the Temp fields, not the committed ones.
        if (TextUtils.isEmpty(menuCodeTemp) && TextUtils.isEmpty(typeIdTemp) && TextUtils.isEmpty(price1) && TextUtils.isEmpty(price2)) {
            aQuery.find(R.id.txtFilter).textColorId(R.color.colorText);
        } else {
            aQuery.find(R.id.txtFilter).textColorId(R.color.colorTopbar);
        }

        // The direction label and arrow follow sortValue, with "desc" shown as high to low.
        if (this.sortValue.equals("desc")) {
            aQuery.find(R.id.txtSortValue).text("从高到低");
            aQuery.find(R.id.layoutValueImg).image(R.drawable.icon_todown);
        } else {
            aQuery.find(R.id.txtSortValue).text("从低到高");
            aQuery.find(R.id.layoutValueImg).image(R.drawable.icon_toup);
        }
        this.setSearchIcon();


        // Prices and searchkey are sent as trimmed strings, which may be empty; typeid and
        // menucode are the committed values, not the pending drawer choices.
        Map<String, Object> map = new HashMap<>();
        map.put("pageindex", pageIndex);
        map.put("pagesize", pageSize);
        map.put("typeid", this.typeId);
        map.put("typename", this.typeName);
        map.put("menucode", this.menuCode);
        map.put("price1", price1);
        map.put("price2", price2);
        map.put("searchkey", aQuery.find(R.id.txtKey).getEditText().getText().toString().trim());
        // orderby is the bare sortKey for ascending and sortKey plus " desc" otherwise, for
        // example "price" or "price desc".
        map.put("orderby", this.sortKey + (this.sortValue.equals("asc") ? "" : " " + this.sortValue));

        new NetWorkService(thisActivity).ajax("https://app.teashop.example/App/ProductsList", map, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {

                // Cleared first, so a failed status or a non-"0" code still lets the next load
                // start; a failure goes back a page and reaches mHandler as -1.
                ProductsActivity.this.isLoading = false;
                boolean isError = true;

                // Only HTTP 200 with a body code of "0" counts as success; an exception while
                // parsing also takes the error path.
                if (status.getCode() == 200) {
                    try {

                        JSONObject jsonObject = JSON.parseObject(json);
                        String code = JSONHelper.getString(jsonObject, "code");
                        if ("0".equals(code)) {
                            // pageCount is derived from the response and pageSize by
                            // NewsService.getPageCount.
                            pageCount = NewsService.getPageCount(jsonObject, pageSize);
                            currentDataTemp = new ProductService().getList(jsonObject);
                            // Page 1 results are cached under "products", and currentData is
                            // cleared before the handler appends, so a new query replaces the list
                            // instead of extending it.
                            if (pageIndex == 1) {
                                new ProductService().saveToDB("products", currentDataTemp);
                            }

                            if (pageIndex == 1) {
                                currentData.clear();
                            }

                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                            isError = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (isError) {
                    // Rolling back pageIndex means the next pull-up asks for the same page again.
                    pageIndex--;
                    Message msg = new Message();
                    msg.what = -1;
                    mHandler.sendMessage(msg);
                }

            }
        });

    }

    /**
     * Scrolls the inner ListView to pos, swallowing any exception the call throws.
     */
    public void setSelection(int pos){
        try {
            listView.getRefreshableView().setSelection(pos);
        }catch (Exception ex){}
    }
}
