/*
 * Checks the update check that home runs after it starts: a newer version on the server brings a
 * dialog, the download goes to Robolectric's DownloadManager, and completing it starts an install
 * intent and posts a notification. home() signs in and advances the main looper 3 s, so the
 * welcome view's delayed work and the check run before the test looks. The expected version, log
 * and file path all come from run.server.seed. The second start in the same test checks that no
 * new prompt appears, and the other test gives the app the server's version so no dialog shows at
 * all.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.util.PreferenceManagerUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Update job: once the welcome view hides, home asks the stand-in server's update descriptor
 * (version 1.1) and offers the download; DownloadManager is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * Each test gets its own AppRun, which close() releases after the test.
     */
    private final AppRun run = new AppRun();

    @After
    public void close() {
        run.close();
    }

    /** Starts home signed in and lets the load and the welcome view's time pass. */
    private Activity home() {
        Activity home = run.home(AppRun.ZHANG);
        // Robolectric's main looper is paused, so idleFor is what lets the 3 s of delayed posts on
        // it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        run.android.follow(1000);
        return home;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalledOnceADay() {
        Activity home = home();
        assertTrue(run.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String content = ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
        assertTrue(content.contains(run.server.seed("update.version")));
        assertTrue(content.contains(run.server.seed("update.log")));

        dialog.findViewById(R.id.btn_positive).performClick();
        // The app keeps the id of the download it enqueued in preferences; that id selects the
        // request in the shadow DownloadManager.
        long id = PreferenceManagerUtil.getDownloadId(home);
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(run.server.base() + run.server.seed("update.path"),
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // The completion broadcast carries the same id, and idle() then delivers it to the app's
        // receiver on the main looper.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(run.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // An ACTION_VIEW with the Android package MIME type is the install request the app starts
        // for the file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected once the download has completed.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // the next start the same day asks no more
        home.finish();
        run.android.follow(1000);
        // After reset, getLatestDialog is null until a dialog is shown again, so null after the
        // second start means no new offer.
        ShadowDialog.reset();
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNewerVersionNoDialog() {
        // Making the installed versionName equal to the server's update version leaves nothing
        // newer to offer.
        shadowOf(run.app().getPackageManager()).getInternalMutablePackageInfo(
                run.app().getPackageName()).versionName = run.server.seed("update.version");
        home();
        run.android.follow(2000);
        // A stored check time above 0 shows the check ran even though no dialog appeared.
        assertTrue(PreferenceManagerUtil.getLastCheckUpdateTime(run.app()) > 0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
