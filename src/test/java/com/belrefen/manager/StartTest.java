/*
 * Checks three things: start refuses without an app code, start succeeds once one is set, and the
 * app code, the auto-start flag and the started state survive a simulated process restart.
 */
package com.belrefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrefen.OpenBack;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void startsWithAppCodeAndKeepsSettingsAcrossInitialize() throws Exception {
        OpenBack.initialize(app);
        // No app code has been set yet, so start returns false.
        assertFalse(OpenBack.start());

        OpenBack.setAppCode("MUCHOTACO");
        OpenBack.setAutoStart(true);
        assertTrue(OpenBack.start());
        assertTrue(OpenBack.isStarted());
        idle();
        assertTrue(OpenBack.areMessagesLoaded());
        assertTrue(OpenBack.stop());
        assertFalse(OpenBack.isStarted());

        restartProcess();
        OpenBack.initialize(app);
        assertEquals("MUCHOTACO", OpenBack.getAppCode());
        assertTrue(OpenBack.isAutoStartEnabled());
        // Even though stop ran before the restart, initialize with auto start enabled reports the
        // SDK as started.
        assertTrue(OpenBack.isStarted());
    }
}
