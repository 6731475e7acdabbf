/*
 * Loads a list of match fixtures as JSON, turns them into filter spinners and list rows, and sends
 * match predictions back to a server. onActivityCreated wires the views and calls
 * loadFixtures(true), which builds the request URL from the season, team and competition fields
 * and starts a FixturesLoadTask. That task parses the fetched or cached JSON into fixtureRows on a
 * background thread, then populateViews builds the header spinners and the RecyclerView adapter on
 * the main thread. Choosing a spinner entry sets one filter field and reloads, while a vote click
 * starts a VoteTask whose success reloads with filters cleared and may show an interstitial ad.
 * The filter strings, fixtureRows, loadStatus, finishedMatchIndex and voteResult are fragment
 * fields written by the tasks and read by the main-thread code.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixturesFragment extends Fragment {

    /**
     * Receives the filter header views built in populateViews, while match rows go to
     * recyclerView; onPreExecute empties it before each load, so headers never pile up across
     * reloads.
     */
    LinearLayout matchesLayout;
    LinearLayout topMenuLayout;
    SwipeRefreshLayout swipeRefresh;
    Button predictorsButton;
    Button fixturesListButton;
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    private FixturesLoadTask fixturesTask;
    /**
     * This starting value carries no filter parameters, and loadFixtures rebuilds it before every
     * fetch.
     */
    private String fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode+ "&lang=" + AppConfig.language;
    private Context context = null;

    /**
     * The current filter values, sent as the season, vsteam and compe query parameters; each
     * starts empty, is set by its spinner, and is cleared again by loadFixtures(true).
     */
    private String season = "";
    private String team = "";
    private String competition = "";
    String pendingFilter = "";

    Drawable emptyDrawable = null;
    Drawable firstIconDrawable = null;
    Drawable secondIconDrawable = null;
    Drawable thirdIconDrawable = null;
    Drawable arrowDrawable = null;
    Drawable arrowUpDrawable = null;
    Drawable textDrawable = null;
    /**
     * Last vertical scroll offset in pixels, read by the scroll listener to decide whether the top
     * menu shows.
     */
    int scrollOffset = 0;
    boolean isBusy = false;
    /**
     * True while a delayed top menu change is queued, so setTopMenuVisibility posts at most one
     * change at a time.
     */
    boolean menuChangePending = false;

    /**
     * Written by FixturesLoadTask on its background thread and read by populateViews afterwards;
     * fixtureRows is replaced with a new list at the start of each fetch.
     */
    JSONArray fixturesArray = null;
    ArrayList<EventItem> fixtureRows = null;
    /**
     * Result of the last fetch: 0 when data came from the network or an offline cache read, 1 when
     * an exception was thrown, and 2 when the online fetch returned nothing and the cache was read
     * instead; populateViews shows a message for 1 and 2.
     */
    private int loadStatus = 0;
    /**
     * Index in the fetched fixtures array of the finished match to scroll to, or -1 when the load
     * has none.
     */
    int finishedMatchIndex = -1;
    /**
     * Index of the current season in the season spinner; only at 0 does the list get its leading
     * menu row and does scrolling hide or show the top menu.
     */
    int selectedFilterIndex = 0;
    /**
     * Response body of the last vote request, or "err" when it failed; VoteTask decides success
     * from this field alone.
     */
    String voteResult = "";
    int pendingVotes = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the tasks, dialogs and ads have a context; onDestroy sets it to null, which
        // makes loadFixtures skip new fetches.
        context = getActivity();
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fixtures, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        matchesLayout = view.findViewById(R.id.matchesmasterlayout);
        topMenuLayout = view.findViewById(R.id.topmenulayout);
        swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);
        predictorsButton = view.findViewById(R.id.btnpredictors);
        fixturesListButton = view.findViewById(R.id.btnfixaslist);
        recyclerView = view.findViewById(R.id.rvmatches);

    }

    /**
     * Posts one delayed visibility change for the top menu. While a change is queued, further
     * calls post nothing; the flag stays true until the queued runnable runs and resets it, so
     * rapid scroll events produce one change, not one per event.
     */
    private void setTopMenuVisibility(final int visibility, int delay) {
        if (!menuChangePending) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    topMenuLayout.setVisibility(visibility);
                    menuChangePending = false;
                }
            }, delay);

        }
        menuChangePending = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout manager is kept in a field because the adapter's scroll callback uses it to
        // jump to the finished match.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The two thresholds give a gap where nothing changes: scrolling down to 450 hides
                // the menu after 500 ms, scrolling back to 250 leaves it hidden, and only below
                // 100 does it show again, after 100 ms.
                if (selectedFilterIndex == 0) {
                    scrollOffset = recyclerView.computeVerticalScrollOffset();
                    if (scrollOffset > 400 && topMenuLayout.getVisibility() == View.VISIBLE) {
                        setTopMenuVisibility(View.GONE, 500);
                    }
                    if (scrollOffset < 100 && topMenuLayout.getVisibility() == View.GONE) {
                        setTopMenuVisibility(View.VISIBLE, 100);
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

        });

        swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads with the current filters kept, unlike the first load,
                // which clears them.
                loadFixtures(false);
            }
        });


        // If a drawable cannot be loaded for lack of memory, the error is swallowed and that field
        // and the ones after it stay null.
        try {
            textDrawable = ContextCompat.getDrawable(context, R.drawable.onlytext2);
            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow);
            arrowUpDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow_up);
        } catch (OutOfMemoryError oom) {

        }

        // Each button gets a listener only if the layout provides it, so a layout without either
        // still works.
        if (fixturesListButton != null) {
            fixturesListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConfig.pollsEnabled = true;
                    Intent intent = new Intent(getActivity(), FixturesList.class);
                    startActivity(intent);
                }
            });
        }

        if (predictorsButton != null) {
            predictorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The predictors screen opens only when online; otherwise a message is shown
                    // and nothing starts.
                    if (AppUtils.isOnline(context)) {
                        AppConfig.pollsEnabled = true;
                        Intent intent = new Intent(getActivity(), TopPredictors.class);
                        startActivity(intent);
                    } else {
                        AppUtils.showMessage("Please go online to view Top match predictors", context);
                    }
                }
            });
        }

        // The first load clears any filter left from before, so the server returns its default
        // view.
        loadFixtures(true);

        // One interstitial is created per fragment and loaded now, so it is ready by the time a
        // vote succeeds.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adLoaded = true;
            }
            // After the ad is closed it is marked unavailable and a new one is requested, so the
            // next vote can show a fresh ad once onAdLoaded fires again.
            public void onAdClosed() {
                adLoaded = false;
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });


    }

    InterstitialAd interstitialAd;
    boolean adLoaded = false;

    /**
     * Rebuilds the fixtures URL from the filter fields, starts a new fetch, and sets the activity
     * title to show online or offline state. With reset true all three filters are cleared first;
     * with false the values chosen in the spinners are kept. Every path returns true.
     */
    public boolean loadFixtures(boolean reset) {
        if (reset) {
            season = "";
            team = "";
            competition = "";
        }
        try {
            // Team and competition go through URLEncoder, so a value such as "A B" is sent as
            // "A+B"; the season is appended as it is.
            fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + season + "&vsteam=" + URLEncoder.encode(team, "UTF-8") + "&compe=" + URLEncoder.encode(competition, "UTF-8")+ "&lang=" + AppConfig.language;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A fetch starts only while the fragment is attached and holds a context, and cancels the
        // one before it, so only the latest fills the list.
        if (isAdded() && context != null) {
            if (fixturesTask != null) {
                fixturesTask.cancel(true);
            }
            fixturesTask = new FixturesLoadTask(context);
            fixturesTask.execute();
        }
        // Once the fragment is gone, as when a vote is answered after the user left, there is no
        // title to set.
        if (!isAdded() || context == null) {
            return true;
        }

        // Also sets AppConfig.offlineMode, and the title gains " (offline)" when there is no
        // connection.
        if (AppUtils.isOnline(context)) {
            AppConfig.offlineMode = false;
            getActivity().setTitle(getResources().getString(R.string.app_name));
        }else {
            AppConfig.offlineMode = true;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }
        return true;
    }

    /**
     * After a successful vote, the draw from AppUtils.randomInt decides between a plain thank-you
     * and a thank-you followed by an interstitial.
     */
    private void showVoteConfirmation(final Context context) {
        if (AppUtils.randomInt(1, 2) == 2) {
            AppUtils.showMessage("Thank you for your prediction! Showing ad...", context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The ad is shown one second later and only if one has loaded by then;
                    // otherwise only the message appears.
                    if (adLoaded && interstitialAd != null) {
                        interstitialAd.show();
                    }
                }
            }, 1000);
        }else{
            AppUtils.showMessage("Thank you for your prediction!", context);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        /* Cancel any running fetch task and drop the context reference */
        try {
            // Only a task in the RUNNING state is cancelled; the task and context references are
            // dropped either way, and any exception here is ignored.
            if (fixturesTask != null && fixturesTask.getStatus() == AsyncTask.Status.RUNNING) {
                fixturesTask.cancel(true);
            }
            fixturesTask = null;
            context = null;
        } catch (Exception e) {

        }

    }





    /**
     * Posts one prediction off the main thread. execute(nid, pre) passes the match id and the
     * chosen prediction; on success the result is reported and the list reloads, and on failure an
     * error message is shown.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {

        /**
         * Keeps the context given at creation, so the result can still be shown after the fragment
         * nulls its own context in onDestroy.
         */
        private Context context;

        public VoteTask(Context context) {
            this.context = context;

        }

        /**
         * Expects at least two parameters, the match id and the prediction; the return value is
         * always null because the outcome is left in voteResult.
         */
        protected String runVote(String... params) {
            sendVote(params[0], params[1]);

            return null;
        }


        /**
         * The argument is ignored; only the shared voteResult field counts. A body of exactly "ok"
         * shows the thank-you and reloads with filters reset so the new prediction counts appear,
         * and any other body, including "err", shows the error message.
         */
        protected void handleVoteResult(String result) {
            if (voteResult.equals("ok")) {
                showVoteConfirmation(context);
                loadFixtures(true);
            }else{
                AppUtils.showMessage("Error voting. Please try again", context);
            }

        }

        @Override
        protected void onCancelled() {
            // sendVote cancels the task when the vote could not be sent, so voteResult is "err".
            handleVoteResult(null);
        }

        protected void updateProgress(Integer ... params) {

        }


        /**
         * Runs on a background thread, so the network call in sendVote does not block the UI.
         */
        @Override
        protected String doInBackground(String... params) {
            return runVote(params);
        }


        @Override
        protected void onPostExecute(String result) {
            handleVoteResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }


        /**
         * Sends the vote as a form POST and stores the response body in voteResult. Every
         * IOException, timeout or bad URL sets voteResult to "err" and cancels the task, and the
         * connection is closed in all cases.
         */
        public void sendVote(String nid, String pre) {
            HttpURLConnection urlConnection = null;
            try {
                // Only the user id is URL-encoded; nid, pre and the key are appended as they are.
                String data = "nid=" + nid + "&pre=" + pre + "&key=" + AppConfig.apiKey + "&os=android&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8");
                URL url = new URL(AppConfig.predictionAnswerUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 14 seconds and reading up to 10 seconds before a
                // SocketTimeoutException ends the attempt.
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setRequestProperty("Hashed-ID", AppConfig.deviceId);
                // The declared length and the written body both come from data.getBytes() with the
                // same default charset, so they match.
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                out.write(data.getBytes());
                out.flush();
                out.close();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // Whatever the server returns becomes voteResult, and handleVoteResult compares it
                // with "ok".
                voteResult = StreamUtils.readStream(in);
            } catch (MalformedURLException e) {
                voteResult = "err";
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, which
                // shows the error through handleVoteResult.
                cancel(true);
            } catch (SocketTimeoutException e) {
                voteResult = "err";
                cancel(true);
            } catch (IOException e) {
                voteResult = "err";
                cancel(true);
            } finally {
                // Closing in finally means the connection is released on success and on each
                // caught failure alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }

        }

    }





    /***************FIXTURES LOAD TASK************/

    private class FixturesLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * FixturesLoadTask clears the view in onPreExecute, parses the fixtures in the background,
         * and builds the headers and adapter in onPostExecute; this field keeps the context it was
         * started with.
         */
        private Context context;
        /**
         * Set to 1 when any fixture has vtype 2 or 3, and passed to the adapter; a new task starts
         * at 0.
         */
        int hasExtraRows = 0;

        public FixturesLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Fetches the fixtures JSON and parses each entry of its "fixtures" array into an
         * EventItem in fixtureRows. Online, a good response is also written to the cache file; a
         * null response falls back to the cache with status 2; offline, the cache is read
         * directly.
         */
        protected Void fetchFixtures(Void... params) {

            // Resetting these first means a load that fails before parsing leaves an empty list
            // and no scroll target, not rows from an earlier load.
            fixtureRows = new ArrayList<>();
            finishedMatchIndex = -1;
            JSONObject jsonObj = null;

            JsonFetcher jsonFetcher = new JsonFetcher();

            try {

                // Set inside the try so a thrown exception can overwrite it with 1 in the catch
                // below.
                loadStatus = 0;
                if (AppUtils.isOnline(context)) {
                    jsonObj = jsonFetcher.fetchJson(fixturesUrl, AppConfig.teamCode);
                    if (jsonObj != null) {
                        jsonFetcher.writeToFile(jsonObj.toString(), context, AppConfig.cacheFixturesFile);
                    } else {
                        jsonObj = jsonFetcher.readFromFile(context, AppConfig.cacheFixturesFile);
                        loadStatus = 2;
                    }
                } else {
                    jsonObj = jsonFetcher.readFromFile(context, AppConfig.cacheFixturesFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadStatus = 1;
            }

            // With neither network nor cache data there is nothing to parse; populateViews then
            // builds no rows from the empty list.
            if (jsonObj ==null) {
                return null;
            }

            try {
                // getJSONArray and each getString throw JSONException if a key is missing, which
                // ends the loop; rows added before that entry stay in fixtureRows and are shown.
                fixturesArray = jsonObj.getJSONArray("fixtures");

                for (int i = 0; i < fixturesArray.length(); i++) {
                    JSONObject fixtureObj = fixturesArray.getJSONObject(i);

                    String ftype = fixtureObj.getString("type");
                    String fgtype = fixtureObj.getString("gtype");
                    String fdates = fixtureObj.getString("dates");
                    String ftheg = fixtureObj.getString("theg");
                    String fvid = fixtureObj.getString("vid");
                    String fnid = fixtureObj.getString("nid");

                    String ft1 = fixtureObj.getString("t1");
                    String ft2 = fixtureObj.getString("t2");
                    String fscore = fixtureObj.getString("score");
                    String flor = fixtureObj.getString("lor");
                    String fres = fixtureObj.getString("res");
                    String fprewin = fixtureObj.getString("prewin");
                    String fpredraw = fixtureObj.getString("predraw");
                    String fprelose = fixtureObj.getString("prelose");
                    String fpreall = fixtureObj.getString("preall");
                    String fmypre = fixtureObj.getString("mypre");
                    String fballiper = fixtureObj.getString("balliper");
                    String fballkata = fixtureObj.getString("ballkata");
                    String ftv = fixtureObj.getString("tv");
                    String fchannel = fixtureObj.getString("channel");
                    String fvtext = fixtureObj.getString("vtext");
                    String fextra = fixtureObj.getString("extra");
                    String fyellowiper = fixtureObj.getString("yellowiper");
                    String fyellowkata = fixtureObj.getString("yellowkata");
                    String frediper = fixtureObj.getString("rediper");
                    String fredkata = fixtureObj.getString("redkata");
                    String fscoreriper = fixtureObj.getString("scoreriper");
                    String fscorerkata = fixtureObj.getString("scorerkata");

                    String fplayed = fixtureObj.getString("played");
                    String fyear = fixtureObj.getString("year");
                    String fmonth = fixtureObj.getString("month");
                    String fday = fixtureObj.getString("day");
                    String fhour = fixtureObj.getString("hour");
                    String fmins = fixtureObj.getString("mins");

                    String fgipedo = fixtureObj.getString("gipedo");
                    String fgipedomap = fixtureObj.getString("gipedomap");
                    String fttext = fixtureObj.getString("ttext");
                    String fturl = fixtureObj.getString("turl");
                    // The server sends vtype as a string, so it is parsed into an int here.
                    int fvtype = Integer.parseInt(fixtureObj.getString("vtype"));

                    if (fvtype == 2 || fvtype == 3) {
                        hasExtraRows = 1;
                    }

                    // Either label marks a finished match. The loop keeps overwriting the index,
                    // so the last matching row wins; a load with none leaves it at -1.
                    if (fvtype == 1 &&
                            (ftheg.equals("Finished") || ftheg.equals("Προηγούμενοι Αγώνες"))) {
                        finishedMatchIndex = i;
                    }

                    // The two zeros and the field order follow the EventItem constructor, which
                    // takes every parsed value in this sequence.
                    EventItem fixtureItem = new EventItem(0, fvtype, ftype, fgtype, fdates, ftheg, 0,
                            fvid, fvtext, fextra, fyellowiper, fyellowkata, frediper, fredkata,
                            fscoreriper, fscorerkata, fplayed, fchannel, ft1, ft2, fscore, flor, fres,
                            fnid, fprewin, fpredraw, fprelose, fpreall, fmypre, fballiper, fballkata,
                            fyear, fmonth, fday, fhour, fmins, fgipedo, fgipedomap, fttext, fturl);

                    fixtureRows.add(fixtureItem);
                }

            } catch (final JSONException e) {
                // Only a JSON error is caught here, and fixtureRows keeps the entries parsed
                // before it.
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch: hides the top menu, removes the previous
            // headers and starts the refresh spinner.
            topMenuLayout.setVisibility(View.GONE);
            matchesLayout.removeAllViews();
            // Posting to the view's queue lets the spinner start even if the SwipeRefreshLayout
            // has not been laid out yet.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchFixtures(params);
        }

        /**
         * Builds the screen from fixtureRows on the main thread. Entries of type header,
         * headercomp and headervs become a label with a spinner in matchesLayout for season,
         * competition and team; entries of type headerresrow, label and g go in list order to the
         * adapter; other types are dropped.
         */
        protected void populateViews(Void result) {
            try {

                ArrayList<EventItem> allItems = new ArrayList<EventItem>();

                // spinnerPadding converts 30 dp to pixels for the right padding of each spinner.
                if (fixtureRows != null) {

                    float spinnerPadding = AppUtils.dpToPx(30.0f, context);
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int screenWidth = metrics.widthPixels;


                    for (int i = 0; i < fixtureRows.size(); i++) {

                        final EventItem item = fixtureRows.get(i);

                        // The season filter; its label is plain text, unlike the team filter,
                        // which renders HTML.
                        if (item.type.equals("header")) {

                            LinearLayout fixturesHeaderLayout = new LinearLayout(context);
                            fixturesHeaderLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            headerParams.setMargins(8, 8, 8, 0);
                            fixturesHeaderLayout.setLayoutParams(headerParams);

                            TextView filterLabel = new TextView(context);
                            filterLabel.setText(item.title);
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);

                            LinearLayout.LayoutParams fixtureParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            fixtureParams.setMargins(4, 2, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fixtureParams);

                            filterLabel.setTextSize(12);
                            fixturesHeaderLayout.addView(filterLabel);

                            String filterString = item.options;
                            // The options string is split on literal dots, so "A.B.C" gives three
                            // entries; an empty string gives one empty entry.
                            String[] filterValues = filterString.split("\\.");
                            final Spinner filterSpinner = new Spinner(context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filterValues);

                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            filterSpinner.setAdapter(spinnerArrayAdapter);
                            // Each spinner is a third of the screen wide, so 360 pixels on a
                            // screen 1080 pixels wide.
                            LinearLayout.LayoutParams headerSpinnerParams = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
                            filterSpinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            filterSpinner.setLayoutParams(headerSpinnerParams);

                            // Each load builds a new spinner and listener, so firstSelection
                            // starts true again every time.
                            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstSelection = true; //because first selection for this spinner is default value

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary); //change text on first spinner row
                                        ((TextView) parent.getChildAt(0)).setTextSize(13.0f);
                                        //change color spinner too
                                        filterSpinner.getBackground().setColorFilter(ContextCompat.getColor(context,
                                                R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    } catch (Exception e) {
                                    }

                                    // setSelection below makes the spinner report the preset entry
                                    // once; skipping that report stops every rebuild from starting
                                    // yet another load.
                                    if (firstSelection) {
                                        firstSelection = false;
                                    } else {
                                        // The chosen text becomes the season filter, and
                                        // loadFixtures(false) keeps the other two filters.
                                        season = parent.getItemAtPosition(position).toString();
                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + season + "&vsteam=" + team + "&compe=" + competition+ "&lang=" + AppConfig.language;

                                        loadFixtures(false);

                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                            });

                            //set initial selection
                            int idx = 0;
                            // Picks the entry equal to the current season so the spinner shows the
                            // active filter; with several equal entries the last one wins, and
                            // with none it stays on entry 0.
                            for (int z = 0; z < filterValues.length; z++) {
                                if (filterValues[z].equals(season)) {
                                    idx = z;
                                }
                            }

                            // Because this runs before the leading row check below, a season
                            // header at position 0 decides in the same pass whether the menu row
                            // is added.
                            selectedFilterIndex = idx;
                            filterSpinner.setSelection(idx);
                            fixturesHeaderLayout.addView(filterSpinner);
                            matchesLayout.addView(fixturesHeaderLayout);
                        }


                        // The competition filter, built the same way as the season filter but
                        // setting competition when an entry is chosen.
                        if (item.type.equals("headercomp")) {

                            LinearLayout fixturesHeaderLayout = new LinearLayout(context);
                            fixturesHeaderLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            headerParams.setMargins(8, 8, 8, 0);
                            fixturesHeaderLayout.setLayoutParams(headerParams);

                            TextView filterLabel = new TextView(context);
                            filterLabel.setText(item.title);
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);

                            LinearLayout.LayoutParams fixtureParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            fixtureParams.setMargins(4, 2, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fixtureParams);

                            filterLabel.setTextSize(12);
                            fixturesHeaderLayout.addView(filterLabel);

                            String filterString = item.options;
                            String[] filterValues = filterString.split("\\.");
                            final Spinner filterSpinner = new Spinner(context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filterValues);

                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            filterSpinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams headerSpinnerParams = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
                            filterSpinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            filterSpinner.setLayoutParams(headerSpinnerParams);

                            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstSelection = true; //because first selection for this spinner is default value

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary); //change text on first spinner row
                                        ((TextView) parent.getChildAt(0)).setTextSize(13.0f);
                                        //change color spinner too
                                        filterSpinner.getBackground().setColorFilter(ContextCompat.getColor(context,
                                                R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    } catch (Exception e) {
                                    }

                                    if (firstSelection) {
                                        firstSelection = false;
                                    } else {
                                        // Only the competition changes here; season and team keep
                                        // their current values on the reload.
                                        competition = parent.getItemAtPosition(position).toString();
                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + season + "&vsteam=" + team + "&compe=" + competition+ "&lang=" + AppConfig.language;

                                        loadFixtures(false);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                            });

                            //set initial selection
                            int idx = 0;
                            // Preselects the entry matching the current competition, or entry 0
                            // when none matches.
                            for (int z = 0; z < filterValues.length; z++) {
                                if (filterValues[z].equals(competition)) {
                                    idx = z;
                                }
                            }
                            filterSpinner.setSelection(idx);
                            fixturesHeaderLayout.addView(filterSpinner);
                            matchesLayout.addView(fixturesHeaderLayout);
                        }

                        // The team filter, built like the others but with its label rendered as
                        // HTML.
                        if (item.type.equals("headervs")) {
                            LinearLayout fixturesHeaderLayout = new LinearLayout(context);
                            fixturesHeaderLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            headerParams.setMargins(8, 8, 8, 0);
                            fixturesHeaderLayout.setLayoutParams(headerParams);

                            TextView filterLabel = new TextView(context);
                            try {
                                // If AppUtils.fromHtml throws, Html.fromHtml is used instead, with
                                // the legacy mode flag on API level N and later, where that
                                // overload exists.
                                filterLabel.setText(AppUtils.fromHtml(item.title));
                            } catch(Exception e) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    filterLabel.setText(Html.fromHtml(item.title, Html.FROM_HTML_MODE_LEGACY));
                                }else {
                                    filterLabel.setText(Html.fromHtml(item.title));
                                }
                            }
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);

                            LinearLayout.LayoutParams fixtureParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            fixtureParams.setMargins(4, 2, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fixtureParams);

                            filterLabel.setTextSize(12);
                            fixturesHeaderLayout.addView(filterLabel);

                            String filterString = item.options;
                            String[] filterValues = filterString.split("\\.");
                            final Spinner filterSpinner = new Spinner(context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filterValues);

                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            filterSpinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams headerSpinnerParams = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
                            filterSpinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            filterSpinner.setLayoutParams(headerSpinnerParams);

                            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstSelection = true; //because first selection for this spinner is default value

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary); //change text on first spinner row
                                        ((TextView) parent.getChildAt(0)).setTextSize(13.0f);
                                        //change color spinner too
                                        filterSpinner.getBackground().setColorFilter(ContextCompat.getColor(context,
                                                R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    } catch (Exception e) {
                                    }

                                    if (firstSelection) {
                                        firstSelection = false;
                                    } else {
                                        // The chosen team becomes the vsteam filter, and the
                                        // reload keeps season and competition.
                                        team = parent.getItemAtPosition(position).toString();
                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + season + "&vsteam=" + team + "&compe=" + competition+ "&lang=" + AppConfig.language;

                                        loadFixtures(false);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                            });

                            //set initial selection
                            int idx = 0;
                            for (int z = 0; z < filterValues.length; z++) {
                                if (filterValues[z].equals(team)) {
                                    idx = z;
                                }
                            }
                            filterSpinner.setSelection(idx);
                            fixturesHeaderLayout.addView(filterSpinner);
                            matchesLayout.addView(fixturesHeaderLayout);
                        }


                        // ALL RESULTS EXCEPT HEADERS GO TO THE RECYCLER VIEW
                        if (i == 0 && selectedFilterIndex==0) {

                            // On the first entry, and only when the first season is selected, the
                            // top menu is shown and an EventItem(-1) goes first in the list as a
                            // leading row.
                            topMenuLayout.setVisibility(View.VISIBLE);
                            allItems.add(new EventItem(-1));
                        }
                        // These three types are the only entries passed to the adapter; headers
                        // have already been placed in matchesLayout.
                        if (item.type.equals("headerresrow")) {
                            allItems.add(item);
                        }
                        if (item.type.equals("label")) {
                            allItems.add(item);
                        }
                        if (item.type.equals("g")) {
                            allItems.add(item);
                        }

                    }



                    // hasExtraRows tells the adapter whether any fixture had vtype 2 or 3.
                    FixturesAdapter fixturesAdapter = new FixturesAdapter(allItems, hasExtraRows);
                    if (fixturesAdapter != null) {
                        fixturesAdapter.setOnVoteClickListener(new FixturesAdapter.OnVoteClickListener() {
                            @Override
                            public void onVoteClick(String nid, String pre, int pos) {
                                // The vote goes out only when online; otherwise a message in the
                                // current language is shown and no task starts.
                                if (AppUtils.isOnline(context)) {
                                    new VoteTask(context).execute(nid, pre);
                                } else {
                                    // Any language other than "en" gets the Greek string resource.
                                    if (AppConfig.language.equals("en")) {
                                        AppUtils.showMessage(getResources().getString(R.string.voteoff_en), getActivity());
                                    }else{
                                        AppUtils.showMessage(getResources().getString(R.string.voteoff_gr), getActivity());
                                    }


                                }

                            }
                        });



                        fixturesAdapter.setOnScrollTaskCompletedListener(new FixturesAdapter.OnScrollTaskCompletedListener() {
                            @Override
                            public void onScrollTaskCompleted() {
                                try {
                                    // finishedMatchIndex counts entries of the fetched array, so
                                    // index 10 scrolls to list position 7, keeping three rows
                                    // above it in view; at -1 nothing scrolls, and any exception
                                    // is ignored.
                                    if (finishedMatchIndex>-1) {

                                        layoutManager.scrollToPositionWithOffset(finishedMatchIndex-3, 0);

                                    }
                                } catch (Exception e) {
                                }
                            }
                        });


                        // Setting a new adapter replaces all rows from the previous load at once.
                        recyclerView.setAdapter(fixturesAdapter);

                    }
                }

            } catch (Exception e) {
                // Any exception while building is only logged, and the status messages and spinner
                // stop below still run.
                Log.d("FIX", e.toString());
            }

            // Status 1 means the fetch threw; status 2 means the server gave nothing and cached
            // data, if any, is shown.
            if (loadStatus == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }

            if (loadStatus == 2) {
                AppUtils.showMessage("Error retrieving fixtures data. Check your internet connection and click refresh to try again", context);
            }

            // Stopping the refresh spinner is posted like starting it, so the two run in queue
            // order on the view.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, but only if the task was not
            // cancelled, so a load replaced by a newer one never builds views.
            populateViews(result);
        }
    }


}
