/*
 * Shows a list of calendar events fetched from a JSON feed, and a swipe-to-refresh gesture repeats
 * the load. Loading starts in onActivityCreated and on each refresh. loadEvents rebuilds the feed
 * URL, starts an EventsLoadTask and sets the activity title from the current connectivity. The
 * task fetches JSON on a background thread. It caches the JSON in a file when the fetch succeeds
 * and falls back to that file otherwise, then parses the "events" array into an EventAdapter that
 * it installs on the main thread. The fragment's loadStatus field carries the outcome from the
 * background step to the message shown afterwards.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Starting URL with only the language; loadEvents replaces it with the full filtered query
     * before it starts a task, unless encoding throws.
     */
    private String feedUrl = AppConfig.calendarUrl + "&lang=" + AppConfig.language;
    private Context context = null;
    /**
     * Filter values sent as season, vsteam and compe; while they are empty, each parameter goes
     * out with no value, as in "&season=&vsteam=&compe=".
     */
    private String season = "", opponent = "", competition = "" ;

    ProgressBar progressBar = null ;
    String message = "" ;
    JSONArray events = null ;
    ArrayList<EventItem> eventList = null ;
    /**
     * Outcome of the last fetch, written by the background task and read in showEvents: 0 means
     * fetched, or read from the cache while offline; 1 means an exception was thrown while
     * fetching or caching; 2 means online, but the fetch returned null so the cache was read
     * instead.
     */
    private int loadStatus = 0 ;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23 getContext is used; older versions take the hosting activity as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // The views are looked up here because onActivityCreated, which configures them, runs
        // after onViewCreated.
        recyclerView = view.findViewById(R.id.rvcalendar);
        swipeRefresh = view.findViewById(R.id.mSwipeRefreshLayout);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        // Each pull-down gesture reruns the full load with the current filter values.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // First load when the fragment starts; the spinner is switched on by the task's
        // onPreExecute, not here.
        loadEvents();
    }

    /**
     * Builds the feed URL, starts a background load and marks the app online or offline; returns
     * true in every case. opponent and competition are URL-encoded as UTF-8, so an opponent of "A
     * B" is sent as "vsteam=A+B", while season is appended as it is.
     */
    public boolean loadEvents(){
        try {
            feedUrl = AppConfig.calendarUrl + "&season=" + season + "&vsteam=" + URLEncoder.encode(opponent, "UTF-8") + "&compe=" + URLEncoder.encode(competition, "UTF-8") + "&lang=" + AppConfig.language;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The task starts only while the fragment is attached, since it uses the activity as its
        // context and updates this fragment's views.
        if(isAdded()) {
            new EventsLoadTask(getActivity()).execute();
        }

        // The title and the global offlineMode flag follow connectivity at the moment of the call,
        // whatever the task just started later finds.
        if(AppUtils.isOnline(getActivity())) {
            AppConfig.offlineMode = false ;
            getActivity().setTitle(getResources().getString(R.string.app_name)) ;
        } else {
            AppConfig.offlineMode = true ;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }
        return true ;
    }

    /**
     * Runs one feed load: fetchEvents on a background thread, then showEvents on the main thread
     * with the resulting adapter.
     */
    private class EventsLoadTask extends AsyncTask<Void, Void, EventAdapter> {

        private Context context = null ;

        public EventsLoadTask(Context context) {
            this.context = context ;
        }

        /**
         * Reads from the network when online and writes a fresh copy to the cache file; otherwise
         * it reads the cache file alone. With no JSON from either source it returns null. A
         * missing "events" key or entry field raises JSONException, which ends the loop, but
         * entries added before it are kept: a bad third entry still yields an adapter holding the
         * first two.
         */
        protected EventAdapter fetchEvents(Void... voids)  {
            ArrayList<EventItem> list = new ArrayList<EventItem>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject jsonObject = null ;
            try {
                loadStatus = 0 ;
                if(AppUtils.isOnline(context)) {
                    jsonObject = apiClient.fetchJson(feedUrl, AppConfig.teamCode);
                    if(jsonObject != null) {
                        apiClient.writeToFile(jsonObject.toString(), context, AppConfig.cacheCalendarFile);
                    } else {
                        jsonObject = apiClient.readFromFile(context, AppConfig.cacheCalendarFile);
                        loadStatus = 2 ;
                    }
                } else {
                    jsonObject = apiClient.readFromFile(context, AppConfig.cacheCalendarFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG",e.toString());
                loadStatus = 1 ;
            }
            if(jsonObject == null){
                return null ;
            }
            try {
                events = jsonObject.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    String eDate = event.getString("edate");
                    String eTitle = event.getString("etitle");
                    String eDesc = event.getString("edesc");
                    String eStartTime = event.getString("etime");
                    String eEndTime = event.getString("etime2");
                    String eLoc = event.getString("eloc");
                    String eUrl = event.getString("eurl");
                    list.add(new EventItem(eDate, eStartTime, eEndTime, eTitle, eDesc, eLoc, eUrl ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new EventAdapter(list) ;
        }

        /**
         * Installs the adapter even when it is null, which empties the list, then shows the
         * message for loadStatus 1 or 2 and stops the refresh spinner.
         */
        protected void showEvents(EventAdapter adapter) {
            recyclerView.setAdapter(adapter);
            if(loadStatus == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if(loadStatus == 2) {
                AppUtils.showMessage("Error retrieving fixtures data. Check your internet connection and click refresh to try again", context);
            }

            // Posting queues the spinner change on the view's message queue, so it runs on the
            // main thread after work already pending there.
            swipeRefresh.post(new Runnable() {
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

        @Override
        protected EventAdapter doInBackground(Void... voids) {
            return fetchEvents(voids);
        }

        protected void onPreExecute() {
            swipeRefresh.post(new Runnable() {
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute( EventAdapter result ) {
            showEvents(result);
        }
    }

}
