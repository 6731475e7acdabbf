/*
 * Drives the first-launch flow. The main screen, started from the launcher intent, starts the
 * terms screen for a result. The test plays that screen by hand, then hands its result back to the
 * main screen through the Robolectric shadow. Acceptance is kept in default shared preferences
 * under welcometermsaccepted, which lets a later launch skip the terms screen. Cancelling leaves
 * that key empty and finishes the main screen.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class StartTest extends AppTest {

    @Test
    public void firstStartAsksForTheTermsThenGoesStraightToTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        // The main screen does not show the terms itself: it starts Welcome for a result, and the
        // shadow records that intent so the test can build the screen with the same extras.
        ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Welcome.class.getName(), asked.intent.getComponent().getClassName());
        finishTasks();
        // Before acceptance only the next-game page may appear in the stub server's log; any other
        // page fails this loop, and an empty log passes it.
        for (StubServer.Request request : server.log) assertEquals("mobile_json_nextgame.aspx", request.page);

        Welcome welcome = Robolectric.buildActivity(Welcome.class, asked.intent).setup().get();
        assertEquals("What's new in version 8.0.0", ((TextView) welcome.findViewById(R.id.welcomenew)).getText().toString());
        assertEquals("Device Identifiers", ((TextView) welcome.findViewById(R.id.dtitle)).getText().toString());
        assertTrue(((TextView) welcome.findViewById(R.id.terms)).getText().toString().contains("Terms of Use"));
        welcome.findViewById(R.id.buttonNext).performClick();
        // Next without the tick keeps the screen open, stores nothing and explains why with a
        // toast.
        assertFalse("Next without I agree accepts nothing", welcome.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(welcome).getString("welcometermsaccepted", ""));
        assertEquals("Please tick I agree to accept the Terms of Use and Privacy Policy", ShadowToast.getTextOfLatestToast());
        welcome.findViewById(R.id.termsagree).performClick();
        welcome.findViewById(R.id.buttonNext).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(welcome).getString("welcometermsaccepted", "").startsWith("accepted_"));

        // Results are not routed between activities built separately, so the result is delivered
        // by hand; RESULT_OK must keep the main screen open and start its loading, which the later
        // request for the latest page shows.
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());
        waitFor(() -> server.log.stream().anyMatch(request -> request.page.equals("mobile_json_latest.aspx")));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // A second launch finds the saved acceptance and starts no activity for a result.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void exitClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Welcome welcome = Robolectric.buildActivity(Welcome.class, asked).setup().get();
        welcome.findViewById(R.id.buttonExit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
        // On RESULT_CANCELED the main screen finishes, and the preference stays empty.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("welcometermsaccepted", ""));
    }
}
