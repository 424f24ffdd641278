/*
 * Tests registration on the home screen against a StubServer on port 9090, and the Base64 address
 * built from a name. Setup swaps the AsyncTask executor for one that runs each task inline, so the
 * home screen's network work is done by the time create returns. The helper resets the stored
 * registration flag, opens WHMainActivity, and reports the flag it leaves behind.
 */
package com.orange.weihu.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.orange.weihu.activity.WHMainActivity;
import com.orange.weihu.util.PreferenceManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PresenceParserTest {
    private static final String ME = "1850235592";

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(9090);
        // The home screen's tasks run to the end before create returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Runs the task on the calling thread instead of queuing it.
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the home screen, which registers the user when no registration is stored. */
    private boolean openHomeUnregistered(Application app) {
        // Clearing the flag makes every call attempt registration again.
        PreferenceManagerUtil.storeRegisterStatus(app, false);
        Robolectric.buildActivity(WHMainActivity.class).create();
        // Delivers results that the finished tasks posted back to the main looper.
        ShadowLooper.idleMainLooper();
        return PreferenceManagerUtil.getRegisterStatus(app);
    }

    @Test
    public void registrationSucceedsOnlyForANewUser() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManagerUtil.storeWeiboAccessInfo(app, server.signIn(ME), "86400", ME);
        PreferenceManagerUtil.savePreUserId(app, ME);

        // The first open registers ME and stores true. The second attempt finds ME already known
        // to the stub server, so the flag stays false.
        assertTrue(openHomeUnregistered(app));
        assertFalse(openHomeUnregistered(app));
    }

    @Test
    public void base64NameIsOneLineAddress() {
        // The name is Base64-encoded on a single line and followed by "@" and UrlHelper.HOST.
        assertEquals("5byg5LiJ@" + UrlHelper.HOST, UrlHelper.getBase64Name("张三"));
    }
}
