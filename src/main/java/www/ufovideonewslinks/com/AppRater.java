/*
 * Counts app launches in a private preferences file and, on the 30th counted launch, shows a
 * dialog asking the user to rate the app. The dialog's buttons write back through the editor
 * passed in by countLaunch. Rate Us! and No, thanks set a flag that makes countLaunch return at
 * once from then on. Later sets the count back to zero, so the prompt returns after 30 more
 * counted launches.
 */
package www.ufovideonewslinks.com;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    /**
     * Each call counts one launch. For example, a stored count of 29 becomes 30 and the prompt
     * shows; 31 and later show nothing unless Later has reset the count.
     */
    public static void countLaunch(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appraterforstore", 0);

        // The flag is only ever set to true, so once it is set the count is never updated again.
        if (preferences.getBoolean("dontshowagain", false))
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        long launchCount = preferences.getLong("launch_count", 0) + 1;

        editor.putLong("launch_count", launchCount);

            // This is an equality test, so the prompt appears only on the call that reaches
            // exactly 30.
            if (launchCount == 30)
            {
                showRatePrompt(context, editor);
            }

        // show does not block, so this apply saves the count of 30 before any button is pressed;
        // the button handlers apply their own later writes.
        editor.apply();
    }

    /**
     * The button handlers share the caller's editor and apply their writes themselves. A null
     * editor is allowed: the buttons then only close the dialog or open the store page.
     */
    public static void showRatePrompt(final Context context, final SharedPreferences.Editor editor)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Rate " + context.getResources().getString(R.string.app_name));
        builder.setMessage("If you enjoy using " + context.getResources().getString(R.string.app_name) + ", please take a moment to rate us. Thank you for your support!");
        builder.setCancelable(true);


        builder.setPositiveButton("Rate Us!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }

                // If no activity handles the market scheme, startActivity throws
                // ActivityNotFoundException and the web page for the same package id is opened
                // instead.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                try {
                   context.startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }

                dialog.cancel();
            }
        });

        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }

                dialog.cancel();
            }
        });

        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    // With the count at 0, countLaunch needs 30 more calls before it shows the
                    // prompt again.
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }

                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

}
