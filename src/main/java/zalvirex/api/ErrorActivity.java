/*
 * Error-report screen driven by intent extras: "appname" titles it, "error" is the report body,
 * and "appurl" and "teamselector" address the upload. Sending appends the typed email to the error
 * text and runs a background POST under a progress dialog, and the reply body lands in the result
 * field. Only the exact reply "error ok" thanks the user and closes the screen; any other reply,
 * or a network failure, leaves it open with a retry message.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ErrorActivity extends Activity {

    /**
     * Written on the background thread and read in onPostExecute; it holds the reply body, or
     * "err" after a caught exception.
     */
    private String result;
    EditText emailField;
    /**
     * Replaced on every send tap; onDestroy checks the latest one to close its dialog.
     */
    SendErrorTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.erroractivity);
        TextView titleText = findViewById(R.id.textViewtitle);
        emailField = findViewById(R.id.erroremail);
        titleText.setText(getIntent().getStringExtra("appname"));
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * The wait dialog belongs to this window, so it closes with it when the screen goes (a
     * rotation) while the report is being sent.
     */
    @Override
    protected void onDestroy() {
        if (sendTask != null && sendTask.progressDialog.isShowing()) {
            sendTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void senderror(View view) {
        String email = "";
        // Without the field, the report is sent with an empty email part.
        if (emailField != null) email = emailField.getText().toString();
        sendTask = new SendErrorTask(this);
        sendTask.execute(
                getIntent().getStringExtra("error") +
                        "<br><br>************ EMAIL "+
                        "************<br><br>"+email
        );
    }

    private class SendErrorTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progressDialog;

        public SendErrorTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Submitting error report...");
            // Back dismisses only the dialog; nothing here cancels the task, so the request
            // continues and onPostExecute still runs.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground (String... params ) {
            String error = params[0];

            HttpURLConnection conn = null;
            try {
                // Uri.Builder percent-encodes both values, and getEncodedQuery returns
                // "device=1&error=..." with no leading question mark, ready to use as a form body.
                String urlParameters  = new Uri.Builder()
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("error", error)
                        .build()
                        .getEncodedQuery();

                // The extra is used as a plain prefix. When it is absent, the string starts with
                // "null", which has no protocol, so the URL constructor throws
                // MalformedURLException and the result becomes "err".
                URL url = new URL(getIntent().getStringExtra("appurl")+"mobile_catch_error.aspx");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", getIntent().getStringExtra("teamselector"));
                // The declared length must equal the bytes written below; both come from the same
                // getBytes() call on an ASCII-only encoded query, so they match.
                conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //send the POST out
                OutputStream out = new BufferedOutputStream(
                        conn.getOutputStream());
                out.write(urlParameters.getBytes());
                out.flush();
                out.close();
                BufferedInputStream in = new BufferedInputStream(
                        conn.getInputStream());
                result = StreamUtils.readStream(in);
            }

            catch (MalformedURLException e) {
                // Any failure leaves "err", which onPostExecute reports as not sent.
                result = "err";
            } catch (SocketTimeoutException e) {
                result = "err";
            } catch (IOException e) {
                result = "err";
            }
            finally {
                if (conn != null) conn.disconnect();
            }
            // The return value is unused; onPostExecute reads the result field instead.
            return null;

        }

        @Override
        protected void onPostExecute(String success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.equals("error ok")) {
                Toast.makeText(getApplicationContext(),
                        "Thank you for reporting the error to Example Studio", Toast.LENGTH_LONG).show();
                // Finishing only on success keeps the screen, and the typed email, available for
                // another try.
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(),
                        "Error has not been send. Please check your internet connection and try again", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

    }
}
