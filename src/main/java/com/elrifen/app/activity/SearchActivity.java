/*
 * Lets the user type a product keyword or tap one from the stored search history or the hot-search
 * list, then opens ProductsActivity with it and finishes itself. Typed keywords are saved under
 * search_key through HomeUrlService and the history block is rebuilt. Hot terms come from the
 * first search_other record as a semicolon-separated string. Both lists go through createButton,
 * which uses getArray to pack keywords into rows of about eighteen characters and adds one
 * horizontal LinearLayout of clickable TextViews per row. Seller and manager sessions recolor the
 * top bar.
 */
package com.elrifen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.service.HomeUrlService;
import com.elrifen.app.utils.WYUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品搜索
 */
public class SearchActivity extends BaseActivity {
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        //自定义顶部状态栏高度
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity) * 120 / 100, false);

        if (UserSessionInfo.getInstance().isSeller()) {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        } else if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        //搜索
        editText = (EditText) findViewById(R.id.txtKey);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setInputType( InputType.TYPE_CLASS_TEXT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The cursor is moved to the end on every editor action, whether or not it is a
                // search.
                editText.setSelection(editText.getText().length());
                // Hardware Enter is accepted as well as the keyboard's search action. event may be
                // null for IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyBoard();
                    // Semicolons are stripped because keywords are joined and split on ';' when
                    // packed into rows, where one would split a keyword into several buttons.
                    String keyword = editText.getText().toString().trim().replace(";", "");
                    // An empty keyword is not saved but still opens the results screen with an
                    // empty searchKey.
                    if (!TextUtils.isEmpty(keyword)) {
                        new HomeUrlService().saveSearchKeyToDB("search_key", keyword);
                        editText.setText("");
                        initSearchHis();
                    }
                    startProductActivity(keyword);
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while there is text.
                if (TextUtils.isEmpty(editText.getText())) {
                    aQuery.find(R.id.buttonClose).gone();
                } else {
                    aQuery.find(R.id.buttonClose).visible();
                }
            }
        });

        //返回
        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //关闭
        aQuery.find(R.id.buttonClose).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        //删除历史记录
        aQuery.find(R.id.buttonDel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HomeUrlService().deleteSearchKey("search_key");
                initSearchHis();
            }
        });

        //历史记录显示
        initSearchHis();

        //热搜
        List<HomeUrlEntity> _dataList = new HomeUrlService().getFromDB("search_other");
        boolean showHot = false;
        // Only the first search_other record is used. Empty pieces between semicolons are dropped,
        // and if none remain the whole hot section is hidden.
        if (_dataList.size() > 0) {
            String[] _str = _dataList.get(0).getTitle().split(";");
            List<String> _arrayList = new ArrayList<String>();
            for (String strS: _str) {
                if (!TextUtils.isEmpty(strS)) {
                    _arrayList.add(strS);
                }
            }
            if (_arrayList.size() > 0) {
                showHot = true;
                createButton(R.id.layoutOther2, _arrayList);
            }
        }
        if (!showHot) {
            aQuery.find(R.id.layoutOther).gone();
        }
    }

    /**
     * Every search_key record with a non-empty title becomes a history button, and with none the
     * history section is hidden.
     */
    private void initSearchHis() {
        List<String> arrayList = new ArrayList<String>();
        List<HomeUrlEntity> dataList = new HomeUrlService().getFromDB("search_key");
        for (HomeUrlEntity item : dataList) {
            if (!TextUtils.isEmpty(item.getTitle())) {
                arrayList.add(item.getTitle());
            }
        }
        if (arrayList.size() > 0) {
            aQuery.find(R.id.layoutHis).visible();
            createButton(R.id.layoutHis2, arrayList);
        } else {
            aQuery.find(R.id.layoutHis).gone();
        }
    }

    //将数据组装成数组
    private List<String> listM = new ArrayList<String>();
    /**
     * Row budget in characters of the joined string, counting each keyword's trailing ';'.
     */
    private int maxSize = 18;
    private String newStr = "";
    /**
     * Holds the highest start getArray has been called with, and a call with a lower start returns
     * at once.
     */
    private int lastStart = 0;

    /**
     * Appends "keyword;" to newStr until the length reaches maxSize, then drops the keyword that
     * overflowed, stores the rest as one row in listM and restarts packing at that keyword. For
     * example, "green tea;" (10) plus "oolong;" (7) is 17, and adding "puer;" gives 22, so "green
     * tea;oolong;" becomes a row and the next row starts with puer. A single keyword of 18 or more
     * characters forms its own row and the restart skips past it. createButton adds whatever
     * remains in newStr.
     */
    private void getArray(List<String> _arrayList, int start) {
        if (start < lastStart) {
            return;
        }
        lastStart = start;

        for (int i=start;i<_arrayList.size();i++) {
            String _str = _arrayList.get(i) + ";";
            newStr = newStr + _str;
            int size = newStr.length();
            if (size >= maxSize) {
                if (size > _str.length()) {
                    newStr = newStr.substring(0, newStr.length() - _str.length());
                }
                listM.add(newStr);
                newStr = "";
                if (size == _str.length()) {i++;}
                getArray(_arrayList, i);
            }
        }
    }

    //创建按钮
    private void createButton(int layoutId, List<String> listString)  {
        // The packing state lives in shared fields and must be reset before each call, or rows
        // from the history list would carry over into the hot list.
        listM.clear();
        newStr = "";
        lastStart = 0;
        getArray(listString, 0);//将数据组装对应屏幕宽度
        if (!TextUtils.isEmpty(newStr)) {
            listM.add(newStr);
        }

        List<String> ends = new ArrayList<String>();
        LinearLayout container = (LinearLayout) thisActivity.findViewById(layoutId);
        container.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = WYUtils.dip2px(12);
        int marginY = margin / 2;
        layoutParams.setMargins(0, marginY, margin, marginY);

        for (String _str:listM) {
            LinearLayout layout = new LinearLayout(thisActivity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            for (String str: _str.split(";")) {
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                // ends makes each keyword appear only once per container, even if it occurs in
                // more than one packed row.
                if (ends.contains(str)) {
                    continue;
                }
                TextView textView = new TextView(thisActivity);
                textView.setText(str);
                textView.setBackgroundResource(R.drawable.selector_button);
                textView.setTextColor(thisActivity.getResources().getColorStateList(R.color.selector_button_color));
                textView.setTextSize(14);//设置字体大小
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;
                        // A tap searches for the button's text directly without writing it to
                        // history again.
                        startProductActivity(button.getText().toString());
                    }
                });
                // All buttons share one LayoutParams instance: no left margin, a 12 dp right
                // margin and 6 dp above and below.
                textView.setLayoutParams(layoutParams);
                layout.addView(textView);
                ends.add(str);
            }

            container.addView(layout);
        }

        if (listM.size() > 0) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回按钮退出搜索页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //显示搜索结果
    private void startProductActivity(String key) {
        Intent intent = new Intent(thisActivity, ProductsActivity.class);
        intent.putExtra("searchKey", key);
        startActivity(intent);
        // Finishing means back from the results screen does not return to search.
        finish();
    }
}
