/*
 * Sets up the base class every Robolectric test here extends. Before each test a new stub server
 * starts, and after each test the background task queue and the main looper are drained. The
 * helpers launch `MainActivity` past its first-run preferences and run the paused main looper on
 * demand. `waitFor` alternates short sleeps with looper runs, because network tasks finish on real
 * background threads and only post their results to the main looper.
 */
package www.ufovideonewslinks.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server at its seed state, and the main screen started
 * through its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new instance for each test; tests read its request log and edit its data between loads.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /** Lets the tasks a test started end inside it, so that none of them lands in the next test. */
    @After
    public void finishTasks() throws Exception {
        // A no-op task queued on the serial executor runs only after every task queued before it.
        // Waiting up to 15 s for it, or a TimeoutException, means earlier `doInBackground` calls
        // are done; the idle afterwards runs the `onPostExecute` calls they posted. This covers
        // only tasks started on the serial executor.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(15, TimeUnit.SECONDS);
        idle();
    }

    /**
     * An explicit component plus MAIN and LAUNCHER, the same intent a home screen sends.
     */
    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** Starts MainActivity as the launcher does, after the terms were accepted (and what's new seen). */
    protected MainActivity startMain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("welcometermsaccepted", "accepted_test").putBoolean("whats_new_800", false).commit();
        // `setup()` runs create, start, post-create, resume and visible in order; the idle after
        // it runs what those steps posted, such as the first loads' results.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        idle();
        return controller.get();
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        // In Robolectric's paused looper mode, posted runnables wait until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, while requests run on their threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked right after the first idle, so one that already holds returns
        // without sleeping. Otherwise each pass sleeps 20 ms for background threads, then runs
        // what they posted, and fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Pulls a SwipeRefreshLayout down from the top as a finger does, then ends its spinner's
     * animation, which Robolectric does not run, so that it tells its listener.
     */
    protected static void pullToRefresh(View layout) throws Exception {
        // All events share one timestamp. The finger goes down at y=10, moves in 20 px steps from
        // 30 to 610 (30 moves) and lifts at 610, a 600 px drag fed as a continuous gesture.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
        // Reads the private listener by reflection; a NoSuchFieldException here means the support
        // library's field name differs.
        Field animationEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        animationEnd.setAccessible(true);
        ((Animation.AnimationListener) animationEnd.get(layout)).onAnimationEnd(null);
    }
}
