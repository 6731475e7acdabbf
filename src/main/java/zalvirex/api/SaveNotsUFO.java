/*
 * Shows a popup of six notification checkboxes, each read from the default shared preferences,
 * with true used when a key is missing. The links, wall and polls boxes are tied to server
 * settings. An online toggle sends "on" or "off" through StreamUtils.setNotificationSetting and
 * stores the boolean; an offline toggle is reverted with a message. The images, sound and
 * single-link boxes only write their preference. OK resends the three server-tied states and
 * closes. Its keys match those SaveNots reads from the same default preferences, so a change made
 * here shows up there.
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

public class SaveNotsUFO extends AppCompatActivity {

    /**
     * Shared by every listener below. It is assigned after the OK listener is set but before any
     * checkbox listener is attached.
     */
    SharedPreferences prefs;


    CheckBox linksCheck, linksImagesCheck, wallCheck, pollsCheck,  soundCheck, singleLinkCheck;
    Button okButton;
    /**
     * Set to 1 by any online toggle of links, wall or polls. Nothing here resets it.
     */
    int settingChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_nots_ufo);

        // Any failure while sizing the window is swallowed, and the popup keeps its layout size.
        try{
            //!Get display size to scale popup
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Truncating cast: a 720 px wide screen gives 648 px, and 1000 px gives 900.
            int width = (int) (dm.widthPixels * 0.9);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {}

        // These IDs are looked up in activity_save_nots_ufo, which has no lineup box, so no lineup
        // field is filled here.
        linksCheck = findViewById(R.id.checkBoxlinks);
        linksImagesCheck = findViewById(R.id.checkBoxlinksimages);
        wallCheck = findViewById(R.id.checkBoxwall);
        pollsCheck = findViewById(R.id.checkBoxpolls);

        soundCheck = findViewById(R.id.checkBoxsound);
        singleLinkCheck = findViewById(R.id.checkBoxlinkssingle);
        okButton = findViewById(R.id.notsok);




        // Resends links, wall and polls from their current check state without checking
        // connectivity. The three local-only boxes are left to their own listeners.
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

                // Closing here writes no preferences; only the listeners store values.
                finish();

            }
        });

        // Must exist before any checkbox listener runs, since each one calls prefs.edit().
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //CheckBoxLinks
        if(prefs.getBoolean("pushnots", true)){
            // The box is set from "pushnots", or true when that key is absent, before its listener
            // is attached. Loading the screen therefore sends nothing to the server.
            linksCheck.setChecked(true);
        } else {linksCheck.setChecked(false);}

        // This change needs a connection. Online, it sends "links" and stores "pushnots". Offline,
        // a message is shown and the box goes back to its stored state, with nothing stored or
        // sent.
        linksCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                // Connectivity is checked on every toggle rather than once when the screen opens.
                if (AppUtils.isOnline(checkBox.getContext())) {
                    if (checked) {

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

        // Images is local only: it writes "pushnotsimg" with no connection check and no server
        // call.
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
            wallCheck.setChecked(true);
        } else {wallCheck.setChecked(false);}

        wallCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

                // Online, it sends "wall" and stores "pushnotswall". Offline, it shows the message
                // and flips the box back, storing nothing.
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

        // The server name "polls" pairs with the preference key "pushnotspoll". The load above and
        // both writes below must use the same spelling.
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



        //CheckBoxsound
        if(prefs.getBoolean("pushnotssound", true)){
            soundCheck.setChecked(true);
        } else {soundCheck.setChecked(false);}

        // Writes "pushnotssound" only. It works offline and never reaches StreamUtils.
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

        // Writes "singlelinkbrowser", which defaults to true. There is no server call and no
        // connectivity check.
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
