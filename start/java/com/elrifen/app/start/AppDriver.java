/*
 * Keeps its own stack of Screen records, one per activity it builds, and moves the app forward
 * only through step(). Each step runs the main looper for 50 ms and answers the top screen's
 * newest permission request. It also opens every activity started since the last step, and pops
 * finished screens, handing their results down. launch, until, idle, click and tap all end in step
 * loops, so the stack and the looper move only while one of them runs. The view helpers read what
 * is shown through layers() and match texts after trimming. Intents that resolve to no loadable
 * class land in outside instead of on the stack.
 */
package com.elrifen.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * One built activity: its controller, the intent it was built from, and the request code it
     * was started with, or -1 when no result was asked for. step() uses the last two to hand its
     * result to the screen below.
     */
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
    /**
     * Built screens, bottom to top; current() is always the last entry.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * The permission request already granted, kept so step() answers each request object once.
     */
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
        // -1 marks a screen opened without asking for a result, so nothing is handed back when it
        // finishes.
        open(intent, -1);
        // Gives the first screen, and any activities it starts at once, 300 ms of real time before
        // the top screen is returned.
        idle(300);
        return current();
    }

    public Activity current() {
        // Null only while no screen has been opened yet or all have been popped.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMs) {
        until(() -> type.isInstance(current()), timeoutMs);
        // until may have timed out, so the type is checked again to fail with the name of the
        // screen actually on top.
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but on "
                    + (current() == null ? "no screen" : current().getClass().getSimpleName()));
        }
        return (T) current();
    }

    /** Runs the app until cond holds or timeoutMs of real time pass; returns cond's last value. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        // The deadline is in wall-clock time, not looper time, so slow server threads count
        // against it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The step comes before the check, so the condition always sees at least one step,
            // even with a timeout of 0.
            step();
            if (cond.getAsBoolean()) {
                return true;
            }
            // The condition is tested before the deadline, so a condition that holds on the last
            // pass still gives true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 20 ms real sleep between steps lets requests on other threads progress. With a
            // 100 ms timeout that is roughly four or five passes, depending on how long each step
            // takes.
            sleep(20);
        }
    }

    /** Runs the app for millis of real time. */
    public void idle(long millis) {
        // A condition that never holds makes until run for the whole time.
        until(() -> false, millis);
    }

    /** Clicks the view with the given id on the current screen, then lets the app react. */
    public void click(int id) {
        View v = current().findViewById(id);
        if (v == null) {
            // The message names the missing id by its resource entry name, not its number.
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle(200);
    }

    public static Dialog dialog() {
        // Only ShadowDialog's latest dialog is checked, and only while it still shows; an older
        // dialog left showing beneath it is not returned.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The showing dialog's window, or null. */
    public static View dialogView() {
        Dialog d = dialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    /** Whether the showing dialog shows text. */
    public static boolean dialogShows(String text) {
        View v = dialogView();
        return v != null && find(v, text) != null;
    }

    /** What the user sees, top first: the showing dialogs, then the screen (on Main: its current tab's page). */
    public List<View> layers() {
        List<View> out = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown list from its end, so the latest dialog comes first; dismissed dialogs
        // and those whose decor view is detached are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().isAttachedToWindow()) {
                out.add(shown.get(i).getWindow().getDecorView());
            }
        }
        Activity a = current();
        if (a instanceof MainActivity) {
            // The page is found by the tag FragmentPagerAdapter gives its fragments:
            // android:switcher:, the pager id and the current position. On tab 2 that is
            // android:switcher:<viewPager id>:2.
            ViewPager vp = a.findViewById(R.id.viewPager);
            out.add(((MainActivity) a).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + vp.getCurrentItem()).getView());
        } else {
            out.add(a.getWindow().getDecorView());
        }
        return out;
    }

    /** The shown text view reading text in the topmost layer that has one, or null. */
    public TextView find(String text) {
        // Layers are searched top first, so a dialog's match wins over the same text on the screen
        // beneath.
        for (View layer : layers()) {
            TextView t = find(layer, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    public boolean shows(String text) {
        return find(text) != null;
    }

    /** Every visible text the user sees, top layer first. */
    public List<String> texts() {
        List<String> all = new ArrayList<>();
        for (View layer : layers()) {
            all.addAll(texts(layer));
        }
        return all;
    }

    /** Taps the text the user sees, once it shows, in the topmost layer that shows it. */
    public void tap(String text) {
        // Waits up to 10 s for the text but taps regardless. If it never shows, tap finds no hit
        // and throws, listing what was seen.
        until(() -> shows(text), 10000);
        tap(layers(), text);
    }

    /** Taps the text under root. */
    public void tap(View root, String text) {
        tap(Collections.singletonList(root), text);
    }

    /**
     * Taps as a finger on the text would: the nearest view with a click listener or the list row holding it, else
     * the nearest clickable view (tabs, menu items); then lets the app react.
     */
    private void tap(List<View> roots, String text) {
        // Collects the texts of every root that had nothing tappable, for the failure message.
        List<String> seen = new ArrayList<>();
        for (View root : roots) {
            List<TextView> hits = new ArrayList<>();
            collect(root, text, hits);
            // Two passes over all the hits: first an ancestor with a click listener or a row of an
            // AdapterView, then any clickable ancestor. So a parent with a listener beats a
            // clickable view nested inside it.
            for (boolean listenersOnly : new boolean[] {true, false}) {
                for (View v : hits) {
                    // Climbs from the hit through its parents until the parent is no longer a
                    // View, i.e. past the root.
                    for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                        if (listenersOnly ? c.hasOnClickListeners() : c.isClickable()) {
                            c.performClick();
                        } else if (listenersOnly && c.getParent() instanceof AdapterView) {
                            AdapterView<?> list = (AdapterView<?>) c.getParent();
                            int pos = list.getPositionForView(c);
                            list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                        } else {
                            // Neither case holds here: try the next ancestor up.
                            continue;
                        }
                        // Only the first match is tapped; then the app runs 300 ms to react.
                        idle(300);
                        return;
                    }
                }
            }
            seen.addAll(texts(root));
        }
        throw new AssertionError("nothing to tap shows \"" + text + "\" in " + seen);
    }

    /** Taps the Main screen's tab at index, as a finger would, and lets its page show. */
    public void tab(int index) {
        TabLayout tabs = current().findViewById(R.id.indicator);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        // 500 ms lets the pager switch and the new page's fragment attach.
        idle(500);
    }

    /** Opens the Main screen's Mine tab; returns its page. */
    public View mine() {
        tab(3);
        List<View> layers = layers();
        // The screen's page is always the last layer, beneath any showing dialogs.
        return layers.get(layers.size() - 1);
    }

    /** Scrolls the list (or scroll view) to its end and drags it up, as a finger does there to load the next page. */
    public void pullUp(View content) {
        // The drag goes to the grandparent of content, which must be the pull-to-refresh view
        // holding it.
        View ptr = (View) content.getParent().getParent();
        if (content instanceof AbsListView) {
            ((AbsListView) content).setSelection(((AbsListView) content).getCount() - 2);
        } else {
            // ScrollView.scrollTo clamps, so scrolling by the child's full height lands at the
            // bottom.
            content.scrollTo(0, ((ScrollView) content).getChildAt(0).getHeight());
        }
        idle(300);
        long t = SystemClock.uptimeMillis();
        // The finger goes down in the middle, 20 px above the bottom edge.
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 20;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart in event time, each 80 px higher: the finger rises 800 px in 200
        // ms and lifts at 300 ms, 800 px above the start.
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 80, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 800, 0));
        idle(300);
    }

    /** The list of the pull-to-refresh view R.id.listView under root. */
    @SuppressWarnings("unchecked")
    public static <T extends AbsListView> T list(View root) {
        // R.id.listView under root must be a PullToRefreshAdapterViewBase; what comes back is the
        // list it wraps, cast to the caller's type.
        return (T) ((PullToRefreshAdapterViewBase<?>) root.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The first fragment of the type on the screen, its pages' fragments included. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Breadth first: the activity's fragments, then the children of each added fragment, in
        // the order found.
        List<Fragment> todo = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.remove(0);
            if (type.isInstance(f)) {
                return (T) f;
            }
            // Only added fragments are opened for children; a fragment that is not added
            // contributes no children.
            if (f.isAdded()) {
                todo.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text of the view with the given id on the current screen. */
    public String text(int id) {
        return text(current(), id);
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // Throws if the id is absent under root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first visible text view under root reading text (outer blanks and zero-width spaces left out), or null. */
    public static TextView find(View root, String text) {
        List<TextView> hits = new ArrayList<>();
        collect(root, text, hits);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private static void collect(View v, String text, List<TextView> hits) {
        // A hidden or gone view hides its whole subtree, so nothing below it matches.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Zero-width spaces are removed before trimming, so a label padded with them equals the
        // plain text. The match is of the whole text, never a part of it.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replace("\u200b", "").trim())) {
            hits.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), text, hits);
            }
        }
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
            // Blank texts are left out; kept ones are trimmed, but unlike matching in find they
            // keep any zero-width spaces.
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
        // Runs the main looper's tasks due within the next 50 ms of its clock and advances that
        // clock, so each step moves app time 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = current();
        if (top != null && !top.isFinishing()) {
            ShadowActivity.PermissionsRequest req = shadowOf(top).getLastRequestedPermission();
            // The shadow keeps returning the last request until a new one is made, so identity
            // with answered stops it from being granted again on every step.
            if (req != null && req != answered) {
                answered = req;
                // Grants in the shadow's permission state first, so checks made inside
                // onRequestPermissionsResult see the permissions held.
                shadowOf(app).grantPermissions(req.requestedPermissions);
                int[] granted = new int[req.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }
        }
        Intent next;
        // Drains every activity started since the last step, oldest first.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int requestCode = -1;
            // The for-result queue is only consumed when its head is this same intent object. A
            // plain start thus leaves the pending for-result entry for the intent it belongs to.
            ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == next) {
                shadowOf(app).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            open(next, requestCode);
        }
        // Walks from the top down, so removing at i never shifts entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            Activity a = s.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                // After the removal, i equals the new size only if the removed screen was the top.
                boolean wasTop = i == stack.size();
                // A screen that is finishing but not yet destroyed is run through pause, stop and
                // destroy here.
                if (!a.isDestroyed()) {
                    s.controller.pause().stop().destroy();
                }
                // Only when the top went away does the screen below get anything. It is handed the
                // result first if one was asked for (request code 0 or more), then restarted and
                // resumed. A screen opened with code 5 that finishes with RESULT_OK hands
                // RESULT_OK and its result intent down.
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
            // An explicit component names the class; otherwise the package manager resolves it. A
            // null resolution or a class that cannot be loaded throws and lands in the catch.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (Exception e) {
            // Not one of the app's screens (dialer, camera, installer...): the host keeps it.
            outside.add(intent);
            return;
        }
        // With CLEAR_TOP or CLEAR_TASK, or for any class whose name ends in MainActivity, the
        // instance of that class nearest the top is reused. Every screen above it is finished and
        // destroyed, and it gets the intent through newIntent and is resumed. With no such
        // instance, a new screen is built below.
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
            // A top that is already finishing is not paused or stopped here; step() destroys it
            // once it is seen finishing.
            if (!top.isFinishing()) {
                stack.get(stack.size() - 1).controller.pause().stop();
            }
        }
        // setup() takes the new activity through create, start, post-create, resume and visible
        // before it is pushed.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Screen(c, intent, requestCode));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so until keeps looping; later
            // sleeps then return at once.
            Thread.currentThread().interrupt();
        }
    }
}
