/*
 * Exercises the screens that the main menu opens and the prompts shown at start-up: the settings
 * preferences and their summaries, the notification choices sent to the stub server, the help and
 * legal pages, the rating prompt, the error report screen and the first-run tour. Menu screens are
 * reached by clicking the item on MainActivity and then building the recorded Intent's activity
 * with Robolectric, since a click only records the start. Server effects are read from server.data
 * and server.log. Polling with waitFor is used wherever a request finishes off the main thread.
 * Preferences are read again from the default shared preferences for each check, so every
 * assertion sees committed values.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.ErrorActivity;
import zalvirex.api.SaveNots;
import zalvirex.api.SaveNotsUFO;
import zalvirex.api.TourTipLayout;
import zalvirex.api.User_Help;
import zalvirex.api.User_TermsPolicy;
import zalvirex.api.User_Whatsnew;

/** Settings, notification choices, help pages, rating, error reports and the first-run tour. */
public class SettingsTest extends AppTest {

    /**
     * Returns the application's default preferences, the store that the notification screens and
     * push handling write their choices to.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The activity that the menu item started, built as Android would. */
    static Activity open(MainActivity main, int menuItem) {
        // The click only records the Intent. getNextStartedActivity removes it from the record, so
        // a later open call sees the next start, and a menu item that started nothing leaves
        // started null, failing on getComponent.
        shadowOf(main).clickMenuItem(menuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(started), started).setup().get();
    }

    /**
     * A missing class becomes an AssertionError so the test fails plainly. A class that is not an
     * Activity passes this unchecked cast and fails only where it is built.
     */
    @SuppressWarnings("unchecked")
    static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A page as the WebView's request gets it: through the JVM's proxy to the stub server. */
    static String fetch(String url) throws Exception {
        // Reads the whole body and decodes it as UTF-8. The try-with-resources block closes the
        // stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void settingsFromTheMenuShowTheChoicesAndApplyWhenTheyClose() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        idle();
        // The settings fragment takes the place of android.R.id.content, so it is looked up by
        // that id rather than by a tag.
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(settings.isVisible());
        // These are the summaries for the default values, before any choice is made.
        assertEquals("Internal browser", settings.findPreference("openlinksin").getSummary());
        assertEquals("40 Links", settings.findPreference("applinksdisplay").getSummary());
        assertEquals("List", settings.findPreference("linkslistdisplaytypeview").getSummary());
        assertEquals("English", settings.findPreference("applang").getSummary().toString());

        System.gc(); // the change listener must outlive a collection

        // The language as the user picks it: its list dialog, second entry.
        settings.findPreference("applang").performClick();
        idle();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry of the language list. Picking it goes through the
        // dialog's click handling, which updates the summary as the user would see it.
        choices.performItemClick(null, 1, 1);
        idle();
        assertEquals("Ελληνικά", settings.findPreference("applang").getSummary());
        ((ListPreference) settings.findPreference("openlinksin")).setValue("external");
        ((ListPreference) settings.findPreference("applinksdisplay")).setValue("80");
        ((ListPreference) settings.findPreference("linkslistdisplaytypeview")).setValue("2");
        assertEquals("External browser", settings.findPreference("openlinksin").getSummary());
        assertEquals("80 Links", settings.findPreference("applinksdisplay").getSummary());
        assertEquals("Timeline", settings.findPreference("linkslistdisplaytypeview").getSummary());

        // The choices are applied only when settings close. The reload of the latest list must
        // carry dt=2 and limit=80, the values set above, and the language becomes "gr".
        main.onBackPressed();
        waitFor(() -> server.log.stream().anyMatch(r -> r.page.equals("mobile_json_latest.aspx") && r.get("dt").equals("2") && r.get("limit").equals("80")));
        assertEquals("gr", AppConfig.language);
        assertEquals("external", AppConfig.openLinksIn);
    }

    @Test
    public void aNotificationChoiceIsSentStoredAndRestored() throws Exception {
        MainActivity main = startMain();
        Activity nots = open(main, R.id.menu_notifications);
        // The screen class depends on the sections. If SECTIONS contains "lineup", SaveNots is
        // expected, otherwise SaveNotsUFO.
        assertEquals(Arrays.asList(MainActivity.SECTIONS).contains("lineup") ? SaveNots.class : SaveNotsUFO.class, nots.getClass());
        CheckBox wall = (CheckBox) nots.findViewById(R.id.checkBoxwall);
        assertTrue(wall.isChecked());
        // Unchecking wall sends "off" for this device to the server and stores pushnotswall as
        // false.
        wall.performClick();
        JSONObject stored = server.data.getJSONObject("devicenots");
        String device = AppUtils.getDeviceId(main);
        waitFor(() -> stored.optJSONObject(device) != null);
        assertEquals("off", stored.getJSONObject(device).getString("wall"));
        assertFalse(prefs().getBoolean("pushnotswall", true));

        // Offline a change is refused with a message: nothing is sent or stored.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((CheckBox) nots.findViewById(R.id.checkBoxpolls)).performClick();
        assertEquals("Go online to change notification settings", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("pushnotspoll", true));

        // The screen opens again with the stored choices.
        Activity again = open(main, R.id.menu_notifications);
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxwall)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxpolls)).isChecked());
    }

    @Test
    public void okSendsEveryServerChoiceAndTheLineupBoxHasItsOwn() throws Exception {
        // Built directly, without MainActivity. The lineup box is stored locally at once, and OK
        // then finishes the screen and sends all four choices.
        SaveNots nots = Robolectric.buildActivity(SaveNots.class).setup().get();
        ((CheckBox) nots.findViewById(R.id.checkBoxlineup)).performClick();
        assertFalse(prefs().getBoolean("pushnotslineup", true));
        nots.findViewById(R.id.notsok).performClick();
        assertTrue(nots.isFinishing());
        JSONObject stored = server.data.getJSONObject("devicenots");
        String device = AppUtils.getDeviceId(nots);
        // Waiting for four keys, not just for the device entry, keeps the test from reading a
        // partly written record.
        waitFor(() -> stored.optJSONObject(device) != null && stored.optJSONObject(device).length() == 4);
        assertEquals("off", stored.getJSONObject(device).getString("lineup"));
        assertEquals("on", stored.getJSONObject(device).getString("links"));
        assertEquals("on", stored.getJSONObject(device).getString("polls"));
    }

    @Test
    public void aChoiceRefusedOfflineIsUndoneSoOkSendsTheStoredOne() throws Exception {
        SaveNotsUFO nots = Robolectric.buildActivity(SaveNotsUFO.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) nots.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so that it can be restored before OK.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CheckBox wall = (CheckBox) nots.findViewById(R.id.checkBoxwall);
        wall.performClick();
        assertEquals("Go online to change notification settings", ShadowToast.getTextOfLatestToast());
        // The refused click is undone, so the box shows the stored choice again.
        assertTrue(wall.isChecked());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        nots.findViewById(R.id.notsok).performClick();
        JSONObject stored = server.data.getJSONObject("devicenots");
        String device = AppUtils.getDeviceId(nots);
        // SaveNotsUFO sends three choices, one fewer than SaveNots, and wall goes out as the
        // stored "on".
        waitFor(() -> stored.optJSONObject(device) != null && stored.optJSONObject(device).length() == 3);
        assertEquals("on", stored.getJSONObject(device).getString("wall"));
        assertTrue(prefs().getBoolean("pushnotswall", true));
    }

    @Test
    public void notificationSettingsScreenStoresItsChoices() {
        MainActivity main = startMain();
        Settings_Notifications screen = (Settings_Notifications) open(main, R.id.menu_notification_settings);
        ListView list = screen.getListView();
        assertEquals(7 + 2, list.getAdapter().getCount());
        // The item at position 2 toggles the wall choice and the item at position 7 closes the
        // screen.
        list.performItemClick(null, 2, 2);
        assertFalse(prefs().getBoolean("pushnotswall", true));
        list.getAdapter().getView(7, null, list).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpAndWhatsNewLoadTheirPages() throws Exception {
        MainActivity main = startMain();
        User_Help help = (User_Help) open(main, R.id.menu_help);
        // This is the URL the WebView was asked to load. Fetching it checks that the stub serves
        // the expected page at that address.
        String url = shadowOf((WebView) help.findViewById(R.id.webviewhelp)).getLastLoadedUrl();
        assertEquals("http://help.supportsite.example/appsv7/?team=ufo&os=android", url);
        assertTrue(fetch(url).contains("Swipe or tap the tabs"));

        User_Whatsnew whatsnew = (User_Whatsnew) open(main, R.id.menu_whatsnew);
        url = shadowOf((WebView) whatsnew.findViewById(R.id.webviewhelp)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("What's new in 8.0.0"));
    }

    @Test
    public void whatsNewShowsOnceAtStartAfterTheTermsWereAccepted() {
        // The terms were accepted earlier, so the first launch starts the what's-new screen. The
        // second launch starts nothing because the screen is shown only once.
        prefs().edit().putString("welcometermsaccepted", "accepted_before").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertEquals(User_Whatsnew.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyAreDownloadedAndShown() throws Exception {
        MainActivity main = startMain();
        User_TermsPolicy terms = (User_TermsPolicy) open(main, R.id.menu_terms);
        TextView termsText = (TextView) terms.findViewById(R.id.usertermsandconditions);
        // The text is downloaded asynchronously, so the test polls until it starts with its
        // heading.
        waitFor(() -> termsText.getText().toString().startsWith("Terms of Use"));
        User_TermsPolicy privacy = (User_TermsPolicy) open(main, R.id.menu_privacy);
        TextView privacyText = (TextView) privacy.findViewById(R.id.usertermsandconditions);
        waitFor(() -> privacyText.getText().toString().startsWith("Privacy Policy"));
        // The last logged request shows that the privacy page comes from a different host than the
        // app's server.
        assertEquals("www.vendor-site.example", server.log.get(server.log.size() - 1).host);
    }

    @Test
    public void theRatingPromptShowsAtThe30thLaunchNotThe29thAndRateOpensTheStore() {
        // A stored count of 28 becomes 29 on the first start, which shows no prompt, and 30 on the
        // second, which shows it.
        RuntimeEnvironment.getApplication().getSharedPreferences("appraterforstore", 0).edit().putLong("launch_count", 28).commit();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity main = startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The positive button opens the store page for this package and sets dontshowagain.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=www.ufovideonewslinks.com", store.getDataString());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("appraterforstore", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void noThanksAndLaterAreKept() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("appraterforstore", 0);
        rater.edit().putLong("launch_count", 29).commit();
        startMain();
        // The neutral button resets launch_count to 0, so counting starts over.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, rater.getLong("launch_count", -1));

        rater.edit().putLong("launch_count", 29).commit();
        startMain();
        // The negative button sets dontshowagain. The start after it leaves launch_count at 30.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        startMain();
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals(30, rater.getLong("launch_count", -1));
    }

    @Test
    public void anUncaughtExceptionOpensTheReportWhichSendReachesTheServer() throws Exception {
        MainActivity main = startMain();
        // Calling the default handler directly stands for a crash. It kills the process, as
        // recorded by ShadowProcess, and starts the report screen from the application context.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        assertEquals("UFO Links", ((TextView) error.findViewById(R.id.textViewtitle)).getText().toString());
        ((TextView) error.findViewById(R.id.erroremail)).setText("fan@example.com");
        // The typed email is appended to the end of the stored error text, after the stack trace.
        error.findViewById(R.id.errorsend).performClick();
        waitFor(error::isFinishing);
        assertEquals("Thank you for reporting the error to Example Studio", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.data.getJSONArray("errorreports").getJSONObject(0);
        assertTrue(stored.getString("error").contains("java.lang.IllegalStateException: boom"));
        assertTrue(stored.getString("error").endsWith("fan@example.com"));
        assertEquals("ufo", stored.getString("team"));

        // The same report intent is reused. cancel finishes the screen without sending anything.
        ErrorActivity cancelled = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        cancelled.cancel(null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void aReportThatFailsToSendSaysSoAndStays() throws Exception {
        // The appurl points at a loopback port where the request cannot connect, so sending fails.
        Intent report = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("appname", "UFO Links").putExtra("error", "trace").putExtra("appurl", "http://127.0.0.1:1/").putExtra("teamselector", "ufo");
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, report).setup().get();
        error.findViewById(R.id.errorsend).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error has not been send. Please check your internet connection and try again", ShadowToast.getTextOfLatestToast());
        // After a failed send the screen stays open so the report can be sent again.
        assertFalse(error.isFinishing());
    }

    @Test
    public void theSendingDialogClosesWithTheReportScreen() {
        Intent report = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("appname", "UFO Links").putExtra("error", "trace").putExtra("appurl", MyApplicationVariables.appUrl).putExtra("teamselector", "ufo");
        synchronized (server) {  // the report is answered after the screen is gone
            // Destroying the activity while the request is held must also dismiss its progress
            // dialog. The assertion below checks that the dialog is no longer showing.
            ActivityController<ErrorActivity> error = Robolectric.buildActivity(ErrorActivity.class, report).setup();
            error.get().findViewById(R.id.errorsend).performClick();
            Dialog sending = ShadowDialog.getLatestDialog();
            assertTrue(sending.isShowing());
            error.pause().stop().destroy();
            assertFalse(sending.isShowing());
        }
    }

    @Test
    public void theTourShowsOverTheFirstRunWithItsLabelsOnWhatTheyNameUntilTapped() throws Exception {
        // No terms preference is set, so this is a first run. The test waits for the next-game box
        // and then advances the looper by one second so the tour is laid out.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        View box = first.findViewById(R.id.nextgamebox);
        waitFor(() -> box.findViewById(R.id.nextgame_match).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TourTipLayout tour = tourOf(first);
        List<String> drawn = new ArrayList<>();
        List<float[]> circles = new ArrayList<>();
        // The canvas records the texts and circle centres instead of drawing them. Since no pixels
        // are used, a 1x1 bitmap is enough.
        tour.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                circles.add(new float[] {x, y});
            }
        });
        assertTrue(drawn.containsAll(Arrays.asList("Tap a tab to open its section", "Menu", "OK")));
        ArrayList<View> overflow = new ArrayList<>();
        // The overflow button is found by its content description, because it has no id to look
        // up.
        first.getWindow().getDecorView().findViewsWithText(overflow, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first circle must sit on the tabs and the second on the overflow button.
        assertTrue(inside(first.findViewById(R.id.tabs), circles.get(0)));
        assertTrue(inside(overflow.get(0), circles.get(1)));
        // One tap removes the tour from the decor view.
        tour.performClick();
        assertNull(tourOf(first));

        // Once the terms have been accepted, a start shows no tour.
        prefs().edit().putString("welcometermsaccepted", "accepted_test").commit();
        assertNull(tourOf(startMain()));
    }

    /**
     * The bounds are strict, so a point on an edge is outside. For a view at (0, 100) sized 200 by
     * 50, the point (10, 120) is inside and (0, 120) is not.
     */
    static boolean inside(View view, float[] point) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return point[0] > at[0] && point[0] < at[0] + view.getWidth() && point[1] > at[1] && point[1] < at[1] + view.getHeight();
    }

    /**
     * Only the decor view's direct children are searched. Null means no tour is shown.
     */
    static TourTipLayout tourOf(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TourTipLayout) return (TourTipLayout) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void glideReadsTheCacheModuleFromTheManifest() {
        // ManifestParser reads the modules declared in the manifest, and the first one must be the
        // caching module.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals("zalvirex.api.CustomCachingGlideModule", modules.get(0).getClass().getName());
    }
}
