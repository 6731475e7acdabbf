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
import zalvirex.api.LineupFragment;
import zalvirex.api.PollsFragment;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity
        implements LineupFragment.CountersListener, PollsFragment.CountersListener
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {"lineup", "polls"};

    SharedPreferences preferences;

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppConfig.configure(MyApplicationVariables.appUrl, MyApplicationVariables.appKey, "",
                MyApplicationVariables.team, AppUtils.getDeviceId(this),
                getString(R.string.app_name), 0, "");
        // The lineup and the polls send it as uniqueID, so the server knows this device's votes.
        AppConfig.fileDir = AppConfig.authToken;
        AppConfig.language = preferences.getString("applang", "en");
        MyApplicationVariables.language = AppConfig.language;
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
                return getString(getResources().getIdentifier("section_" + SECTIONS[position], "string", getPackageName()));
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
            case "lineup":
                return new LineupFragment();
            case "polls":
                return new PollsFragment();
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

    @Override
    public void onCountersUpdated()
    {
        showCount("lineup", AppConfig.alertCount);
    }

    @Override
    public void notifyCountersChanged()
    {
        showCount("polls", AppConfig.badgeCount);
    }

    /**
     * Shows a section's counter after its tab title, unless it is "0".
     */
    void showCount(String section, String count)
    {
        int position = Arrays.asList(SECTIONS).indexOf(section);
        TabLayout.Tab tab = ((TabLayout) findViewById(R.id.tabs)).getTabAt(position);
        if (tab != null)
        {
            tab.setText(viewPager.getAdapter().getPageTitle(position) + (count.equals("0") ? "" : " (" + count + ")"));
        }
    }
}
