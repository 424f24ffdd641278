/*
 * Plays Android's part for the start command and the tests, under Robolectric: it launches the
 * activities the app starts (pausing and stopping the one below, destroying finished ones), creates
 * and starts the services the app starts and destroys the ones it stops, hands a finished
 * activity's result to the one that started it for a result, plays any media as a 1 s sound, runs
 * the main looper while the app's background work finishes, and reads a screen's visible texts.
 * It plays no user.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AndroidPart {
    /** Activities in the task, bottom first. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** One line a screen reached, as printed. */
    public final List<String> screens = new ArrayList<>();
    /** Who started an activity for a result: the caller and its request. */
    private final Map<Activity, Object[]> resultTo = new HashMap<>();
    public boolean print;

    public AndroidPart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives external storage 1 GB free, so the app's image cache writes its files. */
    public void freeSpace() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** Launches an activity as the home screen's launcher would, then follows what the app starts. */
    public Activity launch(Class<? extends Activity> cls) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setClassName(app(), cls.getName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(i);
        follow(3000);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper for up to ms milliseconds, its clock going on with real time, starting
     * what the app starts, until quiet.
     */
    public void follow(long ms) {
        long end = System.currentTimeMillis() + ms;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = step();
            quiet = acted ? 0 : quiet + 1;
            if (!acted) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One round: services started or stopped, activities started or finished. */
    private boolean step() {
        ShadowApplication sa = shadowOf(app());
        boolean acted = false;
        Intent si;
        while ((si = sa.getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(si.getComponent().getClassName());
            if (sc != null) sc.destroy();
            acted = true;
        }
        while ((si = sa.getNextStartedService()) != null) {
            String name = si.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(load(name, Service.class), si).create();
                services.put(name, sc);
            }
            sc.withIntent(si).startCommand(0, 1);
            acted = true;
        }
        Intent ai = sa.getNextStartedActivity();
        if (ai != null) {
            start(ai);
            acted = true;
        }
        for (int n = stack.size() - 1; n >= 0; n--) {
            ActivityController<? extends Activity> c = stack.get(n);
            if (c.get().isFinishing()) {
                boolean wasTop = n == stack.size() - 1;
                stack.remove(n);
                if (wasTop) c.pause();
                Object[] caller = resultTo.remove(c.get());
                if (caller != null) {
                    shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                            shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                c.stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                    show();
                }
                acted = true;
            }
        }
        return acted;
    }

    private void start(Intent i) {
        if (i.getComponent() == null) return; // an intent for another app (browser, installer)
        String name = i.getComponent().getClassName();
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass().getName().equals(name)) {
                    c.get().finish();
                }
            }
        }
        if (below != null && below.get().getClass().getName().equals(name) && name.endsWith("WHMainActivity")) {
            below.newIntent(i); // singleTop
            return;
        }
        ShadowActivity.IntentForResult forResult = below == null ? null
                : shadowOf(below.get()).getNextStartedActivityForResult();
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(load(name, Activity.class), i).setup();
        if (below != null) below.stop();
        if (forResult != null) resultTo.put(c.get(), new Object[] {below.get(), forResult.intent});
        stack.add(c);
        show();
    }

    /** Prints (and records) the top activity and its visible texts. */
    public String show() {
        Activity a = top();
        if (a == null) return "";
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
        texts(a.getWindow().getDecorView(), sb);
        String line = sb.toString();
        screens.add(line);
        if (print) System.out.println("screen " + line);
        return line;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" [").append(t).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int n = 0; n < g.getChildCount(); n++) texts(g.getChildAt(n), sb);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> load(String name, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
