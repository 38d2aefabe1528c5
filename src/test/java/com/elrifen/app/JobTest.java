package com.elrifen.app;

import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Base of the jobs' tests: a fresh server state and a device that runs the app as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class JobTest {

    protected AppDriver app;

    @Before
    public void startServer() {
        Server.start();
        Server.reset();
        app = new AppDriver();
    }
}
