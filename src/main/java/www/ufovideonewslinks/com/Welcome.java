/*
 * Builds the welcome screen. It fills the title views with the two-part app name and the installed
 * versionName, and it sets the notes and device identifier text. Two fixed character ranges of the
 * welcometerms string become bold white links to the terms and privacy pages. Next stores a
 * whats_new_800 flag and a time-stamped acceptance marker in the default preferences and copies
 * the marker into AppConfig.termsAccepted. Every page address is built from AppConfig.language and
 * AppConfig.teamCode, so those must hold their values before any link or read button is tapped.
 */
package www.ufovideonewslinks.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.PageLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * First-run screen with version notes, device identifier consent and the terms checkbox. It
 * returns RESULT_OK when Next is pressed with the checkbox ticked and RESULT_CANCELED on Exit or
 * back, so the caller decides what acceptance means.
 */
public class Welcome extends AppCompatActivity
{

    /**
     * Bound once in onCreate; the click listeners read these fields, so each must be assigned
     * before its listener can fire.
     */
    TextView
            welcomeTitle,
            appNameTitle,
            appNameSubtitle,
            whatsNewTitle,
            whatsNewText,
            cookieConsentText,
            deviceIdTitle,
            termsText;

    Button
            readTermsButton,
            readPolicyButton,
            nextButton;

    SharedPreferences
            preferences;

    CheckBox
            termsCheckBox;

    /**
     * Holds this activity for the anonymous listeners, where this refers to the listener object
     * instead.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        context = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        welcomeTitle = findViewById(R.id.welcometitle);

        appNameTitle = findViewById(R.id.welcometitle1);
        appNameSubtitle = findViewById(R.id.welcometitle2);

        whatsNewTitle = findViewById(R.id.welcomenew);
        whatsNewText = findViewById(R.id.welcomenewtext);
        cookieConsentText = findViewById(R.id.deviceidentifierstext);
        deviceIdTitle = findViewById(R.id.dtitle);
        termsText = findViewById(R.id.terms);

        welcomeTitle.setText("Welcome to ");

        // The name is split across two views, from app_name_1 and app_name_2. A space is appended
        // to the first so the two read as one name.
        appNameTitle.setText(getResources().getString(R.string.app_name_1) + " ");
        appNameSubtitle.setText(getResources().getString(R.string.app_name_2));

        // Stays empty if the package lookup fails, which leaves the title as "What's new in
        // version " with no number after it.
        String versionName = "";

        try
        {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        whatsNewTitle.setText("What's new in version " + versionName);

        whatsNewText.setText(getResources().getString(R.string.whatsnewnewnewnew800));

        deviceIdTitle.setText("Device Identifiers");

        cookieConsentText.setText(getResources().getString(R.string.cookieconsent));

        // The spans use fixed character indexes into welcometerms, end exclusive: 41 to 54 (13
        // characters) for terms and 58 to 72 (14 characters) for privacy. Changing that string's
        // wording means moving these numbers. If an index lies past the end of the text, setSpan
        // throws, the catch below discards the error, and termsText keeps its layout text without
        // links.
        try
        {
            //Clickable Terms of Use and Privacy Policy links
            SpannableString termsTextString = new SpannableString(getResources().getString(R.string.welcometerms));

            termsTextString.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // Only the span links check for a connection first; the Read Terms and Read
                    // Policy buttons further down open their pages without this check.
                    if (AppUtils.isOnline(context))
                    {
                        new PageLauncher(context, "http://www.studio.example/policies/appsterms.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode + "links");
                    }
                    else
                    {
                        AppUtils.showMessage("Please go online to access Terms of Use", context);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    // Keeps the default link paint, then removes the underline and sets the colour
                    // to white, so the link shows only as bold white text.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                }

            }, 41, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsTextString.setSpan(new StyleSpan(Typeface.BOLD), 41, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            termsTextString.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    if (AppUtils.isOnline(context))
                    {
                        new PageLauncher(context, "http://www.studio.example/" + "policies/appsprivacy.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode + "links");
                    }
                    else
                    {
                        Toast.makeText(context, "Please go online to access Privacy Policy", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                }

            }, 58, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsTextString.setSpan(new StyleSpan(Typeface.BOLD), 58, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A transparent highlight stops a tap on a link from drawing a coloured background.
            termsText.setHighlightColor(Color.TRANSPARENT);
            termsText.setText(termsTextString);
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e) {}

        termsCheckBox = findViewById(R.id.termsagree);

        Button buttonExit = findViewById(R.id.buttonExit);

        // Each button is looked up and null-checked, so a layout without that button simply skips
        // wiring its listener.
        if (buttonExit != null)
        {
            buttonExit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setResult(RESULT_CANCELED);

                    finish();
                }
            });
        }

        nextButton = findViewById(R.id.buttonNext);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Nothing is accepted until the terms checkbox is ticked.
                        if (!termsCheckBox.isChecked())
                        {
                            AppUtils.showMessage("Please tick I agree to accept the Terms of Use and Privacy Policy", context);
                            return;
                        }

                        // Written to the default preferences file, the same file that holds the
                        // acceptance marker.
                        preferences.edit().putBoolean("whats_new_800", false).apply();

                        SimpleDateFormat acceptedDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                        // Current local time, giving a value of the form yyyy_MM_dd_HH_mm_ss.
                        String currentDate = acceptedDateFormat.format(new Date());

                        // The stored acceptance marker is "accepted_" plus that time. The same
                        // text is also put in AppConfig.termsAccepted.
                        preferences.edit().putString("welcometermsaccepted", "accepted_" + currentDate).apply();

                        // apply writes to disk asynchronously; this static copy holds the marker
                        // for the rest of the process right away.
                        AppConfig.termsAccepted = "accepted_" + currentDate;

                        // setResult must come before finish for the caller to receive RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                    catch (Exception e) {}
                }
            });
        }

        readTermsButton = findViewById(R.id.readterms);

        if (readTermsButton != null)
        {
            readTermsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the same terms page as the first link span.
                    new PageLauncher(context, "http://www.studio.example/policies/appsterms.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode + "links");
                }
            });
        }

        readPolicyButton = findViewById(R.id.readpolicy);

        if (readPolicyButton != null)
        {
            readPolicyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the same privacy page as the second link span.
                    new PageLauncher(context, "http://www.studio.example/policies/appsprivacy.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode + "links");
                }
            });
        }

    }

    @Override
    public void onBackPressed()
    {
        // Replaces the default back handling without calling super, so back ends the activity
        // exactly as Exit does.
        setResult(RESULT_CANCELED);

        finish();
    }
}
