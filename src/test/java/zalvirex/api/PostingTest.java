/*
 * Drives the wall's writing screens under Robolectric against the stub server that AppTest
 * provides. Each test either opens the main screen and taps the wall, catching the started intent
 * with started(), or builds a screen by itself from wallIntent(). After a screen posts, the test
 * reads what the stub stored through server.data (lastPost, stored, keptPhoto). Where the wall
 * matters, backToWall replays the finished screen's result into main so the wall reloads, and
 * shown() and row() then check its adapter. started() records the intent in asked, which
 * backToWall needs, so the two must run in that order on the same main screen.
 */
package zalvirex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import www.ufovideonewslinks.com.AppTest;
import www.ufovideonewslinks.com.MainActivity;
import www.ufovideonewslinks.com.MyApplicationVariables;
import www.ufovideonewslinks.com.R;

/**
 * The wall's writing screens, started as the wall starts them: a new post (with a photo, a
 * mention, a hashtag), a reply, an edit, and the users and tags pickers. The user is Kostas
 * (uid 9, @kostas), whose nickname is set.
 */
@Config(qualifiers = "w360dp-h1500dp")
public class PostingTest extends AppTest {

    /**
     * Set by openWall. started() and backToWall read its shadow, so every test that uses them must
     * call openWall first.
     */
    MainActivity main;
    /**
     * Taken from the main screen's fragments in openWall; if several fragments were WallFragments,
     * the last one found would win.
     */
    WallFragment wall;
    /**
     * The intent the wall last started for a result. backToWall hands it back to main, because the
     * shadow's receiveResult looks up the request code by that intent.
     */
    Intent asked;

    @Before
    public void user() {
        // As MainActivity sets AppConfig going, for the screens that a test starts by themselves.
        AppConfig.configure(MyApplicationVariables.appUrl, MyApplicationVariables.appKey, "", MyApplicationVariables.team,
                AppUtils.getDeviceId(RuntimeEnvironment.getApplication()), "UFO Links", 0, "");
        // Kostas, whose nickname the nickname screen saved; the screens read it from AppConfig.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_members", Context.MODE_PRIVATE).edit()
                .putString("app_uid", "9").putString("app_uname", "kostas").putString("app_nickname", "Kostas").commit();
        // These static fields outlive a test in the same JVM, which is why noUser blanks them
        // afterwards.
        AppConfig.nickname = "Kostas";
        AppConfig.userId = "9";
        AppConfig.userName = "kostas";
        // These two default preferences are written before every test, so every screen a test
        // starts finds them already set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("wallwelcome_11", false).putString("wall_post_terms_userconsent_800", "agreed_test").commit();
    }

    /**
     * Blanks only the static user fields; the preferences written in user() stay, and the next
     * test's user() overwrites them. The nickname test clears AppConfig.nickname itself, and this
     * keeps that from leaking into later tests.
     */
    @After
    public void noUser() {
        AppConfig.nickname = "";
        AppConfig.userId = "";
        AppConfig.userName = "";
    }

    /**
     * Starts the main screen through AppTest and blocks until the wall is ready and not loading,
     * so row() and shown() see a filled adapter. Calling it again, as the camera and no-photo
     * tests do, replaces main and wall with a fresh pair.
     */
    void openWall() throws Exception {
        main = startMain();
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WallFragment) wall = (WallFragment) f;
        }
        waitFor(() -> wall.wallReady && !wall.loading);
    }

    /** The screen that the wall's tap started, built from the very intent; its result goes back to main. */
    <T extends Activity> T started(Class<T> screen) {
        // Taking the next started-for-result intent consumes it from the shadow's queue, so each
        // tap on the wall must be matched by one call here.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // New post, reply and edit screens started from the wall must all use wallPostRequestCode;
        // a different code fails here.
        assertEquals(AppConfig.wallPostRequestCode, next.requestCode);
        asked = next.intent;
        // setup() drives the screen through create, start and resume, so its views exist and any
        // load it begins on start is under way.
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    /** Hands a finished screen's result to the main screen, as the system does, and waits for the wall's reload. */
    void backToWall(Activity screen) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        // Only a screen that has called finish() has a result to hand back.
        assertTrue(screen.isFinishing());
        // The result code and data come from the finished screen's shadow; pairing them with asked
        // lets main route them as the answer to the wall's request.
        shadowOf(main).receiveResult(asked, shadow.getResultCode(), shadow.getResultIntent());
        // Waiting again makes the wall's reload finish before the test reads shown().
        waitFor(() -> wall.wallReady && !wall.loading);
    }

    /**
     * Opens the wall and taps its new-post button, so the screen is built from the wall's own
     * intent rather than from wallIntent.
     */
    FragmentWall_Newpost newPost() throws Exception {
        openWall();
        wall.getView().findViewById(R.id.newpost).performClick();
        return started(FragmentWall_Newpost.class);
    }

    static void post(Activity screen) throws Exception {
        // Earlier dialogs and toasts are cleared first, so the wait below stops only on an outcome
        // of this tap.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        screen.findViewById(R.id.wallpostdo).performClick();
        // The three outcomes are finishing on success, a refusal shown as a dialog, or a message
        // shown as a toast; the caller asserts which one happened.
        waitFor(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
    }

    /** The server's latest post. */
    JSONObject lastPost() throws Exception {
        JSONArray posts = server.data.getJSONObject("wall").getJSONArray("posts");
        // Relies on the stub appending new posts at the end. An empty array makes the index -1,
        // and getJSONObject throws.
        return posts.getJSONObject(posts.length() - 1);
    }

    /** The server's post of this id. */
    JSONObject stored(String id) throws Exception {
        JSONArray posts = server.data.getJSONObject("wall").getJSONArray("posts");
        // The loop has no bound: an absent id runs past the end, and getJSONObject throws, which
        // is how a missing post fails a test.
        for (int i = 0; ; i++) if (posts.getJSONObject(i).getString("id").equals(id)) return posts.getJSONObject(i);
    }

    /** The photo that the server keeps for a post or reply. */
    byte[] keptPhoto(String id) throws Exception {
        // The stub keeps uploaded photos Base64-encoded under posting.photos, keyed by the post's
        // id or, for a reply, by its subid.
        return Base64.getDecoder().decode(server.data.getJSONObject("posting").getJSONObject("photos").getString(id));
    }

    /** The wall's row of a post, scrolled into view. */
    View row(String id) {
        // The list is scrolled first because a RecyclerView binds only the rows near the viewport;
        // the tall screen from the class qualifiers fits many rows.
        RecyclerView list = wall.getView().findViewById(R.id.rvwallposts);
        // An id the wall lacks makes indexOf return -1, and the holder lookup below then fails.
        int at = ((WallAdapter) list.getAdapter()).items.indexOf(shown(id));
        list.scrollToPosition(at);
        // idle() lets the layout pass run, after which findViewHolderForAdapterPosition returns
        // the bound holder.
        idle();
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    /** The wall's item of a post, as its last load gave it. */
    WallPost2 shown(String id) {
        // Searches the adapter's items as the last load left them, not the server, so it reflects
        // what the wall parsed. It returns null for an absent id.
        for (WallPost2 item : ((WallAdapter) ((RecyclerView) wall.getView().findViewById(R.id.rvwallposts)).getAdapter()).items) {
            if (item.postId.equals(id)) return item;
        }
        return null;
    }

    @Test
    public void aNewPostGoesToTheServerAndShowsOnTheWallAfterItsReload() throws Exception {
        FragmentWall_Newpost screen = newPost();
        // The nickname comes from AppConfig as user() set it.
        assertEquals("Kostas", WallTest.text(screen.getWindow().getDecorView(), R.id.mynickname));
        ((EditText) screen.findViewById(R.id.walltextbox)).setText("Three points at home");
        post(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        StubServer.Request sent = WallTest.lastRequest(server, "mobile_json_wall_newpost.aspx");
        assertEquals("Kostas", sent.get("nickname"));
        // An empty parentid marks a top-level post; in the reply test the same field carries the
        // answered post's id.
        assertEquals("", sent.get("parentid"));
        backToWall(screen);
        // The new post's id is known only from the stub's data, so the wall item is found through
        // lastPost.
        WallPost2 shown = shown(lastPost().getString("id"));
        assertEquals("Three points at home", shown.text);
        assertEquals("Kostas", shown.displayName);
        // The wall marks the post with editable "1", the user's own.
        assertEquals("1", shown.editable);
    }

    static Intent wallIntent(Class<?> screen) {
        // Builds an explicit intent with REORDER_TO_FRONT for tests that start a screen by itself.
        // Such screens are not started from main, so backToWall does not apply to them.
        return new Intent(RuntimeEnvironment.getApplication(), screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aBadWordsAnswerShowsTheWordsAndKeepsTheDraft() throws Exception {
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        // Counted before posting, so the last assertion can prove nothing was stored.
        int posts = server.data.getJSONObject("wall").getJSONArray("posts").length();
        ((EditText) screen.findViewById(R.id.walltextbox)).setText("Scum of a referee, what an IDIOT");
        post(screen);
        assertFalse(screen.isFinishing());
        // The expected message is the string resource followed by the words in lower case,
        // comma-joined in text order: "scum,idiot" from "Scum ... IDIOT".
        assertEquals(screen.getString(R.string.bad_wallwords_en) + " Prohibited words found: scum,idiot",
                shadowOf(WallTest.dialog()).getMessage().toString());
        assertEquals(posts, server.data.getJSONObject("wall").getJSONArray("posts").length());
    }

    @Test
    public void aPostWithoutTextAndPhotoOrWithoutANicknameIsNotSent() throws Exception {
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        EditText text = screen.findViewById(R.id.walltextbox);
        // Clicked directly rather than through post(), because a field error raises no dialog,
        // toast or finish, so post()'s wait would not end.
        screen.findViewById(R.id.wallpostdo).performClick();
        assertEquals(screen.getString(R.string.error_field_required), text.getError().toString());
        // Only AppConfig is cleared here; user() sets it again before the next test.
        AppConfig.nickname = "";
        text.setText("Hello");
        screen.findViewById(R.id.wallpostdo).performClick();
        assertEquals("Please enter your nickname", ShadowToast.getTextOfLatestToast());
        // idle() runs any queued work, so a request sent late would already be recorded before the
        // null check.
        idle();
        assertNull(WallTest.lastRequest(server, "mobile_json_wall_newpost.aspx"));
    }

    /** A camera's or gallery's picture: a PNG file of w x h pixels. */
    static File picture(String path, int w, int h) throws Exception {
        // Writes a black PNG of the given size with the JVM's ImageIO, creating parent folders
        // first, because the test runs on the JVM rather than a device.
        File file = new File(path);
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static int[] size(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the header is read and decodeFile returns no bitmap. The
        // size comes back in the options as {width, height}.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return new int[]{size.outWidth, size.outHeight};
    }

    /** A finger's drag on a view, from one point to another. */
    static void drag(View view, int fromX, int fromY, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        // Down, one move and up, 50 ms apart, with meta state 0. The single move carries the
        // finger straight from the start point to the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndPostedWithThePost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        screen.findViewById(R.id.addphototopost).performClick();
        // The first dialog is pressed through, and the next one is the source picker: item 0 is
        // the camera, and item 1, in the gallery test, is the gallery.
        WallTest.press(WallTest.dialog());
        AlertDialog source = WallTest.dialog();
        shadowOf(source).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera uses its own request code, distinct from AppConfig's crop, mention and
        // hashtag codes.
        assertEquals(2857, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to the camera as a file-provider content URI whose last segment is the
        // file name of photoPath, so a capture lands in that file.
        assertEquals("content://www.ufovideonewslinks.com.fileprovider/samplestudio_media/" + new File(screen.photoPath).getName(), output.toString());
        // The test writes the camera's picture itself, 1600 x 1200, to photoPath, then returns
        // RESULT_OK with no data, as a capture into EXTRA_OUTPUT does.
        picture(screen.photoPath, 1600, 1200);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // After the result, photoPath holds a 1280-wide image, so the 1600-wide capture was shrunk
        // in place.
        assertEquals(1280, size(screen.photoPath)[0]);

        // Child 1 of the photo container holds the photo's buttons, and its child 1 starts the
        // crop, as the request code checked below shows.
        ViewGroup buttons = (ViewGroup) screen.photoContainer.getChildAt(1);
        buttons.getChildAt(1).performClick();
        ShadowActivity.IntentForResult cropping = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppConfig.cropRequestCode, cropping.requestCode);
        // The crop screen is built from the captured intent, as if the system had started it.
        Crop crop = start(Crop.class, cropping.intent);
        waitFor(() -> crop.cropView.getDrawable() != null);
        // Drawing once onto an offscreen canvas gives the crop view its crop box; the failed-crop
        // test shows that an undrawn view cannot crop.
        crop.cropView.draw(new Canvas(Bitmap.createBitmap(crop.cropView.getWidth(), crop.cropView.getHeight(), Bitmap.Config.ARGB_8888)));
        // The drag runs from near the top-left corner to the view's far corner.
        drag(crop.cropView, 10, 10, crop.cropView.getWidth(), crop.cropView.getHeight());
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The screen gets RESULT_OK with no data and reads the cropped pixels back from photoPath.
        shadowOf(screen).receiveResult(cropping.intent, Activity.RESULT_OK, null);
        // The crop leaves photoPath at 1024 x 768, down from the 1280-wide rescaled capture.
        assertArrayEquals(new int[]{1024, 768}, size(screen.photoPath));

        post(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject sent = lastPost();
        // A photo-only post is stored with empty text "t" and type "1", while myPost's text posts
        // use type "0".
        assertEquals("", sent.getString("t"));
        assertEquals("1", sent.getString("type"));
        // The bytes the stub keeps must equal the cropped file exactly.
        assertArrayEquals(Files.readAllBytes(new File(screen.photoPath).toPath()), keptPhoto(sent.getString("id")));
        // Reopening the main screen gives a wall that loads the new post from the server.
        openWall();
        View photo = row(sent.getString("id")).findViewById(R.id.wpostimage);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The wall fetches the photo with a separate request carrying the post id; waitFor covers
        // its asynchronous load.
        waitFor(() -> WallTest.lastRequest(server, "mobile_json_wall_posts_getphoto.aspx") != null);
        assertEquals(sent.getString("id"), WallTest.lastRequest(server, "mobile_json_wall_posts_getphoto.aspx").get("id"));
    }

    /** A finger's tap on a row of a list; the pickers answer 220 ms later. */
    static void tap(RecyclerView list, int position) {
        // The row must already be bound, which list() and the tall screen ensure for the first few
        // positions.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper 300 ms, past the pickers' 220 ms delay, means the pick has
        // been answered when tap returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The picker's list once loaded. */
    static RecyclerView list(Activity picker) throws Exception {
        RecyclerView list = picker.findViewById(R.id.rvbot);
        // The pickers fill their lists from a server request, so this waits for an adapter and at
        // least one row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void aMentionPickedFromTheUsersListIsSentWithThePost() throws Exception {
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        EditText text = screen.findViewById(R.id.walltextbox);
        text.setText("Well said");
        // The caret is placed at the end of the text, where the mention is inserted.
        text.setSelection(text.length());
        screen.findViewById(R.id.wallatuser).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppConfig.mentionRequestCode, asked.requestCode);
        Users users = start(Users.class, asked.intent);
        RecyclerView list = list(users);
        // A mention picked from a new post asks the users list with pid "0".
        assertEquals("0", WallTest.lastRequest(server, "mobile_json_app_users.aspx").get("pid"));
        tap(list, 1);
        // Row 1 holds @ann here, and the picker returns only the handle as atuser.
        assertEquals("@ann", shadowOf(users).getResultIntent().getStringExtra("atuser"));
        shadowOf(screen).receiveResult(asked.intent, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        // The handle is appended after a space and followed by one: "Well said " is 10 characters,
        // so "@ann" starts at index 10, where the span must begin.
        assertEquals("Well said @ann ", text.getText().toString());
        MentionSpan[] spans = text.getText().getSpans(0, text.length(), MentionSpan.class);
        assertEquals(10, text.getText().getSpanStart(spans[0]));
        post(screen);
        // The span is sent in the post's mentions field as uid|nickname|handle, here 8|Ann|@ann.
        assertEquals("8|Ann|@ann", lastPost().getString("mentions"));
    }

    @Test
    public void aHashtagPickedFromTheTagsListGoesIntoTheText() throws Exception {
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        screen.findViewById(R.id.wallbotbtn).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppConfig.hashtagRequestCode, asked.requestCode);
        WallBot bot = start(WallBot.class, asked.intent);
        RecyclerView tags = list(bot);
        tap(tags, 2);
        // Row 2 holds a tag with no hashtag, so tapping it leaves the picker open.
        assertFalse("a tag without a hashtag", bot.isFinishing());
        tap(tags, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(bot).getResultCode());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(bot).getResultIntent());
        EditText text = screen.findViewById(R.id.walltextbox);
        // The tag is inserted into the empty box with a trailing space.
        assertEquals("#roswell ", text.getText().toString());
    }

    /**
     * Opens the wall, taps the reply button on this post's row, and waits until the reply box is
     * enabled, so tests type into a ready screen.
     */
    FragmentWall_Reply replyTo(String id) throws Exception {
        openWall();
        row(id).findViewById(R.id.postreplybtn).performClick();
        FragmentWall_Reply screen = started(FragmentWall_Reply.class);
        waitFor(() -> screen.findViewById(R.id.wallpostreplytext).isEnabled());
        return screen;
    }

    @Test
    public void aReplyShowsUnderItsPostOnTheWall() throws Exception {
        FragmentWall_Reply screen = replyTo("101");
        // The reply screen fetches the post it answers, sending its id as tid.
        assertEquals("101", WallTest.lastRequest(server, "mobile_json_wall_posts_single.aspx").get("tid"));
        List<String> thread = WallTest.texts(screen.findViewById(R.id.originwallposts));
        assertTrue(thread.contains("Bob"));
        assertTrue(thread.contains("Best game of the season"));
        assertEquals(3, count(screen.findViewById(R.id.originwallposts), LikenolikeBox.class));
        // Bob's and Ann's verified badges, each in its own colour.
        ColorFilter bob = new PorterDuffColorFilter(Color.parseColor("#2196F3"), PorterDuff.Mode.SRC_ATOP);
        ColorFilter ann = new PorterDuffColorFilter(Color.parseColor("#E91E63"), PorterDuff.Mode.SRC_ATOP);
        List<ColorFilter> badges = filters(screen.findViewById(R.id.originwallposts));
        // retainAll keeps only the filters equal to the two badge colours, in layout order, so any
        // other tints are ignored. This relies on PorterDuffColorFilter comparing colour and mode
        // in equals.
        badges.retainAll(List.of(bob, ann));
        assertEquals(List.of(bob, ann), badges);
        ((EditText) screen.findViewById(R.id.wallpostreplytext)).setText("Still smiling");
        post(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("101", WallTest.lastRequest(server, "mobile_json_wall_newpost.aspx").get("parentid"));
        backToWall(screen);
        // The reply is the first entry of the parent's subPosts, with the user's handle in uname.
        JSONObject reply = shown("101").subPosts.getJSONObject(0);
        assertEquals("Still smiling", reply.getString("t"));
        assertEquals("@kostas", reply.getString("uname"));
    }

    /** The gallery: the picked image's file path, as MediaStore gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so each test points it at its own file before the result is delivered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row has one value, so the query must ask for exactly one column; MatrixCursor
            // rejects a row whose length differs from the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aReplyWithAPhotoFromTheGalleryKeepsThePhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = picture(RuntimeEnvironment.getApplication().getFilesDir() + "/DCIM/match.png", 640, 480).getPath();
        FragmentWall_Reply screen = replyTo("104");
        screen.findViewById(R.id.addphototoreply).performClick();
        WallTest.press(WallTest.dialog());
        shadowOf(WallTest.dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The row number in the URI has no effect, because Gallery ignores the URI.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The screen's photoPath is not the picked file's own path: it ends in "_match.png".
        assertTrue(screen.photoPath.endsWith("_match.png"));
        post(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Replies live in the parent's sub array, and their photo is keyed by the reply's subid.
        JSONObject reply = stored("104").getJSONArray("sub").getJSONObject(0);
        assertEquals("", reply.getString("t"));
        assertArrayEquals(Files.readAllBytes(new File(screen.photoPath).toPath()), keptPhoto(reply.getString("subid")));
    }

    /**
     * Adds a photo from the camera, which is closed without a picture, then from the gallery, whose
     * file is not a picture that can be read; the screen is left with no photo each time. The
     * photo terms were agreed to before.
     */
    static void noPhotoFromTheCameraOrTheGallery(Activity screen, int addPhoto) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A text file with a .jpg name, whose path Gallery hands back as the pick.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir() + "/DCIM/broken.jpg");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a picture".getBytes());
        Gallery.path = broken.getPath();
        // As a device does, the file's bytes decide whether it decodes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file provider keeps the storage roots of the first test that used it; each test has
        // its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("photo_terms_300", false).commit();
        // Unlike the camera and gallery tests, no dialog is pressed before picking the source
        // here.
        screen.findViewById(addPhoto).performClick();
        shadowOf(WallTest.dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera test shows that photoPath is set before the camera starts, so an empty value
        // here means the cancel cleared it.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // Both screen classes have photoPath but share no type here, hence the cast chosen by
        // instanceof.
        assertEquals("", screen instanceof FragmentWall_Reply ? ((FragmentWall_Reply) screen).photoPath : ((FragmentWall_Newpost) screen).photoPath);
        screen.findViewById(addPhoto).performClick();
        shadowOf(WallTest.dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // A file that cannot be decoded is reported with this exact toast text.
        assertEquals("Image too big. Please use a smaller one", ShadowToast.getTextOfLatestToast());
        assertEquals("", screen instanceof FragmentWall_Reply ? ((FragmentWall_Reply) screen).photoPath : ((FragmentWall_Newpost) screen).photoPath);
    }

    @Test
    public void aPostOrReplyWhosePhotoNeverCameIsSentAsText() throws Exception {
        FragmentWall_Newpost screen = start(FragmentWall_Newpost.class, wallIntent(FragmentWall_Newpost.class));
        noPhotoFromTheCameraOrTheGallery(screen, R.id.addphototopost);
        ((EditText) screen.findViewById(R.id.walltextbox)).setText("No photo after all");
        post(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("No photo after all", lastPost().getString("t"));

        // replyTo opens a fresh main screen; the helper runs again for the reply screen with its
        // own photo button id.
        FragmentWall_Reply reply = replyTo("104");
        noPhotoFromTheCameraOrTheGallery(reply, R.id.addphototoreply);
        ((EditText) reply.findViewById(R.id.wallpostreplytext)).setText("Nice kit");
        post(reply);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertEquals("Nice kit", stored("104").getJSONArray("sub").getJSONObject(0).getString("t"));
    }

    /** The views of a class under root. */
    static int count(View root, Class<?> type) {
        // Counts root itself too, then recurses depth-first through every ViewGroup.
        int n = type.isInstance(root) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), type);
        }
        return n;
    }

    /** The colour filters of the images under root, in layout order. */
    static List<ColorFilter> filters(View root) {
        List<ColorFilter> found = new ArrayList<>();
        // ImageViews without a drawable or filter are skipped, and parents come before their
        // children, so the list follows the view tree.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null && ((ImageView) root).getDrawable().getColorFilter() != null) {
            found.add(((ImageView) root).getDrawable().getColorFilter());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(filters(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The view under root that shows this text. */
    static View withText(View root, String text) {
        // The first TextView, depth-first, whose text matches exactly; Buttons extend TextView, so
        // labelled buttons are found too. Returns null when nothing matches.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A post of this device, made seconds ago, as the new post page keeps it. */
    void myPost(String id, String text, int secondsAgo) throws Exception {
        // Appended to the stub's data before the wall loads, with uid 9 and this device's id, the
        // two fields that make it the user's. The time is an ISO-8601 instant secondsAgo in the
        // past, and edited starts at "0".
        server.data.getJSONObject("wall").getJSONArray("posts").put(new JSONObject().put("id", id).put("uid", "9").put("t", text)
                .put("time", Instant.now().minusSeconds(secondsAgo).toString()).put("type", "0").put("img", "").put("pa", "0").put("pstxt", "")
                .put("url", "").put("urlt", "").put("urltype", "0").put("mentions", "").put("pop", "0").put("bp", "0").put("edited", "0")
                .put("isalert", "0").put("deviceid", AppConfig.deviceId).put("sub", new JSONArray()));
    }

    @Test
    public void theEditButtonOfOnesOwnPostSavesTheNewTextThatTheWallThenShows() throws Exception {
        myPost("300", "Thre points", 10);
        openWall();
        // The Edit control is found by its label inside the post's row.
        withText(row("300"), "Edit").performClick();
        FragmentWall_Editpost screen = started(FragmentWall_Editpost.class);
        EditText text = screen.findViewById(R.id.walltextbox);
        // The edit screen fills the box after loading, so the test waits for text before reading
        // it.
        waitFor(() -> text.length() > 0);
        assertEquals("Thre points", text.getText().toString());
        text.setText("Three points");
        screen.findViewById(R.id.wallpostdo).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        backToWall(screen);
        assertEquals("Three points", shown("300").text);
        // The edited flag turns "1", where myPost stored "0".
        assertEquals("1", shown("300").editedFlag);
    }

    @Test
    public void aPostThatIsNotOnesOwnOrPastItsEditTimeIsNotEdited() throws Exception {
        myPost("300", "Old news", 600);
        // Post 101 belongs to another user, and post 300 is 600 seconds old, while the edit test's
        // 10-second-old post could still be edited.
        String[][] refused = {{"101", "You can only edit your own posts"}, {"300", "The time to edit this post has ended"}};
        for (String[] post : refused) {
            // Each screen, given the post's pid, finishes itself with RESULT_CANCELED and a toast.
            FragmentWall_Editpost screen = start(FragmentWall_Editpost.class, wallIntent(FragmentWall_Editpost.class).putExtra("pid", post[0]));
            waitFor(screen::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertEquals(post[1], ShadowToast.getTextOfLatestToast());
        }
    }

    static String nickname(RecyclerView list, int position) {
        return ((UserListAdapter) list.getAdapter()).getItem(position).nickName;
    }

    @Test
    public void theUsersListPutsTheThreadFirstSearchesAndPicksOnlyWhoMayBeMentioned() throws Exception {
        Users users = start(Users.class, wallIntent(Users.class).putExtra("actiontype", 2).putExtra("pid", "101"));
        RecyclerView list = list(users);
        // The first four rows by nickname, in order.
        assertEquals(List.of("Ann", "Bob", "Kostas", "admin"), List.of(nickname(list, 0), nickname(list, 1), nickname(list, 2), nickname(list, 3)));
        // Row 3, admin, cannot be picked, so the tap leaves the list open.
        tap(list, 3);
        assertFalse(users.isFinishing());
        EditText search = users.findViewById(R.id.botsearchtext);
        search.setText("bo");
        search.setText("bob");
        // Typing "bo" then "bob" must end with one result, and the last request searched "bob".
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("bob", WallTest.lastRequest(server, "mobile_json_app_users.aspx").get("squery"));
        tap(list, 0);
        // atuserdata uses the same uid|nickname|handle form that a post's mentions field carries.
        assertEquals("7|Bob|@bob", shadowOf(users).getResultIntent().getStringExtra("atuserdata"));
    }

    @Test
    public void aCropThatFailsGivesBackNoPhotoChange() throws Exception {
        File photo = picture(RuntimeEnvironment.getApplication().getFilesDir() + "/photo.png", 400, 300);
        byte[] before = Files.readAllBytes(photo.toPath());
        // Crop reads its source from AppConfig.cropPath; the field is static, so it is reset at
        // the end.
        AppConfig.cropPath = photo.getPath();
        Crop crop = start(Crop.class, wallIntent(Crop.class).putExtra("galorcam", 1));
        waitFor(() -> crop.cropView.getDrawable() != null);
        // Not yet drawn, the view has no crop box.
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // The file is byte-for-byte unchanged after the failed crop.
        assertArrayEquals(before, Files.readAllBytes(photo.toPath()));
        // Reset only if the assertions above pass; a failure leaves the path set for later tests.
        AppConfig.cropPath = "";
    }
}
