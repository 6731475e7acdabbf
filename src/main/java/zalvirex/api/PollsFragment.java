/*
 * Shows a scrolling list of polls that comes from a JSON feed. Unanswered polls get radio choices
 * and a vote button, answered polls get result bars, and label rows and native ads are mixed in.
 * refreshPolls starts a LoadPollsTask. Its background step fetches the feed and caches it, or
 * reads the cache, then parses it into pollItems, and its UI step rebuilds every row in
 * pollsContainer. A vote runs VoteTask, which POSTs the chosen question and poll ids and, on an
 * "ok" reply, shows feedback, sometimes an interstitial ad, and calls refreshPolls again. The
 * tasks share fragment fields (loading, loadStatus, pollItems, voteResult, scrollY), and the host
 * activity must implement CountersListener.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avocarrot.sdk.Avocarrot;
import com.avocarrot.sdk.mediation.ResponseStatus;
import com.avocarrot.sdk.nativeassets.NativeAssetsAd;
import com.avocarrot.sdk.nativeassets.NativeAssetsAdPool;
import com.avocarrot.sdk.nativeassets.NativeAssetsConfig;
import com.avocarrot.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.avocarrot.sdk.nativeassets.model.AdChoice;
import com.avocarrot.sdk.nativeassets.model.Image;
import com.avocarrot.sdk.nativeassets.model.NativeAssets;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle sets things up in order: onAttach takes the CountersListener, onCreate takes the
 * activity as context, onViewCreated finds the views, and onActivityCreated wires the listeners,
 * starts the first load and prepares the interstitial.
 */
public class PollsFragment extends Fragment {

    /**
     * onPreExecute empties this at the start of each load, and onPostExecute refills it from
     * pollItems, so it only ever holds rows from one load.
     */
    LinearLayout pollsContainer;
    SwipeRefreshLayout swipeRefresh;
    ScrollView scrollView;
    /**
     * Set in onAttach. onPostExecute calls it with no null check, so a load must not finish before
     * attachment.
     */
    CountersListener countersListener;

    /**
     * Holds the ad from the last NativeAssetsAdPool.load call. A later nativead entry replaces it,
     * so onDestroy destroys only the most recent one.
     */
    NativeAssetsAd nativeAd;
    /**
     * Created in onActivityCreated and reloaded after each close. showVoteFeedback shows it only
     * while adLoaded is true.
     */
    InterstitialAd interstitialAd;

    /**
     * The most recent load. refreshPolls cancels it before it starts a new one, and onDestroy
     * cancels it if it is still running.
     */
    private LoadPollsTask loadPollsTask;
    /**
     * Built once here and again at the start of each refreshPolls call, so changes to the language
     * or uniqueId are picked up on the next load. doInBackground reads it from the worker thread.
     */
    private String pollsUrl = AppConfig.pollsUrl + "&uniqueID=" + AppConfig.uniqueId + "&lang=" + AppConfig.language;
    /**
     * The activity, captured in onCreate and cleared in onDestroy. refreshPolls and
     * setMenuVisibility treat null as "fragment gone".
     */
    private Context context = null;

    Button suggestButton = null;
    ProgressBar progressBar = null;
    /**
     * Stays null if loading the drawable runs out of memory, and link rows are then drawn without
     * an icon.
     */
    Drawable downloadIcon = null;
    /**
     * True from onPreExecute until the end of onPostExecute. setMenuVisibility uses it so that
     * showing the page does not start a second load over a running one.
     */
    boolean loading = false;
    /**
     * Written by the worker thread in doInBackground. pollItems, below, is read on the UI thread
     * only after that method has returned.
     */
    JSONArray pollsJson = null;
    /**
     * doInBackground replaces this with a new empty list at the start of every run. If no JSON is
     * obtained it stays empty, and onPostExecute draws no rows.
     */
    ArrayList<WallPost2> pollItems = null;
    /**
     * Reset to 0 at the start of each background run. Reading the cache while offline leaves it at
     * 0, so that case shows no message.
     */
    private int loadStatus = 0; //0: ok, 1: load error, 2: fetch failed, loaded from cache
    /**
     * The body of the last vote response, or "err" after a network or URL failure. onVoteResult
     * compares it with "ok".
     */
    String voteResult = "";
    /**
     * Set to the voted poll's y offset before the vote is sent. Each onPostExecute scrolls there
     * after a delay and then resets it to 0, so a plain reload scrolls to the top.
     */
    int scrollY = 0;
    /**
     * Set by the interstitial listener when an ad arrives and cleared when it closes. It gates
     * interstitialAd.show().
     */
    boolean adLoaded = false;

    public PollsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run by now, so getActivity() returns the host that was checked for
        // CountersListener.
        context = getActivity();
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_polls, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LoadPollsTask uses pollsContainer, progressBar, swipeRefresh and scrollView without null
        // checks, so fragment_polls must contain all of these ids.
        pollsContainer = view.findViewById(R.id.pollsmasterlayout);
        progressBar = view.findViewById(R.id.polls_progress_bar);
        suggestButton = view.findViewById(R.id.createyourpoll);
        swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);
        scrollView = view.findViewById(R.id.pollscroll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (suggestButton != null) {
            suggestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The suggest screen opens only while AppUtils reports the device online, and
                    // statsEnabled is switched off before that activity starts. Offline, only a
                    // message is shown.
                    if (AppUtils.isOnline(getActivity())) {

                        Intent intent = new Intent(getActivity(), FragmentPolls_Suggest.class);
                        AppConfig.statsEnabled = false;
                        context.startActivity(intent);

                    } else
                        AppUtils.showMessage("Please go online to suggest a poll", getActivity());
                }
            });

        }
        // Pull-to-refresh goes through the same refreshPolls path as every other load.
        swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPolls();
            }
        });

        // OutOfMemoryError is caught so that failing to decode this icon does not stop the screen.
        // downloadIcon then stays null.
        try {
            downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_right);
        } catch (OutOfMemoryError e) {
            downloadIcon = null;
        }

        // This first load may overlap one started by setMenuVisibility. refreshPolls cancels the
        // earlier task, so only the last one fills the list.
        refreshPolls();

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
        AdRequest adRequest = null;
        // An adConsent of 1 adds AdMob's "npa"="1" extra, which requests non-personalised ads.
        // onAdClosed repeats the same choice for the next ad.
        if (AppConfig.adConsent == 1){
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        else{
            adRequest = new AdRequest.Builder().build();
        }
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            // From here until the ad is closed, a vote may show it.
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdClosed() {
                // Each interstitial is shown at most once: closing it clears the flag and requests
                // the next ad with the same consent rule as the first request.
                adLoaded = false;
                AdRequest adRequest = null;
                if (AppConfig.adConsent == 1) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                } else {
                    adRequest = new AdRequest.Builder().build();
                }
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement CountersListener throws, so the
        // fragment cannot run without a listener for onPostExecute.
        if (context instanceof CountersListener) {
            this.countersListener = (CountersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotifyCountersListener");
        }
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        // The context and activity checks make calls that arrive before onCreate or after
        // onDestroy do nothing here except pass through to super.
        if (visible && (context != null) && (getActivity() != null)) {
            // A load starts on becoming visible only when none is running and pollsCount is not
            // "0".
            if ( (!loading) && (!AppConfig.pollsCount.equals("0")) ){
                refreshPolls();
            }
        }
        super.setMenuVisibility(visible);
    }

    /**
     * Always returns true. It rebuilds the URL, and if the fragment is attached it updates the
     * suggest button text and restarts the load. It then sets the activity title, adding an
     * offline suffix when AppUtils reports no connection.
     */
    public boolean refreshPolls() {
        pollsUrl = AppConfig.pollsUrl + "&uniqueID=" + AppConfig.uniqueId + "&lang=" + AppConfig.language;
        // Loading starts only while the fragment is attached and has a context. The title update
        // below runs only then as well.
        if (isAdded() && context != null) {
            // English gets the English label, and any other language gets the non-English text.
            suggestButton.setText((AppConfig.language.equals("en")) ? "Suggest your own poll" : "Προτείνετε τη δική σας δημοσκόπηση");
            // The task before is cancelled, so only the latest one fills the list.
            if (loadPollsTask != null) {
                loadPollsTask.cancel(true);
            }
            loadPollsTask = new LoadPollsTask(context);
            // execute runs doInBackground off the UI thread. onPreExecute and onPostExecute run on
            // the UI thread, before and after it.
            loadPollsTask.execute();
        }
        // Once the fragment is gone, as when a vote is answered after the user left, there is no
        // title to set.
        if (!isAdded() || context == null) {
            return true;
        }
        // The title is checked at the moment of the call, so a title set while offline keeps the
        // suffix until the next refresh.
        if (!AppUtils.isOnline(context)) {
            if (isAdded())
                getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        } else
            if (isAdded())
                getActivity().setTitle(getResources().getString(R.string.app_name));

        return true;
    }

    /**
     * Called on the UI thread from onVoteResult. When AppUtils.randomInt(1,2) returns 2, the ad
     * message is shown and the interstitial is shown one second later, but only if it has loaded
     * by then. Any other value shows only the thank-you message.
     */
    private void showVoteFeedback(final Context context){

        int random = AppUtils.randomInt(1,2);
        if (random == 2) {
            AppUtils.showMessage("Thank you for voting! Showing ad...", context);
            // The Handler is created on the calling thread, which is the UI thread here, so the
            // delayed show runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (adLoaded) {
                        if (interstitialAd != null) {
                            interstitialAd.show();
                        }
                    }
                }
            }, 1000);
        }
        else
            AppUtils.showMessage("Thank you for voting!", context);
    }

    @Override
    public void onDestroy() {
        // The running load is cancelled, and context is cleared so that a later refreshPolls, for
        // example from a VoteTask finishing after the user left, starts nothing. Any exception in
        // this cleanup is swallowed.
        super.onDestroy();
        try {
            if ( (loadPollsTask != null) && (loadPollsTask.getStatus() == AsyncTask.Status.RUNNING) ) {
                loadPollsTask.cancel(true);
            }
            loadPollsTask = null;
            context = null;
            // Destroys only the last native ad held in nativeAd.
            if (nativeAd != null)
                nativeAd.destroy();
        } catch (Exception ex) {}
    }

    /**
     * Notified once at the end of every load, whether the load succeeded, failed or used the
     * cache.
     */
    public interface CountersListener {
        void notifyCountersChanged();
    }

    /**
     * Keeps its own copy of the context given at construction, so it still has one after onDestroy
     * clears the fragment field. padding starts at 20 and is replaced in onPreExecute by 8dp
     * converted to pixels.
     */
    private class LoadPollsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        int padding = 20;

        public LoadPollsTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Online, a non-null fetch is written to the cache and a null fetch falls back to the
         * cache with loadStatus 2. Offline, the cache is read and loadStatus stays 0. A thrown
         * exception sets loadStatus to 1. If the exception comes from writeToFile after a good
         * fetch, json is still set, so the list is parsed and shown with the error message as
         * well.
         */
        protected Void doInBackground(Void... p) {
            pollItems = new ArrayList<WallPost2>();
            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject json = null;
            try {
                loadStatus = 0;
                if (AppUtils.isOnline(context)) {
                    json = jsonFetcher.fetchJson(pollsUrl, AppConfig.teamCode);
                    if (json != null) {
                        jsonFetcher.writeToFile(json.toString(), context, AppConfig.cachePollsFile);
                    } else {
                        json = jsonFetcher.readFromFile(context, AppConfig.cachePollsFile);
                        loadStatus = 2;
                    }
                } else {
                    json = jsonFetcher.readFromFile(context, AppConfig.cachePollsFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                loadStatus = 1;
            }
            // With no JSON from either source, pollItems stays empty. onPostExecute then draws
            // nothing but still reports loadStatus and notifies the listener.
            if (json == null)
                return null;
            try {
                // Every key is read with getString or getJSONArray, so an entry that lacks any of
                // them throws JSONException and ends the loop. Entries parsed before it are kept,
                // and later ones are dropped.
                pollsJson = json.getJSONArray("polls");
                for (int i = 0; i < pollsJson.length(); i++) {
                    JSONObject pollItem = pollsJson.getJSONObject(i);
                    String type = pollItem.getString("type");
                    String id = pollItem.getString("id");
                    String voted = pollItem.getString("voted");
                    String title = pollItem.getString("title");
                    String sby = pollItem.getString("sby");
                    String purlt = pollItem.getString("purlt");
                    String purl = pollItem.getString("purl");
                    JSONArray questions = pollItem.getJSONArray("questions");
                    pollItems.add(new WallPost2(type, title, id, voted, questions, sby, purlt, purl));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread before the background work. Clearing the container here means old
         * rows vanish as soon as a reload starts, and the spinner and progress bar show until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute(){
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            pollsContainer.removeAllViews();
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            // Vote buttons are padded by 8dp in pixels. Margins and other paddings in
            // onPostExecute are raw pixel numbers.
            padding = AppUtils.dpToPx(8, context);
        }

        /**
         * The whole row-building loop sits in one try. An exception from one entry, such as a
         * non-numeric qid, stops the remaining entries from being drawn, but the messages,
         * listener call, spinner reset and scroll below still run.
         */
        protected void onPostExecute(Void result) {
            try {
                progressBar.setVisibility(View.GONE);
                if (pollItems != null) {

                    for (int i = 0; i < pollItems.size(); i++) {
                        final WallPost2 poll = pollItems.get(i);

                        // The type is matched with separate ifs against "poll", "label" and
                        // "nativead". An entry of any other type adds no view.
                        if (poll.type.equals("poll")){
                            final LinearLayout pollLayout = new LinearLayout(context);
                            pollLayout.setOrientation(LinearLayout.VERTICAL);
                            pollLayout.setBackgroundColor(Color.WHITE);
                            pollLayout.setBackgroundResource(R.drawable.panelborder);
                            LinearLayout.LayoutParams pollLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // These margins and paddings are pixel values, not dp, so their
                            // on-screen size varies with screen density.
                            pollLayParams.setMargins(8, 10, 8, 8);
                            pollLayout.setPadding(8, 2, 8, 8);
                            pollLayout.setLayoutParams(pollLayParams);

                            TextView pollName = new TextView(context);
                            pollName.setText(poll.title);
                            pollName.setTextSize(14);
                            pollName.setTypeface(Typeface.DEFAULT_BOLD);
                            // If applying the configured dark colour throws, the title falls back
                            // to dark grey. The same fallback is used for link and result text
                            // below.
                            try {
                                pollName.setTextColor(AppConfig.colorDark);
                            } catch (Exception ex1) {
                                pollName.setTextColor(Color.DKGRAY);
                            }
                            pollName.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams polltextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            polltextParams.setMargins(4, 4, 4, 8);
                            pollName.setPadding(10, 4, 2, 2);
                            pollName.setLayoutParams(polltextParams);
                            pollLayout.addView(pollName);

                            // An empty suggestedBy string leaves out the line entirely.
                            if (!poll.suggestedBy.equals("")) {
                                //suggested by
                                TextView pollSuggested = new TextView(context);
                                pollSuggested.setText(poll.suggestedBy);
                                pollSuggested.setTextSize(11);
                                pollSuggested.setTextColor(AppConfig.colorGray);
                                pollSuggested.setBackgroundColor(Color.WHITE);
                                LinearLayout.LayoutParams firstTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                firstTextParams.setMargins(4, 0, 4, 10);
                                pollSuggested.setPadding(10, 0, 2, 2);
                                pollSuggested.setLayoutParams(firstTextParams);
                                pollLayout.addView(pollSuggested);
                            }

                            // The link row exists only when linkUrl is non-empty. It shows
                            // linkTitle, with the download icon on its left when that icon loaded.
                            if (!poll.linkUrl.equals("")) {
                                //link opened in a browser
                                final TextView pollLink = new TextView(context);
                                pollLink.setText(poll.linkTitle);
                                pollLink.setTextSize(14);
                                try {
                                    pollLink.setTextColor(AppConfig.colorDark);
                                } catch (Exception ex1) {
                                    pollLink.setTextColor(Color.DKGRAY);
                                }
                                pollLink.setBackgroundColor(Color.WHITE);
                                LinearLayout.LayoutParams firstTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                firstTextParams.setMargins(4, 0, 4, 10);
                                pollLink.setPadding(10, 0, 2, 2);
                                pollLink.setLayoutParams(firstTextParams);
                                if (downloadIcon != null)
                                    pollLink.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
                                pollLink.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v2) {
                                        if (poll.linkUrl.length() > 0) {
                                            Uri webpage = Uri.parse(poll.linkUrl);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                            // The browser intent is started only when some
                                            // installed app can handle the URI. With no handler
                                            // the tap does nothing, instead of throwing
                                            // ActivityNotFoundException.
                                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                });
                                pollLayout.addView(pollLink);
                            }


                            // voted equal to "0" means not yet answered and shows choices. Any
                            // other value shows results.
                            if (poll.voted.equals("0")) {

                                //not voted yet
                                final RadioGroup group = new RadioGroup(context);

                                for (int j = 0; j < poll.questions.length(); j++) {
                                    JSONObject row = poll.questions.getJSONObject(j);
                                    RadioButton button = new RadioButton(context);
                                    // Each radio id is the question id plus 50000. For qid "12"
                                    // the id is 50012, and the vote handler subtracts 50000 to
                                    // recover "12". A qid that is not an integer throws and ends
                                    // the row loop.
                                    button.setId(Integer.parseInt(row.getString("qid")) + 50000);
                                    button.setTextColor(Color.DKGRAY);
                                    button.setTextSize(15);
                                    button.setText(row.getString("q"));
                                    group.addView(button);
                                }
                                pollLayout.addView(group);

                                // The style is passed as the fourth constructor argument, the
                                // default style resource.
                                Button voteBtn = new Button(context, null, 0, R.style.Button2);
                                voteBtn.setBackgroundResource(R.drawable.oval_button_dark);
                                voteBtn.setText((AppConfig.language.equals("en")) ? "Vote" : "Ψήφισε");
                                voteBtn.setTextColor(Color.WHITE);
                                LinearLayout.LayoutParams voteBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                voteBtnParams.setMargins(8, 18, 8, 8);
                                voteBtn.setPadding(padding, padding, padding, padding);
                                voteBtn.setLayoutParams(voteBtnParams);

                                voteBtn.setOnClickListener(new View.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    public void onClick(View v2) {
                                        // A RadioGroup reports -1 when no button is checked, so a
                                        // vote cannot be sent without a choice.
                                        if (group.getCheckedRadioButtonId() == -1){
                                            AppUtils.showMessage("Please select your answer", context);
                                        }
                                        else {
                                            if (AppUtils.isOnline(context)) {
                                                if (Build.VERSION.SDK_INT > 10) { //remember the poll position to scroll back to after refresh
                                                    try {
                                                        // getY is the poll's offset inside pollsContainer,
                                                        // the scroll view's content. It is stored so the
                                                        // reload after a successful vote scrolls back to
                                                        // this poll.
                                                        scrollY = (int) pollLayout.getY();
                                                    } catch (Exception ex2) {
                                                    }
                                                }
                                                VoteTask task = new VoteTask(context);
                                                // For a checked id of 50012 and a poll id "7", the
                                                // task receives "12" and "7".
                                                int id = (group.getCheckedRadioButtonId());
                                                // The first argument is the question id and the
                                                // second is the poll id. VoteTask.castVote receives
                                                // them in that order as questionId and pollId.
                                                task.execute("" + (id - 50000), poll.id);
                                            }
                                            else {
                                                // Offline, no request is made, and the message comes
                                                // from string resources chosen by language.
                                                if (AppConfig.language.equals("en"))
                                                    AppUtils.showMessage(getResources().getString(R.string.voteoff_en), getActivity());
                                                else
                                                    AppUtils.showMessage(getResources().getString(R.string.voteoff_gr), getActivity());
                                            }
                                        }
                                    }
                                });
                                pollLayout.addView(voteBtn);
                            }
                            else {
                                //show results bar
                                for (int j = 0; j < poll.questions.length(); j++) {
                                    JSONObject row = poll.questions.getJSONObject(j);
                                    // "all" is the poll's total and "votes" is this answer's
                                    // count. For votes 30 of all 120, percVal is 30 * 100.0 / 120
                                    // = 25.0, and the row reads "(25%/30)". The division is done
                                    // in double, so all "0" with votes "0" gives NaN, which
                                    // Math.round turns into 0%.
                                    int maxVal = Integer.parseInt(row.getString("all"));
                                    int voteCount = Integer.parseInt(row.getString("votes"));
                                    double percVal = voteCount * 100.0 / maxVal;
                                    String text = row.getString("q");

                                    TextView resultText = new TextView(context);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API
                                        // 24. Older versions use the one-argument form. The answer
                                        // text goes into the HTML unescaped, so any markup in it
                                        // is interpreted.
                                        resultText.setText(Html.fromHtml(text + " <font color=#acacac>(" + Math.round(percVal) + "%/" + voteCount + ")</font>", Html.FROM_HTML_MODE_LEGACY));
                                    } else {
                                        resultText.setText(Html.fromHtml(text + " <font color=#acacac>(" + Math.round(percVal) + "%/" + voteCount + ")</font>"));
                                    }
                                    resultText.setTextSize(14);
                                    try {
                                        resultText.setTextColor(AppConfig.colorDark);
                                    } catch (Exception ex) {
                                        resultText.setTextColor(Color.DKGRAY);
                                    }
                                    resultText.setBackgroundColor(Color.WHITE);
                                    LinearLayout.LayoutParams polltextParamsx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    polltextParamsx.setMargins(4, 4, 4, 0);
                                    resultText.setPadding(10, 4, 2, 2);
                                    resultText.setLayoutParams(polltextParamsx);
                                    pollLayout.addView(resultText);

                                    //Progressbar Below text
                                    final ProgressBar resultBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                                    // The bar is 30 pixels high and fills the row width.
                                    LinearLayout.LayoutParams pollProgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30);
                                    pollProgParams.setMargins(8, 8, 8, 8);
                                    resultBar.setLayoutParams(pollProgParams);
                                    resultBar.setMinimumHeight(2);
                                    resultBar.setHorizontalScrollBarEnabled(true);
                                    resultBar.setBackgroundColor(Color.TRANSPARENT);
                                    resultBar.setBackgroundResource(R.drawable.panelborder);
                                    resultBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.pollprogress));
                                    // Max is the total and progress is this answer's votes, so the
                                    // bar fills the same fraction the percentage shows.
                                    resultBar.setMax(maxVal);
                                    resultBar.setProgress(voteCount);
                                    pollLayout.addView(resultBar);
                                }
                            }
                            pollsContainer.addView(pollLayout);
                        }
                        if (poll.type.equals("label")){

                            // Label entries are plain grey text with no panel. The left padding is
                            // 5dp plus 4 pixels, and the other sides are 5dp.
                            TextView pollName = new TextView(context);
                            pollName.setText(poll.title);
                            pollName.setTextColor(Color.GRAY);
                            int layoutpad = (int) AppUtils.dpToPx(5.0F, context);
                            pollName.setPadding(layoutpad + 4, layoutpad, layoutpad, layoutpad);
                            pollsContainer.addView(pollName);
                        }
                        // An adConsent of -1 turns native ads off. 0 grants consent for targeted
                        // ads, and any other value denies it.
                        if (poll.type.equals("nativead") && (AppConfig.adConsent > -1)){
                            try {
                                LayoutInflater layoutInflater = LayoutInflater.from(context);
                                // Inflated with no parent, so its layout params are set here
                                // before it is added.
                                final View adView = layoutInflater.inflate(R.layout.avoad, null, false);
                                final ImageView adImage = adView.findViewById(R.id.avadimg);
                                final ImageView adChoicesIcon = adView.findViewById(R.id.avoadChoices);
                                final TextView adTitle = adView.findViewById(R.id.avadtitle);
                                final TextView adDesc = adView.findViewById(R.id.avaddesc);
                                final TextView adSponsored = adView.findViewById(R.id.avadsponsored);
                                final Button adButton = adView.findViewById(R.id.avadbutton);

                                // Every ad part starts hidden and is shown only in onAdLoaded, so
                                // an ad that fails to load leaves a hidden, empty view in the
                                // list.
                                adImage.setVisibility(View.GONE);
                                adTitle.setVisibility(View.GONE);
                                adDesc.setVisibility(View.GONE);
                                adSponsored.setVisibility(View.GONE);
                                adButton.setVisibility(View.GONE);
                                adChoicesIcon.setVisibility(View.GONE);

                                Avocarrot.setTestMode(false);
                                if (AppConfig.adConsent == 0) {
                                    //allow targeted ads
                                    Avocarrot.hasConsent(true);
                                }
                                else {
                                    //limit targeted ads
                                    Avocarrot.hasConsent(false);
                                }

                                final NativeAssetsConfig.Builder configuration = new NativeAssetsConfig.Builder()
                                        .prefetchIcon(true)
                                        .prefetchImage(true)
                                        .prefetchAdChoiceIcon(true);

                                // The callback holds references to the views of this one inflated
                                // adView, so each nativead entry fills only its own view.
                                NativeAssetsAdCallback callback = new NativeAssetsAdCallback() {
                                    @Override
                                    public void onAdLoaded(NativeAssetsAd nativeAd, NativeAssets nativeAssets) {
                                        if (nativeAssets.getTitle() != null)
                                            adTitle.setText(nativeAssets.getTitle());

                                        // The title colour follows blackTextLinks: the primary colour
                                        // normally, dark grey when the flag is set.
                                        if (!AppConfig.blackTextLinks)
                                            adTitle.setTextColor(AppConfig.colorPrimary);
                                        else
                                            adTitle.setTextColor(Color.DKGRAY);

                                        if (nativeAssets.getText() != null){
                                            String adText = nativeAssets.getText();
                                            // Long texts are cut to 170 characters. A
                                            // 200-character text keeps its first 167 characters
                                            // and gains "...", giving 170.
                                            if ( (adText != null) && (adText.length() > 170))
                                                adText = adText.substring(0, 167) + "...";
                                            adDesc.setText(adText);
                                        }
                                        if (nativeAssets.getCallToAction() != null)
                                            adButton.setText(nativeAssets.getCallToAction() + " ");
                                        // The ad's icon, not its main image, fills adImage.
                                        bindImage(adImage, nativeAssets.getIcon());
                                        final AdChoice adChoice = nativeAssets.getAdChoice();
                                        if (adChoice != null) {
                                            adChoicesIcon.setImageDrawable(adChoice.getIcon().getDrawable());
                                            nativeAd.registerAdChoiceViewForClick(adChoicesIcon);
                                            // The caption falls back to "Sponsored" when the ad
                                            // gives none. When no AdChoice is returned,
                                            // adSponsored keeps whatever text the layout gives it,
                                            // but it is still made visible below.
                                            if ( (adChoice.getIconCaption() != null) && (adChoice.getIconCaption().length() > 0) )
                                                adSponsored.setText(adChoice.getIconCaption());
                                            else
                                                adSponsored.setText("Sponsored");
                                        }
                                        // Taps on the title, image, description and button count
                                        // as ad clicks, and impressions are tracked on the whole
                                        // adView.
                                        nativeAd.registerViewsForClick(Arrays.asList(new View[]{
                                                adTitle,
                                                adImage,
                                                adDesc,
                                                adButton
                                        }));
                                        nativeAd.registerViewForImpression(adView);


                                        adImage.setVisibility(View.VISIBLE);
                                        adTitle.setVisibility(View.VISIBLE);
                                        adDesc.setVisibility(View.VISIBLE);
                                        adSponsored.setVisibility(View.VISIBLE);
                                        adButton.setVisibility(View.VISIBLE);
                                        adChoicesIcon.setVisibility(View.VISIBLE);
                                        // adView itself was added as GONE, so the entry takes
                                        // space in the list only from here.
                                        adView.setVisibility(View.VISIBLE);

                                    }

                                    @Override
                                    public void onAdFailed(NativeAssetsAd nativeAd, ResponseStatus responseStatus) {
                                        // A failed load is only logged, and the ad view stays
                                        // hidden.
                                        Log.d("avoads", responseStatus.toString());
                                    }

                                    @Override
                                    public void onAdClicked(NativeAssetsAd ad) {

                                    }

                                    @Override
                                    public void onAdOpened(NativeAssetsAd nativeAssetsAd) {

                                    }

                                    // A present image has its view's maximum size capped at the
                                    // image's own size, but only when both dimensions are
                                    // positive. A null image clears the drawable and hides the
                                    // view.
                                    private void bindImage(ImageView imageView, Image image) {
                                        if (image != null) {
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.setAdjustViewBounds(true);
                                            final int imageWidth = image.getWidth();
                                            final int imageHeight = image.getHeight();
                                            if (imageWidth > 0 && imageHeight > 0) {
                                                imageView.setMaxWidth(imageWidth);
                                                imageView.setMaxHeight(imageHeight);
                                            }
                                            imageView.setImageDrawable(image.getDrawable());
                                        } else {
                                            imageView.setImageDrawable(null);
                                            imageView.setVisibility(View.GONE);
                                        }
                                    }
                                };

                                // The entry's title is passed to NativeAssetsAdPool.load as the
                                // identifier for the ad. An empty title means no ad is requested
                                // and no view is added.
                                if (!poll.title.equals("")){
                                    nativeAd = NativeAssetsAdPool.load(context, poll.title, configuration, callback);
                                    adView.setBackgroundResource(R.drawable.panelborder);
                                    LinearLayout.LayoutParams pollLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    pollLayParams.setMargins(8, 10, 8, 8);
                                    adView.setLayoutParams(pollLayParams);
                                    adView.setVisibility(View.GONE);
                                    pollsContainer.addView(adView);
                                }
                            }
                            catch (Exception ex1){
                                Log.d("tagfdg", ex1.toString());
                            }
                            catch (OutOfMemoryError error){
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Status 1 and status 2 show different messages, and status 0 shows none.
            if (loadStatus == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if (loadStatus == 2) {
                AppUtils.showMessage("Error retrieving poll data. Check your internet connection and click refresh to try again", context);
            }
            // Called after every load, including loads that drew nothing.
            countersListener.notifyCountersChanged();
            // Clearing this lets the next setMenuVisibility start a load again.
            loading = false;
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

            //scroll to previous y location
            Handler handler = new Handler();
            // Runs 1.5 seconds after the new rows are added. With scrollY at 0 the list goes to
            // the top, and the reset keeps the next plain reload from reusing an old offset.
            handler.postDelayed(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                    scrollY = 0;
                }
            }, 1500);
        }
    }

    /**
     * values[0] is the question id and values[1] is the poll id. doInBackground returns null, so
     * the outcome reaches onVoteResult through the shared voteResult field, not through the result
     * argument.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public VoteTask(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... values) {
            // Any exception not caught in sendVote propagates out of doInBackground.
            castVote(values[0], values[1]);
            return null;
        }

        /**
         * Nothing here calls publishProgress, so this method is not triggered.
         */
        protected void onProgressUpdate(Integer... progress) {
        }

        // onPostExecute runs on UI then receives result from doInBackground
        protected void onPostExecute(String result) {
            onVoteResult(result);
        }

        protected String castVote(String questionId, String pollId) {
            sendVote(questionId, pollId);
            return null;
        }

        protected void onVoteResult(String res) {
            // Only a response body exactly equal to "ok" counts as success. Any other body shows
            // the error toast. Network and URL errors call cancel(true), so AsyncTask runs
            // onCancelled instead, which passes on their "err" here.
            if (voteResult.equals("ok")) {
                showVoteFeedback(context);
                // Reloading after a successful vote replaces the radio choices with result bars
                // and scrolls back to the stored scrollY.
                refreshPolls();
            } else {
                AppUtils.showMessage("Error voting. Please try again", context);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel(true).
            onVoteResult(null);
        }

        /**
         * Posts a form body of pid, qid, key, os, deviceid, vcode and uid. Only the uid is
         * URL-encoded, so the other values are sent as they are. The Team-Selector header carries
         * the same team code that the polls fetch uses.
         */
        public void sendVote(String questionId, String pollId) {

            HttpURLConnection urlConnection = null;
            try {
                String data = "pid=" + pollId + "&qid=" + questionId + "&key=" + AppConfig.apiKey + "&os=android&deviceid=" +
                        AppConfig.deviceId + "&vcode=" + AppConfig.versionCode + "&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8");
                URL url = new URL(AppConfig.pollsAnswerUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The connection waits up to 14 seconds to connect and 10 seconds for each read,
                // and a timeout is handled like any other I/O failure.
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The fixed length and the written bytes both come from data.getBytes() with the
                // default charset, so the declared length matches the body that is sent.
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();

                BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
                // The raw response body is stored as the vote result, and onVoteResult treats only
                // an exact "ok" as success.
                voteResult = StreamUtils.readStream(is);
            } catch (MalformedURLException e) {
                voteResult = "err";
                cancel(true);
            } catch (SocketTimeoutException ste) {
                voteResult = "err";
                cancel(true);
            } catch (IOException e) {
                voteResult = "err";
                cancel(true);
            } finally {
                // The connection is disconnected whether the request succeeded or failed.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }
}
