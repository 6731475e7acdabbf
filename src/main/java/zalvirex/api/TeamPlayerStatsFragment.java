/*
 * Shows a team's player statistics as a list, with season, position and sort drop-downs above it.
 * reload builds the request URL from the current filter fields and starts a PlayerStatsLoader. The
 * loader fetches the JSON, or reads a cached copy, and turns each entry into a LineupEntry. Back
 * on the UI thread it turns header entries into spinners in masterLayout and hands label and
 * player rows to a PlayerStatsAdapter on the RecyclerView. Choosing a spinner option, changing a
 * header in the adapter or pulling to refresh writes the filter fields and calls reload(false), so
 * the fields and the current loader are state shared by the fragment and its loader.
 * onActivityCreated needs the views found in onViewCreated, which runs before it.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamPlayerStatsFragment extends Fragment {
    /**
     * Set from the activity in onCreate and cleared in onDestroy; reload checks it, so no loader
     * starts once the fragment is destroyed.
     */
    private Context context=null;
    private RecyclerView playersList;
    /**
     * The most recent loader; reload cancels it before replacing it, and onDestroy cancels it if
     * it is still running.
     */
    private PlayerStatsLoader loader;
    SharedPreferences prefs;
    /**
     * This starting value has no season, pos or sortpos parameters; reload rebuilds the URL before
     * every load, so this value is only sent if URL encoding fails on the first reload.
     */
    private String url=AppConfig.playerStatsUrl+"&lang="+AppConfig.language+"&vcode="+AppConfig.versionCode;
    /**
     * An empty season is sent as an empty parameter; after a load, the season header fills it with
     * its first option if it is still empty.
     */
    private String season="";
    private String position="";
    /**
     * sortValue is the text of the chosen sort option and sortPosition its index as a string; only
     * the index goes into the URL, while the text is used to preselect the spinner.
     */
    private String sortValue="";
    private String sortPosition="0";
    LinearLayout masterLayout;
    SwipeRefreshLayout refreshLayout;
    ScrollView scrollView;

    LinearLayoutManager layoutManager;


    /**
     * The raw array from the last parse, assigned on the background thread.
     */
    JSONArray playerStats = null;
    /**
     * Replaced by a new list at the start of every doInBackground and read in onPostExecute to
     * build both the header spinners and the list rows.
     */
    ArrayList<LineupEntry> playerItems = null;
    /**
     * Written in doInBackground and read in onPostExecute to choose which toast, if any, to show.
     */
    private int loadStatus=0;

    /**
     * Shows a one-time welcome alert the first time the fragment becomes visible. Before onCreate,
     * prefs is still null, so an early visible call skips the alert and leaves the flag set for a
     * later call. The flag is cleared before the alert is built, so it is shown at most once per
     * stored preference.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible) {
            if (context!=null && getActivity()!=null && prefs!=null ) {
                if (prefs.getBoolean("teamwelcome_2", true)) {
                    prefs.edit().putBoolean("teamwelcome_2", false).apply();
                    String welcomeUpdateEN="";
                    // Only the text for the current language is filled in; the two parts are
                    // concatenated into one message, and for any other language both parts stay
                    // empty.
                    if(AppConfig.language.equals("en")){
                        welcomeUpdateEN= getResources().getString(R.string.teamwelcome);
                    }
                    String welcomeUpdateGR="";
                    if(AppConfig.language.equals("gr")){
                        welcomeUpdateGR= getResources().getString(R.string.teamwelcomegr);
                    }
                    AppUtils.showAlert(welcomeUpdateEN+welcomeUpdateGR,getActivity(),false);
                }
            }
        }
        // The superclass call runs whether or not the alert was shown.
        super.setMenuVisibility(visible);
    }



    /**
     * Runs before the view exists; it captures the activity as the Context and opens the default
     * shared preferences used by setMenuVisibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }


    /**
     * Only inflates the layout; the views inside it are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_team, container, false);
    }

    /**
     * Stores the views that onActivityCreated and the loader use; onActivityCreated dereferences
     * refreshLayout and playersList, so these lookups must succeed first.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // masterLayout holds the header spinners; onPreExecute empties it before each load.
        masterLayout=view.findViewById(R.id.playerstatsmasterlayout);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        scrollView = view.findViewById(R.id.playerstatsscrolll);
        playersList = view.findViewById(R.id.rvteamplayers);

    }

    /**
     * Sets up the list, wires pull-to-refresh, and starts the first load with every filter reset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        layoutManager = new LinearLayoutManager(context);
        playersList.setLayoutManager(layoutManager);
        // Tells the RecyclerView its own size does not change when the adapter contents change.
        playersList.setHasFixedSize(true);
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);


        super.onActivityCreated(savedInstanceState);
        // A pull to refresh keeps the season, position and sort already chosen.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload(false);

            }


        });

        // Each time the activity is created, the filters go back to their defaults and a load
        // starts.
        reload(true);


    }
    /**
     * reload(true) clears every filter back to its default. reload(false) keeps the current
     * season, position and sort. A loader starts only while the fragment is attached and context
     * has not been cleared in onDestroy, and cancels the one before it. Always returns true.
     */
    public boolean reload(boolean resetFilters){
        if(resetFilters){
            this.season="";
            this.position="";
            this.sortValue="";
            this.sortPosition="0";
        }
        try {
            // season and position go through URLEncoder (UTF-8), so a value like "A B" is sent as
            // "A+B". sortPosition is appended as it is. After reload(true) the query carries an
            // empty season and pos and sortpos=0.
            url=AppConfig.playerStatsUrl+"&season="+URLEncoder.encode(this.season,"UTF-8")+"&pos="+ URLEncoder.encode(this.position,"UTF-8")+ "&sortpos="+this.sortPosition+"&lang="+AppConfig.language+"&vcode="+AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            // On failure url keeps its previous value, and the load below still starts with it.
            e.printStackTrace();
        }
        // isAdded rules out a load while the fragment is detached; context is null only after
        // onDestroy.
        if (isAdded() && context!=null){
            if(loader!=null){
                // cancel(true) may interrupt the old task's background thread, and a cancelled
                // AsyncTask runs onCancelled instead of onPostExecute.
                loader.cancel(true);
            }
            loader = new PlayerStatsLoader(context);
            loader.execute();
        }
        return true;
    }

    /**
     * Cancels a loader that is still running and drops both references; with context null, any
     * later reload call from a spinner, adapter header or refresh starts nothing. Exceptions here
     * are ignored.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            if(loader!=null && loader.getStatus()== AsyncTask.Status.RUNNING){
                loader.cancel(true);
            }
            loader=null;
            context=null;
        }catch(Exception e){}
    }
    /**
     * Loads and parses the stats off the UI thread, then rebuilds headers and list. It shares
     * playerItems, playerStats and loadStatus with the fragment, so only the latest loader may
     * reach onPostExecute.
     */
    private class PlayerStatsLoader extends AsyncTask<Void, Void, Void> {
        /**
         * The loader keeps its own Context, so it still has one after the fragment clears its
         * field; the spinner listeners built in onPostExecute resolve context to this field too.
         */
        private Context context;
        public PlayerStatsLoader(Context context){
            this.context = context;
        }
        /**
         * Runs on a background thread and touches no views, only the shared fields and the cache
         * file.
         */
        @Override
        protected Void doInBackground(Void... unused){

            // A fresh list per run, so rows from an earlier load are dropped even if this run
            // fails.
            playerItems = new ArrayList<>();
            JsonFetcher fetcher=new JsonFetcher();
            JSONObject jsonObj=null;
            try {

                // loadStatus is 0 on success, 1 when an exception was thrown in the fetch or the
                // parse, and 2 when the network call returned null and the cache was read. A cache
                // read while offline leaves it at 0, so no toast is shown for that case.
                loadStatus=0;

                // Online, the network is tried first and a successful response is written to the
                // cache file for later loads; offline, the cache is read directly.
                if(AppUtils.isOnline(this.context)) {
                    jsonObj = fetcher.fetchJson(url, AppConfig.teamCode);
                    if (jsonObj != null) {
                        fetcher.writeToFile(jsonObj.toString(), this.context, AppConfig.cachePlayerStatsFile);
                    } else {
                        // network failed: fall back to the cached copy
                        jsonObj = fetcher.readFromFile(this.context, AppConfig.cachePlayerStatsFile);

                        loadStatus=2;
                    }
                } else{
                    jsonObj = fetcher.readFromFile(this.context, AppConfig.cachePlayerStatsFile);
                }
            }catch (Exception e){
                // An exception leaves jsonObj as it was at that point: null if fetchJson threw,
                // but the fetched object if only writeToFile threw, which is then still parsed
                // below.
                e.printStackTrace();
                Log.i("---TAG",e.toString());
                loadStatus=1;
            }


            // When jsonObj is null, parsing is skipped and playerItems stays empty, so
            // onPostExecute shows an empty list and no header spinners.
            if(jsonObj!=null) {

                try {
                    // getJSONArray throws when the key is missing or is not an array; the catch
                    // below then sets loadStatus to 1 with no rows added.
                    playerStats = jsonObj.getJSONArray("playerstats");
                    for (int i = 0; i < playerStats.length(); i++) {
                        JSONObject entry = playerStats.getJSONObject(i);
                        // getString throws JSONException when any of these keys is missing. The
                        // loop then stops at that entry, but rows already added stay in
                        // playerItems and are shown, with loadStatus 1.
                        String type =  entry.getString("type");
                        String name =  entry.getString("pname");
                        String pid =  entry.getString("id");
                        String pface =  entry.getString("pface");
                        String pinfo =  entry.getString("pinfo");
                        String sf =  entry.getString("sf");
                        String injured =  entry.getString("injured");
                        String goals =  entry.getString("goals");
                        String ycards =  entry.getString("ycards");
                        String rcards =  entry.getString("rcards");
                        String appearances =  entry.getString("appearances");
                        String minsplayed =  entry.getString("minsplayed");
                        String mnm =  entry.getString("mnm");
                        String notes =  entry.getString("notes");
                        String extra =  entry.getString("extra");
                        String rlavg =  entry.getString("rlavg");
                        String age =  entry.getString("age");
                        String pstatus =  entry.getString("pstatus");
                        String pscolor =  entry.getString("pscolor");
                        String likes =  entry.getString("likes");
                        String nolikes =  entry.getString("nolikes");
                        String mylike =  entry.getString("mylike");
                        String moneyvalue =  entry.getString("moneyvalue");
                        String pcflag =  entry.getString("pcflag");
                        String pcountry =  entry.getString("pcountry");
                        String iscaptain =  entry.getString("iscaptain");

                        // Row kind passed to LineupEntry: 1 for players and any unknown type, 2
                        // for the three header types, 3 for labels.
                        int itemType=1;


                        if(type.equals("headerseason")){
                            itemType=2;
                        }
                        if(type.equals("headerpositions")){
                            itemType=2;
                        }
                        if(type.equals("headersort")){
                            itemType=2;
                        }
                        if(type.equals("label")){
                            itemType=3;
                        }

                        // pinfo and age are joined with no separator, so pinfo "X" and age "7"
                        // become "X7".
                        playerItems.add(new LineupEntry(itemType,type,pid,name,"","",pface,pinfo+age,sf,rlavg,"",injured,goals,ycards,rcards,appearances,minsplayed,mnm,notes,extra,"",pstatus,pscolor,likes,nolikes,mylike,moneyvalue,pcflag,pcountry,iscaptain));
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    loadStatus=1;
                }

            }
            return null;
        }
        /**
         * Runs on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute(){

            // Removes the previous header spinners so each load draws them once; the RecyclerView
            // keeps its old rows until onPostExecute sets a new adapter.
            masterLayout.removeAllViews();
            // Posting runs setRefreshing on a later pass of the view's message queue rather than
            // inside onPreExecute.
            refreshLayout.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       refreshLayout.setRefreshing(true);
                                   }
                               }
            );

        }
        /**
         * Runs on the UI thread only for a loader that was not cancelled; it builds the header
         * spinners in JSON order, sets the list adapter, shows any error toast and stops the
         * refresh indicator.
         */
        @Override
        protected void onPostExecute(Void unused){

            try {
                // Only label and player rows go into the RecyclerView; the header rows become
                // spinners above it instead.
                ArrayList<LineupEntry> playerStatsItems = new ArrayList<>();
                if (playerItems!=null){
                    // Right padding in pixels for every spinner, converted from 30dp.
                    float spinnerPadding =AppUtils.dpToPx(30.0f,this.context);
                    // Spinner widths come from the screen width: the season spinner gets a third
                    // minus 40 px, the other two a third plus 20 px, so a 1080 px screen gives 320
                    // and 380.
                    int widthPixels = getResources().getDisplayMetrics().widthPixels;
                    for(int i=0;i<playerItems.size();i++){
                        LineupEntry entry = playerItems.get(i);
                        // Season header: a gray caption from entry.name above a spinner whose
                        // options are entry.info split on each dot.
                        if(entry.type.equals("headerseason")){
                            LinearLayout headerLayout=new LinearLayout(this.context);
                            headerLayout.setOrientation(LinearLayout.VERTICAL);
                            // Weight 1 with wrap_content lets each header block take an equal
                            // share of the spare space in masterLayout.
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            headerLayout.setLayoutParams(itemParams);




                            TextView text = new TextView(this.context);
                            text.setText(entry.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            headerLayout.addView(text);

                            // split takes a regular expression, so the dot is escaped; "A.B.C"
                            // gives the options A, B and C.
                            final String[] options = entry.info.split("\\.");
                            // With no season chosen yet, the first option becomes the season; no
                            // reload follows, so the list stays as loaded and the next request
                            // sends this value.
                            try {if(season.equals("")){season=options[0];}
                            } catch (Exception e) { }
                           final Spinner spinner = new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, options);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams((widthPixels/3)-40,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)spinnerPadding, 2);
                            spinner.setLayoutParams(spinnerParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                // skips the callback fired by the initial selection
                                boolean firstSelection=true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Styles the selected view shown in the closed spinner; if the
                                    // first child is missing or is not a TextView, the exception
                                    // is ignored and the selection is still handled below.
                                    try{
                                        ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13.0f);
                                        // Tints the spinner's background with the gray color
                                        // through SRC_ATOP.
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context,R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch(Exception e){}

                                    // Every later selection stores the option text as the season
                                    // and reloads with the other filters kept.
                                    if(!firstSelection){
                                        season=parent.getItemAtPosition(position).toString();
                                        reload(false);
                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            // Preselects the stored season; with no match index 0 is used, and if
                            // the season appears twice the last match wins.
                            int selectedPos=0;
                            for(int e=0;e<options.length;e++){
                                if(options[e].equals(season)){selectedPos=e;}
                            }

                            // This initial selection causes the first onItemSelected call, which
                            // firstSelection skips, so building the spinner does not start another
                            // load.
                            spinner.setSelection(selectedPos);

                            headerLayout.addView(spinner);

                            // Header blocks are appended in the order their entries appear in the
                            // JSON.
                            masterLayout.addView(headerLayout);

                        }


                        // Position header: built like the season header, except that an empty
                        // position is not filled in from the options, so the spinner shows the
                        // first option while the request still carried an empty pos.
                        if(entry.type.equals("headerpositions")){
                            LinearLayout headerLayout=new LinearLayout(this.context);
                            headerLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            headerLayout.setLayoutParams(itemParams);




                            TextView text = new TextView(this.context);
                            text.setText(entry.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            headerLayout.addView(text);

                            final String[] options = entry.info.split("\\.");
                            final Spinner spinner =new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, options);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            // Wider than the season spinner by 60 px: a third plus 20 instead of a
                            // third minus 40.
                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams((widthPixels/3)+20,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)spinnerPadding, 2);
                            spinner.setLayoutParams(spinnerParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                // skips the callback fired by the initial selection
                                boolean firstSelection=true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try{
                                        ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13.0f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context,R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch(Exception e){}

                                    if(!firstSelection){
                                        // The callback's int parameter hides the position field,
                                        // so the field is reached through the outer instance.
                                        TeamPlayerStatsFragment.this.position=parent.getItemAtPosition(position).toString();

                                        reload(false);

                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            // Compares against the position field, not a spinner index, and falls
                            // back to index 0 when nothing matches.
                            int selectedPos=0;
                            for(int e=0;e<options.length;e++){
                                if(options[e].equals(position)){selectedPos=e;}
                            }

                            spinner.setSelection(selectedPos);
                            headerLayout.addView(spinner);
                            masterLayout.addView(headerLayout);

                        }


                        // Sort header: built like the others, but a choice also records its index
                        // in sortPosition, which is the value the request sends.
                        if(entry.type.equals("headersort")){
                            LinearLayout headerLayout=new LinearLayout(this.context);
                            headerLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            headerLayout.setLayoutParams(itemParams);


                            TextView text = new TextView(this.context);
                            text.setText(entry.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            headerLayout.addView(text);

                            final String[] options = entry.info.split("\\.");
                            final Spinner spinner =new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, options);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams((widthPixels/3)+20,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)spinnerPadding, 2);
                            spinner.setLayoutParams(spinnerParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                // skips the callback fired by the initial selection
                                boolean firstSelection=true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try{
                                        ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13.0f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context,R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch(Exception e){}

                                    if(!firstSelection){
                                        sortValue=parent.getItemAtPosition(position).toString();
                                        // The index is the adapter position as a string, so
                                        // choosing the third option stores "2".
                                        sortPosition=position+"";
                                        reload(false);
                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            // When sortValue matches an option, sortPosition is rewritten to that
                            // option's index so the text and the index agree; with no match,
                            // sortPosition keeps its value and index 0 is shown.
                            int selectedPos=0;
                            for(int e=0;e<options.length;e++){
                                if(options[e].equals(sortValue)){sortPosition=e+"";selectedPos=e;}
                            }

                            spinner.setSelection(selectedPos);
                            headerLayout.addView(spinner);
                            masterLayout.addView(headerLayout);

                        }

                        // Label and player rows go to the list in server order; entries of any
                        // other type are dropped here.
                        if(entry.type.equals("label")){
                            playerStatsItems.add(entry);
                        }
                        if(entry.type.equals("player")) {
                            playerStatsItems.add(entry);
                        }
                    }

                    // The adapter gets the current filters, including a season filled in by the
                    // header code above.
                    PlayerStatsAdapter adapter = new PlayerStatsAdapter(playerStatsItems,season,position,sortValue);
                    // Header changes raised inside the adapter go through the same fields and
                    // reload path as the spinners.
                    adapter.setOnHeaderChangeListener(new PlayerStatsAdapter.OnHeaderChangeListener() {
                        @Override
                        public void onHeaderChanged(String value, String headerType, int pos) {
                            // value is the chosen option for every header type. Only the
                            // sort header also records its index.
                            if(headerType.equals("headerseason")){
                                season=value;
                            }
                            if(headerType.equals("headerpositions")){
                                position=value;
                            }
                            if(headerType.equals("headersort")){
                                sortValue=value;
                                sortPosition=pos+"";
                            }
                            reload(false);

                        }
                    });
                    // Setting the new adapter replaces the rows from the previous load.
                    playersList.setAdapter(adapter);
                }

            }catch (Exception e){
                // An exception while building the views is only logged; the toast and the refresh
                // reset below still run.
                Log.d("TAG",e.toString());
            }
            // Statuses 1 and 2 each get their own message.
            if(loadStatus==1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", this.context);

            }
            if(loadStatus==2) {
                AppUtils.showMessage("Error retrieving team data. Check your internet connection and click refresh to try again", this.context);

            }
            // Stops the refresh indicator, posted to the view's queue the same way onPreExecute
            // started it.
            refreshLayout.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       refreshLayout.setRefreshing(false);
                                   }
                               }
            );
        }
    }


}
