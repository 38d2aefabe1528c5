/*
 * Base of every UI test, run under Robolectric at one fixed screen size. Before each test it
 * starts and reseeds the stub server and clears the static "instance" field of several app
 * singletons. It also clears FileProvider's cached roots, then creates a new AppDriver, so nothing
 * leaks from the previous test. Login is layered: start launches on a device, smsLogin submits the
 * form, and loginAs chains both and waits for Main. ask calls the server's store directly under
 * its lock. serverAnswers swaps in a freshly seeded store whose answer for one api passes through
 * a caller's function.
 */
package com.elrifen.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;
import com.elrifen.server.Store;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base of the tests: a fresh server state, a fresh app process (its singletons dropped, as a new process has
 * none) and a device that runs the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /**
     * loginAs and switchTo use the same phone for every role, so the device id alone picks the
     * seeded account.
     */
    public static final String PARTNER = "partner-device";
    public static final String SELLER = "seller-device";
    public static final String MANAGER = "manager-device";
    public static final String FRIEND = "friend-device";

    protected AppDriver app;

    @Before
    public void startServer() throws Exception {
        Server.start();
        // Reseeds the store, so writes from the previous test never reach this one.
        Server.reset();
        for (String name : new String[] {"application.UserSessionInfo", "application.AppManager",
                "imageloader.ImageLoader", "service.ProductViewPagerService", "service.ProductDetailPagerService",
                "utils.OpenFileUtils"}) {
            // Every listed class must declare a static "instance" field; otherwise setup fails
            // with NoSuchFieldException.
            Field f = Class.forName("com.elrifen.app." + name).getDeclaredField("instance");
            f.setAccessible(true);
            // Static field, so null is passed as the receiver.
            f.set(null, null);
        }
        // FileProvider caches its roots, which name an earlier test's storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = new AppDriver();
    }

    /** Lets the answers still on their way reach this test's screens rather than the next test's. */
    @After
    public void settle() {
        // Runs after every test, whatever its outcome.
        app.idle(1000);
    }

    /** Starts the app from the launcher on the given device and waits for the Login screen. */
    protected LoginActivity start(String device) {
        // The device is set before launch, so the app starts under that id.
        app.device(device);
        app.launch(app.launcherIntent(null));
        return app.waitFor(LoginActivity.class, 20000);
    }

    /** Logs in by phone and SMS code on the Login screen; returns the next screen. */
    protected Activity smsLogin(String phone, String code) {
        // Kept so the wait can tell when the Login screen has been replaced.
        Activity login = app.current();
        ((EditText) login.findViewById(R.id.txtPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.txtCode)).setText(code);
        app.click(R.id.btnLogin);
        app.until(() -> app.current() != login, 20000);
        // Returns whatever screen came next. For an unseeded device that is RegionActivity rather
        // than Main, which callers check.
        return app.current();
    }

    /** Starts the app on a seeded device and logs in as its account, up to the Main screen. */
    protected MainActivity loginAs(String device) {
        start(device);
        smsLogin("13900000000", "1234");
        MainActivity main = app.waitFor(MainActivity.class, 20000);
        // A fixed pause so Main's first loads finish before a test reads it.
        app.idle(1500);
        return main;
    }

    /** What a pager does to a tab it leaves and comes back to: the tab's fragment (by its status) builds its view again. */
    protected void rebuildTab(FragmentActivity screen, String status) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (status.equals(f.getArguments().getString("status"))) {
                // Each commitNow runs at once, so the view is destroyed and then built again
                // before the idle below.
                screen.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                screen.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            }
        }
        app.idle(300);
    }

    /** The Mine page a role's class still keeps (its instance), or null once its screen is gone. */
    protected static Object pageOf(Class<?> page) throws Exception {
        // Returns null once the page's class has cleared its instance.
        Field f = page.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    /** What the server answers the given device (called straight on its state); params are name, value pairs. */
    protected static JSONObject ask(String api, String device, String... params) {
        Map<String, String> q = new HashMap<>();
        // deviceid goes in first, so a "deviceid" pair in params would replace it.
        q.put("deviceid", device);
        // Pairs are read two at a time; an odd trailing name is ignored. ("a","1","b") yields only
        // a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.put(params[i], params[i + 1]);
        }
        // The call runs while holding the store's monitor.
        synchronized (Server.store()) {
            return Server.store().call(api, q);
        }
    }

    /**
     * From here on the server, with a fresh seed state, answers api through change (the params and its own answer
     * in, what it sends out; null sends no answer, a 404), as a backend that fails or holds nothing would.
     */
    protected static void serverAnswers(String api, BiFunction<Map<String, String>, JSONObject, JSONObject> change)
            throws Exception {
        Field f = Server.class.getDeclaredField("store");
        f.setAccessible(true);
        // Replacing the static store also drops all data written so far. The seed is read from the
        // server.seed property, or from the stubs path when it is unset.
        f.set(null, new Store(new String(Files.readAllBytes(Paths.get(System.getProperty("server.seed",
                "stubs/server/seed.json"))), StandardCharsets.UTF_8)) {
            @Override
            public JSONObject call(String name, Map<String, String> q) {
                // The real answer is always computed first, so change sees it. Only the named api
                // is altered; every other call passes through.
                JSONObject r = super.call(name, q);
                return api.equals(name) ? change.apply(q, r) : r;
            }
        });
    }
}
