package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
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
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {

    Context app;
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A widget placed on the home screen, once its game has loaded. */
    int addWidget() throws Exception {
        int id = widgets.createWidget(NextGameWidget.class, R.layout.next_game_widget);
        waitFor(() -> view(id, R.id.nexttop2).getVisibility() == View.GONE || text(id, R.id.nexttop2).startsWith("Next Match"));
        return id;
    }

    TextView view(int id, int viewId) {
        return (TextView) widgets.getViewFor(id).findViewById(viewId);
    }

    String text(int id, int viewId) {
        return view(id, viewId).getText().toString();
    }

    JSONArray games() throws Exception {
        return server.data.getJSONObject("push").getJSONArray("games");
    }

    @Test
    public void theWidgetShowsTheNextGameAndCountsDownToIt() throws Exception {
        int id = addWidget();
        assertEquals("UFO FC - United", text(id, R.id.nextbottom2));
        assertEquals("League | Sport TV1", text(id, R.id.nextgtype));
        assertTrue(text(id, R.id.infobottom).matches("\\w{3} \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1000, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock, that the service reads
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

        games().getJSONObject(2).put("score", "1-0");
        widgets.getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> text(id, R.id.nextbottom2).equals("City - UFO FC"));
        assertEquals("Cup | Sport TV2", text(id, R.id.nextgtype));
    }

    @Test
    public void withNoGameTheWidgetSaysSoAndStopsCountingDown() throws Exception {
        int id = addWidget();
        games().getJSONObject(1).put("score", "0-0");
        games().getJSONObject(2).put("score", "1-0");
        widgets.getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> text(id, R.id.nexttop2).equals("Next Match: Not Available"));
        assertEquals(View.GONE, view(id, R.id.wdays).getVisibility());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void offlineTheWidgetShowsTheLastGameItLoaded() throws Exception {
        int first = addWidget();
        server.data.getJSONObject("push").put("games", new JSONArray());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int requests = server.log.size();
        int second = addWidget();
        assertEquals("UFO FC - United", text(second, R.id.nextbottom2));
        assertEquals(requests, server.log.size());
    }

    @Test
    public void eachWidgetKeepsTheThemeChosenForIt() throws Exception {
        int dark = addWidget(), light = addWidget();
        choose(dark, R.id.b_dark);
        choose(light, R.id.b_white);
        waitFor(() -> background(dark) == app.getColor(R.color.black50) && background(light) == app.getColor(R.color.white));
        assertEquals(app.getColor(R.color.bar), view(light, R.id.nextbottom2).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), view(dark, R.id.nextbottom2).getCurrentTextColor());

        Activity noWidget = Robolectric.buildActivity(NextGameWidgetConfigure.class).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }

    void choose(int id, int button) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(NextGameWidgetConfigure.class, configure).setup().get();
        screen.findViewById(button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    int background(int id) {
        return ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.wlayout).getBackground()).getColor();
    }
}
