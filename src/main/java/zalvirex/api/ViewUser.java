package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog-style profile view for the user named by the "nname", "uname" and "uid" extras. Stats
 * load in the background.
 */
public class ViewUser extends AppCompatActivity {

    LinearLayout reputationLayout;

    TextView reputation;
    LinearLayout postsLayout;

    LinearLayout likesLayout;

    LinearLayout yearsLayout;

    LinearLayout starsLayout;
    Button closeButton;

    TextView postsCount;
    TextView likesCount;
    TextView yearsCount;
    TextView postsDesc;
    TextView likesDesc;
    TextView yearsDesc;
    WallStars stars;
    ImageView verifiedIcon;

    private TextView nickname, username, memberSince, totalPosts, totalReplies;
    String profileUrl = "";
    /**
     * 0 means loaded or offline, 1 means an exception while fetching, 2 means the fetcher returned
     * null. When offline it stays 0, so no message is shown and the defaults display.
     */
    private int loadState = 0;
    JSONArray userInfoArray = null;
    ArrayList<LineupEntry> userList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user);

        try {
            // The window takes 84% of the screen width, truncated: 1080 px gives 907.
            int percentage = (int) (getResources().getDisplayMetrics().widthPixels * 0.84);

            getWindow().setLayout(percentage, LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }


        memberSince = (TextView) findViewById(R.id.membersince);
        nickname = (TextView) findViewById(R.id.thenickname);
        username = (TextView) findViewById(R.id.theusername);
        totalPosts = (TextView) findViewById(R.id.tposts);
        totalReplies = (TextView) findViewById(R.id.treplies);

        reputationLayout = (LinearLayout) findViewById(R.id.reputationlayout);
        reputation = (TextView) findViewById(R.id.userreputation);
        postsLayout = (LinearLayout) findViewById(R.id.userpostslayout);
        likesLayout = (LinearLayout) findViewById(R.id.userlikeslayout);
        yearsLayout = (LinearLayout) findViewById(R.id.useryearslayout);
        starsLayout = (LinearLayout) findViewById(R.id.userstarslayout);

        postsCount = (TextView) findViewById(R.id.userposts);
        likesCount = (TextView) findViewById(R.id.userlikes);
        yearsCount = (TextView) findViewById(R.id.useryears);
        postsDesc = (TextView) findViewById(R.id.userpostsdesc);
        likesDesc = (TextView) findViewById(R.id.userlikesdesc);
        yearsDesc = (TextView) findViewById(R.id.useryearsdesc);
        stars = (WallStars) findViewById(R.id.userstars);
        verifiedIcon = (ImageView) findViewById(R.id.userverified);

        closeButton = (Button) findViewById(R.id.btnlistclose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Bundle extras = getIntent().getExtras();
        // Without extras no fetch starts and the layout keeps its initial values.
        if (extras != null) {

            // All three keys are required even though only the names are read here.
            if (extras.containsKey("nname") && extras.containsKey("uname") && extras.containsKey("uid")) {

                nickname.setText(extras.getString("nname"));
                username.setText(extras.getString("uname"));
                try {
                    // UTF-8 is a charset every JVM must support, so the unencoded fallback is not
                    // reached in practice.
                    profileUrl = AppConfig.userInfoUrl + "&uname=" + URLEncoder.encode(extras.getString("uname"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    profileUrl = AppConfig.userInfoUrl + "&uname=" + extras.getString("uname");
                }

                new UserLoadTask(ViewUser.this).execute();

            } else {
                AppUtils.showMessage("Invalid User", ViewUser.this);
                finish();
            }


        }


    }


    /**
     * The string fields hold the values shown when the fetch or parsing fails.
     */
    private class UserLoadTask extends AsyncTask<Void, Void, Void> {

        String name = "";
        String memberSince = "";
        String posts = "0";
        String replies = "0";
        String repScore = "0";
        String reputation = "0.0";
        String badges = "";

        private Context context;

        public UserLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            userList = new ArrayList<LineupEntry>();


            JsonFetcher jsonFetcher = new JsonFetcher();
            JSONObject mJSONObject = null;

            try {
                // Reset so an earlier run's state does not carry over.
                loadState = 0;

                if (AppUtils.isOnline(context)) {

                    mJSONObject = jsonFetcher.fetchJson(profileUrl, AppConfig.teamCode);

                    if (mJSONObject == null)
                        loadState = 2;

                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadState = 1;

            }

            // With no JSON, onPostExecute shows the defaults: zero counts and reputation "0.0".
            if (mJSONObject == null)
                return null;

            try {

                // Getting JSON Array
                userInfoArray = mJSONObject.getJSONArray("userinfo");
                // With several entries the last one wins, and an empty array keeps the defaults. A
                // missing key stops parsing, keeping only the fields read before it.
                for (int i = 0; i < userInfoArray.length(); i++) {
                    JSONObject post = userInfoArray.getJSONObject(i);
                    posts = post.getString("tposts");
                    replies = post.getString("treplies");
                    memberSince = post.getString("msince");
                    repScore = post.getString("myrepscore");
                    reputation = post.getString("myrep");
                    badges = post.getString("mybadges");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            totalPosts.setText("Total posts: " + posts);
            totalReplies.setText("Total replies: " + replies);
            ViewUser.this.memberSince.setText(memberSince);
            // "-1" hides the reputation badge. An unparsable value counts as 0.
            float rep = 0.0f;
            if (!reputation.equals("-1")) {

                try {
                    rep = Float.parseFloat(reputation);
                } catch (Exception e) {

                }
                // Tiers: below 3 is light gray, 3 up to 4.5 is dark gray, 4.5 and up is top.
                // "4.49" is dark gray and "4.5" is top.
                if (rep < 3) {
                    ViewUser.this.reputation.setBackgroundResource(R.drawable.badge_ltgray);
                    ViewUser.this.reputation.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                }
                if (rep >= 3 && rep < 4.5) {
                    ViewUser.this.reputation.setBackgroundResource(R.drawable.badge_dkgray);
                    ViewUser.this.reputation.setTextColor(ContextCompat.getColor(context, R.color.bar50));
                }
                if (rep >= 4.5) {
                    ViewUser.this.reputation.setBackgroundResource(R.drawable.badge_top);
                    ViewUser.this.reputation.setTextColor(ContextCompat.getColor(context, R.color.bar));
                }
                ViewUser.this.reputation.setText(reputation);
                ViewUser.this.reputation.setVisibility(View.VISIBLE);

            } else {

                ViewUser.this.reputation.setVisibility(View.GONE);
            }

            // An empty badges string leaves every badge view as the layout defines it.
            if (badges.length() > 0) {

                // badge values are separated by '|'
                String[] mybadges = badges.split("[|]");

                if (mybadges[7].equals("1")) {
                    ViewUser.this.verifiedIcon.setVisibility(View.VISIBLE);
                    ViewUser.this.verifiedIcon.setColorFilter(AppConfig.colorPrimary);
                } else {
                    ViewUser.this.verifiedIcon.setVisibility(View.GONE);

                }

                int stats = 0;
                try {
                    // Unparsable counts as 0 and hides the stars.
                    stats = Integer.parseInt(mybadges[1]);
                } catch (Exception e) {

                }
                // A negative value matches no branch, so the stars layout keeps its previous
                // state.
                if (stats == 0) {
                    starsLayout.setVisibility(View.GONE);
                }
                if (stats == 1) {
                    starsLayout.setVisibility(View.VISIBLE);
                    starsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    stars.setstar(stats, AppConfig.colorSecondary, false);
                }
                if (stats >= 2) {
                    starsLayout.setVisibility(View.VISIBLE);
                    starsLayout.setBackgroundResource(R.drawable.badge_top);
                    stars.setstar(stats, AppConfig.colorPrimary, true);
                }

                // Below 1, including unparsable or negative values, the years badge is hidden.
                float member = 0;
                try {
                    member = Float.parseFloat(mybadges[2]);
                } catch (Exception e) {

                }
                if (member < 1) {
                    yearsLayout.setVisibility(View.GONE);
                }
                if (member >= 1 && member < 2) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_ltgray);
                    yearsCount.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    yearsDesc.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    // Float text drops a trailing ".0": 2.0 shows "2" and 1.5 stays "1.5".
                    String year = "" + member;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("year");
                }
                if (member >= 2 && member < 3) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    yearsCount.setTextColor(AppConfig.colorSecondary);
                    yearsDesc.setTextColor(AppConfig.colorSecondary);
                    String year = "" + member;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("years");
                }
                if (member >= 3) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_top);
                    yearsCount.setTextColor(AppConfig.colorPrimary);
                    yearsDesc.setTextColor(AppConfig.colorPrimary);
                    String year = "" + member;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("years");
                }

                // 1 is light gray, 2 dark gray, 3 or more top, shown as e.g. "3k". A negative
                // value changes nothing.
                int postsCnt = 0;
                try {
                    postsCnt = Integer.parseInt(mybadges[3]);
                } catch (Exception e) {

                }
                if (postsCnt == 0) {
                    postsLayout.setVisibility(View.GONE);
                }
                if (postsCnt == 1) {
                    postsLayout.setVisibility(View.VISIBLE);
                    postsLayout.setBackgroundResource(R.drawable.badge_ltgray);
                    postsCount.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    postsDesc.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    postsCount.setText(postsCnt + "k");
                }
                if (postsCnt == 2) {
                    postsLayout.setVisibility(View.VISIBLE);
                    postsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    postsCount.setTextColor(AppConfig.colorSecondary);
                    postsDesc.setTextColor(AppConfig.colorSecondary);
                    postsCount.setText(postsCnt + "k");
                }
                if (postsCnt >= 3) {
                    postsLayout.setVisibility(View.VISIBLE);
                    postsLayout.setBackgroundResource(R.drawable.badge_top);
                    postsCount.setTextColor(AppConfig.colorPrimary);
                    postsDesc.setTextColor(AppConfig.colorPrimary);
                    postsCount.setText(postsCnt + "k");
                }

                // Same tiers as posts: 1 light gray, 2 dark gray, 3 or more top, e.g. "2k".
                int likeCnt = 0;
                try {
                    likeCnt = Integer.parseInt(mybadges[4]);
                } catch (Exception e) {

                }
                if (likeCnt == 0) {
                    likesLayout.setVisibility(View.GONE);
                }
                if (likeCnt == 1) {
                    likesLayout.setVisibility(View.VISIBLE);
                    likesLayout.setBackgroundResource(R.drawable.badge_ltgray);
                    likesCount.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    likesDesc.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    likesCount.setText(likeCnt + "k");
                }
                if (likeCnt == 2) {
                    likesLayout.setVisibility(View.VISIBLE);
                    likesLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    likesCount.setTextColor(AppConfig.colorSecondary);
                    likesDesc.setTextColor(AppConfig.colorSecondary);
                    likesCount.setText(likeCnt + "k");
                }
                if (likeCnt >= 3) {
                    likesLayout.setVisibility(View.VISIBLE);
                    likesLayout.setBackgroundResource(R.drawable.badge_top);
                    likesCount.setTextColor(AppConfig.colorPrimary);
                    likesDesc.setTextColor(AppConfig.colorPrimary);
                    likesCount.setText(likeCnt + "k");
                }

            }


            // Shown even after a failed load, with whatever values were set.
            reputationLayout.setVisibility(View.VISIBLE);
            if (loadState == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if (loadState == 2) {
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again", context);
            }

        }

    }

}
