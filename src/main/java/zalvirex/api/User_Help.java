/*
 * Shows the online help pages inside a WebView, passing the team code and "android" in the query.
 * The action bar's Up button closes the screen.
 */
package zalvirex.api;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class User_Help extends AppCompatActivity {
  	
    private WebView helpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_help);
        //Support Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name)+" (Help)");
        // Elevation on the action bar can only be set from Lollipop onward, so older versions keep
        // their default look.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
		 getSupportActionBar().setElevation(0);
		}
        
        helpView = findViewById(R.id.webviewhelp);
	       
       	 // Enable Javascript
       	 helpView.getSettings().setJavaScriptEnabled(true);
       	 // Together with LOAD_NO_CACHE below, this makes each load of the help page come from the
       	 // network rather than stored copies.
       	 helpView.getSettings().setAppCacheMaxSize(1);            
       	 helpView.getSettings().setBuiltInZoomControls(true);
       	 helpView.getSettings().setSupportZoom(true);   
       	 helpView.getSettings().setDisplayZoomControls(false);
       	
       	 helpView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 

       	 // A wide viewport combined with overview mode zooms the page out to fit the screen width
       	 // when it first opens.
       	 helpView.getSettings().setUseWideViewPort(true);
       	 helpView.getSettings().setLoadWithOverviewMode(true);
       	 
       	 // TEXT_AUTOSIZING exists only from KitKat onward, so older versions fall back to
       	 // NARROW_COLUMNS.
       	 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
       		 helpView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING );
       	 }else{
       		 helpView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
       	 }
       	 
       	 helpView.setVisibility(View.VISIBLE);
         // Setting a plain WebViewClient keeps links opening inside this WebView instead of
         // handing them to a browser.
         helpView.setWebViewClient(new WebViewClient());
       	  
        // The team parameter carries AppConfig.teamCode.
        helpView.loadUrl("http://help.supportsite.example/appsv7/?team="+AppConfig.teamCode+"&os=android");
       
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true marks the Up press as handled after the screen is finished; any other
            // item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

   
}
