/*
 * Shows a fixtures-and-results list in a popup-sized window. On creation it sizes the window, sets
 * a title by language and wires the list, then starts a background task. That task gets the
 * fixtures JSON from the network, or from a cache file when offline or when the feed returns
 * nothing. It turns the entries of type "g" into Fixture objects and hands an adapter back to the
 * UI thread. The loadStatus field carries the outcome from the background step to the UI step,
 * which shows an error message when needed.
 */
package zalvirex.api;

import android.content.Context;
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

public class FixturesList extends AppCompatActivity {

    ProgressBar progressBar;
    Button closeButton;
    TextView titleView;

    private RecyclerView recyclerView;

    /**
     * Built when the activity object is created, so it uses the AppConfig URL and language as they
     * are at that moment, with "&lang=" and "&islist=1" added.
     */
    private String requestUrl = AppConfig.fixturesUrl + "&lang=" + AppConfig.language + "&islist=1";
    /**
     * Holds the last parsed "fixtures" array, assigned on the background thread inside
     * loadFixtures.
     */
    JSONArray fixtures = null;

    /**
     * Replaced with a new empty list at the start of each load, so entries never pile up across
     * loads.
     */
    ArrayList<Fixture> fixtureItems = null;
    /**
     * Written by loadFixtures on the background thread and read afterwards by showFixtures on the
     * UI thread; only values 1 and 2 cause a message.
     */
    private int loadStatus = 0; // 0: OK; 1: error loading data; 2: feed unavailable, cached data used

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fixtures_list);

        // Sizes the window to 92% of screen width and 80% of height, truncated to whole pixels;
        // for example, 1080x1920 gives 993x1536. Any failure is swallowed, so the window keeps its
        // layout-defined size.
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = (int)(dm.widthPixels * 0.92);
            int height = (int)(dm.heightPixels * 0.8);
            this.getWindow().setLayout(width, height);
        } catch (Exception e) {
            // do nothing
        }

        titleView = findViewById(R.id.fixlisttitle);

        // Any language other than "en" gets the Greek title.
        if (AppConfig.language.equals("en")) {
            titleView.setText("Fixtures and Results");
        } else {
            titleView.setText("Αγώνες και Αποτελέσματα");
        }

        progressBar = findViewById(R.id.rvlspgbar);
        closeButton = findViewById(R.id.btnlistclose);

        recyclerView = findViewById(R.id.rvflist);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SpacingDecoration(this));
        recyclerView.setLayoutManager(llm);
        // Setting a fixed size tells the RecyclerView its own size does not depend on adapter
        // content, which avoids re-measuring when the adapter is set.
        recyclerView.setHasFixedSize(true);

        // Started before the close listener is attached, so the user can close the window while
        // loading is still in progress.
        new LoadFixturesTask(this).execute();

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    } // onCreate

    /**
     * Runs loadFixtures off the main thread. onPreExecute shows the progress bar first, and
     * onPostExecute passes the resulting adapter, or null, to showFixtures on the UI thread.
     */
    private class LoadFixturesTask extends AsyncTask<Void, Void, FixtureAdapter> {

        private Context context;

        public LoadFixturesTask(Context context) {
            this.context = context;
        }

        @Override
        protected FixtureAdapter doInBackground(Void... params) {
            return loadFixtures(params);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(FixtureAdapter adapter) {
            showFixtures(adapter);
        }

        /**
         * Picks a data source, parses the array and builds the adapter. It returns null only when
         * no JSON object could be obtained at all.
         */
        protected FixtureAdapter loadFixtures(Void... params) {

            fixtureItems = new ArrayList<Fixture>();

            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject jsonData = null;

            try {
                // Reset before each attempt so a status from an earlier load does not leak into
                // this one.
                loadStatus = 0;
                // When offline, the cached file is read and the status stays 0, so no warning
                // appears even though the data is not fresh.
                if (!AppUtils.isOnline(context)) {
                    // If there is no internet access then load cached data
                    jsonData = jsonFetcher.readFromFile(context, AppConfig.cacheFixturesFile);
                } else {
                    jsonData = jsonFetcher.fetchJson(requestUrl, AppConfig.teamCode);
                    // When online but the fetch yields null, the cached file is used and status 2
                    // produces the connection warning.
                    if (jsonData == null) { // No feed, fall back to cached data
                        jsonData = jsonFetcher.readFromFile(context, AppConfig.cacheFixturesFile);
                        loadStatus = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // Any exception from the fetch or the file read lands here. jsonData keeps
                // whatever value it had before the throw, often null.
                loadStatus = 1;
            }

            // With no JSON, showFixtures receives null, leaves the list empty, and only shows a
            // message if loadStatus is 1 or 2.
            if (jsonData == null) return null;

            try {
                // Throws JSONException if the key is missing, which sets status 1 and returns an
                // adapter over the empty list.
                fixtures = jsonData.getJSONArray("fixtures");

                for (int i = 0; i < fixtures.length(); i++) {

                    JSONObject fixtureObj = fixtures.getJSONObject(i);

                    // Every key is read with getString, so one missing key throws and ends the
                    // loop. Fixtures already added are kept, and the status becomes 1.
                    String ftype = fixtureObj.getString("type");
                    String fgtype = fixtureObj.getString("gtype");
                    String fdates  = fixtureObj.getString("dates");
                    String ftheg = fixtureObj.getString("theg");
                    String fvid = fixtureObj.getString("vid");
                    String fnid = fixtureObj.getString("nid");
                    String ft1 = fixtureObj.getString("t1");
                    String ft2 = fixtureObj.getString("t2");
                    String fscore = fixtureObj.getString("score");
                    String flor = fixtureObj.getString("lor");
                    String fres = fixtureObj.getString("res");
                    String fprewin = fixtureObj.getString("prewin");
                    String fpredraw = fixtureObj.getString("predraw");
                    String fprelose = fixtureObj.getString("prelose");
                    String fpreall = fixtureObj.getString("preall");
                    String fmypre = fixtureObj.getString("mypre");
                    String fballiper = fixtureObj.getString("balliper");
                    String fballkata = fixtureObj.getString("ballkata");
                    String ftv = fixtureObj.getString("tv");
                    String fchannel = fixtureObj.getString("channel");
                    String fvtext = fixtureObj.getString("vtext");
                    String fextra = fixtureObj.getString("extra");
                    String fyellowiper = fixtureObj.getString("yellowiper");
                    String fyellowkata = fixtureObj.getString("yellowkata");
                    String frediper = fixtureObj.getString("rediper");
                    String fredkata = fixtureObj.getString("redkata");
                    String fscoreriper = fixtureObj.getString("scoreriper");
                    String fscorerkata = fixtureObj.getString("scorerkata");
                    String fplayed = fixtureObj.getString("played");
                    String fyear = fixtureObj.getString("year");
                    String fmonth = fixtureObj.getString("month");
                    String fday = fixtureObj.getString("day");
                    String fhour = fixtureObj.getString("hour");
                    String fmins = fixtureObj.getString("mins");
                    String fgipedo = fixtureObj.getString("gipedo");
                    String fgipedomap = fixtureObj.getString("gipedomap");
                    String fttext = fixtureObj.getString("ttext");
                    String fturl = fixtureObj.getString("turl");

                    // Only entries whose type is exactly "g" become list items; all other types
                    // are parsed but skipped. The constructor receives fixed values 0, -1 and 0
                    // for three of its arguments.
                    if (ftype.equals("g")) {
                        Fixture fixture = new Fixture(
                                0,
                                -1,
                                ftype,
                                fgtype,
                                fdates,
                                ftheg,
                                0,
                                fvid,
                                fvtext,
                                fextra,
                                fyellowiper,
                                fyellowkata,
                                frediper,
                                fredkata,
                                fscoreriper,
                                fscorerkata,
                                fplayed,
                                fchannel,
                                ft1,
                                ft2,
                                fscore,
                                flor,
                                fres,
                                fnid,
                                fprewin,
                                fpredraw,
                                fprelose,
                                fpreall,
                                fmypre,
                                fballiper,
                                fballkata,
                                fyear,
                                fmonth,
                                fday,
                                fhour,
                                fmins,
                                fgipedo,
                                fgipedomap,
                                fttext,
                                fturl);
                        fixtureItems.add(fixture);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadStatus = 1;
            }

            // An adapter is returned even after a parse error, holding whatever entries were added
            // before the failure.
            return new FixtureAdapter(fixtureItems);

        }

        protected void showFixtures(FixtureAdapter adapter) {
            progressBar.setVisibility(View.GONE);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
            // Status 1 and status 2 give different messages; status 0 shows nothing.
            if (loadStatus == 1) AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            if (loadStatus == 2) AppUtils.showMessage("Error retrieving fixtures data. Check your internet connection and click refresh to try again", context);
        }

    } // Class LoadFixturesTask

}
