/*
 * Tests the matches section against the stub server. It covers the list of game cards, expanding
 * them and opening their links, the three filters, predictions, the fixtures list, the top
 * predictors ranking and one predictor's games, the next-game box with its calendar entry, and the
 * countdown on a card. Helpers find the `FixturesFragment` among `MainActivity`'s fragments and
 * read card texts by scrolling each row into view. They count requests in the server's log by page
 * name and recompute kick-off times as the server does. A reload is recognised by a new adapter
 * instance on the games list, so every action that reloads must replace the adapter or the wait
 * times out.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.EventItem;
import zalvirex.api.FixturesFragment;
import zalvirex.api.FixturesList;
import zalvirex.api.GameTimeCalculator;
import zalvirex.api.MatchBoxCollapsed;
import zalvirex.api.PredictionBar;
import zalvirex.api.TopPredictor;
import zalvirex.api.TopPredictors;

public class GamesTest extends AppTest {

    /**
     * Set by `openMatches` or `startMain` inside each test and used by the helpers that follow.
     */
    private MainActivity main;

    /**
     * `AppConfig.userId` is static and survives into later tests in the same JVM, so the value one
     * test sets (such as "13" for top predictors) is cleared here.
     */
    @After
    public void loggedOut() {
        AppConfig.userId = "";
    }

    private static int matchesPage() {
        // The ViewPager page of a section is its index in `SECTIONS`; a missing "matches" gives
        // -1.
        return Arrays.asList(MainActivity.SECTIONS).indexOf("matches");
    }

    private Fragment fixtures() {
        // The first `FixturesFragment` wins; failing with an AssertionError instead of returning
        // null makes a missing section show up at once.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FixturesFragment) return fragment;
        }
        throw new AssertionError("no matches section");
    }

    private View fixturesView() {
        return fixtures().getView();
    }

    private RecyclerView matches() {
        return (RecyclerView) fixturesView().findViewById(R.id.rvmatches);
    }

    /**
     * The log grows for the whole test, so tests take counts before and after an action to measure
     * what that one action sent.
     */
    private List<StubServer.Request> requests(String page) {
        List<StubServer.Request> found = new ArrayList<>();
        for (StubServer.Request request : server.log) {
            if (request.page.equals(page)) found.add(request);
        }
        return found;
    }

    /** The main screen on the matches section, its games loaded. */
    private void openMatches() throws Exception {
        main = startMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(matchesPage());
        // Needs an adapter with at least one row; an empty games list makes this wait time out
        // after 15 s.
        waitFor(() -> matches().getAdapter() != null && matches().getAdapter().getItemCount() > 0);
    }

    /** Does what the user does, then waits for the games list that it reloads. */
    private void reload(Runnable action) throws Exception {
        // Compared by identity: the same adapter refreshed in place would never end the wait.
        RecyclerView.Adapter<?> old = matches().getAdapter();
        action.run();
        waitFor(() -> matches().getAdapter() != old);
    }

    private StubServer.Request lastLoad() {
        List<StubServer.Request> loads = requests("mobile_json_fixtures.aspx");
        // The newest fixtures request; with three loads logged it is index 2, and with none
        // `get(-1)` throws.
        return loads.get(loads.size() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The card of the game between these teams, scrolled into view. */
    private MatchBoxCollapsed card(String team1, String team2) {
        RecyclerView list = matches();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView only has holders for rows laid out on screen, so each position is
            // scrolled to and the looper idled first. Otherwise `findViewHolderForAdapterPosition`
            // returns null and `.itemView` throws.
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows that are not `MatchBoxCollapsed` are skipped; the first card with both team
            // names wins, and null means none matched.
            if (row instanceof MatchBoxCollapsed && text(row, R.id.match_t1).equals(team1) && text(row, R.id.match_t2).equals(team2)) {
                return (MatchBoxCollapsed) row;
            }
        }
        return null;
    }

    private List<String> games() {
        List<String> games = new ArrayList<>();
        RecyclerView list = matches();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Joined as "team1 - team2", the form the expected lists use; duplicate pairings stay
            // in list order.
            if (row instanceof MatchBoxCollapsed) games.add(text(row, R.id.match_t1) + " - " + text(row, R.id.match_t2));
        }
        return games;
    }

    private Spinner filter(int index) {
        // The spinner is the second child of the index-th child of `matchesmasterlayout`. The
        // tests use 0 for season, 1 for competition and 2 for opponent, matching the "season",
        // "compe" and "vsteam" request parameters. A layout change breaks these casts.
        return (Spinner) ((ViewGroup) ((ViewGroup) fixturesView().findViewById(R.id.matchesmasterlayout)).getChildAt(index)).getChildAt(1);
    }

    private void choose(Spinner spinner, String value) {
        // Every position whose text equals the value is selected, so with duplicates the last
        // wins. With no match the selection stays, nothing reloads and `reload` times out.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) spinner.setSelection(i);
        }
        idle();
    }

    /** Kick-off of a seed game, in epoch millis, as the server computes it. */
    private long kickOff(String nid) throws Exception {
        // A seed game has a day offset and a time: "days" 2 with "time" "20:45" gives today plus
        // two days at 20:45 in the system zone, as epoch millis. An unknown nid fails with that
        // nid.
        JSONArray games = server.data.getJSONObject("games").getJSONArray("fixtures");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            if (game.getString("nid").equals(nid)) {
                return LocalDate.now().plusDays(game.getInt("days")).atTime(LocalTime.parse(game.getString("time")))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        }
        throw new AssertionError(nid);
    }

    private static void browserHandles(String url) {
        // Robolectric's package manager resolves no activity for a web link by default, so each
        // URL a test expects to open gets a fake browser entry.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    private static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app, through `ConnectivityManager`, sees the device as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void theMatchesSectionShowsTheGamesWhoseCardsExpandAndOpenTheirLinks() throws Exception {
        browserHandles("http://tickets.example/104");
        browserHandles("http://maps.example/united-park");
        openMatches();
        // Six cards in the server's order, with repeated pairings kept as separate games.
        assertEquals(Arrays.asList("United - UFO FC", "UFO FC - Rovers", "City - UFO FC", "UFO FC - Athletic", "City - UFO FC", "UFO FC - Rovers"), games());

        MatchBoxCollapsed played = card("UFO FC", "Athletic");
        // A played game shows its score and hides the countdown.
        assertEquals("0-2", text(played, R.id.match_score));
        assertEquals(View.GONE, played.findViewById(R.id.gametimecounter).getVisibility());

        MatchBoxCollapsed coming = card("United", "UFO FC");
        assertEquals("League", text(coming, R.id.match_gtype));
        assertTrue(text(coming, R.id.match_date).endsWith("20:45"));
        assertEquals("Sport TV2", text(coming, R.id.match_tv));
        // The expected bold falls on the "UFO FC" side of the card.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) coming.findViewById(R.id.match_t2)).getTypeface());
        assertEquals(View.VISIBLE, coming.findViewById(R.id.gametimecounter).getVisibility());
        // A coming game's countdown has three children; the countdown test shows them as days,
        // hours and minutes.
        assertEquals(3, ((ViewGroup) coming.findViewById(R.id.gametimecounter)).getChildCount());

        View sub = coming.findViewById(R.id.sublayout);
        assertEquals(View.GONE, sub.getVisibility());
        // A click on the collapsed header toggles `sublayout`; the second click further down hides
        // it again.
        coming.findViewById(R.id.matchcollapsedid).performClick();
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertEquals("United Park", text(coming, R.id.match_gipedo));
        coming.findViewById(R.id.match_tickets).performClick();
        // `getNextStartedActivity` removes the intent it returns, so the next check sees the map
        // intent and not this one.
        assertEquals(Uri.parse("http://tickets.example/104"), shadowOf(main).getNextStartedActivity().getData());
        coming.findViewById(R.id.match_gipedomap).performClick();
        assertEquals(Uri.parse("http://maps.example/united-park"), shadowOf(main).getNextStartedActivity().getData());
        coming.findViewById(R.id.matchcollapsedid).performClick();
        assertEquals(View.GONE, sub.getVisibility());
    }

    @Test
    public void eachFilterReloadsWithTheOthersKeptAndPullingRefreshesWithThem() throws Exception {
        openMatches();
        // Each reload waits on its own, so `lastLoad` reads the request made by this selection and
        // no earlier one.
        reload(() -> choose(filter(1), "League"));
        assertEquals("League", lastLoad().get("compe"));

        reload(() -> choose(filter(2), "Rovers"));
        // The competition chosen before stays in the request after the opponent changes.
        assertEquals("League", lastLoad().get("compe"));
        assertEquals("Rovers", lastLoad().get("vsteam"));
        // With the opponent set, only the two Rovers games remain, both kept.
        assertEquals(Arrays.asList("UFO FC - Rovers", "UFO FC - Rovers"), games());

        reload(() -> choose(filter(0), "2023-2024"));
        assertEquals("2023-2024", lastLoad().get("season"));
        assertEquals("League", lastLoad().get("compe"));
        assertEquals("Rovers", lastLoad().get("vsteam"));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fixturesView().findViewById(R.id.mSwipeRefreshLayout);
        // The load count and adapter are taken before the pull, so the checks below see exactly
        // one more fixtures request.
        int loads = requests("mobile_json_fixtures.aspx").size();
        RecyclerView.Adapter<?> old = matches().getAdapter();
        pullToRefresh(swipe);
        waitFor(() -> matches().getAdapter() != old);
        assertEquals(loads + 1, requests("mobile_json_fixtures.aspx").size());
        StubServer.Request last = lastLoad();
        // The refresh repeats all three filter values instead of resetting them.
        assertEquals("2023-2024", last.get("season"));
        assertEquals("League", last.get("compe"));
        assertEquals("Rovers", last.get("vsteam"));
    }

    @Test
    public void aPredictionIsRecordedAndTheReloadedCardShowsTheTotalsAndTheUsersChoice() throws Exception {
        openMatches();
        MatchBoxCollapsed card = card("UFO FC", "Rovers");
        assertEquals(View.VISIBLE, card.findViewById(R.id.match_prewin).getVisibility());
        View win = card.findViewById(R.id.match_prewin);
        // The vote leads to a reload of the games list, so `reload` waits for the new adapter
        // before the toast is read.
        reload(() -> win.performClick());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your prediction!"));

        // The first vote request names game 105 and "pre" 1, shown as "Win" below, and carries the
        // device id in a "hashed-id" header.
        StubServer.Request vote = requests("mobile_json_gameprediction_answer.aspx").get(0);
        assertEquals("105", vote.get("nid"));
        assertEquals("1", vote.get("pre"));
        assertEquals(AppUtils.getDeviceId(main), vote.headers.get("hashed-id"));

        // The card is looked up again because the reload bound the rows to new views; the old
        // reference would show the old state.
        card = card("UFO FC", "Rovers");
        assertEquals(View.GONE, card.findViewById(R.id.match_prewin).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.match_predictionbar).getVisibility());
        assertTrue(card.findViewById(R.id.match_predictionbar) instanceof PredictionBar);
        assertEquals("Your prediction: ", text(card, R.id.match_yourpredictiontext));
        assertEquals("Win", text(card, R.id.match_yourprediction));
    }

    @Test
    public void aSecondPredictionForTheSameGameIsRefusedAndTheFirstKept() throws Exception {
        openMatches();
        MatchBoxCollapsed card = card("City", "UFO FC");
        // Both clicks happen before any answer arrives, so both requests reach the server; the
        // second one is refused and shows the error toast.
        card.findViewById(R.id.match_prewin).performClick();
        card.findViewById(R.id.match_predraw).performClick();
        waitFor(() -> requests("mobile_json_gameprediction_answer.aspx").size() == 2);
        waitFor(() -> "Error voting. Please try again".equals(ShadowToast.getTextOfLatestToast()));

        // The server's store keeps only the first prediction for game 106.
        JSONArray predictions = server.data.getJSONObject("games").getJSONArray("predictions");
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            if (prediction.getString("nid").equals("106")) mine.add(prediction.getString("pre"));
        }
        assertEquals(Arrays.asList("1"), mine);
    }

    @Test
    public void aPredictionAnsweredAfterTheMatchesSectionIsGoneIsStillThanked() throws Exception {
        openMatches();
        card("UFO FC", "Rovers").findViewById(R.id.match_prewin).performClick();
        // The section is removed while the vote is still in flight. `finishTasks` then lets the
        // answer arrive, which is still thanked but loads no fixtures, as the unchanged count
        // shows.
        main.getSupportFragmentManager().beginTransaction().remove(fixtures()).commitNow();
        int loads = requests("mobile_json_fixtures.aspx").size();
        finishTasks();
        assertEquals(1, requests("mobile_json_gameprediction_answer.aspx").size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your prediction!"));
        assertEquals(loads, requests("mobile_json_fixtures.aspx").size());
    }

    @Test
    public void aPredictionThatCannotReachTheServerSaysSo() throws Exception {
        openMatches();
        String answerUrl = AppConfig.predictionAnswerUrl;
        // Points the static answer URL at loopback port 1, where the request is expected to fail.
        // The finally block restores it so later tests reach the stub server again.
        AppConfig.predictionAnswerUrl = "http://127.0.0.1:1/mobile_json_gameprediction_answer.aspx";
        try {
            card("UFO FC", "Rovers").findViewById(R.id.match_prewin).performClick();
            finishTasks();
        } finally {
            AppConfig.predictionAnswerUrl = answerUrl;
        }
        assertEquals("Error voting. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFixturesListShowsEveryGameOfTheSeason() throws Exception {
        openMatches();
        fixturesView().findViewById(R.id.btnfixaslist).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FixturesList.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but launches nothing, so the test builds the
        // activity from that intent itself.
        FixturesList list = Robolectric.buildActivity(FixturesList.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvflist);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(6, rows.getAdapter().getItemCount());
        // The list's load carries "islist" 1.
        assertEquals("1", lastLoad().get("islist"));
        // Forces a 480 x 2000 px layout so the first rows get view holders; without it
        // `findViewHolderForAdapterPosition` returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        assertEquals("UFO FC - Rovers", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.fixrow_teams));
        assertEquals("2-1", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.fixrow_score));
        list.findViewById(R.id.btnlistclose).performClick();
        assertTrue(list.isFinishing());
    }

    /** Rows of TopPredictors: position, nickname and hits of each, in order. */
    private static List<String> ranking(TopPredictors predictors) {
        List<String> rows = new ArrayList<>();
        LinearLayout layout = (LinearLayout) predictors.findViewById(R.id.predictorslayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only `LinearLayout` children count as rows. Their first three children hold
            // position, nickname and hits, joined with spaces as in "1. Dora 3".
            if (layout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) layout.getChildAt(i);
                rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText());
            }
        }
        return rows;
    }

    private TopPredictors openTopPredictors() throws Exception {
        fixturesView().findViewById(R.id.btnpredictors).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopPredictors.class.getName(), intent.getComponent().getClassName());
        TopPredictors predictors = Robolectric.buildActivity(TopPredictors.class, intent).setup().get();
        // Waits until the layout has any child; the ranking arrives from a background load.
        waitFor(() -> ((LinearLayout) predictors.findViewById(R.id.predictorslayout)).getChildCount() > 0);
        return predictors;
    }

    @Test
    public void topPredictorsRankEveryoneMarkTheUserAndOpenOnePredictorsGames() throws Exception {
        openMatches();
        AppConfig.userId = "13";
        TopPredictors predictors = openTopPredictors();
        assertEquals(Arrays.asList("1. Dora 3", "2. Anna 2", "3. Ben 2", "4. Chris 1"), ranking(predictors));
        // Indices 4 and 6 count every child of `predictorslayout`, not only the rows that
        // `ranking` reads.
        LinearLayout mine = (LinearLayout) ((LinearLayout) predictors.findViewById(R.id.predictorslayout)).getChildAt(6);
        // The user's own row (userId "13") is shown in the primary color and bold.
        assertEquals(AppConfig.colorPrimary, ((TextView) mine.getChildAt(1)).getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) mine.getChildAt(1)).getTypeface());

        ((LinearLayout) predictors.findViewById(R.id.predictorslayout)).getChildAt(4).performClick();
        Intent intent = shadowOf(predictors).getNextStartedActivity();
        assertEquals(TopPredictor.class.getName(), intent.getComponent().getClassName());
        // The tapped row opens `TopPredictor` with that predictor's id, 12, as the "id" extra.
        assertEquals("12", intent.getStringExtra("id"));
        TopPredictor predictor = Robolectric.buildActivity(TopPredictor.class, intent).setup().get();
        RecyclerView games = (RecyclerView) predictor.findViewById(R.id.rvflist);
        waitFor(() -> games.getAdapter() != null);
        assertEquals("Ben", text(predictor.getWindow().getDecorView(), R.id.preditcornickname));
        assertEquals("@ben", text(predictor.getWindow().getDecorView(), R.id.preditcorusername));
        assertEquals("Ranking: #3", text(predictor.getWindow().getDecorView(), R.id.preposition));
        assertEquals("Total Predictions: 4   Correct Predictions: 2", text(predictor.getWindow().getDecorView(), R.id.correctpre));
        assertEquals(5, games.getAdapter().getItemCount());
        games.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        games.layout(0, 0, 480, 2000);
        // The last of the five rows, after the same explicit layout as in the fixtures list test.
        View last = games.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("UFO FC - Rovers", text(last, R.id.gamerow_game));
        assertEquals("2-1", text(last, R.id.gamerow_result));
        assertEquals("Win", text(last, R.id.gamerow_prediction));
    }

    @Test
    public void theRankingFollowsTheResultsThatTheServerHolds() throws Exception {
        openMatches();
        JSONArray games = server.data.getJSONObject("games").getJSONArray("fixtures");
        for (int i = 0; i < games.length(); i++) {
            // Game 103's score changes in the server data before the ranking loads, so the ranking
            // reflects it and Anna moves up to 3 hits.
            if (games.getJSONObject(i).getString("nid").equals("103")) games.getJSONObject(i).put("score", "2-0");
        }
        assertEquals(Arrays.asList("1. Anna 3", "2. Dora 2", "3. Chris 1", "4. Ben 1"), ranking(openTopPredictors()));
    }

    @Test
    public void offlineTopPredictorsAskToGoOnline() throws Exception {
        openMatches();
        offline();
        fixturesView().findViewById(R.id.btnpredictors).performClick();
        // Offline, no activity starts; only a toast appears.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Please go online to view Top match predictors", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNextGameBoxShowsTheNextGameOpensTheMatchesAndItsCalendarEntry() throws Exception {
        main = startMain();
        View box = main.findViewById(R.id.nextgamebox);
        waitFor(() -> text(box, R.id.nextgame_match).length() > 0);
        assertEquals("United - UFO FC", text(box, R.id.nextgame_match));
        assertTrue(text(box, R.id.nextgame_date).endsWith("20:45"));
        assertEquals("League | Sport TV2", text(box, R.id.nextgame_matchinfo));
        // `nextgame_days` shows whole days left by integer division: 2 days 5 hours left is
        // 177,000,000 ms, and dividing by 86,400,000 gives 2.
        long left = kickOff("104") - System.currentTimeMillis();
        assertEquals(String.valueOf(left / 86400000), text(box, R.id.nextgame_days));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(matchesPage() == 0 ? 1 : 0);
        box.findViewById(R.id.nextgamerootlayer).performClick();
        assertEquals(matchesPage(), ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        box.findViewById(R.id.addtocal).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NextGameInfo.class.getName(), intent.getComponent().getClassName());
        // The "game" extra carries HTML with the "UFO FC" side in bold; `NextGameInfo` shows it as
        // plain "United - UFO FC".
        assertEquals("United - <b>UFO FC</b>", intent.getStringExtra("game"));
        assertEquals("League", intent.getStringExtra("gtype"));
        assertEquals("Sport TV2", intent.getStringExtra("channel"));
        assertEquals(kickOff("104"), intent.getLongExtra("time", 0));
    }

    @Test
    public void nextGameInfoAddsTheGameToTheCalendarAndCancelCloses() throws Exception {
        main = startMain();
        View box = main.findViewById(R.id.nextgamebox);
        waitFor(() -> text(box, R.id.nextgame_match).length() > 0);
        box.findViewById(R.id.addtocal).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        NextGameInfo info = Robolectric.buildActivity(NextGameInfo.class, intent).setup().get();
        assertEquals("United - UFO FC", text(info.getWindow().getDecorView(), R.id.ngame));
        assertEquals("League", text(info.getWindow().getDecorView(), R.id.ntype));
        assertEquals("Sport TV2", text(info.getWindow().getDecorView(), R.id.ntvchannel));
        assertTrue(text(info.getWindow().getDecorView(), R.id.ntime).endsWith("20:45"));
        info.findViewById(R.id.ntocal).performClick();
        Intent event = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals(kickOff("104"), event.getLongExtra("beginTime", 0));
        // The calendar event lasts two hours after kick-off, 7,200,000 ms.
        assertEquals(kickOff("104") + 2 * 3600 * 1000, event.getLongExtra("endTime", 0));
        assertEquals("United - UFO FC", event.getStringExtra("title"));
        assertTrue(info.isFinishing());

        // A second instance from the same intent checks Cancel, which only finishes and starts
        // nothing.
        NextGameInfo again = Robolectric.buildActivity(NextGameInfo.class, intent).setup().get();
        again.findViewById(R.id.ncancel).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A coming game at this stadium, kick-off in 2030. */
    private static EventItem game(String stadium, String map) {
        // The constructor takes its fields by position; only stadium and map vary here. Year 2030,
        // month 1, day 1, 20:45 lies ahead, so the card counts down.
        return new EventItem(0, 0, "g", "League", "Sat 01/01 20:45|League", "", 0, "", "", "", "", "", "", "", "", "",
                "0", "", "UFO FC", "Rovers", "", "1", "", "1", "0", "0", "0", "0", "0", "", "", "2030", "1", "1", "20", "45",
                stadium, map, "", "");
    }

    @Test
    public void aCardBoundToAnotherGameOpensNoMapWhereThatGameHasNone() throws Exception {
        browserHandles("http://maps.example/ufo-arena");
        main = startMain();
        MatchBoxCollapsed card = new MatchBoxCollapsed(main);
        // The same card is bound twice. After the second binding, with an empty map, a tap on the
        // stadium must start nothing, so the first game's map must not linger.
        card.setMatch(game("UFO Arena", "http://maps.example/ufo-arena"));
        card.findViewById(R.id.match_gipedo).performClick();
        assertEquals(Uri.parse("http://maps.example/ufo-arena"), shadowOf(main).getNextStartedActivity().getData());
        card.setMatch(game("City Ground", ""));
        card.findViewById(R.id.match_gipedo).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aCardOffTheScreenStopsItsCountdownAndCountsOnWhenBack() throws Exception {
        main = startMain();
        MatchBoxCollapsed card = new MatchBoxCollapsed(main);
        card.setMatch(game("", ""));
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // Attached to the window, the card's countdown starts.
        content.addView(card);
        idle();
        ViewGroup counter = (ViewGroup) card.findViewById(R.id.gametimecounter);
        List<String> shown = counterTexts(counter);
        // Detached, its texts must stay the same through two minutes of looper time.
        content.removeView(card);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(shown, counterTexts(counter));
        content.addView(card);
        // Reattached, two minutes of looper time must change at least the minutes shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNotEquals(shown, counterTexts(counter));
    }

    @Test
    public void theCountdownSplitsTheTimeLeftAndRoundsTheMinutesUp() throws Exception {
        // Kick-off is 2 days 5 hours ahead. The calculator takes the month 1-based (Calendar's is
        // 0-based, hence +1) and seconds as 0. Dropping the seconds and the time already passed
        // makes the remaining time up to about 61 s shorter, hence the window below.
        long kickOff = System.currentTimeMillis() + 2 * 86400000L + 5 * 3600000L;
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(kickOff);
        GameTimeCalculator calculator = new GameTimeCalculator(at.get(java.util.Calendar.YEAR), at.get(java.util.Calendar.MONTH) + 1,
                at.get(java.util.Calendar.DAY_OF_MONTH), at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE), 0);
        calculator.calculate();
        long left = calculator.getRemainingMillis();
        assertTrue(left > 2 * 86400000L + 5 * 3600000L - 61000 && left <= 2 * 86400000L + 5 * 3600000L);

        MatchBoxCollapsed card = new MatchBoxCollapsed(RuntimeEnvironment.getApplication());
        card.setMatch(game("", ""));
        ViewGroup counter = (ViewGroup) card.findViewById(R.id.gametimecounter);
        // The timer's constructor values do not matter here, since the test calls `onTick` and
        // `onFinish` directly.
        MatchBoxCollapsed.MatchCountdownTimer timer = card.new MatchCountdownTimer(0, 1000);
        // 90,061,000 ms is 1 d (86,400,000) + 1 h (3,600,000) + 1 min 1 s (61,000); the minutes
        // round up to 2m.
        timer.onTick(90061000L);
        assertEquals(Arrays.asList("1d", "1h", "2m"), counterTexts(counter));
        // 3,599,000 ms is 59 min 59 s; rounding up gives 60 min, which carries into "1h" "0m", and
        // the zero days are hidden.
        timer.onTick(3599000L);
        assertEquals(Arrays.asList("1h", "0m"), counterTexts(counter));
        // When the countdown ends, a single "Match in progress" text replaces the units.
        timer.onFinish();
        assertEquals(Arrays.asList("Match in progress"), counterTexts(counter));
    }

    private static List<String> counterTexts(ViewGroup counter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < counter.getChildCount(); i++) {
            // Only visible children are read, so units the timer hides drop out of the list.
            if (counter.getChildAt(i).getVisibility() == View.VISIBLE) texts.add(((TextView) counter.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
