/*
 * Shows one predictor's season statistics and game-by-game predictions in a dialog-sized window.
 * onCreate sizes the window, binds the views, builds the request URL from the "id" extra and
 * starts PredictorLoader. The loader fetches JSON in the background, falling back to a cached
 * file, and copies the parsed values into this activity's fields. onPostExecute then writes those
 * fields into the text views and turns the "games" array into EventItem rows for a GameAdapter.
 * loadStatus is the only channel that tells the UI thread how the fetch went.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPredictor extends AppCompatActivity {

	ProgressBar progressBar;
    Button closeButton;
    TextView titleView,correctView,nicknameView,usernameView,seasonView,positionView;
    private RecyclerView recyclerView;
    private String requestUrl = "";
	JSONArray predictorArray = null;
	ArrayList<EventItem> rows = null;
	/**
	 * Set by the loader: 0 means success or offline cache use, 1 means an exception during
	 * fetching, and 2 means the online fetch returned nothing and cached data was used instead.
	 */
	private int loadStatus = 0;
	
	/**
	 * Defaults are empty strings, so onPostExecute can still fill the views when nothing was
	 * parsed; the ranking line then reads "Ranking: #".
	 */
	String nickname = "",username="",position="",hits="",total="",season="";
	JSONArray games=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_predictor);

       //set dialog window size
        //get display width
      	try{
      	DisplayMetrics metrics = getResources().getDisplayMetrics();
      	// The window takes 92% of the screen width and 80% of its height; a 1080 x 1920 px screen
      	// gives 993 x 1536.
      	int width =(int)(metrics.widthPixels*0.92);
      	int height =(int)(metrics.heightPixels*0.8);
      	getWindow().setLayout(width, height);
      	}catch(Exception e){
      		
      	}
      	titleView = findViewById(R.id.fixlisttitle);
		 nicknameView = findViewById(R.id.preditcornickname);
		 usernameView = findViewById(R.id.preditcorusername);
		 correctView = findViewById(R.id.correctpre);
		 seasonView = findViewById(R.id.seasontext);
		 positionView = findViewById(R.id.preposition);
      	
       // Only "en" gets the English title; every other language setting gets the Greek one.
       if (AppConfig.language.equals("en")){
    	   titleView.setText("Predictor Stats");
       }else{
    	   titleView.setText("Στατιστικά πρόβλεψης");
       }
        
       progressBar = findViewById(R.id.rvlspgbar);
       closeButton = findViewById(R.id.btnlistclose);
       //Create a RecyclerView Object
       recyclerView = findViewById(R.id.rvflist);
      
       //Create a LayoutManager for the RecyclerView 
       LinearLayoutManager llm = new LinearLayoutManager(this);
   	   // The decoration is added before the layout manager is set; both must be in place before
   	   // the adapter arrives in onPostExecute.
   	   recyclerView.addItemDecoration(new SpacingDecoration(this));
       recyclerView.setLayoutManager(llm);
       recyclerView.setHasFixedSize(true);
        
        //prepare Url
        if(getIntent().hasExtra("id")){
         // The predictor's id from the launching intent is appended as uid, together with the
         // current language.
         requestUrl = AppConfig.topPredictorsViewUrl+"&lang="+AppConfig.language+"&uid="+getIntent().getStringExtra("id");	 
		}else{
		  // Without an "id" extra the activity is asked to finish.
		  finish();
		}
		
		//Load predictor data
		new PredictorLoader(this).execute();
			
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
			
   }
	//AsyncTask to preapare Json Data for the RecyclerView 
    private class PredictorLoader extends AsyncTask<Void, Void, Void> {

        private Context context;
        
        public PredictorLoader(Context context) {
          this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
             
        	JSONObject jsonResult = null;
        	//Get JSon result 

        			JsonFetcher jsonFetcher = new JsonFetcher();
        			try{
        				// Reset first so a status from an earlier run cannot leak into this one.
        				loadStatus=0;
        			  //Check if network available
        			  if (AppUtils.isOnline(context)) { 	
						jsonResult = jsonFetcher.fetchJson(requestUrl,AppConfig.teamCode);
                    // A null result while online is treated as a failed update, so the cached file
                    // is read and the user is warned with status 2.
                    if(jsonResult==null){//if updating data return cached data		  
					   jsonResult = jsonFetcher.readFromFile(context,AppConfig.cacheFixturesFile);
					   loadStatus=2;
					  }
					 }else{//no network available-> return cached data
					   // When offline, the cached file is used silently and loadStatus stays 0.
					   jsonResult = jsonFetcher.readFromFile(context,AppConfig.cacheFixturesFile);
			      	 }
		       	}catch(Exception e){
		          	 e.printStackTrace();
		          	 Log.i("---TAG", e.toString());
		          	 // Any exception, including one from reading the cache, leaves jsonResult as
		          	 // it was (possibly null) and marks status 1 for the error message.
		          	 loadStatus=1;
		          }
        	
            // With no JSON the fields keep their defaults, and onPostExecute still runs to hide
            // the progress bar and show messages.
            if (jsonResult == null) {
                return null;
            }

            //receive JSon Data and parse it
            try {
            	
            	predictorArray = jsonResult.getJSONArray("predictor");
            	// Each element overwrites the same fields, so if the array holds several
            	// predictors, the last one is what gets shown.
            	for ( int t = 0; t < predictorArray.length(); t++) {
            	          JSONObject pData = predictorArray.getJSONObject(t);	          
	        				nickname = pData.getString("nickname");
	        				username = pData.getString("uname");
	        				position = pData.getString("pos");
	        				hits = pData.getString("hits");
	        				total = pData.getString("total");
	        				season = pData.getString("season");
	        				games = pData.getJSONArray("games");
            	}
        	
    		} catch (JSONException e) {
    			// A missing key stops parsing at that point; fields already assigned keep their
    			// new values and the rest keep the previous ones.
    			e.printStackTrace();
    		}

            return null;
        }

        //Show progress bar
        @Override
        protected void onPreExecute() {
             progressBar.setVisibility(View.VISIBLE);
          }
        
        @Override
        protected void onPostExecute(Void result) {
        	
        	//Hide progress bar
            progressBar.setVisibility(View.GONE);  
            nicknameView.setText(nickname);
            usernameView.setText("@"+username); 
            seasonView.setText("Season: "+season);
            positionView.setText("Ranking: #"+position);
            // The rank is compared as text, so only the exact string "1" makes the ranking bold.
            if(position.equals("1")){
            	positionView.setTypeface(Typeface.DEFAULT_BOLD); 
            }
            correctView.setText("Total Predictions: "+total+"   Correct Predictions: "+hits);
         
        	 //Add data
            rows = new ArrayList<EventItem>();
            // A JSONException while building rows skips the adapter entirely, leaving the list
            // empty even if some rows were built.
            try{
             if(games!=null && games.length()>0){
            	 //Add table header
            	 rows.add(new EventItem("h","Game","Result","","","","","","","Prediction",""));
            
            	//Add data
				for ( int t = 0; t < games.length(); t++) {
				       JSONObject gameData = games.getJSONObject(t);	          
				       						// Argument order follows the EventItem constructor
				       						// used for the header row, mapping each JSON key to
				       						// the matching column.
				       						rows.add(new EventItem(gameData.getString("type"),
				                                  gameData.getString("theg"),
				                                  gameData.getString("gtype"),
				                          		  gameData.getString("t1"),
				                  		  		  gameData.getString("t2"), 
                                                      gameData.getString("score"),
				                                  gameData.getString("found"),
				                                  gameData.getString("lor"),
				                                  gameData.getString("res"),
												  gameData.getString("mypre"),
												  gameData.getString("extra")
                                                       ));
				}
				
            	GameAdapter gameAdapter = new GameAdapter(rows);
                if(gameAdapter!=null){
                recyclerView.setAdapter(gameAdapter);
                }
              }
            }catch(JSONException e){
              e.printStackTrace();
            }
            //Show error messages
            if(loadStatus==1){
		      // Status 1 and status 2 are exclusive because loadStatus holds a single value, so at
		      // most one message appears.
		      AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
		    }
            if(loadStatus==2){
		      AppUtils.showMessage("Error retrieving predictor data. Check your internet connection and click refresh to try again", context);
		    }
           
        }

    }

}
