/*
 * Exercises the links feed and its screens against the stub server: loading, paging and refreshing
 * the feed, the settings and news-source screens, opening links of each type, the link viewer,
 * search, and the main screen's tab count. Most tests start the main activity with start, which
 * waits until the feed list has an adapter. They act through helpers that tap rows with real touch
 * events, let the app's short main-looper delays pass, and treat a replaced adapter as the sign of
 * a reload. Results are checked in the app's views and intents and in the server's request log and
 * JSON data, which the tests also edit to change the next load.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;
import zalvirex.api.AppConfig;
import zalvirex.api.FeedAdapter;
import zalvirex.api.LinksFragment;
import zalvirex.api.LinksSettings;
import zalvirex.api.LinksSources;
import zalvirex.api.SearchableActivity;
import zalvirex.api.SourceSuggestion;
import zalvirex.api.TextViewTimeline;
import zalvirex.api.User_Help;
import zalvirex.api.ViewLink;
import zalvirex.api.WallPost;

public class LinksTest extends AppTest {

    static final String BASE = "http://127.0.0.1:" + StubServer.PORT + "/";
    /**
     * Titles of two rows in the served feed. With links opened externally, SQUAD goes to its own
     * web address and CONTRACT to the server's viewlink page.
     */
    static final String SQUAD = "Coach names the squad for Sunday's derby";
    static final String CONTRACT = "Midfielder signs a new three-year contract";

    // --- helpers -------------------------------------------------------------------------------

    /** Starts the app and waits for the links feed. */
    MainActivity start() throws Exception {
        return started(startMain());
    }

    MainActivity started(MainActivity main) throws Exception {
        // The adapter is set only when the first load finishes, so a non-null adapter marks the
        // feed as shown.
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvlinks);
    }

    static FeedAdapter feed(Activity activity) {
        return (FeedAdapter) list(activity).getAdapter();
    }

    /** The position of the row with this title, or -1. */
    static int row(FeedAdapter feed, String title) {
        for (int i = 0; i < feed.getItemCount(); i++) {
            // Calling equals on the given title keeps a row with a null title from throwing.
            if (title.equals(feed.getItem(i).title)) return i;
        }
        return -1;
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to reload.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and waits until the feed has a new list. */
    static void reload(Activity activity, Action action) throws Exception {
        // Works only because each load installs a new FeedAdapter. An action that just changes the
        // existing adapter's items would never end the wait.
        FeedAdapter before = feed(activity);
        action.run();
        waitFor(() -> feed(activity) != before);
    }

    /** Pulls the feed down to refresh it. */
    static void pull(Activity activity) throws Exception {
        pullToRefresh(activity.findViewById(R.id.mSwipeRefreshLayout));
    }

    /** Taps a row of a list as a finger does, and lets the app's 220 ms delay pass. */
    static void tap(RecyclerView list, int position) {
        // Scrolling and idling first makes the list lay out the row, since
        // findViewHolderForAdapterPosition gives null for rows that are not laid out. A position
        // of -1 from row therefore fails here.
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row in the list's own coordinates, which is where the touch events are
        // aimed.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap, so click handling built on
        // the list's touch events runs as it does for a finger.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        later();
    }

    static void tap(Activity activity, String title) {
        tap(list(activity), row(feed(activity), title));
    }

    static View rowView(Activity activity, String title) {
        int position = row(feed(activity), title);
        list(activity).scrollToPosition(position);
        idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the app's short delays (150 to 250 ms) pass. */
    static void later() {
        // Advances the main looper's clock by 300 ms, past the longest delay of 250 ms, and runs
        // the tasks that fall due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits until the server has answered a request for the page, and returns it. */
    StubServer.Request request(String page) throws Exception {
        // Waits for any request to the page. If the page was requested earlier in the test, the
        // wait ends at once, and the latest matching entry is returned after later().
        waitFor(() -> server.log.stream().anyMatch(r -> r.page.equals(page)));
        later();
        return server.log.stream().filter(r -> r.page.equals(page)).reduce((a, b) -> b).get();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits, letting the app's short delays pass, until the activity has started another one. */
    static Intent opened(Activity activity) throws Exception {
        // Calling later inside the condition advances the clock on every poll, so a start posted
        // behind a delay is reached. peek leaves the intent in place for next to take.
        waitFor(() -> {
            later();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return next(activity);
    }

    static void prefs(String key, String value) {
        // commit writes synchronously, so the app sees the value the next time it reads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Installs a browser for http links. */
    static void browser() {
        // Registers an activity for ACTION_VIEW with the DEFAULT category and the http scheme, so
        // implicit http intents resolve to an activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's online checks read as offline. The state stays for
        // the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens the link settings from the feed, as started for the main screen's result. */
    static ShadowActivity.IntentForResult openSettings(MainActivity main) {
        main.findViewById(R.id.linkssettings).performClick();
        // The started intent is recorded with its request code rather than run. The caller builds
        // the settings activity from it.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Opens the news sources from the link settings and waits for their list. */
    LinksSources openSources(ShadowActivity.IntentForResult settings) throws Exception {
        LinksSettings screen = Robolectric.buildActivity(LinksSettings.class, settings.intent).setup().get();
        screen.findViewById(R.id.getsourcesbtn).performClick();
        Intent intent = next(screen);
        // The settings screen closes itself and forwards its result, so the sources screen's
        // result goes back to the main activity's request.
        assertTrue(screen.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        LinksSources sources = Robolectric.buildActivity(LinksSources.class, intent).setup().get();
        // The adapter marks the loaded source list, and the idle that follows lets its rows be
        // laid out.
        waitFor(() -> ((RecyclerView) sources.findViewById(R.id.rvls)).getAdapter() != null);
        idle();
        return sources;
    }

    static View sourceRow(LinksSources sources, int position) {
        RecyclerView list = (RecyclerView) sources.findViewById(R.id.rvls);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean checked(LinksSources sources, int position) {
        return ((CheckBox) sourceRow(sources, position).findViewById(R.id.sourcecheck)).isChecked();
    }

    static View popup() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is the last one in WindowManagerGlobal's list, which is where the
        // search popup opens.
        return views.get(views.size() - 1);
    }

    // --- the feed ------------------------------------------------------------------------------

    @Test
    public void feedOpensOnLatestRefreshesAndSwitchesToPopularAndVideos() throws Exception {
        MainActivity main = start();
        // The first load asks for the latest links from sources 1, 2 and 3, the user's saved
        // sources.
        StubServer.Request latest = request("mobile_json_latest.aspx");
        assertEquals("1,2,3", latest.get("usources"));
        // The feed begins with other rows, so the first served item lands at position 3.
        assertEquals(SQUAD, feed(main).getItem(3).title);
        assertEquals("Club News (clubnews.example)", feed(main).getItem(3).source);
        // This row is absent here. It appears only after source 4 is added in the sources test.
        assertEquals(-1, row(feed(main), "Council to add extra buses on match days"));

        // Changing the first served item's title on the server shows that a pull fetches again
        // rather than redrawing.
        server.data.getJSONObject("links").getJSONArray("items").getJSONObject(0).put("title", "Derby sold out");
        reload(main, () -> pull(main));
        assertEquals("Derby sold out", feed(main).getItem(3).title);

        reload(main, () -> main.findViewById(R.id.popularlink).performClick());
        assertEquals("Transfer rumours: striker linked with a move", feed(main).getItem(0).title);
        reload(main, () -> main.findViewById(R.id.videoslink).performClick());
        assertEquals(3, feed(main).getItemCount());
        assertEquals("Radio: the full interview with the captain", feed(main).getItem(0).title);
        // The tab being shown is marked by a bold label.
        assertEquals(Typeface.BOLD, ((TextView) main.findViewById(R.id.videoslink)).getTypeface().getStyle());
    }

    @Test
    public void loadMoreRowIsReplacedByTheNextPage() throws Exception {
        // applinksdisplay sets the page size to 5 links.
        prefs("applinksdisplay", "5");
        MainActivity main = start();
        // The last row is the load-more row, with linkType -1 and its label in the source field.
        int more = feed(main).getItemCount() - 1;
        assertEquals("-1", feed(main).getItem(more).linkType);
        assertEquals("Load more links", feed(main).getItem(more).source);

        tap(list(main), more);
        waitFor(() -> feed(main).getItemCount() > more + 1);
        assertEquals("127", request("mobile_json_latest.aspx").get("lr"));
        assertEquals("Talk about the derby on the fan wall", feed(main).getItem(more).title);
        // The tapped row is replaced in place. With the load-more row at k, five new links fill k
        // to k+4, a new load-more row sits at k+5, and the count becomes k+6.
        assertEquals(more + 6, feed(main).getItemCount());
        assertEquals("-1", feed(main).getItem(more + 5).linkType);
    }

    @Test
    public void aLinksPictureShowsAsTheServerServesIt() throws Exception {
        ImageView picture = (ImageView) rowView(start(), SQUAD).findViewById(R.id.linkimg);
        // Either drawable type is accepted, depending on whether Glide wraps the loaded bitmap in
        // a cross-fade.
        waitFor(() -> picture.getDrawable() instanceof TransitionDrawable || picture.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void linkSettingsChangeTheImagesTitlesAndStyleAndTheFeedReloads() throws Exception {
        MainActivity main = start();
        // The plain list layout has no card_view.
        assertNull(rowView(main, SQUAD).findViewById(R.id.card_view));
        assertEquals(View.VISIBLE, rowView(main, SQUAD).findViewById(R.id.linkimg).getVisibility());

        ShadowActivity.IntentForResult asked = openSettings(main);
        // The main activity starts the settings for a result with request code 1000, and the
        // result below must carry that code.
        assertEquals(1000, asked.requestCode);
        LinksSettings settings = Robolectric.buildActivity(LinksSettings.class, asked.intent).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.checkboximgshow)).isChecked());
        // The three toggles hide images, change the title colour and show rows as cards.
        settings.findViewById(R.id.checkboximgshow).performClick();
        settings.findViewById(R.id.checkboxtitlecolor).performClick();
        settings.findViewById(R.id.makelistcard).performClick();
        settings.findViewById(R.id.linkssettingssok).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Feeding the result back to the main activity by hand is what triggers the reload, since
        // the settings activity was built apart from it.
        reload(main, () -> shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null));
        View row = rowView(main, SQUAD);
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_view).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.linkimg).getVisibility());
        assertEquals(Color.DKGRAY, ((TextView) row.findViewById(R.id.linktitle)).getCurrentTextColor());

        // A different display type, read at start, selects the timeline row style. "35 min ago" is
        // relative to the served date.
        prefs("linkslistdisplaytypeview", "2");
        MainActivity again = start();
        TextViewTimeline node = (TextViewTimeline) rowView(again, SQUAD).findViewById(R.id.linkprettydate);
        assertEquals(1, node.timelineStyle);
        assertEquals("35 min ago", node.getText().toString());
    }

    @Test
    public void aTappedLinkIsMarkedReadAndStaysReadOnTheNextStart() throws Exception {
        MainActivity main = start();
        tap(main, CONTRACT);
        opened(main);
        // The tapped row is flagged as read and its title is greyed.
        assertEquals(1, feed(main).getItem(row(feed(main), CONTRACT)).readFlag);
        assertEquals(Color.parseColor("#a1a1a1"), ((TextView) rowView(main, CONTRACT).findViewById(R.id.linktitle)).getCurrentTextColor());

        // Clearing the in-memory read map forces the second start to restore read marks from what
        // the app saved, not from memory.
        AppConfig.readLinks = new HashMap<>();
        MainActivity again = start();
        assertEquals(1, feed(again).getItem(row(feed(again), CONTRACT)).readFlag);
        assertEquals(0, feed(again).getItem(row(feed(again), SQUAD)).readFlag);
    }

    @Test
    public void aRowShowsItsOwnLookWhenItsHolderShowedAnotherRowBefore() throws Exception {
        MainActivity main = start();
        tap(main, CONTRACT);
        opened(main);
        FeedAdapter feed = feed(main);
        // One holder is bound first to a read row and then to an unread one. This checks that
        // binding resets alpha and colours instead of keeping those of the previous row.
        RecyclerView.ViewHolder holder = feed.createViewHolder(list(main), feed.getItemViewType(row(feed, CONTRACT)));
        feed.bindViewHolder(holder, row(feed, CONTRACT));
        assertEquals(100, ((ImageView) holder.itemView.findViewById(R.id.linkimg)).getImageAlpha());
        feed.bindViewHolder(holder, row(feed, SQUAD));
        assertEquals(255, ((ImageView) holder.itemView.findViewById(R.id.linkimg)).getImageAlpha());
        assertEquals(255, ((ImageView) holder.itemView.findViewById(R.id.linkimgsource)).getImageAlpha());
        assertEquals(Color.parseColor("#FF9E9E9E"), ((TextView) holder.itemView.findViewById(R.id.linkdate)).getCurrentTextColor());

        // An adapter of two ad rows: one filled in, and one with an empty title that must hide
        // every view.
        FeedAdapter ads = new FeedAdapter(Arrays.asList(ad("Season tickets on sale", "http://partner.example/tickets"), ad("", "")), "0", true, "");
        // View type 2 is the ad row type, the same 2 that ad() passes first to WallPost.
        RecyclerView.ViewHolder adHolder = ads.createViewHolder(list(main), 2);
        ads.bindViewHolder(adHolder, 0);
        assertEquals("Season tickets on sale", ((TextView) adHolder.itemView.findViewById(R.id.linktitle)).getText().toString());
        assertTrue(adHolder.itemView.findViewById(R.id.linkimg).hasOnClickListeners());
        ads.bindViewHolder(adHolder, 1);
        for (int id : new int[]{R.id.linktitle, R.id.linksource, R.id.linkdate, R.id.linkimg, R.id.linkimgsource, R.id.linkadbutton, R.id.adlabelsmall}) {
            assertEquals(View.GONE, adHolder.itemView.findViewById(id).getVisibility());
        }
        // Binding the empty ad must also remove the click listeners that the filled ad set on the
        // same holder.
        assertFalse(adHolder.itemView.findViewById(R.id.linkimg).hasOnClickListeners());
        assertFalse(adHolder.itemView.hasOnClickListeners());
    }

    /** An ad row of the feed; an empty title leaves every other text, the picture and the links empty too. */
    static WallPost ad(String title, String link) throws Exception {
        JSONObject json = new JSONObject();
        // The picture, label, text and link fields get stub server paths, or stay empty when the
        // title is empty.
        for (String key : new String[]{"img", "label", "labelsmall", "text", "action", "adsby", "adsbyurl"}) {
            json.put(key, title.isEmpty() ? "" : BASE + key);
        }
        for (String key : new String[]{"actionbcolor", "actiontcolor", "lbltcolor", "lblbcolor", "lblsmalltcolor", "lblsmallbcolor",
                "titlecolor", "textcolor", "background", "adsbytcolor", "adsbybcolor"}) {
            json.put(key, "#ffffff");
        }
        json.put("title", title).put("actiontbold", "1").put("url1", "").put("url2", link);
        // The leading 2 is the row type that the ad holder is created with.
        return new WallPost(2, "", title, "", "", "", 0, "", "", Color.BLACK, Color.GRAY, "", 1, json, "");
    }

    @Test
    public void offlineTheCachedFeedShowsWithItsBanner() throws Exception {
        // The first start fills the cache, and the second, made offline, reads it.
        start();
        offline();
        MainActivity main = start();
        assertEquals(SQUAD, feed(main).getItem(3).title);
        TextView banner = (TextView) main.findViewById(R.id.offlinetext);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Offline, the banner shows the time of the saved feed and the title gains an offline
        // mark.
        assertEquals("Offline mode, last update: 2024-05-18 10:30", banner.getText().toString());
        assertEquals("UFO Links (offline)", main.getTitle().toString());
        main.findViewById(R.id.popularlink).performClick();
        // Popular links need the network, so offline they give only a toast.
        assertEquals("Please go online to view popular links", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheServerFailsTheCachedFeedShowsWithTheBanner() throws Exception {
        start();
        // Without its links data the server fails the feed request, and the app falls back to the
        // cache. The banner wording differs from the offline path, and each wording is checked as
        // it stands.
        server.data.remove("links");
        MainActivity main = start();
        assertEquals(SQUAD, feed(main).getItem(3).title);
        TextView banner = (TextView) main.findViewById(R.id.offlinetext);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Offline mode, last updated: 2024-05-18 10:30", banner.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving latest links"));
    }

    // --- opening links by type -----------------------------------------------------------------

    @Test
    public void typeOneOpensViewLinkOrTheBrowserByTheOpenLinksInSetting() throws Exception {
        browser();
        MainActivity main = start();
        tap(main, SQUAD);
        Intent view = opened(main);
        // Opening the row first reports link 131 via viewlinkAsync. It then starts ViewLink with
        // the id, the title and, under "pigi", the source.
        assertEquals("131", request("viewlinkAsync.aspx").get("link"));
        assertEquals(ViewLink.class.getName(), view.getComponent().getClassName());
        assertEquals("131", view.getStringExtra("item"));
        assertEquals(SQUAD, view.getStringExtra("title"));
        assertEquals("Club News (clubnews.example)", view.getStringExtra("pigi"));

        // With openlinksin set to external, SQUAD opens its own address, while CONTRACT opens the
        // server's viewlink page for id 130 with the device id.
        prefs("openlinksin", "external");
        MainActivity again = start();
        tap(again, SQUAD);
        assertEquals("http://clubnews.example/news/squad-derby", opened(again).getDataString());
        tap(again, CONTRACT);
        assertEquals(BASE + "viewlink.aspx?os=android&link=130&tc=ufo&deviceID=" + AppConfig.deviceId, opened(again).getDataString());
    }

    @Test
    public void otherTypesOpenTheBrowserAMessageASectionHelpOrTheTagPage() throws Exception {
        browser();
        MainActivity main = start();
        // Each of these rows opens its web address in the browser, and next takes the intent
        // started after the tap's delay.
        tap(main, "Stadium plans approved by the city council");
        assertEquals("http://footballdaily.example/stadium-plans", next(main).getDataString());
        tap(main, "Club shop: the new kit is out");
        assertEquals("http://shop.clubnews.example/kit", next(main).getDataString());
        tap(main, "Partner offer: 10% off away match tickets");
        assertEquals("http://partner.example/tickets", next(main).getDataString());

        // A message row opens a dialog with its text. The dialog is dismissed so that later dialog
        // checks see a new one.
        tap(main, "Match day: the gates open two hours before kick-off");
        assertEquals("The gates open two hours before kick-off. Bring your season ticket.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // A section row switches the pager to the wall section. The pager is then set back to the
        // links tab so the list is shown for the next taps.
        tap(main, "Talk about the derby on the fan wall");
        assertEquals(Arrays.asList(MainActivity.SECTIONS).indexOf("wall"), ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();

        tap(main, "New here? How to use the app");
        assertEquals(User_Help.class.getName(), next(main).getComponent().getClassName());

        // A tag row asks mobile_json_infotags about the tag, then opens the tag screen with the
        // returned id 55.
        tap(main, "Info: the #roswell story");
        Intent tag = opened(main);
        assertEquals("#roswell", request("mobile_json_infotags.aspx").get("btag"));
        assertEquals("zalvirex.api.WallBotView", tag.getComponent().getClassName());
        assertEquals("55", tag.getStringExtra("item"));
        assertEquals("#roswell", tag.getStringExtra("htag"));
    }

    @Test
    public void aOneTimeRowHidesOnceTappedAndStaysHidden() throws Exception {
        String welcome = "Welcome! Tap here to see how your links are chosen";
        MainActivity main = start();
        // The welcome row comes first until it is tapped.
        assertEquals(welcome, feed(main).getItem(0).title);
        tap(main, welcome);
        later();
        // The tapped welcome row leaves the current feed, and its explanation dialog is shown.
        assertEquals(-1, row(feed(main), welcome));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your links come from"));

        MainActivity again = start();
        assertEquals(-1, row(feed(again), welcome));
        // On the next start the row stays hidden, so the partner offer moves up to position 0.
        assertEquals("Partner offer: 10% off away match tickets", feed(again).getItem(0).title);
    }

    // --- the link view -------------------------------------------------------------------------

    @Test
    public void viewLinkShowsThePageWithItsTitleAndSourceAndSharesReloadsAndOpensTheBrowser() throws Exception {
        browser();
        MainActivity main = start();
        tap(main, CONTRACT);
        // idle lets the viewer start its page load.
        ViewLink view = Robolectric.buildActivity(ViewLink.class, opened(main)).setup().get();
        idle();
        WebView web = (WebView) view.findViewById(R.id.web_view);
        String page = BASE + "viewlink.aspx?os=android&link=130&tc=ufo&deviceID=" + AppConfig.deviceId;
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The load sends the Team-Selector header with the value ufo, the same value as the tc
        // parameter of the page URL.
        assertEquals("ufo", shadowOf(web).getLastAdditionalHttpHeaders().get("Team-Selector"));
        View bar = view.getSupportActionBar().getCustomView();
        assertEquals(CONTRACT, ((TextView) bar.findViewById(R.id.textView0Bar)).getText().toString());
        assertEquals("Football Daily (footballdaily.example)", ((TextView) bar.findViewById(R.id.textView1Bar)).getText().toString());

        Toolbar toolbar = (Toolbar) view.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The share item stays hidden until the page reports full progress.
        assertFalse(toolbar.getMenu().findItem(R.id.share2).isVisible());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idle();
        assertTrue(toolbar.getMenu().findItem(R.id.share2).isVisible());
        shadowOf(view).clickMenuItem(R.id.share2);
        // The started intent is a chooser around the real send intent, which carries the page URL
        // and the link title.
        Intent share = next(view).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(CONTRACT, share.getStringExtra(Intent.EXTRA_SUBJECT));

        // A load error swaps in a local asset page, and reloadarticle then loads the link's page
        // again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", page);
        assertEquals("file:///android_asset/a.htm", shadowOf(web).getLastLoadedUrl());
        shadowOf(view).clickMenuItem(R.id.reloadarticle);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        shadowOf(view).clickMenuItem(R.id.openbrowser);
        assertEquals(page, next(view).getDataString());
        // Opening the page in the browser also finishes the viewer.
        assertTrue(view.isFinishing());
    }

    // --- news sources --------------------------------------------------------------------------

    @Test
    public void sourcesAreCheckedSavedToTheServerAndTheFeedFollows() throws Exception {
        MainActivity main = start();
        ShadowActivity.IntentForResult settings = openSettings(main);
        LinksSources sources = openSources(settings);
        // Row 3 is City Herald and starts unchecked, while row 2 starts checked.
        assertEquals("City Herald", ((TextView) sourceRow(sources, 3).findViewById(R.id.sourcename)).getText().toString());
        assertTrue(checked(sources, 2));
        assertFalse(checked(sources, 3));
        sourceRow(sources, 3).findViewById(R.id.sourcecheck).performClick();
        sources.findViewById(R.id.sourcessave).performClick();
        // sort makes the check independent of the order in which the ids are sent.
        assertEquals("1,2,3,4", sort(request("mobile_json_user_save_sources.aspx").get("sources")));
        waitFor(sources::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sources).getResultCode());
        // The server keeps the new set of four sources.
        assertEquals("1,2,3,4", sort(server.data.getJSONObject("links").getJSONObject("usersources").getString("")));

        reload(main, () -> shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null));
        // With source 4 saved, the reloaded feed now holds a row that was absent at first.
        assertTrue(row(feed(main), "Council to add extra buses on match days") > 0);
    }

    static String sort(String ids) {
        // Sorts as strings, which suits one-digit ids; "10" would sort before "2".
        String[] list = ids.split(",");
        Arrays.sort(list);
        return String.join(",", list);
    }

    @Test
    public void saveIsRefusedBelowThreeSourcesAndSelectAllOrNoneSetTheBoxes() throws Exception {
        LinksSources sources = openSources(openSettings(start()));
        // After deselecting all, two sources are checked, one below the minimum of three.
        sources.findViewById(R.id.btndeselectall).performClick();
        idle();
        assertFalse(checked(sources, 0));
        sourceRow(sources, 0).findViewById(R.id.sourcecheck).performClick();
        sourceRow(sources, 1).findViewById(R.id.sourcecheck).performClick();
        sources.findViewById(R.id.sourcessave).performClick();
        assertEquals("Please select at least 3 links sources", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(sources.isFinishing());

        // Selecting all checks all five sources, which can be saved.
        sources.findViewById(R.id.btnselectall).performClick();
        idle();
        assertTrue(checked(sources, 4));
        sources.findViewById(R.id.sourcessave).performClick();
        assertEquals("1,2,3,4,5", sort(request("mobile_json_user_save_sources.aspx").get("sources")));
    }

    @Test
    public void tappingASourcesNameShowsTheLinksOfThatSource() throws Exception {
        MainActivity main = start();
        ShadowActivity.IntentForResult settings = openSettings(main);
        LinksSources sources = openSources(settings);
        // Tapping the name in row 2 closes the sources screen with RESULT_OK. The feed then loads
        // source 3 alone, and the banner names it.
        sourceRow(sources, 2).findViewById(R.id.sourcename).performClick();
        assertTrue(sources.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sources).getResultCode());

        reload(main, () -> shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null));
        assertEquals("3", request("mobile_json_latest.aspx").get("source"));
        assertEquals("Links from Sport Radio", ((TextView) main.findViewById(R.id.offlinetext)).getText().toString());
        for (WallPost post : feed(main).getItems()) {
            assertTrue(post.source, post.source.startsWith("Sport Radio"));
        }
    }

    @Test
    public void suggestOpensAFormWhoseSuggestionReachesTheServer() throws Exception {
        LinksSources sources = openSources(openSettings(start()));
        sources.findViewById(R.id.suggestsource).performClick();
        assertTrue(sources.isFinishing());
        SourceSuggestion form = Robolectric.buildActivity(SourceSuggestion.class, next(sources)).setup().get();
        form.findViewById(R.id.suggestsend).performClick();
        assertEquals("Please enter the source's name and web site.", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.suggestname)).setText("Derby Weekly");
        ((EditText) form.findViewById(R.id.suggesturl)).setText("derbyweekly.example");
        form.findViewById(R.id.suggestsend).performClick();
        waitFor(form::isFinishing);
        JSONObject suggestion = server.data.getJSONObject("links").getJSONArray("suggestions").getJSONObject(0);
        assertEquals("Derby Weekly", suggestion.getString("name"));
        assertEquals("derbyweekly.example", suggestion.getString("url"));
    }

    @Config(qualifiers = "large")
    @Test
    public void onALargeScreenTheSideListFiltersTheFeedToOneSource() throws Exception {
        MainActivity main = start();
        ListView side = (ListView) main.findViewById(R.id.listView0);
        waitFor(() -> side.getAdapter() != null);
        // The side list has six entries.
        assertEquals(6, side.getAdapter().getCount());
        // Clicking position 2 with id 2 reloads the feed with source 2 alone.
        reload(main, () -> side.performItemClick(null, 2, 2));
        assertEquals("2", request("mobile_json_latest.aspx").get("source"));
        for (WallPost post : feed(main).getItems()) {
            assertTrue(post.source, post.source.startsWith("Football Daily"));
        }
    }

    @Config(qualifiers = "large")
    @Test
    public void onALargeScreenTheSideListKeepsTheLanguageAndTheTabShown() throws Exception {
        MainActivity main = start();
        ListView side = (ListView) main.findViewById(R.id.listView0);
        waitFor(() -> side.getAdapter() != null);
        reload(main, () -> side.performItemClick(null, 2, 2));
        // Choosing a source keeps the language parameter.
        assertEquals("en", request("mobile_json_latest.aspx").get("lang"));

        // With the videos tab shown, choosing a source loads that source's videos and keeps the
        // videos label bold.
        reload(main, () -> main.findViewById(R.id.videoslink).performClick());
        reload(main, () -> side.performItemClick(null, 3, 3));
        StubServer.Request videos = request("mobile_json_videos.aspx");
        assertEquals("3", videos.get("source"));
        assertEquals("en", videos.get("lang"));
        assertTrue(row(feed(main), "Highlights: last week's win in three minutes") >= 0);
        for (WallPost post : feed(main).getItems()) {
            assertTrue(post.source, post.source.startsWith("Sport Radio"));
        }
        assertEquals(Typeface.BOLD, ((TextView) main.findViewById(R.id.videoslink)).getTypeface().getStyle());
    }

    // --- search --------------------------------------------------------------------------------

    @Test
    public void searchNeedsThreeCharactersAndItsResultsOpenLikeFeedRows() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.searchlink).performClick();
        idle();
        // The search box lives in a popup window, so it is found through popup() rather than the
        // activity.
        EditText text = (EditText) popup().findViewById(R.id.linkssearchtext);
        text.setText("de");
        popup().findViewById(R.id.linksdosearch).performClick();
        // Two characters are refused with a toast, and no activity starts.
        assertEquals("Please enter more than 2 characters for your search", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));
        text.setText("derby");
        // The keyboard's search action submits as the button does.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = next(main);
        assertEquals("derby", search.getStringExtra("query"));

        SearchableActivity results = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        RecyclerView list = (RecyclerView) results.findViewById(R.id.rvlinkssearch);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Search results for: derby", ((TextView) results.findViewById(R.id.searchtextfor)).getText().toString());
        // "derby" gives two results, and tapping the second opens ViewLink as a feed row does.
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 1);
        Intent view = next(results);
        assertEquals(ViewLink.class.getName(), view.getComponent().getClassName());
        assertEquals("118", view.getStringExtra("item"));

        SearchableActivity none = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(main, SearchableActivity.class).putExtra("query", "volleyball")).setup().get();
        waitFor(() -> ((RecyclerView) none.findViewById(R.id.rvlinkssearch)).getAdapter() != null);
        // A query with no matches shows the no-results message.
        assertEquals("No results found...", ((TextView) none.findViewById(R.id.searchingindicator)).getText().toString());
    }

    // --- the host ------------------------------------------------------------------------------

    @Test
    public void theLinksTabShowsTheUnreadCountUntilTheLinksLoad() throws Exception {
        MainActivity main = start();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // The count is set by hand, and showCount writes "Links (3)" on the links tab.
        AppConfig.linksCount = "3";
        main.showCount("links", AppConfig.linksCount);
        assertEquals("Links (3)", tabs.getTabAt(0).getText().toString());
        LinksFragment links = main.linksFragment;
        // Making the links fragment's menu visible reloads the feed, drops the count from the tab
        // label and resets the count to "0".
        reload(main, () -> links.setMenuVisibility(true));
        assertEquals("Links", tabs.getTabAt(0).getText().toString());
        assertEquals("0", AppConfig.linksCount);
    }

    @Test
    public void aNotificationsLinkOpensAtStartAndTheReadMarksStay() throws Exception {
        MainActivity main = start();
        tap(main, CONTRACT);
        opened(main);

        // Clearing the in-memory map means that CONTRACT's read mark must come from stored state.
        AppConfig.readLinks = new HashMap<>();
        prefs("linktitle", "Radio: the full interview with the captain");
        // The linkid extra makes the main activity open that link at start, with the title taken
        // from the linktitle preference.
        MainActivity again = started(Robolectric.buildActivity(MainActivity.class,
                launcherIntent().putExtra("linkid", "128")).setup().get());
        Intent view = opened(again);
        assertEquals("128", view.getStringExtra("item"));
        assertEquals("Radio: the full interview with the captain", view.getStringExtra("title"));
        assertEquals(1, feed(again).getItem(row(feed(again), CONTRACT)).readFlag);
        // Both the earlier tapped row and the link opened at start are marked read.
        assertEquals(1, feed(again).getItem(row(feed(again), "Radio: the full interview with the captain")).readFlag);
    }
}
