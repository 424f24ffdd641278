/*
 * End-to-end tests of VoiceClientActivity through AppRun. Setup registers 11111 and test4 on the
 * presence server, logs test4 in through the relay, starts the screen, presses login, and waits
 * for the logged-in status. Each test then either clicks the screen's buttons and checks, through
 * peerGets, the events test4's client receives, or makes test4 act through AppRun.friend and
 * checks the screen's text views and dialogs. The run is closed after every test.
 */
package com.orange.weihu.jni;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.orange.weihu.AppRun;
import com.orange.weihu.R;
import com.orange.weihu.net.UrlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The voice client's test screen, opened by its explicit intent; it logs in as 11111 and
 * talks to test4, whom the test plays through the voice relay.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceClientActivityTest {
    /**
     * A new AppRun per test instance, released in close.
     */
    private final AppRun run = new AppRun();
    private VoiceClientActivity screen;

    @Before
    public void openLoggedIn() throws Exception {
        for (String uid : new String[] {"11111", "test4"}) {
            AppRun.registerOnPresenceServer(uid);
        }
        AppRun.friend("voice/login?uid=test4&password=test4");
        // Starting an activity from the application context rather than from an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        run.app().startActivity(new Intent(run.app(), VoiceClientActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run.android.follow(500);
        // The cast assumes the started screen is the topmost activity once follow returns.
        screen = (VoiceClientActivity) run.android.top();
        screen.findViewById(R.id.login_btn).performClick();
        // Login completes asynchronously, so the status is polled for up to 5000 ms instead of
        // being checked once.
        assertTrue(run.until(() -> text(R.id.status_view).equals("state:1 message:logged in as 11111"), 5000));
    }

    @After
    public void close() {
        run.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until test4's client has received an event holding part. */
    private boolean peerGets(String part) {
        return run.peerGets("test4", part, 5000);
    }

    @Test
    public void buttonsCallHangUpAndChat() throws Exception {
        screen.findViewById(R.id.place_call_btn).performClick();
        // Events are matched as substrings of URL-encoded form fields; %40 is '@', so str1 begins
        // with "11111@".
        assertTrue(peerGets("what=0&arg1=5&str1=11111%40"));
        assertTrue(run.until(() -> text(R.id.status_view).equals("calling..."), 2000));
        screen.findViewById(R.id.hang_up_btn).performClick();
        assertTrue(peerGets("what=0&arg1=4&str1=11111%40"));

        ((TextView) screen.findViewById(R.id.send_msg_text)).setText("ping");
        screen.findViewById(R.id.send_msg_btn).performClick();
        // The sender appears by its full address, 11111@ plus UrlHelper.HOST.
        assertTrue(peerGets("what=3&arg1=0&username=11111%40" + UrlHelper.HOST + "&message=ping"));
        AppRun.friend("voice/chat?from=test4&to=11111&message=pong");
        // The received text accumulates one line per message: the own message is prefixed "Me:",
        // and the peer's message is prefixed with its full address.
        assertTrue(run.until(() -> text(R.id.received_msg_text).equals(
                "Me:ping\ntest4@" + UrlHelper.HOST + ":pong\n"), 5000));
    }

    @Test
    public void incomingCallShowsAcceptOrDeclineDialog() throws Exception {
        AppRun.friend("voice/call?from=test4&to=11111");
        // Until the call arrives there may be no dialog at all, so null is checked before
        // isShowing.
        assertTrue(run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        assertTrue(text(R.id.status_view).equals("incoming call from test4@" + UrlHelper.HOST));

        // Pressing the positive button answers the call, which test4 sees as an event and the
        // screen shows as "call answered".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(peerGets("what=0&arg1=1&str1=11111%40"));
        assertTrue(run.until(() -> text(R.id.status_view).equals("call answered"), 5000));
    }
}
