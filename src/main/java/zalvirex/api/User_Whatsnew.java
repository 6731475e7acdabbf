/*
 * Shows a server-hosted "What's New" page in a WebView, with the team code and platform in the
 * query string, and finishes on the action bar's up arrow.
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

public class User_Whatsnew  extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the help layout; only its webviewhelp view is used here.
        setContentView(R.layout.activity_user_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name)+" What's New");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        webView = findViewById(R.id.webviewhelp);
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with LOAD_NO_CACHE below, this makes each opening fetch the page from the
        // network rather than from a cached copy.
        webView.getSettings().setAppCacheMaxSize(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Wide viewport plus overview mode zoom the page out to fit the screen width on load.
        // Pinch zoom stays on, but without on-screen zoom buttons.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // TEXT_AUTOSIZING exists only from API 19, so older versions fall back to
            // NARROW_COLUMNS.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
        webView.setVisibility(View.VISIBLE);
        // An empty WebViewClient keeps taps on links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient() {

        });
        // The team parameter is filled from AppConfig.teamCode.
        webView.loadUrl("http://help.example/appsv7/whatsnew.aspx?team="+AppConfig.teamCode+"&os=android");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
