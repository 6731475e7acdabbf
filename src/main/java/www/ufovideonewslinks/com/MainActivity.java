package www.ufovideonewslinks.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;

import java.util.Arrays;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {};

    SharedPreferences preferences;

    ViewPager viewPager;

    /** A push has changed the section counters: show them on the tabs. */
    BroadcastReceiver tabsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshBadges();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppConfig.configure(MyApplicationVariables.appUrl, MyApplicationVariables.appKey, "",
                MyApplicationVariables.team, AppUtils.getDeviceId(this),
                getString(R.string.app_name), 0, "");
        AppConfig.language = preferences.getString("applang", "en");
        MyApplicationVariables.language = AppConfig.language;
        AppConfig.lastError = preferences.getString("welcometermsaccepted", "");
        try
        {
            MyApplicationVariables.versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(SECTIONS.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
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
                return getString(getResources().getIdentifier("section_" + SECTIONS[position], "string", getPackageName()));
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        LocalBroadcastManager.getInstance(this).registerReceiver(tabsReceiver, new IntentFilter("push.not.received.updatetabs"));
        if (AppConfig.lastError.isEmpty())
        {
            startActivityForResult(new Intent(this, Welcome.class), MyApplicationVariables.firstRequestCode);
        }
        showSection(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        showSection(intent);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabsReceiver);
        super.onDestroy();
    }

    /**
     * Selects the section that a notification names in its "fragment" extra, and shows the full
     * text of a free-text push ("freemsg") when it carries one.
     */
    void showSection(Intent intent)
    {
        int index = Arrays.asList(SECTIONS).indexOf(intent.getStringExtra("fragment"));
        if (index >= 0)
        {
            viewPager.setCurrentItem(index);
        }
        String message = intent.getStringExtra("freemsg");
        if (message != null && !message.isEmpty())
        {
            AppUtils.showAlert(message, this, false);
        }
    }

    /** Each tab's title, with the section's unread count when a push has set one. */
    void refreshBadges()
    {
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        for (int i = 0; i < SECTIONS.length && i < tabs.getTabCount(); i++)
        {
            String count = sectionCount(SECTIONS[i]);
            CharSequence title = viewPager.getAdapter().getPageTitle(i);
            tabs.getTabAt(i).setText(count.equals("0") ? title : title + " (" + count + ")");
        }
    }

    static String sectionCount(String name)
    {
        switch (name)
        {
            case "links":
                return AppConfig.unreadCount;
            case "wall":
                return AppConfig.postCount;
            case "polls":
                return AppConfig.badgeCount;
            case "lineup":
                return AppConfig.alertCount;
            default:
                return "0";
        }
    }

    Fragment newSection(String name)
    {
        switch (name)
        {
            default:
                throw new IllegalArgumentException(name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MyApplicationVariables.firstRequestCode && resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }
}
