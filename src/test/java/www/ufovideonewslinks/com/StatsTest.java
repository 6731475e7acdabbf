/*
 * Exercises the three statistics sections of the main screen's pager against the stub server: the
 * six-chart stats page, the squad list with its player card, and the standings table. Most tests
 * start the main screen and move the pager to a section with open. That helper waits until the
 * fragment's view has its spinners and its SwipeRefreshLayout has stopped refreshing. The tests
 * then drive spinners, buttons or refresh, and read back both the views and the last logged
 * request for a page. Several tests check that two loads in a row, or an activity destroyed
 * mid-load, end without a crash.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;
import zalvirex.api.AppConfig;
import zalvirex.api.ChartsLayout;
import zalvirex.api.PlayerInfoStats;
import zalvirex.api.StandingsFragment;
import zalvirex.api.StatsFragment;
import zalvirex.api.TeamPlayerStatsFragment;

/** The stats, player stats and standings sections, on a screen tall enough for the whole table. */
@Config(qualifiers = "h1000dp")
public class StatsTest extends AppTest {

    /**
     * Chart titles in the order the ChartsLayout views appear on the page; entry i pairs with
     * entry i of the expected colour list in the first test.
     */
    private static final String[] CHARTS = {"Goals scored per game", "Goals for and against, running total",
            "Results at home and away", "Results by month", "Goals per game", "Points and goals per game"};

    @Test
    public void statsShowTheSixChartsOfTheSeasonEachDrawingItsSeries() throws Exception {
        View page = open(startMain(), "stats", StatsFragment.class);
        List<ChartsLayout> charts = find(page, ChartsLayout.class);
        assertEquals(6, charts.size());
        for (String title : CHARTS) assertTrue(title, texts(page).contains(title));
        assertEquals(Arrays.asList("2018-2019", "All"), selected(spinners(page)));
        // Expected distinct mark colours for each chart, in the order they are first drawn, as the
        // Plot canvas collects them; the fourth chart, for example, must show its three colours in
        // exactly this order.
        String[] colours = {"#1b5e20", "#1b5e20,#c62828", "#1b5e20,#ffa000", "#1b5e20,#9e9e9e,#c62828",
                "#1b5e20,#c62828", "#1565c0,#1b5e20,#c62828"};
        for (int i = 0; i < 6; i++) {
            Plot plot = new Plot();
            // Child 0 of each ChartsLayout is the chart view itself; drawing it onto Plot records
            // colours instead of pixels.
            charts.get(i).getChildAt(0).draw(plot);
            assertEquals(CHARTS[i], colours[i], String.join(",", plot.colours));
        }
    }

    /** Records the colours of the marks (bars and points) drawn below the chart's legend. */
    private static class Plot extends Canvas {
        /**
         * Insertion-ordered set: each colour is kept once, at the position of its first mark, so
         * the joined string also checks the drawing order.
         */
        final Set<String> colours = new LinkedHashSet<>();
        /**
         * The legend band's height, 28dp, in pixels; at density 2, for example, a mark must start
         * at y 56 or further down to count.
         */
        final float top = 28 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only rectangles with a positive height that start at or below the legend band count,
            // and alpha is masked off, so the six hex digits ignore the paint's opacity.
            if (top >= this.top && bottom > top) colours.add(String.format("#%06x", paint.getColor() & 0xffffff));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // A point counts by its centre alone.
            if (cy >= top) colours.add(String.format("#%06x", paint.getColor() & 0xffffff));
        }
    }

    @Test
    public void seasonAndCompetitionSpinnersReloadTheCharts() throws Exception {
        View page = open(startMain(), "stats", StatsFragment.class);
        // Width of the first chart before any filter changes; the smaller data set later must make
        // it narrower.
        int before = find(page, ChartsLayout.class).get(0).getChildAt(0).getWidth();
        spinners(page).get(0).setSelection(1);
        // The season spinner triggers a new stats request; the wait also needs all six charts
        // back, since the page is rebuilt while it loads.
        waitFor(() -> last("mobile_json_stats.aspx").get("season").equals("2017-2018") && find(page, ChartsLayout.class).size() == 6);
        assertEquals("2017-2018", spinners(page).get(0).getSelectedItem());
        // Changing the competition must keep the season already chosen, which the logged request's
        // season parameter confirms.
        spinners(page).get(1).setSelection(2);
        waitFor(() -> last("mobile_json_stats.aspx").get("compe").equals("Cup") && find(page, ChartsLayout.class).size() == 6);
        StubServer.Request request = last("mobile_json_stats.aspx");
        assertEquals("2017-2018", request.get("season"));
        assertEquals("Cup", spinners(page).get(1).getSelectedItem());
        // 3 cup games instead of 13 games in all: the area chart is narrower.
        waitFor(() -> find(page, ChartsLayout.class).get(0).getChildAt(0).getWidth() < before);
    }

    @Test
    public void pullToRefreshShowsANewResult() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "stats", StatsFragment.class);
        View chart = find(page, ChartsLayout.class).get(0).getChildAt(0);
        // Adds one more game to the stub server's stats data, so the next load has a longer series
        // and a wider area chart.
        server.data.getJSONObject("stats").getJSONArray("results").put(new JSONObject()
                .put("season", "2018-2019").put("compe", "League").put("date", "2019-01-13")
                .put("home", "ufo").put("away", "ion").put("hg", 5).put("ag", 0));
        refresh(page);
        // A refresh replaces the chart views rather than updating them, so the wait compares the
        // new child's identity with the old one.
        waitFor(() -> find(page, ChartsLayout.class).size() == 6 && find(page, ChartsLayout.class).get(0).getChildAt(0) != chart);
        // Lets the new chart lay out before its width is read; an unlaid view reports width 0.
        idle();
        assertTrue(find(page, ChartsLayout.class).get(0).getChildAt(0).getWidth() > chart.getWidth());
    }

    @Test
    public void theArrowsScrollAWideChartToItsEndsAndBack() throws Exception {
        View page = open(startMain(), "stats", StatsFragment.class);
        ChartsLayout area = find(page, ChartsLayout.class).get(0);
        // The chart must be wider than its viewport; otherwise both scroll ends are 0 and the test
        // proves nothing.
        assertTrue(area.getScrollRange() > 0);
        // The first two image buttons in tree order are taken as the left and right arrows.
        List<ImageButton> arrows = find(page, ImageButton.class);
        arrows.get(1).performClick();
        // Scrolling is animated, so the main looper's clock is advanced five seconds to let it
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(area.getScrollRange(), area.getScrollX());
        arrows.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, area.getScrollX());
    }

    @Test
    public void offlineTheStatsComeFromTheCache() throws Exception {
        open(startMain(), "stats", StatsFragment.class);
        // Request count after one online load, which also fills the cache that the offline start
        // reads.
        int requests = server.log.size();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        View page = open(main, "stats", StatsFragment.class);
        assertEquals(6, find(page, ChartsLayout.class).size());
        assertTrue(main.getTitle().toString().endsWith(" (offline)"));
        // No request at all is made offline; the charts come only from what the first load saved.
        assertEquals(requests, server.log.size());
    }

    @Test
    public void theSquadIsListedByPositionAndATapOpensThePlayersSeason() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "playerstats", TeamPlayerStatsFragment.class);
        assertEquals(Arrays.asList("2018-2019", "All", "Name"), selected(spinners(page)));
        List<String> rows = texts(page.findViewById(R.id.rvteamplayers));
        // Rows are read as visible texts in tree order: a position header, then a player's name
        // and the line describing that player.
        assertEquals(Arrays.asList("Goalkeepers", "Petros Anagnou", "Goalkeeper, age 31"), rows.subList(0, 3));

        row(page, "Petros Anagnou").performClick();
        // A tap starts PlayerInfoStats directly, not for a result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerInfoStats.class.getName(), intent.getComponent().getClassName());
        PlayerInfoStats card = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        waitFor(() -> text(card, R.id.pname).equals("Petros Anagnou"));
        assertEquals("12", text(card, R.id.pappear));
        assertEquals("/13", text(card, R.id.ptotalgames));
        assertEquals("1080", text(card, R.id.pmins));
        assertEquals("/1170", text(card, R.id.ptotalmins));
        assertEquals("6.9", text(card, R.id.pavg));
        assertEquals("Greece", text(card, R.id.pcountry));
        assertEquals("2018-2019", text(card, R.id.ppseason));
        // The card's request carries the player id of the tapped row.
        assertEquals("1", last("mobile_json_player_stats.aspx").get("pid"));
    }

    @Test
    public void thePositionAndSortHeadersReloadTheSquad() throws Exception {
        View page = open(startMain(), "playerstats", TeamPlayerStatsFragment.class);
        // Picks entry 3 of the position spinner; the list reloads with a request for that
        // position.
        spinners(page).get(1).setSelection(3);
        // The spinner check waits for the filters to be back on the page after the reload.
        waitFor(() -> last("mobile_json_player_stats.aspx").get("pos").equals("Midfielders") && !spinners(page).isEmpty());
        idle();
        assertEquals(Arrays.asList("Midfielders", "Andreas Stavrou"), texts(page.findViewById(R.id.rvteamplayers)).subList(0, 2));
        spinners(page).get(2).setSelection(2);
        // sortpos is the sort spinner's index as a string; choosing index 2 must keep the position
        // filter in place.
        waitFor(() -> last("mobile_json_player_stats.aspx").get("sortpos").equals("2") && !spinners(page).isEmpty());
        idle();
        assertEquals(Arrays.asList("2018-2019", "Midfielders", "Goals"), selected(spinners(page)));
        assertEquals(Arrays.asList("Midfielders", "Luis Ortega"), texts(page.findViewById(R.id.rvteamplayers)).subList(0, 2));
    }

    @Test
    public void twoLoadsOfTheSquadInARowShowItsFiltersOnce() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "playerstats", TeamPlayerStatsFragment.class);
        TeamPlayerStatsFragment squad = fragment(main, TeamPlayerStatsFragment.class);
        // A second load before the first one ends: only the second one is shown.
        squad.reload(false);
        squad.reload(false);
        // Runs both queued loads to their end; if both answers were shown, the filter spinners
        // would be added twice and the list of selections would be longer.
        finishTasks();
        assertEquals(Arrays.asList("2018-2019", "All", "Name"), selected(spinners(page)));
    }

    @Test
    public void aPlayerCardOpenedOfflineSaysItCouldNotBeLoaded() throws Exception {
        startMain();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut before the card is built, so its load fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerInfoStats.class)
                .putExtra("pid", "9").putExtra("season", "2018-2019");
        PlayerInfoStats card = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        // The progress bar is hidden once the load gives up; the toast then explains the failure.
        waitFor(() -> card.findViewById(R.id.pprogressbar).getVisibility() == View.GONE);
        assertEquals("Error retrieving data. Check your internet connection and click refresh to try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerCardClosedBeforeItLoadsDoesNotCrash() throws Exception {
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerInfoStats.class)
                .putExtra("pid", "9").putExtra("season", "2018-2019");
        // Another screen's load goes first, so the card's load waits behind it.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // Holds the serial executor until countDown, so the card's own task stays queued
                // behind this one.
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        ActivityController<PlayerInfoStats> card = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup();
        card.get().findViewById(R.id.pinfook).performClick();
        // The card is destroyed before any of its loads runs; the queued work then finishes after
        // the activity is gone and must not crash.
        card.pause().stop().destroy();
        busy.countDown();
        finishTasks();
        // The request is still made, with the card's pid.
        assertEquals("9", last("mobile_json_player_stats.aspx").get("pid"));
    }

    @Test
    public void aLikeThenADislikeOfAPlayerAreCountedOncePerDeviceAndShownOnItsCard() throws Exception {
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerInfoStats.class)
                .putExtra("pid", "9").putExtra("season", "2018-2019");
        PlayerInfoStats card = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        waitFor(() -> text(card, R.id.pname).equals("Nikos Karras"));
        // Starting like and dislike counts from the seed data, read from the two counters.
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(text(card, R.id.likeviews), text(card, R.id.nolikeviews)));
        card.findViewById(R.id.ilikebutton).performClick();
        waitFor(() -> text(card, R.id.likeviews).equals("3"));
        assertEquals("1", text(card, R.id.nolikeviews));
        // A dislike after a like moves this device's single vote: the like count drops back to 2
        // while the dislike count rises to 2.
        card.findViewById(R.id.inolikebutton).performClick();
        waitFor(() -> text(card, R.id.nolikeviews).equals("2"));
        assertEquals("2", text(card, R.id.likeviews));
        StubServer.Request vote = last("mobile_json_player_stats_likesnolikes.aspx");
        // The last vote is a POST, with likenolike 2 standing for the dislike.
        assertEquals(Arrays.asList("9", "2", "POST"), Arrays.asList(vote.get("pid"), vote.get("likenolike"), vote.method));
        PlayerInfoStats reopened = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        waitFor(() -> text(reopened, R.id.pname).equals("Nikos Karras"));
        // A reopened card shows the stored vote by tinting the dislike button with the secondary
        // colour.
        assertEquals(new PorterDuffColorFilter(AppConfig.colorSecondary, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) reopened.findViewById(R.id.inolikebutton)).getColorFilter());
    }

    @Test
    public void theTableIsInOrderOfPointsGoalDifferenceAndGoalsWithTheClubMarked() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "standings", StandingsFragment.class);
        RecyclerView table = (RecyclerView) page.findViewById(R.id.rvvath);
        // Child 0 of the table is its header row, so each column list starts with the header text.
        assertEquals(Arrays.asList("Team", "Asteras", "Makedones", "UFO FC", "Kriti United", "Thraki", "Ionios"), column(table, R.id.stteam));
        assertEquals(Arrays.asList("#", "1", "2", "3", "4", "5", "6"), column(table, R.id.strank));
        assertEquals(Arrays.asList("Points", "21", "19", "15", "15", "13", "2"), column(table, R.id.stpoints));
        // The club's row is child 3, rank 3; its background must differ from the next row's and
        // equal statsmine.
        int marked = ((ColorDrawable) table.getChildAt(3).getBackground()).getColor();
        assertNotEquals(marked, ((ColorDrawable) table.getChildAt(4).getBackground()).getColor());
        assertEquals(marked, main.getResources().getColor(R.color.statsmine));
        assertTrue(texts(page).contains("Last updated: 30/12/2018"));
    }

    @Test
    public void theSeasonSpinnerShowsThatSeasonsTable() throws Exception {
        View page = open(startMain(), "standings", StandingsFragment.class);
        spinners(page).get(0).setSelection(1);
        waitFor(() -> last("mobile_json_standings.aspx").get("season").equals("2017-2018") && !spinners(page).isEmpty());
        idle();
        assertEquals("2017-2018", spinners(page).get(0).getSelectedItem());
        RecyclerView table = (RecyclerView) page.findViewById(R.id.rvvath);
        assertEquals(Arrays.asList("Team", "Asteras", "Ionios", "Makedones", "Kriti United", "UFO FC", "Thraki"), column(table, R.id.stteam));
    }

    @Test
    public void leavingTheTableRightAfterTwoLoadsDoesNotCrash() throws Exception {
        startMain();
        // A second main screen, through its controller, so that the test can leave it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        open(controller.get(), "standings", StandingsFragment.class);
        StandingsFragment table = fragment(controller.get(), StandingsFragment.class);
        // Two loads back to back, then the activity is destroyed while both may still be pending.
        table.loadStandings(false);
        table.loadStandings(false);
        controller.pause().stop().destroy();
        finishTasks();
    }

    // ---- helpers

    /** Shows the section and waits until its first answer is on screen. */
    private View open(MainActivity main, String section, Class<? extends Fragment> type) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Arrays.asList(MainActivity.SECTIONS).indexOf(section));
        // One-element array so the lambda can hand back the view; the fragment search is repeated
        // on every check because the pager may not have created the fragment yet.
        View[] page = new View[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) page[0] = f.getView();
            // Ready means the fragment has a view, its filters are shown and its first
            // SwipeRefreshLayout has stopped refreshing.
            return page[0] != null && !spinners(page[0]).isEmpty() && !find(page[0], SwipeRefreshLayout.class).get(0).isRefreshing();
        });
        // Lets layout settle after the last answer, so widths and child lists are final.
        idle();
        return page[0];
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first fragment of that type; if there is none, the test fails with the
        // type's name.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    /** What a pull-down of the list does: the layout's refresh listener. */
    private static void refresh(View page) throws Exception {
        // Only the first SwipeRefreshLayout in the page is refreshed.
        pullToRefresh(find(page, SwipeRefreshLayout.class).get(0));
    }

    private StubServer.Request last(String page) {
        // Starts from an empty request, so a page never requested yields an empty request instead
        // of null; later matches overwrite earlier ones, leaving the most recent.
        StubServer.Request found = new StubServer.Request();
        for (StubServer.Request r : server.log) if (r.page.equals(page)) found = r;
        return found;
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, parent before children, so the results follow the tree order that the tests
        // index into.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static List<Spinner> spinners(View page) {
        return find(page, Spinner.class);
    }

    private static List<Object> selected(List<Spinner> spinners) {
        List<Object> items = new ArrayList<>();
        for (Spinner s : spinners) items.add(s.getSelectedItem());
        return items;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Skips hidden views and the spinners' own item views, so spinner selections don't mix
        // with the page's text.
        for (TextView t : find(view, TextView.class)) if (t.getVisibility() == View.VISIBLE && !(t.getParent() instanceof Spinner)) texts.add(t.getText().toString());
        return texts;
    }

    private static String text(PlayerInfoStats card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static View row(View page, String name) {
        for (TextView t : find(page.findViewById(R.id.rvteamplayers), TextView.class)) {
            if (t.getText().toString().equals(name)) {
                View row = t;
                while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
                return row;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> column(RecyclerView table, int id) {
        List<String> column = new ArrayList<>();
        // Only rows currently attached are read; the tall screen keeps every row on it.
        for (int i = 0; i < table.getChildCount(); i++) column.add(((TextView) table.getChildAt(i).findViewById(id)).getText().toString());
        return column;
    }
}
