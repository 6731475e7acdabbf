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
import zalvirex.api.FixturesFragment;
import zalvirex.api.NextGameBox;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity implements NextGameBox.NavigationListener
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {"matches"};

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
            case "matches":
                return new FixturesFragment();
            default:
                throw new IllegalArgumentException(name);
        }
    }

    /** Selects the section of that name (the next-game box asks for "matches"). */
    @Override
    public void open(String fragment)
    {
        viewPager.setCurrentItem(Arrays.asList(SECTIONS).indexOf(fragment));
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
