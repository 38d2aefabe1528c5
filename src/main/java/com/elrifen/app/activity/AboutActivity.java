/*
 * Shows the about screen: it sizes the status bar spacer, tints the status bar and top bar by the
 * user's role, shows the app version and closes on the back button. It then fills a list with
 * three fixed menu titles through MenuAdapter2. The role checks run in order: partner, then
 * seller, then manager. A user matching none keeps the layout's own colours.
 */
package com.elrifen.app.activity;

import android.os.Bundle;
import android.view.View;

import com.elrifen.app.R;
import com.elrifen.app.adapter.MenuAdapter2;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.LinearLayoutForListView;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {

    private LinearLayoutForListView listView;
    private MenuAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        // Sets the spacer view to the system status bar height, so the top bar starts below the
        // status bar.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        //  如果是合伙人
        if (UserSessionInfo.getInstance().isPartner()) {
            aQuery.find(R.id.status_bar).background(R.color.colorTopbar);
            aQuery.find(R.id.topBar).background(R.color.colorTopbar);
        } else if (UserSessionInfo.getInstance().isSeller()) {
            // Only reached when the user is not a partner, so a user who is both partner and
            // seller gets the partner colour.
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        } else if (UserSessionInfo.getInstance().isManager()) {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }


        aQuery.find(R.id.txtVersion).text("版本号: " + WYUtils.getVersion());

        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must be assigned before bindMenu, which calls setAdapter on this view.
        listView = (LinearLayoutForListView) findViewById(R.id.listView);

        bindMenu();
    }

    /**
     * 绑定用户功能列表
     */
    private void bindMenu() {

        // Only the titles are set; every other NewsEntity field keeps its default. List order is
        // the display order.
        List<NewsEntity> ds = new ArrayList<NewsEntity>();
        NewsEntity ent;

        ent = new NewsEntity();
        ent.setTitle("版本更新");
        ds.add(ent);

        ent = new NewsEntity();
        ent.setTitle("使用协议");
        ds.add(ent);

        ent = new NewsEntity();
        ent.setTitle("用户声明");
        ds.add(ent);

        adapter = new MenuAdapter2(thisActivity, ds);
        listView.setAdapter(adapter);
    }
}
