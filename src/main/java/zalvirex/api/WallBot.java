/*
 * Shows a dialog-sized window whose list is loaded on start, on pull-to-refresh and as the search
 * text changes. Each load builds a fresh tags URL. A background task then fetches the JSON or
 * reads it from the cache, parses it into InfoTag items and swaps in a new adapter. searchQuery
 * remembers the last query sent, so a refresh repeats it. The mode also decides whether the info
 * line shows and what the close button says.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The info tags picker, the tags' counterpart of Users: the list of info tags from the server,
 * searchable. With "actiontype" 2 (the new post and reply screens) a tap returns the tag's
 * hashtag as "htag" with RESULT_OK; with 1 the list is view-only.
 */
public class WallBot extends AppCompatActivity {

    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    EditText searchText;
    ImageButton clearSearchButton;

    int actionType = 1;
    String searchQuery = "";
    private String tagsUrl;
    private int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_bot);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Sizes the window to 92% of the screen width and 80% of its height; for example,
        // 1080x1920 px gives 993x1536.
        getWindow().setLayout((int) (displayMetrics.widthPixels * 0.92), (int) (displayMetrics.heightPixels * 0.8));
        // Defaults to 1 when the caller sends no extra.
        actionType = getIntent().getIntExtra("actiontype", 1);
        findViewById(R.id.infotagattchinfo).setVisibility(actionType == 2 ? View.VISIBLE : View.GONE);

        swipeRefresh = findViewById(R.id.mSwipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Repeats the last query sent rather than reloading the full list.
                loadTags(searchQuery);
            }
        });

        recyclerView = findViewById(R.id.rvbot);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));
        recyclerView.addOnItemTouchListener(new ItemTouchListener(this, recyclerView, new ItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter is null until the first load has finished, so an early tap does
                // nothing.
                InfoTagAdapter adapter = (InfoTagAdapter) recyclerView.getAdapter();
                if (actionType == 1 || adapter == null) return;
                final InfoTag tag = adapter.getItem(position);
                // A tag without a hashtag can't be added to a post.
                if (tag.hashtag.length() == 0) return;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // setResult comes before finish, so the caller receives RESULT_OK with
                        // "htag"; leaving through Cancel or Back returns no tag.
                        setResult(RESULT_OK, new Intent().putExtra("htag", tag.hashtag));
                        finish();
                    }
                }, 220);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        Button closeButton = findViewById(R.id.btnlistclose);
        // "Close" in view-only mode and "Cancel" when picking, since leaving then returns no tag.
        closeButton.setText(actionType == 1 ? "Close" : "Cancel");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchText = findViewById(R.id.botsearchtext);
        clearSearchButton = findViewById(R.id.botclearsearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text; clearing through it fires
                // onTextChanged with length 0, which reloads the full list.
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As in Users: the full list when cleared, a search from three characters on.
                if (s.length() == 0 || s.length() > 2) {
                    // One or two characters change neither searchQuery nor the list, so a refresh
                    // at that point repeats the earlier query.
                    searchQuery = s.toString();
                    loadTags(searchQuery);
                }
            }
        });
        // The first load runs with no query, which gives the full list.
        loadTags("");
    }

    void loadTags(String query) {
        // Rebuilt from scratch on every call, so a previous query never carries over.
        tagsUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
        try {
            // Example: "red card" is sent as "&squery=red+card"; an empty query adds no squery at
            // all.
            if (query.length() > 0) tagsUrl += "&squery=" + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this raw branch exists only to satisfy the
            // checked exception.
            tagsUrl += "&squery=" + query;
        }
        // The task reads tagsUrl from the field when it runs, not at the time of this call.
        new LoadTagsTask(this).execute();
    }

    private class LoadTagsTask extends AsyncTask<Void, Void, InfoTagAdapter> {

        private final Context context;

        LoadTagsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The spinner shows during every load, including those started by typing.
            swipeRefresh.setRefreshing(true);
        }

        /**
         * As Users does: online, the list is fetched and cached; a failed fetch falls back to the
         * cache with errorCode 2; offline the cache is used silently.
         */
        @Override
        protected InfoTagAdapter doInBackground(Void... args) {
            JsonFetcher fetcher = new JsonFetcher();
            JSONObject json;
            // Reset for each load, so an earlier failure's message is not shown again.
            errorCode = 0;
            if (AppUtils.isOnline(context)) {
                json = fetcher.fetchJson(tagsUrl, AppConfig.teamCode);
                if (json != null) {
                    // Only a successful fetch overwrites the cache, and every query writes the
                    // same file, so the cache holds the last good reply, whichever query produced
                    // it.
                    fetcher.writeToFile(json.toString(), context, AppConfig.cacheInfoTagsFile);
                } else {
                    // The cached list may come from a different query than the one just asked for.
                    json = fetcher.readFromFile(context, AppConfig.cacheInfoTagsFile);
                    errorCode = 2;
                }
            } else {
                json = fetcher.readFromFile(context, AppConfig.cacheInfoTagsFile);
            }
            // Null when nothing was fetched and nothing is cached; onPostExecute then keeps the
            // current adapter.
            if (json == null) return null;
            ArrayList<InfoTag> tags = new ArrayList<InfoTag>();
            try {
                JSONArray list = json.getJSONArray("infotags");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    // Every key is read with getString, so a missing key throws and parsing stops
                    // at that entry; the 1, 0 and null passed here are the same for every tag.
                    tags.add(new InfoTag(1, entry.getString("btype"), entry.getString("id"), entry.getString("t"), entry.getString("htag"),
                            entry.getString("boticon"), entry.getString("date"), entry.getString("pop"), 0, null));
                }
            } catch (JSONException e) {
                // The tags read before a bad entry are kept.
            }
            return new InfoTagAdapter(tags);
        }

        @Override
        protected void onPostExecute(InfoTagAdapter adapter) {
            swipeRefresh.setRefreshing(false);
            if (adapter != null) recyclerView.setAdapter(adapter);
            // Set by doInBackground and read here on the main thread after it ends. The message
            // shows only when a fetch failed, even if the cache supplied a list.
            if (errorCode == 2) {
                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }
        }
    }
}
