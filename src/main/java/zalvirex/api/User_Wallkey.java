/*
 * Shows a text fetched from the server as HTML and lets the user copy the key inside it. onCreate
 * wires the buttons and starts LoadWallKeyTask. The task hides the copy button and blocks the
 * screen with a progress dialog while StreamUtils.fetchText runs off the main thread. When the
 * text arrives, showWallKey renders it, shows the copy button again and keeps the raw HTML in
 * wallKey, the shared state the copy handler reads.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User_Wallkey extends AppCompatActivity {

    TextView termsText;
    ImageButton copyButton;
    /**
     * Raw HTML of the last loaded text. It stays empty until the task finishes, so a copy before
     * then finds no match.
     */
    String wallKey="";
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_wallkey);
        termsText=findViewById(R.id.usertermsandconditions);
        context=this;
        findViewById(R.id.termsokbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        copyButton=findViewById(R.id.wallkeycopy);
        if(copyButton!=null) copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is the bold part of the loaded HTML text
                Pattern pattern = Pattern.compile("<b>(.+?)</b>");
                // The pattern is non-greedy, so only the first bold block counts and it must hold
                // at least one character: from "Key: <b>AB12</b> (<b>x</b>)" the copied text is
                // "Your Wall-Key is: AB12".
                Matcher matcher = pattern.matcher(wallKey);
                // With no bold block nothing is copied and no message is shown.
                if (!matcher.find()) return;
                String copyText="Your Wall-Key is: "+matcher.group(1);
                // Devices before API 11 only have the older text clipboard; later ones get a
                // ClipData labelled "Copied Text".
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                    AppUtils.showMessage("Wall-Key copied to clipboard",context);
                }else{
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                    AppUtils.showMessage("Wall-Key copied to clipboard",context);
                }
            }

        });
        try {
            new LoadWallKeyTask(this).execute();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadWallKeyTask extends
            AsyncTask<String, Void, String> {
        /**
         * Bound to the activity context passed to the constructor, so it appears over this screen.
         */
        ProgressDialog progressDialog;

        public LoadWallKeyTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Hidden until showWallKey runs, so copying waits for a loaded text.
            copyButton.setVisibility(View.GONE);
            progressDialog.setMessage("Processing...");
            // The user cannot dismiss the dialog; only showWallKey closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return fetchWallKey(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showWallKey(result);
        }

        protected String fetchWallKey(String... params){
            // The URL is wallKeyUrl with the current language appended as lang, and teamCode goes
            // to fetchText as its second argument.
            return StreamUtils.fetchText(AppConfig.wallKeyUrl+"&lang="+ AppConfig.language, AppConfig.teamCode);

        }

        protected void showWallKey(String html){
            // Runs on the main thread after the fetch; the check calls dismiss only on a dialog
            // that is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            copyButton.setVisibility(View.VISIBLE);
            // From API 24 fromHtml takes a mode flag, and FROM_HTML_MODE_LEGACY keeps the older
            // block spacing; earlier versions use the one-argument form.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                termsText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            }else{
                termsText.setText(Html.fromHtml(html));
            }
            // The raw string is stored, not the rendered text, so the copy handler can still find
            // the <b> tags.
            wallKey=html;
        }
    }
}
