/*
 * Shows a searchable list of users in a window smaller than the screen, either just to browse or
 * to pick one and return it to the caller. loadUsers rebuilds usersUrl from the search text and
 * starts a LoadUsersTask. That task fetches JSON in the background, falls back to a cached copy,
 * builds a UserListAdapter and hands it to the RecyclerView. The swipe gesture and the search box
 * both go through loadUsers and share searchQuery and postId. errorCode is set during the fetch
 * and read when the results are shown, where it picks the message.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users extends AppCompatActivity {

    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    Button closeButton;
    ImageButton clearSearchButton;
    EditText searchText;
    TextView bottomText;
    TextView infoText;

    /**
     * 1 means browse only; any other value turns taps into a pick that returns the user. An intent
     * that has extras but no actiontype key gets 0 from getInt, which counts as a pick.
     */
    int actionType=1;
    /**
     * Sent as pid with every request; it stays "0" unless the caller passes pid.
     */
    String postId="0";
    /**
     * Last query sent to the server, which a swipe refresh reuses. Inputs of one or two characters
     * never reach it.
     */
    String searchQuery="";

    /**
     * loadUsers rebuilds this before each task, and the task reads it on its background thread.
     */
    private String usersUrl = AppConfig.appUsersUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
    JSONArray usersJson = null;
    ArrayList<UserItem> userList = null;

    /**
     * 0 is success, 1 means an exception during the fetch, and 2 means the online fetch returned
     * null and the cache was read instead.
     */
    private int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, on a 1080×1920 screen the window becomes 993×1536 (1080 × 0.92 = 993.6,
            // truncated; 1920 × 0.8 = 1536).
            int width = (int) (dm.widthPixels * 0.92);
            int height = (int) (dm.heightPixels * 0.8);
            getWindow().setLayout(width, height);
        } catch (Exception e) {
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read only when extras exist; otherwise actionType keeps its default of 1.
            actionType=extras.getInt("actiontype");
            if(getIntent().hasExtra("pid")) postId=getIntent().getStringExtra("pid");
        }
        bottomText = findViewById(R.id.bott);
        infoText= findViewById(R.id.infotagattchinfo);
        // The info text shows only for actionType 2, not for other pick modes.
        if(actionType==2) infoText.setVisibility(View.VISIBLE); else infoText.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.mSwipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Repeats the last sent query, so when the box holds one or two characters,
                // refresh reloads the earlier search.
                loadUsers(searchQuery);
            }
        });

        recyclerView = findViewById(R.id.rvbot);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SpacingDecoration(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(this));
        recyclerView.addOnItemTouchListener(new ItemTouchListener(this, recyclerView, new ItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // In browse mode (1) taps do nothing.
                    if (actionType != 1) {
                        UserListAdapter adapter = (UserListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            final UserItem item = adapter.getItem(position);
                            // Rows whose mentionId is "-1" cannot be picked.
                            if (!item.mentionId.equals("-1")) {
                                // The result goes back 220 ms after the tap. atuserdata has the
                                // form mentionId|nickname without any "@"|@userName, for example
                                // "3|Ann|@ann".
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent result = new Intent();
                                        result.putExtra("atuser", "@" + item.userName);
                                        result.putExtra("atuserdata", item.mentionId + "|" + item.nickName.replace("@","") + "|@" + item.userName);
                                        setResult(RESULT_OK, result);
                                        finish();
                                    }
                                }, 220);
                            }
                        }
                    }
                }catch(Exception e){
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }
        ));

        closeButton=findViewById(R.id.btnlistclose);
        // Both labels just finish without calling setResult, so the caller gets RESULT_CANCELED.
        if(actionType==1){
            closeButton.setText("Close");
        }else{
            closeButton.setText("Cancel");
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearSearchButton=findViewById(R.id.botclearsearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the box fires onTextChanged with length 0, which reloads the full list.
                searchText.setText("");
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });
        searchText=findViewById(R.id.botsearchtext);
        searchText.setSingleLine(true);
        searchText.clearFocus();
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0){
                    clearSearchButton.setVisibility(View.VISIBLE);
                }else{
                    clearSearchButton.setVisibility(View.GONE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box reloads the unfiltered list, and one or two characters do nothing:
                // "ab" keeps the earlier list, while "abc" starts a filtered request. Each
                // qualifying keystroke starts its own task.
                if(s.length() == 0) {
                    searchQuery="";
                    loadUsers("");
                }
                if(s.length() > 2) {
                    searchQuery=s.toString();
                    loadUsers(s.toString());
                }
            }
        });
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(),0);
        // Initial load with no filter, before the user types anything.
        loadUsers("");
    }

    public void loadUsers(String query) {
        // pid is sent in both branches. The query is URL-encoded, so "a b" becomes "a+b" and the
        // URL ends "&pid=0&squery=a+b".
        if(query.length()>0) {
            try {
                usersUrl = AppConfig.appUsersUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&pid="+postId+"&squery="+ URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If UTF-8 encoding throws, the query is appended as typed.
                usersUrl = AppConfig.appUsersUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&pid="+postId+"&squery="+query;
            }
        }else{
            usersUrl = AppConfig.appUsersUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&pid="+postId;
        }
        // An AsyncTask can execute only once, so each load creates a new task.
        LoadUsersTask task = new LoadUsersTask(this);
        task.execute();
    }

    private class LoadUsersTask extends
            AsyncTask<Void, Void, UserListAdapter> {

        private Context context;

        public LoadUsersTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Posted to the view's queue so the spinner change runs as a UI message, not inside
            // onPreExecute.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        @Override
        protected UserListAdapter doInBackground(Void... args) {
            return fetchUsers(args);
        }

        @Override
        protected void onPostExecute(UserListAdapter result) {
            showUsers(result);
        }

        protected UserListAdapter fetchUsers(Void... p) {
            // Each fetch replaces the activity's userList with a fresh list.
            userList = new ArrayList<UserItem>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject usersJsonObject = null;
            try {
                errorCode = 0;
                // Online, a successful fetch is written to the cache file; a null fetch reads the
                // cache and sets errorCode 2. Offline, the cache is read without setting an error,
                // so cached users show with no message.
                if (AppUtils.isOnline(this.context)) {
                    usersJsonObject = apiClient.fetchJson(usersUrl,AppConfig.teamCode);
                    if (usersJsonObject != null) {
                        apiClient.writeToFile(usersJsonObject.toString(), this.context, AppConfig.cacheUsersFile);
                    } else {
                        usersJsonObject = apiClient.readFromFile(this.context, AppConfig.cacheUsersFile);
                        errorCode = 2;
                    }
                } else {
                    usersJsonObject = apiClient.readFromFile(this.context, AppConfig.cacheUsersFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // If writeToFile throws after a successful fetch, the fetched object is still
                // parsed and shown while the error message also appears.
                errorCode = 1;
            }
            if (usersJsonObject == null) {
                // A null result leaves the current adapter in place; see showUsers.
                return null;
            }
            try {
                // Each entry needs nname, uname, uid and vtype, and vtype is parsed to an int
                // passed as the first constructor argument. A JSONException stops the loop but
                // keeps the users already added.
                usersJson = usersJsonObject.getJSONArray("users");
                for (int i = 0; i < usersJson.length(); i++) {
                    JSONObject entry = usersJson.getJSONObject(i);
                    String nickName = entry.getString("nname");
                    String userName = entry.getString("uname");
                    String userId = entry.getString("uid");
                    int mentionId=Integer.parseInt(entry.getString("vtype"));
                    UserItem item = new UserItem(mentionId,userId, userName, nickName, "","","");
                    userList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new UserListAdapter(userList);
        }

        protected void showUsers(UserListAdapter adapter) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
            // With a null adapter the previous list stays on screen, though the spinner still
            // stops.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
            // errorCode was set by this task's doInBackground, which finishes before onPostExecute
            // runs.
            if (errorCode == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if (errorCode == 2) {
                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }
        }
    }
}
