/*
 * Lets the user propose a poll question with up to ten answers, plus an optional name and email,
 * and posts it to a server. Tapping the post button checks that the question and first two answers
 * are filled in and that the device is online. It then runs a background task that form-encodes
 * all fields with app and device identifiers and sends a POST. The server reply is stored in the
 * shared response field and read back on the UI thread. A reply starting with "post_ok" closes the
 * screen with RESULT_OK; a network failure cancels the task, which triggers a fixed error message.
 */
package zalvirex.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FragmentPolls_Suggest extends AppCompatActivity {

    EditText           questionField, answer1Field, answer2Field, answer3Field, answer4Field, answer5Field,
                       answer6Field, answer7Field, answer8Field, answer9Field, answer10Field,
                       suggestByField, suggestEmailField;

    private Button     postButton = null, cancelButton = null;
    // request response
    private String     response;

    /**
     * Kept so anonymous listeners and the task can reach the activity as a Context.
     */
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_poll_suggest);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Disable the default shadow
            getSupportActionBar().setElevation(0);
        }

        // Set to true each time this screen is created.
        AppConfig.pollsEnabled = true;
        this.activityContext = this;

        questionField      = findViewById(R.id.pquestion);
        suggestByField     = findViewById(R.id.psby);
        suggestEmailField  = findViewById(R.id.psemail);
        answer1Field       = findViewById(R.id.pa1);
        answer2Field       = findViewById(R.id.pa2);
        answer3Field       = findViewById(R.id.pa3);
        answer4Field       = findViewById(R.id.pa4);
        answer5Field       = findViewById(R.id.pa5);
        answer6Field       = findViewById(R.id.pa6);
        answer7Field       = findViewById(R.id.pa7);
        answer8Field       = findViewById(R.id.pa8);
        answer9Field       = findViewById(R.id.pa9);
        answer10Field      = findViewById(R.id.pa10);

        postButton   = findViewById(R.id.postpollsuggest);

        // The listener is attached only if the layout provides the button; a missing button leaves
        // the screen without a submit action.
        if (postButton != null) {
            postButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String question    = questionField.getText().toString();
                    String answer1     = answer1Field.getText().toString();
                    String answer2     = answer2Field.getText().toString();
                    String answer3     = answer3Field.getText().toString();
                    String answer4     = answer4Field.getText().toString();
                    String answer5     = answer5Field.getText().toString();
                    String answer6     = answer6Field.getText().toString();
                    String answer7     = answer7Field.getText().toString();
                    String answer8     = answer8Field.getText().toString();
                    String answer9     = answer9Field.getText().toString();
                    String answer10    = answer10Field.getText().toString();
                    String suggestBy   = suggestByField.getText().toString();
                    String suggestEmail= suggestEmailField.getText().toString();

                    // Checks run in order: question, then answer 1, then answer 2. A
                    // whitespace-only value counts as empty, and the first failure shows an error,
                    // takes focus and stops the submission. The other fields are optional and are
                    // sent exactly as typed, untrimmed.
                    if (question.trim().equals("")) {
                        questionField.setError( FragmentPolls_Suggest.this.getString(R.string.error_field_required) );
                        questionField.requestFocus();
                        return;
                    }
                    if (answer1.trim().equals("")) {
                        answer1Field.setError( FragmentPolls_Suggest.this.getString(R.string.error_field_required) );
                        answer1Field.requestFocus();
                        return;
                    }
                    if (answer2.trim().equals("")) {
                        answer2Field.setError( FragmentPolls_Suggest.this.getString(R.string.error_field_required) );
                        answer2Field.requestFocus();
                        return;
                    }

                    if (AppUtils.isOnline(activityContext)) {

                        // The 13 arguments must stay in this order, because submitPoll reads them
                        // by index 0 to 12.
                        new SubmitPollTask(activityContext).execute(question, answer1, answer2, answer3, answer4, answer5, answer6,
                                answer7, answer8, answer9, answer10, suggestBy, suggestEmail);
                    }
                    else {
                        AppUtils.showMessage("Please go online to suggest your own poll", activityContext);
                    }
                }
            });
        } // submit button check

        cancelButton = findViewById(R.id.cancepollsuggest);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the question and the first two answers decide whether to ask for
                    // confirmation. If those three are blank, the screen closes at once even when
                    // later answers or contact fields hold text.
                    String question    = questionField.getText().toString();
                    String answer1     = answer1Field.getText().toString();
                    String answer2     = answer2Field.getText().toString();

                    if (question.trim().equals("") && answer1.trim().equals("") && answer2.trim().equals("")) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        // Not cancelable, so the dialog closes only through Discard or Cancel.
                        builder.setCancelable(false);
                        builder.setMessage("Are you sure you want to discard this poll suggestion?");
                        builder.setPositiveButton("Discard",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        builder.create().show();
                    }
                }
            });
        } // cancel check
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with RESULT_CANCELED without the discard prompt. True is returned
        // for every item, so no menu selection is passed on.
        switch (item.getItemId()) {
            case android.R.id.home:

                setResult(RESULT_CANCELED);
                finish();

                break;
        }

        return true;
    }

    /**
     * Post Poll Suggestion
     **/
    private class SubmitPollTask extends AsyncTask<String, Integer, String> {

        private Context context;

        ProgressDialog progressDialog;

        /**
         * The progress dialog is created here with the given context, on the thread that
         * constructs the task, which is the click handler.
         */
        public SubmitPollTask(Context context){
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... params) {
            return submitPoll(params);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Submitting your poll suggestion...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String json) {
            handleResponse(json);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            onProgressValues(progress);
        }

        /**
         * An empty hook for progress values.
         */
        protected void onProgressValues(Integer... progress) {
        }

        /**
         * Unpacks the 13 values for postPoll and always returns null. The server reply travels
         * through the response field instead of the return value.
         */
        protected String submitPoll(String... params)
        {
            postPoll(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7],
                     params[8], params[9], params[10], params[11], params[12]);
            return null;
        }

        /**
         * Ignores its argument, which is always null, and parses the response field that postPoll
         * filled.
         */
        protected void handleResponse(String json) {

            // Check if the Activity is still there
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed()) {
                    return;
                }
            } else {
                if (isFinishing()) {
                    return;
                }
            }

            // Dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // "[|]" is a regex character class matching a literal pipe. For example,
            // "post_ok|Thanks" splits into "post_ok" and "Thanks", and the second part becomes the
            // toast text.
            String[] postResponse = response.split("[|]");

            if (postResponse[0].equals("post_ok")) {

                // The application context is used because the activity finishes right after.
                AppUtils.showMessage(postResponse[1], FragmentPolls_Suggest.this.getApplicationContext());

                setResult(RESULT_OK);
                finish();

            } else {
                // Any reply not starting with "post_ok" is shown to the user in full, pipes
                // included.
                AppUtils.showMessage(response, FragmentPolls_Suggest.this.getApplicationContext());
            }
        }

        /**
         * Called instead of onPostExecute after postPoll's catch blocks call cancel(true). The
         * "post_error" value they store is not shown; this fixed message is.
         */
        @Override
        protected void onCancelled() {

            // Dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            AppUtils.showMessage("Network error, please try again.", FragmentPolls_Suggest.this.getApplicationContext());
        }

        /**
         * Builds a URL-encoded form body through Uri.Builder. It adds the API key, "android", the
         * device id and the team code to the user's fields, then sends it and stores the reply.
         */
        public void postPoll(String question, String answer1, String answer2, String answer3,
                             String answer4, String answer5, String answer6,
                             String answer7, String answer8, String answer9,
                             String answer10, String suggestBy, String suggestEmail) {

            HttpURLConnection connection = null;

            try {

                String data = new Uri.Builder()
                        .appendQueryParameter("question", question)
                        .appendQueryParameter("a1", answer1)
                        .appendQueryParameter("a2", answer2)
                        .appendQueryParameter("a3", answer3)
                        .appendQueryParameter("a4", answer4)
                        .appendQueryParameter("a5", answer5)
                        .appendQueryParameter("a6", answer6)
                        .appendQueryParameter("a7", answer7)
                        .appendQueryParameter("a8", answer8)
                        .appendQueryParameter("a9", answer9)
                        .appendQueryParameter("a10", answer10)
                        .appendQueryParameter("suggestby", suggestBy)
                        .appendQueryParameter("suggestemail", suggestEmail)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceID", AppConfig.deviceId)
                        .appendQueryParameter("team", AppConfig.teamCode)
                        .build().getEncodedQuery();

                URL url = new URL(AppConfig.pollsSuggestUrl);
                connection = (HttpURLConnection) url.openConnection();

                // Allows 14 seconds to connect and 10 seconds between reads; either timeout
                // surfaces as a SocketTimeoutException.
                connection.setConnectTimeout(14000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The declared length must equal the bytes written below. Both use the same
                // getBytes call, and the encoded query is ASCII, so the byte count equals the
                // character count.
                connection.setFixedLengthStreamingMode(data.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //send the POST out
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();

                // Reading the input stream waits for the server reply, which is read fully into
                // the shared field.
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                FragmentPolls_Suggest.this.response = StreamUtils.readStream(in);


            } catch (MalformedURLException e) {

                // MalformedURLException and SocketTimeoutException are subclasses of IOException
                // and are caught first. All three handlers do the same thing: mark the error and
                // cancel, so onCancelled runs.
                FragmentPolls_Suggest.this.response = "post_error";
                cancel(true);

            } catch (SocketTimeoutException e) {

                FragmentPolls_Suggest.this.response = "post_error";
                cancel(true);

            } catch (IOException e) {

                FragmentPolls_Suggest.this.response = "post_error";
                cancel(true);

            } finally {

                // Runs on both success and failure, releasing the connection once the reply has
                // been read or the error handled.
                if (connection != null) {
                    connection.disconnect();
                }

            }


        }

    } // Poll Post Class
}
