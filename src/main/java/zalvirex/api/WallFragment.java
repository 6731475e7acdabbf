/*
 * Shows a wall of posts in a RecyclerView, wires the toolbar buttons and dialogs around it, and
 * lets the user post, reply, edit and report, each behind status, login, nickname, connectivity
 * and consent checks. onAttach demands that the host implement OnCountersListener. onViewCreated
 * only looks up views. onActivityCreated wires every listener and then calls loadWall. loadWall
 * builds requestUrl from filterCode and AppConfig values and starts a LoadWallTask, which fetches
 * JSON online or reads the cache file, builds the post list off the UI thread and hands a
 * WallAdapter to displayPosts. Fields such as filterCode, scrollTarget, loading, loadedCount,
 * errorState and loadMode are shared between the UI callbacks and that task.
 */
package zalvirex.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's fields are written both on the UI thread and inside LoadWallTask.doInBackground,
 * so a value read in one callback may come from the load that is still running.
 */
public class WallFragment extends Fragment {

    private Context context = null;
    Button newPostButton = null;
    Button nicknameButton = null;

    Button rulesButton = null;
    Button filterButton = null;
    ImageButton settingsButton = null;
    Button wallKeyButton = null;
    View emptyView = null;
    View loadingView = null;

    String statusMessage = "";
    Button filterTipsButton = null;
    /**
     * Set true by a swipe or by loadWall(true), and reset to false as soon as loadWall has queued
     * its task; the filter and tips handlers only start a load while it is false.
     */
    boolean refreshing = false;
    /**
     * One of "10", "20", "30", "40", "50", "60" or "70", sent as the filter query parameter. "10"
     * is what Clear, the tips button and loadWall(true) reset to, and for that value displayPosts
     * hides the tips bar.
     */
    String filterCode = "10";

    SharedPreferences prefs;
    Drawable replyIcon = null;
    Drawable placeholderIcon = null;
    Drawable verifiedIcon = null;

    LinearLayoutManager layoutManager;
    /**
     * Rebuilt by every loadWall call and read by LoadWallTask in the background, so it has to be
     * assigned before execute().
     */
    private String requestUrl = AppConfig.wallPostsUrl;

    private LoadWallTask loadTask;

    int postCount = 0;
    boolean wallReady = false;
    boolean pendingFlag = false;
    int scrollOffset = 0;
    /**
     * True from LoadWallTask.onPreExecute until the end of displayPosts; setMenuVisibility uses it
     * to start another load when the fragment becomes visible during a load.
     */
    boolean loading = false;
    JSONArray wallPosts = null;

    /**
     * Replaced with a new list at the start of each background load and filled there; the adapter
     * built from it receives this same list.
     */
    ArrayList<WallPost2> posts = null;
    ArrayList<LinearLayout> postViews = null;
    /**
     * -1 until the first load finishes, 0 when no JSON could be read, and otherwise the raw length
     * of the "wallposts" array, counted before type-4 and unknown entries are dropped.
     */
    private int loadedCount = -1;
    /**
     * 0 means no problem, 1 means an exception was thrown while fetching, and 2 means the online
     * fetch returned null and the cache file was read instead; displayPosts shows a different
     * message for 1 and 2.
     */
    private int errorState = 0;
    /**
     * 0 after an online load, 1 when the device was offline and the cache file was read; only 1
     * turns on the offline banner.
     */
    private int loadMode = 0;
    /**
     * Adapter position of the post being replied to or edited, or -1 for none; a value above -1
     * makes displayPosts scroll after the next load.
     */
    int scrollTarget = -1;
    int retryCount = 0;
    int previewCount = 3;
    /**
     * Holds the raw response body of a report request, or "report_error" on failure;
     * showReportResult splits it on "|".
     */
    private String reportStatus;


    private RecyclerView wallList;


    /**
     * The host activity, set in onAttach; it is notified after each completed load so it can
     * update its counters.
     */
    OnCountersListener listener;


    LinearLayout toolbar;
    LinearLayout newPostToolbar;
    LinearLayout filterTipsLayout;
    TextView offlineText;
    FloatingActionButton scrollTopButton;
    /**
     * Set true when consent is already stored or the user agrees, and false on Cancel;
     * ensureConsent returns it.
     */
    boolean consentGiven;
    /**
     * Set to 1 only when the first wall entry has isalert "1", and otherwise keeps its earlier
     * value, starting at 0. It is the scroll target used when newRepliesOnTop is not "0"; for
     * example, with an alert at the top the restore goes to position 2.
     */
    int alertPosition;


    /**
     * context and prefs are captured here; setMenuVisibility checks both for null before it
     * touches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wall, container, false);
    }

    SwipeRefreshLayout refreshLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only finds the views here; onActivityCreated wires them and dereferences offlineText,
        // wallList, refreshLayout and scrollTopButton without null checks, so those ids must exist
        // in fragment_wall.
        super.onViewCreated(view, savedInstanceState);
        nicknameButton = view.findViewById(R.id.setnickname);
        rulesButton = view.findViewById(R.id.wallrulesbtn);
        filterButton = view.findViewById(R.id.wallfilter);
        settingsButton = view.findViewById(R.id.wallsettings);
        wallKeyButton = view.findViewById(R.id.wallkey);
        newPostButton = view.findViewById(R.id.newpost);
        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        toolbar = view.findViewById(R.id.walltoolbar0);
        newPostToolbar = view.findViewById(R.id.newposttoolbar);
        filterTipsLayout = view.findViewById(R.id.filtertipslayout);
        filterTipsButton = view.findViewById(R.id.filtertips);
        offlineText = view.findViewById(R.id.offlinetextwall);
        scrollTopButton = view.findViewById(R.id.btngotop);
        wallList = view.findViewById(R.id.rvwallposts);

    }

    /**
     * Returns true at once only when consent is already stored. Otherwise it shows a
     * non-cancelable dialog and returns consentGiven as it stands before the user answers, so
     * callers stop there, and the dialog's Agree button opens the screen itself: type 1 opens the
     * new-post screen, and any other type opens the reply screen for postId after saving position
     * into scrollTarget. For example, a first-time reply on position 5 returns at once; after
     * Agree, scrollTarget is 5 and the reply screen starts.
     */
    private boolean ensureConsent(final int type, final int position, final String postId) {
        // Any non-empty stored value counts as consent; the value written on Agree is "agreed_"
        // followed by a timestamp, and only its non-emptiness is checked.
        if (!prefs.getString("wall_post_terms_userconsent_800", "").equals("")) {
            consentGiven = true;
        } else {
            AlertDialog.Builder consentBuilder = new AlertDialog.Builder(context);
            consentBuilder.setCancelable(false);
            String agreeLabel = "I Agree";
            String cancelLabel = "Cancel";
            // With a language other than "en" or "gr", no message is set and the buttons keep the
            // English labels assigned above.
            if (AppConfig.language.equals("en")) {
                consentBuilder.setMessage(getString(R.string.walluserconsentterms));
                agreeLabel = "I Agree";
                cancelLabel = "Cancel";
            }
            if (AppConfig.language.equals("gr")) {
                consentBuilder.setMessage(getString(R.string.walluserconsenttermsgr));
                agreeLabel = "Αποδέχομαι";
                cancelLabel = "Άκυρο";
            }

            consentBuilder.setPositiveButton(agreeLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // "hh" is the 12-hour clock field, so morning and evening times of the same
                    // day give the same text; the value is only stored as a marker.
                    String timestamp = (new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss")).format(new Date());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("wall_post_terms_userconsent_800", "agreed_" + timestamp);
                    editor.apply();
                    consentGiven = true;
                    if (type == 1) {
                        AppConfig.statsEnabled = false;
                        Intent intent = new Intent(context, FragmentWall_Newpost.class);
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivityForResult(intent, AppConfig.wallPostRequestCode);
                    } else {
                        scrollTarget = position;
                        AppConfig.statsEnabled = false;
                        Intent replyIntent = new Intent(getActivity(), FragmentWall_Reply.class);
                        replyIntent.putExtra("pid", postId);
                        getActivity().startActivityForResult(replyIntent, AppConfig.wallPostRequestCode);

                    }
                }
            });
            // Cancel clears consentGiven, so the next tap that needs consent shows this dialog
            // again, because nothing was stored.
            consentBuilder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    consentGiven = false;
                    dialog.cancel();
                }
            });

            AlertDialog consentDialog = consentBuilder.create();
            consentDialog.show();
            // findViewById can return null for the message view; the resulting exception is caught
            // and the dialog keeps its default text size.
            try {
                TextView msg = consentDialog.findViewById(android.R.id.message);
                msg.setTextSize(14);
            } catch (Exception err) {
            }

        }
        return consentGiven;
    }

    /**
     * Every button is null-checked, so this can run before the views are bound; for a language
     * other than "en" or "gr" the labels are left unchanged.
     */
    public void refreshButtonLabels() {
        if (newPostButton != null) {
            if (AppConfig.language.equals("en")) {
                newPostButton.setText(getString(R.string.thoughts_en));
            }
            if (AppConfig.language.equals("gr")) {
                newPostButton.setText(getString(R.string.thoughts_gr));
            }
        }

        if (rulesButton != null) {
            if (AppConfig.language.equals("en")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_en));
            }
            if (AppConfig.language.equals("gr")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_gr));
            }
        }
        if (filterButton != null) {
            if (AppConfig.language.equals("en")) {
                filterButton.setText("Filter");
            }
            if (AppConfig.language.equals("gr")) {
                filterButton.setText("Φίλτρο");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires all listeners once the activity exists and ends by starting the first load;
        // offlineText, wallList and refreshLayout must already have been found by onViewCreated.
        super.onActivityCreated(savedInstanceState);


        offlineText.setVisibility(View.GONE);
        // Pixel sizes are converted from dp with this context and stored in AppConfig on every
        // creation of the fragment.
        AppConfig.imageMaxSize = (int) AppUtils.dpToPx(30.0F, context);
        AppConfig.listPageSize = (int) AppUtils.dpToPx(8.0F, context);
        layoutManager = new LinearLayoutManager(context);
        wallList.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that item changes do not change the list's own size,
        // so it can skip re-measuring itself.
        wallList.setHasFixedSize(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (AppConfig.language.equals("en")) {
            newPostButton.setText(getString(R.string.thoughts_en));
        }
        if (AppConfig.language.equals("gr")) {
            newPostButton.setText(getString(R.string.thoughts_gr));
        }
        // Loaded before the first loadWall below, because the background task drops every type-4
        // entry whose id is in this map, and drops all of them when the map is null.
        AppConfig.closedWallAlerts = AppUtils.loadMap(context, AppConfig.cacheWallAlertsFile);
        if (scrollTopButton != null) {
            scrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                }
            });
        }

        if (nicknameButton != null) {
            // With an empty nickname the button keeps the label given in the layout.
            if (!AppConfig.nickname.equals("")) {
                nicknameButton.setText(AppConfig.nickname);
            }
            nicknameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isOnline(getActivity())) {
                        openNicknameScreen(false);
                    } else {
                        AppUtils.showMessage("Please go online to set your nickname", getActivity());
                    }
                }
            });
        }
        if (wallKeyButton != null) {
            wallKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isOnline(getActivity())) {
                        Intent intent = new Intent(getActivity(),
                                User_Wallkey.class);
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(intent);
                    } else {
                        AppUtils.showMessage("Please go online to get your Wall-Key", getActivity());
                    }
                }
            });
        }
        if (rulesButton != null) {
            if (AppConfig.language.equals("en")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_en));
            }
            if (AppConfig.language.equals("gr")) {
                rulesButton.setText(getString(R.string.wallrulesbtn_gr));
            }
            rulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isOnline(getActivity())) {
                        Intent intent = new Intent(getActivity(),
                                User_Terms.class);
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        getActivity().startActivity(intent);
                    } else {
                        AppUtils.showMessage("Please go online to access rules", getActivity());
                    }
                }
            });
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Holds the ticked option indices 0 to 3 as Integers. It is seeded from prefs
                    // below, before the dialog shows, and then edited by the checkbox listener, so
                    // Save sees the final ticks.
                    final ArrayList selectedOptions = new ArrayList();
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.AlertDialogTheme);
                    AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                    builder.setTitle("Wall settings");

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the user clicked on Cancel
                        }
                    });
                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Save first switches all four settings off and then turns on each
                            // index found in selectedOptions. For example, [1, 3] gives
                            // pushnotswall false, newrepliesontop "1", boldnickname "0" and
                            // showusernames "1".
                            SharedPreferences.Editor editor;
                            editor = prefs.edit();
                            editor.putBoolean("pushnotswall", false);
                            editor.apply();
                            editor.putString("newrepliesontop", "0");
                            editor.apply();
                            editor.putString("boldnickname", "0");
                            editor.apply();
                            editor.putString("showusernames", "0");
                            editor.apply();
                            AppConfig.newRepliesOnTop = "0";
                            AppConfig.boldNickname = "0";
                            AppConfig.showUserNames = "0";

                            for (int i = 0; i < selectedOptions.size(); i++) {
                                if ((int) selectedOptions.get(i) == 0) {
                                    editor.putBoolean("pushnotswall", true);
                                    editor.apply();
                                }
                                if ((int) selectedOptions.get(i) == 1) {
                                    editor.putString("newrepliesontop", "1");
                                    editor.apply();
                                    // Option 1 also drives newRepliesOnTop, which is sent as "nrot"
                                    // and picks the scroll-restore target. Options 2 and 3 set
                                    // boldNickname and showUserNames.
                                    AppConfig.newRepliesOnTop = "1";
                                }
                                if ((int) selectedOptions.get(i) == 2) {
                                    editor.putString("boldnickname", "1");
                                    editor.apply();
                                    AppConfig.boldNickname = "1";
                                }
                                if ((int) selectedOptions.get(i) == 3) {
                                    editor.putString("showusernames", "1");
                                    editor.apply();
                                    AppConfig.showUserNames = "1";
                                }
                            }//for

                            // loadWall(true) also resets filterCode to "10", so saving settings
                            // clears any active filter.
                            loadWall(true);
                        }//onclick
                    });

                    // Missing prefs count as on (true or "1"), so on first use all four boxes
                    // start ticked, matching the seeded selectedOptions.
                    boolean checked[] = {false, false, false, false};
                    if (prefs.getBoolean("pushnotswall", true)) {
                        selectedOptions.add(0);
                        checked[0] = true;
                    }
                    if (prefs.getString("newrepliesontop", "1").equals("1")) {
                        selectedOptions.add(1);
                        checked[1] = true;
                    }
                    if (prefs.getString("boldnickname", "1").equals("1")) {
                        selectedOptions.add(2);
                        checked[2] = true;
                    }
                    if (prefs.getString("showusernames", "1").equals("1")) {
                        selectedOptions.add(3);
                        checked[3] = true;
                    }
                    // Only "en" and "gr" get item lists; another language shows the dialog with
                    // just its title and buttons.
                    if (AppConfig.language.equals("en")) {
                        builder.setMultiChoiceItems(R.array.wallsettingsarray_en, checked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    // indexSelected contains the index of item (of which checkbox checked)
                                    @Override
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            // If user checked an option, add it to ArrayList
                                            selectedOptions.add(indexSelected);

                                        } else if (selectedOptions.contains(indexSelected)) {
                                            // Else, if the item is already in the array, remove it
                                            selectedOptions.remove(Integer.valueOf(indexSelected));
                                        }
                                    }
                                });
                    }
                    if (AppConfig.language.equals("gr")) {
                        builder.setMultiChoiceItems(R.array.wallsettingsarray_gr, checked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    // indexSelected contains the index of item (of which checkbox checked)
                                    @Override
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            // If user checked an option, add it to ArrayList
                                            selectedOptions.add(indexSelected);

                                        } else if (selectedOptions.contains(indexSelected)) {
                                            // Else, if the item is already in the array, remove it
                                            selectedOptions.remove(Integer.valueOf(indexSelected));
                                        }
                                    }
                                });
                    }
                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
            });
        }
        if (newPostToolbar != null) {
            newPostToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gate order: "verified" and "pending_new" users must be logged in, "deleted"
                    // users are refused, and any other status skips straight to the nickname
                    // check; then come the connectivity and consent checks.
                    if (AppConfig.userStatus.equals("verified") ||
                            AppConfig.userStatus.equals("deleted") || AppConfig.userStatus.equals("pending_new")) {
                        if (AppConfig.userStatus.equals("verified") || AppConfig.userStatus.equals("pending_new")) {
                            if (!AppConfig.loggedIn) {
                                showLoginRequired();
                                return;
                            }
                        }
                        if (AppConfig.userStatus.equals("deleted")) {
                            AppUtils.showMessage("Cannot post using a deleted account", v.getContext());
                            return;
                        }
                    }
                    if (AppConfig.nickname.equals("")) {
                        showNicknameRequired();
                    } else {
                        if (!AppUtils.isOnline(context)) {
                            AppUtils.showMessage("Please go online to post your thoughts", context);
                        } else {

                            // On first use this returns false while the consent dialog is open,
                            // and the dialog's Agree handler opens the new-post screen instead.
                            if (!ensureConsent(1, 0, "0")) {
                                return;
                            }
                                AppConfig.statsEnabled = false;
                                Intent intent = new Intent(context, FragmentWall_Newpost.class);
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                getActivity().startActivityForResult(intent, AppConfig.wallPostRequestCode);

                        }
                    }
                }
            });
        }
        if (newPostButton != null) {
            // Same checks as the new-post toolbar above, except that the offline message is shown
            // with getActivity().
            newPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppConfig.userStatus.equals("verified") ||
                            AppConfig.userStatus.equals("deleted") || AppConfig.userStatus.equals("pending_new")) {
                        if (AppConfig.userStatus.equals("verified") || AppConfig.userStatus.equals("pending_new")) {
                            if (!AppConfig.loggedIn) {
                                showLoginRequired();
                                return;
                            }
                        }
                        if (AppConfig.userStatus.equals("deleted")) {
                            AppUtils.showMessage("Cannot post using a deleted account", v.getContext());
                            return;
                        }
                    }
                    if (AppConfig.nickname.equals("")) {
                        showNicknameRequired();
                    } else {
                        if (!AppUtils.isOnline(context)) {
                            AppUtils.showMessage("Please go online to post your thoughts", getActivity());
                        } else {
                            if (!ensureConsent(1, 0, "0")) {
                                return;
                            }
                                AppConfig.statsEnabled = false;
                                Intent intent = new Intent(getActivity(), FragmentWall_Newpost.class);
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                getActivity().startActivityForResult(intent, AppConfig.wallPostRequestCode);

                        }
                    }
                }
            });
        }
        wallList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int vis = View.VISIBLE;
                // Offset in pixels from the top of the content, also kept in scrollOffset.
                scrollOffset = wallList.computeVerticalScrollOffset();
                if (scrollOffset > 200) {
                    if (toolbar.getVisibility() == vis) {
                    }
                }
                if (scrollOffset < 100) {
                    if (toolbar.getVisibility() == vis) {
                    }
                }
                int currentScrollPosition = scrollOffset;
                int scrollViewHeight = recyclerView.computeVerticalScrollExtent();
                int contentHeight = recyclerView.computeVerticalScrollRange();
                // Percent scrolled is offset × 100 / (range − extent); for example, 300 × 100 /
                // (2300 − 1300) = 30, which shows the button. When the content fits the screen, 0
                // / 0.0 is NaN and (int) NaN is 0, so the button stays hidden.
                double totalScrolled = (currentScrollPosition * 100.0) / (float) (contentHeight - scrollViewHeight);
                int scrollPercent = (int) totalScrolled;
                // More than 10 percent down shows the go-to-top button; otherwise it is hidden.
                // The visibility checks avoid setting a value that is already in place.
                if (scrollPercent > 10) {
                    if (scrollTopButton.getVisibility() == View.GONE) {
                        scrollTopButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollTopButton.getVisibility() == View.VISIBLE) {
                        scrollTopButton.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        if (filterTipsButton != null) {
            filterTipsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tips bar acts as a clear-filter control: it resets the code to "10" and
                    // reloads unless a refresh is flagged.
                    filterCode = "10";
                    if (!refreshing) {
                        loadWall(false);
                    }
                }
            });
        }
        if (filterButton != null) {

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The English array is the fallback; "gr" replaces it.
                    String[] filterItems = getResources().getStringArray(R.array.wallspinitems_en);
                    if (AppConfig.language.equals("en")) {
                        filterItems = getResources().getStringArray(R.array.wallspinitems_en);
                    }
                    if (AppConfig.language.equals("gr")) {
                        filterItems = getResources().getStringArray(R.array.wallspinitems_gr);
                    }
                    int selectedFilter = 0;
                    AlertDialog.Builder filterBuilder = new AlertDialog.Builder(view.getContext());
                    filterBuilder.setCancelable(true);
                    filterBuilder.setTitle("Filter Wall by");


                    // Maps the stored code to the dialog index. The order is not numeric: "60" is
                    // index 3 and "40" is index 4, so the same table is mirrored in reverse in the
                    // click handler below.
                    if (filterCode.equals("10")) selectedFilter = 0;
                    if (filterCode.equals("20")) selectedFilter = 1;
                    if (filterCode.equals("30")) selectedFilter = 2;
                    if (filterCode.equals("60")) selectedFilter = 3;
                    if (filterCode.equals("40")) selectedFilter = 4;
                    if (filterCode.equals("50")) selectedFilter = 5;
                    if (filterCode.equals("70")) selectedFilter = 6;

                    filterBuilder.setSingleChoiceItems(filterItems, selectedFilter
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // user clicked an item
                                    if (which == 0) filterCode = "10";
                                    if (which == 1) filterCode = "20";
                                    if (which == 2) filterCode = "30";
                                    if (which == 3) filterCode = "60";
                                    if (which == 4) filterCode = "40";
                                    if (which == 5) filterCode = "50";
                                    if (which == 6) filterCode = "70";
                                    // A pick is applied to filterCode even when no reload starts
                                    // because refreshing is true; the next load then uses it.
                                    if (!refreshing) {
                                        loadWall(false);
                                    }
                                    dialog.dismiss();

                                }
                            });
                    filterBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // Clear is offered only when a filter other than "10" is active.
                    if (selectedFilter > 0) {
                        filterBuilder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                filterCode = "10";
                                if (!refreshing) {
                                    loadWall(false);
                                }
                            }
                        });
                    }
                    AlertDialog filterDialog = filterBuilder.create();
                    filterDialog.show();
                }
            });
        }

        refreshLayout.setColorSchemeColors(AppConfig.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting refreshing here makes the filter and tips handlers skip their reloads
                // until loadWall has queued this load's task.
                refreshing = true;
                loadWall(false);
            }
        });
        // Any failure while loading or tinting the icons is swallowed, and the buttons set after
        // that point keep no icon; replyIcon and verifiedIcon stay null if their lookups fail.
        try {
            replyIcon = ContextCompat.getDrawable(context, R.drawable.ic_reply_white600_18dp);
            verifiedIcon = ContextCompat.getDrawable(context, R.drawable.baseline_verified_user_black_24);
            Drawable newPostIcon = ContextCompat.getDrawable(context, R.drawable.newpost7);
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            newPostIcon.mutate();
            newPostIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
            newPostButton.setCompoundDrawablesWithIntrinsicBounds(newPostIcon, null, null, null);
            Drawable filterIcon = ContextCompat.getDrawable(context, R.drawable.round_filter_list_black_18);
            filterIcon.mutate();
            filterIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab2), PorterDuff.Mode.SRC_ATOP);
            filterButton.setCompoundDrawablesWithIntrinsicBounds(filterIcon, null, null, null);
            Drawable rulesIcon = ContextCompat.getDrawable(context, R.drawable.baseline_security_black_18);
            rulesIcon.mutate();
            rulesIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab2), PorterDuff.Mode.SRC_ATOP);
            rulesButton.setCompoundDrawablesWithIntrinsicBounds(rulesIcon, null, null, null);
        } catch (Exception err) {
        }
        // First load of the wall; the later loads come from swipes, filters, settings and
        // setMenuVisibility.
        loadWall(false);
        refreshButtonLabels();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnCountersListener, because displayPosts calls it after each
        // load; attaching to any other context fails at once.
        if (!(context instanceof OnCountersListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotifyCountersListener");
        }
        listener = (OnCountersListener) context;

    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        // Both context and prefs are checked because this can be called before onCreate has set
        // them.
        if (isVisible && context != null && getActivity() != null) {
            if(prefs!= null) {
                    // The welcome dialog cannot be cancelled, so the flag is cleared only by OK;
                    // until then it appears each time the fragment becomes visible.
                    if (prefs.getBoolean("wallwelcome_11", true)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setCancelable(false);
                        if (AppConfig.language.equals("en")) {
                            dialogBuilder.setMessage(getString(R.string.wallwelcomenew_2));
                        }
                        if (AppConfig.language.equals("gr")) {
                            dialogBuilder.setMessage(getString(R.string.wallwelcomenew_2gr));
                        }
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("wallwelcome_11", false);
                                editor.apply();
                            }
                        });
                        AlertDialog welcomeDialog = dialogBuilder.create();
                        welcomeDialog.show();
                        TextView msg = welcomeDialog.findViewById(android.R.id.message);
                        msg.setTextSize(14);
                    }
                }

            // Reload if a load was in progress while wallCount is non-zero, or if the last load
            // found nothing. loadedCount starts at -1, so this cannot fire before the first load.
            if (loading &&
                    !AppConfig.wallCount.equals("0")) {
                loadWall(true);
            }
            if ((loadedCount == 0)) {
                loadWall(true);
            }
        }
        // The superclass call comes after the reload checks, so it runs whatever they do.
        super.setMenuVisibility(isVisible);
    }

    /**
     * wallPrompt adds the "setok" extra. The result goes to the activity with request code
     * nicknameRequestCode.
     */
    private void openNicknameScreen(boolean wallPrompt) {

        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing nickname activity in the task forward
        // instead of stacking a new one.
        Intent intent = new Intent(getActivity(),
                FragmentWall_Nickname.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (wallPrompt) {
            intent.putExtra("setok", "OK");
        }
        getActivity().startActivityForResult(intent, AppConfig.nicknameRequestCode);

    }

    /**
     * Offered by post and reply when the nickname is empty; Set nickname opens the nickname screen
     * without the "setok" extra.
     */
    private void showNicknameRequired() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle("Wall");
        dialogBuilder.setMessage("You have to set a nickname before posting on the Wall");

        dialogBuilder.setPositiveButton("Set nickname", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openNicknameScreen(false);
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on Cancel
            }
        });
        AlertDialog nicknameDialog = dialogBuilder.create();
        nicknameDialog.show();
    }

    /**
     * Shown for "verified" and "pending_new" users who are not logged in; its result goes to the
     * activity under loginRequestCode.
     */
    private void showLoginRequired() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle("Wall");
        dialogBuilder.setMessage("As a verified user you have to login before posting on the Wall");

        dialogBuilder.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getActivity(),
                        User_Login.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                getActivity().startActivityForResult(intent, AppConfig.loginRequestCode);

            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on Cancel
            }
        });
        AlertDialog loginDialog = dialogBuilder.create();
        loginDialog.show();
    }

    /**
     * AppConfig.nickname is what this screen shows as the nickname. An empty value means none
     * is set, and posting then asks for one.
     */
    public void updateNicknameButton() {
        // nicknameButton is used without a null check, so this needs onViewCreated to have run.
        if (!AppConfig.nickname.equals("")) {
            nicknameButton.setText(AppConfig.nickname);
        } else {
            nicknameButton.setText("Set nickname");
        }

    }

    public void clearScrollTarget() {
        // Clearing it stops the scroll restore that displayPosts would otherwise run after the
        // next load.
        scrollTarget = -1;
    }

    public boolean loadWall(boolean onResume) {
        // wallReady stays false until displayPosts finishes with the new adapter.
        wallReady = false;
        if (onResume) {
            refreshing = true;
            filterCode = "10";
        }
        // requestUrl is read later by LoadWallTask, so it must be set before execute().
        // newRepliesOnTop is sent as "nrot".
        requestUrl = AppConfig.wallPostsUrl +
                "&filter=" + filterCode +
                "&nrot=" + AppConfig.newRepliesOnTop + "&vcode=" + AppConfig.versionCode + "&lang=" + AppConfig.language;
        // No task is started once the fragment is detached or onDestroy has cleared context.
        // refreshing is cleared as soon as the task is queued, not when it finishes.
        if (isAdded() && context != null) {
            loadTask = new LoadWallTask(context);
            loadTask.execute();
            refreshing = false;
        }
        // offlineMode is false while online and true while offline. The title gains " (offline)"
        // in the second case.
        if (AppUtils.isOnline(getActivity())) {
            AppConfig.offlineMode = false;
            getActivity().setTitle(getResources().getString(R.string.app_name));

        } else {
            AppConfig.offlineMode = true;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }
        // Always returns true, whether or not a task was started.
        return true;
    }

    /**
     * Asks for confirmation first; only Report starts a ReportTask, which uses the activity as its
     * context for the progress dialog and messages.
     */
    void reportPost(String postId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage("Report this post and its content as abusive or inappropriate?");
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setPositiveButton("Report", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                ReportTask reportTask = new ReportTask(getActivity());
                reportTask.execute(postId);
            }
        });

        AlertDialog reportDialog = alert.create();
        reportDialog.show();
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled so that its onPostExecute does not touch views after
        // destruction, since AsyncTask runs onCancelled instead. context is cleared so later
        // loadWall calls skip starting a task.
        super.onDestroy();
        try {
            if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
                loadTask.cancel(true);
            }
            loadTask = null;
            context = null;
        } catch (Exception err) {
        }
    }


    /*Report Task*/
    private class ReportTask extends AsyncTask<String, Integer, String> {
        private Context context;
        ProgressDialog progressDialog;

        public ReportTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... postIds) {
            sendReport(postIds[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            showReportResult(result);
        }

        /**
         * Expects reportStatus in the form "status|message" and shows the part after the first "|"
         * in both branches; for example, "report_ok|Thanks" shows "Thanks".
         */
        protected void showReportResult(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String[] reportParts = reportStatus.split("[|]");
            if (reportParts[0].equals("report_ok")) {
                AppUtils.showMessage(reportParts[1], context);
            } else {
                AppUtils.showMessage(reportParts[1], context);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        protected void updateProgress(Integer... progress) {
        }

        /**
         * Runs instead of onPostExecute when sendReport has called cancel(true) after a failure,
         * so the generic network message replaces the server text.
         */
        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showMessage("Network error, please try again.", context);
        }

        /**
         * Builds a form-encoded body with pid, uid, key, os and deviceid, adds the Team-Selector
         * header, and allows 14 s to connect and 10 s to read.
         */
        public void sendReport(String postId) {
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                String postData = "";
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("pid", postId)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "android")
                        .appendQueryParameter("deviceid", AppConfig.deviceId);
                postData = builder.build().getEncodedQuery();
                url = new URL(AppConfig.wallReportUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming needs the exact byte count of the body; the encoded query
                // is ASCII, so its byte length equals its character length.
                urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //send the POST out
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                out.write(postData.getBytes());
                out.flush();
                out.close();

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // The whole response body is read as the report status for showReportResult.
                reportStatus = StreamUtils.readStream(in);
            } catch (MalformedURLException error) {
                reportStatus = "report_error";
                cancel(true);
            } catch (SocketTimeoutException error) {
                reportStatus = "report_error";
                cancel(true);
            } catch (IOException error) {
                reportStatus = "report_error";
                cancel(true);
            } finally {
                // Disconnect runs on success and on failure, releasing the connection either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /*Load Wall Task*/
    private class LoadWallTask extends AsyncTask<Void, Void, WallAdapter> {
        int spacing = 20;
        int avatarSize = 20;
        private Context context;

        public LoadWallTask(Context context) {
            this.context = context;

        }

        @Override
        protected WallAdapter doInBackground(Void... params) {
            postViews = new ArrayList<LinearLayout>();
            posts = new ArrayList<WallPost2>();
            JSONObject json = null;
            JsonFetcher jsonFetcher = new JsonFetcher();
            // Online: fetch from requestUrl and save the result to the cache file, or read the
            // cache and set errorState 2 if the fetch returned null, with loadMode 0 in both
            // cases. Offline: read the cache and set loadMode 1. An exception sets errorState 1
            // and leaves json null.
            try {
                errorState = 0;
                if (AppUtils.isOnline(context)) {
                    json = jsonFetcher.fetchJson(requestUrl, AppConfig.teamCode);
                    if (json != null) {
                        jsonFetcher.writeToFile(json.toString(), context, AppConfig.cacheWallFile);
                    } else {
                        json = jsonFetcher.readFromFile(context, AppConfig.cacheWallFile);
                        errorState = 2;
                    }
                    loadMode = 0;
                } else {
                    json = jsonFetcher.readFromFile(context, AppConfig.cacheWallFile);
                    loadMode = 1;
                }
            } catch (Exception err) {
                err.printStackTrace();
                Log.i("---TAG", err.toString());
                errorState = 1;
            }
            // With no JSON, loadedCount becomes 0 and a null adapter is returned, so displayPosts
            // leaves the previous list on screen.
            if (json == null) {
                loadedCount = 0;
                return null;
            } else {
                try {
                    // loadedCount counts every entry. For example, 12 entries of which 2 are
                    // closed alerts give loadedCount 12 but an adapter of 10 posts.
                    wallPosts = json.getJSONArray("wallposts");
                    loadedCount = wallPosts.length();
                    for (int i = 0; i < wallPosts.length(); i++) {
                        // getString and getJSONArray throw when a key is missing. The catch below
                        // stops the loop, and the posts parsed so far are still passed to the
                        // adapter; for example, if entry 5 lacks "urlt", entries 0 to 4 are shown.
                        JSONObject post = wallPosts.getJSONObject(i);
                        String viewType = post.getString("wptype");
                        String id = post.getString("id");
                        String text = post.getString("t");
                        String nickname = post.getString("c");
                        String date = post.getString("date");
                        String newFlag = post.getString("np");
                        String style = post.getString("bp");
                        String likes = post.getString("likes");
                        String noLikes = post.getString("nolikes");
                        String myLike = post.getString("mylike");
                        String pinnedFlag = post.getString("pop");
                        String postType = post.getString("type");
                        String imageUrl = post.getString("img");
                        String linkUrl = post.getString("url");
                        String linkLabel = post.getString("urlt");
                        String linkType = post.getString("urltype");
                        String photoStatus = post.getString("pa");
                        String extraPostInfo = post.getString("pstxt");
                        String alertFlag = post.getString("isalert");
                        // Only the first entry can set alertPosition, and the value set is 1.
                        if ((i == 0) && (alertFlag.equals("1"))) {
                            alertPosition = i+1;
                        }
                        String username = post.getString("uname");
                        String userId = post.getString("uid");
                        String mentions = post.getString("mentions");
                        String rating = post.getString("myrep");
                        String editable = post.getString("allowe");
                        String editTimeout = post.getString("allowetime");
                        String editedFlag = post.getString("edited");
                        String starCount = post.getString("mystar");
                        String starColor = post.getString("mystarclr");
                        String verifiedFlag = post.getString("isver");
                        String verifiedColor = post.getString("vericlr");
                        JSONArray subPosts = post.getJSONArray("sub");
                        if (viewType.equals("1")) {
                            // The first WallPost2 argument mirrors wptype, 1 here and 4 below, for
                            // the adapter to use.
                            posts.add(new WallPost2(1, userId, username, mentions, text, nickname, id, date, subPosts, newFlag, style,
                                    likes, noLikes, myLike, pinnedFlag, postType, imageUrl, linkUrl, linkLabel, linkType, photoStatus, 0, null, alertFlag, rating, editable, editTimeout, editedFlag, starCount, starColor, verifiedFlag, verifiedColor, extraPostInfo));
                        }
                        // Type-4 entries are shown only when the alerts cache was loaded and does
                        // not hold their id. If closedWallAlerts is null, every type-4 entry is dropped.
                        // Entries whose wptype is neither "1" nor "4" are skipped.
                        if (viewType.equals("4")) {
                            if (AppConfig.closedWallAlerts != null) {
                                if (!AppConfig.closedWallAlerts.containsKey(id)) {
                                    posts.add(new WallPost2(4, userId, username, mentions, text, nickname, id, date, subPosts, newFlag, style,
                                            likes, noLikes, myLike, pinnedFlag, postType, imageUrl, linkUrl, linkLabel, linkType, photoStatus, 0, null, alertFlag, rating, editable, editTimeout, editedFlag, starCount, starColor, verifiedFlag, verifiedColor, extraPostInfo));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The shared verifiedIcon is passed in and may be null if loading it failed in
            // onActivityCreated.
            return new WallAdapter(posts, verifiedIcon);
        }

        @Override
        protected void onPostExecute(WallAdapter adapter) {
            displayPosts(adapter);
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch; it hides the offline banner and the
            // go-to-top button and marks a load in progress.
            loadMode = 0;
            offlineText.setVisibility(View.GONE);
            scrollTopButton.setVisibility(View.GONE);
            wallReady = false;
            loading = true;
            // Posting to the layout's queue lets the spinner start after any pending layout pass.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            // Sizes are converted from dp with the task's context before the background work
            // begins.
            spacing = AppUtils.dpToPx(5, context);
            avatarSize = AppUtils.dpToPx(34, context);
            // Both values are reset at the start of every load.
            retryCount = 0;
            previewCount = 3;
        }


        /**
         * Attaches the edit, reply, report and scroll listeners before setting the adapter. A null
         * adapter keeps the old list, but wallReady is still set to true.
         */
        protected void displayPosts(WallAdapter adapter) {
            try {
                if (adapter != null) {
                    adapter.setEditListener(new WallAdapter.EditListener() {


                        @Override
                        public void onEdit(String postId, int position) {
                            // Only "verified" users must be logged in to edit; every other status
                            // goes straight on. position is saved so the list can return to this
                            // row after the edit.
                            if (AppConfig.userStatus.equals("verified")) {
                                if (!AppConfig.loggedIn) {
                                    AppUtils.showMessage("Please sign in to edit your post", WallFragment.this.context);
                                    return;
                                }
                            }
                            scrollTarget = position;
                            AppConfig.statsEnabled = false;
                            Intent intent = new Intent(getActivity(), FragmentWall_Editpost.class);
                            intent.putExtra("pid", postId);
                            getActivity().startActivityForResult(intent, AppConfig.wallPostRequestCode);
                        }
                    });

                    adapter.setReplyListener(new WallAdapter.ReplyListener() {
                        @Override
                        public void onReply(String postId, int position) {
                            // Same status gate as posting, but connectivity is checked before the
                            // nickname; consent comes last and, on first use, opens the reply
                            // screen from its dialog instead.
                            if (AppConfig.userStatus.equals("verified") ||
                                    AppConfig.userStatus.equals("deleted") || AppConfig.userStatus.equals("pending_new")) {
                                if (AppConfig.userStatus.equals("verified") || AppConfig.userStatus.equals("pending_new")) {
                                    if (!AppConfig.loggedIn) {
                                        showLoginRequired();
                                        return;
                                    }
                                }
                                if (AppConfig.userStatus.equals("deleted")) {
                                    AppUtils.showMessage("Cannot post using a deleted account", WallFragment.this.context);
                                    return;
                                }
                            }
                            if (AppUtils.isOnline(WallFragment.this.context)) {
                                if (AppConfig.nickname.equals("")) {
                                    showNicknameRequired();
                                    return;
                                }
                            } else {
                                AppUtils.showMessage("Please go online to be able to reply", WallFragment.this.context);
                                return;
                            }
                            if (!ensureConsent(2, position, postId)) {
                                return;
                            }
                                scrollTarget = position;
                                AppConfig.statsEnabled = false;
                                Intent intent = new Intent(getActivity(), FragmentWall_Reply.class);
                                intent.putExtra("pid", postId);
                                getActivity().startActivityForResult(intent, AppConfig.wallPostRequestCode);

                            }
                        });
                    adapter.setReportListener(new WallAdapter.ReportListener() {
                        @Override
                        public void onReport(String postId) {
                            reportPost(postId);
                        }
                    });
                    adapter.setScrollToEndListener(new WallAdapter.ScrollToEndListener() {
                        @Override
                        public void onScrollToEnd(int position) {
                            try {
                                // Asks the layout manager to place row position+1 with an offset
                                // equal to the list's height; any exception is ignored.
                                layoutManager.scrollToPositionWithOffset(position + 1, layoutManager.getHeight());
                            } catch (Exception err) {

                            }
                        }
                    });

                    wallList.setAdapter(adapter);
                    ItemTracker itemTracker = new ItemTracker(adapter);


                }
                // Set even when the adapter was null, once the listener setup has completed
                // without an exception.
                wallReady = true;
            } catch (Exception err) {
                Log.d("ddd", err.toString());
            }
            //Offline mode
            if (loadMode == 1) {
                try {
                    String lastDate = prefs.getString("walllastdate", "");
                    offlineText.setVisibility(View.VISIBLE);
                    if (lastDate.equals("")) {
                        offlineText.setText("Offline mode");
                    } else {
                        offlineText.setText("Offline mode, last update: " + lastDate);
                    }
                } catch (Exception err) {
                    offlineText.setVisibility(View.GONE);
                }
            } else {
                try {
                    offlineText.setVisibility(View.GONE);
                    String timestamp = (new SimpleDateFormat("dd MMM yyyy HH:mm")).format(new Date());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("walllastdate", timestamp);
                    editor.apply();
                } catch (Exception err) {
                    offlineText.setVisibility(View.GONE);
                }
            }
            // Only one of these messages can appear, since errorState holds a single value per
            // load.
            if (errorState == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
            if (errorState == 2) {
                AppUtils.showMessage("Error retrieving wall posts. Check your internet connection and click refresh to try again", context);
            }
            try {
                // Any exception from the host's callback is swallowed, so the spinner below is
                // still stopped.
                listener.onCountersChanged();

            } catch (Exception err) {

            }

            loading = false;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            // Scroll restore after returning from reply or edit. It waits 1000 ms for the new
            // adapter to lay out. With newRepliesOnTop "0" it goes back to the saved row. Otherwise
            // it goes to alertPosition + 1. scrollTarget is cleared only inside the delayed
            // runnable, so a second load within that second sees the same target.
            if (scrollTarget > -1) {
                if (AppConfig.newRepliesOnTop.equals("0")) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {
                                layoutManager.scrollToPositionWithOffset(scrollTarget + 1, layoutManager.getHeight());
                            } catch (Exception err) {
                            }

                            scrollTarget = -1;
                        }
                    }, 1000);

                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {
                                layoutManager.scrollToPositionWithOffset(alertPosition + 1, layoutManager.getHeight());
                            } catch (Exception err) {
                            }
                            scrollTarget = -1;
                        }
                    }, 1000);
                }
            }
            // "10" hides the tips bar. Each other code shows its own string in the current
            // language; for example, "40" with "gr" shows filterview40_gr. With another language
            // the bar is shown with whatever text it already had.
            if (filterCode.equals("10")) {
                filterTipsButton.setText("");
                filterTipsButton.setVisibility(View.GONE);
                filterTipsLayout.setVisibility(View.GONE);
            }
            if (filterCode.equals("20")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview20_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview20_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
            if (filterCode.equals("30")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview30_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview30_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
            if (filterCode.equals("40")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview40_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview40_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
            if (filterCode.equals("50")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview50_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview50_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
            if (filterCode.equals("60")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview60_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview60_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
            if (filterCode.equals("70")) {
                if (AppConfig.language.equals("en")) {
                    filterTipsButton.setText(getString(R.string.filterview70_en));
                }
                if (AppConfig.language.equals("gr")) {
                    filterTipsButton.setText(getString(R.string.filterview70_gr));
                }
                filterTipsButton.setVisibility(View.VISIBLE);
                filterTipsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Implemented by the host activity; displayPosts calls it once at the end of each load that
     * reaches onPostExecute, and a cancelled load does not call it.
     */
    public interface OnCountersListener {
        public void onCountersChanged();
    }
}
