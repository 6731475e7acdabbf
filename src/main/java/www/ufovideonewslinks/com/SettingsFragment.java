/*
 * Builds the settings screen from settings_pref and gives three list preferences a readable
 * summary based on their stored values. A change listener registered on the same SharedPreferences
 * then rewrites a preference's summary whenever its value changes; it also handles applang. Any
 * stored value that matches no branch leaves the summary as it was. The value-to-text pairs appear
 * twice, once in the first pass and once in the listener, so a new option must be added in both
 * places.
 */
package www.ufovideonewslinks.com;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat
{

    // SharedPreferences holds its listeners weakly, so the fragment keeps this one.
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey)
    {
        setPreferencesFromResource(R.xml.settings_pref, rootKey);

        // Reads the screen's own SharedPreferences, so these values are the ones the preferences
        // on the screen write.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();

        Preference openlinksinPreference = findPreference("openlinksin");

        // A missing value falls back to "internal", so a fresh install shows Internal browser.
        String openlinksinPreferenceValue = preferences.getString("openlinksin", "internal");

        // Each key looked up here must exist in settings_pref, because the result of
        // findPreference is used without a null check.
        if (openlinksinPreferenceValue.equals("external")) {openlinksinPreference.setSummary("External browser");}
        if (openlinksinPreferenceValue.equals("internal")) {openlinksinPreference.setSummary("Internal browser");}

        Preference linksDisplayPreference = findPreference("applinksdisplay");

        // The count is stored as a string. For example, "60" gives the summary "60 Links", and an
        // empty store gives "40 Links". A value such as "70" matches no branch and leaves the
        // summary unchanged.
        String linksDisplayPreferenceValue = preferences.getString("applinksdisplay", "40");

        if (linksDisplayPreferenceValue.equals("20")) {linksDisplayPreference.setSummary("20 Links");}
        if (linksDisplayPreferenceValue.equals("30")) {linksDisplayPreference.setSummary("30 Links");}
        if (linksDisplayPreferenceValue.equals("40")) {linksDisplayPreference.setSummary("40 Links");}
        if (linksDisplayPreferenceValue.equals("50")) {linksDisplayPreference.setSummary("50 Links");}
        if (linksDisplayPreferenceValue.equals("60")) {linksDisplayPreference.setSummary("60 Links");}
        if (linksDisplayPreferenceValue.equals("80")) {linksDisplayPreference.setSummary("80 Links");}

        Preference linksDisplayTypePreference = findPreference("linkslistdisplaytypeview");

        // The default is "0", so until the user picks a view type the summary reads List.
        String linksDisplayTypePreferenceValue = preferences.getString("linkslistdisplaytypeview", "0");

        if (linksDisplayTypePreferenceValue.equals("0")) {linksDisplayTypePreference.setSummary("List");}
        if (linksDisplayTypePreferenceValue.equals("1")) {linksDisplayTypePreference.setSummary("Card List");}
        if (linksDisplayTypePreferenceValue.equals("2")) {linksDisplayTypePreference.setSummary("Timeline");}

        // Called with the key of each changed preference. Each block re-reads that key and
        // rewrites only that preference's summary, so keys outside these four change nothing.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
            {
                // applang gets no summary in the first pass above, so it keeps its existing
                // summary until its value first changes.
                if (key.equals("applang"))
                {
                    Preference pref = findPreference(key);

                    // "en" is also used when the key has been removed, which shows English.
                    String prefsValue = prefs.getString(key, "en");

                    if (prefsValue.equals("en")) {pref.setSummary("English");}

                    if (prefsValue.equals("gr")) {pref.setSummary("Ελληνικά");}
                }

                if (key.equals("openlinksin"))
                {
                    Preference pref = findPreference(key);

                    // The default matches the one in the first pass, so both paths give the same
                    // summary for a missing value.
                    String prefsValue = prefs.getString(key, "internal");

                    if (prefsValue.equals("external")) {pref.setSummary("External browser");}

                    if (prefsValue.equals("internal")) {pref.setSummary("Internal browser");}
                }

                if (key.equals("applinksdisplay"))
                {
                    Preference pref = findPreference(key);

                    String prefsValue = prefs.getString(key, "40");

                    if (prefsValue.equals("20")) {pref.setSummary("20 Links");}

                    if (prefsValue.equals("30")) {pref.setSummary("30 Links");}

                    if (prefsValue.equals("40")) {pref.setSummary("40 Links");}

                    if (prefsValue.equals("50")) {pref.setSummary("50 Links");}

                    if (prefsValue.equals("60")) {pref.setSummary("60 Links");}

                    if (prefsValue.equals("80")) {pref.setSummary("80 Links");}
                }

                if (key.equals("linkslistdisplaytypeview"))
                {
                    Preference pref = findPreference(key);

                    String prefsValue = prefs.getString(key, "0");

                    if (prefsValue.equals("0")) {pref.setSummary("List");}
                    if (prefsValue.equals("1")) {pref.setSummary("Card List");}
                    if (prefsValue.equals("2")) {pref.setSummary("Timeline");}
                }
            }
        };

        // Registered after the first-pass summaries are set, so it reacts only to later changes.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
