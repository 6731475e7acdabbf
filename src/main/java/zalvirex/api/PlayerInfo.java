/*
 * Fetches one player's vote breakdown, totals, match text and optional season stats from the
 * server and shows them in a window 90% as wide as the screen. onCreate reads the intent extras,
 * builds the request URL, binds the views and then starts PlayerLoadTask. Its background step
 * copies each lineup entry's values into the activity's String fields, and onPostExecute writes
 * those fields into the views on the UI thread. Those fields are the only hand-off between the two
 * threads, and their defaults are what appears when loading fails. errorState is set in the
 * background and decides which message, if any, ends the update.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo extends AppCompatActivity {
    /**
     * The ids, competition and season default to empty strings and keep them when the intent lacks
     * the matching extra. showFace starts as "1", can be replaced by the "sf" extra and is
     * replaced again by the response.
     */
    String url="", nationId="", playerId="", competition="", season="", showFace="1";
    /**
     * The ten vote counts are kept as strings and compared textually with "0". A count sent as
     * "00" would therefore print as "voted by 00 people" rather than "no votes".
     */
    String voteCount1="0",
            voteCount2="0",
            voteCount3="0",
            voteCount4="0",
            voteCount5="0",
            voteCount6="0",
            voteCount7="0",
            voteCount8="0",
            voteCount9="0",
            voteCount10="0",
            playerName="",
            faceFile="",
            playerInfo="";
    /**
     * dates defaults to an empty string, which later hides datesText, so a failed load shows no
     * dates line.
     */
    String average="0", totalVotes="0", gameHtml="", description="", dates="";
    String goals="0", yellowCards="0", redCards="0", appearances="0", minutesPlayed="0";
    TextView voteText1,
            voteText2,
            voteText3,
            voteText4,
            voteText5,
            voteText6,
            voteText7,
            voteText8,
            voteText9,
            voteText10,
            averageText,
            votesText,
            goalsText,
            yellowCardsText,
            redCardsText,
            appearancesText,
            minutesText,
            forGameText,
            descriptionText,
            datesText,
            nameText,
            infoText;
    ProgressBar progressBar;
    LinearLayout votesLayout, statsLayout;
    ImageView faceImage;
    Button okButton;
    JSONArray lineup = null;
    ArrayList<LineupEntry> players = null;
    private int errorState = 0; //0: no error, 1: exception while fetching or parsing, 2: no data returned

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_info);

        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // On a 1080-pixel-wide screen the window gets (int)(1080*0.9) = 972 pixels, with its
            // height wrapping the content. If this throws, the exception is swallowed and the
            // window keeps the size the layout gives it.
            int width = (int) (dm.widthPixels*0.9);
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {

        }

        // Each extra is read only when present, so the URL below never contains a null and shows
        // an empty value for any missing id.
        if (getIntent().hasExtra("nid")) {
            nationId = getIntent().getStringExtra("nid");
        }
        if (getIntent().hasExtra("pid")) {
            playerId = getIntent().getStringExtra("pid");
        }
        if (getIntent().hasExtra("sf")) {
            showFace = getIntent().getStringExtra("sf");
        }
        if (getIntent().hasExtra("compe")) {
            competition = getIntent().getStringExtra("compe");
        }
        if (getIntent().hasExtra("season")) {
            season = getIntent().getStringExtra("season");
        }

        try {
            // The season and competition are URL-encoded; the ids are appended as given. Every
            // Java platform must support UTF-8, so the catch branch, which appends the raw
            // season and competition, is not expected to run.
            url = AppConfig.lineupPlayerUrl + "&nid=" + nationId + "&pid=" + playerId + "&season=" + URLEncoder.encode(season, "UTF-8") + "&compe=" + URLEncoder.encode(competition, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = AppConfig.lineupPlayerUrl + "&nid=" + nationId + "&pid=" + playerId + "&season=" + season + "&compe=" + competition;
        }

        progressBar = findViewById(R.id.pprogressbar);
        votesLayout = findViewById(R.id.voteslayer);
        statsLayout = findViewById(R.id.player_statslayout);

        voteText1 = findViewById(R.id.val1);
        voteText2 = findViewById(R.id.val2);
        voteText3 = findViewById(R.id.val3);
        voteText4 = findViewById(R.id.val4);
        voteText5 = findViewById(R.id.val5);
        voteText6 = findViewById(R.id.val6);
        voteText7 = findViewById(R.id.val7);
        voteText8 = findViewById(R.id.val8);
        voteText9 = findViewById(R.id.val9);
        voteText10 = findViewById(R.id.val10);
        averageText = findViewById(R.id.pavg);
        votesText = findViewById(R.id.pvotes);
        goalsText = findViewById(R.id.pgoals);
        yellowCardsText = findViewById(R.id.pycards);
        redCardsText = findViewById(R.id.prcards);
        appearancesText = findViewById(R.id.pappear);
        minutesText = findViewById(R.id.pmins);
        forGameText = findViewById(R.id.forgame);
        descriptionText = findViewById(R.id.fordesc);
        datesText = findViewById(R.id.fordates);

        nameText = findViewById(R.id.pname);
        infoText = findViewById(R.id.pinfo);
        faceImage = findViewById(R.id.pface);
        okButton = findViewById(R.id.pinfook);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The stats block is shown only when the competition extra exactly equals this fixed name
        // and no nation id was passed. The comparison is case-sensitive, so any other spelling
        // hides the block.
        if (competition.equals("Πρωτάθλημα") && nationId.equals("")) {
            //show player stats
            statsLayout.setVisibility(View.VISIBLE);
        } else {
            statsLayout.setVisibility(View.GONE);
        }
        // The task is started only after every view is bound, because onPreExecute runs right away
        // and touches progressBar and votesLayout.
        new PlayerLoadTask(this).execute();
    }

    private class PlayerLoadTask extends AsyncTask<Void, Integer, Void> {
        private Context context;
        int retryLimit = 20;

        public PlayerLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            players = new ArrayList<>();
            JSONObject json = null;
            JsonFetcher fetcher = new JsonFetcher();
            try {
                // The state is reset at the start of each run, so a successful run clears an
                // earlier error.
                errorState = 0;
                // With no network, the request is skipped and the state becomes 2. A null result
                // also gives 2, while an exception gives 1 and leaves json null.
                if (AppUtils.isOnline(context)) {
                    json = fetcher.fetchJson(url, AppConfig.teamCode);
                    if (json == null) {
                        errorState = 2;
                    }
                } else {
                    errorState = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                errorState = 1;
            }
            // When there is no network or no parsed result, the task returns here and the views
            // later show the field defaults, such as "no votes" and "0 votes", under an error
            // message.
            if (json == null) {
                return null;
            }
            // getString throws when a key is missing, so a bad entry stops the loop with some
            // fields updated and the rest left at their earlier values, and errorState 1 tells of it.
            try {
                lineup = json.getJSONArray("lineup");

                // Every entry writes to the same fields, so with several entries the last one
                // wins. With an empty array nothing changes and errorState stays 0, so the
                // defaults appear with no message.
                for (int k = 0; k < lineup.length(); k++) {
                    JSONObject entry = lineup.getJSONObject(k);
                    voteCount1 = entry.getString("v1");
                    voteCount2 = entry.getString("v2");
                    voteCount3 = entry.getString("v3");
                    voteCount4 = entry.getString("v4");
                    voteCount5 = entry.getString("v5");
                    voteCount6 = entry.getString("v6");
                    voteCount7 = entry.getString("v7");
                    voteCount8 = entry.getString("v8");
                    voteCount9 = entry.getString("v9");
                    voteCount10 = entry.getString("v10");
                    playerName = entry.getString("pname");
                    faceFile = entry.getString("pface");
                    playerInfo = entry.getString("pinfo");
                    average = entry.getString("avg");
                    totalVotes = entry.getString("allvotes");
                    // The response's "sf" value overrides whatever the intent passed, and it
                    // decides below whether the face is shown.
                    showFace = entry.getString("sf");
                    gameHtml = entry.getString("theg");
                    description = entry.getString("desc");
                    dates = entry.getString("dates");
                    goals = entry.getString("goals");
                    yellowCards = entry.getString("ycards");
                    redCards = entry.getString("rcards");
                    appearances = entry.getString("appearances");
                    minutesPlayed = entry.getString("minsplayed");
                }
            } catch (JSONException je) {
                je.printStackTrace();
                errorState = 1;
            }
            return null;
        }

        @Override
        protected void onPreExecute() { //executed on UI thread
            progressBar.setVisibility(View.VISIBLE);
            votesLayout.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Void result) { //executed on UI thread
            // updateViews runs whatever errorState is, so values from a partly parsed entry are
            // shown next to defaults.
            updateViews(result);
        }

        /**
         * result is always null, because doInBackground returns null on every path.
         */
        protected void updateViews(Void result) {
            progressBar.setVisibility(View.GONE);
            // The votes layout is made visible even after a failure, so the default texts stay
            // visible under the error message.
            votesLayout.setVisibility(View.VISIBLE);

            // For example, a count of "5" reads "voted by 5 people", and the default "0" reads "no
            // votes". The same rule repeats for all ten counts.
            if (voteCount1.equals("0")) voteText1.setText("no votes");
            else voteText1.setText("voted by " + voteCount1 + " people");

            if (voteCount2.equals("0")) voteText2.setText("no votes");
            else voteText2.setText("voted by " + voteCount2 + " people");

            if (voteCount3.equals("0")) voteText3.setText("no votes");
            else voteText3.setText("voted by " + voteCount3 + " people");

            if (voteCount4.equals("0")) voteText4.setText("no votes");
            else voteText4.setText("voted by " + voteCount4 + " people");

            if (voteCount5.equals("0")) voteText5.setText("no votes");
            else voteText5.setText("voted by " + voteCount5 + " people");

            if (voteCount6.equals("0")) voteText6.setText("no votes");
            else voteText6.setText("voted by " + voteCount6 + " people");

            if (voteCount7.equals("0")) voteText7.setText("no votes");
            else voteText7.setText("voted by " + voteCount7 + " people");

            if (voteCount8.equals("0")) voteText8.setText("no votes");
            else voteText8.setText("voted by " + voteCount8 + " people");

            if (voteCount9.equals("0")) voteText9.setText("no votes");
            else voteText9.setText("voted by " + voteCount9 + " people");

            if (voteCount10.equals("0")) voteText10.setText("no votes");
            else voteText10.setText("voted by " + voteCount10 + " people");

            nameText.setText(playerName);
            infoText.setText(playerInfo);
            // The total is shown as sent, so "12" becomes "12 votes" and a failed load shows "0
            // votes".
            votesText.setText(totalVotes + " votes");
            averageText.setText(average);

            // The stats are written even when statsLayout is hidden, so hiding the block never
            // depends on these values.
            appearancesText.setText(appearances);
            minutesText.setText(minutesPlayed);
            goalsText.setText(goals);
            yellowCardsText.setText(yellowCards);
            redCardsText.setText(redCards);

            try {
                // AppUtils.fromHtml is tried first. If it throws, the text goes through Html.fromHtml,
                // using the flagged overload from API 24 where the one-argument form is
                // deprecated.
                forGameText.setText(AppUtils.fromHtml(gameHtml));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    forGameText.setText(Html.fromHtml(gameHtml, Html.FROM_HTML_MODE_LEGACY));
                } else forGameText.setText(Html.fromHtml(gameHtml));
            }

            descriptionText.setText(description);

            // An empty dates value hides the view completely rather than leaving an empty line.
            // Any other value is shown and the view made visible again.
            if (dates.equals("")) {
                datesText.setVisibility(View.GONE);
            } else {
                datesText.setText(dates);
                datesText.setVisibility(View.VISIBLE);
            }

            // The face is shown only when showFace is exactly "1". With an empty file name the
            // view stays visible but no load is started, so it keeps whatever the layout gives it.
            if (showFace.equals("1")) {
                faceImage.setVisibility(View.VISIBLE);
                if (!faceFile.equals("")) {
                    // The path joins the base URL, "/players/", the team code, "/" and the file
                    // name from the response.
                    String facePath = AppConfig.baseUrl +"/players/"+AppConfig.teamCode +"/"+ faceFile;

                    try {
                        // isDestroyed exists only from API 17. The check avoids starting a load
                        // after the activity has closed while the task was running, because Glide
                        // rejects loads for a destroyed activity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!isDestroyed()) {
                                // Here context is the activity passed to the task, so the load is
                                // tied to its lifecycle. The nophoto drawable shows until the
                                // image arrives and stays if the load fails.
                                Glide.with(context)
                                        .load(facePath)
                                        .transform(new RoundedCornersTransform(context, 36, 0))
                                        .placeholder(R.drawable.nophoto)
                                        .into(faceImage);
                            }
                        } else {
                            // Below API 17 there is no destroyed check. Any exception from
                            // starting the load is caught and ignored, leaving the view as it was.
                            Glide.with(context)
                                    .load(facePath)
                                    .transform(new RoundedCornersTransform(context, 36, 0))
                                    .placeholder(R.drawable.nophoto)
                                    .into(faceImage);
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                faceImage.setVisibility(View.GONE);
            }

            // The messages come after every view is filled, so the user sees the defaults or the
            // partial values together with the reason. A 0 state shows nothing.
            if (errorState == 1)
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            if (errorState == 2)
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", context);
        }
    }
}
