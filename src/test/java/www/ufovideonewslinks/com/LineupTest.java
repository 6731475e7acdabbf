/*
 * Drives the lineup rating section of the main screen end to end against a stub server, covering
 * the rating boxes, the filters, submission, the player detail screen and the path through the
 * offline cache. Every test starts the main activity, switches the pager to the lineup section
 * with open, and waits for the four rating boxes before it acts. The static helpers walk the
 * fragment's view tree depth-first, so boxes, buttons, spinners and texts come back in layout
 * order. The helpers last, requested and game read the server's request log and its JSON data.
 * Tests both inspect that shared state and edit it before a refresh.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.JsonFetcher;
import zalvirex.api.LineupBox;
import zalvirex.api.PlayerInfo;

public class LineupTest extends AppTest {

    /**
     * Maps a rating to the id of the view that gives it, so VALUES[7] is R.id.val7. Index 0 holds
     * 0 so that a rating from 1 to 10 indexes the array directly.
     */
    static final int[] VALUES = {0, R.id.val1, R.id.val2, R.id.val3, R.id.val4, R.id.val5, R.id.val6, R.id.val7, R.id.val8, R.id.val9, R.id.val10};

    @Test
    public void ratingEveryPlayerRecordsTheRatingsAndShowsEachAverage() throws Exception {
        // The four boxes are the coach followed by three players, in the same order as the c1, p1,
        // p2 and p3 keys checked below.
        View page = open(startMain(), "lineup");
        waitFor(() -> boxes(page).size() == 4);
        int[] mine = {10, 6, 9, 7};
        for (int i = 0; i < 4; i++) boxes(page).get(i).findViewById(VALUES[mine[i]]).performClick();
        button(page, "Submit").performClick();
        // Four boxes plus a visible progress layout in the first one mark the page as rebuilt from
        // the server's answer rather than still in its pre-submit state.
        waitFor(() -> boxes(page).size() == 4 && boxes(page).get(0).findViewById(R.id.lineup_progresslayout).getVisibility() == View.VISIBLE);

        // The ratings are read from the server's own copy of game 555, keyed by this device's id,
        // so the check sees what was sent rather than what the screen shows.
        JSONObject ratings = game("555").getJSONObject("ratings").getJSONObject(AppConfig.deviceId);
        assertEquals(Arrays.asList(10, 6, 9, 7), Arrays.asList(ratings.getInt("c1"), ratings.getInt("p1"), ratings.getInt("p2"), ratings.getInt("p3")));
        // The expected averages differ from the marks given here (10, 6, 9, 7), so they also
        // include the other ratings the server data holds for game 555.
        String[] averages = {"8.0", "7.0", "7.0", "8.0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(averages[i], ((TextView) boxes(page).get(i).findViewById(R.id.lineup_avg)).getText().toString());
        }
        // The progress bar shows the coach's average times ten, so 8.0 gives 80.
        assertEquals(80, ((ProgressBar) boxes(page).get(0).findViewById(R.id.lineup_progress)).getProgress());
        // A rated game shows no Submit button, so button returns null.
        assertNull(button(page, "Submit"));
        // The native ad panel is added hidden and stays so: the stand-in never delivers an ad.
        assertEquals(View.GONE, ((View) page.findViewById(R.id.avadtitle).getParent()).getVisibility());
    }

    @Test
    public void submitIsRefusedUntilEveryPlayerIsRated() throws Exception {
        View page = open(startMain(), "lineup");
        waitFor(() -> boxes(page).size() == 4);
        // Box 0 is clicked twice (5, then 8) and box 3 not at all, so one player is still unrated
        // and the submit must be refused.
        boxes(page).get(0).findViewById(R.id.val5).performClick();
        boxes(page).get(0).findViewById(R.id.val8).performClick();
        boxes(page).get(1).findViewById(R.id.val7).performClick();
        boxes(page).get(2).findViewById(R.id.val7).performClick();
        button(page, "Submit").performClick();
        assertEquals("Please rate the coach's and all players performance within this match", ShadowToast.getTextOfLatestToast());
        // The pause and idle give a wrongly sent request time to reach the server log before the
        // check that it is absent.
        Thread.sleep(300);
        idle();
        assertFalse(requested("mobile_json_nextgame_lineup_answer.aspx"));
        assertFalse(game("555").getJSONObject("ratings").has(AppConfig.deviceId));
    }

    @Test
    public void theFiltersChooseTheGameAndPullToRefreshKeepsThem() throws Exception {
        View page = open(startMain(), "lineup");
        waitFor(() -> boxes(page).size() == 4);
        // Spinners come back in layout order: index 0 is the season, 1 the competition and 2 the
        // opponent. Each change reloads the lineup with the filters as request parameters.
        spinner(page, 2).setSelection(2);  // opponent: Team C
        waitFor(() -> shows(page, "UFO - Team C 3-0"));
        assertEquals("15", last("mobile_json_nextgame_lineup.aspx").get("vsteam"));
        spinner(page, 1).setSelection(1);  // competition: Cup, the opponent is cleared
        waitFor(() -> shows(page, "Team C - UFO 0-3"));
        // The cup game has three boxes where the league game has four, which shows that the box
        // count follows the game's players.
        assertEquals(3, boxes(page).size());
        spinner(page, 0).setSelection(1);  // season: 2023-2024
        waitFor(() -> shows(page, "Team C - UFO 2-2"));
        StubServer.Request request = last("mobile_json_nextgame_lineup.aspx");
        assertEquals(Arrays.asList("2023-2024", "Cup", ""), Arrays.asList(request.get("season"), request.get("compe"), request.get("vsteam")));

        // Editing the server data before the pull proves that the refresh fetches again instead of
        // redrawing. The page then shows the title without its tags, so the markup is rendered.
        game("480").put("title", "<b>Team C - UFO</b> 2-3");
        pullToRefresh(page.findViewById(R.id.mSwipeRefreshLayout));
        waitFor(() -> shows(page, "Team C - UFO 2-3"));
        // The refresh keeps the filters chosen before it, so the competition is still sent as Cup.
        assertEquals("Cup", last("mobile_json_nextgame_lineup.aspx").get("compe"));
    }

    @Test
    public void aRatedPlayersBoxOpensHisVotesAndStats() throws Exception {
        // The rating is stored before the start, so the device has already rated game 555 and box
        // 3 opens the player's votes.
        game("555").getJSONObject("ratings").put(AppUtils.getDeviceId(RuntimeEnvironment.getApplication()),
                new JSONObject("{\"c1\":5,\"p1\":8,\"p2\":6,\"p3\":10}"));
        MainActivity main = startMain();
        View page = open(main, "lineup");
        waitFor(() -> boxes(page).size() == 4);
        // The network is removed only for the first click. The live NetworkInfo is kept so that it
        // can be restored.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        boxes(page).get(3).performClick();
        assertEquals("Please go online to view RateLineup votes", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        boxes(page).get(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerInfo.class.getName(), intent.getComponent().getClassName());
        PlayerInfo info = Robolectric.buildActivity(PlayerInfo.class, intent).setup().get();
        // The votes load asynchronously, so the test waits for the count. Two votes of 10 and 9
        // give the average (10 + 9) / 2 = 9.5 checked below, and rating 8 shows no votes.
        waitFor(() -> text(info, R.id.pvotes).equals("2 votes"));
        assertEquals("Dan Striker", text(info, R.id.pname));
        assertEquals("9.5", text(info, R.id.pavg));
        assertEquals("voted by 1 people", text(info, R.id.val10));
        assertEquals("voted by 1 people", text(info, R.id.val9));
        assertEquals("no votes", text(info, R.id.val8));
        assertEquals("UFO - Team B 2-1", text(info, R.id.forgame));
        assertEquals("11", text(info, R.id.pgoals));
        // The detail request carries the game id as nid.
        assertEquals("555", last("mobile_json_nextgame_lineup_player.aspx").get("nid"));
    }

    @Test
    public void eachGameIsSubmittedWithItsOwnRatingsOnly() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "lineup");
        waitFor(() -> boxes(page).size() == 4);
        // Passing null copies game 555's players into game 530, so the page shows two games with
        // equal boxes. The first four boxes in layout order belong to game 555.
        secondGameFromTheCache(main, page, null);
        int[] mine = {10, 6, 9, 7};
        for (int i = 0; i < 4; i++) boxes(page).get(i).findViewById(VALUES[mine[i]]).performClick();
        // Submit button 1 belongs to game 530, whose boxes are still unrated, so it is refused
        // even though every box of game 555 is filled.
        buttons(page, "Submit").get(1).performClick();
        assertEquals("Please rate the coach's and all players performance within this match", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        assertFalse(requested("mobile_json_nextgame_lineup_answer.aspx"));

        // Submit button 0 sends game 555 alone, and game 530 must gain no rating from this device.
        buttons(page, "Submit").get(0).performClick();
        waitFor(() -> requested("mobile_json_nextgame_lineup_answer.aspx"));
        // finishTasks lets the answer be handled before the server data is read.
        finishTasks();
        assertEquals("555", last("mobile_json_nextgame_lineup_answer.aspx").get("nid"));
        assertEquals(10, game("555").getJSONObject("ratings").getJSONObject(AppConfig.deviceId).getInt("c1"));
        assertFalse(game("530").getJSONObject("ratings").has(AppConfig.deviceId));
    }

    @Test
    public void submittingAGameWithoutPlayersSendsNoRatings() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "lineup");
        waitFor(() -> boxes(page).size() == 4);
        // An empty players array leaves game 530 with no boxes, so nothing blocks its submit.
        secondGameFromTheCache(main, page, new JSONArray());
        buttons(page, "Submit").get(1).performClick();
        waitFor(() -> requested("mobile_json_nextgame_lineup_answer.aspx"));
        finishTasks();
        assertEquals("530", last("mobile_json_nextgame_lineup_answer.aspx").get("nid"));
        // With no players, the prates parameter is empty and the server's answer leads to the
        // error toast.
        assertEquals("", last("mobile_json_nextgame_lineup_answer.aspx").get("prates"));
        assertEquals("Error voting. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingsAnsweredAfterTheLineupSectionIsGoneAreStillThanked() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "lineup");
        waitFor(() -> boxes(page).size() == 4);
        int[] mine = {10, 6, 9, 7};
        for (int i = 0; i < 4; i++) boxes(page).get(i).findViewById(VALUES[mine[i]]).performClick();
        button(page, "Submit").performClick();
        // Removing the fragment with commitNow before the answer arrives checks that handling the
        // answer does not need the fragment to be attached.
        main.getSupportFragmentManager().beginTransaction().remove(lineup(main)).commitNow();
        finishTasks();
        // The thanks toast still shows, and the rating is still stored on the server.
        assertEquals("Thank you for rating the players and coach's performance! Showing ad...", ShadowToast.getTextOfLatestToast());
        assertEquals(10, game("555").getJSONObject("ratings").getJSONObject(AppConfig.deviceId).getInt("c1"));
    }

    /**
     * Adds an unrated game 530 with these players (null: those of the game shown) to the cached
     * lineup, and shows the cache as an offline refresh does.
     */
    static void secondGameFromTheCache(MainActivity main, View page, JSONArray players) throws Exception {
        // Reads the cached lineup that the app wrote on its first load.
        JSONObject cached = new JsonFetcher().readFromFile(main, AppConfig.cacheLineupFile);
        JSONArray rows = cached.getJSONArray("lineup");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("type").equals("headergame")) {
                // The row is copied through toString so that changing nid and desc leaves the
                // original header row untouched. Only the first headergame row is copied.
                JSONObject second = new JSONObject(rows.getJSONObject(i).toString()).put("nid", "530").put("desc", "<b>UFO - Team C</b> 3-0");
                if (players != null) second.put("players", players);
                rows.put(second);
                break;
            }
        }
        // Writes the edited lineup back to the cache file.
        new JsonFetcher().writeToFile(cached.toString(), main, AppConfig.cacheLineupFile);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, the pull to refresh shows the cache instead of asking the server. The network
        // is restored once game 530 is shown, so later submits reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        pullToRefresh(page.findViewById(R.id.mSwipeRefreshLayout));
        waitFor(() -> shows(page, "UFO - Team C 3-0"));
        shadowOf(cm).setActiveNetworkInfo(online);
    }

    static Fragment lineup(MainActivity main) {
        // Looks up the fragment by the tag form android:switcher:<pager id>:<position>, under
        // which the pager's fragments are registered, so no reference to it is needed.
        int position = Arrays.asList(MainActivity.SECTIONS).indexOf("lineup");
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Unlike button, returns every match in depth-first layout order, so index 0 is the first
     * game's Submit.
     */
    static List<Button> buttons(View root, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(root, Button.class, buttons);
        List<Button> found = new ArrayList<>();
        for (Button b : buttons) if (b.getText().toString().equals(text)) found.add(b);
        return found;
    }

    @Test
    public void aPlayersVotesOpenedOfflineSayThatTheyCouldNotBeLoaded() throws Exception {
        startMain();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The player screen is built straight from an intent with nid and pid extras after the
        // network is gone, so its first load fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerInfo.class).putExtra("nid", "555").putExtra("pid", "p1");
        PlayerInfo info = Robolectric.buildActivity(PlayerInfo.class, intent).setup().get();
        // The progress bar being hidden marks the end of the failed load.
        waitFor(() -> info.findViewById(R.id.pprogressbar).getVisibility() == View.GONE);
        assertEquals("Error retrieving data. Check your internet connection and click refresh to try again", ShadowToast.getTextOfLatestToast());
    }

    /** Shows a section as a tap on its tab does, and gives its fragment's view. */
    static View open(MainActivity main, String section) {
        // The pager position is the section's index in MainActivity.SECTIONS. indexOf gives -1 for
        // an unknown name.
        int position = Arrays.asList(MainActivity.SECTIONS).indexOf(section);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
        // idle runs the pending fragment work so that the fragment and its view exist before the
        // lookup.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    static List<LineupBox> boxes(View root) {
        List<LineupBox> found = new ArrayList<>();
        collect(root, LineupBox.class, found);
        return found;
    }

    static <T> void collect(View v, Class<T> type, List<T> into) {
        // Checks the view itself before its children, which gives pre-order results. That is the
        // order in which the tests index boxes, buttons and spinners.
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
    }

    static Button button(View root, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(root, Button.class, buttons);
        // Returns the first Button whose whole text equals the given text, or null when none does.
        for (Button b : buttons) if (b.getText().toString().equals(text)) return b;
        return null;
    }

    static Spinner spinner(View page, int index) {
        List<Spinner> spinners = new ArrayList<>();
        collect(page, Spinner.class, spinners);
        // Throws IndexOutOfBoundsException when the page has fewer spinners than the index asks
        // for.
        return spinners.get(index);
    }

    static boolean shows(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        // Matches the whole text only, so a text that merely contains the wanted one does not
        // count.
        for (TextView t : texts) if (t.getText().toString().equals(text)) return true;
        return false;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean requested(String page) {
        return last(page) != null;
    }

    StubServer.Request last(String page) {
        StubServer.Request found = null;
        // found is overwritten on each match, so the latest matching request wins. It stays null
        // when the page was never requested.
        for (StubServer.Request r : server.log) if (r.page.equals(page)) found = r;
        return found;
    }

    JSONObject game(String nid) throws Exception {
        // The loop has no bound. An absent nid runs past the array's end, where getJSONObject
        // throws JSONException.
        for (int i = 0; ; i++) {
            JSONObject g = server.data.getJSONObject("lineup").getJSONArray("games").getJSONObject(i);
            if (g.getString("nid").equals(nid)) return g;
        }
    }
}
