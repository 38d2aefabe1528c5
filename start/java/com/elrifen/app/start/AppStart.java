/*
 * main turns each --key value pair into a system property and runs the nested Launch class through
 * JUnitCore, exiting 1 if it failed. Launch reads those properties back inside the runner. It
 * drives everything through one AppDriver: an optional device id, the launch, a wait past
 * LoadingActivity, an optional login, then a 3 second settle before it reads the screen. Printing
 * and drawing both use the top screen and at most the latest showing dialog.
 */
package com.elrifen.app.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.elrifen.app.R;
import com.elrifen.app.activity.LoadingActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.server.Server;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the server replacement and launches LoadingActivity with the launcher's intent under
 * Robolectric (the host), allows what the app asks for, runs it until the first screen a user can act on, prints
 * that screen's visible texts and writes a PNG of it. It asserts nothing.
 * Options: --device IMEI (start as a seeded account's device), --link elrifen://starttype=products&amp;id=ID,
 * --login PHONE (then logs in on Login with that phone and an SMS code, as a user would), --out file.png (default target/start.png), --seed file.json (the server's seed, default stubs/server/seed.json).
 */
public class AppStart {

    public static void main(String[] args) {
        // Arguments go in pairs, and a trailing key without a value is ignored. --seed becomes
        // server.seed and any other key start.<key>; --out a.png sets start.out to a.png.
        for (int i = 0; i + 1 < args.length; i += 2) {
            String key = args[i].replaceFirst("^--", "");
            System.setProperty(key.equals("seed") ? "server.seed" : "start." + key, args[i + 1]);
        }
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit code is 0 only when the run had no failures, so a thrown exception inside
        // Launch gives 1.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics make draw() paint real pixels into the PNG. The qualifiers give a 360 by 640
     * dp screen at xhdpi, i.e. 720 by 1280 px.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // Inside the host's sandbox, as the tests start it: its https then runs on the same security providers.
            Server.start();
            AppDriver driver = new AppDriver();
            String device = System.getProperty("start.device");
            if (device != null) {
                driver.device(device);
            }
            driver.launch(driver.launcherIntent(System.getProperty("start.link")));
            // Stops waiting as soon as another screen is on top or a dialog shows; after 20 s it
            // goes on regardless.
            driver.until(() -> !(driver.current() instanceof LoadingActivity) || AppDriver.dialog() != null, 20000);
            String phone = System.getProperty("start.login");
            // The login option is ignored unless the app actually stopped on Login.
            if (phone != null && driver.current() instanceof LoginActivity) {
                // As a user would: the phone number, an SMS code, then 登录.
                Activity login = driver.current();
                ((EditText) login.findViewById(R.id.txtPhone)).setText(phone);
                ((EditText) login.findViewById(R.id.txtCode)).setText("1234");
                driver.click(R.id.btnLogin);
                // Waits for a screen other than this Login instance to be on top, for up to 20 s.
                driver.until(() -> driver.current() != login, 20000);
            }
            driver.idle(3000);
            Activity screen = driver.current();
            Dialog dialog = AppDriver.dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + (dialog != null ? " (dialog)" : ""));
            // The screen's texts are printed even under a dialog; the dialog's texts follow,
            // marked.
            for (String t : AppDriver.texts(screen.getWindow().getDecorView())) {
                System.out.println("  " + t);
            }
            if (dialog != null) {
                for (String t : AppDriver.texts(root)) {
                    System.out.println("  [dialog] " + t);
                }
            }
            View decor = screen.getWindow().getDecorView();
            // The bitmap takes the screen's size, and the dialog's window is drawn over it,
            // centred. A 600 px wide dialog on a 720 px screen is shifted 60 px right.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            if (dialog != null) {
                View dv = dialog.getWindow().getDecorView();
                Canvas c = new Canvas(bitmap);
                c.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            // FileOutputStream throws if the folder of the path does not exist; it is not created
            // here.
            String out = System.getProperty("start.out", "target/start.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("PNG: " + out);
        }
    }
}
