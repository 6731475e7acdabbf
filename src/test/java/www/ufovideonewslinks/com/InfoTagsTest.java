/*
 * Tests the info tags section, a tag's page in `WallBotView`, the pager indicator drawing, and the
 * calendar section, all against the stub server. `list` moves the pager to a section by its index
 * in `SECTIONS` and waits for the first rows. `texts` binds a new holder for every adapter
 * position, so no scrolling is needed. `tap` sends real touch events and then lets the main
 * looper's clock run on. Offline tests start `MainActivity` once online to fill the cache, then
 * again with no network, and expect no new requests.
 */
package www.ufovideonewslinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalvirex.api.CalendarFragment;
import zalvirex.api.ImagePagerAdapter;
import zalvirex.api.InfoTagsFragment;
import zalvirex.api.PagerIndicator;
import zalvirex.api.WallBotView;

/** The info tags section, a tag's page (WallBotView) and the calendar section. */
public class InfoTagsTest extends AppTest {

    @Test
    public void infoTagsListTheServersTagsAndAPullReloadsThem() throws Exception {
        // The four tags in the server's order, with the first one's hashtag.
        RecyclerView list = list(startMain(), "infotags", InfoTagsFragment.class, R.id.rvitags);
        assertEquals(Arrays.asList("Roswell", "Area 51", "Club notices", "Rendlesham Forest"), texts(list, R.id.infotagtitle));
        assertEquals("#roswell", texts(list, R.id.infotaghashtag).get(0));

        // Renames a tag in the server data and pulls, so only a fresh load can show the new title.
        server.data.getJSONArray("infotags").getJSONObject(1).put("t", "Area 51, Nevada");
        pullToRefresh((View) list.getParent());
        waitFor(() -> texts(list, R.id.infotagtitle).contains("Area 51, Nevada"));
    }

    @Test
    public void offlineTheCachedTagsShowUnderAnOfflineTitleAndATapOnlyTellsSo() throws Exception {
        // The first, online start loads the tags and caches them; the request count is saved
        // before going offline.
        list(startMain(), "infotags", InfoTagsFragment.class, R.id.rvitags);
        int requests = server.log.size();
        offline();
        MainActivity main = startMain();
        RecyclerView list = list(main, "infotags", InfoTagsFragment.class, R.id.rvitags);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("UFO Links (offline)", main.getTitle().toString());
        // Offline, the cached tags are shown without a single request to the server.
        assertEquals(requests, server.log.size());

        tap(list, 0);
        // Offline, a tap only shows the `off_en` text and starts nothing.
        assertEquals(main.getString(R.string.off_en), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTappedTagOpensItsPageWithTextsImagesLinksAndShare() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = list(main, "infotags", InfoTagsFragment.class, R.id.rvitags);
        // Row 2 is tapped first; per the message below it has no hashtag and starts nothing. Row 0
        // then opens its page.
        tap(list, 2);
        tap(list, 0);
        // `peekNextStartedActivity` leaves the intent queued; the page opens after a background
        // load, hence the wait.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WallBotView.class.getName(), opened.getComponent().getClassName());
        assertEquals("55", opened.getStringExtra("item"));
        assertNull("a tag without a hashtag does not open", shadowOf(main).getNextStartedActivity());

        WallBotView page = Robolectric.buildActivity(WallBotView.class, opened).setup().get();
        LinearLayout content = (LinearLayout) page.findViewById(R.id.botscrollview);
        waitFor(() -> content.getChildCount() > 0);
        // The page title joins hashtag and title as "#roswell - Roswell".
        assertEquals("#roswell - Roswell", ((TextView) page.findViewById(R.id.bottitle)).getText().toString());
        assertTrue(texts(content).containsAll(Arrays.asList("In July 1947 a rancher found debris near Roswell, New Mexico.",
                "The debris field", "Taken in 1947", "Photos", "Read more", "The 1994 report", "Write to the archive",
                "The museum", "Photos courtesy of the archive.", "Source: the club's archive")));
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Each gallery must be followed directly by its `PagerIndicator`; for a pager in the
            // last slot `getChildAt` returns null and the check fails.
            if (content.getChildAt(i) instanceof ViewPager) {
                pages.add(((ViewPager) content.getChildAt(i)).getAdapter().getCount());
                assertTrue(content.getChildAt(i + 1) instanceof PagerIndicator);
            }
        }
        // Two galleries, with 3 and 2 pages.
        assertEquals(Arrays.asList(3, 2), pages);

        View share = page.findViewById(R.id.sharebtn);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Share goes through a chooser whose `EXTRA_INTENT` holds the SEND intent with the tag's
        // link and subject.
        Intent sent = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://ufo.example/infotag/55", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("UFO Links InfoTag: #roswell - Roswell", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aGroupPictureWithoutASizeStillShowsWithTheRestOfThePage() throws Exception {
        MainActivity main = startMain();
        // The first group's images become two entries, and the second ends in an empty size field;
        // that gallery now has 2 pages and must still show.
        server.data.getJSONArray("infotags").getJSONObject(0).getJSONObject("page").getJSONObject("gimages")
                .getJSONArray("groupimages").getJSONObject(0).put("images", "field1.jpg|1|800x600,field2.jpg|1|");
        // Opens the page directly with the extras `LoadUrlTask` puts: item, title and htag.
        Intent opened = new Intent(main, WallBotView.class).putExtra("item", "55").putExtra("title", "Roswell").putExtra("htag", "#roswell");
        WallBotView page = Robolectric.buildActivity(WallBotView.class, opened).setup().get();
        LinearLayout content = (LinearLayout) page.findViewById(R.id.botscrollview);
        waitFor(() -> content.getChildCount() > 0);
        assertTrue(texts(content).containsAll(Arrays.asList("The debris field", "Photos", "The museum", "Source: the club's archive")));
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewPager) pages.add(((ViewPager) content.getChildAt(i)).getAdapter().getCount());
        }
        assertEquals(Arrays.asList(2, 2), pages);
    }

    @Test
    public void aPagerIndicatorDrawsOneBarPerPageAndMarksTheCurrentOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ImageView> images = new ArrayList<>();
        // Five image pages, with the pager set to the last one (index 4).
        for (int i = 0; i < 5; i++) images.add(new ImageView(activity));
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new ImagePagerAdapter(activity, images));
        PagerIndicator indicator = new PagerIndicator(activity);
        indicator.setCurrentPageColor(Color.BLUE);
        indicator.setLineColor(Color.LTGRAY);
        indicator.setViewPager(pager);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        content.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        activity.setContentView(content);
        pager.setCurrentItem(4);
        idle();

        List<Integer> bars = new ArrayList<>();
        // The canvas subclass records the paint color of each `drawLine` call instead of drawing,
        // so the 1 x 1 bitmap never matters.
        indicator.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                bars.add(paint.getColor());
            }
        });
        // One bar per page, with only the fifth in the current-page color.
        assertEquals(Arrays.asList(Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.BLUE), bars);
    }

    @Test
    public void calendarListsTheEventsInDateOrderAndAPullReloadsThem() throws Exception {
        RecyclerView list = list(startMain(), "calendar", CalendarFragment.class, R.id.rvcalendar);
        // Events in date order; an event with an end time shows "start - end", and one without
        // shows the start alone.
        assertEquals(Arrays.asList("Open training", "Members' meeting", "Cup final screening"), texts(list, R.id.eventtitle));
        assertEquals(Arrays.asList("11:00", "18:00 - 20:00", "19:30 - 21:30"), texts(list, R.id.eventtime));

        // The new event is expected first after the reload, so it sorts before the seed events.
        server.data.getJSONArray("calendar").put(new JSONObject().put("edate", "2019-05-01").put("etime", "10:00").put("etime2", "")
                .put("etitle", "Kit launch").put("edesc", "").put("eloc", "").put("eurl", ""));
        pullToRefresh((View) list.getParent());
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Kit launch", texts(list, R.id.eventtitle).get(0));
    }

    @Test
    public void calendarFallsBackToTheCacheWhenTheServerFailsAndOffline() throws Exception {
        RecyclerView list = list(startMain(), "calendar", CalendarFragment.class, R.id.rvcalendar);
        // Without "calendar" in its data the server fails that load; the toast appears and the
        // three cached rows stay.
        server.data.remove("calendar");
        pullToRefresh((View) list.getParent());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving"));
        assertEquals(3, list.getAdapter().getItemCount());

        int requests = server.log.size();
        offline();
        MainActivity main = startMain();
        // Offline, a new start shows the three cached events under the offline title and makes no
        // request.
        assertEquals(3, list(main, "calendar", CalendarFragment.class, R.id.rvcalendar).getAdapter().getItemCount());
        assertEquals("UFO Links (offline)", main.getTitle().toString());
        assertEquals(requests, server.log.size());
    }

    @Test
    public void aTappedEventWithALinkOpensItInTheBrowser() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = list(main, "calendar", CalendarFragment.class, R.id.rvcalendar);
        // The first event has no link and starts nothing; the second opens its link with
        // `ACTION_VIEW`.
        tap(list, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(list, 1);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ufo.example/events/meeting", browser.getDataString());
    }

    /** Shows the named section and waits for its list's first load. */
    private static RecyclerView list(MainActivity main, String section, Class<? extends Fragment> type, int id) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Arrays.asList(MainActivity.SECTIONS).indexOf(section));
        // Runs the page change so the section's fragment has its view; if several fragments match,
        // the last one wins.
        idle();
        RecyclerView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) list = (RecyclerView) fragment.getView().findViewById(id);
        }
        // Copied to an effectively final variable for the lambda; a missing fragment leaves it
        // null, and the wait then throws.
        RecyclerView found = list;
        // Needs laid-out rows as well as an adapter, so `tap` can find a holder for them.
        waitFor(() -> found.getAdapter() != null && found.getChildCount() > 0);
        return found;
    }

    /** The text of a view in each row of the list, as its adapter binds them. */
    private static List<String> texts(RecyclerView list, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for each position outside the list's own layout,
            // giving every row's text regardless of what is on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct `TextView` children are read; buttons count since they extend
            // `TextView`, while nested views are skipped.
            if (group.getChildAt(i) instanceof TextView) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * A tap on a row, as touch events through the list, then the list's 220 ms delay and the rest
     * of a double tap's timeout, so that the next tap is a tap of its own.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's center in the list's own coordinates, since `getLeft` and `getTop` are
        // relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 40 ms after going down, short enough to count as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0));
        // `idleFor` advances the looper's fake clock and runs the delayed posts that fall within
        // those 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
