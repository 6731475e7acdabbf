/*
 * Shows a user's profile card in a window 84% of the screen wide. onCreate requires the extras
 * nname, uname and uid, shows the two names, builds profileUrl from AppConfig.userInfoUrl with the
 * URL-encoded uname, and starts UserLoadTask. The task fetches JSON off the main thread and copies
 * the fields of the "userinfo" array into its own strings. onPostExecute then runs on the UI
 * thread and turns the reputation and the '|'-separated badges string into colored badge layouts.
 * loadState is written in the background phase and read afterwards to choose which error message,
 * if any, is shown.
 */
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
     * 0 means no error, including the offline case, where nothing is fetched and no message
     * appears; 1 means the fetch threw; 2 means the fetch returned null.
     */
    private int loadState = 0;
    JSONArray userInfoArray = null;
    ArrayList<LineupEntry> userList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user);

        try {
            // Truncates toward zero; for example, 1080 px wide gives 907 px (907.2). If sizing
            // fails, the window keeps the layout's own size.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.84);

            getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }


        memberSince = findViewById(R.id.membersince);
        nickname = findViewById(R.id.thenickname);
        username = findViewById(R.id.theusername);
        totalPosts = findViewById(R.id.tposts);
        totalReplies = findViewById(R.id.treplies);

        reputationLayout = findViewById(R.id.reputationlayout);
        reputation = findViewById(R.id.userreputation);
        postsLayout = findViewById(R.id.userpostslayout);
        likesLayout = findViewById(R.id.userlikeslayout);
        yearsLayout = findViewById(R.id.useryearslayout);
        starsLayout = findViewById(R.id.userstarslayout);

        postsCount = findViewById(R.id.userposts);
        likesCount = findViewById(R.id.userlikes);
        yearsCount = findViewById(R.id.useryears);
        postsDesc = findViewById(R.id.userpostsdesc);
        likesDesc = findViewById(R.id.userlikesdesc);
        yearsDesc = findViewById(R.id.useryearsdesc);
        stars = findViewById(R.id.userstars);
        verifiedIcon = findViewById(R.id.userverified);

        closeButton = findViewById(R.id.btnlistclose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // All three keys must be present, otherwise the activity shows a message and closes.
            // If there are no extras at all, nothing is loaded and the fields stay empty.
            if (extras.containsKey("nname") && extras.containsKey("uname") && extras.containsKey("uid")) {

                nickname.setText(extras.getString("nname"));
                username.setText(extras.getString("uname"));
                try {
                    // Encodes the name for the query string, for example "john doe" becomes
                    // "john+doe". The checked exception forces a fallback, which appends the raw
                    // name.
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
     * Fields hold the values parsed in doInBackground for onPostExecute to display. Their defaults
     * ("0" counts, "0.0" reputation, empty badges) are shown whenever loading fails.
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
            JSONObject userJson = null;

            try {
                // Reset on every run so an error from an earlier run does not carry over.
                loadState = 0;

                if (AppUtils.isOnline(context)) {

                    // The team code is passed to the fetcher along with the profile URL.
                    userJson = jsonFetcher.fetchJson(profileUrl, AppConfig.teamCode);

                    if (userJson == null)
                        loadState = 2;

                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadState = 1;

            }

            // No JSON (offline, exception or null result) ends the work here; onPostExecute still
            // runs and shows the defaults.
            if (userJson == null)
                return null;

            try {

                // Getting JSON Array
                userInfoArray = userJson.getJSONArray("userinfo");
                // Each entry overwrites the same fields, so with several entries the last one's
                // values are shown.
                for (int i = 0; i < userInfoArray.length(); i++) {
                    JSONObject info = userInfoArray.getJSONObject(i);
                    posts = info.getString("tposts");
                    replies = info.getString("treplies");
                    memberSince = info.getString("msince");
                    repScore = info.getString("myrepscore");
                    reputation = info.getString("myrep");
                    // A missing key throws JSONException, which stops the loop; fields already
                    // assigned before that key keep their new values and the rest keep their
                    // earlier values.
                    badges = info.getString("mybadges");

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
            // Qualified because the task's own memberSince string shadows the activity's TextView
            // of the same name; the same applies to reputation below.
            ViewUser.this.memberSince.setText(memberSince);
            float rep = 0.0f;
            // A reputation of "-1" hides the badge entirely. A value that fails to parse leaves
            // rep at 0, which lands in the light-gray tier.
            if (!reputation.equals("-1")) {

                try {
                    rep = Float.parseFloat(reputation);
                } catch (Exception e) {

                }
                // Tiers are: below 3 light gray, 3 up to but not including 4.5 dark gray, 4.5 and
                // above top style. For example, "4.2" gets dark gray. The raw string, not the
                // parsed float, is displayed.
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

            if (badges.length() > 0) {

                // badge values are separated by '|'
                String[] mybadges = badges.split("[|]");

                // Only the exact string "1" shows the verified icon, tinted with the primary
                // color.
                if (mybadges[7].equals("1")) {
                    ViewUser.this.verifiedIcon.setVisibility(View.VISIBLE);
                    ViewUser.this.verifiedIcon.setColorFilter(AppConfig.colorPrimary);
                } else {
                    ViewUser.this.verifiedIcon.setVisibility(View.GONE);

                }

                int starCount = 0;
                try {
                    starCount = Integer.parseInt(mybadges[1]);
                } catch (Exception e) {

                }
                // 0 hides the star badge, 1 uses the dark-gray style with the secondary color, and
                // 2 or more uses the top style with the primary color. Negative values match no
                // branch, so the layout keeps its current visibility.
                if (starCount == 0) {
                    starsLayout.setVisibility(View.GONE);
                }
                if (starCount == 1) {
                    starsLayout.setVisibility(View.VISIBLE);
                    starsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    stars.setStar(starCount, AppConfig.colorSecondary, false);
                }
                if (starCount >= 2) {
                    starsLayout.setVisibility(View.VISIBLE);
                    starsLayout.setBackgroundResource(R.drawable.badge_top);
                    stars.setStar(starCount, AppConfig.colorPrimary, true);
                }

                float memberYears = 0;
                try {
                    memberYears = Float.parseFloat(mybadges[2]);
                } catch (Exception e) {

                }
                // Below 1 year the badge is hidden, 1 up to but not including 2 is singular
                // "year", then a dark-gray tier below 3 and a top tier from 3 on. A value that
                // fails to parse counts as 0.
                if (memberYears < 1) {
                    yearsLayout.setVisibility(View.GONE);
                }
                if (memberYears >= 1 && memberYears < 2) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_ltgray);
                    yearsCount.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    yearsDesc.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    // Float-to-string gives "2.0" for 2, and the replace trims it to "2"; "1.5"
                    // stays "1.5".
                    String year = "" + memberYears;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("year");
                }
                if (memberYears >= 2 && memberYears < 3) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                    yearsCount.setTextColor(AppConfig.colorSecondary);
                    yearsDesc.setTextColor(AppConfig.colorSecondary);
                    String year = "" + memberYears;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("years");
                }
                if (memberYears >= 3) {
                    yearsLayout.setVisibility(View.VISIBLE);
                    yearsLayout.setBackgroundResource(R.drawable.badge_top);
                    yearsCount.setTextColor(AppConfig.colorPrimary);
                    yearsDesc.setTextColor(AppConfig.colorPrimary);
                    String year = "" + memberYears;
                    yearsCount.setText(year.replace(".0", ""));
                    yearsDesc.setText("years");
                }

                int postsCnt = 0;
                try {
                    postsCnt = Integer.parseInt(mybadges[3]);
                } catch (Exception e) {

                }
                // The count is shown in thousands, so 2 displays as "2k". 0 hides the badge, 1 is
                // light gray, 2 is dark gray and 3 or more is the top style; negatives leave the
                // layout as it was.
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

                int likeCnt = 0;
                try {
                    likeCnt = Integer.parseInt(mybadges[4]);
                } catch (Exception e) {

                }
                // Same tiers and "k" suffix as the posts badge, applied to the likes field at
                // index 4.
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


            // The reputation row is shown even when loading failed. The error messages below then
            // depend only on loadState.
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
