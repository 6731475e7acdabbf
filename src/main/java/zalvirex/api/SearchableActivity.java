/*
 * Shows search results for a query taken from the launching intent. The query is URL-encoded into
 * feedUrl, and loadData then starts a SearchTask. The task fetches JSON off the main thread, turns
 * each entry of its "links" array into a WallPost and hands a FeedAdapter to the RecyclerView. A
 * tap on a row records its linkId in the shared AppConfig.readLinks cache, saves that cache and
 * passes the row to openResult, which picks an action from the content type. The activity and the
 * task share the feedUrl, errorState, firstDate and links fields. onCreate must assign context,
 * resultsList, progressBar and searchIndicator before loadData runs.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {

    Context context;
    GoAheadAdBPlacement adPlacement;

    private InterstitialAd interstitialAd;
    /**
     * Shows the interstitial only once it has finished loading. It is called from the ad's
     * onAdLoaded callback, which exists only when onCreate created interstitialAd.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Returns a value in the inclusive range min..max. For 1 and 20, nextInt(20) yields 0 to 19
     * and adding 1 gives 1 to 20, so the check for 10 in onCreate matches one value of twenty. A
     * new Random is made on each call.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    ProgressBar progressBar = null;
    ProgressBar secondaryProgressBar = null;
    TextView searchIndicator;
    int counter = 0;

    /**
     * Holds the URL-encoded query. It stays empty when the intent carried none, and onCreate then
     * stops before the list and the search are set up.
     */
    String searchQuery = "";
    String displayMode = "1";
    /**
     * Set by SearchTask to the date of the first result whose type is 1 or 2, and cleared before
     * each search.
     */
    String firstDate = "";

    /**
     * Default URL without an squery parameter. onCreate and loadData replace it with one that
     * includes the encoded query.
     */
    private String feedUrl = AppConfig.searchUrl+"&tzone="+ AppConfig.timeZone+"&lang="+AppConfig.language;

    private RecyclerView resultsList;
    JSONArray links = null;
    /**
     * 0 after a normal fetch, 1 when the fetch threw, and 2 when the device was online but the
     * fetch returned null. onPostExecute reads it to decide whether to show the retry message.
     */
    private int errorState = 0;
    boolean loadPending = false;
    boolean refreshed = false;
    TextView queryLabel = null;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchactivity);
        AppConfig.mainActivityVisible=false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        AppConfig.pollsEnabled=true;
        // Show an interstitial ad about one time in twenty
        int ran = randomInt(1, 20);
        if(ran==10) {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitialAd();
                }
            });

            // Loading is asynchronous, and the listener above shows the ad as soon as it arrives.
            interstitialAd.loadAd(new AdRequest.Builder().build());

        }

        // AppConfig.clubId is passed as the second argument of the placement's load call.
        updateAdPlacement(AppConfig.clubId);
        searchIndicator= findViewById(R.id.searchingindicator);
        queryLabel=findViewById(R.id.searchtextfor);
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            String keyword = extras.getString("query");
            // An empty keyword leaves searchQuery empty, so the activity returns below without
            // searching unless an ACTION_SEARCH query follows.
            if(keyword.length()>0) {
                try {
                    queryLabel.setText(Html.fromHtml("Search results for: <b>" + keyword + "</b>"));
                    // The query is encoded as UTF-8 before it is added to the URL, so spaces and
                    // symbols survive the request. The label shows the unencoded keyword.
                    searchQuery = URLEncoder.encode(keyword, "UTF-8");
                    feedUrl=AppConfig.searchUrl+"&tzone="+ AppConfig.timeZone+"&squery="+searchQuery+"&lang="+AppConfig.language;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent intent = getIntent();
        // Get the intent, verify the action and get the query
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A search-action query overrides any value taken from the "query" extra above, since
            // both write searchQuery and feedUrl.
            try {
                queryLabel.setText(Html.fromHtml("Search results for: <b>" + intent.getStringExtra(SearchManager.QUERY) + "</b>"));
                searchQuery = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "UTF-8");
                feedUrl=AppConfig.searchUrl+"&tzone="+ AppConfig.timeZone+"&squery="+searchQuery+"&lang="+AppConfig.language;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        final Context context = this;
        // Stored in the field because loadData, openResult and the task use context after onCreate
        // returns.
        this.context=context;
        // Without a query the activity stops here, so resultsList and progressBar stay null and no
        // search starts.
        if(searchQuery.equals("")) return;

        resultsList = findViewById(R.id.rvlinkssearch);
        resultsList.setLayoutManager(new LinearLayoutManager(context));
        resultsList.setHasFixedSize(true);

        // Dividers are added only in display type "0".
        if(AppConfig.linksDisplayType.equals("0")) {
            resultsList.addItemDecoration(new DividerDecoration(context));
        }

        resultsList.addOnItemTouchListener(new ItemTouchListener(context, resultsList, new ItemTouchListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The adapter exists only after a search finishes, so the cast reads whatever
                    // FeedAdapter onPostExecute installed.
                    FeedAdapter adapter=(FeedAdapter) resultsList.getAdapter();
                    if(AppUtils.isOnline(context)) {
                        WallPost postItem = adapter.getItem(position);

                        // The status depends on markReadLinks, and readFlag 1 marks the item as opened
                        // before the cache is updated.
                        if(AppConfig.markReadLinks)
                            postItem.status="1";
                        else
                            postItem.status="2";
                        postItem.readFlag=1;

                        if(AppConfig.readLinks==null)
                            AppConfig.readLinks=new HashMap();

                        // The cache is keyed by the post's linkId. The file is saved only when a new
                        // key is added, so tapping the same item again does not rewrite it.
                        if(!AppConfig.readLinks.containsKey(postItem.linkId)){
                            AppConfig.readLinks.put(postItem.linkId, "");
                            AppUtils.saveMap(AppConfig.readLinks,context,AppConfig.cacheLinksFile);
                        }

                        // linkType is passed as the content type, so a row's type decides whether
                        // it opens in ViewLink, in a browser or as an alert.
                        openResult(postItem.linkId, postItem.source, postItem.title, postItem.linkType, postItem.actionUrl);
                    }else{
                        if(AppConfig.language.equals("en"))
                            AppUtils.showMessage(getResources().getString(R.string.off_en),context);
                        else
                            AppUtils.showMessage(getResources().getString(R.string.off_gr),context);
                    }
                }catch(SecurityException se){

                }catch(Exception e){
                    // Any other failure during the tap is logged and the tap is ignored. A
                    // SecurityException is dropped without logging.
                    Log.d("efds", e.toString());
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        progressBar= findViewById(R.id.search_progress_bar);
        // Starts the first search with the offline alert enabled and the URL left as built above.
        loadData(true,false);

    }

    /**
     * Both branches start a SearchTask. Being offline only changes the offlineMode flag and the
     * title and may show an alert. The task checks connectivity again and returns null when
     * offline.
     */
    public void loadData(boolean showOfflineAlert, boolean updateQuery){

        if (AppUtils.isOnline(context)) {
            AppConfig.offlineMode=false;
            // updateQuery rebuilds feedUrl from the current searchQuery. A caller that changed
            // searchQuery must pass true for the change to reach the request.
            if (updateQuery) {
                PreferenceManager.getDefaultSharedPreferences(context);
                feedUrl=AppConfig.searchUrl+"&tzone="+ AppConfig.timeZone+"&squery="+searchQuery+"&lang="+AppConfig.language;
            }
            setTitle(getResources().getString(R.string.app_name));
            new SearchTask(context).execute();
        } else {
            AppConfig.offlineMode=true;
            if (updateQuery) {
                PreferenceManager.getDefaultSharedPreferences(context);
                feedUrl=AppConfig.searchUrl+"&tzone="+ AppConfig.timeZone+"&squery="+searchQuery+"&lang="+AppConfig.language;
            }

            setTitle(getResources().getString(R.string.app_name) + " (offline)");

            if (showOfflineAlert) {
                if (AppConfig.language.equals("en"))
                    AppUtils.showMessage(getResources().getString(R.string.offalert_en), context);
                else
                    AppUtils.showMessage(getResources().getString(R.string.offalert_en), context);
            }
            new SearchTask(context).execute();
        }
    }

    /**
     * contentType selects the action. "1" opens ViewLink inside the app. "2", "200" and "500" open
     * url with ACTION_VIEW. "100" goes through AppUtils.showAlert. Other codes do nothing but
     * still return true. The method returns false only when offline.
     */
    public boolean openResult(String itemId, String source, String title, String contentType, String url){
        if (AppUtils.isOnline(context)) {

            AppConfig.pollsEnabled=true;
            if (contentType.equals("1")) {
                // ViewLink receives the item id, the source under the key "pigi" and the title as
                // extras.
                Intent intent = new Intent();
                intent.setClass(context, ViewLink.class);
                intent.putExtra("item", itemId);
                intent.putExtra("pigi", source);
                intent.putExtra("title", title);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_right_left);
            } else if (contentType.equals("2")) {
                Uri webLink = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, webLink);
                // resolveActivity returns null when no installed app handles the link. The intent
                // is then dropped instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }

            } else if (contentType.equals("100")) {
                // An empty url is skipped for codes 100, 200 and 500. Code "2" parses it
                // unchecked.
                if (url.length() > 0)
                    AppUtils.showAlert(url, context, false);
            } else if (contentType.equals("200")) {
                if (url.length() > 0)
                {
                    Uri webLink = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, webLink);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }

            } else if (contentType.equals("500")) {
                if (url.length() > 0)
                {
                    Uri webLink = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, webLink);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
            return true;
        } else {
            if (AppConfig.language.equals("en"))
                AppUtils.showMessage(getResources().getString(R.string.off_en), context);
            else
                AppUtils.showMessage(getResources().getString(R.string.off_gr), context);
            return false;
        }

    }

    /**
     * onPreExecute shows the progress UI, doInBackground fetches and parses the JSON, and
     * onPostExecute installs the adapter back on the main thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, FeedAdapter> {

        private Context context;
        String sourceLabel = "Πηγή";


        public SearchTask(Context context) {
            this.context = context;
            if(AppConfig.language.equals("en"))
                sourceLabel = "Source";

        }

        @Override
        protected void onPreExecute() {
            // Clearing firstDate here lets doInBackground capture the first dated result of this
            // run rather than of an earlier search.
            firstDate = "";
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            searchIndicator.setText("Searching...");
            searchIndicator.setVisibility(View.VISIBLE);

        }

        @Override
        protected FeedAdapter doInBackground(Void... params) {

            ArrayList<WallPost> items = new ArrayList<>();
            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject json=null;
            try {
                // errorState is reset before each fetch so that a previous failure does not carry
                // over.
                errorState=0;
                // When offline the fetch is skipped, json stays null and errorState stays 0. The
                // task then returns null and only the error text is shown.
                if (AppUtils.isOnline(context)) {
                    json = jsonFetcher.fetchJson(feedUrl, AppConfig.teamCode);
                    if(json == null) errorState=2;
                }

            }catch(Exception e){
                e.printStackTrace();
                Log.i("TAG", e.toString());
                errorState=1;
            }

            // A null result tells onPostExecute that nothing was fetched.
            if(json == null) return null;
            try {
                // Stored in the shared links field, replacing the array of any previous search.
                links = json.getJSONArray("links");
                String id;
                String linkTitle;
                String source;
                String surl;
                String slogo;
                String linkDate="";
                String img;
                String linkPdate="";

                // getString throws JSONException when a key is missing, which ends the loop. Rows
                // parsed before that point are kept and still returned in the adapter.
                for (int i = 0; i < links.length(); i++) {
                    JSONObject jsonObject = links.getJSONObject(i);

                    id = jsonObject.getString("id");
                    linkTitle = jsonObject.getString("title");
                    source = jsonObject.getString("src");
                    surl = jsonObject.getString("surl");
                    slogo = jsonObject.getString("slogo");
                    img = jsonObject.getString("img");
                    linkDate = jsonObject.getString("date");
                    linkPdate = jsonObject.getString("pdate");

                    String linkType=jsonObject.getString("type");

                    String extra=jsonObject.getString("extra");

                    String siteUrl="";

                    // For example, with types 0, 2 and 1 in that order, firstDate takes the date
                    // of the second entry and keeps it.
                    if((linkType.equals("1") || linkType.equals("2")) && firstDate.equals("")){
                        firstDate=linkDate;
                    }

                    // A non-empty site URL is appended to the source in parentheses, so source "X"
                    // with surl "y.com" shows "X (y.com)".
                    if(!surl.equals("")) {
                        siteUrl = " ("+surl+")";
                    }

                    WallPost rowItem =null;
                    // Type 0 rows carry only the title and image, with an empty id and no source,
                    // dates or logo.
                    if(linkType.equals("0")) {
                        rowItem = new WallPost(1, "", linkTitle, "", "", "", 0, linkType, "", AppConfig.colorPrimary, AppConfig.colorGray, img, 0, null,"");
                    }else{
                        int imgResId=0;
                        try {
                            // The logo name without ".png" is looked up as a drawable.
                            // getIdentifier returns 0 when no such drawable exists, and the row
                            // then has no logo resource.
                            imgResId = context.getResources().getIdentifier(slogo.replace(".png", ""), "drawable", context.getPackageName());
                        }catch(Exception ie){
                            ie.printStackTrace();
                        }
                        rowItem = new WallPost(1,id,linkTitle,source+siteUrl, linkPdate, linkDate, imgResId,linkType,extra, AppConfig.colorPrimary, AppConfig.colorGray,img,0,null,"");
                    }

                    if(AppConfig.readLinks!=null) {
                        // A previously opened result is marked with readFlag 1 only when markReadLinks is
                        // on.
                        if(rowItem!=null && AppConfig.readLinks.containsKey(id)){
                            if(AppConfig.markReadLinks)
                                rowItem.readFlag=1;
                        }
                    }
                    if(rowItem!=null)
                        items.add(rowItem);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty array yields an adapter with no items, which onPostExecute reports as no
            // results.
            return new FeedAdapter(items,AppConfig.linksDisplayType,AppConfig.showLinkImages,"");

        }

        @Override
        protected void onPostExecute(FeedAdapter resultAdapter) {
            progressBar.setVisibility(View.GONE);
            // A non-null adapter is installed even when empty, and the indicator then stays
            // visible with the no-results text.
            if(resultAdapter!=null) {
                if (resultAdapter.getItemCount() > 0) {
                    searchIndicator.setVisibility(View.GONE);
                }else{
                    searchIndicator.setText("No results found...");
                }

                resultsList.setAdapter(resultAdapter);
            }else{
                searchIndicator.setText("Error searching please try again");
            }
            // The retry message appears only when the fetch threw (state 1), not when it returned
            // null (state 2).
            if(errorState==1)
                AppUtils.showMessage("Error retrieving data. Click refresh to try again",context);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home button is handled, and it closes the activity. The method returns true for
        // every item, so no selection is passed on.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    /**
     * Finds the placement view once and keeps it. When the layout has no such view, the field
     * stays null and the lifecycle methods skip it.
     */
    private void updateAdPlacement(int adFrequency) {
        if(adPlacement==null)
            adPlacement=findViewById(R.id.adplacementboxview);

        if (adPlacement != null)
            adPlacement.load(AppConfig.adPlacementId, adFrequency);
    }

    @Override
    public void onPause(){
        // The placement is paused before the superclass call. It is resumed after super.onResume
        // and destroyed before super.onDestroy.
        if(adPlacement!=null) adPlacement.pause();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(adPlacement!=null) adPlacement.resume();
    }

    @Override
    public void onDestroy(){
        if(adPlacement!=null) adPlacement.destroy();
        super.onDestroy();
    }
}
