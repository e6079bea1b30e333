/*
 * Prepares every Robolectric test so the SDK behaves as it would in a newly started process.
 * setUpSdk starts the local server on port 18089 and then clears the SDK's singletons. Tests then
 * drive OpenBack directly or through startSdk. idle alternates between the SDK executor and the
 * main looper so that work handed back and forth between them has finished. tearDownSdk drains any
 * pending work before it stops the server.
 */
package com.belrefen.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrefen.OpenBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import standin.SdkServer;

/**
 * Runs each test on a fresh application, as a new process would: the SDK's singletons are
 * cleared, and the stand-in server serves stubs/data on the manifest's settings address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected SdkServer server;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OpenBack.setDebugLogLevel(OpenBack.LOG_LEVEL_ERROR);
        // UserTest.serve binds this same port again, so it must stop this server before starting
        // its own.
        server = new SdkServer(18089, new File("stubs/data"));
        server.start();
        // Robolectric gives each test a new Application, but static fields live on in the JVM, so
        // singletons left by the previous test are cleared here.
        restartProcess();
    }

    @After
    public void tearDownSdk() throws Exception {
        // A test that never initialized the SDK has no AppComponents, and idle would then fail on
        // the null instance.
        if (AppComponents.getInstance() != null) {
            // Drains queued SDK work so that it neither reaches a stopped server nor runs during
            // the next test.
            idle();
        }
        server.stop();
    }

    /**
     * Forgets the SDK's in-memory state, keeping what it stored.
     */
    protected static void restartProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{AppComponents.class, LifecycleManager.class}) {
            // Both classes must keep a static field named instance; after a rename,
            // getDeclaredField throws and every test fails in setup.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Waits until the commands dispatched so far, and those they dispatched, have run.
     */
    protected static void idle() throws Exception {
        // Four rounds cover work that passes between the executor and the main looper up to four
        // times; any deeper chain is still pending when idle returns.
        for (int i = 0; i < 4; i++) {
            // get() blocks until this empty task has run, which covers earlier tasks only if the
            // executor runs tasks in submission order.
            AppComponents.getInstance().executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void startSdk() throws Exception {
        OpenBack.initialize(app);
        OpenBack.setAppCode("MUCHOTACO");
        OpenBack.start();
        idle();
    }
}
