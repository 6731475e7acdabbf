/*
 * Exercises the polls section through Robolectric. Each test starts the main activity, opens the
 * polls page, and drives its radio buttons, Vote button or suggestion screen. It then checks
 * toasts, on-screen text and what the stub server recorded, reading the server back through poll
 * and count. View-walking helpers come from LineupTest. AppConfig holds static state, such as the
 * counters and the answer URL, that outlives a test, so tests restore it themselves or rely on
 * clearCounters running after them.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.ufovideonewslinks.com.LineupTest.button;
import static www.ufovideonewslinks.com.LineupTest.collect;
import static www.ufovideonewslinks.com.LineupTest.open;
import static www.ufovideonewslinks.com.LineupTest.shows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import zalvirex.api.AppConfig;
import zalvirex.api.FragmentPolls_Suggest;

public class PollsTest extends AppTest {

    /**
     * AppConfig's counters are static, so a value set by one test would otherwise leak into the
     * next test's tab titles and reload behaviour.
     */
    @After
    public void clearCounters() {
        AppConfig.pollsCount = "0";
        AppConfig.lineupCount = "0";
    }

    @Test
    public void aVoteShowsEachAnswersShareAndCountAsTheServerCountsThem() throws Exception {
        View page = open(startMain(), "polls");
        // Loading is asynchronous, and three radio buttons mean the current poll's answers have
        // rendered.
        waitFor(() -> radios(page).size() == 3);
        assertTrue(shows(page, "Previous polls"));
        assertTrue(shows(page, "Home (75%/3)"));
        // Clicking Vote with nothing selected must only warn, without sending a request.
        button(page, "Vote").performClick();
        assertEquals("Please select your answer", ShadowToast.getTextOfLatestToast());

        radios(page).get(1).performClick();  // Carl Back
        button(page, "Vote").performClick();
        // After the vote the server's tallies are redrawn: 1 + 1 + 2 gives 4 votes, so one vote
        // shows as 25% and two as 50%.
        waitFor(() -> shows(page, "Carl Back (25%/1)"));
        assertTrue(shows(page, "Ben Keeper (25%/1)"));
        assertTrue(shows(page, "Dan Striker (50%/2)"));
        // The radios disappear once this device has voted, leaving only the results.
        assertTrue(radios(page).isEmpty());
        List<ProgressBar> bars = new ArrayList<>();
        collect(page, ProgressBar.class, bars);
        // The third bar reads 1 of 4: its maximum is the poll's total vote count and its progress
        // is that answer's count.
        assertEquals(Arrays.asList(4, 1), Arrays.asList(bars.get(2).getMax(), bars.get(2).getProgress()));
        // The second radio maps to answer id "8", stored under this device's id in poll 9's votes.
        assertEquals("8", poll("9").getJSONObject("votes").getString(AppConfig.deviceId));
        // The native ad panel stays hidden: the stand-in never delivers an ad.
        assertEquals(View.GONE, ((View) page.findViewById(R.id.avadtitle).getParent()).getVisibility());
    }

    @Test
    public void aSecondVoteOnTheSamePollIsRefused() throws Exception {
        View page = open(startMain(), "polls");
        waitFor(() -> radios(page).size() == 3);
        // Seeding this device's entry makes the next vote a duplicate, so the server refuses it,
        // the old "7" survives and the votes object keeps its 4 entries.
        poll("9").getJSONObject("votes").put(AppConfig.deviceId, "7");  // voted meanwhile from this device
        radios(page).get(2).performClick();
        button(page, "Vote").performClick();
        waitFor(() -> "Error voting. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", poll("9").getJSONObject("votes").getString(AppConfig.deviceId));
        assertEquals(4, poll("9").getJSONObject("votes").length());
    }

    @Test
    public void aVoteAnsweredAfterThePollsSectionIsGoneIsStillThanked() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "polls");
        waitFor(() -> radios(page).size() == 3);
        radios(page).get(1).performClick();
        button(page, "Vote").performClick();
        // The tag built here is the one FragmentPagerAdapter gives its pages, so this removes the
        // live polls fragment while its vote request is still pending, and the thank-you toast
        // must still appear once finishTasks lets the request complete.
        int position = Arrays.asList(MainActivity.SECTIONS).indexOf("polls");
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).commitNow();
        finishTasks();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for voting!"));
        assertEquals("8", poll("9").getJSONObject("votes").getString(AppConfig.deviceId));
    }

    @Test
    public void aVoteThatCannotReachTheServerSaysSo() throws Exception {
        View page = open(startMain(), "polls");
        waitFor(() -> radios(page).size() == 3);
        String answerUrl = AppConfig.pollsAnswerUrl;
        // Port 1 on the loopback address normally refuses connections, so the vote fails at the
        // network level rather than through a server answer.
        AppConfig.pollsAnswerUrl = "http://127.0.0.1:1/mobile_json_polls_answer.aspx";
        try {
            radios(page).get(1).performClick();
            button(page, "Vote").performClick();
            finishTasks();
        } finally {
            AppConfig.pollsAnswerUrl = answerUrl;
        }
        assertEquals("Error voting. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSuggestedPollNeedsAQuestionAndTwoAnswersAndIsStored() throws Exception {
        MainActivity main = startMain();
        View page = open(main, "polls");
        // Tapping create-your-poll must launch the suggestion activity, which is then built from
        // that same intent.
        page.findViewById(R.id.createyourpoll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentPolls_Suggest.class.getName(), intent.getComponent().getClassName());
        FragmentPolls_Suggest suggest = Robolectric.buildActivity(FragmentPolls_Suggest.class, intent).setup().get();
        type(suggest, R.id.pquestion, "Best away trip?");
        type(suggest, R.id.pa1, "Lisbon");
        // With only the question and first answer filled, posting is blocked by an error on the
        // second answer and the screen stays open.
        suggest.findViewById(R.id.postpollsuggest).performClick();
        assertEquals("This field is required", ((EditText) suggest.findViewById(R.id.pa2)).getError().toString());
        assertFalse(suggest.isFinishing());

        // The ampersand must come back unchanged in the stored answers list.
        type(suggest, R.id.pa2, "Oslo & Bergen");
        type(suggest, R.id.psby, "Nick");
        suggest.findViewById(R.id.postpollsuggest).performClick();
        waitFor(suggest::isFinishing);
        assertEquals("Thank you! Your poll suggestion will be reviewed.", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.data.getJSONObject("polls").getJSONArray("suggestions").getJSONObject(0);
        assertEquals("Best away trip?", stored.getString("question"));
        assertEquals("[\"Lisbon\",\"Oslo & Bergen\"]", stored.getJSONArray("answers").toString());
        assertEquals("Nick", stored.getString("suggestby"));
    }

    @Test
    public void discardingAFilledSuggestionAsksFirst() throws Exception {
        // An untouched form closes at once without a dialog, while any typed field makes cancel
        // ask first.
        FragmentPolls_Suggest blank = Robolectric.buildActivity(FragmentPolls_Suggest.class).setup().get();
        blank.findViewById(R.id.cancepollsuggest).performClick();
        assertTrue(blank.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FragmentPolls_Suggest filled = Robolectric.buildActivity(FragmentPolls_Suggest.class).setup().get();
        type(filled, R.id.pa1, "Lisbon");
        filled.findViewById(R.id.cancepollsuggest).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to discard this poll suggestion?", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the form open, and only the positive one finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(filled.isFinishing());
        filled.findViewById(R.id.cancepollsuggest).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(filled.isFinishing());
    }

    @Test
    public void aSectionsCounterFromAPushClearsOnceTheSectionHasLoaded() throws Exception {
        MainActivity main = startMain();
        // Letting the first loads finish keeps them from being counted as the reload checked
        // below.
        finishTasks();  // the sections' first loads
        AppConfig.pollsCount = "3";
        AppConfig.lineupCount = "2";
        // This broadcast makes the activity re-read the static counters into its tab titles,
        // giving "Polls (3)".
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("push.not.received.updatetabs"));
        idle();
        assertEquals("Polls (3)", tab(main, "polls"));
        int before = count("mobile_json_polls.aspx");
        open(main, "polls");  // a counter above "0" reloads the section when it is shown
        // Showing the section must cause exactly one extra fetch of the polls list, and the
        // counter must drop from the title once it has loaded.
        waitFor(() -> count("mobile_json_polls.aspx") == before + 1 && tab(main, "polls").equals("Polls"));
        open(main, "lineup");
        waitFor(() -> tab(main, "lineup").equals("Rate lineup"));
        // With the counter cleared, showing polls again must not fetch again, so the count stays
        // at before + 1.
        open(main, "polls");
        finishTasks();
        assertEquals(before + 1, count("mobile_json_polls.aspx"));
    }

    /**
     * Gathers every RadioButton under page through LineupTest.collect, and the list is empty once
     * voting is over.
     */
    static List<RadioButton> radios(View page) {
        List<RadioButton> found = new ArrayList<>();
        collect(page, RadioButton.class, found);
        return found;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Finds a section's tab by its position in MainActivity.SECTIONS and returns the tab's current
     * title.
     */
    static String tab(MainActivity main, String section) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        return tabs.getTabAt(Arrays.asList(MainActivity.SECTIONS).indexOf(section)).getText().toString();
    }

    /**
     * Counts the stub server's logged requests for one page name, so a test can tell whether a
     * section reloaded.
     */
    int count(String page) {
        int n = 0;
        for (StubServer.Request r : server.log) if (r.page.equals(page)) n++;
        return n;
    }

    /**
     * Scans the stored poll list for the id. The loop has no bound because JSONArray.getJSONObject
     * throws JSONException past the end, so an unknown id fails the test instead of looping.
     */
    JSONObject poll(String id) throws Exception {
        for (int i = 0; ; i++) {
            JSONObject p = server.data.getJSONObject("polls").getJSONArray("list").getJSONObject(i);
            if (p.getString("id").equals(id)) return p;
        }
    }
}
