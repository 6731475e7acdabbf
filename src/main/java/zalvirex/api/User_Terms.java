/*
 * Fetches the terms text for the current language and shows it as HTML in a TextView. onCreate
 * starts a TermsLoader, which shows a wait dialog the user cannot dismiss. The loader fetches the
 * text on a background thread and hands it to onPostExecute, which closes the dialog and sets the
 * text. The OK button and the home item both close the screen.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class User_Terms extends AppCompatActivity {

    TextView termsView;
    /**
     * Kept in a field so onDestroy can reach its dialog; it stays null if creating the task
     * throws.
     */
    TermsLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_terms);
        termsView = findViewById(R.id.usertermsandconditions);

        try {
            loader = new TermsLoader(this);
            loader.execute();
        } catch (Exception ex) {
        }

        findViewById(R.id.termsokbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The home (up) item closes this screen instead of going through the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The wait dialog belongs to this window, so it closes with it when the screen goes (a
     * rotation) before the terms arrive.
     */
    @Override
    protected void onDestroy() {
        if (loader != null && loader.progressDialog.isShowing()) {
            loader.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class TermsLoader extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        public TermsLoader(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected String doInBackground(String... params) {
            // Only lang goes in the query, e.g. ?lang=en when AppConfig.language is en; teamCode
            // is passed as fetchText's second argument.
            return StreamUtils.fetchText(AppConfig.wallTermsUrl + "?lang=" + AppConfig.language, AppConfig.teamCode);
        }

        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Android 7.0 (API 24) and later take the mode flag; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                termsView.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY));
            } else {
                termsView.setText(Html.fromHtml(result));
            }

        }
    }

}
