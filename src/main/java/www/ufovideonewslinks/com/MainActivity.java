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
import zalvirex.api.User_Login;
import zalvirex.api.WallFragment;

/**
 * The launcher. It sets AppConfig going from the native values, asks for the terms on the first
 * start, and shows the app's sections as pages of a ViewPager with a tab strip.
 */
public class MainActivity extends AppCompatActivity implements WallFragment.OnCountersListener
{

    /**
     * The sections, in tab order, by the names that pushes and links use to select them.
     */
    static final String[] SECTIONS = {"wall"};

    SharedPreferences preferences;

    ViewPager viewPager;

    WallFragment wall;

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
        // The wall's display choices, saved by its settings dialog.
        AppConfig.catalogVersion = preferences.getString("newrepliesontop", "1");
        AppConfig.listVersion = preferences.getString("boldnickname", "1");
        AppConfig.detailVersion = preferences.getString("showusernames", "1");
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
            case "wall":
                return new WallFragment();
            default:
                throw new IllegalArgumentException(name);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (fragment instanceof WallFragment)
        {
            wall = (WallFragment) fragment;
        }
    }

    /**
     * Shows a section's count of news on its tab, e.g. "Wall (3)"; "0" shows the plain title.
     */
    void showBadge(String section, String count)
    {
        int position = Arrays.asList(SECTIONS).indexOf(section);
        CharSequence title = viewPager.getAdapter().getPageTitle(position);
        ((TabLayout) findViewById(R.id.tabs)).getTabAt(position).setText(count.equals("0") ? title : title + " (" + count + ")");
    }

    @Override
    public void onCountersChanged()
    {
        showBadge("wall", AppConfig.postCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The wall's screens: a post, reply or edit (700), the nickname screen (800), the login.
        if (requestCode == AppConfig.intervalSeven)
        {
            if (resultCode == RESULT_OK) wall.loadWall(true);
            else wall.clearScrollTarget();
        }
        if (requestCode == AppConfig.intervalEight)
        {
            wall.updateNicknameButton();
            String action = data == null ? null : data.getStringExtra("action");
            if ("logout".equals(action)) wall.loadWall(true);
            if ("gotologin".equals(action)) startActivityForResult(new Intent(this, User_Login.class), AppConfig.loginRequestCode);
        }
        if (requestCode == AppConfig.loginRequestCode && resultCode == RESULT_OK)
        {
            wall.updateNicknameButton();
            wall.loadWall(true);
        }
        if (requestCode == MyApplicationVariables.firstRequestCode && resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }
}
