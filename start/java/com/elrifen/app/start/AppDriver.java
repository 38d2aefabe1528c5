package com.elrifen.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the part of the device under Robolectric: it starts each activity the app starts, hands results back to
 * the screen that asked for them, answers permission requests as a user who allows them, and runs the main
 * looper (and its clock) while the app's requests to the server run on their own threads.
 */
public class AppDriver {

    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    /** Intents handed to outside apps (camera, gallery, WeChat, installer...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** The device's IMEI, which the app sends as its device id. */
    public AppDriver device(String imei) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        return this;
    }

    /** The launcher's intent for the app, with an optional deep link. */
    public Intent launcherIntent(String link) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            intent.setData(android.net.Uri.parse(link));
        }
        return intent;
    }

    public Activity launch(Intent intent) {
        open(intent, -1);
        idle(300);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMs) {
        until(() -> type.isInstance(current()), timeoutMs);
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but on "
                    + (current() == null ? "no screen" : current().getClass().getSimpleName()));
        }
        return (T) current();
    }

    /** Runs the app until cond holds or timeoutMs of real time pass; returns cond's last value. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    /** Runs the app for millis of real time. */
    public void idle(long millis) {
        until(() -> false, millis);
    }

    /** Clicks the view with the given id on the current screen, then lets the app react. */
    public void click(int id) {
        View v = current().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle(200);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every visible text under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = current();
        if (top != null && !top.isFinishing()) {
            ShadowActivity.PermissionsRequest req = shadowOf(top).getLastRequestedPermission();
            if (req != null && req != answered) {
                answered = req;
                shadowOf(app).grantPermissions(req.requestedPermissions);
                int[] granted = new int[req.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == next) {
                shadowOf(app).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            open(next, requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            Activity a = s.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                boolean wasTop = i == stack.size();
                if (!a.isDestroyed()) {
                    s.controller.pause().stop().destroy();
                }
                if (i > 0 && wasTop) {
                    Activity below = stack.get(i - 1).controller.get();
                    if (s.requestCode >= 0) {
                        ShadowActivity sa = shadowOf(a);
                        shadowOf(below).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
                    }
                    stack.get(i - 1).controller.restart().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (Exception e) {
            // Not one of the app's screens (dialer, camera, installer...): the host keeps it.
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0
                || type.getName().endsWith("MainActivity")) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        Screen s = stack.remove(stack.size() - 1);
                        s.controller.get().finish();
                        s.controller.pause().stop().destroy();
                    }
                    stack.get(i).controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            Activity top = current();
            if (!top.isFinishing()) {
                stack.get(stack.size() - 1).controller.pause().stop();
            }
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Screen(c, intent, requestCode));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
