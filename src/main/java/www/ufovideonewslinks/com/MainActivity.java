package www.ufovideonewslinks.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.LinksFragment;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity implements LinksFragment.OnChangeDisplayTypeListener,
        LinksFragment.OnNotifyCountersListener, LinksFragment.OnGoToTabListener, LinksFragment.OnCheckPendingLinkListener
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {"links"};

    SharedPreferences preferences;

    ViewPager viewPager;

    LinksFragment linksFragment;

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
        AppConfig.storageMode = preferences.getString("openlinksin", "internal");
        AppConfig.filterMode = preferences.getString("linkslistdisplaytypeview", "0");
        AppConfig.notificationsEnabled = preferences.getBoolean("showimagesinlinks", true);
        AppConfig.debugFlag = preferences.getBoolean("blacktextlinks", false);
        AppConfig.lastError = preferences.getString("welcometermsaccepted", "");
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
                String count = countOf(SECTIONS[position]);
                return getString(getResources().getIdentifier("section_" + SECTIONS[position], "string", getPackageName()))
                        + (count.equals("0") ? "" : " (" + count + ")");
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        if (AppConfig.lastError.isEmpty())
        {
            startActivityForResult(new Intent(this, Welcome.class), MyApplicationVariables.firstRequestCode);
        }
    }

    Fragment newSection(String name)
    {
        switch (name)
        {
            case "links":
                return new LinksFragment();
            default:
                throw new IllegalArgumentException(name);
        }
    }

    /**
     * The count of new items that a section's tab shows after its title; "0" shows none.
     */
    String countOf(String name)
    {
        switch (name)
        {
            case "links":
                return AppConfig.unreadCount;
            default:
                return "0";
        }
    }

    /**
     * Shows the sections' counts on their tabs again.
     */
    void refreshCounters()
    {
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (fragment instanceof LinksFragment)
        {
            linksFragment = (LinksFragment) fragment;
        }
    }

    /**
     * A links load has shown the new links.
     */
    @Override
    public void onNotifyCounters()
    {
        AppConfig.unreadCount = "0";
        refreshCounters();
    }

    @Override
    public void onGoToTab(String destUrl)
    {
        int position = Arrays.asList(SECTIONS).indexOf(destUrl);
        if (position >= 0)
        {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Opens the link of the notification that started this screen (extra "linkid").
     */
    @Override
    public void onCheckPendingLink()
    {
        linksFragment.loadLinkItem(getIntent().getStringExtra("linkid"), preferences.getString("linktitle", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MyApplicationVariables.firstRequestCode && resultCode == RESULT_CANCELED)
        {
            finish();
        }
        else if (requestCode == AppConfig.intervalSecond && resultCode == RESULT_OK)
        {
            linksFragment.loadLinks(false, true);
        }
    }
}
