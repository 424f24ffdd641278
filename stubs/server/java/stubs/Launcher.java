/*
 * The start command's launcher: plays Android's part only. It starts the stand-in server, points
 * the app at it, mounts external storage, launches WHStartingActivity as the home screen's
 * launcher would, follows the activities and services the app starts, and prints each screen it
 * reaches. Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import com.orange.weihu.activity.WHStartingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(9090);
        try {
            AndroidPart android = new AndroidPart();
            android.print = true;
            android.freeSpace();
            android.launch(WHStartingActivity.class);
            android.follow(5000);
            System.out.println("final " + android.show());
        } finally {
            server.stop();
        }
    }
}
