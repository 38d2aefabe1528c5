/*
 * Builds the "mine" page shown to tourists: a status-bar spacer, a header sized from the screen
 * width, and a register button that opens login. Instances follow the same one-per-activity rule
 * as the seller page, with `getInstance` and `release` comparing activities by identity.
 */
package com.elrifen.app.fragment;

import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.utils.WYUtils;

/**
 * Builds the "mine" page for tourists, one instance per screen like the seller page.
 */
public class UserTouristInfo {
    /**
     * The one shared instance, replaced when a different activity asks.
     */
    private static UserTouristInfo instance = null;
    private BaseActivity thisActivity = null;

    private UserTouristInfo(BaseActivity activity) {
        this.thisActivity = activity;
    }

    public static UserTouristInfo getInstance(BaseActivity activity) {
        if (instance == null || instance.thisActivity != activity) {
            instance = new UserTouristInfo(activity);
        }
        return instance;
    }

    /** The screen is gone: its instance goes too, rather than keep the finished screen. */
    public static void release(BaseActivity activity) {
        if (instance != null && instance.thisActivity == activity) instance = null;
    }

    public View getView() {
        View view = LayoutInflater.from(thisActivity).inflate(
                R.layout.fragment_mine_tourist, null);

        AQuery aQuery = new AQuery(view);

        // Sizes the spacer to the status bar's height in pixels, so the page content starts below
        // it.
        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

        aQuery.find(R.id.buttonRegister).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().startLoginActivity(thisActivity);
            }
        });

        // The same 720:400 header ratio as the seller page. For example, a 720-pixel-wide screen
        // gives a 400-pixel header.
        int height = WYUtils.getScreenWidth() * 400 / 720;
        aQuery.find(R.id.layoutTop).width(WYUtils.getScreenWidth(), false);
        aQuery.find(R.id.layoutTop).height(height, false);

        // Uses 48 dip instead of the seller page's 18, so the avatar's top sits 48 dip above the
        // header's middle.
        int padding = WYUtils.px2dip((height / 2) - WYUtils.dip2px(48));
        aQuery.find(R.id.imgHeader).margin(0, padding, 0, 0);

        return view;
    }
}
