/*
 * Shows a post's details with two lists of the users who liked and disliked it, in a window
 * smaller than the screen. The caller's extras supply the post fields, its id and the like type.
 * loadLikes builds likesUrl from them and starts a LoadLikesTask, which fetches JSON in the
 * background and turns each entry into a UserItem. On the main thread, the results are split by
 * like type into the two lists, each with a count label. errorCode is written during the fetch and
 * read afterwards to pick a message.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewLikesNoLikes extends AppCompatActivity {

    TextView postUser;
    TextView postUserName;
    TextView postText;
    TextView postDate;
    TextView likesInfo;
    TextView noLikesInfo;
    ImageView image;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView likesList;
    private RecyclerView noLikesList;
    Button closeButton;

    String postId="";
    /**
     * Sent as ltype, together with postId as pid, in every request.
     */
    int likeType=0;

    private String likesUrl = AppConfig.wallViewLikesUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode;
    JSONArray likesJson = null;
    private int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_likes_no_likes);
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, 1080×1920 gives a 907×1344 window (1080 × 0.84 = 907.2, truncated; 1920
            // × 0.7 = 1344).
            int width = (int) (dm.widthPixels * 0.84);
            int height = (int) (dm.heightPixels * 0.7);
            getWindow().setLayout(width, height);
        } catch (Exception e) {
        }
        postText = findViewById(R.id.posttext);
        postUser = findViewById(R.id.postuser);
        postUserName = findViewById(R.id.wuser);
        postDate = findViewById(R.id.postdate);
        likesInfo = findViewById(R.id.likesinfotext);
        noLikesInfo = findViewById(R.id.nolikesinfotext);
        image = findViewById(R.id.imgtobeseen);

        Bundle extras = getIntent().getExtras();
        // Without extras, the lists, swipe refresh and loading are never set up; only the close
        // button works.
        if (extras != null) {
            postId = extras.getString("postid");
            likeType = extras.getInt("ltype");
            postUser.setText(extras.getString("puser"));
            // The poster's user name is shown only when showUserNames is "1" and puname is
            // non-empty.
            if(AppConfig.showUserNames.equals("1"))
                if(extras.containsKey("puname")) if(extras.getString("puname").length()>0) postUserName.setText(extras.getString("puname"));
            postDate.setText(extras.getString("pdate"));
            postText.setText(extras.getString("ptext"));
            postText.setTextColor(Color.DKGRAY);
            // Lets long post text scroll inside its own TextView.
            postText.setMovementMethod(new ScrollingMovementMethod());
            likesList = findViewById(R.id.rvlikes);

            LinearLayoutManager likesLayoutManager = new LinearLayoutManager(this);
            likesList.setLayoutManager(likesLayoutManager);
            likesList.setHasFixedSize(true);

            noLikesList = findViewById(R.id.rvnolikes);
            LinearLayoutManager noLikesLayoutManager = new LinearLayoutManager(this);
            noLikesList.setLayoutManager(noLikesLayoutManager);
            noLikesList.setHasFixedSize(true);

            String imageUrl="";
            if(getIntent().hasExtra("imgurl")) imageUrl=getIntent().getStringExtra("imgurl");
            // The image shows only for a non-empty imgurl. Glide loads it asynchronously, crops it
            // to fill the view and shows nophoto meanwhile; otherwise the view keeps the
            // visibility set in its layout.
            if(imageUrl.length()>0){
                Glide.with(this)
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.nophoto)
                        .into(image);
                image.setVisibility(View.VISIBLE);
            }

            swipeRefresh = findViewById(R.id.mSwipeRefreshLayout);
            swipeRefresh.setColorSchemeColors(AppConfig.colorPrimary);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadLikes();
                }
            });

            loadLikes();
        }
        closeButton=findViewById(R.id.btnlistclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void loadLikes() {
        // For example, postId "15" and likeType 1 give a URL ending "&pid=15&ltype=1".
        likesUrl = AppConfig.wallViewLikesUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&pid="+postId+"&ltype="+likeType;
        LoadLikesTask task = new LoadLikesTask(this);
        task.execute();
    }

    private class LoadLikesTask extends
            AsyncTask<Void, Void, ArrayList<UserItem>> {

        private Context context;

        public LoadLikesTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Clears both counts so old numbers are not shown while the reload runs.
            likesInfo.setText("");
            noLikesInfo.setText("");
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        @Override
        protected ArrayList<UserItem> doInBackground(Void... args) {
            return fetchLikes(args);
        }

        @Override
        protected void onPostExecute(ArrayList<UserItem> results) {
            showLikes(results);
        }

        protected ArrayList<UserItem> fetchLikes(Void... p) {
            ArrayList<UserItem> likeList = new ArrayList<UserItem>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject likesJsonObject = null;
            try {
                // Reset on each fetch so an earlier failure does not carry over.
                errorCode = 0;
                // There is no cache fallback here. Offline, the method returns null with errorCode
                // 2, so the lists show "0 Likes" and "0 Dislikes" with the connection message.
                if (AppUtils.isOnline(this.context)) {
                    likesJsonObject = apiClient.fetchJson(likesUrl,AppConfig.teamCode);
                    if (likesJsonObject == null) {
                        errorCode = 2;
                    }
                } else {
                    likesJsonObject =null;
                    errorCode = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                errorCode = 1;
            }
            if (likesJsonObject == null) {
                return null;
            }
            try {
                // Each entry needs ltype, id, nname, uname and uid, and 0 is passed as the first
                // constructor argument. A JSONException stops the loop but keeps the entries
                // already added.
                likesJson = likesJsonObject.getJSONArray("likesnolikes");
                for (int i = 0; i < likesJson.length(); i++) {
                    JSONObject entry = likesJson.getJSONObject(i);
                    String ltype = entry.getString("ltype");
                    String pid = entry.getString("id");
                    String nickName = entry.getString("nname");
                    String userName = entry.getString("uname");
                    String userId = entry.getString("uid");
                    UserItem item = new UserItem(0,userId, userName, nickName, pid,"",ltype);
                    likeList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return likeList;
        }

        protected void showLikes(ArrayList<UserItem> votes) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

            ArrayList<UserItem> likeListItems=new ArrayList<UserItem>();
            ArrayList<UserItem> noLikeListItems=new ArrayList<UserItem>();
            LikeListAdapter adapter=null;
            if (votes != null) {
                // Only likeType "1" and "2" are kept; an entry with any other value appears in
                // neither list.
                for(int i=0;i<votes.size();i++) {
                    UserItem item = votes.get(i);
                    if(item.likeType.equals("1")) likeListItems.add(item);
                    if(item.likeType.equals("2")) noLikeListItems.add(item);
                }
            }

            adapter = new LikeListAdapter(likeListItems);
            if (adapter!=null) {
                likesList.setAdapter(adapter);
                // Singular only for exactly one: 0 gives "0 Likes", 1 gives "1 Like", 3 gives "3
                // Likes".
                if(adapter.getItemCount()==1){
                    likesInfo.setText(adapter.getItemCount() + " Like");
                }else {
                    likesInfo.setText(adapter.getItemCount() + " Likes");
                }
            }
            // The same variable now holds a second adapter, built for the dislikes list.
            adapter = new LikeListAdapter(noLikeListItems);
            if (adapter!=null) {
                noLikesList.setAdapter(adapter);
                if(adapter.getItemCount()==1){
                    noLikesInfo.setText(adapter.getItemCount() + " Dislike");
                }else{
                    noLikesInfo.setText(adapter.getItemCount() + " Dislikes");
                }
            }
            // Messages come after both lists are set, so a failed load shows zero counts together
            // with the message.
            if (errorCode == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if (errorCode == 2) {
                AppUtils.showMessage("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }
        }
    }

}
