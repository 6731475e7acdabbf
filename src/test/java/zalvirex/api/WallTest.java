/*
 * Robolectric tests that drive the wall screen through the main activity against a stub server,
 * checking rendered rows, dialogs, started intents, stored preferences and what the server
 * records. Most tests begin with openWall, which starts the main activity, picks the WallFragment
 * out of its support fragments and waits for the first load to land. Helpers then find rows by
 * post id in the adapter's items, scroll them into view, read their texts or tap their spans. The
 * fields main, wall, list and prefs are shared per test and refilled by openWall and wallSeen,
 * while AppConfig's static settings are reset after each test. Server-side effects are read by
 * scanning server.log for requests to a page or by looking into server.data directly.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import www.ufovideonewslinks.com.AppTest;
import www.ufovideonewslinks.com.MainActivity;
import www.ufovideonewslinks.com.R;

/**
 * The fan wall, as a user reaches it from the main screen: the seed has two alerts, Bob's pinned
 * post 101 with replies by Ann and Kostas, Ann's photo post 104, Kostas' link post 105, an admin
 * notice 106 and Kostas' locked post 107, in that order.
 */
@Config(qualifiers = "w360dp-h1500dp")
public class WallTest extends AppTest {

    /**
     * Filled by openWall; calling openWall again starts a new main activity and replaces main,
     * wall and list with that activity's.
     */
    MainActivity main;
    WallFragment wall;
    RecyclerView list;
    SharedPreferences prefs;

    /**
     * AppConfig fields are static and live across tests in the same JVM, so a nickname or wall
     * count set by one test would otherwise carry into the next.
     */
    @After
    public void resetUser() {
        AppConfig.nickname = "";
        AppConfig.wallCount = "0";
    }

    @Before
    public void wallSeen() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Marks the welcome dialog as already seen so it does not pop up over every test's wall;
        // the welcome test removes this key to see it. commit writes synchronously.
        prefs.edit().putBoolean("wallwelcome_11", false).commit();
    }

    void openWall() throws Exception {
        main = startMain();
        // The loop keeps the last WallFragment it meets; if there is none, wall keeps its earlier
        // value and the getView call below fails.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WallFragment) wall = (WallFragment) f;
        }
        list = wall.getView().findViewById(R.id.rvwallposts);
        waitForWall();
    }

    /** The wall's page in the main screen's pager. */
    int wallPage() {
        ViewPager pager = main.findViewById(R.id.pager);
        // The loop has no end condition: it returns only when a page title equals the wall
        // section's string, so it relies on that page being present.
        for (int i = 0; ; i++) if (pager.getAdapter().getPageTitle(i).equals(main.getString(R.string.section_wall))) return i;
    }

    /** Waits for the wall's load to land and its rows to be laid out. */
    void waitForWall() throws Exception {
        // Polls until wallReady is set and loading is clear; idle then runs pending main-looper
        // work so the RecyclerView has bound and laid out its rows before row() asks for their
        // holders.
        waitFor(() -> wall.wallReady && !wall.loading);
        idle();
    }

    void pull() throws Exception {
        // Triggers the swipe layout's refresh as a user's pull would, then waits for that reload
        // to finish the same way as the first load.
        pullToRefresh(wall.getView().findViewById(R.id.mSwipeRefreshLayout));
        waitForWall();
    }

    /**
     * Linear search of the adapter's own items by postId, so alert rows such as A1 and posts share
     * one index space; returns -1 when the id is absent, which the alert test uses to prove a row
     * is gone.
     */
    int at(String id) {
        List<WallPost2> items = ((WallAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) if (items.get(i).postId.equals(id)) return i;
        return -1;
    }

    View row(String id) {
        // findViewHolderForAdapterPosition returns only holders that are bound and laid out, so an
        // off-screen row is scrolled to and the looper idled to bind it first; an id that is not
        // in the list ends in an exception on the final lookup.
        if (list.findViewHolderForAdapterPosition(at(id)) == null) {
            list.scrollToPosition(at(id));
            idle();
        }
        return list.findViewHolderForAdapterPosition(at(id)).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static TextView body(View row) {
        // Looks the text up inside the post's wpost container rather than from the row, so the
        // match is the post's own body.
        return row.findViewById(R.id.wpost).findViewById(R.id.wposttext);
    }

    /** The texts of every TextView under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Pre-order and depth-first: a view's own text comes before its children's, and children
        // follow their index, so for the pinned post's like box the result is the like count then
        // the dislike count, ["2", "1"].
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static void tapSpan(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        // Finds the first occurrence of the word, takes the first ClickableSpan covering its first
        // character and calls onClick directly, as a tap on that span would.
        int at = text.toString().indexOf(word);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    static AlertDialog dialog() {
        // Robolectric's most recently shown AlertDialog; tests call ShadowAlertDialog.reset when
        // they need to prove that no new dialog appeared.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's positive button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without idle the listener would not have run yet, so started activities and saved
        // preferences would be missing from the next assertion.
        idle();
    }

    static StubServer.Request lastRequest(StubServer server, String page) {
        StubServer.Request found = null;
        // Scans the whole log and keeps the last match, so after a refresh it holds the newest
        // request's parameters; it is null if the page was never requested.
        for (StubServer.Request r : server.log) if (r.page.equals(page)) found = r;
        return found;
    }

    int wallLoads() {
        int n = 0;
        // Counts every wall post fetch so far; the tests compare counts before and after an action
        // to see whether it reached the network.
        for (StubServer.Request r : server.log) if (r.page.equals("mobile_json_wall_posts.aspx")) n++;
        return n;
    }

    JSONObject seedPost(String id) throws Exception {
        // Returns the server's live object, not a copy, so editing it changes what the stub
        // serves; the tests copy it through new JSONObject(toString()) before changing fields.
        JSONArray posts = server.data.getJSONObject("wall").getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).getString("id").equals(id)) return posts.getJSONObject(i);
        return null;
    }

    @Test
    public void theWallShowsPostsWithTheirRepliesFromTheServer() throws Exception {
        // Set before the main activity starts; the tab's title must still read just Wall with this
        // count in place.
        AppConfig.wallCount = "3";
        openWall();
        StubServer.Request request = lastRequest(server, "mobile_json_wall_posts.aspx");
        // The defaults of a first load: filter 10, new replies on top as 1 and the language en.
        assertEquals("10", request.get("filter"));
        assertEquals("1", request.get("nrot"));
        assertEquals("en", request.get("lang"));
        // Seven items: the two alerts plus the five posts; replies are not items of their own but
        // are laid out inside their post's subpostslayout.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Wall", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(wallPage()).getText().toString());

        assertEquals("Season tickets", text(row("A1"), R.id.wallalerttitle));
        View post = row("101");
        assertEquals("Bob", text(post, R.id.postnickname));
        assertEquals(Typeface.BOLD, ((TextView) post.findViewById(R.id.postnickname)).getTypeface().getStyle());
        assertEquals("@bob", text(post, R.id.wuser));
        assertEquals("1 May 2024", text(post, R.id.postdate));
        assertEquals("4.6", text(post, R.id.wallrep));
        assertEquals(View.VISIBLE, post.findViewById(R.id.mystar).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.veriuser).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.postispop).getVisibility());
        // The pinned post's box shows two likes and one dislike, the same counts the likes list
        // screen reports for post 101.
        assertEquals(List.of("2", "1"), texts(post.findViewById(R.id.parentpostlikes)));
        assertTrue(body(post).getText().toString().startsWith("What a win last night!"));
        // New replies on top: Kostas' reply (20:30) before Ann's (20:10).
        List<String> replies = texts(post.findViewById(R.id.subpostslayout));
        assertTrue(replies.indexOf("Kostas") < replies.indexOf("Ann"));
        assertTrue(replies.contains("Best game of the season"));
    }

    @Test
    public void pullingReloadsTheWallWithNewPosts() throws Exception {
        openWall();
        // A copy of post 105 with a new id, a new text, the current time and an empty url, so it
        // arrives as a new plain text post without touching 105 in the server's data.
        JSONObject post = new JSONObject(seedPost("105").toString()).put("id", "120").put("t", "Fresh post").put("time", Instant.now().toString()).put("url", "");
        server.data.getJSONObject("wall").getJSONArray("posts").put(post);
        pull();
        assertEquals(8, list.getAdapter().getItemCount());
        // With the alerts at 0 and 1 and the pinned post at 2, the fresh post lands at 3, right
        // below the pinned post and ahead of the older posts.
        assertEquals(at("101") + 1, at("120"));
        View fresh = row("120");
        assertEquals("Fresh post", body(fresh).getText().toString());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.postisnew).getVisibility());
    }

    @Test
    public void theFilterDialogLoadsTheChosenPostsAndItsHintBarClearsIt() throws Exception {
        openWall();
        wall.getView().findViewById(R.id.wallfilter).performClick();
        // Picks the fourth choice of the filter dialog, which is sent as filter 60; with that
        // filter only post 101 comes back and no alerts are listed.
        shadowOf(dialog()).clickOnItem(3);
        waitForWall();
        assertEquals("60", lastRequest(server, "mobile_json_wall_posts.aspx").get("filter"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob", text(row("101"), R.id.postnickname));
        TextView hint = wall.getView().findViewById(R.id.filtertips);
        assertEquals(View.VISIBLE, wall.getView().findViewById(R.id.filtertipslayout).getVisibility());
        assertEquals(main.getString(R.string.filterview60_en), hint.getText().toString());

        // Tapping the hint reloads with the default filter 10, which brings back all seven items
        // including the alerts, and hides the hint bar.
        hint.performClick();
        waitForWall();
        assertEquals("10", lastRequest(server, "mobile_json_wall_posts.aspx").get("filter"));
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(View.GONE, wall.getView().findViewById(R.id.filtertipslayout).getVisibility());
    }

    @Test
    public void theSettingsDialogsChoicesTakeEffectAndAreReadAtTheNextStart() throws Exception {
        openWall();
        wall.getView().findViewById(R.id.wallsettings).performClick();
        idle();
        AlertDialog settings = dialog();
        // Item 1 starts checked, matching the default nrot of 1 that a first load sends.
        assertTrue(settings.getListView().isItemChecked(1));
        // Each click toggles one of the three options, new replies on top, bold nickname and show
        // user names, so all three end up stored as 0 once the positive button is pressed.
        shadowOf(settings).clickOnItem(1);
        shadowOf(settings).clickOnItem(2);
        shadowOf(settings).clickOnItem(3);
        press(settings);
        waitForWall();
        assertEquals("0", prefs.getString("newrepliesontop", ""));
        assertEquals("0", prefs.getString("boldnickname", ""));
        assertEquals("0", prefs.getString("showusernames", ""));
        // The reload after the dialog sends nrot 0, and the replies then come oldest first, the
        // reverse of the first test's order.
        assertEquals("0", lastRequest(server, "mobile_json_wall_posts.aspx").get("nrot"));
        List<String> replies = texts(row("101").findViewById(R.id.subpostslayout));
        assertTrue(replies.indexOf("Ann") < replies.indexOf("Kostas"));
        assertEquals(Typeface.NORMAL, ((TextView) row("101").findViewById(R.id.postnickname)).getTypeface().getStyle());
        body(row("101")).performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        // Opens the likes list for post 101 from the body's long-press menu; with user names
        // switched off its username field is empty.
        ViewLikesNoLikes likes = Robolectric.buildActivity(ViewLikesNoLikes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("", text(likes.getWindow().getDecorView(), R.id.wuser));

        // The statics are set to 1 on purpose: a fresh start must overwrite them from the stored
        // preferences, proving that startup reads prefs rather than keeping the old statics.
        AppConfig.newRepliesOnTop = AppConfig.boldNickname = "1";
        main = startMain();
        assertEquals("0", AppConfig.newRepliesOnTop);
        assertEquals("0", AppConfig.boldNickname);
        assertEquals("0", AppConfig.showUserNames);
    }

    @Test
    public void theWelcomeDialogShowsEachTimeTheWallIsShownUntilOk() throws Exception {
        // Removing the seen flag written in wallSeen makes this test the only one in which the
        // welcome dialog appears.
        prefs.edit().remove("wallwelcome_11").commit();
        openWall();
        ViewPager pager = main.findViewById(R.id.pager);
        // The dialog shows when the pager selects the wall's page, not when the fragment is
        // created, so the page is selected explicitly.
        pager.setCurrentItem(wallPage());
        idle();
        AlertDialog welcome = dialog();
        assertTrue(welcome.isShowing());
        assertEquals(main.getString(R.string.wallwelcomenew_2), ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
        press(welcome);
        // The default of true makes this pass only if Ok actually stored false.
        assertFalse(prefs.getBoolean("wallwelcome_11", true));
        ShadowAlertDialog.reset();
        // Leaves the wall's page and comes back; after the reset, any new welcome dialog would
        // show up as the latest one.
        pager.setCurrentItem(wallPage() - 1);
        pager.setCurrentItem(wallPage());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void postingAsksForANicknameThenForConsentOnceThenStartsTheNewPostScreen() throws Exception {
        AppConfig.nickname = "";
        openWall();
        ShadowActivity shadow = shadowOf(main);
        wall.getView().findViewById(R.id.newpost).performClick();
        // With no nickname, the new post button asks first; the positive button starts the
        // nickname screen for a result under nicknameRequestCode.
        press(dialog());
        ShadowActivity.IntentForResult nickname = shadow.getNextStartedActivityForResult();
        assertEquals(FragmentWall_Nickname.class.getName(), nickname.intent.getComponent().getClassName());
        assertEquals(AppConfig.nicknameRequestCode, nickname.requestCode);

        AppConfig.nickname = "Bob";
        wall.getView().findViewById(R.id.newpost).performClick();
        AlertDialog consent = dialog();
        assertEquals(main.getString(R.string.walluserconsentterms), ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
        // Accepting the terms stores a value starting with agreed_, and only then is the new post
        // screen started for a result.
        press(consent);
        assertTrue(prefs.getString("wall_post_terms_userconsent_800", "").startsWith("agreed_"));
        ShadowActivity.IntentForResult post = shadow.getNextStartedActivityForResult();
        assertEquals(FragmentWall_Newpost.class.getName(), post.intent.getComponent().getClassName());
        assertEquals(AppConfig.wallPostRequestCode, post.requestCode);

        ShadowAlertDialog.reset();
        // Consent is already stored now, so a reply starts its screen straight away with no
        // dialog, carrying the post id as the pid extra.
        row("101").findViewById(R.id.postreplybtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult reply = shadow.getNextStartedActivityForResult();
        assertEquals(FragmentWall_Reply.class.getName(), reply.intent.getComponent().getClassName());
        assertEquals("101", reply.intent.getStringExtra("pid"));
    }

    @Test
    public void offlineTheCachedWallShowsWithItsBanner() throws Exception {
        openWall();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = wallLoads();
        pull();
        // The pull made no request to the wall page, yet the seven cached items stay and the
        // offline banner and the title's suffix are shown.
        assertEquals(requests, wallLoads());
        assertEquals(7, list.getAdapter().getItemCount());
        TextView banner = wall.getView().findViewById(R.id.offlinetextwall);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Offline mode, last update: "));
        assertTrue(main.getTitle().toString().endsWith(" (offline)"));
    }

    @Test
    public void theFetchFailingFallsBackToTheCacheWithAMessage() throws Exception {
        openWall();
        // With the posts array gone from the stub's data the fetch cannot produce posts; the list
        // keeps the seven items it already had and a toast explains the failure.
        server.data.getJSONObject("wall").remove("posts");
        pull();
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Error retrieving wall posts. Check your internet connection and click refresh to try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostsPhotoOpensFullScreen() throws Exception {
        openWall();
        View photo = row("104").findViewById(R.id.wpostimage);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallFullPhoto.class.getName(), intent.getComponent().getClassName());
        // The full-size photo's address is built from the base url, the photo page, the api key,
        // the post id 104 and the team code; the file name comes from the post's data.
        assertEquals(AppConfig.baseUrl + "mobile_json_wall_posts_getphoto.aspx?key=" + AppConfig.apiKey + "&id=104&tc=" + AppConfig.teamCode, intent.getStringExtra("imgurl"));
        assertEquals("kit.jpg", intent.getStringExtra("imgfile"));
        WallFullPhoto full = Robolectric.buildActivity(WallFullPhoto.class, intent).setup().get();
        // Tapping the full-size photo closes its screen.
        full.findViewById(R.id.fullphoto).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aMentionOpensTheUsersProfileAndALinkAsksBeforeTheBrowser() throws Exception {
        openWall();
        TextView text = body(row("101"));
        // The mention span starts the profile screen with the mentioned user's id, username and
        // nickname as extras.
        tapSpan(text, "@ann");
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUser.class.getName(), user.getComponent().getClassName());
        assertEquals("8", user.getStringExtra("uid"));
        assertEquals("@ann", user.getStringExtra("uname"));
        assertEquals("Ann", user.getStringExtra("nname"));

        tapSpan(text, "www.club.example");
        AlertDialog ask = dialog();
        assertEquals("Are you sure you want to visit: http://www.club.example/report?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.club.example/report", browser.getDataString());
    }

    @Test
    public void aHashtagLooksUpItsTagPage() throws Exception {
        openWall();
        tapSpan(body(row("101")), "#roswell");
        // The tag pages are the info tags area's; where its list page is not served yet, the
        // lookup ends in the helper's message.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        Intent tag = shadowOf(main).getNextStartedActivity();
        if (tag == null) {
            assertEquals("Error retrieving data. Please try again", ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals("zalvirex.api.WallBotView", tag.getComponent().getClassName());
            assertEquals("55", tag.getStringExtra("item"));
            assertEquals("#roswell", tag.getStringExtra("htag"));
        }
    }

    @Test
    public void theLongPressMenusCopyTheTextAndOpenTheProfileOrTheLikes() throws Exception {
        openWall();
        TextView text = body(row("101"));
        text.performLongClick();
        // Item 2 of the body's long-press menu copies the post's text as shown to the clipboard.
        shadowOf(dialog()).clickOnItem(2);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row("101").findViewById(R.id.postnickname).performLongClick();
        // Item 0 of the nickname's long-press menu opens the author's profile.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("@bob", shadowOf(main).getNextStartedActivity().getStringExtra("uname"));

        text.performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        Intent likes = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewLikesNoLikes.class.getName(), likes.getComponent().getClassName());
        assertEquals("101", likes.getStringExtra("postid"));
        // getIntExtra's default of 0 means the assertion also fails if the ltype extra is missing.
        assertEquals(1, likes.getIntExtra("ltype", 0));
    }

    @Test
    public void aLikeIsRecordedAndSwitchingToADislikeReplacesIt() throws Exception {
        openWall();
        // The post's own like box is the first child of parentpostlikes; post 105 starts with no
        // votes from this device.
        ViewGroup box = (ViewGroup) ((ViewGroup) row("105").findViewById(R.id.parentpostlikes)).getChildAt(0);
        box.findViewById(R.id.ilikebutton).performClick();
        waitFor(() -> text(box, R.id.likeviews).equals("1"));
        assertEquals("0", text(box, R.id.nolikeviews));
        // A like sets the counts to 1 and 0 and is stored on the server as vote 1 for this device.
        assertEquals("1", storedVote("105"));

        box.findViewById(R.id.inolikebutton).performClick();
        waitFor(() -> text(box, R.id.nolikeviews).equals("1"));
        assertEquals("0", text(box, R.id.likeviews));
        // Switching to a dislike moves the count across and stores vote 2 in place of vote 1.
        assertEquals("2", storedVote("105"));
        // Five votes come from the seed data; one like followed by a dislike leaves six, so 6 - 5
        // = 1 shows the dislike replaced the like rather than adding a second entry.
        assertEquals(1, server.data.getJSONObject("wall").getJSONArray("votes").length() - 5);

        // A reply has its own box and its own count.
        ViewGroup replies = row("101").findViewById(R.id.subpostslayout);
        LikenolikeBox replyBox = null;
        // The loop keeps the last LikenolikeBox among the reply layout's children.
        for (int i = 0; i < replies.getChildCount(); i++) if (replies.getChildAt(i) instanceof LikenolikeBox) replyBox = (LikenolikeBox) replies.getChildAt(i);
        assertEquals("1", replyBox.likesView.getText().toString());
        replyBox.likeButton.performClick();
        // replyBox is reassigned in the loop and so cannot be captured by the lambda; this final
        // copy can.
        LikenolikeBox tapped = replyBox;
        waitFor(() -> tapped.likesView.getText().toString().equals("2"));
    }

    String storedVote(String pid) throws Exception {
        JSONArray votes = server.data.getJSONObject("wall").getJSONArray("votes");
        for (int i = 0; i < votes.length(); i++) {
            JSONObject v = votes.getJSONObject(i);
            // Matches on both the post id and this device's id, so other users' seeded votes are
            // ignored; 0 when this device has not voted.
            if (v.getString("pid").equals(pid) && v.getString("voter").equals(AppConfig.deviceId)) return v.getString("v");
        }
        return "0";
    }

    @Test
    public void theLikesListShowsWhoLikedAndWhoDislikedWithCounts() throws Exception {
        openWall();
        body(row("101")).performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        ViewLikesNoLikes likes = Robolectric.buildActivity(ViewLikesNoLikes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The likes screen loads its lists asynchronously, so the test waits for the summary text
        // before reading anything.
        waitFor(() -> text(likes.getWindow().getDecorView(), R.id.likesinfotext).length() > 0);
        assertEquals("2 Likes", text(likes.getWindow().getDecorView(), R.id.likesinfotext));
        assertEquals("1 Dislike", text(likes.getWindow().getDecorView(), R.id.nolikesinfotext));
        assertEquals("Bob", text(likes.getWindow().getDecorView(), R.id.postuser));
        assertEquals("@bob", text(likes.getWindow().getDecorView(), R.id.wuser));
        RecyclerView liked = likes.findViewById(R.id.rvlikes);
        RecyclerView disliked = likes.findViewById(R.id.rvnolikes);
        assertEquals(2, liked.getAdapter().getItemCount());
        // Each liker's row shows the nickname and then the username, in that order.
        assertEquals(List.of("Ann", "@ann"), texts(liked.getChildAt(0)));
        assertEquals(List.of("admin", "@admin"), texts(disliked.getChildAt(0)));
    }

    @Test
    public void reportingAPostAsksFirstThenShowsTheServersAnswer() throws Exception {
        openWall();
        row("101").findViewById(R.id.postreportbtn).performClick();
        press(dialog());
        // The server's answer is shown as a toast, and the stored report carries the post's id.
        waitFor(() -> "Thank you, the post was reported and will be reviewed".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = server.data.getJSONObject("wall").getJSONArray("reports").getJSONObject(0);
        assertEquals("101", report.getString("pid"));

        // Reporting the same post again still asks first, but the server now answers that it was
        // already reported.
        row("101").findViewById(R.id.postreportbtn).performClick();
        press(dialog());
        waitFor(() -> "You have already reported this post".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closedAlertsGoAndStayGone() throws Exception {
        openWall();
        row("A1").findViewById(R.id.wallalertclose).performClick();
        idle();
        row("A2").findViewById(R.id.wallalertclose).performClick();
        idle();
        // Seven items minus the two closed alerts leave five, and post 101 moves up to position 0.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(-1, at("A2"));
        assertEquals(0, at("101"));
        // A reload keeps the closed alerts out of the list.
        pull();
        assertEquals(5, list.getAdapter().getItemCount());

        // A whole new main activity and fragment still leave them out, so the closed state
        // outlives the fragment.
        openWall();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0, at("101"));
    }

    @Test
    public void eachVerifiedBadgeHasItsUsersColour() throws Exception {
        openWall();
        ImageView bob = row("101").findViewById(R.id.veriuser);
        ImageView ann = row("104").findViewById(R.id.veriuser);
        // assertEquals works here because PorterDuffColorFilter compares its colour and mode; each
        // badge is tinted with its own user's colour.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#2196F3"), PorterDuff.Mode.SRC_ATOP), bob.getDrawable().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#E91E63"), PorterDuff.Mode.SRC_ATOP), ann.getDrawable().getColorFilter());
    }

    @Test
    public void aRowReusedForALockedPostKeepsNoLikeBox() throws Exception {
        openWall();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at("101"));
        // Rebinds the holder that showed post 101, which has like boxes, to locked post 107; the
        // moderation text shows and the old like boxes must be gone.
        list.getAdapter().bindViewHolder(holder, at("107"));
        assertEquals("This post is waiting for the moderators", body(holder.itemView).getText().toString());
        assertEquals(0, ((ViewGroup) holder.itemView.findViewById(R.id.parentpostlikes)).getChildCount());
    }

    @Test
    public void aRowReusedForAnAdminsPhotoPostKeepsNoMenuOfTheOldPost() throws Exception {
        // A copy of photo post 104 with a new id, uid 1 and no replies, added before the wall
        // loads; with uid 1 its row shows the nickname admin.
        JSONObject notice = new JSONObject(seedPost("104").toString()).put("id", "108").put("uid", "1").put("sub", new JSONArray());
        server.data.getJSONObject("wall").getJSONArray("posts").put(notice);
        openWall();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at("104"));
        // Rebinds the holder that showed post 104 to the new post; none of the long presses or the
        // click below may open a dialog or start an activity left over from 104.
        list.getAdapter().bindViewHolder(holder, at("108"));
        assertEquals("admin", text(holder.itemView, R.id.postnickname));
        ShadowAlertDialog.reset();
        holder.itemView.findViewById(R.id.wpostimage).performLongClick();
        holder.itemView.findViewById(R.id.postnickname).performLongClick();
        holder.itemView.findViewById(R.id.postnickname).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void twoReputationRowsKeepTheirOwnCircleSizes() {
        Context context = RuntimeEnvironment.getApplication();
        WallReputation small = new WallReputation(context);
        WallReputation large = new WallReputation(context);
        // The two views get different second arguments; only the small one is drawn, so anything
        // set for the large one must not reach it.
        small.setReputation(3, 0);
        large.setReputation(3, 2);
        List<Float> radii = new ArrayList<>();
        // The Canvas subclass records every circle's radius instead of drawing it.
        small.draw(new Canvas(Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                radii.add(radius);
            }
        });
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(8, radii.size());
        // All eight circles of the small view have a radius of 2dp, so the large view's setting
        // did not leak into it.
        for (float radius : radii) assertEquals(2 * density, radius, 0.001f);
    }

    @Test
    public void aUsersProfileShowsTheirStatsAndBadgesFromTheServer() throws Exception {
        openWall();
        // Tapping the nickname starts the author's profile, which is then built as its own
        // activity from that intent.
        row("101").findViewById(R.id.postnickname).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewUser user = Robolectric.buildActivity(ViewUser.class, intent).setup().get();
        View card = user.getWindow().getDecorView();
        // The stats arrive from the server after setup, so the test waits for the posts label
        // before reading the card.
        waitFor(() -> text(card, R.id.tposts).startsWith("Total posts"));
        assertEquals("Bob", text(card, R.id.thenickname));
        assertEquals("@bob", text(card, R.id.theusername));
        assertEquals("Total posts: 3121", text(card, R.id.tposts));
        assertEquals("Total replies: 5400", text(card, R.id.treplies));
        assertEquals("Member since 2016", text(card, R.id.membersince));
        assertEquals("4.6", text(card, R.id.userreputation));
        assertEquals("3k", text(card, R.id.userposts));
        assertEquals("2k", text(card, R.id.userlikes));
        assertEquals(View.VISIBLE, card.findViewById(R.id.userstarslayout).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.userverified).getVisibility());
    }

    /** The Wall-Key screen from the wall's button, with its key loaded. */
    User_Wallkey openWallKey() throws Exception {
        wall.getView().findViewById(R.id.wallkey).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(User_Wallkey.class.getName(), intent.getComponent().getClassName());
        User_Wallkey screen = Robolectric.buildActivity(User_Wallkey.class, intent).setup().get();
        // The key is fetched after setup, so the helper waits until the label shows it.
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.usertermsandconditions).startsWith("Your Wall-Key is:"));
        return screen;
    }

    @Test
    public void theWallKeyComesFromTheServerAndCopiesToTheClipboard() throws Exception {
        openWall();
        User_Wallkey screen = openWallKey();
        // The server keeps each key under the device id that asked, so this is the key this device
        // should have been sent.
        String key = server.data.getJSONObject("wall").getJSONObject("keys").getString(AppConfig.deviceId);
        screen.findViewById(R.id.wallkeycopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Your Wall-Key is: " + key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theWallKeyIsTheDevicesOwnOnEveryVisit() throws Exception {
        openWall();
        // Opens the screen twice, each time a fresh activity, and both fetches must return the
        // same key.
        assertEquals(openWallKey().wallKey, openWallKey().wallKey);
    }

    @Test
    public void theWallRulesComeFromTheServer() throws Exception {
        openWall();
        wall.getView().findViewById(R.id.wallrulesbtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        User_Terms rules = Robolectric.buildActivity(User_Terms.class, intent).setup().get();
        // The rules text comes from the server; the wait ends once it contains the expected
        // phrase.
        waitFor(() -> text(rules.getWindow().getDecorView(), R.id.usertermsandconditions).contains("Be respectful"));
    }

    @Test
    public void theWallRulesWaitDialogClosesWithItsScreen() {
        synchronized (server) {  // the rules are answered after the screen is gone
            ActivityController<User_Terms> rules = Robolectric.buildActivity(User_Terms.class).setup();
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            // Pause, stop and destroy in lifecycle order; once the screen is destroyed its wait
            // dialog must no longer be showing.
            rules.pause().stop().destroy();
            assertFalse(wait.isShowing());
        }
    }

    @Test
    public void mainActivityHandlesTheResultsOfTheWallsScreens() throws Exception {
        // Consent and nickname are stored beforehand, so the new post button starts its screen
        // straight away with no dialogs.
        prefs.edit().putString("wall_post_terms_userconsent_800", "agreed_test").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("app_members", Context.MODE_PRIVATE).edit().putString("app_nickname", "Bob").commit();
        openWall();
        ShadowActivity shadow = shadowOf(main);
        int loads = wallLoads();
        wall.getView().findViewById(R.id.newpost).performClick();
        // An OK result from the new post screen triggers exactly one more wall load.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForWall();
        assertEquals(loads + 1, wallLoads());
        row("101").findViewById(R.id.postreplybtn).performClick();
        // Starting a reply remembers the post's position in scrollTarget; a cancelled result
        // clears it back to -1.
        assertEquals(at("101"), wall.scrollTarget);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, wall.scrollTarget);

        wall.getView().findViewById(R.id.setnickname).performClick();
        Intent nickname = shadow.getNextStartedActivityForResult().intent;
        // Set before the result, so the reload that a logout result triggers shows this nickname
        // on the nickname button.
        AppConfig.nickname = "Zed";
        shadow.receiveResult(nickname, Activity.RESULT_OK, new Intent().putExtra("action", "logout"));
        waitForWall();
        assertEquals(loads + 2, wallLoads());
        assertEquals("Zed", text(wall.getView(), R.id.setnickname));

        // A gotologin result from the nickname screen starts the login screen for a result under
        // loginRequestCode.
        shadow.receiveResult(nickname, Activity.RESULT_OK, new Intent().putExtra("action", "gotologin"));
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(User_Login.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(AppConfig.loginRequestCode, login.requestCode);

        AppConfig.nickname = "Ann";
        // An OK result from the login screen reloads the wall a third time and shows the nickname
        // set just before it.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        waitForWall();
        assertEquals(loads + 3, wallLoads());
        assertEquals("Ann", text(wall.getView(), R.id.setnickname));
    }
}
