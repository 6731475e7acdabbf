/*
 * Shows a login window where the user signs in with an email or username and a password, or asks
 * for a password recovery email. The login button starts a LoginTask and the forgot-password link
 * starts a ForgotPasswordTask. Each task posts a form to a URL from AppConfig on a background
 * thread and stores the reply in the shared response field, which its onPostExecute then reads on
 * the UI thread. Each task field stays non-null while its task runs, so repeat taps are ignored
 * until onPostExecute or onCancelled clears it. A successful login stores the user in shared
 * preferences and AppConfig, then finishes with RESULT_OK.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class User_Login extends AppCompatActivity {

    EditText emailField, passwordField;
    Button guestButton, verifiedUserButton;
    ImageButton showPassButton;
    TextView titleView;
    private Context context;
    /**
     * Filled from the input fields on the UI thread just before a task starts; doInBackground then
     * reads them on the worker thread to build the form body.
     */
    private String email, password;
    /**
     * Non-null from the tap that creates the task until onPostExecute or onCancelled sets it back
     * to null; while it is set, the login click handler returns early. forgotTask follows the same
     * rule for the forgot-password link.
     */
    private LoginTask loginTask = null;
    /**
     * Shared by both tasks. onPreExecute resets it to empty, doInBackground sets it from the
     * server reply, and onPostExecute reads it. It stays empty when the request fails before a
     * reply is read.
     */
    String response = "";
    private ForgotPasswordTask forgotTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        // Sets the window to 80% of the screen width, e.g. 864 px on a 1080 px wide display, with
        // the height following the content; if this throws, the layout keeps its own size.
        try {
            getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.80), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
        }
        context = this;
        emailField = findViewById(R.id.rEmail);
        passwordField = findViewById(R.id.rPass);
        guestButton = findViewById(R.id.newguest);
        verifiedUserButton = findViewById(R.id.newverifieduser);
        titleView = findViewById(R.id.logintitle);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.baseline_account_circle_white_24);
        // mutate gives this drawable its own state, so the tint applied next does not carry over
        // to other uses of the same resource.
        drawable.mutate();
        drawable.setColorFilter(AppConfig.colorPrimary, PorterDuff.Mode.SRC_ATOP);
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        findViewById(R.id.logincancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the starting activity that no login took place.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.loginlogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginTask != null) {
                    return;
                }
                emailField.setError(null);
                passwordField.setError(null);
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                // Both fields are checked before deciding, so each empty one gets its own error.
                // When both are empty, focus ends on the password field because it asks for focus
                // last.
                if (email.length() == 0) {
                    emailField.setError("Required field");
                    emailField.requestFocus();
                }
                if (password.length() == 0) {
                    passwordField.setError("Required field");
                    passwordField.requestFocus();
                }
                if ((email.length() > 0) && (password.length() > 0)) {
                    loginTask = new LoginTask(view.getContext());
                    loginTask.execute((Void) null);
                }
            }
        });

        showPassButton = findViewById(R.id.showpass);
        if (showPassButton != null) {
            showPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact hidden-password type counts as hidden; any other input type
                    // is switched to the hidden type and the open-eye icon.
                    if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    } else {
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                    }
                    // Moves the cursor back to the end of the text after the input type changes.
                    passwordField.setSelection(passwordField.getText().length());
                }
            });
        }

        // The verified-user button is shown only when userStatus is "deleted".
        if (AppConfig.userStatus.equals("deleted")) {
            verifiedUserButton.setVisibility(View.VISIBLE);
        } else {
            verifiedUserButton.setVisibility(View.GONE);
        }

        if (verifiedUserButton != null) {
            verifiedUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // REORDER_TO_FRONT brings an existing BecomeVerified instance forward instead
                    // of stacking a new one. FORWARD_RESULT hands the result that BecomeVerified
                    // sets to whoever started this screen, which finishes right after.
                    Intent intent = new Intent(view.getContext(), BecomeVerified.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
            });
        }

        findViewById(R.id.forgotpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (forgotTask != null) {
                    return;
                }
                emailField.setError(null);
                email = emailField.getText().toString();
                // Only the email or username is needed for recovery; the password field is neither
                // read nor cleared.
                if (email.length() > 0) {
                    forgotTask = new ForgotPasswordTask(view.getContext());
                    forgotTask.execute((Void) null);
                } else {
                    emailField.setError("Enter your email or username and click forgot password");
                    emailField.requestFocus();
                }
            }
        });

    }

    /**
     * Only tasks still running are cancelled. cancel(true) also interrupts the worker thread,
     * which can cut a blocking network call short.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                loginTask.cancel(true);
            }
            if (forgotTask != null && forgotTask.getStatus() == AsyncTask.Status.RUNNING) {
                forgotTask.cancel(true);
            }
            loginTask = null;
            forgotTask = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Posts the login form and, on a login_ok reply, makes the returned user the current one.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;

        public LoginTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            response = "";
            progressDialog.setMessage("Authenticating...");
            // The user cannot dismiss the dialog; only onPostExecute or onCancelled closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... params) {
            URL url;
            HttpURLConnection conn = null;
            BufferedInputStream stream;
            try {
                // Uri.Builder URL-encodes each value, and getEncodedQuery returns the joined
                // key=value&... string with no leading question mark.
                String postdata = new Uri.Builder().appendQueryParameter("umail", email).appendQueryParameter("upass", password).appendQueryParameter("key", AppConfig.apiKey).appendQueryParameter("os", "android").appendQueryParameter("deviceid", AppConfig.deviceId).build().getEncodedQuery();
                url = new URL(AppConfig.authenticateUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Allows 14 s to connect and 10 s per read; a timeout lands in the
                // SocketTimeoutException branch.
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "ExampleClient");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The encoded query is plain ASCII, so its byte count equals its length and
                // matches the bytes written below.
                conn.setFixedLengthStreamingMode(postdata.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(postdata.getBytes());
                out.flush();
                out.close();
                // HttpURLConnection throws an IOException here for HTTP error statuses, so those
                // also end in cancel(true).
                stream = new BufferedInputStream(conn.getInputStream());
                response = StreamUtils.readStream(stream);
            } catch (MalformedURLException e) {
                // Each failure calls cancel(true), which makes AsyncTask run onCancelled instead
                // of onPostExecute.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // onPostExecute never looks at this value; the outcome is carried by response and by
            // whether the task was cancelled.
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty reply shows nothing and leaves the window open.
            if (response.length() > 0) {
                // Response fields: status|uid|uname|nickname|token
                String[] fields = response.split("[|]");
                // Any first field other than login_ok is shown to the user as-is. On login_ok,
                // indices 1 to 4 are read, so the reply needs at least five fields; e.g.
                // login_ok|42|u1|{nil}|t9 gives uid 42, name u1, an empty nickname and token t9.
                if (fields[0].equals("login_ok")) {
                    SharedPreferences.Editor editor = getSharedPreferences("app_members", Context.MODE_PRIVATE).edit();
                    // Copies the current AppConfig user under temp_ keys before the lines below
                    // overwrite it.
                    editor.putString("temp_app_uid", AppConfig.userId);
                    editor.putString("temp_app_uname", AppConfig.userName);
                    editor.putString("temp_app_nickname", AppConfig.nickname);
                    editor.putString("temp_app_ustatus", AppConfig.userStatus);
                    editor.putString("temp_app_utoken", AppConfig.userToken);
                    editor.putString("app_ustatus", "verified");
                    editor.putInt("app_uactivated", 1);
                    editor.putBoolean("app_uloggedin", true);
                    editor.putString("app_uid", fields[1]);
                    editor.putString("app_uname", fields[2]);
                    // No password is kept on the device after a successful login.
                    editor.putString("app_upass", "");
                    if (fields[3].equals("{nil}")) {
                        editor.putString("app_nickname", "");
                    } else {
                        editor.putString("app_nickname", fields[3]);
                    }
                    editor.putString("app_utoken", fields[4]);
                    // apply writes to disk in the background, while AppConfig is updated directly
                    // below so the new user takes effect at once.
                    editor.apply();
                    AppConfig.userId = fields[1];
                    AppConfig.userName = fields[2];
                    AppConfig.avatarUrl = "";
                    if (fields[3].equals("{nil}")) {
                        AppConfig.nickname = "";
                    } else {
                        AppConfig.nickname = fields[3];
                    }
                    AppConfig.userToken = fields[4];
                    AppConfig.loggedIn = true;
                    AppConfig.userStatus = "verified";
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppUtils.showAlert(fields[0], context, false);
                }
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true), whether that came from a network
         * failure in doInBackground or from onDestroy. Only the network failure is told to the
         * user; a screen that is gone shows no message.
         */
        protected void onCancelled() {
            loginTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isDestroyed()) AppUtils.showMessage("Network error, please try again. Please check your internet connection and try again", context);
        }
    }

    /**
     * Runs the same request flow as LoginTask without the password, against the forgot-password
     * URL, and shows the server's reply.
     */
    public class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;

        public ForgotPasswordTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            response = "";
            progressDialog.setMessage("Working...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... params) {
            URL url;
            HttpURLConnection conn = null;
            BufferedInputStream stream;
            try {
                String postdata = new Uri.Builder().appendQueryParameter("umail", email).appendQueryParameter("key", AppConfig.apiKey).appendQueryParameter("os", "android").appendQueryParameter("deviceid", AppConfig.deviceId).build().getEncodedQuery();
                url = new URL(AppConfig.forgotPassUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "ExampleClient");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                conn.setFixedLengthStreamingMode(postdata.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(postdata.getBytes());
                out.flush();
                out.close();
                stream = new BufferedInputStream(conn.getInputStream());
                response = StreamUtils.readStream(stream);
            } catch (MalformedURLException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            forgotTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only the exact reply forgot_ok counts as success; any other reply, including an
            // empty one, becomes the alert text.
            if (response.equals("forgot_ok")) {
                AppUtils.showAlert("Done! Please check your inbox or junk/spam folder for your password recovery email", context, false);
                passwordField.requestFocus();
            } else {
                AppUtils.showAlert(response, context, false);
            }
        }

        /**
         * Same as LoginTask's onCancelled: clears forgotTask so the link works again.
         */
        protected void onCancelled() {
            forgotTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isDestroyed()) AppUtils.showMessage("Network error, please try again. Please check your internet connection and try again", context);
        }
    }

}
