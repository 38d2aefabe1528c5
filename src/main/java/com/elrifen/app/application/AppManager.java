/*
 * Registered screens are held in one shared list; exitApp and startLoginActivity both end in
 * finishAll, which closes whatever is still open and then empties the list.
 */
package com.elrifen.app.application;

import android.app.Activity;
import android.content.Intent;

import com.elrifen.app.activity.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens (weakly, so finished ones can be collected) to close them all at
 * once. exitApp finishes every screen; startLoginActivity logs out, opens the login screen and
 * finishes the others.
 */
public class AppManager {

    private static AppManager instance;
    private List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    public void exitApp() {
        finishAll();
    }

    /**
     * The login screen is launched before finishAll runs; startActivity only queues the launch, so
     * the new screen cannot be in the list yet and survives the sweep.
     */
    public void startLoginActivity(Activity activity) {
        UserSessionInfo.clear();
        activity.startActivity(new Intent(activity, LoginActivity.class));
        finishAll();
    }

    private void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            // Skips references already cleared and screens already finishing, so finish is not
            // called twice on the same screen.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
