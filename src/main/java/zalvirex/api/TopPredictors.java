/*
 * Lists the top predictors in a dialog-sized window as hand-built table rows, each opening that
 * predictor's detail screen when tapped. onCreate sizes the window, builds the request URL from
 * the current user id and starts PredictorsLoader. The loader clears the container before
 * fetching, fetches and parses the "toppredictors" array into PredictorRow objects in the
 * background, then builds one LinearLayout row per entry on the UI thread. Rows for the current
 * user and the top three are styled differently, and a "..." line marks a gap in the ranking.
 * loadStatus carries the fetch outcome from the background thread to the error messages.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPredictors extends AppCompatActivity {

	LinearLayout headerLayout, predictorsLayout;
	ProgressBar progressBar;
	Button okButton;
     String requestUrl = "";
	 JSONArray predictorArray = null;
	 ArrayList<PredictorRow> predictorList = null;
	/**
	 * 0 means success or offline, 1 means an exception while fetching, and 2 means an online fetch
	 * that returned nothing.
	 */
	private int loadStatus = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_predictors);

      //////set dialog window size
      	try{
      		//get display width
      	int width = (int)(getResources().getDisplayMetrics().widthPixels*0.9);
      	//set width and height
      	getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT );
      	}catch(Exception e){
    		
    	}
		
		headerLayout = findViewById(R.id.layoutheaderpredict);
		predictorsLayout = findViewById(R.id.predictorslayout);
    	progressBar = findViewById(R.id.pprogressbarpredictor);
        // Uses the signed-in user's id so the server can flag that user's own row through the
        // "isme" field.
        requestUrl = AppConfig.topPredictorsUrl+"&lang="+AppConfig.language+"&uid="+AppConfig.userId;
     
     	okButton = findViewById(R.id.predictorok);
     	
     	okButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
             	finish();
             }
         });
		
		new PredictorsLoader(this).execute();
			
    }
	//AsyncTask - Loader
    private class PredictorsLoader extends AsyncTask<Void, Void, Void> {

        private Context context;
    	int itemLimit=20;
        
		public PredictorsLoader(Context context) {
          this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
          // The list is created before any network work, so after a failed fetch onPostExecute
          // finds an empty list and simply adds no rows.
          predictorList = new ArrayList<PredictorRow>();
        	JSONObject jsonResult = null;
        	//Get JSon result 
        			JsonFetcher jsonFetcher = new JsonFetcher();
        			
        			try{
        		          loadStatus=0;
        				  //Check if network available
        				  if (AppUtils.isOnline(context)) {
							 jsonResult = jsonFetcher.fetchJson(requestUrl,AppConfig.teamCode);
						  if(jsonResult==null){
							    // Unlike the single-predictor screen, there is no cached fallback
							    // here; a null result only sets status 2.
							    loadStatus=2;
						    }
						 }else{//no network available
							 // When offline, nothing is fetched and loadStatus stays 0, so the
							 // empty list is shown with no message.
							 jsonResult = null;
					     }
				       }catch(Exception e){
				          	e.printStackTrace();
				          	Log.i("---TAG", e.toString());
				          	loadStatus=1;
				       }
            if (jsonResult == null) {
                return null;
            }

            //receive JSon Data and parse it
            try {
            	predictorArray = jsonResult.getJSONArray("toppredictors");
                for ( int i = 0; i<predictorArray.length(); i++) {
                	JSONObject pData = predictorArray.getJSONObject(i);
                	
                      String uid = pData.getString("id");
                      String nickname = pData.getString("nickname");
                      String pos = pData.getString("pos");
                      String hits = pData.getString("hits");
                      // An "isme" value of "1" marks the signed-in user's entry and drives the
                      // bold, primary-coloured styling below.
                      String isMe = pData.getString("isme");  
	                      
	                      predictorList.add(new PredictorRow(uid,
	                                                         nickname,
	                                                         pos,
	                                                         hits,
	                                                         isMe,"","",""));
	                      
                  }	
            	
        	   }catch (JSONException e) {
             	// Entries parsed before a bad element stay in the list, so a partial ranking can
             	// be displayed.
             	e.printStackTrace();
             }

            return null;
        }

        @Override
        
        protected void onPreExecute() {
             //clear list if another is displayed
        	 predictorsLayout.removeAllViews();
             progressBar.setVisibility(View.VISIBLE);
             headerLayout.setVisibility(View.GONE);
          }
        
        @Override
        protected void onPostExecute(Void result) {
        	progressBar.setVisibility(View.GONE); 
            headerLayout.setVisibility(View.VISIBLE);
      		
            //Add rows to the container layout
            if(predictorList!=null){
            int listitemHeight=(int)AppUtils.dpToPx(30f,context);
            // Vertical padding is 4 dp converted to pixels, while the horizontal padding of 4 on
            // the next line stays in raw pixels.
            int paddingDpi=AppUtils.dpToPx(4,context);
          
           for (int ir=0;ir<predictorList.size();ir++){
        	 
          	  final PredictorRow row = predictorList.get(ir);
              //Build Table Row
              LinearLayout tblRow = new LinearLayout(context);
              tblRow.setOrientation(LinearLayout.HORIZONTAL); 
              tblRow.setBackgroundColor(Color.WHITE);
              
              LinearLayout.LayoutParams rowparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              tblRow.setPadding(4, paddingDpi, 4, paddingDpi);
              tblRow.setLayoutParams(rowparams);
              
              //Add textView for each value
              TextView positionCell = new TextView(context);
              // Positions display with a trailing dot, so "5" becomes "5.".
              positionCell.setText(""+row.position+".");
              if(row.isMe.equals("1")){
              	positionCell.setTypeface(Typeface.DEFAULT_BOLD); 
              	
              }
              positionCell.setTextSize(12);
              positionCell.setTextColor(Color.GRAY);              
              // Rank "1" is black and bold and ranks "2" and "3" are dark grey; every other rank
              // stays grey unless it is the user's own row.
              if(row.position.equals("1")){
            	  positionCell.setTextColor(Color.BLACK);
            	  positionCell.setTypeface(Typeface.DEFAULT_BOLD);
              }
              if(row.position.equals("2") || row.position.equals("3")){
            	  positionCell.setTextColor(Color.DKGRAY);
              }
              positionCell.setBackgroundColor(Color.WHITE);
             
              // The position column has a fixed 90 px width so nicknames line up across rows.
              LinearLayout.LayoutParams positionParams = new LinearLayout.LayoutParams(90, LinearLayout.LayoutParams.WRAP_CONTENT);
              positionCell.setPadding(10, 4, 2, 6);// set padding for left
              positionCell.setLayoutParams(positionParams);
              tblRow.addView(positionCell);
      
              TextView nameCell = new TextView(context); 
              nameCell.setText(row.nickname);
              nameCell.setTextColor(Color.BLACK);
              if(row.isMe.equals("1")){
            	  nameCell.setTypeface(Typeface.DEFAULT_BOLD);
            	  nameCell.setTextColor(AppConfig.colorPrimary);
              }
              nameCell.setBackgroundColor(Color.WHITE);
             
              // A weight of 1 lets the nickname take whatever width the fixed position and score
              // cells and the arrow leave.
              LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
              nameCell.setPadding(10, 4, 2, 2);// set padding for left
              nameCell.setLayoutParams(nameParams);
              tblRow.addView(nameCell);
              
              TextView scoreCell = new TextView(context);
              scoreCell.setText(row.hits);
              scoreCell.setTextColor(Color.BLACK);
              if(row.isMe.equals("1")){
            	  scoreCell.setTypeface(Typeface.DEFAULT_BOLD);
            	  scoreCell.setTextColor(AppConfig.colorPrimary);
              }
              

              LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
              scoreCell.setPadding(10, 4, 2, 2);// set padding for left
              
              // The score cell has its own fixed 80 px width, so the name keeps the leftover width.
              scoreCell.setLayoutParams(scoreParams);
              
              // The hit count is right-aligned inside its 80 px cell so numbers line up at the
              // right edge.
              scoreCell.setGravity(Gravity.RIGHT);
              tblRow.addView(scoreCell);  
              // Entries from the eleventh onward (index 10 and up) get a "..." line added to the
              // container before their row, unless their rank is exactly "11". For example, a user
              // ranked 25 listed after the top ten gets "..." above their row, which marks the gap
              // in the ranking.
              if(ir>9){
          		  if(!row.position.equals("11")){
          		   TextView separatorRow = new TextView(context);
                    separatorRow.setText("  ...");
                    separatorRow.setPadding(10, 4, 2, 2);// set padding for left
                    predictorsLayout.addView(separatorRow);
               	  }
              }
              
              ImageView nextIcon = new ImageView(context);
              nextIcon.setImageResource(R.drawable.ic_arrow);
             
              LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
              nextParams.setMargins(14, 4, 4, 6);// set padding
              nextIcon.setLayoutParams(nextParams);
              tblRow.addView(nextIcon);
              
              // The listener captures the final row variable, so each click opens the predictor
              // belonging to that specific row.
              tblRow.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
               	   
               	   // This global flag is set before the detail screen starts.
               	   AppConfig.pollsEnabled=true;
                     Intent nextScreen = new Intent(context, TopPredictor.class);
                     // TopPredictor reads this "id" extra to build its request.
                     nextScreen.putExtra("id", row.id);
                     startActivity(nextScreen);
                  }
              });
              
              predictorsLayout.addView(tblRow);
              
              
              //Add divider
              View separatorRow = new View(context);
              separatorRow.setBackgroundColor(Color.LTGRAY);
              LinearLayout.LayoutParams separatorparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
              separatorRow.setLayoutParams(separatorparams);
              
              predictorsLayout.addView(separatorRow);
              }
             
             } //end if null
            
            
            //Show error messages
            if(loadStatus==1){
		      // The two messages differ only in their hint; status 2 points to the internet
		      // connection.
		      AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
		    }
            if(loadStatus==2){
		      AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", context);
		    }
        }

    }

}
