/*
 * Checks where the starting activity sends the user, based on what the default shared preferences
 * hold. start() writes the token and uid before building the activity, because setup() runs
 * create, start and resume, and the route is chosen during them. With no token, or an empty one,
 * it starts WHAuthorizeActivity and stays open; with a stored token it starts WHMainActivity and
 * finishes itself.
 */
package com.orange.weihu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WHStartingActivityTest {

    private WHStartingActivity start(String token) {
        // With null nothing is written, so the keys are absent; an empty string is written and
        // tested as a case of its own.
        if (token != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("access_token", token).putString("uid", "1000000001").commit();
        }
        return Robolectric.buildActivity(WHStartingActivity.class).setup().get();
    }

    @Test
    public void noTokenRoutesToLogin() {
        WHStartingActivity a = start(null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WHAuthorizeActivity.class.getName(), next.getComponent().getClassName());
        // The login route leaves the starting activity running, while the home route finishes it.
        assertFalse(a.isFinishing());
    }

    @Test
    public void emptyTokenCountsAsLoggedOut() {
        Intent next = shadowOf(start("")).getNextStartedActivity();
        assertEquals(WHAuthorizeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedTokenRoutesToHome() {
        WHStartingActivity a = start("token");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WHMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
