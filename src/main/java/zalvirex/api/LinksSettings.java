/*
 * Activity shown as a dialog that edits three link-display settings: whether link images show,
 * whether link text is black, and which of three layouts ("0", "1", "2") the links list uses.
 * Listeners change only the working fields. Save writes them to AppConfig and the default
 * SharedPreferences and returns RESULT_OK. Cancel and Back return RESULT_CANCELED and write
 * nothing. The sources button hands off to LinksSources and forwards its result to whoever started
 * this dialog.
 */
package zalvirex.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Each click on a checkbox or layout button only updates the fields below, so closing without Save
 * leaves AppConfig and preferences unchanged.
 */
public class LinksSettings extends AppCompatActivity {

    Button saveButton;
    Button cancelButton;
    Button sourcesButton;
    Button listButton;
    Button cardButton;
    Button timelineButton;
    TextView titleText;
    CheckBox imagesCheckBox;
    CheckBox titleColorCheckBox;
    SharedPreferences prefs;
    /**
     * These defaults are replaced in onCreate by the current AppConfig values before any view is
     * wired.
     */
    boolean showImages = true;
    boolean blackText = false;
    String displayType = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links_settings);
        try {
            // Sizes the dialog to 80% of the screen width, e.g. 1080 px wide gives (int)(1080 *
            // 0.8) = 864 px; height follows the content.
            int width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch(Exception e) {
            // let the activity to apply default dialog theme
        }
        // setFinishOnTouchOutside needs API 11, so older devices keep the theme's default
        // behaviour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // Prevent dialog close on touch outside
            this.setFinishOnTouchOutside(false);
        }

        // Load current settings
        blackText = AppConfig.blackTextLinks;
        // The fields start from AppConfig, while the checkboxes below start from preferences;
        // setChecked runs before the listeners are attached, so it does not change these fields.
        showImages = AppConfig.showLinkImages;
        displayType = AppConfig.linksDisplayType;

        titleText = findViewById(R.id.linkdisplaytext);
        sourcesButton = findViewById(R.id.getsourcesbtn);
        sourcesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), LinksSources.class);
                // With FLAG_ACTIVITY_FORWARD_RESULT, LinksSources' setResult goes to the activity
                // that started this dialog; finish() right after removes this dialog so the result
                // is delivered there.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });
        // Get preferences object
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Get images checkbox and set status
        imagesCheckBox = findViewById(R.id.checkboximgshow);
        // Retrieve preferences value
        if (prefs.getBoolean("showimagesinlinks", true))
            imagesCheckBox.setChecked(true);
        else
            imagesCheckBox.setChecked(false);
        // Set checkbox event handler
        imagesCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showImages always mirrors the checkbox after the first toggle; the same pattern
                // applies to blackText below.
                if (isChecked)
                    showImages = true;
                if (!isChecked)
                    showImages = false;
            }
        });

        // Get title color checkbox and set event handler
        titleColorCheckBox = findViewById(R.id.checkboxtitlecolor);
        // Retrieve preferences value
        if (prefs.getBoolean("blacktextlinks", false))
            titleColorCheckBox.setChecked(true);
        else
            titleColorCheckBox.setChecked(false);
        // Set checkbox event handler
        titleColorCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    blackText = true;
                if (!isChecked)
                    blackText = false;
            }
        });

        saveButton = findViewById(R.id.linkssettingssok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value goes to AppConfig for the running app and to preferences so it
                // survives a restart.
                AppConfig.showLinkImages = showImages;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showimagesinlinks", showImages); // value to store
                editor.apply();

                //save title color preference
                AppConfig.blackTextLinks = blackText;
                editor.putBoolean("blacktextlinks", blackText); // value to store
                editor.apply();

                AppConfig.linksDisplayType = displayType;
                editor.putString("linkslistdisplaytypeview", displayType); // value to store
                editor.apply();

                // RESULT_OK tells the caller the link settings may have changed.
                setResult(RESULT_OK);
                // Close activity
                finish();
            }
        });

        cancelButton = findViewById(R.id.linkssettingsscancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written on cancel; the caller gets RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                // Close activity
                finish();
            }
        });
        listButton = findViewById(R.id.makelistlist);
        // setStateListAnimator exists from API 21; passing null removes the press elevation so the
        // flat highlight colour is the only selection cue.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Remove elevation
            listButton.setStateListAnimator(null);
        }
        // The highlight comes from AppConfig.linksDisplayType at open. A value outside "0" to "2"
        // highlights no button.
        if (AppConfig.linksDisplayType.equals("0"))
            listButton.setBackgroundColor(ContextCompat.getColor(this, R.color.lightlightbar));
        // Selecting a layout highlights its button and resets the other two to white. cardButton
        // and timelineButton are assigned further down, but this runs only on a click after
        // onCreate has finished, so both are set by then.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayType = "0";
                listButton.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.lightlightbar));
                cardButton.setBackgroundColor(Color.WHITE);
                timelineButton.setBackgroundColor(Color.WHITE);
            }
        });
        cardButton = findViewById(R.id.makelistcard);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Remove elevation
            cardButton.setStateListAnimator(null);
        }
        // Same highlight rule as for the list button, for value "1".
        if (AppConfig.linksDisplayType.equals("1"))
            cardButton.setBackgroundColor(ContextCompat.getColor(this, R.color.lightlightbar));
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayType = "1";
                cardButton.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.lightlightbar));
                listButton.setBackgroundColor(Color.WHITE);
                timelineButton.setBackgroundColor(Color.WHITE);
            }
        });
        timelineButton = findViewById(R.id.makelisttimeline);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Remove elevation
            timelineButton.setStateListAnimator(null);
        }
        // Same highlight rule, for value "2".
        if (AppConfig.linksDisplayType.equals("2"))
            timelineButton.setBackgroundColor(ContextCompat.getColor(this, R.color.lightlightbar));
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayType = "2";
                timelineButton.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.lightlightbar));
                listButton.setBackgroundColor(Color.WHITE);
                cardButton.setBackgroundColor(Color.WHITE);
            }
        });
        // Must run after every view is found, since it sets text on each of them.
        applyLanguage();
    }

    /**
     * Sets the labels for "en" or "gr"; any other language keeps the layout's own text.
     */
    private void applyLanguage() {
        if (AppConfig.language.equals("en")) {
            sourcesButton.setText("Select news sources");
            cancelButton.setText("Cancel");
            saveButton.setText("Save");
            imagesCheckBox.setText("Show images in links");
            titleColorCheckBox.setText("Use black color for text");
            titleText.setText("Appearance");
        }
        if (AppConfig.language.equals("gr")) {
            sourcesButton.setText("Επιλογή πηγών ειδήσεων");
            cancelButton.setText("Άκυρο");
            saveButton.setText("Αποθήκευση");
            imagesCheckBox.setText("Εμφάνιση εικόνων στα links");
            titleColorCheckBox.setText("Προβολή κειμένου με μαύρο χρώμα");
            titleText.setText("Εμφάνιση");
        }
    }

    /**
     * Back returns RESULT_CANCELED like the Cancel button, so the caller can tell it apart from a
     * Save.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
