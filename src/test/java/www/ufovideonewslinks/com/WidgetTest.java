/*
 * Covers the next-game home-screen widget. Creating a widget through Robolectric's
 * AppWidgetManager shadow runs its provider, which fetches fixtures from the stub server and fills
 * the widget's views. A repeating alarm drives UpdateService for the countdown. Tests edit the
 * stub's fixture data in place, then click the widget or add another one to see the change. They
 * also check the alarm and the theme that the configure screen sets for each widget.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class WidgetTest extends AppTest {

    Context app;
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadows are taken fresh for each test, so the widget views and alarms belong to that
        // test's application.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A widget placed on the home screen, once its game has loaded. */
    int addWidget() throws Exception {
        int id = widgets.createWidget(NextGameWidget.class, R.layout.next_game_widget);
        // Loaded means either the countdown header is hidden, as when there is no game, or it
        // names the next match.
        waitFor(() -> view(id, R.id.nexttop2).getVisibility() == View.GONE || text(id, R.id.nexttop2).startsWith("Next Match"));
        return id;
    }

    TextView view(int id, int viewId) {
        return (TextView) widgets.getViewFor(id).findViewById(viewId);
    }

    String text(int id, int viewId) {
        return view(id, viewId).getText().toString();
    }

    /** The fixtures' game by its id; the next is 104, then 105, then 106. */
    JSONObject game(String id) throws Exception {
        JSONArray games = server.data.getJSONObject("games").getJSONArray("fixtures");
        // There is no bound: an unknown id runs past the array, and getJSONObject throws and fails
        // the test.
        for (int i = 0; ; i++) {
            if (games.getJSONObject(i).getString("nid").equals(id)) return games.getJSONObject(i);
        }
    }

    @Test
    public void theWidgetShowsTheNextGameAndCountsDownToIt() throws Exception {
        long now = System.currentTimeMillis();
        // Kick-off is 2 days, 5 hours and 30 minutes from now, so the countdown must read 02, 05
        // and 30.
        LocalDateTime kickOff = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).plusDays(2).plusHours(5).plusMinutes(30);
        // The fixture holds a day offset from today plus a time of day, not an instant, so the
        // offset is the number of calendar days between today's date and the kick-off date.
        game("104").put("days", ChronoUnit.DAYS.between(LocalDate.now(), kickOff.toLocalDate()))
                .put("time", kickOff.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        int id = addWidget();
        assertEquals("United - UFO FC", text(id, R.id.nextbottom2));
        assertEquals("League | Sport TV2", text(id, R.id.nextgtype));
        assertTrue(text(id, R.id.infobottom).matches("\\w{3} \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every second to tick the countdown.
        assertEquals(1000, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        SystemClock.setCurrentTimeMillis(now); // the framework's clock, that the service reads
        // Runs the service once with the alarm's own intent, as the alarm would.
        Robolectric.buildService(NextGameWidget.UpdateService.class, tick).create().startCommand(0, 1);
        assertEquals("02", text(id, R.id.wdays));
        assertEquals("05", text(id, R.id.whours));
        assertEquals("30", text(id, R.id.wmins));
    }

    @Test
    public void theIconOpensTheAppAndTheBodyReloads() throws Exception {
        int id = addWidget();
        widgets.getViewFor(id).findViewById(R.id.nimageView1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A score marks game 104 as played, so the reload must show the following fixture.
        game("104").put("score", "1-0");
        widgets.getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> text(id, R.id.nextbottom2).equals("UFO FC - Rovers"));
        assertEquals("League", text(id, R.id.nextgtype));
    }

    @Test
    public void withNoGameTheWidgetSaysSoAndStopsCountingDown() throws Exception {
        int id = addWidget();
        for (String played : new String[] {"104", "105", "106"}) game(played).put("score", "0-0");
        widgets.getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> text(id, R.id.nexttop2).equals("Next Match: Not Available"));
        assertEquals(View.GONE, view(id, R.id.wdays).getVisibility());
        // With no game left, the countdown alarm is cancelled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void removingTheLastWidgetStopsTheCountdown() throws Exception {
        addWidget();
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        // The disabled broadcast is what arrives when the last widget is removed.
        new NextGameWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void offlineTheWidgetShowsTheLastGameItLoaded() throws Exception {
        int first = addWidget();
        // With the fixtures emptied and the network cut, the second widget can only show the game
        // saved by the first.
        server.data.getJSONObject("games").put("fixtures", new JSONArray());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int requests = server.log.size();
        int second = addWidget();
        assertEquals("United - UFO FC", text(second, R.id.nextbottom2));
        assertEquals(requests, server.log.size());
    }

    @Test
    public void eachWidgetKeepsTheThemeChosenForIt() throws Exception {
        int dark = addWidget(), light = addWidget();
        choose(dark, R.id.b_dark);
        choose(light, R.id.b_white);
        // Each widget keeps its own theme, so choosing one must not repaint the other.
        waitFor(() -> background(dark) == app.getColor(R.color.black50) && background(light) == app.getColor(R.color.white));
        assertEquals(app.getColor(R.color.bar), view(light, R.id.nextbottom2).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), view(dark, R.id.nextbottom2).getCurrentTextColor());

        // Without a widget id, the configure screen cancels and closes.
        Activity noWidget = Robolectric.buildActivity(NextGameWidgetConfigure.class).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }

    void choose(int id, int button) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(NextGameWidgetConfigure.class, configure).setup().get();
        screen.findViewById(button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result names the widget it configured; 0 is the default when the extra is missing.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    int background(int id) {
        return ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.wlayout).getBackground()).getColor();
    }
}
