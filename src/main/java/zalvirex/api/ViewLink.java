/*
 * Shows a web page for a link passed in the launching intent inside a WebView, with the intent's
 * title and source text in a custom action bar view. onCreate configures the WebView, reads the
 * extras and loads a server page built from AppConfig.baseUrl with the link, team code and device
 * id. If the device is offline or the load reports an error, it shows a bundled local page
 * instead, and reloadPage repeats the same load. The share menu item stays hidden until the chrome
 * client reports 100% progress, which sets optionsState to 1 so onPrepareOptionsMenu stops hiding
 * it. onDestroy hides the WebView and destroys it after a delay.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ViewLink extends AppCompatActivity {
    /**
     * Loading bar: shown while progress is below 100 and hidden again when progress reaches 100.
     */
    ProgressBar progressBar = null;
    String link = "";
    String title = "";
    String source = " Πηγή:";

    /**
     * Set in onCreateOptionsMenu, so it is null until the menu has been built; the progress
     * callback checks for that before touching it.
     */
    MenuItem shareItem;
    ProgressBar loadProgressBar = null;
    WebView webView;
    int unusedCounter = 0;
    /**
     * 0 makes onPrepareOptionsMenu hide the share item; set to 1 after the first page reaches 100%
     * progress, and never reset to 0.
     */
    int optionsState = 0;


    @Override
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewactivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        progressBar = findViewById(R.id.web_view_progress_bar);
        webView = findViewById(R.id.web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        // A one-byte app cache, LOAD_NO_CACHE, and clearCache in onPageFinished together make each
        // load and reload fetch the page again instead of serving a stored copy.
        webView.getSettings().setAppCacheMaxSize(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Wide viewport plus overview mode lays the page out at its own width, then zooms out so
        // the whole width fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // TEXT_AUTOSIZING is only available from KitKat on; older versions fall back to
        // NARROW_COLUMNS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Shows the bar again when a new load starts after an earlier load hid it at 100.
                if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
                // At 100 the share item is revealed, and invalidateOptionsMenu makes the menu
                // re-prepare; with optionsState now 1, onPrepareOptionsMenu no longer hides it.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if (shareItem != null) {
                        shareItem.setVisible(true);
                        optionsState = 1;
                        invalidateOptionsMenu();
                    }
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error replaces the page with the bundled local asset page.
                webView.loadUrl("file:///android_asset/a.htm");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passing true also deletes the cache files on disk, not just the in-memory cache.
                view.clearCache(true);
            }

        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString returns null for a missing key; a null title or source makes the
            // replace calls below throw, and the empty catch then leaves the default action bar
            // title.
            link = extras.getString("item");
            source = extras.getString("pigi");
            title = extras.getString("title");
        }

        try {

            LayoutInflater inflater = LayoutInflater.from(this);
            View customNav = inflater.inflate(R.layout.viewactivitybar, null);

            TextView subject = customNav.findViewById(R.id.textView0Bar);
            // "%20" is turned into spaces, then the text is parsed as HTML so entities render; for
            // example "Big%20News" shows as "Big News".
            subject.setText(Html.fromHtml(title.replace("%20", " ")));

            TextView from = customNav.findViewById(R.id.textView1Bar);
            from.setText(Html.fromHtml(source.replace("%20", " ")));

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(customNav);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

        } catch (Exception e) {
        }


        if (AppUtils.isOnline(getApplicationContext())) {

            Map<String, String> headers = new HashMap<String, String>();
            // The same teamCode value goes both in this header and as the tc query parameter.
            headers.put("Team-Selector", AppConfig.teamCode);

            // The link is concatenated into the query as it stands, so it must already be in
            // URL-safe form.
            webView.loadUrl(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + link + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.deviceId, headers);

        } else {
            webView.loadUrl("file:///android_asset/a.htm");
            AppUtils.showMessage("Cannot load link in offline mode, please go online.", getApplicationContext());
        }

    }

    /**
     * Repeats the load logic of onCreate, using the link from the extras rather than the current
     * page; it always returns true.
     */
    public boolean reloadPage() {
        if (AppUtils.isOnline(getApplicationContext())) {

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Team-Selector", AppConfig.teamCode);

            webView.loadUrl(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + link + "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.deviceId, headers);
        } else {
            webView.loadUrl("file:///android_asset/a.htm");
            AppUtils.showMessage("Cannot load link in offline mode, please go online.", getApplicationContext());
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.viewmenu, menu);
        shareItem = menu.findItem(R.id.share2);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // While optionsState is 0, every menu preparation hides share; after the first full load
        // nothing here hides it again, even across reloads.
        if (optionsState == 0) {
            if (shareItem != null) {
                shareItem.setVisible(false);

            }

        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow and the back item both just close the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.back) {
            finish();
            return true;
        }

        // Two separate menu ids both trigger the same reload.
        if (id == R.id.reloadarticle) {
            reloadPage();
            return true;
        }

        if (id == R.id.share2) {

            startActivity(Intent.createChooser(createShareIntent(), "Share: " + title));
            return true;
        }


        if (id == R.id.reloadarticle2) {
            reloadPage();
            return true;
        }
        // Opens the WebView's current URL in an external app when one can handle ACTION_VIEW, and
        // closes this activity either way.
        if (id == R.id.openbrowser) {
            Uri webpage = Uri.parse(webView.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            finish();
            return true;
        }

        // Unknown ids are also reported as handled, so super.onOptionsItemSelected is never
        // consulted.
        return true;

    }


    /**
     * Plain-text share with the title as subject and the WebView's current URL, not the original
     * link, as the text.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        return shareIntent;
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {

        // Hides the view at once but destroys it on a delayed Handler post; with a 3000 ms
        // zoom-controls timeout the destroy runs 4000 ms later.
        if (webView != null) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setVisibility(View.GONE);
            // wait a bit longer than the zoom controls timeout
            long timeout = ViewConfiguration.getZoomControlsTimeout() + 1000L;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }

            }, timeout);

        }

        super.onDestroy();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the activity's window once its decor view is detached.
        setVisible(false);
    }


}
