/*
 * Sets up process-wide state when the app starts: it exposes the Application object through a
 * static accessor, creates the database tables, and registers a listener that logs each activity
 * lifecycle change. Android calls onCreate once per process, before any activity is created, so
 * this setup is in place before any screen runs.
 */
package com.elrifen.app.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elrifen.app.service.DBService;
import com.elrifen.app.utils.WYUtils;

public class WYApplication extends Application {
    private static WYApplication instance;

    public WYApplication() {
    }

    /**
     * Returns null until onCreate has run.
     */
    public static WYApplication getInstance() {
        return instance;
    }

    //应用程序入口
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before DBService.createTable, so any getInstance call from that point on gets
        // this object.
        instance = this;

        DBService.createTable();

        // Each callback only logs the event name and the activity's toString through WYUtils.e;
        // none of them changes any state.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                WYUtils.e("onActivityCreated===" + activity.toString());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                WYUtils.e("onActivityStarted===" + activity.toString());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                WYUtils.e("onActivityResumed===" + activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                WYUtils.e("onActivityPaused===" + activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                WYUtils.e("onActivityStopped===" + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                WYUtils.e("onActivitySaveInstanceState===" + activity.toString());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                WYUtils.e("onActivityDestroyed===" + activity.toString());
            }
        });
    }
}
