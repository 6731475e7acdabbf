/*
 * Shows the terms or the privacy text, chosen by the actiontype extra of the starting intent, in a
 * window 92% as wide as the screen. onCreate reads that extra into actionType and starts a
 * PolicyLoader. The loader shows a wait dialog, fetches the page on a background thread and, in
 * onPostExecute, closes the dialog and renders the HTML into the TextView. The OK button and the
 * home item both close the window.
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
import android.view.ViewGroup;
import android.widget.TextView;

public class User_TermsPolicy extends AppCompatActivity {

    TextView termsView;
    /**
     * Stays empty when the intent carries no extras, in which case PolicyLoader fetches nothing.
     */
    String actionType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_termspolicy);
        try {
            // E.g. a 1080 px wide display gives 993.6, which the int cast cuts down to 993 px; the
            // height follows the content.
            double width = getResources().getDisplayMetrics().widthPixels * 0.92;
            getWindow().setLayout(((int) width), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
        }
        termsView = findViewById(R.id.usertermsandconditions);

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                actionType = extras.getString("actiontype");
            }
            // The loader is not kept in a field, so nothing outside it refers to the task or its
            // dialog.
            new PolicyLoader(this).execute();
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
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private class PolicyLoader extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        public PolicyLoader(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected String doInBackground(String... params) {
            String text = "";
            // Only the values terms and privacy fetch a page; any other value returns the empty
            // string, which shows as blank text.
            if (actionType.equals("terms")) {
                // teamCode is sent both as the tc query parameter and as the second argument to
                // fetchText.
                text = StreamUtils.fetchText("http://www.vendor-site.example/appsterms.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);
            }
            if (actionType.equals("privacy")) {
                text = StreamUtils.fetchText("http://www.vendor-site.example/appsprivacy.aspx?lang=" + AppConfig.language + "&tc=" + AppConfig.teamCode, AppConfig.teamCode);
            }
            return text;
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
