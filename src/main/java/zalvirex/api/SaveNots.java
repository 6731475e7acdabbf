/*
 * Shows a popup of notification checkboxes, each first read from the default shared preferences,
 * with true used when a key is missing. The links, wall, polls and lineup boxes are tied to server
 * settings. Toggling one while online sends "on" or "off" through
 * StreamUtils.setNotificationSetting and stores the matching boolean; toggling one offline is
 * undone. The images, sound and single-link boxes only write their own preference, with no
 * connection check and nothing sent. The OK button resends the current state of the four
 * server-tied boxes and closes the screen, writing no preference itself.
 */
package zalvirex.api;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SaveNots extends AppCompatActivity {

    /**
     * Default shared preferences, assigned in onCreate before any checkbox listener is attached.
     * Every listener writes through it with apply(), which queues the change to disk without
     * blocking the UI thread.
     */
    SharedPreferences prefs;


    CheckBox linksCheck, linksImagesCheck, wallCheck, pollsCheck, lineupCheck, soundCheck, singleLinkCheck;
    Button okButton;
    /**
     * Becomes 1 after any online toggle of a server-tied box. Nothing in onCreate sets it back to
     * 0.
     */
    int settingChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_nots);

        // Sizing is best effort: any exception is swallowed and the window keeps the size its
        // layout gives it.
        try{
            //!Get display size to scale popup
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The cast truncates. On a 1080 px wide screen the popup is 972 px wide; on a 1081 px
            // screen, 972.9 becomes 972.
            int width = (int) (dm.widthPixels * 0.9);
            // Only the width is fixed; the height still follows the content of activity_save_nots.
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {}

        // Every ID here must exist in activity_save_nots, because the setChecked calls below use
        // these fields with no null check.
        linksCheck = findViewById(R.id.checkBoxlinks);
        linksImagesCheck = findViewById(R.id.checkBoxlinksimages);
        wallCheck = findViewById(R.id.checkBoxwall);
        pollsCheck = findViewById(R.id.checkBoxpolls);
        lineupCheck = findViewById(R.id.checkBoxlineup);
        soundCheck = findViewById(R.id.checkBoxsound);
        singleLinkCheck = findViewById(R.id.checkBoxlinkssingle);
        okButton = findViewById(R.id.notsok);




        // OK pushes the current state of the four server-tied boxes whether or not the device is
        // online. Images, sound and single-link are not sent; their own listeners have already
        // written their preferences.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (linksCheck.isChecked()){
                    StreamUtils.setNotificationSetting("on","links",v.getContext());
                } else {
                    StreamUtils.setNotificationSetting("off","links",v.getContext());
                }
                if (wallCheck.isChecked()){
                    StreamUtils.setNotificationSetting("on","wall",v.getContext());
                } else {
                    StreamUtils.setNotificationSetting("off","wall",v.getContext());
                }
                if (pollsCheck.isChecked()){
                    StreamUtils.setNotificationSetting("on","polls",v.getContext());
                } else {
                    StreamUtils.setNotificationSetting("off","polls",v.getContext());
                }
                if (lineupCheck.isChecked()){
                    StreamUtils.setNotificationSetting("on","lineup",v.getContext());
                } else {
                    StreamUtils.setNotificationSetting("off","lineup",v.getContext());
                }
                // Closes the popup without writing any preference. Stored values change only
                // through the checkbox listeners.
                finish();

            }
        });

        // Must be set before the listeners below can fire, since each one calls prefs.edit().
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //CheckBoxLinks
        if(prefs.getBoolean("pushnots", true)){
            // A missing "pushnots" key reads as true, so a first launch shows this box checked.
            // This runs before the listener below is attached, so the initial state sends and
            // stores nothing. Attaching the listener first would send a setting on every open.
            linksCheck.setChecked(true);
        } else {linksCheck.setChecked(false);}

        // This change needs a connection. Online, the new state is sent as "links" and stored
        // under "pushnots". Offline, a message is shown and the box goes back to its stored
        // state: nothing is stored or sent.
        linksCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                // Connectivity is checked again on each toggle, so the state at the moment of the
                // click decides whether the change goes through.
                if (AppUtils.isOnline(checkBox.getContext())) {
                    if (checked) {

                        // The server call comes before the local write, and both happen only on
                        // the online path.
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("on", "links", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnots", true);
                        editor.apply();

                    }
                    if (!checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("off", "links", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnots", false);
                        editor.apply();
                    }
                } else {AppUtils.showMessage("Go online to change notification settings", checkBox.getContext()); checkBox.setChecked(!checked);}

            }

        });

        //CheckBoxImages
        if(prefs.getBoolean("pushnotsimg", true)){
            linksImagesCheck.setChecked(true);
        } else {linksImagesCheck.setChecked(false);}

        // The images setting is local only: no connection check, no server call, and
        // settingChanged is left as it was.
        linksImagesCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                    if (checked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotsimg", true);
                        editor.apply();

                    }
                    if (!checked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotsimg", false);
                        editor.apply();
                    }

            }

        });

        //CheckBoxwall
        if(prefs.getBoolean("pushnotswall", true)){
            // A missing "pushnotswall" key reads as true. As with links, the box is set before its
            // listener exists, so opening the screen sends nothing.
            wallCheck.setChecked(true);
        } else {wallCheck.setChecked(false);}

        wallCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                // Same online gate as links, with server name "wall" and preference key
                // "pushnotswall". Offline, the message is shown and the box is flipped back.
                if (AppUtils.isOnline(checkBox.getContext())) {

                    if (checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("on", "wall", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotswall", true);
                        editor.apply();

                    }
                    if (!checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("off", "wall", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotswall", false);
                        editor.apply();
                    }
                } else {AppUtils.showMessage("Go online to change notification settings", checkBox.getContext()); checkBox.setChecked(!checked);}

            }

        });

        //CheckBox polls
        if(prefs.getBoolean("pushnotspoll", true)){
            pollsCheck.setChecked(true);
        } else {pollsCheck.setChecked(false);}

        // The server name is "polls" but the preference key is "pushnotspoll", in the singular.
        // The load above and both writes below must keep using that same key.
        pollsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                if (AppUtils.isOnline(checkBox.getContext())) {
                    if (checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("on", "polls", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotspoll", true);
                        editor.apply();

                    }
                    if (!checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("off", "polls", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotspoll", false);
                        editor.apply();
                    }
                } else {AppUtils.showMessage("Go online to change notification settings", checkBox.getContext()); checkBox.setChecked(!checked);}

            }

        });

        //CheckBox lineup
        if(prefs.getBoolean("pushnotslineup", true)){
            lineupCheck.setChecked(true);
        } else {lineupCheck.setChecked(false);}

        // Lineup uses server name "lineup" and key "pushnotslineup". It is the fourth box the OK
        // handler also resends.
        lineupCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                // Offline, nothing is sent or stored, and the box is reverted to the opposite of
                // the clicked state.
                if (AppUtils.isOnline(checkBox.getContext())) {

                    if (checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("on", "lineup", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotslineup", true);
                        editor.apply();

                    }
                    if (!checked) {
                        settingChanged = 1;
                        StreamUtils.setNotificationSetting("off", "lineup", checkBox.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pushnotslineup", false);
                        editor.apply();
                    }
                } else {AppUtils.showMessage("Go online to change notification settings", checkBox.getContext()); checkBox.setChecked(!checked);}

            }

        });

        //CheckBoxsound
        if(prefs.getBoolean("pushnotssound", true)){
            soundCheck.setChecked(true);
        } else {soundCheck.setChecked(false);}

        // Only stores "pushnotssound". This works offline and never calls StreamUtils.
        soundCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                if (checked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotssound", true);
                    editor.apply();

                }
                if (!checked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pushnotssound", false);
                    editor.apply();
                }

            }

        });




        //CheckBox linkssingle
        if(prefs.getBoolean("singlelinkbrowser", true)){
            singleLinkCheck.setChecked(true);
        } else {singleLinkCheck.setChecked(false);}

        // Stores "singlelinkbrowser" only, which defaults to true when absent. There is no
        // connection check and no server call.
        singleLinkCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                if (checked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("singlelinkbrowser", true);
                    editor.apply();

                }
                if (!checked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("singlelinkbrowser", false);
                    editor.apply();
                }

            }

        });


    }
}
