/*
 * Shows one player's statistics for one season in a window 90% of the screen wide, loaded from a
 * JSON endpoint. onCreate reads the pid and season extras, builds the request URL, binds the
 * views, sets the labels by language, wires the buttons and then starts StatsTask. StatsTask
 * fetches the JSON on a background thread and copies the fields of its entries into the activity's
 * string fields. onPostExecute then pushes those fields into the views and reports failures from
 * loadStatus. The share and copy buttons build the same plain-text summary from those fields, so
 * they reflect whatever the task last stored.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfoStats extends AppCompatActivity {
    TextView goalsText, yellowCardsText, redCardsText;
    TextView appearancesText, minsText, totalGamesText, totalMinsText, nameText;
    ImageView faceImage;
    Button okButton;
    Button urlButton;
    ImageButton shareButton, copyButton;
    TextView infoText, notesText, extraText, moneyValueText, mnmText, statusText, avgText;
    TextView appInfoLabel, minsInfoLabel, goalsLabel, yellowCardsLabel, redCardsLabel, countryText, captainText, seasonText;
    ProgressBar progressBar;
    LinearLayout statsLayer, playerStatsLayout;
    CircularImageView flagImage;
    RoundPerc appearPerc, minsPerc;
    LikenolikeBoxPlayer likeBox;
    /**
     * Defaults used when the starting Intent carries no pid or season extra, and also sent in the
     * request in that case.
     */
    String playerId = "0", season = "";
    /**
     * Set to this activity in onCreate, so click handlers can pass it to AppUtils.showMessage.
     */
    Context context;

    /**
     * Placeholder value without pid and season. onCreate replaces it, and it stays as is only if
     * encoding the season throws.
     */
    private String requestUrl = AppConfig.playerStatsUrl + "&lang=" + AppConfig.language +"&vcode=" + AppConfig.versionCode;
    /**
     * All fetched values are kept as strings. Their defaults are what the views show when the
     * fetch, the parse or a key fails.
     */
    String likes = "0", noLikes="0", myLike="0";
    String moneyValue = "", goals = "0", yellowCards = "0", redCards = "0";
    String appearances = "0", minsPlayed = "0";
    String injured = "", mnm = "", notes = "", extra = "", age = "", url = "";
    String playerName = "", faceFile = "", info = "", rlAvg = "0", showFace="1";
    String totalGames = "0", totalMins = "0", appearPercent = "0", minsPercent = "0";
    /**
     * The default colour string parses to opaque black. It is replaced by the response's pscolor
     * value.
     */
    String status ="", statusColor = "#ff000000", flagFile = "", country = "", captain = "";

    JSONArray playerStats = null;
    ArrayList<LineupEntry> playerList = null;

    /**
     * Offline sets 2, as an empty response does, so the same error message is shown.
     */
    private int loadStatus = 0; //0=ok, 1=exception, 2=empty response

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_info_stats);

        try {
            // Example: a screen 1080 px wide gives a window 972 px wide. The height follows the
            // content. If this throws, the window keeps its layout size.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch (Exception e) {
        }
        if (getIntent().hasExtra("pid")) {
            playerId = getIntent().getStringExtra("pid");
        }
        if (getIntent().hasExtra("season")) {
            season = getIntent().getStringExtra("season");
        }
        context = this;
        try {
            // The season may contain spaces or other characters, so it is URL-encoded. The pid is
            // appended as received.
            requestUrl = AppConfig.playerStatsUrl + "&lang=" + AppConfig.language +"&pid=" +playerId + "&season=" + URLEncoder.encode(season, "UTF-8") + "&vcode=" + AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        goalsText = findViewById(R.id.pgoals);
        yellowCardsText = findViewById(R.id.pycards);
        redCardsText = findViewById(R.id.prcards);
        appearancesText = findViewById(R.id.pappear);
        minsText = findViewById(R.id.pmins);
        totalGamesText = findViewById(R.id.ptotalgames);
        totalMinsText = findViewById(R.id.ptotalmins);
        statusText = findViewById(R.id.pstatus);
        mnmText = findViewById(R.id.pmnm);
        notesText = findViewById(R.id.pnotes);
        extraText = findViewById(R.id.pextra);
        moneyValueText = findViewById(R.id.pmvalue);
        nameText = findViewById(R.id.pname);
        infoText = findViewById(R.id.pinfo);
        faceImage = findViewById(R.id.pface);
        progressBar = findViewById(R.id.pprogressbar);
        avgText = findViewById(R.id.pavg);
        appearPerc = findViewById(R.id.pappear_perc);
        minsPerc = findViewById(R.id.pmins_perc);
        statsLayer = findViewById(R.id.pstatslayer);
        playerStatsLayout = findViewById(R.id.player_statslayout);
        appInfoLabel = findViewById(R.id.appinfotext);
        minsInfoLabel = findViewById(R.id.minsinfotext);
        goalsLabel = findViewById(R.id.goalsinfotext);
        yellowCardsLabel = findViewById(R.id.ycardsinfotext);
        redCardsLabel = findViewById(R.id.rcardsinfotext);
        seasonText = findViewById(R.id.ppseason);
        flagImage = findViewById(R.id.pcflag);
        countryText = findViewById(R.id.pcountry);
        captainText = findViewById(R.id.captain);
        likeBox = findViewById(R.id.playerlikebox);

        // Both percentage views get zero values first, so they have something to draw while the
        // task runs or if the percentages later fail to parse.
        appearPerc.setVals(0, 0, 1, true);
        minsPerc.setVals(0, 0, 1, true);

        urlButton = findViewById(R.id.purl);

        // Only "en" gets English labels, and every other language value gets the Greek ones. The
        // season text is set the same way in both branches.
        if(AppConfig.language.equals("en")) {
            appInfoLabel.setText("Appearances");
            minsInfoLabel.setText("Minutes Played");
            goalsLabel.setText("Goals Scored");
            yellowCardsLabel.setText("Yellow Cards");
            redCardsLabel.setText("Red Cards");
            urlButton.setText("More info");
            seasonText.setText(season);
        }
        else {
            appInfoLabel.setText("Συμμετοχές");
            minsInfoLabel.setText("Λεπτά Συμμετοχής");
            goalsLabel.setText("Γκολ");
            yellowCardsLabel.setText("Κίτρινες Κάρτες");
            redCardsLabel.setText("Κόκκινες Κάρτες");
            urlButton.setText("Περισσότερες πληροφορίες");
            seasonText.setText(season);
        }
        okButton = findViewById(R.id.pinfook);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerInfoStats.this.finish();
            }
        });
        
        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty url does nothing. The button is also hidden in that case once the task
                // finishes.
                if(url.length()> 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Without this check, starting an intent that no installed app can handle
                    // would throw ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        shareButton = findViewById(R.id.pinfoshare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share button stays hidden from onPreExecute until onPostExecute, so this
                // normally runs after the fields are filled.
                startActivity(Intent.createChooser(createShareIntent(), "Share " + playerName + " info and stats"));
            }
        });


        copyButton = findViewById(R.id.pinfocopy);
        // The click handler is attached only if the layout has this button.
        if(copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    String today = dateFormat.format(new Date());
                    // Builds the same text as createShareIntent, from the current field values and
                    // today's date.
                    String postText = playerName + " - Stats on " + today + "\n" + info + age + "\n\n" + season + "\n" + appearances
                            + " appearances\n" + minsPlayed + " minutes played\n" + goals + " goals scored\n"
                            + yellowCards + " yellow cards\n" + redCards + " red cards\n" + moneyValue
                            + "\n\nShared by " + getResources().getString(R.string.app_name);

                    // Below Honeycomb only the text-based clipboard exists. Newer versions store
                    // the text as a plain-text ClipData labelled "Copied Text".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(postText);
                        AppUtils.showMessage("Stats copied to clipboard", context);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Copied Text", postText));
                        AppUtils.showMessage("Stats copied to clipboard", context);
                    }


                }
            });
        }

        // Started last because onPreExecute touches views that are bound only above.
        new StatsTask(this).execute();

    }

    /**
     * Inner class, so doInBackground writes the activity's fields from a worker thread and
     * onPostExecute reads them on the UI thread after the background work ends.
     */
    private class StatsTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        public StatsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Shows only the progress bar while loading. The content and the share, copy and url
            // buttons stay hidden until onPostExecute decides what to show.
            progressBar.setVisibility(View.VISIBLE);
            statsLayer.setVisibility(View.GONE);
            playerStatsLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            urlButton.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            playerList = new ArrayList<LineupEntry>();
            JsonFetcher fetcher = new JsonFetcher();
            JSONObject json = null;
            try {
                // Reset on every run, so a status from an earlier run is not carried over.
                loadStatus = 0;
                if(AppUtils.isOnline(context)) {
                    // Only called when AppUtils.isOnline reports a connection. A null result is
                    // treated the same way as being offline.
                    json = fetcher.fetchJson(requestUrl, AppConfig.teamCode);
                    if(json == null)
                        loadStatus = 2;
                }
                else
                    loadStatus = 2;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadStatus = 1;  // exception
            }
            // With no JSON every field keeps its default. onPostExecute still runs, shows those
            // defaults and then the message for loadStatus.
            if (json == null) return null;
            try {
                // A missing "playerstats" key throws here before any field changes, so all
                // defaults remain and loadStatus becomes 1.
                playerStats = json.getJSONArray("playerstats");
                // Every entry overwrites the same fields, so the last entry wins. An empty array
                // leaves every field at its default. A missing key throws and stops the loop,
                // leaving only the fields read before that key updated, and sets loadStatus 1.
                for (int i = 0; i < playerStats.length(); i++) {
                    JSONObject entry = playerStats.getJSONObject(i);
                    playerName = entry.getString("pname");
                    faceFile = entry.getString("pface");
                    info = entry.getString("pinfo");
                    rlAvg = entry.getString("rlavg");
                    showFace = entry.getString("sf");
                    goals = entry.getString("goals");
                    yellowCards = entry.getString("ycards");
                    redCards =entry.getString("rcards");
                    appearances = entry.getString("appearances");
                    minsPlayed = entry.getString("minsplayed");
                    injured = entry.getString("injured");
                    mnm = entry.getString("mnm");
                    notes = entry.getString("notes");
                    age = entry.getString("age");
                    extra = entry.getString("extra");
                    totalGames = entry.getString("totalgames");
                    totalMins = entry.getString("totalmins");
                    appearPercent = entry.getString("appearperc");
                    minsPercent = entry.getString("minsperc");
                    url = entry.getString("url");
                    status = entry.getString("pstatus");
                    statusColor = entry.getString("pscolor");
                    likes= entry.getString("likes");
                    noLikes = entry.getString("nolikes");
                    myLike = entry.getString("mylike");
                    moneyValue = entry.getString("moneyvalue");
                    flagFile = entry.getString("pcflag");
                    country = entry.getString("pcountry");
                    captain = entry.getString("iscaptain");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                loadStatus = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The stats layer and the share and copy buttons are shown even after a failed load.
            // The url button, the optional texts and the images are decided below, from the field
            // values.
            progressBar.setVisibility(View.GONE);
            statsLayer.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);

            // coaches have no player stats
            if(info.toLowerCase().contains("coach") || info.toLowerCase().contains("προπονητής"))
                playerStatsLayout.setVisibility(View.GONE);
            else
                playerStatsLayout.setVisibility(View.VISIBLE);
            // The coach test is a case-insensitive substring match on info, in English or Greek.
            // For example, info "Head Coach" hides the statistics block.
            nameText.setText(playerName);
            // Age is appended directly after info with no separator, as it is in the shared text.
            infoText.setText(info + age);
            avgText.setText(rlAvg);
            appearancesText.setText(appearances);
            minsText.setText(minsPlayed);
            // Shown as "/" plus the total next to the player's own count. For example, appearances
            // "12" and totalGames "30" read as 12 and /30.
            totalGamesText.setText("/" + totalGames);
            totalMinsText.setText("/" + totalMins);
            try {
                // Each percentage becomes a value and its complement to 100. For example, "75"
                // gives 75 and 25. A non-numeric value throws and is ignored, and if appearPercent
                // fails minsPerc is skipped too, so both keep the zeros set in onCreate.
                appearPerc.setVals(Integer.parseInt(appearPercent), (100 - Integer.parseInt(appearPercent)), 1, true);
                minsPerc.setVals(Integer.parseInt(minsPercent), (100 - Integer.parseInt(minsPercent)), 1, true);
            }catch (Exception e){}
            goalsText.setText(goals);
            yellowCardsText.setText(yellowCards);
            redCardsText.setText(redCards);
            // The like box receives the player id together with the like counts and this user's
            // own like value from the response.
            likeBox.setPid(playerId);
            likeBox.setLikes(likes);
            likeBox.setNoLikes(noLikes);
            likeBox.setMyLike(myLike);

            // An empty status hides the text. Otherwise it is shown and coloured below.
            if (status.equals(""))
                statusText.setVisibility(View.GONE);
            else {
                statusText.setText(status);
                statusText.setVisibility(View.VISIBLE);
                // An empty colour leaves the current text colour. A colour string that
                // Color.parseColor rejects falls back to black.
                if(statusColor.length() > 0) {
                    try {
                        statusText.setTextColor(Color.parseColor(statusColor));
                    } catch (Exception ex){
                        statusText.setTextColor(Color.BLACK);
                    }
                }
            }
            if (mnm.equals(""))
                mnmText.setVisibility(View.GONE);
            else {
                mnmText.setText(mnm);
                mnmText.setVisibility(View.VISIBLE);
            }
            if (notes.equals(""))
                notesText.setVisibility(View.GONE);
            else {
                notesText.setText(notes);
                notesText.setVisibility(View.VISIBLE);
            }
            if (extra.equals(""))
                extraText.setVisibility(View.GONE);
            else {
                extraText.setText(extra);
                extraText.setVisibility(View.VISIBLE);
            }
            // The button's visibility follows the same url field that its click handler checks.
            if(url.equals(""))
                urlButton.setVisibility(View.GONE);
            else
                urlButton.setVisibility(View.VISIBLE);
            // The money value text stays visible in both cases. An empty value only clears its
            // text.
            if (moneyValue.equals("")) {
                moneyValueText.setText("");
                moneyValueText.setVisibility(View.VISIBLE);
            } else {
                moneyValueText.setText(moneyValue);
                moneyValueText.setVisibility(View.VISIBLE);
            }
            if(flagFile.length() > 0){
                // As for the face below, no load starts into a card that was closed while the task
                // ran.
                String flagPath = AppConfig.baseUrl + "/images/flags/" + flagFile;
                if (!PlayerInfoStats.this.isDestroyed())
                    Glide.with(context).load(flagPath).dontAnimate().placeholder(R.drawable.nophoto).into(flagImage);
                flagImage.setVisibility(View.VISIBLE);
            }
            else
                flagImage.setVisibility(View.GONE);
            // An empty country or captain value hides the view and clears its text, so nothing
            // from an earlier display remains.
            if(country.length() > 0) {
                countryText.setVisibility(View.VISIBLE);
                countryText.setText(country);
            }
            else {
                countryText.setVisibility(View.GONE);
                countryText.setText("");
            }
            if(captain.length() > 0) {
                captainText.setVisibility(View.VISIBLE);
                captainText.setText(captain);
            }
            else {
                captainText.setVisibility(View.GONE);
                captainText.setText("");
            }

            // Only the value "1" shows the face, and any other value hides it. With showFace "1"
            // but an empty file name, the image is shown without starting a load.
            if(showFace.equals("1")) {
                faceImage.setVisibility(View.VISIBLE);
                if (!faceFile.equals("")) {
                    // The path puts the team code between /players/ and the file name.
                    String facePath = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + faceFile;

                    try {
                        // isDestroyed exists only from JELLY_BEAN_MR1, so older versions load
                        // without that check. Any exception from starting the load is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!PlayerInfoStats.this.isDestroyed()) {
                                Glide.with(context).load(facePath).transform(new RoundedCornersTransform(context, 36, 0)).placeholder(R.drawable.nophoto).into(faceImage);
                            }
                        } else {
                            Glide.with(context).load(facePath).transform(new RoundedCornersTransform(context, 36, 0)).placeholder(R.drawable.nophoto).into(faceImage);
                        }
                    }catch (Exception ex){}

                }
            }
            else
                faceImage.setVisibility(View.GONE);

            // 1 means the fetch or the parse threw. 2 means nothing came, online or offline.
            if(loadStatus == 1)
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            // loadStatus holds a single value, so at most one of the two messages appears, and 0
            // shows none.
            if(loadStatus == 2)
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", context);
        }
    }

    /**
     * Builds an ACTION_SEND text/plain intent with the player name in the subject and the same
     * summary text that the copy button puts on the clipboard.
     */
    private Intent createShareIntent() {
        // Gives a two-digit day, a two-digit month and a four-digit year joined by hyphens, taken
        // when the share is made rather than when the data loaded.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String today = dateFormat.format(new Date());
        String postText = playerName + " - Stats on " + today + "\n" + info + age + "\n\n" + season + "\n" + appearances + " appearances\n"
                + minsPlayed + " minutes played\n" + goals + " goals scored\n"
                + yellowCards + " yellow cards\n" + redCards + " red cards\n" + moneyValue
                + "\n\nShared by " + getResources().getString(R.string.app_name);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, playerName + " info and stats");
        shareIntent.putExtra(Intent.EXTRA_TEXT, postText);

        return shareIntent;
    }
}
