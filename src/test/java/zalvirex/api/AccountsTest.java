/*
 * Covers wall accounts end to end against the stub server. The account is whatever sits in the
 * app_members preferences and in AppConfig's static fields. Each test seeds the preferences, opens
 * the wall, then plays the nickname, login and verification screens, built by hand from the
 * intents that the main screen or another screen starts. Results flow back to the main screen
 * through receiveResult, after which the wall's nickname button shows the current name. Because
 * AppConfig keeps its state in statics, processEnds clears it after every test, and a test may
 * call it midway to act out a restart that keeps only the preferences.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import www.ufovideonewslinks.com.AppTest;
import www.ufovideonewslinks.com.MainActivity;
import www.ufovideonewslinks.com.R;

/**
 * Wall accounts as the wall reaches them: the nickname screen with the profile, setting a
 * nickname, login, logout and verification. In the seed Bob (7) and Ann (8) have verified
 * accounts; Kostas (9) is a guest with posts.
 */
@Config(qualifiers = "w360dp-h1500dp")
public class AccountsTest extends AppTest {

    MainActivity main;
    WallFragment wall;
    SharedPreferences members;

    @Before
    public void wallSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("wallwelcome_11", false).commit();
        // The account preference file, which the tests seed and read directly.
        members = RuntimeEnvironment.getApplication().getSharedPreferences("app_members", Context.MODE_PRIVATE);
    }

    /** The process ends: the next start knows only what was saved. */
    @After
    public void processEnds() {
        // Static fields outlive a single test in the same JVM; without this reset, a login would
        // carry over into the next test.
        AppConfig.userId = "";
        AppConfig.userName = "";
        AppConfig.nickname = "";
        AppConfig.userStatus = "guest";
        AppConfig.userToken = "";
        AppConfig.loggedIn = false;
    }

    /** This device as Kostas' guest account, saved by an earlier nickname. */
    void kostasGuest() {
        // commit writes synchronously, so the values are stored before the wall reads them.
        members.edit().putString("app_uid", "9").putString("app_uname", "kostas").putString("app_nickname", "Kostas")
                .putString("app_ustatus", "guest").commit();
    }

    void openWall() throws Exception {
        main = startMain();
        // Keeps the last WallFragment the manager holds.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WallFragment) wall = (WallFragment) f;
        }
        waitForWall();
    }

    void waitForWall() throws Exception {
        // wallReady and loading are read straight from the fragment's fields.
        waitFor(() -> wall.wallReady && !wall.loading);
    }

    String nicknameButton() {
        return ((TextView) wall.getView().findViewById(R.id.setnickname)).getText().toString();
    }

    /** The wall's nickname button: the screen for result 800, with its profile loaded. */
    ShadowActivity.IntentForResult nicknameStarted;

    FragmentWall_Nickname openNickname() throws Exception {
        wall.getView().findViewById(R.id.setnickname).performClick();
        // The wall starts the nickname screen for a result; the captured intent is needed later to
        // hand the result back.
        nicknameStarted = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppConfig.nicknameRequestCode, nicknameStarted.requestCode);
        FragmentWall_Nickname screen = Robolectric.buildActivity(FragmentWall_Nickname.class, nicknameStarted.intent).setup().get();
        // The profile loads from the server; the posts line appears once it has arrived.
        waitFor(() -> text(screen, R.id.tposts).startsWith("My total posts"));
        return screen;
    }

    /** User_Login as the wall starts it when a verified user who is logged out wants to post. */
    User_Login loginFromTheWall() throws Exception {
        // A verified account that is not logged in: app_uloggedin is not set.
        members.edit().putString("app_uid", "8").putString("app_uname", "ann").putString("app_nickname", "Ann")
                .putString("app_ustatus", "verified").commit();
        openWall();
        wall.getView().findViewById(R.id.newpost).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppConfig.loginRequestCode, login.requestCode);
        return Robolectric.buildActivity(User_Login.class, login.intent).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown, which is why the wait conditions call
        // equals on the expected text.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    JSONObject wallUser(String uid) throws Exception {
        JSONArray users = server.data.getJSONObject("wall").getJSONArray("users");
        // Null when the stub's users have no such uid.
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("uid").equals(uid)) return users.getJSONObject(i);
        return null;
    }

    String lastMail(String about) throws Exception {
        JSONArray mails = server.data.getJSONObject("accounts").getJSONArray("mails");
        // Scans from the end, so the newest mail of that kind is returned, as JSON text.
        for (int i = mails.length() - 1; i >= 0; i--) {
            if (mails.getJSONObject(i).getString("about").equals(about)) return mails.getJSONObject(i).toString();
        }
        return null;
    }

    @Test
    public void theNicknameScreenShowsTheProfileFromTheServerAndExplainsEachBadge() throws Exception {
        // Logged in and verified, so the verified badge and logout are shown and the guest panel
        // is hidden.
        members.edit().putString("app_uid", "7").putString("app_uname", "bob").putString("app_nickname", "Bob")
                .putString("app_ustatus", "verified").putBoolean("app_uloggedin", true).commit();
        openWall();
        FragmentWall_Nickname screen = openNickname();
        assertEquals("Bob", text(screen, R.id.tnickname));
        assertEquals("My total posts: 3121", text(screen, R.id.tposts));
        assertEquals("My total replies: 5400", text(screen, R.id.treplies));
        assertEquals("Member since 2016", text(screen, R.id.membersince2));
        assertEquals("All my posts/replies received 2152 likes and 1 dislikes", text(screen, R.id.likesin));
        assertEquals("I liked 2 posts/replies and disliked 0 posts/replies", text(screen, R.id.likesout));
        assertEquals("4.6", text(screen, R.id.userreputation));
        // Counts are shown in thousands: 3121 posts read 3k and 2152 likes read 2k.
        assertEquals("3k", text(screen, R.id.userposts));
        assertEquals("2k", text(screen, R.id.userlikes));
        assertEquals("years", text(screen, R.id.useryearsdesc));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutmybadgesline).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.userverified).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginlogout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.guestlayout).getVisibility());
        screen.findViewById(R.id.userstarslayout).performClick();
        assertEquals("Congratulations you gained 2 star(s) for posting on the Wall", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.usercanedit).performClick();
        assertEquals("You have gained the privilege of editing your posts on the Wall", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.usercanseebwords).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have gained the privilege to be notified"));
    }

    @Test
    public void aTopPostsBadgeAloneShowsTheBadges() throws Exception {
        kostasGuest();
        // A negative reputation and a join date of today, with 3000 archived posts, leave the
        // posts badge as the one that must bring up the badges line.
        wallUser("9").put("rep", "-1").put("since", LocalDate.now().toString()).getJSONObject("archive").put("posts", 3000);
        openWall();
        FragmentWall_Nickname screen = openNickname();
        assertEquals("3k", text(screen, R.id.userposts));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutmybadgesline).getVisibility());
    }

    @Test
    public void aNewGuestsFirstNicknameMakesItsUserAndTheWallShowsIt() throws Exception {
        openWall();
        // A fresh device has no saved nickname, so the button offers to set one.
        assertEquals("Set nickname", nicknameButton());
        FragmentWall_Nickname screen = openNickname();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.guestlayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loginlogout).getVisibility());
        type(screen, R.id.nicknametext, "Zed");
        screen.findViewById(R.id.nicknamedo).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Zed", members.getString("app_nickname", ""));
        // The server gives the new user uid 101 and a generated username, and both are saved along
        // with the nickname.
        assertEquals("101", members.getString("app_uid", ""));
        assertEquals("fan101", members.getString("app_uname", ""));
        assertEquals("Zed", wallUser("101").getString("nname"));

        // The wall relabels its button only once the result arrives.
        shadowOf(main).receiveResult(nicknameStarted.intent, Activity.RESULT_OK, null);
        assertEquals("Zed", nicknameButton());
    }

    @Test
    public void aShortRudeOrTakenNicknameIsRefusedWithItsMessage() throws Exception {
        kostasGuest();
        openWall();
        FragmentWall_Nickname screen = openNickname();
        EditText input = screen.findViewById(R.id.nicknametext);
        assertEquals("Kostas", input.getText().toString());
        int requests = server.log.size();
        // A single character is refused on the device: a dialog appears and no request reaches the
        // server.
        type(screen, R.id.nicknametext, "K");
        screen.findViewById(R.id.nicknamedo).performClick();
        assertEquals("Please enter at least 2 characters for your nickname", alert());
        assertEquals(requests, server.log.size());

        type(screen, R.id.nicknametext, "StupidFan");
        screen.findViewById(R.id.nicknamedo).performClick();
        // A word the server refuses comes back as a dialog.
        waitFor(() -> "Please use proper words in your nickname".equals(alert()));

        type(screen, R.id.nicknametext, "bob");
        screen.findViewById(R.id.nicknamedo).performClick();
        // A taken name shows as the field's error and leaves both the saved nickname and the
        // server's unchanged.
        waitFor(() -> input.getError() != null);
        assertEquals("Nickname already in use", input.getError().toString());
        assertFalse(screen.isFinishing());
        assertEquals("Kostas", members.getString("app_nickname", ""));
        assertEquals("Kostas", wallUser("9").getString("nname"));

        type(screen, R.id.nicknametext, "Kostas2");
        screen.findViewById(R.id.nicknamedo).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Kostas2", members.getString("app_nickname", ""));
        // Renaming keeps the same uid.
        assertEquals("9", members.getString("app_uid", ""));
        assertEquals("Kostas2", wallUser("9").getString("nname"));
    }

    /** The nickname screen's "Log in": MainActivity starts User_Login for its result. */
    ShadowActivity.IntentForResult loginStarted;

    User_Login loginFromTheNicknameScreen() throws Exception {
        openWall();
        FragmentWall_Nickname screen = openNickname();
        screen.findViewById(R.id.userlogin).performClick();
        // The nickname screen does not start login itself; it returns the action gotologin, and
        // the main screen starts User_Login.
        assertEquals("gotologin", shadowOf(screen).getResultIntent().getStringExtra("action"));
        shadowOf(main).receiveResult(nicknameStarted.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        loginStarted = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppConfig.loginRequestCode, loginStarted.requestCode);
        return Robolectric.buildActivity(User_Login.class, loginStarted.intent).setup().get();
    }

    @Test
    public void logInFromTheNicknameScreenStoresTheSessionAndTheWallShowsTheUser() throws Exception {
        kostasGuest();
        User_Login login = loginFromTheNicknameScreen();
        // For this guest the register link stays hidden; the deleted-account test is the one that
        // clicks it.
        assertEquals(View.GONE, login.findViewById(R.id.newverifieduser).getVisibility());
        type(login, R.id.rEmail, "ann@example.com");
        type(login, R.id.rPass, "annpass8");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("8", members.getString("app_uid", ""));
        assertEquals("Ann", members.getString("app_nickname", ""));
        assertEquals("verified", members.getString("app_ustatus", ""));
        assertTrue(members.getBoolean("app_uloggedin", false));
        // The saved token must equal the one the stub issued for this login, the second entry in
        // its logins.
        assertEquals(server.data.getJSONObject("accounts").getJSONArray("logins").getJSONObject(1).getString("token"),
                members.getString("app_utoken", ""));
        // The guest identity is kept under temp_ keys so that logout can restore it.
        assertEquals("9", members.getString("temp_app_uid", ""));
        assertEquals("Kostas", members.getString("temp_app_nickname", ""));

        shadowOf(main).receiveResult(loginStarted.intent, Activity.RESULT_OK, null);
        waitForWall();
        assertEquals("Ann", nicknameButton());
    }

    @Test
    public void aWrongPasswordShowsTheServersTextAndAUsernameLogsInToo() throws Exception {
        User_Login login = loginFromTheWall();
        // A username works in the e-mail field too; the wrong password first shows the server's
        // message and leaves the user logged out.
        type(login, R.id.rEmail, "ann");
        type(login, R.id.rPass, "bobpass7");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(() -> "Wrong e-mail, username or password".equals(alert()));
        assertFalse(login.isFinishing());
        assertFalse(members.getBoolean("app_uloggedin", false));

        type(login, R.id.rPass, "annpass8");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(login::isFinishing);
        // A successful login updates AppConfig's statics as well as the preferences.
        assertTrue(AppConfig.loggedIn);
        assertEquals("8", AppConfig.userId);
    }

    @Test
    public void forgotPasswordMailsTheAccountOrShowsTheServersText() throws Exception {
        User_Login login = loginFromTheWall();
        type(login, R.id.rEmail, "ann");
        login.findViewById(R.id.forgotpass).performClick();
        waitFor(() -> "Done! Please check your inbox or junk/spam folder for your password recovery email".equals(alert()));
        // The stub records the recovery mail, and its JSON must name the account's address.
        assertTrue(lastMail("password").contains("ann@example.com"));

        type(login, R.id.rEmail, "nobody@example.com");
        login.findViewById(R.id.forgotpass).performClick();
        waitFor(() -> "We found no account with that e-mail or username".equals(alert()));
    }

    @Test
    public void theShowButtonUnmasksThePasswordAsTextAndMasksItAgain() throws Exception {
        User_Login login = loginFromTheWall();
        EditText password = login.findViewById(R.id.rPass);
        login.findViewById(R.id.showpass).performClick();
        // Show switches the field to visible-password text; a second click masks it again.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.showpass).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    /** Logs in as Ann from the guest Kostas, as the wall's login screen does. */
    void annLogsIn() throws Exception {
        kostasGuest();
        openWall();
        // Built directly rather than for a result, so the main screen is not told; only the
        // preferences and statics change.
        User_Login login = Robolectric.buildActivity(User_Login.class, new Intent(main, User_Login.class)).setup().get();
        type(login, R.id.rEmail, "ann@example.com");
        type(login, R.id.rPass, "annpass8");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void logOutBringsBackTheGuestSavedAtLogin() throws Exception {
        annLogsIn();
        FragmentWall_Nickname screen = openNickname();
        // Logout restores the kept guest, clears the temp keys and logs out, all before the main
        // screen is told.
        screen.findViewById(R.id.loginlogout).performClick();
        assertEquals("logout", shadowOf(screen).getResultIntent().getStringExtra("action"));
        assertEquals("9", members.getString("app_uid", ""));
        assertEquals("Kostas", members.getString("app_nickname", ""));
        assertEquals("guest", members.getString("app_ustatus", ""));
        assertFalse(members.getBoolean("app_uloggedin", true));
        // With the default x, an empty result shows the key was set to empty rather than removed.
        assertEquals("", members.getString("temp_app_uid", "x"));
        assertFalse(AppConfig.loggedIn);

        shadowOf(main).receiveResult(nicknameStarted.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitForWall();
        assertEquals("Kostas", nicknameButton());
    }

    @Test
    public void aRestartKeepsTheUserLoggedInWithTheSameNickname() throws Exception {
        annLogsIn();
        // Clears the statics as a process end would; openWall must then reload them from the
        // preferences.
        processEnds();
        openWall();
        assertTrue(AppConfig.loggedIn);
        assertEquals("8", AppConfig.userId);
        assertEquals("verified", AppConfig.userStatus);
        assertEquals(members.getString("app_utoken", ""), AppConfig.userToken);
        assertEquals("Ann", nicknameButton());
    }

    @Test
    public void becomingVerifiedRegistersThenActivatesWithTheMailedCodeAndLogoutBringsBackTheGuest() throws Exception {
        kostasGuest();
        openWall();
        FragmentWall_Nickname screen = openNickname();
        screen.findViewById(R.id.becomeverified).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(BecomeVerified.class.getName(), intent.getComponent().getClassName());
        // FORWARD_RESULT lets BecomeVerified answer the main screen's request directly, since the
        // nickname screen finishes at once.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(screen.isFinishing());
        BecomeVerified verify = Robolectric.buildActivity(BecomeVerified.class, intent).setup().get();
        type(verify, R.id.verifyemail, "kostas@example.com");
        type(verify, R.id.verifypass, "kostas99");
        verify.findViewById(R.id.verifysend).performClick();
        waitFor(() -> verify.findViewById(R.id.verifyactivate).getVisibility() == View.VISIBLE);
        // After registering, the account waits for its code with status pending_linked, and the
        // activation step appears.
        assertEquals("pending_linked", members.getString("app_ustatus", ""));
        verify.findViewById(R.id.verifycancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());

        // Reopened, the screen offers to complete verification, and the register step is skipped.
        screen = openNickname();
        assertEquals("Complete Verification process", text(screen, R.id.becomeverified));
        screen.findViewById(R.id.becomeverified).performClick();
        BecomeVerified resume = Robolectric.buildActivity(BecomeVerified.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, resume.findViewById(R.id.verifyregister).getVisibility());
        // The activation code comes from the stub's latest activation mail; appending a digit
        // makes it wrong.
        String code = new JSONObject(lastMail("activation")).getString("code");
        type(resume, R.id.verifycode, code + "1");
        resume.findViewById(R.id.verifydo).performClick();
        waitFor(() -> "Wrong activation code".equals(alert()));
        type(resume, R.id.verifycode, code);
        resume.findViewById(R.id.verifydo).performClick();
        waitFor(resume::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(resume).getResultCode());
        assertEquals("verified", members.getString("app_ustatus", ""));
        assertTrue(members.getBoolean("app_uloggedin", false));
        assertEquals("1", wallUser("9").getString("verified"));

        // nicknameStarted now holds the intent from the second opening, which is the request that
        // the forwarded result answers.
        shadowOf(main).receiveResult(nicknameStarted.intent, Activity.RESULT_OK, null);
        assertEquals("Kostas", nicknameButton());
        assertEquals(View.VISIBLE, openNickname().findViewById(R.id.userverified).getVisibility());

        openNickname().findViewById(R.id.loginlogout).performClick();  // the guest comes back
        assertEquals("9", members.getString("app_uid", ""));
        assertEquals("Kostas", members.getString("app_nickname", ""));
        assertEquals("guest", members.getString("app_ustatus", ""));
    }

    @Test
    public void aDeletedAccountsLoginOffersVerificationInstead() throws Exception {
        kostasGuest();
        // Only the status is changed to deleted; the rest is the guest account.
        members.edit().putString("app_ustatus", "deleted").commit();
        User_Login login = loginFromTheNicknameScreen();
        login.findViewById(R.id.newverifieduser).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(BecomeVerified.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The login screen hands over to verification and closes, forwarding the result.
        assertTrue(login.isFinishing());
    }
    @Test
    public void closingTheLoginOrNicknameScreenWhileItWaitsNeitherCrashesNorTellsOfANetworkError() throws Exception {
        startMain();
        // Built without an intent and destroyed while its request is pending; the answer must then
        // arrive silently.
        ActivityController<User_Login> login = Robolectric.buildActivity(User_Login.class).setup();
        type(login.get(), R.id.rEmail, "ann");
        type(login.get(), R.id.rPass, "annpass8");
        login.get().findViewById(R.id.loginlogin).performClick();
        login.pause().stop().destroy();
        ActivityController<FragmentWall_Nickname> nickname = Robolectric.buildActivity(FragmentWall_Nickname.class).setup();
        type(nickname.get(), R.id.nicknametext, "Zed");
        nickname.get().findViewById(R.id.nicknamedo).performClick();
        nickname.pause().stop().destroy();
        // Lets both pending requests complete after their screens are gone.
        finishTasks();
        // Neither network-error toast may appear, with or without its longer ending.
        assertFalse(ShadowToast.showedToast("Network error, please try again. Please check your internet connection and try again"));
        assertFalse(ShadowToast.showedToast("Network error, please try again."));
    }
}
