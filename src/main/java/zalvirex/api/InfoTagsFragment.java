/*
 * Shows a searchable list of info tags loaded from a JSON feed, and tapping an entry opens its
 * detail. loadTags builds the URL from an optional search query, starts a TagsLoadTask and sets
 * the title from connectivity; creation and each swipe refresh call it with an empty query. The
 * task fetches online with a fallback to a cache file, parses the "infotags" array into an
 * InfoTagAdapter and installs it. An ItemTouchListener handles taps: when online, it opens the
 * tapped tag after a short delay through openTagDetail, which sets two global flags before
 * starting an EventDetailTask.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoTagsFragment extends Fragment {

    private RecyclerView tagRecyclerView;
    /**
     * The version code is sent as "vcode" on every request, with or without a search query.
     */
    private String feedUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
    private Context context = null;
    int pageIndex = 1 ;
    String searchQuery = "" ;
    JSONArray infoTags = null ;
    ArrayList<InfoTag> tagList = null ;
    /**
     * Result code of the last fetch, set in the background and read in showTags: 0 means success,
     * or a cache read while offline; 1 means an exception while fetching or caching; 2 means the
     * online fetch gave null and the cache was used.
     */
    private int loadStatus = 0 ;
    SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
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
        return inflater.inflate(R.layout.fragment_infotags, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // Looked up here because onActivityCreated, which configures these views, runs after
        // onViewCreated.
        tagRecyclerView = view.findViewById(R.id.rvitags);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        // A refresh always reloads without a search query, so it drops any query passed to an
        // earlier loadTags call.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTags("");
            }
        }
        );


        tagRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        tagRecyclerView.setHasFixedSize(true);
        tagRecyclerView.addItemDecoration(new DividerDecoration(context));
        // The click handler is attached once and reads whichever adapter is installed at tap time,
        // so later reloads need no new listener.
        tagRecyclerView.addOnItemTouchListener(new ItemTouchListener(context, tagRecyclerView, new ItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Any exception inside the click handling is caught and dropped, so a failing tap
                // leaves the list as it was.
                try {
                    // Tags open only while online; offline, the tap shows the English message when
                    // the language is "en" and the other string for any other language.
                    if (AppUtils.isOnline(view.getContext())) {
                        InfoTagAdapter adapter = (InfoTagAdapter) tagRecyclerView.getAdapter();
                        // The adapter is null until a load has installed one, and then the tap
                        // does nothing.
                        if (adapter != null) {
                            final InfoTag tag = adapter.getItem(position);
                            // open the tag shortly after the touch feedback
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Entries with an empty hashtag are not opened.
                                    if (tag.hashtag.length() > 0) {
                                        openTagDetail(tag.id, tag.type, tag.title, tag.hashtag);
                                    }
                                }
                            }, 220);

                        }
                    } else {
                        String offline = "";
                        if (AppConfig.language.equals("en")) {
                            offline = getResources().getString(R.string.off_en);
                        } else {
                            offline = getResources().getString(R.string.off_gr);
                        }
                        AppUtils.showMessage(offline, view.getContext());
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        loadTags("");
    }

    /**
     * Sets the global poll and stats flags first, then starts the detail task with the tag's
     * values; returns true in every case.
     */
    public boolean openTagDetail(String id, String tagType, String title, String hashtag) {
        AppConfig.pollsEnabled = true ;
        AppConfig.statsEnabled = false ;
        new EventDetailTask(context, id, tagType, title, hashtag).execute();
        return true ;
    }

    /**
     * An empty squery gives the base URL with language and version code. Otherwise the query is
     * URL-encoded as UTF-8, so "top news" becomes "&squery=top+news"; if encoding throws, the raw
     * query is appended instead.
     */
    public void loadTags(String squery){
        if(squery.length() > 0){
            try {
                feedUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&squery=" + URLEncoder.encode(squery, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                feedUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&squery=" + squery;
            }
        } else {
            feedUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
        }
        // The task starts only while the fragment is attached, since it updates this fragment's
        // views.
        if(isAdded()) {
            new TagsLoadTask(context).execute();
        }

        // The title and the global offlineMode flag follow connectivity at the moment of the call,
        // whatever the task just started later finds.
        if(AppUtils.isOnline(context)) {
            AppConfig.offlineMode = false ;
            getActivity().setTitle(getResources().getString(R.string.app_name)) ;
        } else {
            AppConfig.offlineMode = true ;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }
    }

    /**
     * Runs one feed load: fetchTags on a background thread, then showTags on the main thread with
     * the resulting adapter.
     */
    private class TagsLoadTask extends AsyncTask<Void, Void, InfoTagAdapter> {

        private Context context = null ;

        public TagsLoadTask(Context context) {
            this.context = context ;
        }

        /**
         * Replaces the tagList field with a new list, then reads JSON from the network when
         * online, caching a fresh copy, or from the cache file otherwise. With no JSON from either
         * source it returns null. A JSONException from a missing "infotags" array or entry key
         * ends parsing, and the entries read before it are still returned in the adapter.
         */
        protected InfoTagAdapter fetchTags(Void... voids)  {
            tagList = new ArrayList<InfoTag>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject jsonObject = null ;
            try {
                loadStatus = 0 ;
                if(AppUtils.isOnline(context)) {
                    jsonObject = apiClient.fetchJson(feedUrl, AppConfig.teamCode);
                    if(jsonObject != null) {
                        apiClient.writeToFile(jsonObject.toString(), context, AppConfig.cacheInfoTagsFile);
                    } else {
                        jsonObject = apiClient.readFromFile(context, AppConfig.cacheInfoTagsFile);
                        loadStatus = 2 ;
                    }
                } else {
                    jsonObject = apiClient.readFromFile(context, AppConfig.cacheInfoTagsFile);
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
                infoTags = jsonObject.getJSONArray("infotags");
                for (int i = 0; i < infoTags.length(); i++) {
                    JSONObject entry = infoTags.getJSONObject(i);
                    String btype = entry.getString("btype");
                    String id = entry.getString("id");
                    String title = entry.getString("t");
                    String hashtag = entry.getString("htag");
                    String icon = entry.getString("boticon");
                    String date = entry.getString("date");
                    String popularity = entry.getString("pop");
                    // Each entry is built from its seven string fields plus the fixed values 1, 0
                    // and null.
                    tagList.add(new InfoTag(1, btype, id, title, hashtag, icon, date, popularity, 0, null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new InfoTagAdapter(tagList) ;
        }

        /**
         * Stops the spinner first, then installs the adapter only when it is non-null, so a failed
         * load keeps the list already shown; the message for loadStatus 1 or 2 follows.
         */
        protected void showTags(InfoTagAdapter adapter) {
            refreshLayout.post(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });

            if(adapter!=null) {
                tagRecyclerView.setAdapter(adapter);
                // An ItemTracker is created with the new adapter and 0 and is not kept in any
                // field.
                new ItemTracker(adapter, 0);
            }
            if(loadStatus == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if(loadStatus == 2) {
                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }
        }

        @Override
        protected InfoTagAdapter doInBackground(Void... voids) {
            return fetchTags(voids);
        }

        /**
         * onPreExecute runs on the main thread before doInBackground, so the spinner change is
         * queued before the fetch begins.
         */
        protected void onPreExecute() {
            refreshLayout.post(new Runnable() {
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute( InfoTagAdapter result ) {
            showTags(result);
        }
    }

}
