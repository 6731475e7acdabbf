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

/**
 * Shows player statistics as a list. Header rows from the server become season, position and sort
 * spinners, and any change to them reloads the list with the new filters.
 */
public class TeamPlayerStatsFragment extends Fragment {
    private Context context=null;
    private RecyclerView playersList;
    private PlayerStatsLoader loader;
    SharedPreferences prefs;
    private String url=AppConfig.playerStatsUrl+"&lang="+AppConfig.language+"&vcode="+AppConfig.versionCode;
    private String season="";
    private String position="";
    private String sortValue="";
    /**
     * The sort index is kept as a string because it is appended to the URL directly.
     */
    private String sortPosition="0";
    LinearLayout masterLayout;
    SwipeRefreshLayout refreshLayout;
    ScrollView scrollView;

    LinearLayoutManager layoutManager;


    JSONArray playerStats = null;
    ArrayList<LineupEntry> playerItems = null;
    private int loadStatus=0;

    /**
     * Used as the visibility hook for this page. Before onCreate, context and prefs are null, so
     * the welcome is skipped without using up the flag.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible) {
            if (context!=null && getActivity()!=null && prefs!=null ) {
                if (prefs.getBoolean("teamwelcome_2", true)) {
                    // The flag is stored before the message is shown, so the welcome appears only
                    // once even if showing it fails.
                    prefs.edit().putBoolean("teamwelcome_2", false).apply();
                    String welcomeUpdateEN="";
                    if(AppConfig.language.equals("en")){
                        welcomeUpdateEN= getResources().getString(R.string.teamwelcome);
                    }
                    String welcomeUpdateGR="";
                    if(AppConfig.language.equals("gr")){
                        welcomeUpdateGR= getResources().getString(R.string.teamwelcomegr);
                    }
                    String welcomeUpdate="";
                    // At most one part is non-empty. For a language other than "en" or "gr" both
                    // stay empty.
                    welcomeUpdate=welcomeUpdateEN+welcomeUpdateGR;
                    AppUtils.showAlert(welcomeUpdate,getActivity(),false);
                }
            }
        }
        super.setMenuVisibility(visible);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_team, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        masterLayout=(LinearLayout)view.findViewById(R.id.playerstatsmasterlayout);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.mSwipeRefreshLayout);
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        scrollView =(ScrollView)view.findViewById(R.id.playerstatsscrolll);
        playersList = (RecyclerView) view.findViewById(R.id.rvteamplayers);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The views found in onViewCreated exist by now. The first load uses reset filters.
        layoutManager = new LinearLayoutManager(context);
        playersList.setLayoutManager(layoutManager);
        playersList.setHasFixedSize(true);
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);


        super.onActivityCreated(savedInstanceState);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads with the current filters kept.
                reload(false);

            }


        });

        reload(true);


    }
    /**
     * reload(true) clears every filter back to its default. reload(false) keeps the current
     * season, position and sort. A loader starts only while the fragment is attached and context
     * has not been cleared in onDestroy, and cancels the one before it. Always returns true.
     */
    public boolean reload(boolean model){
        if(model){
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
            e.printStackTrace();
        }
        if (isAdded() && context!=null){
            if(loader!=null){
                loader.cancel(true);
            }
            loader = new PlayerStatsLoader(context);
            loader.execute();
        }
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // Only a running loader is cancelled. A cancelled AsyncTask skips onPostExecute, so no
            // views are touched after destroy. Clearing context makes any later reload start
            // nothing.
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
        private Context context;
        public PlayerStatsLoader(Context context){
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... unused){

            // A new list is assigned at the start of every load. It is written on the background
            // thread and read in onPostExecute on the UI thread.
            playerItems = new ArrayList<>();
            JsonFetcher client=new JsonFetcher();
            JSONObject jsonObj=null;
            try {

                // loadStatus is 0 on success, 1 when an exception was thrown in the fetch or the
                // parse, and 2 when the network call returned null and the cache was read. A cache
                // read while offline leaves it at 0, so no toast is shown for that case.
                loadStatus=0;

                if(AppUtils.isOnline(this.context)) {
                    // Each successful response overwrites the cache file, so the offline path
                    // shows the last good result.
                    jsonObj = client.fetchJson(url, AppConfig.teamCode);
                    if (jsonObj != null) {
                        client.writeToFile(jsonObj.toString(), this.context, AppConfig.cachePlayerStatsFile);
                    } else {
                        // network failed: fall back to the cached copy
                        jsonObj = client.readFromFile(this.context, AppConfig.cachePlayerStatsFile);

                        loadStatus=2;
                    }
                } else{
                    // While offline the network is not tried, and the cached copy is used
                    // directly.
                    jsonObj = client.readFromFile(this.context, AppConfig.cachePlayerStatsFile);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.i("---TAG",e.toString());
                loadStatus=1;
            }


            // With no network result and no cache, playerItems stays empty and an empty list
            // adapter is set.
            if(jsonObj!=null) {

                try {
                    playerStats = jsonObj.getJSONArray("playerstats");
                    for (int i = 0; i < playerStats.length(); i++) {
                        JSONObject c = playerStats.getJSONObject(i);
                        // getString throws JSONException when any of these keys is missing. The
                        // loop then stops at that entry, but rows already added stay in
                        // playerItems and are shown, with loadStatus 1.
                        String type =  c.getString("type");
                        String name =  c.getString("pname");
                        String pid =  c.getString("id");
                        String pface =  c.getString("pface");
                        String pinfo =  c.getString("pinfo");
                        String sf =  c.getString("sf");
                        String injured =  c.getString("injured");
                        String goals =  c.getString("goals");
                        String ycards =  c.getString("ycards");
                        String rcards =  c.getString("rcards");
                        String appearances =  c.getString("appearances");
                        String minsplayed =  c.getString("minsplayed");
                        String mnm =  c.getString("mnm");
                        String notes =  c.getString("notes");
                        String extra =  c.getString("extra");
                        String rlavg =  c.getString("rlavg");
                        String age =  c.getString("age");
                        String pstatus =  c.getString("pstatus");
                        String pscolor =  c.getString("pscolor");
                        String likes =  c.getString("likes");
                        String nolikes =  c.getString("nolikes");
                        String mylike =  c.getString("mylike");
                        String moneyvalue =  c.getString("moneyvalue");
                        String pcflag =  c.getString("pcflag");
                        String pcountry =  c.getString("pcountry");
                        String iscaptain =  c.getString("iscaptain");

                        // Row kinds: 1 for players, 2 for the three filter headers, 3 for labels.
                        // Any other type still counts as 1.
                        int itemtype=1;


                        if(type.equals("headerseason")){
                            itemtype=2;
                        }
                        if(type.equals("headerpositions")){
                            itemtype=2;
                        }
                        if(type.equals("headersort")){
                            itemtype=2;
                        }
                        if(type.equals("label")){
                            itemtype=3;
                        }

                        // pinfo and age are joined into one info field. For header rows this field
                        // is split on '.' into spinner options, so any age text becomes part of
                        // the last option.
                        playerItems.add(new LineupEntry(itemtype,type,pid,name,"","",pface,pinfo+age,sf,rlavg,"",injured,goals,ycards,rcards,appearances,minsplayed,mnm,notes,extra,"",pstatus,pscolor,likes,nolikes,mylike,moneyvalue,pcflag,pcountry,iscaptain));
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    loadStatus=1;
                }

            }
            return null;
        }
        @Override
        protected void onPreExecute(){

            // Header spinners from the previous load are removed first so each reload rebuilds
            // them without duplicates.
            masterLayout.removeAllViews();
            // Posted to the view's queue so the indicator change runs after any pending layout of
            // the SwipeRefreshLayout.
            refreshLayout.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       refreshLayout.setRefreshing(true);
                                   }
                               }
            );

        }
        @Override
        protected void onPostExecute(Void unused){

            try {
                ArrayList<LineupEntry> playerStatsItems = new ArrayList<>();
                if (playerItems!=null){
                    // 30 dp converted to pixels, used as the right padding of every spinner.
                    float scale =AppUtils.dpToPx(30.0f,this.context);
                    int widthPixels = getResources().getDisplayMetrics().widthPixels;
                    for(int i=0;i<playerItems.size();i++){
                        LineupEntry player = playerItems.get(i);
                        if(player.type.equals("headerseason")){
                            LinearLayout playerStatsLayout=new LinearLayout(this.context);
                            playerStatsLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            playerStatsLayout.setLayoutParams(itemParams);




                            TextView text = new TextView(this.context);
                            text.setText(player.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            playerStatsLayout.addView(text);

                            // The dot is escaped because split takes a regex, where a bare "."
                            // matches every character. split always returns at least one element,
                            // so index 0 exists.
                            final String[] elements = player.info.split("\\.");
                            // When no season is chosen yet, the first option becomes the season.
                            // Later reloads then send it instead of an empty value.
                            try {if(season.equals("")){season=elements[0];}
                            } catch (Exception e) { }
                           final Spinner spinner = new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, elements);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            // The season spinner is one third of the screen width minus 40 px. For
                            // example, 1080 px wide gives 320 px.
                            LinearLayout.LayoutParams slayoutParams = new LinearLayout.LayoutParams((widthPixels/3)-40,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(slayoutParams);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                // skips the callback fired by the initial selection
                                boolean firstSelection=true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // getChildAt(0) can be null or not a TextView before the
                                    // spinner is laid out. The styling is wrapped so a failure
                                    // there never blocks the reload logic below.
                                    try{
                                        ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13.0f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context,R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch(Exception e){}

                                    // Without this flag, the selection made while the spinner is
                                    // built would call reload(false), which rebuilds the spinner
                                    // and selects again, so loads would repeat without end. Only a
                                    // later user choice reloads.
                                    if(firstSelection==false){
                                        season=parent.getItemAtPosition(position).toString();
                                        reload(false);
                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            int selectedPos=0;
                            for(int e=0;e<elements.length;e++){
                                // If several options equal the season, the last one wins. With no
                                // match, index 0 is shown.
                                if(elements[e].equals(season)){selectedPos=e;}
                            }

                            spinner.setSelection(selectedPos);

                            playerStatsLayout.addView(spinner);

                            masterLayout.addView(playerStatsLayout);

                        }


                        if(player.type.equals("headerpositions")){
                            LinearLayout playerStatsLayout=new LinearLayout(this.context);
                            playerStatsLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            playerStatsLayout.setLayoutParams(itemParams);




                            TextView text = new TextView(this.context);
                            text.setText(player.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            playerStatsLayout.addView(text);

                            final String[] elements = player.info.split("\\.");
                            final Spinner spinner =new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, elements);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            // The position and sort spinners are one third of the width plus 20
                            // px. For example, 1080 px wide gives 380 px.
                            LinearLayout.LayoutParams slayoutParams = new LinearLayout.LayoutParams((widthPixels/3)+20,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(slayoutParams);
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

                                    if(firstSelection==false){
                                        // The fragment field needs the qualifier here because the
                                        // callback parameter named position shadows it.
                                        TeamPlayerStatsFragment.this.position=parent.getItemAtPosition(position).toString();

                                        reload(false);

                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            int selectedPos=0;
                            for(int e=0;e<elements.length;e++){
                                // No parameter shadows the field here, so position is the
                                // fragment's selected position filter. While it is still unset,
                                // nothing matches and index 0 is shown, but the field stays
                                // unchanged.
                                if(elements[e].equals(position)){selectedPos=e;}
                            }

                            spinner.setSelection(selectedPos);
                            playerStatsLayout.addView(spinner);
                            masterLayout.addView(playerStatsLayout);

                        }


                        if(player.type.equals("headersort")){
                            LinearLayout playerStatsLayout=new LinearLayout(this.context);
                            playerStatsLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,1
                            );
                            itemParams.setMargins(8, 8, 8, 0);
                            playerStatsLayout.setLayoutParams(itemParams);


                            TextView text = new TextView(this.context);
                            text.setText(player.name);
                            text.setTextColor(Color.GRAY);
                            text.setBackgroundColor(Color.WHITE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 0);
                            text.setPadding(10, 2, 2, 2);
                            text.setLayoutParams(layoutParams);
                            text.setTextSize(12);
                            playerStatsLayout.addView(text);

                            final String[] elements = player.info.split("\\.");
                            final Spinner spinner =new Spinner(this.context);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, elements);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            spinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams slayoutParams = new LinearLayout.LayoutParams((widthPixels/3)+20,LinearLayout.LayoutParams.WRAP_CONTENT);


                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(slayoutParams);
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

                                    if(firstSelection==false){
                                        sortValue=parent.getItemAtPosition(position).toString();
                                        // The index is sent as a string. For example, the third
                                        // option gives "2".
                                        sortPosition=position+"";
                                        reload(false);
                                    }
                                    firstSelection=false;
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            int selectedPos=0;
                            for(int e=0;e<elements.length;e++){
                                // A match also resets sortPosition to that label's index, so the
                                // index sent in the URL follows the chosen label. If nothing
                                // matches, sortPosition keeps its previous value.
                                if(elements[e].equals(sortValue)){sortPosition=e+"";selectedPos=e;}
                            }

                            spinner.setSelection(selectedPos);
                            playerStatsLayout.addView(spinner);
                            masterLayout.addView(playerStatsLayout);

                        }

                        // Only label and player rows go into the list. Header rows are shown only
                        // as spinners above it.
                        if(player.type.equals("label")){
                            playerStatsItems.add(player);
                        }
                        if(player.type.equals("player")) {
                            playerStatsItems.add(player);
                        }
                    }

                    // The adapter receives the current filters too. Its header callback updates
                    // the matching field and reloads, the same as the spinners built here.
                    PlayerStatsAdapter adapter = new PlayerStatsAdapter(playerStatsItems,season,position,sortValue);
                    if(adapter!=null){
                        adapter.setOnHeaderChangeListener(new PlayerStatsAdapter.OnHeaderChangeListener() {
                            @Override
                            public void onHeaderChanged(String season_spv, String typep, int pos) {
                                // season_spv carries the chosen value for every header type. Only
                                // the sort header also records its index.
                                if(typep.equals("headerseason")){
                                    season=season_spv;
                                }
                                if(typep.equals("headerpositions")){
                                    position=season_spv;
                                }
                                if(typep.equals("headersort")){
                                    sortValue=season_spv;
                                    sortPosition=pos+"";
                                }
                                reload(false);

                            }
                        });
                        playersList.setAdapter(adapter);
                    }
                }

            }catch (Exception e){
                Log.d("ddd",e.toString());
            }
            // Toasts appear after the rebuild, so stale or cached data is already on screen when
            // the error shows.
            if(loadStatus==1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", this.context);

            }
            if(loadStatus==2) {
                AppUtils.showMessage("Error retrieving team data. Check your internet connection and click refresh to try again", this.context);

            }
            // The indicator is always stopped, even when building the views threw, because the
            // exception is caught above.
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
