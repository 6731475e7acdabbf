/*
 * Loads a league standings table from the network or from a cached file, then shows a season
 * picker header above a scrolling list of rows. loadStandings builds the request URL from the
 * current season, cancels any running StandingsTask and starts a new one. The task's background
 * step fetches the JSON and parses each entry into a StandingsRow in the shared rows field.
 * onPostExecute then turns rows of type "header" into a title, spinner and last-updated label in
 * headerLayout, and puts every other row in the RecyclerView. Views are looked up in onViewCreated
 * and must exist before onActivityCreated starts the first load.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandingsFragment extends Fragment {
	
	JSONArray standingsTable = null;
	private StandingsTask task;
	/**
	 * Set by doInBackground and read by onPostExecute: 0 means success, 1 means an exception
	 * during fetch or parse, and 2 means the fetch returned null and the cached copy was used.
	 */
	private int loadStatus = 0;
	private Context context = null;
	/**
	 * Static, so all instances share it; loadStandings rebuilds it with season and lang before
	 * each task starts, so this first value is replaced on the first load.
	 */
	private static String standingsUrl = AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey+"&os=android&team="+ AppConfig.teamCode + "&vcode=" + AppConfig.versionCode;
	/**
	 * Empty until a season is picked in the spinner; loadStandings(true) resets it to empty.
	 */
	private String season = "";
	
	/**
	 * Each task run replaces this with a new list on the background thread, and onPostExecute
	 * reads it on the UI thread.
	 */
	ArrayList<StandingsRow> rows=null;
	SwipeRefreshLayout swipeRefresh;
	SharedPreferences preferences;
	/**
	 * Overwritten for every parsed entry, so the header label shows the last entry's "updated"
	 * value.
	 */
	String lastUpdated = "";
	int selectedIndex = 0;
	private RecyclerView recyclerView;
	private LinearLayout headerLayout;
	
	public StandingsFragment(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept until onDestroy clears it, which stops loadStandings from starting further tasks.
		context = getActivity();
		
		getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						     Bundle savedInstanceState) {
					
		// The inflated layout must contain rvvath, vathheaderlayout and mSwipeRefreshLayout for
		// the lookups in onViewCreated.
		return inflater.inflate(R.layout.fragment_vathmologia,  container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		recyclerView = view.findViewById(R.id.rvvath);
		headerLayout = view.findViewById(R.id.vathheaderlayout);
		swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		try{
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		catch (Exception e) {
			Log.d("TAG", e.toString());
		}
		
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerDecoration(context));
		
		swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
		// A pull to refresh reloads with the season already chosen, because init is false.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				StandingsFragment.this.loadStandings(false);
			}
		});
		// init is true, so the first request carries an empty season.
		loadStandings(true);
	}
		
	public void loadStandings(boolean init){
		
		if(init) {
			season = "";
		}
		
		try {
			// The season is UTF-8 encoded here, so this rebuilt URL replaces the unencoded one the
			// spinner listener writes just before calling this method.
			standingsUrl =  AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey + "&os=android&team="+ AppConfig.teamCode + "&vcode=" + AppConfig.versionCode + "&season=" + URLEncoder.encode(season, "UTF-8") + "&lang=" +AppConfig.language;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		// onDestroy nulls context, so a call after destruction starts no task. A task still
		// going is cancelled, so only the latest one shows its rows and onDestroy can end it.
		if(isAdded() && context !=null) {
			if (task != null) {
				task.cancel(true);
			}
			task = new StandingsTask(context);
			task.execute();
		}
		
		// The title gets " (offline)" whenever AppUtils.isOnline is false, even if no task was
		// started.
		if(AppUtils.isOnline(context)){
			getActivity().setTitle(getResources().getString(R.string.app_name));
		}
		else{
			getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// An AsyncTask cancelled this way does not reach onPostExecute, so it cannot touch the
			// views of a destroyed fragment.
			if (task != null && task.getStatus() == AsyncTask.Status.RUNNING ) {
				task.cancel(true);
			}
			task = null;
			context = null;
		} catch (Exception e) {

		}
	}
	
	private class StandingsTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * The task keeps its own reference, so it keeps working after onDestroy nulls the
		 * fragment's field.
		 */
		private Context context;
		
		public StandingsTask(Context context){
			this.context=context;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// A fresh list is set first, so if json ends up null, onPostExecute receives an empty
			// list and shows an empty table.
			rows = new ArrayList<>();
			JSONObject json=null;
			JsonFetcher fetcher = new JsonFetcher();
			
			try {
				
				// Reset on each run so a status from an earlier load does not carry over.
				loadStatus=0;
				if (AppUtils.isOnline(context)){
					
					json = fetcher.fetchJson(standingsUrl, AppConfig.teamCode);
					
					if(json !=null){
						fetcher.writeToFile(json.toString(), context, "vathmologia.json");
					}
					else{
						// fall back to the cached copy
						json = fetcher.readFromFile(context, "vathmologia.json");
						// This flags only a failed fetch while online; reading the cache while
						// offline leaves the status at 0.
						loadStatus=2;
					}
				}
				else{
					json = fetcher.readFromFile(context, "vathmologia.json");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("TAG", e.toString());
				// If the exception came from writeToFile, json is already set and parsing still
				// goes ahead.
				loadStatus=1;
			}
		
			if (json == null)
				return null;
			
			try {
				
				// This row is the list's first item; its type is empty, so onPostExecute lists it,
				// with "-2" in the updown slot and "#" in the rank slot.
				StandingsRow columnTitles;
				if(AppConfig.language.equals("en")){
					columnTitles=new StandingsRow(1,"", "<b>Team</b>", "<b>Games</b>", "<b>Points</b>", "-2","<b>#</b>", "","", "", "", "", "", "");
				}
				else{
					columnTitles=new StandingsRow(1,"", "<b>Ομάδα</b>", "<b>Αγώνες</b>", "<b>Βαθμοί</b>", "-2","<b>#</b>", "","", "", "", "", "", "");
				}
				
				rows.add(columnTitles);
				// A missing "vathmologia" key throws JSONException, which leaves only the column
				// titles row and sets status 1.
				standingsTable = json.getJSONArray("vathmologia");
				
				int rank=0;
				for (int i = 0; i < standingsTable.length(); i++) {
					StandingsRow row;

					JSONObject entry = standingsTable.getJSONObject(i);

					// Any entry lacking one of these keys throws and stops the loop; rows already
					// added stay and the status becomes 1.
					String type = entry.getString("type");
					String id = entry.getString("id");
					String team = entry.getString("omada");
					String gamesplayed = entry.getString("gamesplayed");
					String points = entry.getString("points");
					String updown = entry.getString("updown");
					String wins = entry.getString("wins");
					String loses = entry.getString("loses");
					String draws = entry.getString("draws");
					String goalsFor = entry.getString("goalsiper");
					String goalsAgainst = entry.getString("goalskata");
					lastUpdated = entry.getString("updated");
					
					// Rows with id "-1" become kind-2 rows without a rank. They do not advance the
					// rank, so ids 5, -1, 7 get ranks 1, none, 2.
					if(!id.equals("-1")){
						rank++;
						// The row whose id equals AppConfig.clubTeamId is flagged "yes".
						if(AppConfig.clubTeamId.equals(id))
							row=new StandingsRow(1,id, team, gamesplayed, points, updown, ""+rank, goalsFor,goalsAgainst, wins, loses, draws,"yes",type);
						else{
							row=new StandingsRow(1,id, team, gamesplayed, points, updown, ""+rank, goalsFor,goalsAgainst, wins, loses, draws,"no",type);
						}
					}
					else{
						row=new StandingsRow(2,"", team, gamesplayed,points, "", "", "","", "", "", "", "",type);
					}
					
					rows.add(row);
				}
		
			} catch (JSONException e) {
				e.printStackTrace();
				loadStatus=1;
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			
			// onPreExecute runs on the UI thread before each load, so clearing here keeps header
			// bars from piling up across reloads.
			headerLayout.removeAllViews();
			
			swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			
			ArrayList<StandingsRow> listRows = new ArrayList<>();
			
			if (rows != null) {
				
				// 30dp in pixels, used as the spinner's right padding.
				float margin = AppUtils.dpToPx(30, context);
				int width = getResources().getDisplayMetrics().widthPixels;
				
				for(int i=0; i< rows.size(); i++){
			
					StandingsRow row = rows.get(i);
					
					// Only rows whose type is "header" build the header bar; all others, including
					// the column titles row, go to the list.
					if(row.type.equals("header")){
						
						LinearLayout holderLayout = new LinearLayout(context);
						holderLayout.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
						layoutParams.setMargins(8, 8, 8, 4);
						holderLayout.setPadding(4, 4, 4, 4);
						holderLayout.setLayoutParams(layoutParams);
						holderLayout.setGravity(Gravity.CENTER_VERTICAL);
						
						TextView title = new TextView(context);
						title.setText(row.title);
						title.setTextColor(Color.GRAY);
						title.setBackgroundColor(Color.WHITE);
						
						LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						titleLayoutParams.setMargins(4, 2, 0, 0);
						title.setPadding(10, 2, 2, 2);
						title.setLayoutParams(titleLayoutParams);
						title.setTextSize(12);
						
						holderLayout.addView(title);
						
						// Splits on a literal dot, so "A.B.C" gives three spinner items and an
						// empty string gives one empty item.
						String[] seasons = row.seasons.split("\\.");
						
						final Spinner spinner = new Spinner(context);
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, seasons);
						adapter.setDropDownViewResource(R.layout.custom_spinner_item);
						spinner.setAdapter(adapter);
						
						LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						spinner.setPadding(0,2,(int)margin,2);
						spinner.setLayoutParams(lparams);
						
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							
							// the first callback comes from the initial setSelection and is skipped
							boolean ignoreSelection = true;
							
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
								
								// Styles the shown item and tints the spinner background; any
								// exception here, such as a missing child view, is ignored so the
								// selection logic below still runs.
								try{
									((TextView) adapterView.getChildAt(0)).setTextColor(AppConfig.colorPrimary);
									((TextView) adapterView.getChildAt(0)).setTextSize(13);
									spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
								}
								catch(Exception e){
									
								}
								
								// Every load builds a new spinner and calls setSelection on it, so
								// without this skip each load would trigger another load without
								// end.
								if(!ignoreSelection) {
									season = adapterView.getItemAtPosition(position).toString();
									
									standingsUrl =  AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey + "&os=android&team="+ AppConfig.teamCode + "&vcode=" + AppConfig.versionCode + "&season=" + season + "&lang=" +AppConfig.language;
									loadStandings(false);
								}
								
								ignoreSelection = false;
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {
							    return;
							}
						});
						
						// Index 0 is used when the season is empty or absent from the list; on the
						// first load, with season "", the first item is selected, and if a season
						// appears twice the later match wins.
						int index=0;
						for(int z=0;z<seasons.length;z++){
							if(seasons[z].equals(season))
								index=z;
						}
						selectedIndex=index;
						
						spinner.setSelection(index);
						holderLayout.addView(spinner);
						
						TextView text = new TextView(context);
						if(AppConfig.language.equals("en")){
							text.setText("Last updated: "+lastUpdated);
						}
						else{
							text.setText("Τελευταία ενημέρωση: "+lastUpdated);
						}
						text.setTextColor(Color.GRAY);
						text.setTextSize(10);
						text.setGravity(Gravity.END);
						LinearLayout.LayoutParams tLayoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
						text.setPadding(2, 2, 8, 2);
						text.setLayoutParams(tLayoutParams);
						holderLayout.addView(text);
						
						headerLayout.addView(holderLayout);
						
					}
					else{
						listRows.add(row);
					}
				}
			}
			
			// The adapter is replaced on every load with the non-header rows only.
			recyclerView.setAdapter(new RowAdapter(listRows));
			
			// Only one message appears per load: a fetch that fell back to the cache (2) and then
			// failed to parse ends with status 1.
			if(loadStatus==1){
				AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
			}
			
			if (loadStatus==2){
				AppUtils.showMessage("Error retrieving league table. Check your internet connection and click refresh to try again",context);
			}
			
			// Stops the refresh indicator that onPreExecute started, whatever the outcome.
			swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
				}
			});
		}
	}
}
