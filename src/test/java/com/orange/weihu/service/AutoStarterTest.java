/*
 * Checks the boot job: with a stored user id, the boot-completed broadcast makes AutoStarter start
 * WHKeepAliveService, and without one no service is started. bootAndNextService sends the
 * broadcast, idles the main looper so the receiver runs, and returns the next service start the
 * app recorded, or null.
 */
package com.orange.weihu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.orange.weihu.util.PreferenceManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boot job: the system's boot-completed broadcast reaches AutoStarter through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootAndNextService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the receiver only runs once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsKeepAliveServiceForStoredUser() {
        PreferenceManagerUtil.savePreUserId(app, "1850235592");
        assertEquals(WHKeepAliveService.class.getName(),
                bootAndNextService().getComponent().getClassName());
    }

    @Test
    public void bootWithoutStoredUserStartsNothing() {
        // Fresh preferences hold no user id, and null means startService was never called.
        assertNull(bootAndNextService());
    }
}
