/*
 * Builds a rating screen from a server JSON list. Each entry becomes a filter spinner, a game
 * panel with a rating box per player and a submit button, or a native ad slot. reload composes the
 * request URL from the three selected filters and starts LoadLineupTask. Its background step fills
 * lineupEntries and loadStatus from the network or the cached file, and its main-thread step
 * clears both layouts and rebuilds them in list order. Picking a spinner item stores the value and
 * calls reload(false), while a submit posts the game's ratings through VoteTask, which on an "ok"
 * reply offers the interstitial and calls reload(true). The host activity must implement
 * CountersListener, and the views looked up in onViewCreated must exist before onActivityCreated
 * starts the first load.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the lineup rating screen. Filter spinners go into filtersLayout, while games, player rating
 * boxes and native ads go into lineupLayout. The list is reloaded through LoadLineupTask and votes
 * are posted with VoteTask.
 */
public class LineupFragment extends Fragment {
    /**
     * Both layouts are emptied in LoadLineupTask.onPreExecute before every render. The season and
     * competition spinners go into filtersLayout, but the versus-team spinner is added to
     * lineupLayout together with the game panels and ads, so it scrolls with them.
     */
    LinearLayout lineupLayout,filtersLayout;
    SwipeRefreshLayout refreshLayout;
    ScrollView scrollView;
    /**
     * Set in onAttach from the host activity, which must implement CountersListener. renderLineup
     * calls it once at the end of every render, whether or not the load succeeded.
     */
    CountersListener countersListener;
    /**
     * Refers to the ad loaded for the most recent "nativead" entry. Each such entry replaces it,
     * and onDestroy destroys whichever ad it holds at that time.
     */
    NativeAssetsAd nativeAd;
    /**
     * Created in onActivityCreated and loaded again after every close. showRatingAd shows it only
     * while adLoaded is true.
     */
    InterstitialAd interstitialAd;
    /**
     * The task started by the latest reload call. reload assigns a new task here without touching
     * the previous one, and onDestroy cancels only this one, and only if it is still running.
     */
    private LoadLineupTask loadTask;
    /**
     * Every LoadLineupTask is started by reload right after reload reassigns this field, so this
     * initial value is replaced before any task reads it.
     */
    private String lineupUrl = AppConfig.nextGameLineupUrl+"&lang="+AppConfig.language;
    /**
     * The activity captured in onCreate. onDestroy sets it to null, and reload and
     * setMenuVisibility test for null so they do nothing once the fragment is gone.
     */
    private Context context=null;
    /**
     * True from a task's onPreExecute until the end of its renderLineup. setMenuVisibility checks
     * it so that becoming visible does not start a second load on top of one that is running.
     */
    boolean loading=false;
    /**
     * Current filter choices, sent as the season, vsteam and compe query parameters; an empty
     * string sends the parameter with no value. Only reload(true) clears all three, and picking a
     * season or a competition clears selectedVsTeam.
     */
    private String selectedSeason="",selectedVsTeam ="",selectedCompe="";
    /**
     * The raw "lineup" array from the last parsed response, assigned on the background thread
     * inside loadLineup.
     */
    JSONArray lineupArray=null;
    /**
     * Replaced by a new empty list at the start of every background load. A load that gets no JSON
     * therefore renders no entries, and the screen is left empty apart from the status message.
     */
    ArrayList<LineupEntry> lineupEntries=null;
    /**
     * Outcome of the last load. It is 0 for a fresh download or an offline read of the cache, 1
     * when an exception was thrown while fetching, writing or reading, and 2 when the server gave
     * no JSON and the cache was used. renderLineup picks its message from it.
     */
    private int loadStatus=0;
    /**
     * Set by sendVotes on the background thread and read by onPostExecute afterwards. Only the
     * exact reply "ok" counts as success, and every caught network error stores "err".
     */
    String voteResult="";
    /**
     * Scroll position applied 1500 ms after each render and then set back to 0.
     */
    int scrollY=0;
    /**
     * True from the interstitial's onAdLoaded until its onAdClosed. It keeps showRatingAd from
     * calling show when no ad is ready.
     */
    boolean adLoaded=false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so getActivity returns the host activity. Every view and task
        // created later uses this context.
        context = getActivity();
        getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lineup, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups run before onActivityCreated, which calls reload, and every task later
        // reads these fields, so they must be assigned here first.
        filtersLayout = view.findViewById(R.id.pollsmasterlayout);
        lineupLayout = view.findViewById(R.id.lineupmasterlayout);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        scrollView = view.findViewById(R.id.pollscroll);
    }
    /**
     * Runs after onViewCreated, so refreshLayout exists when the swipe listener is attached. The
     * first load is started before the interstitial is built, but its render runs later on the
     * main thread, so interstitialAd is assigned before any submit button exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh keeps the current filters because reset is false.
                reload(false);
            }
        });
        // The first load clears any filters left in the selection fields.
        reload(true);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
        AdRequest adRequest;
        // When AppConfig.adConsent is 1 the request carries the AdMob "npa"=1 extra, which asks
        // for non-personalized ads. The same choice is repeated for every reload of the
        // interstitial.
        if (AppConfig.adConsent==1) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        else{
            adRequest = new AdRequest.Builder()
                .build();
        }
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }
            @Override
            public void onAdClosed() {
                // The flag is cleared first so that showRatingAd does not call show on the ad that
                // was just closed while the next request is still loading.
                adLoaded=false;
                AdRequest adRequest2;
                if (AppConfig.adConsent==1) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest2 = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
                else{
                    adRequest2 = new AdRequest.Builder()
                            .build();
                }
                interstitialAd.loadAd(adRequest2);
            }
        });
    }
    /**
     * Runs before onCreate. A host that does not implement CountersListener makes attaching fail
     * with a RuntimeException, so countersListener is set before any render calls it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CountersListener) {
            countersListener = (CountersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotifyCountersListener");
        }
    }
    /**
     * Reloads with reset true whenever the fragment's menu becomes visible, so every such return
     * clears the selected filters. The context and activity checks skip calls made before
     * onCreate, when context is still null, or after onDestroy has cleared it.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible) {
            if (context != null && getActivity() != null) {
                // Becoming visible reloads only when no load is running and AppConfig.lineupCount
                // is not "0".
                if(!loading&&!AppConfig.lineupCount.equals("0")) {
                    reload(true);
                }
            }
        }
        super.setMenuVisibility(visible);
    }
    /**
     * Builds lineupUrl from the selection fields, starts a LoadLineupTask when the fragment is
     * attached, and sets the activity title by connectivity. It returns true on every path. With
     * reset true the URL carries "&season=&vsteam=&compe=". A versus team of "a b" is sent as
     * "vsteam=a+b", since URLEncoder turns spaces into plus signs.
     */
    public boolean reload(boolean reset){
        if(reset){
            selectedSeason="";
            selectedVsTeam ="";
            selectedCompe ="";
        }
        try {
            // selectedSeason is appended as it is, while the versus team and competition pass
            // through URLEncoder. The AppConfig values are appended without encoding.
            lineupUrl = AppConfig.nextGameLineupUrl+"&season="+selectedSeason+"&vsteam="+ URLEncoder.encode(selectedVsTeam,"UTF-8")+"&compe="+URLEncoder.encode(selectedCompe,"UTF-8")+"&uniqueID=" + AppConfig.uniqueId+"&lang="+AppConfig.language+"&vcode="+AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this catch is not expected to run.
            // If it did, lineupUrl would keep the previous request's value.
            e.printStackTrace();
        }
        // A task started while the fragment is detached would render into views that are gone, so
        // the load starts only when isAdded is true and context is set.
        if(isAdded()&&context!=null) {
            loadTask = new LoadLineupTask(context);
            loadTask.execute();
        }
        // Once the fragment is gone, as when a vote is answered after the user left, there is no
        // title to set.
        if(!isAdded()||context==null) {
            return true;
        }
        // Only the title changes with connectivity. The load started above falls back to the
        // cached file by itself when offline.
        if(AppUtils.isOnline(context)) {
            getActivity().setTitle(getResources().getString(R.string.app_name));
        }
        else{
            getActivity().setTitle(getResources().getString(R.string.app_name)+" (offline)");
        }
        return true;
    }
    /**
     * Fetches the lineup JSON in the background, falling back to the cached copy, and rebuilds all
     * views on the main thread. ratedCount belongs to one task and each game's ratings to one
     * render, so every reload starts the vote tally from zero.
     */
    private class LoadLineupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts at 20, but onPreExecute replaces it with 8 dp converted to pixels before
         * renderLineup uses it for the submit button's padding.
         */
        int padding = 20;
        int ratedCount = 0;
        /**
         * Shadows the fragment's context field. The task keeps the context it was created with, so
         * onDestroy nulling the fragment's field does not affect a task that is already running.
         */
        private Context context;

        public LoadLineupTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the background thread and touches only fields, never views. Online, a non-null
         * download is written to the cache and used, and a null download falls back to the cache
         * with loadStatus 2. Offline, the cache is read and loadStatus stays 0. Any exception sets
         * loadStatus 1, but a JSON object already obtained, for example when only writeToFile
         * failed, is still parsed. The return value is always null; results travel through
         * lineupEntries.
         */
        protected Void loadLineup(Void... nothing) {
            lineupEntries = new ArrayList<LineupEntry>();
            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject json = null;
            try {
                loadStatus = 0;
                if (AppUtils.isOnline(context)) {
                    json = jsonFetcher.fetchJson(lineupUrl, AppConfig.teamCode);
                    if (json != null) {
                        // Store the file locally
                        jsonFetcher.writeToFile(json.toString(), context, AppConfig.cacheLineupFile);
                    } else {
                        //If the site responded with an error get the cached version of json if available
                        json = jsonFetcher.readFromFile(context, AppConfig.cacheLineupFile); //Get the local cache file
                        loadStatus = 2;
                    }
                } else {
                    json = jsonFetcher.readFromFile(context, AppConfig.cacheLineupFile); //Get the local cache file
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadStatus = 1;
            }
            // With no JSON, lineupEntries stays the empty list made above, so renderLineup adds
            // nothing and only the status message appears.
            if (json == null) {
                return null;     //Lineup is empty
            } else {
                try {
                    // Every item must carry all eight keys read below. A missing key throws
                    // JSONException, which is caught outside the loop, so the items before it are
                    // kept and it and the rest are dropped. For example, if the third item lacks
                    // "dates", only the first two entries render.
                    lineupArray = json.getJSONArray("lineup");

                    for (int i = 0; i < lineupArray.length(); i++) {
                        JSONObject item = lineupArray.getJSONObject(i);
                        String type = item.getString("type");
                        String theg = item.getString("theg");
                        String nid = item.getString("nid");
                        String desc = item.getString("desc");
                        String sf = item.getString("sf");
                        String voted = item.getString("voted");
                        JSONArray players = item.getJSONArray("players");
                        String dates = item.getString("dates");
                        lineupEntries.add(new LineupEntry(nid, theg, desc, players, sf, voted, type,dates));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // AsyncTask calls this on a worker thread between onPreExecute and onPostExecute, both
            // of which run on the main thread.
            return loadLineup(args);
        }

        /**
         * Runs on the main thread before the background step, so the old views disappear and the
         * refresh indicator starts as soon as a load begins. ratedCount starts from zero for the
         * new render.
         */
        @Override
        protected void onPreExecute() {
            ratedCount = 0;
            loading=true;
            filtersLayout.removeAllViews();
            lineupLayout.removeAllViews();
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            // Converted here, on the main thread, with the task's context before any view that
            // uses it is built.
            padding = AppUtils.dpToPx(8, context);
        }

        @Override
        protected void onPostExecute(Void res) {
            // res is always null; renderLineup reads lineupEntries and loadStatus instead.
            renderLineup(res);
        }

        /**
         * Walks lineupEntries in list order and builds views for the types "headerseason",
         * "headercomp", "headervs", "headergame" and "nativead". Each type is tested with its own
         * if, so an entry with any other type adds nothing. Everything sits inside one try, so an
         * exception in any entry except an ad stops the remaining entries from rendering. The
         * status message, counter callback, refresh reset and scroll restore after the try still
         * run.
         */
        protected void renderLineup(Void aVoid) {
            TextView gameTitle;
            TextView gameInfo;
            LinearLayout mainLayout;
            LinearLayout.LayoutParams voteParams;
            LinearLayout.LayoutParams params;
            try {
                if (lineupEntries != null) {
                    // Right padding reserved on every spinner, in pixels.
                    float spinnerPadding = AppUtils.dpToPx(30f, context);       //30dp in pixels

                    // The season and competition spinners are each given half the screen width; on
                    // a 1080 px wide screen each gets 540 px.
                    int screenWidth = LineupFragment.this.getResources().getDisplayMetrics().widthPixels;
                    // Counts game panels so that only the first one gets the smaller top margin.
                    int gameCount = 0;

                    for (int i = 0; i < lineupEntries.size(); i++) {
                        final LineupEntry entry = lineupEntries.get(i);

                        if (entry.type.equals("headerseason")) {  //Add the filter season spinner
                            mainLayout = new LinearLayout(context);
                            mainLayout.setOrientation(LinearLayout.VERTICAL);
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            params.setMargins(8, 8, 8, 0);
                            mainLayout.setLayoutParams(params);
                            TextView filterLabel = new TextView(context);
                            filterLabel.setText(entry.desc);
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            fParams.setMargins(4, 2, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fParams);
                            filterLabel.setTextSize(12f);
                            mainLayout.addView(filterLabel);
                            // Spinner items are the dot-separated parts of entry.values. "A.B.C"
                            // gives three items, and an item cannot itself contain a dot.
                            final String[] filterValues = entry.values.split("\\.");
                            final Spinner spinner = new Spinner(context);
                            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filterValues);
                            stringArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            spinner.setAdapter(stringArrayAdapter);
                            fParams = new LinearLayout.LayoutParams(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Reserves 30 dp (spinnerPadding, in pixels) on the right side of each
                            // spinner.
                            spinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            spinner.setLayoutParams(fParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // A Spinner reports its initial selection through onItemSelected
                                // once it is laid out. That first call is ignored, because
                                // otherwise every render would start another reload, which would
                                // render again and repeat without end.
                                boolean firstLoad = true;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                                    // Styling the shown item is best effort. A failure here, such
                                    // as no child view yet, is ignored and does not block the
                                    // filter logic below.
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    } catch (Exception e) {
                                    }
                                    if (!firstLoad) {
                                        // A new season clears the versus-team choice, keeps the
                                        // competition, and reloads without reset. The reload
                                        // clears both layouts, so this spinner is rebuilt from the
                                        // new response.
                                        selectedSeason = parent.getItemAtPosition(position).toString();
                                        selectedVsTeam="";
                                        reload(false);
                                    }
                                    firstLoad = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            // Restores the stored value as the shown item. If the value is empty
                            // or not among the items, item 0 is shown; if it appears more than
                            // once, the last match wins.
                            int previousItemPosition = 0;
                            for (int j = 0; j < filterValues.length; j++) {
                                if (filterValues[j].equals(selectedSeason)) {
                                    previousItemPosition = j;
                                }
                            }
                            spinner.setSelection(previousItemPosition);
                            mainLayout.addView(spinner);
                            filtersLayout.addView(mainLayout);
                        }
                        // Built the same way as the season filter, except that a pick is stored in
                        // selectedCompe.
                        if (entry.type.equals("headercomp")) {  //Add the filter competition spinner
                            mainLayout = new LinearLayout(context);
                            mainLayout.setOrientation(LinearLayout.VERTICAL);
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            params.setMargins(8, 8, 8, 0);
                            mainLayout.setLayoutParams(params);
                            TextView filterLabel = new TextView(context);
                            filterLabel.setText(entry.desc);
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            fParams.setMargins(4, 2, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fParams);
                            filterLabel.setTextSize(12f);
                            mainLayout.addView(filterLabel);
                            final String[] filterValues = entry.values.split("\\.");
                            final Spinner spinner = new Spinner(context);
                            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filterValues);
                            stringArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            spinner.setAdapter(stringArrayAdapter);
                            fParams = new LinearLayout.LayoutParams(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            spinner.setLayoutParams(fParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstLoad = true;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    } catch (Exception e) {
                                    }
                                    if (!firstLoad) {
                                        // A new competition clears the versus-team choice and
                                        // keeps the season.
                                        selectedCompe = parent.getItemAtPosition(position).toString();
                                        selectedVsTeam="";
                                        reload(false);
                                    }
                                    firstLoad = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            // As for the season spinner, restores selectedCompe or falls back to
                            // item 0.
                            int previousItemPosition = 0;
                            for (int j = 0; j < filterValues.length; j++) {
                                if (filterValues[j].equals(selectedCompe)) {
                                    previousItemPosition = j;
                                }
                            }
                            spinner.setSelection(previousItemPosition);
                            mainLayout.addView(spinner);
                            filtersLayout.addView(mainLayout);
                        }
                        // A horizontal row with a label and a spinner, added to lineupLayout
                        // rather than filtersLayout, so it appears among the games in list order.
                        if (entry.type.equals("headervs")) { //Add the versus teams spinner
                            mainLayout = new LinearLayout(context);
                            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                            mainLayout.setBackgroundColor(Color.WHITE);
                            mainLayout.setBackgroundResource(R.drawable.panelborderbottom);

                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 6);
                            mainLayout.setPadding(4, 7, 4, 4);
                            mainLayout.setLayoutParams(params);
                            TextView filterLabel = new TextView(context);
                            filterLabel.setText(entry.desc);
                            filterLabel.setTextColor(Color.GRAY);
                            filterLabel.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            fParams.setMargins(4, 0, 0, 0);
                            filterLabel.setPadding(10, 2, 2, 2);
                            filterLabel.setLayoutParams(fParams);
                            filterLabel.setTextSize(12f);
                            mainLayout.addView(filterLabel);
                            final String[] filterValues = entry.values.split("\\.");

                            // TeamOption takes the label part first and the value part second. The
                            // adapter shows each option through its toString.
                            List<TeamOption> teamOptions = new ArrayList<TeamOption>();
                            String[] parts;
                            for (int j = 0; j < filterValues.length; j++) {
                                // Each team item has the form "value|label", with items separated
                                // by dots. Example: "a|A.b|B" gives two options whose stored
                                // values are "a" and "b". An item without "|" makes parts[1] throw,
                                // and the outer catch then stops rendering every later entry.
                                parts = filterValues[j].split("\\|");
                                teamOptions.add(new TeamOption(parts[1], parts[0]));
                            }
                            // Initializing an ArrayAdapter
                            final Spinner spinner = new Spinner(context);
                            ArrayAdapter<TeamOption> adapter = new ArrayAdapter<TeamOption>(context, android.R.layout.simple_spinner_item, teamOptions);
                            adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            spinner.setAdapter(adapter);
                            // Weight 1 lets the spinner take the rest of the row after the label.
                            fParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            spinner.setPadding(0, 2, (int) spinnerPadding, 2);
                            spinner.setLayoutParams(fParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstLoad = true;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                                    try {
                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    } catch (Exception e) {
                                    }
                                    if (!firstLoad) {
                                        // Only the value half of the picked option is stored; the
                                        // season and competition stay as they are.
                                        TeamOption selectedOption = (TeamOption) parent.getItemAtPosition(position);
                                        selectedVsTeam = selectedOption.value;
                                        reload(false);
                                    }
                                    firstLoad = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            int previousItemPosition = 0;
                            for (int j = 0; j < filterValues.length; j++) {
                                // Matches against the value part (parts[0]), the same string that is
                                // stored in selectedVsTeam when an option is picked.
                                parts = filterValues[j].split("\\|");
                                if (parts[0].equals(selectedVsTeam)) {
                                    previousItemPosition = j;
                                }
                            }
                            spinner.setSelection(previousItemPosition);
                            mainLayout.addView(spinner);
                            lineupLayout.addView(mainLayout);
                        }
                        if (entry.type.equals("headergame")) {  //Add the game header
                            // A gameCount of 1 marks the first game panel.
                            gameCount++;
                            mainLayout = new LinearLayout(context);
                            mainLayout.setOrientation(LinearLayout.VERTICAL);
                            mainLayout.setBackgroundColor(Color.WHITE);
                            mainLayout.setBackgroundResource(R.drawable.panelborder);

                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (gameCount == 1) {  //first item
                                params.setMargins(8, 8, 8, 16);
                            } else {
                                params.setMargins(8, 16, 8, 16);
                            }
                            mainLayout.setPadding(4, 2, 4, 4);
                            mainLayout.setLayoutParams(params);
                            gameTitle = new TextView(context);
                            // AppUtils.fromHtml is tried first. If it throws, the platform Html
                            // parser is used, with the flag-taking overload on API 24 and later.
                            try {
                                gameTitle.setText(AppUtils.fromHtml(entry.desc));
                            } catch (Exception e) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    gameTitle.setText(Html.fromHtml(entry.desc, Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    gameTitle.setText(Html.fromHtml(entry.desc));
                                }
                            }
                            gameTitle.setTextSize(14f);
                            try {
                                gameTitle.setTextColor(AppConfig.colorDark);
                            } catch (Exception e) {
                                gameTitle.setTextColor(Color.DKGRAY);
                            }
                            gameTitle.setBackgroundColor(Color.WHITE);
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(4, 4, 4, 8);
                            gameTitle.setPadding(10, 4, 2, 2);
                            gameTitle.setLayoutParams(params);
                            mainLayout.addView(gameTitle);
                            // entry.info and entry.values become small gray lines under the title,
                            // each added only when it is not empty.
                            if (!entry.info.equals("")) { //Show the game info if not empty
                                gameInfo = new TextView(context);
                                gameInfo.setText(entry.info);
                                gameInfo.setTextSize(10f);
                                gameInfo.setTextColor(AppConfig.colorGray);
                                gameInfo.setBackgroundColor(Color.WHITE);
                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.setMargins(4, 0, 4, 10);
                                gameInfo.setPadding(10, 0, 2, 2);
                                gameInfo.setLayoutParams(params);
                                mainLayout.addView(gameInfo);
                            }
                            if (!entry.values.equals("")) {
                                gameInfo = new TextView(context);
                                gameInfo.setText(entry.values);
                                gameInfo.setTextSize(11f);
                                gameInfo.setTextColor(AppConfig.colorGray);
                                gameInfo.setBackgroundColor(Color.WHITE);
                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.setMargins(4, 0, 4, 10);
                                gameInfo.setPadding(10, 0, 2, 2);
                                gameInfo.setLayoutParams(params);
                                mainLayout.addView(gameInfo);
                            }
                            // Each game keeps its own ratings, so its submit counts and sends only
                            // its own players.
                            final HashMap<String, Integer> ratings = new HashMap<String, Integer>();
                            //Add a rating box for every player in this game
                            for (int j = 0; j < entry.players.length(); j++) {
                                // Each player object must have "id", "pname", "pface", "pinfo",
                                // "sf" and "avg". A missing key throws JSONException, which the
                                // outer catch logs. Because mainLayout is added to lineupLayout
                                // only after the loop, that whole game and every later entry are
                                // left unrendered.
                                JSONObject playerJson = entry.players.getJSONObject(j);
                                LineupEntry playerEntry = new LineupEntry(playerJson.getString("id"), playerJson.getString("pname"), "", "", playerJson.getString("pface"), playerJson.getString("pinfo"), playerJson.getString("sf"), playerJson.getString("avg"), "", "");

                                // The box gets the game's showFace and voted flags, and it reports
                                // ratings through the listener set next.
                                LineupBox box = new LineupBox(context, playerEntry, entry.showFace, entry.voted);
                                box.setCustomEventListener(new LineupBox.ValueSelectedListener() {
                                    @Override
                                    public void onValueSelected(int count, String playerId, int rating) {
                                        // ratedCount counts distinct players, not rating events. A
                                        // player's count is added only the first time it is rated,
                                        // so changing a rating later just overwrites the map
                                        // entry without raising ratedCount.
                                        if (!ratings.containsKey(playerId)) {
                                            ratedCount = ratedCount + count;
                                            ratings.put(playerId, rating);
                                        } else {
                                            ratings.put(playerId, rating);
                                        }
                                    }
                                });
                                // Tapping a box opens PlayerInfo only for a game whose voted flag
                                // is "1". It passes the game's nid and sf, the current competition
                                // and season, and the player's id. When offline it only shows a
                                // message.
                                box.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (entry.voted.equals("1")) {
                                            if (AppUtils.isOnline(context)) {
                                                Intent pInfo = new Intent(getActivity(), PlayerInfo.class);
                                                pInfo.putExtra("nid", entry.nid);
                                                pInfo.putExtra("sf", entry.showFace);
                                                pInfo.putExtra("compe", selectedCompe);
                                                pInfo.putExtra("season", selectedSeason);
                                                try {
                                                    // The same key was read without error when
                                                    // playerEntry was built, so this catch is not
                                                    // expected to run.
                                                    pInfo.putExtra("pid", playerJson.getString("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(pInfo);
                                            } else {
                                                AppUtils.showMessage("Please go online to view RateLineup votes", context);
                                            }
                                        }
                                    }
                                });
                                mainLayout.addView(box);
                            }
                            //Add the submit button
                            if (entry.voted.equals("0")) {
                                final Button voteButton = new Button(context, null, 0, R.style.Button2);
                                voteButton.setBackgroundResource(R.drawable.oval_button_dark);
                                // "en" gets the English label, and every other language gets the
                                // other one.
                                if (AppConfig.language.equals("en")) {
                                    voteButton.setText("Submit");
                                } else {
                                    voteButton.setText("Υποβολή");
                                }
                                voteButton.setTextColor(Color.WHITE);
                                voteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                voteParams.setMargins(14, 18, 8, 14);
                                voteButton.setPadding(padding, padding, padding, padding);
                                voteButton.setLayoutParams(voteParams);
                                voteButton.setOnClickListener(new View.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(View v) {
                                        // Submitting is allowed only once this game's ratings
                                        // hold every one of its players, meaning every box has
                                        // reported at least once.
                                        if (ratings.size() < entry.players.length()) {
                                            AppUtils.showMessage("Please rate the coach's and all players performance within this match", context);
                                        } else {
                                            if (AppUtils.isOnline(context)) {
                                                // Joins the ratings as "id|rating" pairs separated
                                                // by commas. Ratings {p1=4, p2=5} give "p1|4,p2|5",
                                                // in HashMap iteration order, which is not fixed.
                                                String votes = "";
                                                for (String key : ratings.keySet()) {
                                                    votes += key + "|" + String.valueOf(ratings.get(key)) + ",";
                                                }
                                                // Drops the trailing comma. votes can be empty here
                                                // only for a game with no players, since the size
                                                // check above has passed.
                                                if (votes.length() > 0) {
                                                    votes = votes.substring(0, votes.length() - 1);
                                                }
                                                // VoteTask reads the votes string as its first
                                                // parameter and the game's nid as its second.
                                                new VoteTask(context).execute(votes, entry.nid);
                                                // Disabling the button for 5 seconds blocks repeated
                                                // taps while the request runs. A successful vote
                                                // reloads the list, which replaces this button
                                                // anyway.
                                                voteButton.setEnabled(false);
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        // Re-enable the button after 5 seconds
                                                        voteButton.setEnabled(true);
                                                    }
                                                }, 5000);
                                            } else {
                                                // Offline, nothing is sent, and the message language
                                                // follows AppConfig.language.
                                                if (AppConfig.language.equals("en")) {
                                                    AppUtils.showMessage(getResources().getString(R.string.voteoff_en), getActivity());
                                                }else{
                                                    AppUtils.showMessage(getResources().getString(R.string.voteoff_gr), getActivity());
                                                }
                                            }
                                        }
                                    }
                                });
                                mainLayout.addView(voteButton);
                            }
                            lineupLayout.addView(mainLayout);
                        }
                        if (entry.type.equals("nativead")) {  //Display Avocarrot native ads
                            try {
                                if (AppConfig.adConsent > -1) {
                                    // The ad layout is inflated without a parent; its layout
                                    // params are set below, before it is added.
                                    final View adLayout = LayoutInflater.from(context).inflate(R.layout.avoad, null, false);
                                    final ImageView iconView = adLayout.findViewById(R.id.avadimg);
                                    final ImageView adChoices = adLayout.findViewById(R.id.avoadChoices);
                                    final TextView titleView = adLayout.findViewById(R.id.avadtitle);
                                    final TextView descView = adLayout.findViewById(R.id.avaddesc);
                                    final TextView sponsoredView = adLayout.findViewById(R.id.avadsponsored);
                                    final Button callToActionView = adLayout.findViewById(R.id.avadbutton);
                                    // Every part starts hidden, and the whole layout is set to
                                    // GONE before it is added. Nothing shows until onAdLoaded
                                    // makes the parts visible, so a failed load leaves the slot
                                    // invisible.
                                    iconView.setVisibility(View.GONE);
                                    titleView.setVisibility(View.GONE);
                                    descView.setVisibility(View.GONE);
                                    sponsoredView.setVisibility(View.GONE);
                                    callToActionView.setVisibility(View.GONE);
                                    adChoices.setVisibility(View.GONE);
                                    Avocarrot.setTestMode(false);
                                    // Consent is passed as true only when adConsent is 0. Any
                                    // other non-negative value loads the ad with consent false,
                                    // and -1 skips ads entirely.
                                    if (AppConfig.adConsent == 0) {
                                        Avocarrot.hasConsent(true);
                                    } else {
                                        Avocarrot.hasConsent(false);
                                    }

                                    NativeAssetsConfig.Builder nativeConfig = new NativeAssetsConfig.Builder()
                                            .prefetchIcon(true)
                                            .prefetchImage(true)
                                            .prefetchAdChoiceIcon(true);
                                    NativeAssetsAdCallback nativeAdCallback = new NativeAssetsAdCallback() {
                                        @Override
                                        public void onAdLoaded(@NonNull final NativeAssetsAd nativeAd, @NonNull NativeAssets nativeAssets) {
                                            // Update your UI with the data from the native assets there
                                            if (nativeAssets.getTitle() != null) {
                                                titleView.setText(nativeAssets.getTitle());
                                            }

                                            if (!AppConfig.blackTextLinks) {
                                                titleView.setTextColor(AppConfig.colorPrimary);
                                            } else {
                                                titleView.setTextColor(Color.DKGRAY);
                                            }

                                            if (nativeAssets.getText() != null) {
                                                String phrase = nativeAssets.getText();
                                                String cutPhrase = phrase;
                                                // Texts over 170 characters are cut to 167
                                                // characters plus "...", so a 200-character text
                                                // becomes exactly 170 characters. A text of 170
                                                // characters is kept whole.
                                                if (phrase != null && phrase.length() > 170) {
                                                    cutPhrase = phrase.substring(0, 167) + "...";
                                                }
                                                descView.setText(cutPhrase);
                                            }
                                            if (nativeAssets.getCallToAction() != null) {
                                                callToActionView.setText(nativeAssets.getCallToAction() + " ");
                                            }

                                            bindImage(iconView, nativeAssets.getIcon());

                                            // The caption falls back to "Sponsored" only when an
                                            // AdChoice exists but its caption is null or empty.
                                            final AdChoice adChoice = nativeAssets.getAdChoice();
                                            if (adChoice != null) {
                                                adChoices.setImageDrawable(adChoice.getIcon().getDrawable());
                                                nativeAd.registerAdChoiceViewForClick(adChoices);
                                                if (adChoice.getIconCaption() != null && adChoice.getIconCaption().length() > 0) {
                                                    sponsoredView.setText(adChoice.getIconCaption());
                                                } else {
                                                    sponsoredView.setText("Sponsored");
                                                }
                                            }
                                            // The title, icon, text and button open the ad when
                                            // tapped, and impressions are tracked on the whole
                                            // layout.
                                            List<View> clickableViews = Arrays.asList(
                                                    titleView,
                                                    iconView,
                                                    descView,
                                                    callToActionView
                                            );
                                            nativeAd.registerViewsForClick(clickableViews);
                                            nativeAd.registerViewForImpression(adLayout);
                                            iconView.setVisibility(View.VISIBLE);
                                            titleView.setVisibility(View.VISIBLE);
                                            descView.setVisibility(View.VISIBLE);
                                            sponsoredView.setVisibility(View.VISIBLE);
                                            callToActionView.setVisibility(View.VISIBLE);
                                            adChoices.setVisibility(View.VISIBLE);
                                            adLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAdFailed(@NonNull final NativeAssetsAd nativeAd, @NonNull ResponseStatus responseStatus) {
                                            Log.d("avoads", responseStatus.toString());
                                        }

                                        @Override
                                        public void onAdClicked(@NonNull NativeAssetsAd nativeAd) {
                                            // You may wish to take some actions whenever an ad is clicked
                                        }

                                        @Override
                                        public void onAdOpened(@NonNull NativeAssetsAd nativeAd) {
                                            // You may wish to take some actions whenever an ad is opened
                                        }

                                        // Shows the image capped at its own pixel size when both
                                        // dimensions are positive, and hides the view when the
                                        // image is null.
                                        private void bindImage(ImageView targetView, Image image) {
                                            if (image != null) {
                                                targetView.setVisibility(View.VISIBLE);
                                                targetView.setAdjustViewBounds(true);
                                                int width = image.getWidth();
                                                int height = image.getHeight();
                                                if (width > 0 && height > 0) {
                                                    targetView.setMaxWidth(width);
                                                    targetView.setMaxHeight(height);
                                                }
                                                targetView.setImageDrawable(image.getDrawable());
                                            } else {
                                                targetView.setImageDrawable(null);
                                                targetView.setVisibility(View.GONE);
                                            }
                                        }
                                    };
                                    // entry.desc is passed to NativeAssetsAdPool.load as the ad
                                    // unit. An empty desc loads nothing and adds no view.
                                    if (!entry.desc.equals("")) {
                                        nativeAd = NativeAssetsAdPool.load(context, entry.desc, nativeConfig, nativeAdCallback);
                                        adLayout.setBackgroundResource(R.drawable.panelborder);
                                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(8, 10, 8, 8);
                                        adLayout.setLayoutParams(params);
                                        adLayout.setVisibility(View.GONE);
                                        lineupLayout.addView(adLayout);
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("tagfdg", e.toString());
                            } catch (OutOfMemoryError outOfMemoryError) {

                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d("aderror", ex.toString());
            }
            // loadStatus holds a single value, so at most one of these two messages appears;
            // status 0 shows neither.
            if(loadStatus==1){ //Error while loading
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if(loadStatus==2) { //Error while loading. use cached data
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", context);
            }
            // Called after every render, including failed loads and empty lists.
            countersListener.onCountersUpdated();
            // Cleared before the refresh indicator stops, which lets setMenuVisibility start new
            // loads again.
            loading=false;
            refreshLayout.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       refreshLayout.setRefreshing(false);
                                   }
                               }
            );
            Handler handler = new Handler();
            // After 1500 ms, giving the new views time to lay out, scrollView is moved to scrollY.
            // The value is then reset to 0 so the next render starts at the top unless it is set
            // again.
            handler.postDelayed(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0,scrollY);
                    scrollY=0;
                }
            }, 1500);
        }

    }
    /**
     * Implemented by the host activity and checked in onAttach. renderLineup calls it once per
     * render.
     */
    public interface CountersListener {
        void onCountersUpdated();
    }
    /**
     * Called after a successful vote. The message appears at once, and the interstitial is shown
     * one second later only if an ad has loaded by then; otherwise nothing more happens.
     */
    private void showRatingAd(Context context){
        AppUtils.showMessage("Thank you for rating the players and coach's performance! Showing ad...", context);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(adLoaded&&interstitialAd!=null) {
                    interstitialAd.show();
                }
            }
        }, 1000);
    }
    /**
     * Cancels a running load so that it ends through onCancelled rather than rendering into
     * destroyed views. It then clears context so reload and setMenuVisibility do nothing
     * afterwards, and destroys the last native ad. Exceptions here are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
            context = null;
            if (nativeAd != null)
                nativeAd.destroy();
        }catch(Exception ex){}
    }
    /**
     * Posts one game's ratings. The reply travels through the voteResult field, not through the
     * return value, which is always null.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public VoteTask(Context ctx) {
            this.context=ctx;
        }
        protected String doInBackground(String... params) {
            // Parameters arrive in the order the submit handler passes them: the votes string
            // first, then the game's nid.
            String votes=params[0];
            String votingNid = params[1];
            sendVotes(votes,votingNid);
            return null;
        }
        protected void onProgressUpdate(Integer... values) {

        }
        protected void onPostExecute(String result) {
            // Only the exact body "ok" counts as success; the interstitial is then offered and the
            // list reloads with the filters reset. Any other body shows the error message.
            if(voteResult.equals("ok")){
                showRatingAd(this.context);
                reload(true);
            }else{
                AppUtils.showMessage("Error voting. Please try again", this.context);
            }
        }
        /**
         * AsyncTask calls this instead of onPostExecute after sendVotes cancels the task on a
         * network error.
         */
        protected void onCancelled() {
            AppUtils.showMessage("Error voting. Please try again", this.context);
        }
        /**
         * Sends the ratings as a form POST to AppConfig.lineupAnswerUrl, with the team code and
         * device id as headers, and stores the response body in voteResult.
         */
        public void sendVotes(String votes,String votingNid) {
            HttpURLConnection connection = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                // nid and the votes string go into the body as they are, so "p1|4,p2|5" is sent
                // unencoded; only the user id is URL-encoded.
                String parameters = "nid="+votingNid+"&prates="+votes+"&key="+ AppConfig.apiKey+"&os=android&uid="+URLEncoder.encode(AppConfig.userId,"UTF-8");
                URL url = new URL(AppConfig.lineupAnswerUrl);
                connection = (HttpURLConnection) url.openConnection();
                // A server that does not connect within 14 s, or does not answer within 10 s,
                // causes a SocketTimeoutException, which is handled below.
                connection.setConnectTimeout(14000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                connection.setRequestProperty("Hashed-ID", AppConfig.deviceId);
                // The length comes from the same getBytes call that is used for writing, so the
                // declared and written sizes match.
                connection.setFixedLengthStreamingMode(parameters.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is written, flushed and closed before the response is requested.
                os = new BufferedOutputStream(connection.getOutputStream());
                os.write(parameters.getBytes());
                //clean up
                os.flush();
                os.close();
                is = new BufferedInputStream(connection.getInputStream());
                // HttpURLConnection.getInputStream throws IOException for HTTP error statuses such
                // as 500, so such replies take the IOException path instead of reaching this line.
                voteResult = StreamUtils.readStream(is);
            } catch (MalformedURLException e) {
                // A lineupAnswerUrl that cannot be parsed ends the same way as the other network
                // errors.
                voteResult="err";
                // Cancelling the task means AsyncTask runs onCancelled instead of onPostExecute,
                // which shows the error toast after a network failure.
                this.cancel(true);
            } catch (SocketTimeoutException e) {
                voteResult="err";
                this.cancel(true);
            } catch (IOException e) {
                voteResult="err";
                this.cancel(true);
            } finally {
                // Runs after success or failure, so the connection is released on every path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
