/*
 * Drives a two-step form from the account state saved in app_members. The saved status picks which
 * form shows, and each button sends its fields through send, which allows only one AccountTask at
 * a time. AccountTask posts the fields, with the current account and device, to the given url on a
 * worker thread, and its reply returns on the main thread to handleReply. handleReply writes the
 * new account to app_members and to the matching AppConfig fields together, so the saved account
 * and the in-memory account agree.
 */
package zalvirex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Dialog-sized activity that makes the device's wall account a verified one, in two steps. The
 * e-mail and password go to registerUrl: the server links them to the account and mails an
 * activation code, and app_ustatus becomes "pending_linked". The code then goes to activateUrl:
 * the account is "verified" and logged in, in the keys that a login writes. The temp_ keys, as
 * a login writes them, keep the guest from before the first step. It finishes with RESULT_OK
 * once verified and RESULT_CANCELED on cancel; its callers start it with
 * FLAG_ACTIVITY_FORWARD_RESULT, so the result reaches their own caller.
 */
public class BecomeVerified extends AppCompatActivity {

    EditText emailField, passwordField, codeField;
    View registerForm, activateForm;
    /**
     * Non-null while a request runs. send refuses a second request, and onPostExecute clears the
     * field.
     */
    private AccountTask accountTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_verified);
        // The window is 90% of the screen wide, e.g. 972 px on a 1080 px screen, and as tall as
        // its content.
        getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        emailField = findViewById(R.id.verifyemail);
        passwordField = findViewById(R.id.verifypass);
        codeField = findViewById(R.id.verifycode);
        registerForm = findViewById(R.id.verifyregister);
        activateForm = findViewById(R.id.verifyactivate);
        SharedPreferences prefs = getSharedPreferences("app_members", Context.MODE_PRIVATE);
        // The e-mail saved by the first step is filled in again.
        emailField.setText(prefs.getString("app_umail", ""));
        // A saved "pending_linked" status opens straight on the code form, so the user can come
        // back later to enter the code.
        showActivation(prefs.getString("app_ustatus", "guest").equals("pending_linked"));

        findViewById(R.id.verifysend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (required(emailField) && required(passwordField)) {
                    send(AppConfig.registerUrl, "umail", emailField.getText().toString(), "upass", passwordField.getText().toString(),
                            "nickname", AppConfig.nickname);
                }
            }
        });
        findViewById(R.id.verifydo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (required(codeField)) {
                    send(AppConfig.activateUrl, "code", codeField.getText().toString());
                }
            }
        });
        findViewById(R.id.verifycancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the first step has already saved stays as it is.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    void showActivation(boolean pending) {
        registerForm.setVisibility(pending ? View.GONE : View.VISIBLE);
        activateForm.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    boolean required(EditText field) {
        // The error is set or cleared on each check, so the message disappears once the field is
        // filled.
        field.setError(field.length() == 0 ? getString(R.string.error_field_required) : null);
        return field.length() > 0;
    }

    /** Posts the fields, with the account and the device, to url; one request at a time. */
    void send(String url, String... fields) {
        // A second tap while a request runs is ignored.
        if (accountTask != null) {
            return;
        }
        accountTask = new AccountTask(this);
        // The url goes first, then the pairs, so send(url, "code", "x") gives {url, "code", "x"}.
        String[] params = new String[fields.length + 1];
        params[0] = url;
        System.arraycopy(fields, 0, params, 1, fields.length);
        accountTask.execute(params);
    }

    /**
     * register_ok|uid|uname: the account (created by the server if the device had none) awaits
     * its code. activate_ok|uid|uname|nickname|token: verified and logged in. Any other reply is
     * the server's message.
     */
    void handleReply(String reply) {
        // The reply is split on literal pipes. For example, "register_ok|12|u" gives the fields
        // "register_ok", "12" and "u".
        String[] fields = reply.split("[|]");
        SharedPreferences.Editor editor = getSharedPreferences("app_members", Context.MODE_PRIVATE).edit();
        if (fields[0].equals("register_ok")) {
            // The current account is kept under the temp_ keys before it is replaced below. This
            // chain has no apply of its own; the same editor is applied on the next line, so both
            // sets of writes land together.
            editor.putString("temp_app_uid", AppConfig.userId).putString("temp_app_uname", AppConfig.userName)
                    .putString("temp_app_nickname", AppConfig.nickname).putString("temp_app_ustatus", AppConfig.userStatus)
                    .putString("temp_app_utoken", AppConfig.userToken);
            editor.putString("app_uid", fields[1]).putString("app_uname", fields[2]).putString("app_ustatus", "pending_linked")
                    .putString("app_umail", emailField.getText().toString()).apply();
            AppConfig.userId = fields[1];
            AppConfig.userName = fields[2];
            // Only the id, name and status change here; the nickname and token in AppConfig stay
            // until activation.
            AppConfig.userStatus = "pending_linked";
            showActivation(true);
        } else if (fields[0].equals("activate_ok")) {
            // The server sends {nil} for an account with no nickname, and it is saved as empty.
            String nickname = fields[3].equals("{nil}") ? "" : fields[3];
            editor.putString("app_ustatus", "verified").putInt("app_uactivated", 1).putBoolean("app_uloggedin", true)
                    .putString("app_uid", fields[1]).putString("app_uname", fields[2]).putString("app_nickname", nickname)
                    .putString("app_utoken", fields[4]).apply();
            AppConfig.userId = fields[1];
            AppConfig.userName = fields[2];
            AppConfig.nickname = nickname;
            AppConfig.userToken = fields[4];
            AppConfig.loggedIn = true;
            AppConfig.userStatus = "verified";
            setResult(RESULT_OK);
            finish();
        } else {
            // For any other reply, only the text before its first pipe is shown.
            AppUtils.showAlert(fields[0], this, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (accountTask != null) {
            // cancel(true) interrupts a running request and keeps onPostExecute from running after
            // the activity is gone; onCancelled then dismisses the dialog.
            accountTask.cancel(true);
        }
        accountTask = null;
    }

    /** params: the url, then names and values. The result is the reply, or null on a network failure. */
    private class AccountTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        AccountTask(Context context) {
            // The dialog is built here with the activity as its context and shown in onPreExecute,
            // which runs on the main thread.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Working...");
            // Not cancelable, so the dialog cannot be dismissed while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Uri.Builder builder = new Uri.Builder();
            // The pairs start at index 1. For the register step, params has 7 entries and i takes
            // 1, 3 and 5; a trailing name without a value would be dropped.
            for (int i = 1; i + 1 < params.length; i += 2) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
            // The account and device fields are read when the request runs. getEncodedQuery is
            // percent-encoded ASCII, so the default charset gives the same bytes.
            byte[] postdata = builder.appendQueryParameter("uid", AppConfig.userId).appendQueryParameter("uname", AppConfig.userName)
                    .appendQueryParameter("key", AppConfig.apiKey).appendQueryParameter("os", "android")
                    .appendQueryParameter("deviceid", AppConfig.deviceId).build().getEncodedQuery().getBytes();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Up to 14 s to connect and 10 s between reads. A timeout is an IOException, so
                // the result is null.
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "ExampleClient");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The body length is known in advance, so the body streams without buffering, and
                // the bytes written must match that length exactly.
                conn.setFixedLengthStreamingMode(postdata.length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(postdata);
                out.close();
                // An HTTP error status makes getInputStream throw IOException, which also ends in
                // null.
                return StreamUtils.readStream(new BufferedInputStream(conn.getInputStream()));
            } catch (IOException e) {
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            // Cleared first, so the user can send again after any reply.
            accountTask = null;
            progressDialog.dismiss();
            // null means a network failure, and the form stays as it was for a retry.
            if (reply == null) {
                AppUtils.showMessage("Network error, please try again. Please check your internet connection and try again", BecomeVerified.this);
            } else {
                handleReply(reply);
            }
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }
    }
}
