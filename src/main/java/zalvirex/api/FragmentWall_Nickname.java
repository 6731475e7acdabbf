/*
 * Runs a dialog-sized screen where the user sets a Wall nickname, views their Wall stats and
 * badges, and switches between guest and verified accounts. onCreate binds the views and fills the
 * account section from the "app_members" preferences, then calls loadWallStats. loadWallStats
 * starts WallStatsLoader, which fetches JSON from the server or the local cache on a background
 * thread, stores it in the activity's string fields, and draws it in applyWallStats on the UI
 * thread. submitNickname checks the input and starts NicknameSaveTask, which posts a form and
 * reads a pipe-delimited reply; on "nickname_ok" the prefs and AppConfig are updated and the
 * screen finishes with RESULT_OK. The saveTask field lets only one save run at a time, and results
 * reach the caller through setResult, sometimes with an "action" extra.
 */
package zalvirex.api;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWall_Nickname extends AppCompatActivity {
    private EditText nicknameInput;
    /**
     * Null means no save is in flight. submitNickname returns early while it is set, and
     * onPostExecute, onCancelled and onDestroy set it back to null so a new save can start.
     */
    private NicknameSaveTask saveTask = null;
    private View nicknameForm;
    private View nicknameStatus;
    private TextView nicknameStatusMessage;
    private Context appContext;
    /**
     * Rebuilt by loadWallStats before each load and read on the loader's background thread, so it
     * must be assigned before execute() is called.
     */
    String wallUrl = "";
    /**
     * Filled with the reply body by NicknameSaveTask. While it is empty, onPostExecute parses
     * nothing and leaves the form open.
     */
    String serverResponse = "";
    boolean nicknameChanged = false;

    private TextView memberSince,previewPosts,previewReplies,previewNickname;
    /**
     * These fields hold the values shown in applyWallStats. They start at these defaults and are
     * overwritten on the loader's background thread. AsyncTask runs onPostExecute only after
     * doInBackground returns, so the UI reads the finished values.
     */
    String nicknameValue = "";
    String postsValue = "0";
    String repliesValue = "0";
    String likesInValue = "0";
    String likesOutValue = "0";
    String dislikesInValue = "0";
    String dislikesOutValue = "0";
    String repScoreValue = "0";
    String reputationValue = "0.0";
    String memberSinceValue = "";
    String badgesValue = "";
    String verifiedValue = "0";
    JSONArray wallNicknameArray = null;
    private LinearLayout previewLayout,userInfoLayout;
    LinearLayout statsLayout;
    LinearLayout reputationLayout;
    ArrayList<LineupEntry> wallEntries = null;
    TextView repScore;
    TextView likesInText;
    TextView likesOutText;
    TextView usernameText;
    TextView verifiedText;
    TextView reputationText;

    LinearLayout badgesLayout,starsLayout,yearsLayout,postsLayout,likesLayout,canEditLayout,canSeeBwordsLayout;
    TextView postsCount,likesCount,yearsCount,postsDesc,likesDesc,yearsDesc;
    WallStars wallStars;
    LinearLayout guestLayout;
    Button cancelButton;
    Button becomeVerifiedButton,userLoginButton,loginLogoutButton;
    TextView passkeyText;
    ImageButton showPassButton,verifiedIcon;
    private TextView profileTitle;

    private String newNickname;

    /**
     * Set back to 0 at the start of each background load. The offline branch that reads the cache
     * leaves it at 0, so cached data is then shown without an error message.
     */
    private int loadStatus = 0; // 1 = data retrieval error | 2 = couldn't load file from server and read from local cache |

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_wall_nickname);

        appContext = this;

        // Makes the dialog 90% of the screen width, for example 1080 px wide gives 972, with
        // height wrapping the content. A failure is ignored and the window keeps its default
        // layout.
        try {
            // Get display width to set dialog width
            int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
            // Change the width
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch(Exception e){

        }

        reputationLayout = findViewById(R.id.reputationlayout);

        badgesLayout = findViewById(R.id.layoutmybadgesline);
        statsLayout = findViewById(R.id.layoutuserstatsline);
        usernameText = findViewById(R.id.theusername);
        verifiedText = findViewById(R.id.theusernameverified);
        passkeyText = findViewById(R.id.thepasskey);
        repScore = findViewById(R.id.repscore);
        likesInText = findViewById(R.id.likesin);
        likesOutText = findViewById(R.id.likesout);
        becomeVerifiedButton = findViewById(R.id.becomeverified);
        loginLogoutButton = findViewById(R.id.loginlogout);
        userLoginButton = findViewById(R.id.userlogin);
        reputationText = findViewById(R.id.userreputation);
        guestLayout = findViewById(R.id.guestlayout);
        postsLayout = findViewById(R.id.userpostslayout);
        likesLayout = findViewById(R.id.userlikeslayout);
        yearsLayout = findViewById(R.id.useryearslayout);
        canEditLayout = findViewById(R.id.usercanedit);
        starsLayout = findViewById(R.id.userstarslayout);
        canSeeBwordsLayout = findViewById(R.id.usercanseebwords);
        postsCount = findViewById(R.id.userposts);
        likesCount = findViewById(R.id.userlikes);
        yearsCount = findViewById(R.id.useryears);
        postsDesc = findViewById(R.id.userpostsdesc);
        likesDesc = findViewById(R.id.userlikesdesc);
        yearsDesc = findViewById(R.id.useryearsdesc);
        wallStars = findViewById(R.id.userstars);
        verifiedIcon = findViewById(R.id.userverified);
        profileTitle = findViewById(R.id.titleprofile);

        Drawable titleIcon = ContextCompat.getDrawable(this, R.drawable.baseline_account_circle_white_24);
        // mutate() gives this icon its own state, so the color filter does not tint other users of
        // the same drawable resource. The same applies to the verify button icon below.
        titleIcon.mutate();
        titleIcon.setColorFilter(AppConfig.colorPrimary, PorterDuff.Mode.SRC_ATOP);
        profileTitle.setCompoundDrawablesWithIntrinsicBounds( titleIcon, null, null, null);

        Drawable verifyButtonIcon = ContextCompat.getDrawable(this, R.drawable.baseline_verified_user_black_24);
        verifyButtonIcon.mutate();
        verifyButtonIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        becomeVerifiedButton.setCompoundDrawablesWithIntrinsicBounds( verifyButtonIcon, null, null, null);

        // Set up the nickname form.
        nicknameInput = findViewById(R.id.nicknametext);
        nicknameInput.setSingleLine(true);
        // Every character typed passes through the shared filter in AppUtils before it reaches the
        // field.
        nicknameInput.setFilters(new InputFilter[] { AppUtils.inputFilter });

        // Pre-fills the field only when a nickname is already known. Otherwise the hint stays
        // visible.
        if(!AppConfig.nickname.equals(""))
            nicknameInput.setText(AppConfig.nickname);

        nicknameForm = findViewById(R.id.nickname_form);
        nicknameStatus = findViewById(R.id.nickname_status);
        nicknameStatusMessage = findViewById(R.id.nickname_status_message);
        nicknameInput.setTextColor(Color.BLACK);
        nicknameInput.setHintTextColor(Color.LTGRAY);

        // The save button only calls submitNickname. Validation and the busy guard live there.
        findViewById(R.id.nicknamedo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("setok")){
                String setok = extras.getString("setok");
            }
        }

        cancelButton = findViewById(R.id.nicknamecancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports RESULT_CANCELED with no extras, so the caller can tell it apart
                // from the RESULT_OK results sent by logout, login and a successful save.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        previewNickname = findViewById(R.id.tnickname);
        previewPosts = findViewById(R.id.tposts);
        previewReplies = findViewById(R.id.treplies);
        memberSince = findViewById(R.id.membersince2);
        previewLayout = findViewById(R.id.tprlayout);
        userInfoLayout = findViewById(R.id.userinfolayout);
        // Both stats panels stay hidden until the loader has drawn data into them.
        previewLayout.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);

        showPassButton = findViewById(R.id.showpass);
        // These views are null-checked because they may be absent from the layout.
        if(showPassButton != null) {
            showPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is the exact value set in the
                    // else branch, so this test flips between masked and visible on each tap.
                    if(passkeyText.getInputType()==(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        passkeyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    }
                    else {
                        passkeyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        showPassButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                    }
                }
            });
        }

        if(becomeVerifiedButton != null) {
            becomeVerifiedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to
                    // BecomeVerified, so the caller gets its result after finish() closes this
                    // dialog. REORDER_TO_FRONT brings an existing instance forward instead of
                    // stacking a new one.
                    Intent intent = new Intent(v.getContext(), BecomeVerified.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
            });
        }

        final SharedPreferences prefs = getSharedPreferences("app_members", Context.MODE_PRIVATE);
        // A missing key counts as not logged in, so a first run shows the guest layout.
        boolean userLoggedIn = prefs.getBoolean("app_uloggedin",false);
        if(!userLoggedIn){
            usernameText.setText(AppConfig.userName);
            String ustatus = prefs.getString("app_ustatus","guest");
            // A "pending_linked" status relabels the button so the user resumes the verification
            // flow.
            if(ustatus.equals("pending_linked")) becomeVerifiedButton.setText("Complete Verification process");
            userLoginButton.setVisibility(View.VISIBLE);
            loginLogoutButton.setVisibility(View.GONE);
            verifiedText.setVisibility(View.GONE);
        }
        else{
            // A verified account hides the guest panel and shows the tinted verified icon and
            // label in its place.
            guestLayout.setVisibility(View.GONE);
            verifiedIcon.setVisibility(View.VISIBLE);
            verifiedIcon.setColorFilter(AppConfig.colorPrimary);
            usernameText.setText(AppConfig.userName);
            verifiedText.setText("Verified");
            verifiedText.setVisibility(View.VISIBLE);
            userLoginButton.setVisibility(View.GONE);
            loginLogoutButton.setVisibility(View.VISIBLE);
        }
        verifiedIcon.setOnClickListener(new View.OnClickListener() { // Verified Badge
            @Override
            public void onClick(View v) {
                AppUtils.showMessage("Verified User",v.getContext());
            }
        });
        loginLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout moves the saved temp_ account back into the main keys, then blanks every
                // temp_ key. For example temp_app_uid "abc" becomes app_uid "abc", and
                // temp_app_uid becomes "". A missing temp_app_ustatus restores "guest".
                SharedPreferences prefs = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                // Restore the account saved in the temp_ keys
                String restoredUid = prefs.getString("temp_app_uid","");
                String restoredUname = prefs.getString("temp_app_uname", "");
                String restoredNickname = prefs.getString("temp_app_nickname","");
                String restoredStatus = prefs.getString("temp_app_ustatus","guest");
                String restoredToken = prefs.getString("temp_app_utoken","");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("app_uloggedin",false);
                editor.putString("app_uid", restoredUid);
                editor.putString("app_uname",restoredUname);
                editor.putString("app_nickname",restoredNickname);
                editor.putString("app_ustatus",restoredStatus);
                editor.putString("app_utoken",restoredToken);
                editor.putString("temp_app_uid","");
                editor.putString("temp_app_uname","");
                editor.putString("temp_app_nickname","");
                editor.putString("temp_app_ustatus","");
                editor.putString("temp_app_utoken","");
                // apply() writes in the background, so AppConfig is updated directly below and
                // does not depend on the write having finished.
                editor.apply();

                // In-memory mirror of the restored prefs: app_uid to userId, app_uname to
                // userName, app_nickname to nickname, app_ustatus to userStatus, app_utoken to
                // userToken.
                AppConfig.userId = restoredUid;
                AppConfig.userName = restoredUname;
                AppConfig.nickname = restoredNickname;
                AppConfig.loggedIn = false;
                AppConfig.userStatus = restoredStatus;
                AppConfig.userToken = restoredToken;

                Intent returnIntent = new Intent();
                returnIntent.putExtra("action","logout");
                // The caller tells logout from login by the "action" extra.
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });
        userLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // "gotologin" asks the caller to open the login flow, since this dialog only
                // closes itself.
                returnIntent.putExtra("action","gotologin");
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });

        // Called last because the loader's callbacks touch views that are bound above.
        loadWallStats();
    }

    /**
     * Hides both panels, builds the request URL and starts a new loader each time it is called.
     */
    public void loadWallStats(){
        previewLayout.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);
        try {
            // AppConfig.nickname holds the current nickname here. UTF-8 is a charset every Java
            // platform must support, so the unencoded fallback is not reached in practice.
            wallUrl = AppConfig.wallNicknameUrl + "&nickname=" + URLEncoder.encode(AppConfig.nickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            wallUrl = AppConfig.wallNicknameUrl + "&nickname=" + AppConfig.nickname;
        }
        // The activity is passed as the context the loader uses for network checks, cache files
        // and colors.
        new WallStatsLoader(this).execute();
    }

    /**
     * Background loader for the Wall stats. Results pass through the activity's fields, not
     * through the AsyncTask result, which is always null.
     */
    private class WallStatsLoader extends AsyncTask<Void, Void, Void> {
        /**
         * This field shadows the activity's appContext.
         */
        private Context appContext;

        // Constructor
        public WallStatsLoader(Context context) {
            appContext = context;
        }

        // Executes in UI thread, at the start of the task.
        @Override
        protected void onPreExecute() {
            // Clears the old member-since text so stale data is not shown while loading.
            memberSince.setText("");
            previewLayout.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Fetch the user's wall stats from server or local cache
            wallEntries = new ArrayList<LineupEntry>();

            // HTTP Request
            JsonFetcher jsonFetcher = new JsonFetcher();

            JSONObject json = null;
            try {
                loadStatus = 0; // no error
                // Online, a successful fetch is written to the cache file, and a null fetch falls
                // back to that cache and sets status 2. Offline, the cache is read directly.
                if(AppUtils.isOnline(appContext)) { // user connected to Internet, check server
                    json = jsonFetcher.fetchJson(wallUrl, AppConfig.teamCode);
                    if (json != null) {
                        jsonFetcher.writeToFile(json.toString(), appContext, AppConfig.cacheUserInfoFile);
                    } else {
                        json = jsonFetcher.readFromFile(appContext, AppConfig.cacheUserInfoFile);
                        loadStatus = 2; // couldn't load file from server, working on cached
                    }
                }
                else{ // load local cache
                    json = jsonFetcher.readFromFile(appContext, AppConfig.cacheUserInfoFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // If the fetch threw, json stays null and the method returns at the next check. If
                // only the cache write threw, json keeps the fetched object and is still parsed.
                loadStatus = 1; // data retrieval error
            }

            // The fields keep their previous or default values, and applyWallStats still runs on
            // them.
            if(json==null){ // couldn't reach server or no cache available
                return null;
            }
            else { // JSON object created
                try{
                    wallNicknameArray = json.getJSONArray("wallnickname");

                    // Each entry overwrites the same fields, so with several entries the last
                    // one's values remain. An empty array leaves every field unchanged.
                    for (int i = 0; i < wallNicknameArray.length(); i++) {
                        JSONObject entry = wallNicknameArray.getJSONObject(i);
                        // getString throws on a missing key, which ends the loop. Fields already
                        // assigned for that entry keep their new values.
                        nicknameValue = entry.getString("tnickname");
                        postsValue = entry.getString("tposts");
                        repliesValue = entry.getString("treplies");
                        memberSinceValue = entry.getString("msince");
                        likesInValue = entry.getString("tlikesin");
                        dislikesInValue = entry.getString("tdislikesin");
                        likesOutValue = entry.getString("tlikesout");
                        dislikesOutValue = entry.getString("tdislikesout");
                        repScoreValue = entry.getString("myrepscore");
                        reputationValue = entry.getString("myrep");
                        badgesValue = entry.getString("mybadges");
                        verifiedValue = entry.getString("verified");
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and hands the drawing to applyWallStats.
         */
        protected void onPostExecute(Void result) {
            applyWallStats(result);
        }

        protected void applyWallStats(Void result) {
            // Both panels are shown first. The loadStatus checks at the end hide them again for
            // codes 1 and 2, even when cached data was read.
            previewLayout.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.VISIBLE);

            likesInText.setVisibility(View.VISIBLE);
            likesOutText.setVisibility(View.VISIBLE);

            previewNickname.setText(nicknameValue);
            previewPosts.setText("My total posts: " + postsValue);
            previewReplies.setText("My total replies: " + repliesValue);
            memberSince.setText(memberSinceValue);
            repScore.setText(repScoreValue);
            likesInText.setText("All my posts/replies received " + likesInValue + " likes and " + dislikesInValue + " dislikes");
            likesOutText.setText("I liked " + likesOutValue + " posts/replies and disliked " + dislikesOutValue + " posts/replies");

            // Records whether any rating or badge was shown. The reputation and badges rows are
            // made visible only when it is true, and this method never hides them.
            boolean hasBadges = false;

            // "-1" hides the rating. Any other value that does not parse leaves rating at 0,
            // which falls in the lowest tier.
            if(!reputationValue.equals("-1")) {

                float rating = 0;
                try{
                    rating = Float.parseFloat(reputationValue);
                } catch(Exception e){}

                // There are three tiers: below 3 is light gray, 3 up to but not including 4.5 is
                // dark gray, and 4.5 or more uses the top style. For example "4.2" is dark gray
                // and "4.5" is top.
                if(rating<3) {
                    reputationText.setBackgroundResource(R.drawable.badge_ltgray);
                    reputationText.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                }
                if(rating>=3 && rating<4.5) {
                    reputationText.setBackgroundResource(R.drawable.badge_dkgray);
                    reputationText.setTextColor(ContextCompat.getColor(appContext, R.color.bar50));
                }
                if(rating>=4.5) {
                    reputationText.setBackgroundResource(R.drawable.badge_top);
                    reputationText.setTextColor(ContextCompat.getColor(appContext, R.color.bar));
                }

                // The raw server string is shown, not the parsed float, so "4.50" keeps its
                // formatting.
                reputationText.setText(reputationValue); // reputation
                reputationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showMessage("Your popularity/reputation rating for using the Wall",appContext);
                    }
                });
                reputationText.setVisibility(View.VISIBLE);
                hasBadges = true;
            }
            else{
                reputationText.setVisibility(View.GONE);
            }
            try {
                if (badgesValue.length() > 0) {
                    // The character class splits on a literal pipe, and index 0 is not read. For
                    // example "x|2|1.5|3|0|1|0" gives top-style stars, "1.5 year", "3k" posts,
                    // hidden likes, the edit badge shown and the bad-words badge hidden.
                    String[] badges = badgesValue.split("[|]"); // [1]=stars,[2]=years,[3]=posts,[4]=likes,[5]=can edit,[6]=see bad words
                    // If fewer than seven fields arrive or a number does not parse, the catch at
                    // the end stops all later badge updates. Rows set before the failure stay as
                    // set.
                    final int numStars = Integer.parseInt(badges[1]);

                    // Zero hides the stars. Exactly one uses dark gray with the secondary color,
                    // and two or more use the top style with the primary color.
                    if (numStars == 0) {
                        starsLayout.setVisibility(View.GONE);
                    } else if (numStars == 1) { // at least one
                        starsLayout.setVisibility(View.VISIBLE);
                        starsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                        wallStars.setStar(numStars, AppConfig.colorSecondary, false);
                        hasBadges = true;
                    }
                    if (numStars >= 2) {
                        starsLayout.setVisibility(View.VISIBLE);
                        starsLayout.setBackgroundResource(R.drawable.badge_top);
                        wallStars.setStar(numStars, AppConfig.colorPrimary, true);
                        hasBadges = true;
                    }
                    // The tap message is only attached for a positive count. numStars is final so
                    // the listener can capture it.
                    if(numStars>0) {
                        starsLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showMessage("Congratulations you gained " + numStars + " star(s) for posting on the Wall", appContext);
                            }
                        });
                    }

                    // Show years based on badges
                    float numYears = Float.parseFloat(badges[2]);

                    // Years use the same three tiers: 1 up to but not including 2 reads "year" in
                    // light gray, 2 up to but not including 3 reads "years" in the secondary
                    // color, and 3 or more uses the primary color. Below 1 the row is hidden.
                    if(numYears<1) yearsLayout.setVisibility(View.GONE);
                    if(numYears>=1 && numYears<2) {
                        yearsLayout.setVisibility(View.VISIBLE);
                        yearsLayout.setBackgroundResource(R.drawable.badge_ltgray);
                        yearsCount.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        yearsDesc.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        // A float always prints with a decimal part, so 2.0 prints as "2.0", and
                        // removing ".0" shows "2". A value of 1.5 stays "1.5".
                        String yearsText = numYears + "";
                        yearsCount.setText(yearsText.replace(".0", ""));
                        yearsDesc.setText("year");
                        hasBadges = true;
                    }
                    if(numYears>=2 && numYears<3) {
                        yearsLayout.setVisibility(View.VISIBLE);
                        yearsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                        yearsCount.setTextColor(AppConfig.colorSecondary);
                        yearsDesc.setTextColor(AppConfig.colorSecondary);
                        String yearsText = numYears + "";
                        yearsCount.setText(yearsText.replace(".0", ""));
                        yearsDesc.setText("years");
                        hasBadges = true;
                    }
                    if(numYears>=3) {
                        yearsLayout.setVisibility(View.VISIBLE);
                        yearsLayout.setBackgroundResource(R.drawable.badge_top);
                        yearsCount.setTextColor(AppConfig.colorPrimary);
                        yearsDesc.setTextColor(AppConfig.colorPrimary);
                        String yearsText = numYears + "";
                        yearsCount.setText(yearsText.replace(".0", ""));
                        yearsDesc.setText("years");
                        hasBadges = true;
                    }

                    // Show posts based on badges
                    int numPosts = Integer.parseInt(badges[3]);

                    // The post badge shows its level with a "k" suffix, for example 2 gives "2k".
                    // Zero hides it, 1 is light gray, 2 is dark gray and 3 or more is top style.
                    if(numPosts==0) postsLayout.setVisibility(View.GONE);
                    if(numPosts==1) {
                        postsLayout.setVisibility(View.VISIBLE);
                        postsLayout.setBackgroundResource(R.drawable.badge_ltgray);
                        postsCount.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        postsDesc.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        postsCount.setText("" + numPosts + "k");
                        hasBadges = true;
                    }
                    if(numPosts==2) {
                        postsLayout.setVisibility(View.VISIBLE);
                        postsLayout.setBackgroundResource(R.drawable.badge_dkgray);
                        postsCount.setTextColor(AppConfig.colorSecondary);
                        postsDesc.setTextColor(AppConfig.colorSecondary);
                        postsCount.setText("" + numPosts + "k");
                        hasBadges = true;
                    }
                    if(numPosts>=3) {
                        postsLayout.setVisibility(View.VISIBLE);
                        postsLayout.setBackgroundResource(R.drawable.badge_top);
                        postsCount.setTextColor(AppConfig.colorPrimary);
                        postsDesc.setTextColor(AppConfig.colorPrimary);
                        postsCount.setText("" + numPosts + "k");
                        hasBadges = true;
                    }

                    // Show likes based on badges
                    int numLikes = Integer.parseInt(badges[4]);

                    // Likes follow the same tiers and "k" suffix as posts.
                    if(numLikes==0) likesLayout.setVisibility(View.GONE);
                    if(numLikes==1) {
                        likesLayout.setVisibility(View.VISIBLE);
                        likesLayout.setBackgroundResource(R.drawable.badge_ltgray);
                        likesCount.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        likesDesc.setTextColor(ContextCompat.getColor(appContext, R.color.badgeltgray));
                        likesCount.setText("" + numLikes + "k");
                        hasBadges = true;
                    }
                    if(numLikes==2) {
                        likesLayout.setVisibility(View.VISIBLE);
                        likesLayout.setBackgroundResource(R.drawable.badge_dkgray);
                        likesCount.setTextColor(AppConfig.colorSecondary);
                        likesDesc.setTextColor(AppConfig.colorSecondary);
                        likesCount.setText("" + numLikes + "k");
                        hasBadges = true;
                    }
                    if(numLikes>=3) {
                        likesLayout.setVisibility(View.VISIBLE);
                        likesLayout.setBackgroundResource(R.drawable.badge_top);
                        likesCount.setTextColor(AppConfig.colorPrimary);
                        likesDesc.setTextColor(AppConfig.colorPrimary);
                        likesCount.setText("" + numLikes + "k");
                        hasBadges = true;
                    }

                    // Only the exact string "1" grants the edit badge. Any other value hides it.
                    if(badges[5].equals("1")){ // can edit
                        canEditLayout.setVisibility(View.VISIBLE);
                        canEditLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showMessage("You have gained the privilege of editing your posts on the Wall", appContext);
                            }
                        });
                        hasBadges = true;
                    }
                    else{
                        canEditLayout.setVisibility(View.GONE);
                    }

                    // The bad-words badge follows the same rule: "1" shows it and anything else
                    // hides it.
                    if(badges[6].equals("1")){ // see filtered bad words
                        canSeeBwordsLayout.setVisibility(View.VISIBLE);
                        canSeeBwordsLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showMessage("You have gained the privilege to be notified of blocked/banned words while posting on the Wall", appContext);
                            }
                        });
                        hasBadges = true;
                    }
                    else{
                        canSeeBwordsLayout.setVisibility(View.GONE);
                    }
                }
            }
            catch(Exception e){}

            // Both badge rows appear if the rating or any single badge was shown.
            if(hasBadges){
                reputationLayout.setVisibility(View.VISIBLE);
                badgesLayout.setVisibility(View.VISIBLE);
            }

            // Codes 1 and 2 override the visibility set at the top, so only a message remains.
            // Code 2 hides data that was read from the cache.
            if(loadStatus==1) { // data retrieval error
                previewLayout.setVisibility(View.GONE);
                userInfoLayout.setVisibility(View.GONE);
                AppUtils.showMessage("Error retrieving data. Click refresh to try again",appContext);
            }
            if(loadStatus==2) { // couldn't load file from server and read from local cache
                previewLayout.setVisibility(View.GONE);
                userInfoLayout.setVisibility(View.GONE);
                AppUtils.showMessage("Error retrieving data. Check your internet connection and click refresh to try again",appContext);
            }
        }

    }


    /**
     * Validates the field and starts one save. It returns at once while a save is running, so
     * repeated taps send nothing extra.
     */
    public void submitNickname(){
        if (saveTask != null) {
            return;
        }

        // Clears any error from an earlier attempt before checking again.
        nicknameInput.setError(null);

        newNickname = nicknameInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(newNickname)) {
            nicknameInput.setError(getString(R.string.error_field_required));
            focusView = nicknameInput;
            cancel = true;
        }

        // An empty field shows an error on the field. One character shows an alert. Two or more
        // start the save, so "A" is refused and "Al" is sent. Length counts UTF-16 characters.
        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // save the nickname.
            if(newNickname.length()>1) {
                nicknameStatusMessage.setText("Saving your nickname...");
                // The form is hidden before the task starts, so it cannot be edited while the
                // request runs.
                setSavingState(true);
                saveTask = new NicknameSaveTask();
                saveTask.execute((Void) null);
            }
            else{
                AppUtils.showAlert("Please enter at least 2 characters for your nickname",appContext,false);
            }
        }
    }

    /**
     * Cross-fades between the progress view and the form. show=true fades the status in and the
     * form out; false does the reverse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setSavingState(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy
        // animations. If available, use these APIs to fade-in the progress
        // spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // Both views are made visible before animating so the fade can be seen. Each end
            // listener then sets the final visibility, GONE for the view that faded to alpha 0.
            nicknameStatus.setVisibility(View.VISIBLE);
            nicknameStatus.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            nicknameStatus
                                    .setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            nicknameForm.setVisibility(View.VISIBLE);
            nicknameForm.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            nicknameForm
                                    .setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            nicknameStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            nicknameForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asynchronous task that sends the new nickname to the server.
     */
    public class NicknameSaveTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Posts the nickname as a form body and stores the reply in serverResponse. Any network
         * failure cancels the task, so onCancelled runs instead of onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection client = null;
            try {
                // Uri.Builder percent-encodes each value, and getEncodedQuery returns
                // "nickname=...&uid=..." ready to use as the body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", newNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("uname", AppConfig.userName)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os","android")
                        .appendQueryParameter("deviceid", AppConfig.deviceId );

                String query = builder.build().getEncodedQuery();
                client = (HttpURLConnection) new URL(AppConfig.saveUserUrl).openConnection();
                // The connect timeout is 14 seconds and the read timeout is 10 seconds. A timeout
                // goes to the SocketTimeoutException branch.
                client.setConnectTimeout(14000 /* milliseconds */);
                client.setReadTimeout(10000 /* milliseconds */);
                client.setDoOutput(true);
                client.setRequestMethod("POST");
                client.setRequestProperty("User-Agent","ExampleClient");
                // The team code is also sent in a header, as the stats fetch passes it to
                // fetchJson.
                client.setRequestProperty("Team-Selector",AppConfig.teamCode);
                // The fixed length uses the same getBytes() call as the write below, so the
                // declared and sent byte counts match.
                client.setFixedLengthStreamingMode(query.getBytes().length);
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //Send request
                OutputStream out = new BufferedOutputStream(client.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();

                // Get the response
                BufferedInputStream in = new BufferedInputStream(client.getInputStream());
                // The whole reply is read into a string. It is parsed on the UI thread in
                // onPostExecute.
                serverResponse = StreamUtils.readStream(in);

            } catch (MalformedURLException e) {
                // cancel(true) marks the task cancelled. AsyncTask then calls onCancelled, not
                // onPostExecute, after this method returns.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (client != null) {
                    // The connection is released whether the request succeeded or failed.
                    client.disconnect();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared and the form restored before the reply is checked, so a
            // rejected nickname can be edited and sent again.
            saveTask = null;
            setSavingState(false);

            if(serverResponse.length()>0) {
                // The reply is pipe-delimited, with a status code first. For example, with no
                // stored username, "nickname_ok|42|bob|1" stores uid 42 and uname "bob".
                String[] fields = serverResponse.split("[|]");
                if (fields[0].equals("nickname_ok")) {
                    SharedPreferences prefs = getSharedPreferences("app_members", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("app_nickname", newNickname);

                    // Reading fields[3] needs at least four fields whenever AppConfig.userName
                    // is empty; a shorter reply throws ArrayIndexOutOfBoundsException here on the
                    // UI thread. Field 3 equal to a single space skips the uid/uname update.
                    if(AppConfig.userName.equals("") && !fields[3].equals(" ")) { // no username stored yet: keep the uid and username returned by the server
                        editor.putString("app_uid", fields[1]); // returns app_uid
                        editor.putString("app_uname", fields[2]); // returns app_uname

                        AppConfig.userId = fields[1];
                        AppConfig.userName = fields[2];
                    }

                    editor.apply();

                    // The in-memory nickname is updated as well, since apply() writes the prefs in
                    // the background.
                    AppConfig.nickname = newNickname; // change locally

                    // RESULT_OK with no extras tells the caller the nickname changed.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Any other status text is shown as the field's error. "bad_words" shows a
                    // fixed alert instead.
                    if(!fields[0].equals("bad_words")) {
                        nicknameInput.setError(fields[0]);
                        // The Handler is created on the UI thread, so the error is cleared there
                        // after 3000 ms.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                nicknameInput.setError(null);
                            }
                        }, 3000);
                    }
                    else {
                        AppUtils.showAlert("Please use proper words in your nickname",appContext,false);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // This also runs after onDestroy cancels the task. The isDestroyed check then skips
            // the message.
            saveTask = null;
            setSavingState(false);
            if (!isDestroyed()) AppUtils.showMessage("Network error, please try again.",appContext);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // Always call the superclass

        try{
            // Only a running save is cancelled. onCancelled then clears the busy state, and its
            // isDestroyed check skips the message.
            if (saveTask != null && saveTask.getStatus() == AsyncTask.Status.RUNNING) {
                saveTask.cancel(true);
            }
            saveTask = null;
        }
        catch(Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        // A back press reports RESULT_OK only when nicknameChanged is true, and RESULT_CANCELED
        // otherwise.
        if(nicknameChanged){
            setResult(RESULT_OK); //RESULT_OK
            finish();
        }
        else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }



}
