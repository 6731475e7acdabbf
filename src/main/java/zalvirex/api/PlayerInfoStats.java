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
    String playerId = "0", season = "";
    Context context;

    /**
     * Placeholder only: onCreate rebuilds this once pid and season are read from the intent, so
     * this value is never requested.
     */
    private String requestUrl = AppConfig.playerStatsUrl + "&lang=" + AppConfig.language +"&vcode=" + AppConfig.versionCode;
    String likes = "0", noLikes="0", myLike="0";
    String moneyValue = "", goals = "0", yellowCards = "0", redCards = "0";
    String appearances = "0", minsPlayed = "0";
    String injured = "", mnm = "", notes = "", extra = "", age = "", url = "";
    String playerName = "", faceFile = "", info = "", rlAvg = "0", showFace="1";
    String totalGames = "0", totalMins = "0", appearPercent = "0", minsPercent = "0";
    String status ="", statusColor = "#ff000000", flagUrl = "", country = "", captain = "";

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
            // The dialog-style window takes 90% of the screen width, e.g. 1080 px gives 972 px. If
            // this fails, the layout's own size is kept.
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
            requestUrl = AppConfig.playerStatsUrl + "&lang=" + AppConfig.language +"&pid=" +playerId + "&season=" + URLEncoder.encode(season, "UTF-8") + "&vcode=" + AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        goalsText = (TextView) findViewById(R.id.pgoals);
        yellowCardsText = (TextView) findViewById(R.id.pycards);
        redCardsText = (TextView) findViewById(R.id.prcards);
        appearancesText = (TextView) findViewById(R.id.pappear);
        minsText = (TextView) findViewById(R.id.pmins);
        totalGamesText = (TextView) findViewById(R.id.ptotalgames);
        totalMinsText = (TextView) findViewById(R.id.ptotalmins);
        statusText = (TextView) findViewById(R.id.pstatus);
        mnmText = (TextView) findViewById(R.id.pmnm);
        notesText = (TextView) findViewById(R.id.pnotes);
        extraText = (TextView) findViewById(R.id.pextra);
        moneyValueText = (TextView) findViewById(R.id.pmvalue);
        nameText = (TextView) findViewById(R.id.pname);
        infoText = (TextView) findViewById(R.id.pinfo);
        faceImage = (ImageView) findViewById(R.id.pface);
        progressBar = (ProgressBar) findViewById(R.id.pprogressbar);
        avgText = (TextView) findViewById(R.id.pavg);
        appearPerc = (RoundPerc) findViewById(R.id.pappear_perc);
        minsPerc = (RoundPerc) findViewById(R.id.pmins_perc);
        statsLayer = (LinearLayout) findViewById(R.id.pstatslayer);
        playerStatsLayout = (LinearLayout) findViewById(R.id.player_statslayout);
        appInfoLabel = (TextView) findViewById(R.id.appinfotext);
        minsInfoLabel = (TextView) findViewById(R.id.minsinfotext);
        goalsLabel = (TextView) findViewById(R.id.goalsinfotext);
        yellowCardsLabel = (TextView) findViewById(R.id.ycardsinfotext);
        redCardsLabel = (TextView) findViewById(R.id.rcardsinfotext);
        seasonText = (TextView) findViewById(R.id.ppseason);
        flagImage = (CircularImageView) findViewById(R.id.pcflag);
        countryText = (TextView) findViewById(R.id.pcountry);
        captainText = (TextView) findViewById(R.id.captain);
        likeBox =(LikenolikeBoxPlayer) findViewById(R.id.playerlikebox);

        // The dials start empty (0/0) until the response arrives, and stay so if parsing fails.
        appearPerc.setVals(0, 0, 1, true);
        minsPerc.setVals(0, 0, 1, true);

        urlButton = (Button) findViewById(R.id.purl);

        // Every language other than "en" gets the Greek labels.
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
        okButton = (Button) findViewById(R.id.pinfook);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PlayerInfoStats.this.finish();
            }
        });
        
        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty url does nothing. resolveActivity guards against
                // ActivityNotFoundException when no app can open the link.
                if(url.length()> 0) {
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        shareButton = (ImageButton) findViewById(R.id.pinfoshare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(Intent.createChooser(createShareIntent("dfgd"), "Share " + playerName + " info and stats"));
            }
        });


        copyButton = (ImageButton) findViewById(R.id.pinfocopy);
        if(copyButton != null) {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This text matches the one built in createShareIntent. Change both together
                    // so copied and shared output stay the same.
                    SimpleDateFormat format_full = new SimpleDateFormat("dd-MM-yyyy");
                    String dfull = format_full.format(new Date());
                    String postText = playerName + " - Stats on " + dfull + "\n" + info + age + "\n\n" + season + "\n" + appearances
                            + " appearances\n" + minsPlayed + " minutes played\n" + goals + " goals scored\n"
                            + yellowCards + " yellow cards\n" + redCards + " red cards\n" + moneyValue
                            + "\n\nShared by " + getResources().getString(R.string.app_name);

                    // android.content.ClipboardManager and ClipData arrive in API 11. Older
                    // devices need the text-only android.text.ClipboardManager.
                    if (Build.VERSION.SDK_INT < 11) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(postText);
                        AppUtils.showMessage("Stats copied to clipboard", context);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", postText);
                        clipboard.setPrimaryClip(clip);
                        AppUtils.showMessage("Stats copied to clipboard", context);
                    }


                }
            });
        }

        new StatsTask(this).execute();

    }

    /**
     * Loads the player's stats off the UI thread into the activity fields, then binds them to the
     * views in onPostExecute.
     */
    private class StatsTask extends AsyncTask<Void, Void, Void> {

        private Context appContext;

        public StatsTask(Context context) {
            appContext = context;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            statsLayer.setVisibility(LinearLayout.GONE);
            playerStatsLayout.setVisibility(LinearLayout.GONE);
            shareButton.setVisibility(ImageButton.GONE);
            copyButton.setVisibility(ImageButton.GONE);
            urlButton.setVisibility(Button.GONE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            playerList = new ArrayList<LineupEntry>();
            JsonFetcher jsonParser = new JsonFetcher();
            JSONObject json = null;
            try {
                // Reset before each load so an earlier failure does not leave a stale error code.
                loadStatus = 0;
                // When offline, no fetch happens and json stays null.
                if(AppUtils.isOnline(appContext)) {
                    json = jsonParser.fetchJson(requestUrl, AppConfig.teamCode);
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
            // No response means all fields keep their defaults, but onPostExecute still runs and
            // shows them.
            if (json == null) return null;
            try {
                playerStats = json.getJSONArray("playerstats");
                // Every entry overwrites the same fields, so the last entry wins. An empty array
                // leaves every field at its default. A missing key throws and stops the loop,
                // leaving only the fields read before that key updated, and sets loadStatus 1.
                for (int i = 0; i < playerStats.length(); i++) {
                    JSONObject c = playerStats.getJSONObject(i);
                    playerName = c.getString("pname");
                    faceFile = c.getString("pface");
                    info = c.getString("pinfo");
                    rlAvg = c.getString("rlavg");
                    showFace = c.getString("sf");
                    goals = c.getString("goals");
                    yellowCards = c.getString("ycards");
                    redCards =c.getString("rcards");
                    appearances = c.getString("appearances");
                    minsPlayed = c.getString("minsplayed");
                    injured = c.getString("injured");
                    mnm = c.getString("mnm");
                    notes = c.getString("notes");
                    age = c.getString("age");
                    extra = c.getString("extra");
                    totalGames = c.getString("totalgames");
                    totalMins = c.getString("totalmins");
                    appearPercent = c.getString("appearperc");
                    minsPercent = c.getString("minsperc");
                    url = c.getString("url");
                    status = c.getString("pstatus");
                    statusColor = c.getString("pscolor");
                    likes= c.getString("likes");
                    noLikes = c.getString("nolikes");
                    myLike = c.getString("mylike");
                    moneyValue = c.getString("moneyvalue");
                    flagUrl = c.getString("pcflag");
                    country = c.getString("pcountry");
                    captain = c.getString("iscaptain");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                loadStatus = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The content is revealed even after a failed load, showing the default values.
            progressBar.setVisibility(ProgressBar.GONE);
            statsLayer.setVisibility(LinearLayout.VISIBLE);
            shareButton.setVisibility(ImageButton.VISIBLE);
            copyButton.setVisibility(ImageButton.VISIBLE);

            // coaches have no player stats
            if(info.toLowerCase().contains("coach") || info.toLowerCase().contains("προπονητής"))
                playerStatsLayout.setVisibility(LinearLayout.GONE);
            else
                playerStatsLayout.setVisibility(LinearLayout.VISIBLE);
            nameText.setText(playerName);
            // info and age are joined with no separator, so any spacing must come from the server
            // text.
            infoText.setText(info + age);
            avgText.setText(rlAvg);
            appearancesText.setText(appearances);
            minsText.setText(minsPlayed);
            // The slash turns the pair into "played/total", e.g. "12" next to "/30".
            totalGamesText.setText("/" + totalGames);
            totalMinsText.setText("/" + totalMins);
            try {
                // Each percentage must be a whole-number string; "65" gives a 65/35 split. A
                // decimal or empty value throws, the catch swallows it and the dials keep the 0/0
                // values from onCreate. If the first line throws, the minutes dial is not updated
                // either.
                appearPerc.setVals(Integer.parseInt(appearPercent), (100 - Integer.parseInt(appearPercent)), 1, true);
                minsPerc.setVals(Integer.parseInt(minsPercent), (100 - Integer.parseInt(minsPercent)), 1, true);
            }catch (Exception e){}
            goalsText.setText(goals);
            yellowCardsText.setText(yellowCards);
            redCardsText.setText(redCards);
            // The like box is keyed by the pid from the intent, not by any value in the response.
            likeBox.setPid(playerId);
            likeBox.setLikes(likes);
            likeBox.setNoLikes(noLikes);
            likeBox.setMyLike(myLike);

            if (status.equals(""))
                statusText.setVisibility(TextView.GONE);
            else {
                statusText.setText(status);
                statusText.setVisibility(TextView.VISIBLE);
                // An empty colour leaves the previous text colour. A string Color.parseColor
                // rejects falls back to black instead of crashing.
                if(statusColor.length() > 0) {
                    try {
                        int thisColor = Color.parseColor(statusColor);
                        statusText.setTextColor(thisColor);
                    } catch (Exception ex){
                        statusText.setTextColor(Color.BLACK);
                    }
                }
            }
            if (mnm.equals(""))
                mnmText.setVisibility(TextView.GONE);
            else {
                mnmText.setText(mnm);
                mnmText.setVisibility(TextView.VISIBLE);
            }
            if (notes.equals(""))
                notesText.setVisibility(TextView.GONE);
            else {
                notesText.setText(notes);
                notesText.setVisibility(TextView.VISIBLE);
            }
            if (extra.equals(""))
                extraText.setVisibility(TextView.GONE);
            else {
                extraText.setText(extra);
                extraText.setVisibility(TextView.VISIBLE);
            }
            if(url.equals(""))
                urlButton.setVisibility(Button.GONE);
            else
                urlButton.setVisibility(Button.VISIBLE);
            if (moneyValue.equals("")) {
                moneyValueText.setText("");
                moneyValueText.setVisibility(TextView.VISIBLE);
            } else {
                moneyValueText.setText(moneyValue);
                moneyValueText.setVisibility(TextView.VISIBLE);
            }
            if(flagUrl.length() > 0){
                // This local url shadows the field url that the "More info" button opens. Renaming
                // either one needs care. As for the face below, no load starts into a card that
                // was closed while the task ran.
                String url = AppConfig.baseUrl + "/images/flags/" + flagUrl;
                if (!PlayerInfoStats.this.isDestroyed())
                    Glide.with(appContext).load(url).dontAnimate().placeholder(R.drawable.nophoto).into(flagImage);
                flagImage.setVisibility(CircularImageView.VISIBLE);
            }
            else
                flagImage.setVisibility(CircularImageView.GONE);
            if(country.length() > 0) {
                countryText.setVisibility(TextView.VISIBLE);
                countryText.setText(country);
            }
            else {
                countryText.setVisibility(TextView.GONE);
                countryText.setText("");
            }
            if(captain.length() > 0) {
                captainText.setVisibility(TextView.VISIBLE);
                captainText.setText(captain);
            }
            else {
                captainText.setVisibility(TextView.GONE);
                captainText.setText("");
            }

            if(showFace.equals("1")) {
                faceImage.setVisibility(ImageView.VISIBLE);
                if (!faceFile.equals("")) {
                    // Again a local url, distinct from the field. The path puts the cache folder
                    // name between /players/ and the file name.
                    String url = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + faceFile;

                    try {
                        // Activity.isDestroyed exists only from API 17. The check keeps Glide from
                        // starting a load into an activity that has already finished while the
                        // task ran.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!PlayerInfoStats.this.isDestroyed()) {
                                Glide.with(appContext).load(url).transform(new RoundedCornersTransform(appContext, 36, 0)).placeholder(R.drawable.nophoto).into(faceImage);
                            }
                        } else {
                            Glide.with(appContext).load(url).transform(new RoundedCornersTransform(appContext, 36, 0)).placeholder(R.drawable.nophoto).into(faceImage);
                        }
                    }catch (Exception ex){}

                }
            }
            else
                faceImage.setVisibility(ImageView.GONE);

            // 1 means the fetch or the parse threw. 2 means nothing came, online or offline.
            if(loadStatus == 1)
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", appContext);
            if(loadStatus == 2)
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", appContext);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose body matches the clipboard text in onCreate.
     */
    private Intent createShareIntent(String postid) {
        SimpleDateFormat format_full = new SimpleDateFormat("dd-MM-yyyy");
        String dfull = format_full.format(new Date());
        String postText = playerName + " - Stats on " + dfull + "\n" + info + age + "\n\n" + season + "\n" + appearances + " appearances\n"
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
