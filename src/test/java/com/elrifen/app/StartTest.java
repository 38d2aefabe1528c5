/*
 * Checks that launching from the launcher intent, with no deep link, reaches LoginActivity within
 * 20000 ms.
 */
package com.elrifen.app;

import com.elrifen.app.activity.LoginActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void freshInstallFromLauncherEndsOnLogin() {
        app.launch(app.launcherIntent(null));
        app.waitFor(LoginActivity.class, 20000);
    }
}
