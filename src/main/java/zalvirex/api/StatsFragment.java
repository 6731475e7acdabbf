/*
 * Loads a list of chart descriptions as JSON, from the network when online or from a cache file
 * otherwise, and turns each entry into views: header rows with a spinner for picking a season or a
 * competition, and bordered chart panels drawn by ChartsLayout. The lifecycle calls reload once
 * the activity exists and again on each swipe-to-refresh, and reload builds the request URL from
 * the season and competition fields and starts a ChartLoadTask. The task parses entries into
 * chartItems on a background thread, and buildCharts then reads chartItems and errorState on the
 * UI thread to add views and report failures. Picking a spinner entry stores it in season or
 * competition and calls reload, which clears and rebuilds every view, the spinners included.
 */
package zalvirex.api;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its load state in fields shared by the UI thread and the background task: the task writes
 * chartItems, statsArray, errorState and the scratch strings, and buildCharts reads chartItems and
 * errorState once the task has finished.
 */
public class StatsFragment extends Fragment {

    /**
     * The most recent task started by reload. It is cancelled when reload starts a newer one, or
     * in onDestroy while it is still running.
     */
    private ChartLoadTask loadTask;
    /**
     * This starting value carries only the language. Tasks are started only from reload, and
     * reload overwrites this field just before starting one.
     */
    private String statsUrl = AppConfig.statsUrl + "&lang="+AppConfig.language ;
    /**
     * Empty until a season spinner selection sets it, so the first request sends an empty season
     * parameter. buildCharts also matches it against the spinner labels to preselect an entry.
     */
    private String season = "";
    /**
     * Empty until a competition spinner selection sets it, and used the same way as season, for
     * the compe parameter and for preselection.
     */
    private String competition="";
    /**
     * Set from getActivity in onCreate and cleared in onDestroy. reload starts no task while it is
     * null.
     */
    private Context context = null;
    /**
     * Scratch values for the parse loop in doInBackground. They are overwritten for each stats
     * entry and copied into a ChartItem, so after a run they hold the last entry that was read.
     */
    String chartType = "";
    String length = "";
    String title = "";
    String plots1 = "";
    String plots2= "";
    String plots3= "";
    String dates= "";
    String extra= "";
    String colors= "";
    String names= "";
    /**
     * The stats array of the last response that was parsed.
     */
    JSONArray statsArray = null;

    /**
     * Replaced by a new empty list at the start of each background run and filled there, then read
     * by buildCharts. When no JSON is available the list stays empty and no charts are drawn.
     */
    ArrayList<ChartItem> chartItems=null;

    /**
     * Receives the header rows with their spinners, while chartsLayout receives the chart panels.
     * Both are emptied in onPreExecute before each load.
     */
    LinearLayout chartMasterLayout;
    LinearLayout chartsLayout;

    /**
     * Its pull gesture calls reload. Its progress indicator is turned on in onPreExecute and off
     * at the end of buildCharts.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * 0 means loaded or offline, 1 means the fetch or the parse threw, and 2 means the server
     * returned nothing and the cache was used. buildCharts reads it to choose the message.
     */
    private int errorState = 0;
    
    @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	              // The activity becomes the context used for the load task, for every widget
	              // built in buildCharts and for the AppUtils calls.
	              this.context = getActivity();
	              getArguments();
	   }
    
    @Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  		// Inflated with attachToRoot false, because the fragment framework adds the returned view
  		// to the container itself.
  		return inflater.inflate(R.layout.fragment_statistics, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // These lookups run in onViewCreated, which the framework calls before onActivityCreated.
        // That later method configures refreshLayout and starts the first load that fills both
        // layouts.
        chartMasterLayout=view.findViewById(R.id.chartmasterlayout);
        chartsLayout=view.findViewById(R.id.chartslayout);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);       
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh indicator uses the app's primary color.
        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // The first load starts as soon as the activity exists. Later loads come from the refresh
        // gesture and from the spinners.
        reload();
    }
    
    /**
     * Rebuilds the URL, starts a new load task, and updates the title and the global offlineMode
     * flag from the current network state. Always returns true.
     */
    public boolean reload() {
    	
    	// For example, a season of "2019/20" and an empty competition give a URL ending in
    	// "&season=2019%2F20&compe=&lang=" followed by the language, because URLEncoder escapes
    	// the slash.
    	try{
    	// Season and competition are URL-encoded. UTF-8 is a required charset on every Java
    	// platform, so the catch does not run in practice, and statsUrl keeps its previous value
    	// if it ever did.
    	statsUrl = AppConfig.statsUrl + "&season=" + URLEncoder.encode(season,"UTF-8") + "&compe=" + URLEncoder.encode(competition,"UTF-8")+ "&lang="+AppConfig.language;
    	
    	}catch(UnsupportedEncodingException e){
    		e.printStackTrace();
    	}
    	// Starts a task only while the fragment is attached and onDestroy has not cleared context.
    	// Each call cancels the task before it and creates a new one, and the field keeps only the
    	// latest one.
    	if (isAdded() && context != null) {
    	// cancel(true) may interrupt the running task. A cancelled AsyncTask does not call
    	// onPostExecute, so only the newest task builds views.
    	if (loadTask != null) {
    		loadTask.cancel(true);
    	}
        loadTask = new ChartLoadTask(context);
        // execute runs onPreExecute on the UI thread first, which clears the layouts, and then
        // runs doInBackground off the UI thread.
        loadTask.execute();
    	}   

    	
    	// The title and offlineMode follow the network state at call time, independent of whether
    	// the task started. Offline loads read the cache and show " (offline)" in the title.
    	if (AppUtils.isOnline(context)) {
    		AppConfig.offlineMode=false;
			// getActivity and getResources here expect the fragment to be attached to its
			// activity.
			getActivity().setTitle(getResources().getString(R.string.app_name));		
		} else {	
			AppConfig.offlineMode=true;
			getActivity().setTitle(getResources().getString(R.string.app_name)+" (offline)");
		}
    	
    	return true;
    }


	@Override
	public void onDestroy() {		
		super.onDestroy();		
		try {
			if (loadTask != null) {
				// Only a task in the RUNNING state is cancelled here.
				if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					loadTask.cancel(true);				
				}
			}
			// Clearing both fields makes any later reload call skip starting a task, because
			// reload checks context before it creates one.
			loadTask = null;
			context = null;
		} catch (Exception e) {
		}
	}
    
   /**
    * Loads and parses the stats off the UI thread, then builds the views on it. It keeps its own
    * context, so the fragment field that onDestroy clears does not affect a task that has already
    * started.
    */
   private  class ChartLoadTask extends AsyncTask<Void, Void, Void> {

	   /**
	    * Shadows the fragment's context field, so every use inside the task reads this copy.
	    */
	   private Context context;
	        
    	public ChartLoadTask(Context context) {

    		 this.context = context;
    	}

    	@Override
        protected Void doInBackground(Void... params) {
    		// A fresh list each run, so entries from an earlier response do not carry over into
    		// this one.
    		chartItems=new ArrayList<ChartItem>();
    		JsonFetcher fetcher = new JsonFetcher();
    	        JSONObject json = null;
    	        
    	        try{
    	        // Reset at the start of every run, so a message shown after a failed load does not
    	        // come back after a later successful one.
    	        errorState = 0;
    	        if (AppUtils.isOnline(context)) {
    	        // Requests the current statsUrl and passes the team code along with it.
    	        json = fetcher.fetchJson(statsUrl,AppConfig.teamCode);
    	        
    	        if(json!=null){
    	        	// Each non-null response replaces the cache file, so a later offline load
    	        	// shows the last response that arrived while online.
    	        	fetcher.writeToFile(json.toString(), context, AppConfig.cacheStatsFile);	        	
    	        }else{
    	        	// no data from the server: fall back to the cached copy
    	        	json = fetcher.readFromFile(context,AppConfig.cacheStatsFile);	 
    	        	// This is set even when the cached copy reads fine, so the cached charts
    	        	// appear together with the connection message.
    	        	errorState=2;
    	        }
    	        }else{
    	        	// On the offline path errorState stays 0, so a missing cache shows neither a
    	        	// message nor any charts.
    	        	json = fetcher.readFromFile(context,AppConfig.cacheStatsFile);	
    	        }  	  
    	        }catch(Exception e){ 
    	        	e.printStackTrace();	
    	        	Log.i("---TAG", e.toString());
    	        	// Failures in fetching, writing or reading the cache all land here. json keeps
    	        	// whatever it held when the exception was thrown, so a response that arrived
    	        	// before a failed cache write is still parsed, with errorState 1.
    	        	errorState = 1;
    	        }   	        
    	        
    	        if(json==null){
    	        	// With no JSON at all, chartItems stays empty and buildCharts adds no views.
    	        	return null;
    	        }
    	        
    	        try{
    	        // Every entry needs all ten keys. A missing key throws, parsing stops at that
    	        // entry, and the items added before it are kept and shown under errorState 1.
    	        statsArray = json.getJSONArray("stats");
    	        
    	        for (int i = 0; i < statsArray.length(); i++) {
    	                JSONObject chartObj = statsArray.getJSONObject(i);
    	               
    	              
    	                // getString turns non-string values into text, so a numeric length, for
    	                // example, arrives as its decimal string.
    	                chartType  = chartObj.getString("type");
    	                length  = chartObj.getString("length");
    	                title  = chartObj.getString("title");
    	                plots1 = chartObj.getString("plots1");
    	                plots2 = chartObj.getString("plots2");
    	                plots3 = chartObj.getString("plots3");
    	                dates = chartObj.getString("dates");
    	                extra = chartObj.getString("extra");
    	                names = chartObj.getString("names"); 
    	                colors = chartObj.getString("colors");

    	                
    	                // The constructor takes title before length, which differs from the order
    	                // the keys are read in. Keep this argument order if fields are added.
    	                chartItems.add(new ChartItem(chartType, title, length, plots1, plots2, plots3, dates, extra, names, colors));
    	                
    	        }
    	        }catch(JSONException e){
    	        	e.printStackTrace();
    	        	errorState = 1;
    	        }
    	       
    	        // The task result is not used. All output goes through chartItems and errorState.
    	        return null;
    	    }
       	 
    	

        @Override
        protected void onPreExecute() {
            // Clearing both layouts first keeps the screen free of charts until buildCharts adds
            // the new views.
            chartMasterLayout.removeAllViews();
            chartsLayout.removeAllViews();

            // The call is posted to the view's message queue instead of being made directly from
            // onPreExecute.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        	
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	
        	// Runs only when the task finishes without being cancelled, because AsyncTask skips
        	// onPostExecute after cancel.
        	buildCharts(null);
        	
        }
    	
    	
    	/**
    	 * Adds one view group per chart item, in list order, and chooses the layout by item.type.
    	 * A type it does not recognise adds nothing, and the Void parameter is not read.
    	 */
    	protected void buildCharts(Void result) {
    		
    		 try{
    	       	 	
        	            		                
    	                // chartItems is non-null once any task has run doInBackground.
    	                if(chartItems!=null){
    	                
    	                // 30 dp converted to pixels. The cast to int for the padding drops any
    	                // fraction.
    	                float spinnerPadding = AppUtils.dpToPx(30.0F, context);
    	                // Each spinner gets half the screen width, for example 540 px on a display
    	                // 1080 px wide.
    	                int widthPixels = getResources().getDisplayMetrics().widthPixels;
    	                
    	                // The type checks are separate ifs rather than else-ifs, but each compares
    	                // against a different literal, so an item matches at most one branch.
    	                for(int i=0;i<chartItems.size();i++){
    	               
    	                ChartItem item = chartItems.get(i);
    	                
    	                // Season picker: a grey title above a spinner, added to chartMasterLayout
    	                // rather than to chartsLayout.
    	                if(item.type.equals("header")){
    	                	
    	                	LinearLayout hLayout = new LinearLayout(context);
    	        	        hLayout.setOrientation(LinearLayout.VERTICAL);
    	        	       
    	        	        LinearLayout.LayoutParams hlayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    	        	        hlayoutParms.setMargins( 8, 8, 8, 0); 
    	        	        hLayout.setLayoutParams(hlayoutParms);
    	        	        
    	                	TextView title = new TextView(context);
        	                title.setText(item.title);
        	                title.setTextColor(Color.GRAY);
        	                title.setBackgroundColor(Color.WHITE);
        	                LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	                layoutParms.setMargins( 4, 4, 0, 0); 
        	                title.setPadding(10, 2, 2, 2);
        	                title.setLayoutParams(layoutParms);
        	                title.setTextSize(12);
        	                hLayout.addView(title);
        	                
        	                // split takes a regular expression, so the dot is escaped. Labels
        	                // "A.B.C" give three entries, while an unescaped dot would match every
        	                // character and leave no entries at all.
        	                String[] seasons = item.labels.split("\\.");
        	                final Spinner spinner = new Spinner(context);
        	                // On API 10 and below the spinner gets a plain white background.
        	                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
        	                	spinner.setBackgroundColor(Color.WHITE);
        	                }
        	                ArrayAdapter<String> spinarray = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,seasons);
                            spinarray.setDropDownViewResource(R.layout.custom_spinner_item);
                            spinner.setAdapter(spinarray);
                            LinearLayout.LayoutParams spinnerParms = new LinearLayout.LayoutParams(widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int)spinnerPadding, 2);
                            spinner.setLayoutParams(spinnerParms);
                            // The listener restyles the shown item on every selection, the first
                            // one included, and reloads on every selection after the first.
                            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                // skips the selection event fired while the spinner is set up
                                boolean initial = true;
                                 @Override
                                 public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
                                 {
                                	 	// Index 0 of the spinner is the selected item's TextView
                                	 	// from simple_spinner_item. Any exception from the styling
                                	 	// is caught, so selection handling goes on.
                                	 	try{
                                		((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                		
                                		((TextView) parent.getChildAt(0)).setTextSize(13);
                                		
                                		spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                		}catch(Exception e){}

                                		// reload rebuilds this spinner with a new listener whose
                                		// flag starts true again. Skipping the first event
                                		// therefore stops each rebuild from triggering yet another
                                		// reload.
                                		if (!initial) {                               
                                		
                                		// The chosen label becomes the season. reload rebuilds
                                		// statsUrl from the season and competition fields, so
                                		// these fields carry the choice into the next request.
                                		season=parent.getItemAtPosition(position).toString();                                    
                                        
                                		statsUrl = AppConfig.statsUrl+"&season="+season+"&lang="+AppConfig.language;
                                		
                                		reload(); 
                                        
                                		}
                                		initial = false;
                                 }
                                 @Override
                                 public void onNothingSelected(AdapterView<?> parent) {}
                            });
    		                // Finds the entry equal to the current season. With duplicates the
    		                // last match wins, and with no match, as with the initial empty
    		                // season, index 0 is selected.
    		                int spinnerSelection=0;
    		                for(int k=0;k<seasons.length;k++){
    		                	if(seasons[k].equals(season)){
    		                		spinnerSelection=k;
    		                	}
    		                }
  		                    // Sets the starting entry after the listener is attached, while its
  		                    // initial flag is still true.
  		                    spinner.setSelection(spinnerSelection);
  		                    hLayout.addView(spinner);
  		                    chartMasterLayout.addView(hLayout);
    	                }
    	                
    	             	// Competition picker, built like the season header but bound to the
    	             	// competition field.
    	             	if(item.type.equals("headercomp")){
        	                	
        	                	LinearLayout hLayout = new LinearLayout(context);
        	        	        hLayout.setOrientation(LinearLayout.VERTICAL);
        	        	       
        	        	        LinearLayout.LayoutParams hlayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        	        	        hlayoutParms.setMargins( 8, 8, 8, 0); 
        	        	        hLayout.setLayoutParams(hlayoutParms);
        	        	        
        	                	TextView title = new TextView(context);
            	                title.setText(item.title);
            	                title.setTextColor(Color.GRAY);
            	                title.setBackgroundColor(Color.WHITE);
            	                 
            	                LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	                layoutParms.setMargins( 4, 4, 0, 0); 
            	                title.setPadding(10, 2, 2, 2);
            	                title.setLayoutParams(layoutParms);
            	                title.setTextSize(12);
            	                hLayout.addView(title);
            	                
            	                // Dot-separated labels, split the same way as the season list.
            	                String[] competitions = item.labels.split("\\.");
            	                final Spinner spinner = new Spinner(context);
            	                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
            	                	spinner.setBackgroundColor(Color.WHITE);
            	                }
            	                
            	                ArrayAdapter<String> spinarray = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,competitions);
                                spinarray.setDropDownViewResource(R.layout.custom_spinner_item);
                                spinner.setAdapter(spinarray);
                                LinearLayout.LayoutParams spinnerParms = new LinearLayout.LayoutParams(widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                                spinner.setPadding(0, 2, (int)spinnerPadding, 2);
                                spinner.setLayoutParams(spinnerParms);
                                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                    // skips the selection event fired while the spinner is set up
                                    boolean initial = true;
                                     @Override
                                     public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
                                     {
                                    	 	try{
                                    		((TextView) parent.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
                                    		
                                    		((TextView) parent.getChildAt(0)).setTextSize(13);
                                    		
                                    		spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    		}catch(Exception e){}

                                    		if (!initial) {                               
                                    		
                                    		// Stores the choice while leaving the season field as
                                    		// it is, so both filters apply to the next request
                                    		// that reload builds.
                                    		competition=parent.getItemAtPosition(position).toString();                                    
                                            
                                    		statsUrl = AppConfig.statsUrl+"&season="+season+"&compe="+competition+"&lang="+AppConfig.language;
                                    		
                                    		reload(); 
                                            
                                    		}
                                    		initial = false;
                                     }
                                     @Override
                                     public void onNothingSelected(AdapterView<?> parent) {}
                                });
        		                // Same selection rule as the season spinner, matched against
        		                // competition: the last equal label wins, and index 0 is used when
        		                // none match.
        		                int spinnerSelection=0;
        		                for(int k=0;k<competitions.length;k++){
        		                	if(competitions[k].equals(competition)){
        		                		spinnerSelection=k;
        		                	}
        		                }
      		                    spinner.setSelection(spinnerSelection);
      		                    hLayout.addView(spinner);
      		                    chartMasterLayout.addView(hLayout);
        	                }
    	                
    	                // Area chart with a title row and scroll buttons above a ChartsLayout, fed
    	                // one plot series through setAreaChart.
    	                if(item.type.equals("1areachart")){
    	                	
    	                	// The title row holds the title on the left, with the scroll buttons
    	                	// added to its right further down.
    	                	LinearLayout titleRow = new LinearLayout(context);
    	                	titleRow.setOrientation(LinearLayout.HORIZONTAL);
    	                	titleRow.setBackgroundColor(Color.WHITE);
    	                	LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                	layoutParms.setMargins( 8, 8, 8, 0); 
    	                	titleRow.setPadding(4, 2, 4, 4);
    	                	titleRow.setLayoutParams(layoutParms);
    	                       	  
    							TextView title = new TextView(context);
    							title.setText(item.title);
    							title.setTextColor(AppConfig.colorGray);
    							title.setBackgroundColor(Color.WHITE);
    							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    							layoutParams.setMargins( 6, 8, 8, 0);   
    							title.setPadding(2, 4, 2, 2);
    							title.setLayoutParams(layoutParams);
    							titleRow.addView(title);
    							
    							
    							// Final because the button listeners below scroll this view.
    							final ChartsLayout areaSurface = new ChartsLayout(context);
    							LinearLayout.LayoutParams areaParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    							areaParams.setMargins(8, 0, 8, 4);
    							areaSurface.setPadding(4, 4, 4, 4);
    							areaSurface.setLayoutParams(areaParams);
    							areaSurface.setBackgroundColor(Color.WHITE);
    							// Only plots1 is passed for this chart type; plots2 and plots3 are
    							// not handed to it.
    							areaSurface.setAreaChart(item.length, item.plots1, item.labels, item.extra, item.names, item.colors); 		
    							// The id equals the item's index in chartItems, so the third item
    							// gets id 2 and ids are distinct within one build.
    							areaSurface.setId(i);
    							
    							ImageButton scrollleft = new ImageButton(context);
    	                        scrollleft.setImageResource(R.drawable.scrollleft);
    	                        scrollleft.setBackgroundColor(Color.WHITE);
    	                        LinearLayout.LayoutParams scrollLeftParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                        scrollLeftParms.setMargins( 8, 8, 8, 8); 
    	                        scrollleft.setPadding(4, 4, 4, 4);
    	      	              	scrollleft.setLayoutParams(scrollLeftParms);
    	      	              	scrollleft.setOnClickListener(new View.OnClickListener() {  
    	                              @Override
    	                              @SuppressLint("NewApi")
    	                              public void onClick(View v)
    	                              {  
    	                            	  // ObjectAnimator needs API 11. Older devices instead run
    	                            	  // a smooth scroll posted 100 ms later, matching the
    	                            	  // animator's start delay, and the NewApi lint
    	                            	  // suppression depends on this check.
    	                            	  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    	                            	  // Animates the scrollX property from its current value
    	                            	  // back to 0.
    	                            	  ObjectAnimator scrollToStart  = ObjectAnimator.ofInt(areaSurface, "scrollX", 0);
    	                            	  scrollToStart.setStartDelay(100);
    	                            	  // The duration grows with the scroll range, so a range
    	                            	  // of 2000 px gives 3000 ms.
    	                            	  scrollToStart.setDuration(areaSurface.getScrollRange()+1000L);
    	                            	  scrollToStart.start();
    	                            	  }else{
    	                            		  areaSurface.postDelayed(new Runnable() {
	      	                            		@Override
	      	                            		public void run() {
	      	                            			areaSurface.smoothScrollTo(0, 0);
	      	                            		}
	      	                            	}, 100L);
    	                            	  }
    	                              }
    	                       });
    	      	                ImageButton scrollright = new ImageButton(context);
    	      	              	scrollright.setImageResource(R.drawable.scrollright);
    	      	              	scrollright.setBackgroundColor(Color.WHITE);
    	      	  				LinearLayout.LayoutParams scrollRightParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	      	  				scrollRightParms.setMargins( 8, 8, 8, 8); 
    	      	              	scrollright.setPadding(4, 4, 4, 4);
    	      	              	scrollright.setLayoutParams(scrollRightParms);
    	      	              	scrollright.setOnClickListener(new View.OnClickListener() {  
    	      	                    @Override
    	      	                    @SuppressLint("NewApi")
    	      	                    public void onClick(View v)
    	      	                    {  
    	      	                  	  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    	      	    	      	  // The target is the full scroll range, the rightmost position,
    	      	    	      	  // reached over the range plus 1000 ms.
    	      	    	      	  ObjectAnimator scrollToEnd  = ObjectAnimator.ofInt(areaSurface, "scrollX", areaSurface.getScrollRange());
    	      	    	      	  scrollToEnd.setStartDelay(100);
    	      	    	      	  scrollToEnd.setDuration(areaSurface.getScrollRange()+1000L);
    	      	    	      	  scrollToEnd.start();
    	      	    	      	  }else{
    	      	    	      		areaSurface.postDelayed(new Runnable() {
    	      	                            		@Override
    	      	                            		public void run() {
    	      	                            			areaSurface.smoothScrollTo(areaSurface.getScrollRange(), 0);
    	      	                            		}
    	      	                            	}, 100L);	
    	      	    	      	  }
    	      	                    }
    	      	                });
    	      	              	// Right gravity pushes both buttons to the end of the title row.
    	      	              	LinearLayout scrollLayout = new LinearLayout(context);
    	      	              	scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
    	      	              	scrollLayout.setGravity(Gravity.RIGHT);
    	      	              	scrollLayout.addView(scrollleft);
    	      	              	scrollLayout.addView(scrollright);
    	      	                // MATCH_PARENT width lets the button group fill whatever room the
    	      	                // title leaves in the row.
    	      	                titleRow.addView(scrollLayout,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
    	                   
    	      	                // The bordered panel stacks the title row over the chart, and it
    	      	                // is the only view this item adds to chartsLayout.
    	      	                LinearLayout panel = new LinearLayout(context);
    	      	                panel.setOrientation(LinearLayout.VERTICAL);
    	      	                panel.setBackgroundResource(R.drawable.panelborder);
    	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	      	                panelParams.setMargins( 8, 8, 8, 4); 
    	      	                panel.setPadding(4, 2, 4, 4);
   		                        panel.setLayoutParams(panelParams);
    							    							
    							panel.addView(titleRow);
    							panel.addView(areaSurface);
    	      	                
    							chartsLayout.addView(panel);
    	                }
    	                
    	                // Line chart with the same title and scroll row as the area chart, fed two
    	                // plot series through setLineChart.
    	                if(item.type.equals("2linechart")){
    	                	
    	                	// Built like the area chart panel. Only the chart setter and the
    	                	// series it receives differ.
    	                	LinearLayout titleRow = new LinearLayout(context);
    	                	titleRow.setOrientation(LinearLayout.HORIZONTAL);
    	                	titleRow.setBackgroundColor(Color.WHITE);
    	                	LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                	layoutParms.setMargins( 8, 8, 8, 0); 
    	                	titleRow.setPadding(4, 2, 4, 4);
    	                	titleRow.setLayoutParams(layoutParms);
    	                       	  
    							TextView title = new TextView(context);
    							title.setText(item.title);
    							title.setTextColor(AppConfig.colorGray);
    							title.setBackgroundColor(Color.WHITE);
    							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    							layoutParams.setMargins( 6, 8, 8, 0);   
    							title.setPadding(2, 4, 2, 2);
    							title.setLayoutParams(layoutParams);
    							titleRow.addView(title);
    							
    							
    							final ChartsLayout lineSurface = new ChartsLayout(context);
    							LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    							lineParams.setMargins(8, 0, 8, 4);
    							lineSurface.setPadding(4, 4, 4, 4);
    							lineSurface.setLayoutParams(lineParams);
    							lineSurface.setId(i);
    							lineSurface.setBackgroundColor(Color.WHITE);
    							// Receives plots1 and plots2 as its two series.
    							lineSurface.setLineChart(item.length, item.plots1, item.plots2, item.labels, item.extra, item.names, item.colors);	 			
    							
    							
    							ImageButton scrollleft = new ImageButton(context);
    	                        scrollleft.setImageResource(R.drawable.scrollleft);
    	                        scrollleft.setBackgroundColor(Color.WHITE);
    	                        LinearLayout.LayoutParams scrollLeftParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	                        scrollLeftParms.setMargins( 8, 8, 8, 8); 
    	                        scrollleft.setPadding(4, 4, 4, 4);
    	      	              	scrollleft.setLayoutParams(scrollLeftParms);
    	      	              	scrollleft.setOnClickListener(new View.OnClickListener() {  
    	                              @Override
    	                              @SuppressLint("NewApi")
    	                              public void onClick(View v)
    	                              {  
    	                            	  // Same API split, start delay and duration rule as the
    	                            	  // area chart's left button.
    	                            	  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    	                            	  ObjectAnimator scrollToStart  = ObjectAnimator.ofInt(lineSurface, "scrollX", 0);
    	                            	  scrollToStart.setStartDelay(100);
    	                            	  scrollToStart.setDuration(lineSurface.getScrollRange()+1000L);
    	                            	  scrollToStart.start();
    	                            	  }else{
    	                            	  lineSurface.postDelayed(new Runnable() {
	      	                            		@Override
	      	                            		public void run() {
	      	                            			lineSurface.smoothScrollTo(0, 0);
	      	                            		}
	      	                            	}, 100L);
    	                            	  }
    	                              }
    	                       });
    	      	                ImageButton scrollright = new ImageButton(context);
    	      	              	scrollright.setImageResource(R.drawable.scrollright);
    	      	              	scrollright.setBackgroundColor(Color.WHITE);
    	      	  				LinearLayout.LayoutParams scrollRightParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	      	  				scrollRightParms.setMargins( 8, 8, 8, 8); 
    	      	              	scrollright.setPadding(4, 4, 4, 4);
    	      	              	scrollright.setLayoutParams(scrollRightParms);
    	      	              	scrollright.setOnClickListener(new View.OnClickListener() {  
    	      	                    @Override
    	      	                    @SuppressLint("NewApi")
    	      	                    public void onClick(View v)
    	      	                    {  
    	      	                  	  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    	      	    	      	  // Scrolls to the end of the line chart's range over the range
    	      	    	      	  // plus 1000 ms.
    	      	    	      	  ObjectAnimator scrollToEnd  = ObjectAnimator.ofInt(lineSurface, "scrollX", lineSurface.getScrollRange());
    	      	    	      	  scrollToEnd.setStartDelay(100);
    	      	    	      	  scrollToEnd.setDuration(lineSurface.getScrollRange()+1000L);
    	      	    	      	  scrollToEnd.start();
    	      	    	      	  }else{
    	      	    	      		lineSurface.postDelayed(new Runnable() {
    	      	                            		@Override
    	      	                            		public void run() {
    	      	                            			lineSurface.smoothScrollTo(lineSurface.getScrollRange(), 0);
    	      	                            		}
    	      	                            	}, 100L);	
    	      	    	      	  }
    	      	                    }
    	      	                });
    	      	              	LinearLayout scrollLayout = new LinearLayout(context);
    	      	              	scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
    	      	              	scrollLayout.setGravity(Gravity.RIGHT);
    	      	              	scrollLayout.addView(scrollleft);
    	      	              	scrollLayout.addView(scrollright);
    	      	                titleRow.addView(scrollLayout,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
    	                   
    	      	                LinearLayout panel = new LinearLayout(context);
    	      	                panel.setOrientation(LinearLayout.VERTICAL);
    	      	                panel.setBackgroundResource(R.drawable.panelborder);
    	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	      	                panelParams.setMargins( 8, 8, 8, 4); 
    	      	                panel.setPadding(4, 2, 4, 4);
   		                        panel.setLayoutParams(panelParams);
    							    							
    							panel.addView(titleRow);
    							panel.addView(lineSurface);
    	      	                
    							chartsLayout.addView(panel);
    	                }
    	                
    	                // Two-series bar chart: a title directly above the chart, with no scroll
    	                // buttons, fed through setBarChart.
    	                if(item.type.equals("2barchart")){
    	                	
    	                	// Here the title sits directly in the panel at full width, without a
    	                	// title row.
    	                	TextView title = new TextView(context);
							title.setText(item.title);
							title.setTextColor(AppConfig.colorGray);
							title.setBackgroundColor(Color.WHITE);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins( 8, 8, 8, 0);   
							title.setPadding(10, 4, 2, 2);
							title.setLayoutParams(layoutParams);
							

							final ChartsLayout barSurface = new ChartsLayout(context);
							LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							barParams.setMargins(8, 0, 8, 4);
							barSurface.setPadding(4, 4, 4, 4);
							barSurface.setLayoutParams(barParams);
							barSurface.setBackgroundColor(Color.WHITE);
							barSurface.setId(i);
							// The seven-argument setBarChart, without plots3. The 3barchart branch
							// uses the eight-argument form.
							barSurface.setBarChart(item.length, item.plots1, item.plots2, item.labels, item.extra, item.names, item.colors);	 			

							LinearLayout panel = new LinearLayout(context);
 	      	                panel.setOrientation(LinearLayout.VERTICAL);
 	      	                panel.setBackgroundResource(R.drawable.panelborder);
 	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	      	                panelParams.setMargins( 8, 8, 8, 4); 
 	      	                panel.setPadding(4, 2, 4, 4);
 	      	                panel.setLayoutParams(panelParams);
 	      	                panel.addView(title);
 	      	                panel.addView(barSurface);
 		                    // Each panel goes after those from earlier items, so panels follow the
 		                    // order of the JSON entries.
 		                    chartsLayout.addView(panel);
							 
    	                }
    	                
    	                // Three-series bar chart, laid out like "2barchart" and fed through
    	                // setBarChart with its third series.
    	                if(item.type.equals("3barchart")){
    	                	
    	                	// Same title and panel layout as the 2barchart branch.
    	                	TextView title = new TextView(context);
							title.setText(item.title);
							title.setTextColor(AppConfig.colorGray);
							title.setBackgroundColor(Color.WHITE);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins( 8, 8, 8, 0);   
							title.setPadding(10, 4, 2, 2);
							title.setLayoutParams(layoutParams);
							

							final ChartsLayout barSurface = new ChartsLayout(context);
							LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							barParams.setMargins(8, 0, 8, 4);
							barSurface.setPadding(4, 4, 4, 4);
							barSurface.setLayoutParams(barParams);
							barSurface.setBackgroundColor(Color.WHITE);
							barSurface.setId(i);
							// plots3 is passed here as the third series.
							barSurface.setBarChart(item.length, item.plots1, item.plots2, item.plots3, item.labels, item.extra, item.names, item.colors);	 			

							LinearLayout panel = new LinearLayout(context);
 	      	                panel.setOrientation(LinearLayout.VERTICAL);
 	      	                panel.setBackgroundResource(R.drawable.panelborder);
 	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	      	                panelParams.setMargins( 8, 8, 8, 4); 
 	      	                panel.setPadding(4, 2, 4, 4);
 	      	                panel.setLayoutParams(panelParams);
 	      	                panel.addView(title);
 	      	                panel.addView(barSurface);
 		                    chartsLayout.addView(panel);
							 
    	                }
    	                
    	                
    	                // Three-series chart fed through setAveragesChart. Its panel has an 8 px bottom
    	                // margin instead of 4.
    	                if(item.type.equals("2averageschart")){
    	                	
    	                	// The title and chart view are set up as in the bar charts. What
    	                	// differs is the setter that is called.
    	                	TextView title = new TextView(context);
							title.setText(item.title);
							title.setTextColor(AppConfig.colorGray);
							title.setBackgroundColor(Color.WHITE);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins( 8, 8, 8, 0);   
							title.setPadding(10, 4, 2, 2);
							title.setLayoutParams(layoutParams);
							

							final ChartsLayout barSurface = new ChartsLayout(context);
							LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							barParams.setMargins(8, 0, 8, 4);
							barSurface.setPadding(4, 4, 4, 4);
							barSurface.setLayoutParams(barParams);
							barSurface.setBackgroundColor(Color.WHITE);
							barSurface.setId(i);
							barSurface.setAveragesChart(item.length, item.plots1, item.plots2, item.plots3, item.labels, item.extra, item.names, item.colors);	 			

							LinearLayout panel = new LinearLayout(context);
 	      	                panel.setOrientation(LinearLayout.VERTICAL);
 	      	                panel.setBackgroundResource(R.drawable.panelborder);
 	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	      	                panelParams.setMargins( 8, 8, 8, 8); 
 	      	                panel.setPadding(4, 2, 4, 4);
 	      	                panel.setLayoutParams(panelParams);
 	      	                panel.addView(title);
 	      	                panel.addView(barSurface);
 		                    chartsLayout.addView(panel);
							 
    	                }
    	                
    	                
    	                // Three-series chart fed through setAveragesChart too, with the same 8 px bottom
    	                // margin as "2averageschart".
    	                if(item.type.equals("3averageschart")){
    	                	
    	                	// This branch makes the same calls as the 2averageschart branch; only
    	                	// the type string it matches differs.
    	                	TextView title = new TextView(context);
							title.setText(item.title);
							title.setTextColor(AppConfig.colorGray);
							title.setBackgroundColor(Color.WHITE);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins( 8, 8, 8, 0);   
							title.setPadding(10, 4, 2, 2);
							title.setLayoutParams(layoutParams);
							

							final ChartsLayout barSurface = new ChartsLayout(context);
							LinearLayout.LayoutParams barParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							barParams.setMargins(8, 0, 8, 4);
							barSurface.setPadding(4, 4, 4, 4);
							barSurface.setLayoutParams(barParams);
							barSurface.setBackgroundColor(Color.WHITE);
							barSurface.setId(i);
							barSurface.setAveragesChart(item.length, item.plots1, item.plots2, item.plots3, item.labels, item.extra, item.names, item.colors);

 	      	              	LinearLayout panel = new LinearLayout(context);
 	      	                panel.setOrientation(LinearLayout.VERTICAL);
 	      	                panel.setBackgroundResource(R.drawable.panelborder);
 	      	                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	      	                panelParams.setMargins( 8, 8, 8, 8); 
 	      	                panel.setPadding(4, 2, 4, 4);
 	      	                panel.setLayoutParams(panelParams);
 	      	                panel.addView(title);
 	      	                panel.addView(barSurface);
 		                    // Last branch. An item whose type matches none of the literals above
 		                    // adds nothing to either layout.
 		                    chartsLayout.addView(panel);
							 
    	                }
    	                
    	                }

    	                }
    	                }catch(Exception e){}
    		
    		// The messages come after the views are built, so partial results under errorState 1
    		// are already on screen when the message appears. State 0 shows no message.
    		if(errorState == 1)
        	{
        		AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
        	}
        	
        	if(errorState == 2)
        	{
        		AppUtils.showMessage("Error retrieving statistics. Check your internet connection and click refresh to try again", context);
        	}

            // Stops the indicator that onPreExecute started. This also runs when building threw,
            // because the catch above lets the method carry on.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
    		             
    	}
    	 
    	
	  }
    
}
