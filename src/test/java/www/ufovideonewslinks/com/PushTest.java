/*
 * Drives the push message service directly with built messages and checks what each message type
 * changes: the section counters held in AppConfig, the tab labels, the one posted notification and
 * where a tap on it leads. Before every test the AppConfig statics that push handling reads and
 * writes are reset and a new service is set up, so no counter, source or request state carries
 * over from an earlier test. Most tests start MainActivity first. The ones that don't check what
 * happens before the terms are accepted or while no activity is running. The helpers build a
 * message from key/value pairs, read notification id 1, and turn a notification's content intent
 * back into the Intent it holds.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.FragmentWall_Nickname;
import zalvirex.api.ViewLink;

public class PushTest extends AppTest {

    Context app;
    SharedPreferences prefs;
    /**
     * A new instance is set up before every test, so no test reuses state kept in an earlier
     * service object.
     */
    FCMListenerService service;
    NotificationManager notifications;

    /**
     * Runs before every test and resets the statics to a known state: terms not accepted, every
     * counter "0", no saved sources, no nickname request and no read links. Without this, a count
     * left by one test would show up in the next test's assertions.
     */
    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppConfig.termsAccepted = "";
        // The chained assignment gives all four counters the same "0", so a test that expects "0"
        // afterwards proves that its push left that counter alone.
        AppConfig.linksCount = AppConfig.wallCount = AppConfig.pollsCount = AppConfig.lineupCount = "0";
        AppConfig.savedSources = new HashMap<String, String>();
        AppConfig.nicknameRequested = 0;
        AppConfig.readLinks = new HashMap<String, String>();
        // setupService creates the service and runs its onCreate, as the system would, before any
        // onMessageReceived call.
        service = Robolectric.setupService(FCMListenerService.class);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * data is a flat list of key, value, key, value, so an odd count throws on data[i + 1]. For
     * example push("wall_update", "count", "3") gives type wall_update with the map {count=3}. A
     * null type gives a message with no type.
     */
    static RemoteMessage push(String type, String... data) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        return new RemoteMessage("/topics/ufo", type, map);
    }

    /**
     * Every message in these tests posts under id 1. Null means nothing was posted, which is how
     * the tests check that a notification was suppressed.
     */
    Notification posted() {
        return shadowOf(notifications).getNotification(1);
    }

    static Intent tap(Notification notification) {
        // Checked on every tap, so each test that follows a notification also checks that its
        // PendingIntent is immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredWithTheServer() throws Exception {
        startMain();
        service.onNewToken("token-1");
        JSONObject devices = server.data.getJSONObject("push").getJSONObject("devices");
        String device = AppUtils.getDeviceId(app);
        // Registration reaches the stub server asynchronously, so the test polls until the
        // device's entry appears before it reads the token and version code.
        waitFor(() -> devices.has(device));
        assertEquals("token-1", devices.getJSONObject(device).getString("token"));
        assertEquals("800", devices.getJSONObject(device).getString("vcode"));
        assertEquals("token-1", prefs.getString("fcmtoken", ""));
    }

    @Test
    public void nothingHappensBeforeTheTermsAreAccepted() {
        service.onMessageReceived(push("wall_update", "count", "3", "payload", "New post"));
        assertEquals("0", AppConfig.wallCount);
        assertNull(posted());
    }

    @Test
    public void aPushWithNoTypeUpdatesTheTabsAndNotifiesNothing() throws Exception {
        MainActivity main = startMain();
        finishTasks();  // the sections' first loads
        // The index is looked up in SECTIONS, so the test keeps working if the tabs are reordered.
        int wall = Arrays.asList(MainActivity.SECTIONS).indexOf("wall");
        // The counter is set by hand. A push with no type carries no count, so "Wall (2)" can only
        // come from refreshing the labels from the current counters.
        AppConfig.wallCount = "2";
        service.onMessageReceived(push(null, "payload", "Hello"));
        // The tab text is checked only after queued main-looper work has run.
        idle();
        assertEquals("Wall (2)", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(wall).getText().toString());
        assertNull(posted());
    }

    @Test
    public void aWallPushSetsItsCounterAndItsNotificationOpensTheWall() throws Exception {
        MainActivity main = startMain();
        finishTasks();  // the sections' first loads
        int wall = Arrays.asList(MainActivity.SECTIONS).indexOf("wall");
        // A count of 3 is stored as the string "3" in AppConfig.wallCount and shows as "Wall (3)"
        // on the tab. The payload becomes the notification text.
        service.onMessageReceived(push("wall_update", "count", "3", "payload", "Nick mentioned you"));
        idle();
        assertEquals("3", AppConfig.wallCount);
        assertEquals("Wall (3)", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(wall).getText().toString());
        assertEquals("UFO Wall", shadowOf(posted()).getContentTitle().toString());
        assertEquals("Nick mentioned you", shadowOf(posted()).getContentText().toString());
        assertEquals(R.drawable.ic_chat_bubble_white_24dp, posted().getSmallIcon().getResId());
        Intent tap = tap(posted());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("wall", tap.getStringExtra("fragment"));
        // Feeding the saved intent back to the running activity must switch the pager to the wall
        // page.
        main.onNewIntent(tap);
        assertEquals(wall, main.viewPager.getCurrentItem());
    }

    @Test
    public void eachNotificationFollowsItsSetting() {
        startMain();
        // Counters are updated even when the notification is off. Wall and lineup both post
        // nothing here, while the polls push, whose setting is left at its default, still posts
        // and taps through to "polls".
        prefs.edit().putBoolean("pushnotswall", false).putBoolean("pushnots", false).commit();
        service.onMessageReceived(push("wall_update", "count", "2", "payload", "New post"));
        service.onMessageReceived(push("lineup_update", "count", "1", "payload", "Rate the lineup"));
        assertEquals("2", AppConfig.wallCount);
        assertEquals("1", AppConfig.lineupCount);
        assertNull(posted());

        service.onMessageReceived(push("polls_update", "count", "4", "payload", "A new poll"));
        assertEquals("4", AppConfig.pollsCount);
        assertEquals("UFO Polls", shadowOf(posted()).getContentTitle().toString());
        assertEquals("polls", tap(posted()).getStringExtra("fragment"));
    }

    @Test
    public void aLinkPushNotifiesWithItsPictureAndItsTapOpensTheLink() throws Exception {
        MainActivity main = startMain();
        service.onMessageReceived(push("links_update", "count", "5", "lid", "131", "fid", "1", "payload", "Coach names the squad"));
        assertEquals("5", AppConfig.linksCount);
        assertEquals("Coach names the squad", shadowOf(posted()).getContentText().toString());
        Intent tap = tap(posted());
        // The picture is loaded after the notification is posted, so the test polls for it and
        // then finds the image request for lid 131 in the server log.
        waitFor(() -> shadowOf(posted()).getBigPicture() != null);
        assertTrue(server.log.stream().anyMatch(r -> r.page.equals("mobile_get_notimg.aspx") && r.get("lid").equals("131")));

        main.onNewIntent(tap);
        // The link opens after a delay, so each poll advances the main looper by 300 ms until an
        // activity start is recorded.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLink.class.getName(), link.getComponent().getClassName());
        assertEquals("131", link.getStringExtra("item"));
    }

    @Test
    public void aLinkFromASilencedSourceIsNotNotified() {
        startMain();
        // Mapping fid "4" to "0" in savedSources silences that source. The links push from fid 4
        // then leaves linksCount at "0" and posts nothing.
        AppConfig.savedSources.put("4", "0");
        service.onMessageReceived(push("links_update", "count", "5", "lid", "127", "fid", "4", "payload", "Stadium plans"));
        assertEquals("0", AppConfig.linksCount);
        assertNull(posted());
    }

    @Test
    public void aFreeTextPushShowsItsTextAndOpensItsTarget() {
        MainActivity main = startMain();
        // Here target "standings" picks the section and the payload goes both into the big text
        // and into the intent's freemsg extra. With sflag "1" the tap also shows the payload in a
        // dialog.
        service.onMessageReceived(push("free_text", "target", "standings", "sflag", "1", "payload", "Gates open at six"));
        assertEquals("Gates open at six", shadowOf(posted()).getBigText().toString());
        Intent tap = tap(posted());
        assertEquals("standings", tap.getStringExtra("fragment"));
        assertEquals("Gates open at six", tap.getStringExtra("freemsg"));

        main.onNewIntent(tap);
        idle();
        assertEquals(Arrays.asList(MainActivity.SECTIONS).indexOf("standings"), main.viewPager.getCurrentItem());
        assertEquals("Gates open at six", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTapWhileTheAppIsClosedStartsItOnTheSection() {
        // Finishing the activity means the tap must start a new MainActivity with the saved intent
        // as its start intent.
        startMain().finish();
        service.onMessageReceived(push("free_text", "target", "standings", "sflag", "0", "payload", "Table updated"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(posted())).setup().get();
        assertEquals(Arrays.asList(MainActivity.SECTIONS).indexOf("standings"), main.viewPager.getCurrentItem());
        // With sflag "0" on this cold start, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNicknamePushOpensTheNicknameScreen() {
        MainActivity main = startMain();
        // A nickname push asks for the nickname screen with nicknameRequestCode and posts no
        // notification. A second start asks nothing, so the request is used up once it has been
        // answered.
        service.onMessageReceived(push("nickname_update", "payload", "Please choose a nickname"));
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Nickname.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(AppConfig.nicknameRequestCode, asked.requestCode);
        assertNull(posted());
        assertNull(shadowOf(startMain()).getNextStartedActivityForResult());
    }

    @Test
    public void aNicknamePushWhileTheAppIsClosedOpensTheScreenAtTheNextStart() {
        // Accepting the terms through the stored preference, with no activity running, lets the
        // service take the push. The request is kept until the next start, which opens the screen
        // and shows the payload as a toast.
        prefs.edit().putString("welcometermsaccepted", "accepted_test").commit();
        service.onMessageReceived(push("nickname_update", "payload", "Please choose a nickname"));
        ShadowActivity.IntentForResult asked = shadowOf(startMain()).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Nickname.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("Please choose a nickname", ShadowToast.getTextOfLatestToast());
    }
}
