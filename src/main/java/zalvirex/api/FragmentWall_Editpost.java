/*
 * Runs a load-then-save edit. onCreate reads the pid extra and, unless it stays "0", starts
 * LoadTask, which fills textBox and records originalText. save() checks the text and starts
 * SaveTask, whose reply decides whether the activity finishes. showProgress swaps the form for the
 * status view while either task runs. confirmDiscard compares textBox with originalText to decide
 * whether to ask before leaving. saveTask also blocks a second save: it is set before execute and
 * cleared only in SaveTask.onPostExecute.
 */
package zalvirex.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Edits the text of one's own wall post or reply ("pid") while its edit window lasts: the text
 * loads from wallPostEditUrl and is saved to wallPostEditUpdateUrl. A "post_ok" answer closes the
 * screen with RESULT_OK, so that the wall reloads; leaving gives RESULT_CANCELED. Shown as a
 * dialog, like the new post screen.
 */
public class FragmentWall_Editpost extends AppCompatActivity {

    String postId = "0";
    String originalText = "";
    EditText textBox;
    Button saveButton;
    View postForm;
    View postStatus;
    TextView postStatusMessage;
    private SaveTask saveTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wall_editpost);
        // The window is 96% of the screen width, truncated by the int cast, with height wrapping
        // the content; on a 1080 px screen, 1080 * 0.96 = 1036.8 gives 1036.
        getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.96), WindowManager.LayoutParams.WRAP_CONTENT);
        // An outside touch would otherwise finish the activity without passing through
        // confirmDiscard, losing edited text silently.
        setFinishOnTouchOutside(false);

        textBox = findViewById(R.id.walltextbox);
        saveButton = findViewById(R.id.wallpostdo);
        postForm = findViewById(R.id.post_form);
        postStatus = findViewById(R.id.post_status);
        postStatusMessage = findViewById(R.id.post_status_message);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.newpostclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });

        // Without a pid extra, postId stays "0" and nothing is loaded. The box then starts empty
        // and originalText stays "", so closing leaves at once.
        if (getIntent().hasExtra("pid")) postId = getIntent().getStringExtra("pid");
        if (!postId.equals("0")) new LoadTask().execute();
    }

    /**
     * The status view and the form are always in opposite visibility. The message is set even when
     * hiding, so callers pass "".
     */
    void showProgress(boolean show, String message) {
        postStatusMessage.setText(message);
        postStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        postForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The empty check uses the trimmed text, but SaveTask gets the untrimmed text: "  hi " is sent
     * as it is, while "   " is refused with the required-field error.
     */
    void save() {
        // A SaveTask is still in flight, so a second tap sends no second request.
        if (saveTask != null) return;
        textBox.setError(null);
        if (TextUtils.isEmpty(textBox.getText().toString().trim())) {
            textBox.setError(getString(R.string.error_field_required));
            textBox.requestFocus();
            return;
        }
        showProgress(true, "Saving your post...");
        saveTask = new SaveTask(textBox.getText().toString());
        saveTask.execute();
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * Leaves at once when the text is unchanged; otherwise asks first. Both end with
     * RESULT_CANCELED.
     */
    void confirmDiscard() {
        // This is an exact string compare, so adding even one space counts as a change and brings
        // up the dialog.
        if (textBox.getText().toString().equals(originalText)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // With setCancelable(false), only the two buttons close the dialog. The null listener on
        // Cancel just dismisses it and keeps the text for editing.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Are you sure you want to discard your changes?")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Loads the post's current text: {"editpost":[{"id","t","status"}]}. A status other than
     * "edit_ok" (not one's own post, or its edit window has ended) is shown and the screen closes.
     */
    private class LoadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            showProgress(true, "Loading your post...");
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // The parameters are appended starting with "&", so wallPostEditUrl must already
                // carry a query string. pid and uid are URL-encoded; deviceId is appended as it
                // is.
                String url = AppConfig.wallPostEditUrl + "&pid=" + URLEncoder.encode(postId, "UTF-8")
                        + "&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8") + "&deviceid=" + AppConfig.deviceId;
                // Every failure ends as null: a null from fetchJson, a missing "editpost" array or
                // an empty array all throw into the catch.
                return new JsonFetcher().fetchJson(url, AppConfig.teamCode).getJSONArray("editpost").getJSONObject(0);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject post) {
            // A null post maps to the network message, which also fails the "edit_ok" test, so a
            // failed load always closes the screen.
            String status = post == null ? "Network error, please try again." : post.optString("status");
            if (!status.equals("edit_ok")) {
                AppUtils.showMessage(status, getApplicationContext());
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // originalText is set before the box, so confirmDiscard sees no change straight after
            // loading.
            originalText = post.optString("t");
            textBox.setText(originalText);
            // Puts the cursor after the last character, ready to keep typing.
            textBox.setSelection(originalText.length());
            showProgress(false, "");
        }
    }

    /**
     * Posts the new text as a form, with the fields the new post screen sends, and reads the
     * plain-text answer: "post_ok", "bad_words[|words]" or a message.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {

        private final String text;

        SaveTask(String text) {
            this.text = text;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Uri.Builder percent-encodes each value, and getEncodedQuery gives the
            // "pid=..&rtext=..&.." form body without a leading "?".
            String query = new Uri.Builder()
                    .appendQueryParameter("pid", postId)
                    .appendQueryParameter("rtext", text)
                    .appendQueryParameter("nickname", AppConfig.nickname)
                    .appendQueryParameter("uid", AppConfig.userId)
                    .appendQueryParameter("uname", AppConfig.userName)
                    .appendQueryParameter("utoken", AppConfig.userToken)
                    .appendQueryParameter("key", AppConfig.apiKey)
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.deviceId)
                    .build().getEncodedQuery();
            HttpURLConnection connection = null;
            try {
                connection = StreamUtils.open(AppConfig.wallPostEditUpdateUrl, AppConfig.teamCode);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The query is already percent-encoded ASCII, so its UTF-8 bytes match its
                // characters one to one.
                out.write(query.getBytes("UTF-8"));
                out.close();
                // An HTTP error status makes getInputStream throw. That failure, like any other,
                // returns null and shows the network message.
                return StreamUtils.readStream(connection.getInputStream());
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every path, after the reply has been read or the request has failed.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // Cleared before the reply is checked, so after any answer other than "post_ok" the
            // user can fix the text and save again.
            saveTask = null;
            showProgress(false, "");
            if (reply == null) {
                AppUtils.showMessage("Network error, please try again.", getApplicationContext());
            } else if (reply.equals("post_ok")) {
                setResult(RESULT_OK);
                finish();
            } else if (reply.contains("bad_words")) {
                // "[|]" splits on a literal pipe. "bad_words|foo,bar" gives
                // ["bad_words","foo,bar"] and lists "foo,bar"; a plain "bad_words" gives one part
                // and shows only the string resource. contains() matches the marker anywhere in
                // the reply.
                String[] parts = reply.split("[|]");
                AppUtils.showAlert(getString(R.string.bad_wallwords_en) + (parts.length > 1 ? " Prohibited words found: " + parts[1] : ""), FragmentWall_Editpost.this, false);
            } else {
                AppUtils.showMessage(reply, FragmentWall_Editpost.this);
            }
        }
    }
}
