/*
 * Starts the app. It fills AppConfig from the build constants, the saved settings and the saved
 * wall account. It then either waits for the Welcome terms screen or builds the sections at once
 * as ViewPager pages with a tab strip. Tabs, notifications and the fragments' callbacks all select
 * pages through open, which maps a section name to its index in SECTIONS. Unread counters are
 * strings in AppConfig: pushes set them and a local broadcast makes the tabs redraw, while each
 * section's callback resets its own counter to "0". The wall and links fragments are captured as
 * they attach, so that results from the wall's screens and the links settings can be handed to
 * them.
 */
package www.ufovideonewslinks.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.CalendarFragment;
import zalvirex.api.ErrorActivity;
import zalvirex.api.FixturesFragment;
import zalvirex.api.FragmentWall_Nickname;
import zalvirex.api.InfoTagsFragment;
import zalvirex.api.LineupFragment;
import zalvirex.api.LinksFragment;
import zalvirex.api.NextGameBox;
import zalvirex.api.PollsFragment;
import zalvirex.api.SaveNots;
import zalvirex.api.SaveNotsUFO;
import zalvirex.api.StandingsFragment;
import zalvirex.api.StatsFragment;
import zalvirex.api.TeamPlayerStatsFragment;
import zalvirex.api.TourTipLayout;
import zalvirex.api.User_Help;
import zalvirex.api.User_Login;
import zalvirex.api.User_TermsPolicy;
import zalvirex.api.User_Whatsnew;
import zalvirex.api.WallFragment;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity implements NextGameBox.NavigationListener,
        LineupFragment.CountersListener, PollsFragment.CountersListener, WallFragment.OnCountersListener,
        LinksFragment.OnChangeDisplayTypeListener, LinksFragment.OnNotifyCountersListener, LinksFragment.OnGoToTabListener,
        LinksFragment.OnCheckPendingLinkListener
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {"links", "matches", "lineup", "polls", "wall", "stats", "playerstats", "standings", "infotags", "calendar"};

    /**
     * Default shared preferences, read from onCreate onwards for the settings, the accepted terms,
     * the what's-new flag and the pending link's title.
     */
    SharedPreferences preferences;

    ViewPager viewPager;

    /**
     * Set in onAttachFragment when the links page attaches; it is null until then.
     */
    LinksFragment linksFragment;

    /**
     * The wall page as it last attached; onActivityResult hands the results of the wall's screens
     * to it.
     */
    WallFragment wall;

    /** A push has changed the section counters: show them on the tabs. */
    BroadcastReceiver tabsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each counter is a string in AppConfig; showCount adds it to the tab title unless it
            // is "0".
            showCount("links", AppConfig.linksCount);
            showCount("wall", AppConfig.wallCount);
            showCount("lineup", AppConfig.lineupCount);
            showCount("polls", AppConfig.pollsCount);
        }
    };

    /** A push asks for a nickname: open the wall's nickname screen. */
    BroadcastReceiver nicknameReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Local broadcasts are delivered on the main thread, so the nickname screen can be
            // started directly from here.
            askNickname();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // AppConfig is configured before applySettings, restoreSession and any section read from
        // it.
        AppConfig.configure(MyApplicationVariables.appUrl, MyApplicationVariables.appKey, "",
                MyApplicationVariables.team, AppUtils.getDeviceId(this),
                getString(R.string.app_name), 0, "");
        // The league table marks the row whose id is the club's team code.
        AppConfig.clubTeamId = MyApplicationVariables.team;
        // The lineup and the polls send it as uniqueID, so the server knows this device's votes.
        AppConfig.uniqueId = AppConfig.deviceId;
        // Runs before setContentView and showSections, so the first pages are built with the saved
        // language and link options.
        applySettings();
        // An empty value means the terms were never accepted. It selects Welcome below and the
        // tour in startUp.
        AppConfig.termsAccepted = preferences.getString("welcometermsaccepted", "");
        try
        {
            MyApplicationVariables.versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            // Every request sends it as vcode, as the device registration does.
            AppConfig.versionCode = MyApplicationVariables.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // Loads the saved wall account before the pages are built, so the wall and its screens
        // start from the saved user.
        restoreSession();
        // The wall's display choices, saved by its settings dialog.
        AppConfig.newRepliesOnTop = preferences.getString("newrepliesontop", "1");
        AppConfig.boldNickname = preferences.getString("boldnickname", "1");
        AppConfig.showUserNames = preferences.getString("showusernames", "1");
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.pager);
        // With the limit equal to the number of sections, every page stays alive once it is made.
        // The links and wall fragments therefore attach and stay referenced in linksFragment and
        // wall.
        viewPager.setOffscreenPageLimit(SECTIONS.length);
        // Both receivers are removed again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(tabsReceiver, new IntentFilter("push.not.received.updatetabs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(nicknameReceiver, new IntentFilter("push.not.received.nicknamerequest"));
        // Settings take effect when the settings screen closes.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Zero entries means the settings fragment has been popped, since it is the only entry
            // put on the back stack here.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {
                applySettings();
                // commitNow in showSections would fail while the fragment manager is still
                // executing the pop, so the rebuild is posted to run afterwards.
                viewPager.post(this::showSections);
            }
        });
        // Nothing is requested before the terms are accepted: the sections wait for Welcome.
        if (AppConfig.termsAccepted.isEmpty())
        {
            // The result comes back in onActivityResult under firstRequestCode: OK builds the
            // sections, and anything else closes the activity.
            startActivityForResult(new Intent(this, Welcome.class), MyApplicationVariables.firstRequestCode);
        }
        else
        {
            showSections();
        }
        startUp();
        // A notification that launched the activity selects its section. With no "fragment" extra,
        // open gets null and nothing changes.
        showSection(getIntent());
        // A nickname request that arrived before this activity was listening is picked up here;
        // askNickname clears the flag.
        if (AppConfig.nicknameRequested == 1)
        {
            askNickname();
        }
    }

    /**
     * The choices of the settings screen, into the AppConfig fields that the sections read.
     */
    void applySettings()
    {
        AppConfig.language = preferences.getString("applang", "en");
        // The language is copied into MyApplicationVariables as well, so both places hold the same
        // value.
        MyApplicationVariables.language = AppConfig.language;
        AppConfig.openLinksIn = preferences.getString("openlinksin", "internal");
        AppConfig.linksDisplayType = preferences.getString("linkslistdisplaytypeview", "0");
        AppConfig.showLinkImages = preferences.getBoolean("showimagesinlinks", true);
        AppConfig.blackTextLinks = preferences.getBoolean("blacktextlinks", false);
    }

    /**
     * Shows the sections as new pages, so that each builds itself with the settings as they are.
     */
    void showSections()
    {
        FragmentTransaction sections = getSupportFragmentManager().beginTransaction();
        // FragmentPagerAdapter finds existing pages by the tag it gave them and reuses them. The
        // old pages must go first, or the new adapter would show fragments built with the old
        // settings.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment.getId() == R.id.pager) sections.remove(fragment);
        }
        // commitNow removes them before setAdapter runs, so the new adapter cannot find them.
        sections.commitNow();
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                // A new fragment each time; the adapter only asks for one when it has no page for
                // this position.
                return newSection(SECTIONS[position]);
            }

            @Override
            public int getCount()
            {
                return SECTIONS.length;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                // Each section needs a string resource named section_ plus its name, e.g.
                // section_playerstats. A missing one makes getIdentifier return 0 and getString
                // throw.
                return getString(getResources().getIdentifier("section_" + SECTIONS[position], "string", getPackageName()));
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * Opens the wall's nickname screen for a nickname request, with the request's text.
     */
    void askNickname()
    {
        // Cleared first, so the check in onCreate does not open the screen a second time for the
        // same request.
        AppConfig.nicknameRequested = 0;
        // Its result returns under nicknameRequestCode, where the wall refreshes its nickname
        // button and may go on to the login.
        startActivityForResult(new Intent(this, FragmentWall_Nickname.class), AppConfig.nicknameRequestCode);
        if (!TextUtils.isEmpty(AppConfig.nicknamePayload))
        {
            // Shows the text the request carried, if it carried any.
            Toast.makeText(this, AppConfig.nicknamePayload, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent is needed because onCheckPendingLink reads getIntent(), which would otherwise
        // still return the launch intent.
        setIntent(intent);
        showSection(intent);
        // Asks the links page to open the new notification's linkid.
        onCheckPendingLink();
    }

    @Override
    protected void onDestroy()
    {
        // LocalBroadcastManager keeps registered receivers, and through them this activity, until
        // they are unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nicknameReceiver);
        super.onDestroy();
    }

    /**
     * Selects the section that a notification names in its "fragment" extra, and shows the full
     * text of a free-text push ("freemsg") when it carries one.
     */
    void showSection(Intent intent)
    {
        open(intent.getStringExtra("fragment"));
        String message = intent.getStringExtra("freemsg");
        if (message != null && !message.isEmpty())
        {
            // false: OK only closes the dialog, and the activity stays.
            AppUtils.showAlert(message, this, false);
        }
    }

    Fragment newSection(String name)
    {
        switch (name)
        {
            case "links":
                return new LinksFragment();
            case "matches":
                return new FixturesFragment();
            case "lineup":
                return new LineupFragment();
            case "polls":
                return new PollsFragment();
            case "wall":
                return new WallFragment();
            case "stats":
                return new StatsFragment();
            case "playerstats":
                return new TeamPlayerStatsFragment();
            case "standings":
                return new StandingsFragment();
            case "infotags":
                return new InfoTagsFragment();
            case "calendar":
                return new CalendarFragment();
            default:
                // Only reached for a name missing from this switch, so every entry of SECTIONS
                // needs a case.
                throw new IllegalArgumentException(name);
        }
    }

    /**
     * A links load has shown the new links.
     */
    @Override
    public void onNotifyCounters()
    {
        // The links are now seen. The counter goes to "0", which showCount draws as the bare
        // title.
        AppConfig.linksCount = "0";
        showCount("links", AppConfig.linksCount);
    }

    @Override
    public void onGoToTab(String destUrl)
    {
        // destUrl is used as a section name; open ignores anything not in SECTIONS.
        open(destUrl);
    }

    /**
     * Opens the link of the notification that started this screen (extra "linkid").
     */
    @Override
    public void onCheckPendingLink()
    {
        // The title comes from the "linktitle" preference, or "" when none is saved.
        linksFragment.loadLinkItem(getIntent().getStringExtra("linkid"), preferences.getString("linktitle", ""));
    }

    /**
     * Selects the section of that name (the next-game box asks for "matches"); an unknown name
     * changes nothing.
     */
    @Override
    public void open(String fragment)
    {
        // For example, "matches" is index 1, while null or an unknown name gives -1.
        int position = Arrays.asList(SECTIONS).indexOf(fragment);
        if (position >= 0)
        {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Both checks run for every fragment attached to this activity. After showSections
        // rebuilds the pages, the fields point at the new instances.
        if (fragment instanceof WallFragment)
        {
            wall = (WallFragment) fragment;
        }
        if (fragment instanceof LinksFragment)
        {
            linksFragment = (LinksFragment) fragment;
        }
    }

    @Override
    public void onCountersChanged()
    {
        AppConfig.wallCount = "0";
        showCount("wall", AppConfig.wallCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The wall's screens: a post, reply or edit (700), the nickname screen (800), the login.
        if (requestCode == AppConfig.wallPostRequestCode)
        {
            // OK means the post was saved, so the wall reloads. Otherwise the wall drops the place
            // it meant to scroll to.
            if (resultCode == RESULT_OK) wall.loadWall(true);
            else wall.clearScrollTarget();
        }
        if (requestCode == AppConfig.nicknameRequestCode)
        {
            wall.updateNicknameButton();
            // data is null when the nickname screen closes without a result intent, for example on
            // back.
            String action = data == null ? null : data.getStringExtra("action");
            if ("logout".equals(action)) wall.loadWall(true);
            // The login's result returns under loginRequestCode and is handled just below.
            if ("gotologin".equals(action)) startActivityForResult(new Intent(this, User_Login.class), AppConfig.loginRequestCode);
        }
        if (requestCode == AppConfig.loginRequestCode && resultCode == RESULT_OK)
        {
            wall.updateNicknameButton();
            wall.loadWall(true);
        }
        if (requestCode == MyApplicationVariables.firstRequestCode)
        {
            // Declining the terms closes the activity, since the sections wait for acceptance.
            if (resultCode == RESULT_OK) showSections();
            else finish();
        }
        else if (requestCode == AppConfig.linksSettingsRequestCode && resultCode == RESULT_OK)
        {
            // After the links settings are saved, the links list is loaded again.
            linksFragment.loadLinks(false, true);
        }
    }

    /**
     * The wall account as User_Login, BecomeVerified and the nickname screen saved it in
     * "app_members", back into the AppConfig fields that mirror it.
     */
    void restoreSession()
    {
        // The defaults describe a logged-out guest and apply on first run or when the file is
        // empty.
        SharedPreferences members = getSharedPreferences("app_members", MODE_PRIVATE);
        AppConfig.userId = members.getString("app_uid", "");
        AppConfig.userName = members.getString("app_uname", "");
        AppConfig.nickname = members.getString("app_nickname", "");
        AppConfig.userStatus = members.getString("app_ustatus", "guest");
        AppConfig.userToken = members.getString("app_utoken", "");
        AppConfig.loggedIn = members.getBoolean("app_uloggedin", false);
    }

    /**
     * Start-up steps: an uncaught exception opens the error report, each launch is counted for
     * the rating prompt, the first run gets the tour (it waits under Welcome), and a user who
     * accepted the terms before this version sees what's new once.
     */
    void startUp()
    {
        // Replaces the default handler for every thread. Any crash then opens ErrorActivity with
        // the stack trace and ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // FLAG_ACTIVITY_NEW_TASK is required because the start uses the application context,
            // not an activity.
            startActivity(new Intent(getApplicationContext(), ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("appname", getString(R.string.app_name)).putExtra("error", Log.getStackTraceString(e))
                    .putExtra("appurl", MyApplicationVariables.appUrl).putExtra("teamselector", MyApplicationVariables.team));
            // Killing the process stops the failed state from running on after the report opens.
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        AppRater.countLaunch(this);
        if (AppConfig.termsAccepted.isEmpty())
        {
            // The circles follow each layout, as the next-game box moves the tabs and the action
            // bar gets its overflow (menu) button.
            final View tabs = findViewById(R.id.tabs);
            final TourTipLayout tour = new TourTipLayout(this);
            // Runs on every layout pass. It reads where the tab strip and the overflow button are
            // now and moves the two circles to their centres.
            final ViewTreeObserver.OnGlobalLayoutListener points = () -> {
                int[] at = new int[2], menu = new int[2];
                tabs.getLocationInWindow(at);
                ArrayList<View> overflow = new ArrayList<>();
                // The overflow button is found by its content description. Until it exists, the
                // tab strip stands in for it.
                getWindow().getDecorView().findViewsWithText(overflow, getString(R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                View button = overflow.isEmpty() ? tabs : overflow.get(0);
                button.getLocationInWindow(menu);
                // Each centre is the position plus half the size. For example, a button at (980,
                // 60) that is 48 by 48 gives (1004, 84).
                tour.setCircle(Arrays.asList(new Point(tabs.getWidth() / 2, at[1] + tabs.getHeight() / 2), new Point(menu[0] + button.getWidth() / 2, menu[1] + button.getHeight() / 2)),
                        Arrays.asList(getString(R.string.tour_sections), getString(R.string.tour_menu)), "main");
            };
            tabs.getViewTreeObserver().addOnGlobalLayoutListener(points);
            // A tap ends the tour. The layout listener is removed first, so it stops moving
            // circles on a view that is gone.
            tour.setOnClickListener(v -> {
                tabs.getViewTreeObserver().removeOnGlobalLayoutListener(points);
                ((ViewGroup) v.getParent()).removeView(v);
            });
            ((ViewGroup) getWindow().getDecorView()).addView(tour);
        }
        else if (preferences.getBoolean("whats_new_800", true))
        {
            // The flag is cleared before the screen starts, so it shows only once even if it is
            // closed at once.
            preferences.edit().putBoolean("whats_new_800", false).apply();
            startActivity(new Intent(this, User_Whatsnew.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Settings opens over the whole content and goes on the back stack. Closing it empties the
        // stack and fires the listener set in onCreate.
        if (id == R.id.menu_settings)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).addToBackStack(null).commit();
        else if (id == R.id.menu_notifications)
            startActivity(new Intent(this, Arrays.asList(SECTIONS).contains("lineup") ? SaveNots.class : SaveNotsUFO.class));
        else if (id == R.id.menu_notification_settings)
            startActivity(new Intent(this, Settings_Notifications.class));
        else if (id == R.id.menu_whatsnew)
            startActivity(new Intent(this, User_Whatsnew.class));
        else if (id == R.id.menu_help)
            startActivity(new Intent(this, User_Help.class));
        else if (id == R.id.menu_terms || id == R.id.menu_privacy)
            startActivity(new Intent(this, User_TermsPolicy.class).putExtra("actiontype", id == R.id.menu_terms ? "terms" : "privacy"));
        else
            return super.onOptionsItemSelected(item);
        // Handled items return true; all others go to the superclass.
        return true;
    }

    @Override
    public void onCountersUpdated()
    {
        // The lineup counter is reset and its tab goes back to the bare title.
        AppConfig.lineupCount = "0";
        showCount("lineup", AppConfig.lineupCount);
    }

    @Override
    public void notifyCountersChanged()
    {
        // The same reset for the polls counter.
        AppConfig.pollsCount = "0";
        showCount("polls", AppConfig.pollsCount);
    }

    /**
     * Shows a section's counter after its tab title, unless it is "0".
     */
    void showCount(String section, String count)
    {
        // For example, showCount("wall", "3") gives position 4 and the text "<wall title> (3)",
        // while "0" restores the bare title.
        int position = Arrays.asList(SECTIONS).indexOf(section);
        TabLayout.Tab tab = ((TabLayout) findViewById(R.id.tabs)).getTabAt(position);
        // getTabAt gives null for -1 and for any position with no tab yet.
        if (tab != null)
        {
            // The title is read from the adapter each time, so a new count replaces the old one
            // instead of being appended to it.
            tab.setText(viewPager.getAdapter().getPageTitle(position) + (count.equals("0") ? "" : " (" + count + ")"));
        }
    }
}
