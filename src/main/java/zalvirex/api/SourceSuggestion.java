/*
 * Send checks both fields, then hands them to a background task that posts them with the user's
 * and device's identifiers. The task's reply either closes the screen or re-enables Send for
 * another try. The button stays disabled while a request runs, so further taps start no second
 * request.
 */
package zalvirex.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A form to suggest a news source, opened by LinksSources' Suggest button: the source's name and
 * web site are posted to the server, and the screen closes once the server has stored them.
 */
public class SourceSuggestion extends AppCompatActivity {

    EditText nameText;
    EditText urlText;
    Button sendButton;
    Button cancelButton;
    /**
     * Built once with the activity, from whatever AppConfig.baseUrl holds at that moment.
     */
    private String suggestUrl = AppConfig.baseUrl + "mobile_json_user_suggest_source.aspx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_suggestion);
        nameText = findViewById(R.id.suggestname);
        urlText = findViewById(R.id.suggesturl);
        sendButton = findViewById(R.id.suggestsend);
        cancelButton = findViewById(R.id.suggestcancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a field holding only spaces counts as empty and is
                // rejected below.
                String name = nameText.getText().toString().trim();
                String url = urlText.getText().toString().trim();
                if (name.length() == 0 || url.length() == 0) {
                    AppUtils.showMessage(getString(R.string.suggest_missing), v.getContext());
                } else if (!AppUtils.isOnline(v.getContext())) {
                    // Being offline is checked before the button is disabled, so in that case Send
                    // stays usable and nothing is sent.
                    AppUtils.showMessage(getString(R.string.off_en), v.getContext());
                } else {
                    // Stays disabled until onPostExecute, which re-enables it only when the server
                    // did not confirm the save.
                    sendButton.setEnabled(false);
                    // The task keeps the application context and uses it for its messages,
                    // including the thank-you shown as the screen finishes.
                    new SuggestTask(getApplicationContext()).execute(name, url);
                }
            }
        });
    }

    /**
     * Posts name and url as a form body; the server answers "saved_ok" once it has stored them.
     */
    class SuggestTask extends AsyncTask<String, Void, Boolean> {
        private Context context;

        SuggestTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection httpConnection = null;
            try {
                // Builds only the query part: Uri.Builder percent-encodes each value, and
                // getEncodedQuery gives "name=...&url=...&uid=..." ready to send as the form body.
                String query = new Uri.Builder()
                        .appendQueryParameter("name", params[0])
                        .appendQueryParameter("url", params[1])
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("lang", AppConfig.language)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.deviceId)
                        .build().getEncodedQuery();
                httpConnection = (HttpURLConnection) new URL(suggestUrl).openConnection();
                httpConnection.setConnectTimeout(10 * 1000);
                httpConnection.setReadTimeout(10 * 1000);
                // Must be set before getOutputStream, which otherwise throws.
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = new BufferedOutputStream(httpConnection.getOutputStream());
                os.write(query.getBytes("UTF-8"));
                // Closing flushes the buffered body, so the request is complete before
                // getInputStream waits for the reply.
                os.close();
                // readStream drops the trailing line break, so "saved_ok\n" matches; any other
                // text, even with extra spaces, gives false.
                return StreamUtils.readStream(httpConnection.getInputStream()).equals("saved_ok");
            } catch (Exception e) {
                // Any failure counts as not saved, for example a timeout, no connection, or a
                // 4xx/5xx status for which getInputStream throws.
                return false;
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // doInBackground only ever returns true or false, so unboxing here never meets null.
            if (saved) {
                AppUtils.showMessage(context.getString(R.string.suggest_thanks), context);
                // The form closes only after a confirmed save; on failure the typed text stays for
                // a retry.
                finish();
            } else {
                sendButton.setEnabled(true);
                AppUtils.showMessage(context.getString(R.string.suggest_error), context);
            }
        }
    }
}
