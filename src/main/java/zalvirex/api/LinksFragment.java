/*
 * Shows a feed of links fetched as JSON from the server, with Latest, Popular and Videos tabs, an
 * optional source list, a search popup and a dispatcher for taps. onActivityCreated restores the
 * cached tap-action, read-link and source maps, builds linksUrl and wires the buttons. initSources
 * then either loads links or first fetches the user's source checks. Each load runs LinksLoadTask,
 * which fetches or reads the cached JSON in the background, turns it into WallPost rows and then
 * replaces the adapter or splices rows into it. Taps go through handleLinkAction, whose type "1"
 * path resolves the link in LinkOpenTask and opens it in a custom tab, the browser or ViewLink.
 * The tasks and handlers share linksUrl, baseLinksUrl, appendMode, loading and pendingPosition,
 * plus many AppConfig statics.
 */
package zalvirex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement all four listener interfaces declared here, or onAttach throws
 * before the fragment is usable.
 */
public class LinksFragment extends Fragment {
    private RecyclerView linksView;
    private ListView sourcesList;
    /**
     * Holds the most recent link-resolving task so that onDestroy can cancel it while it is still
     * running.
     */
    private LinkOpenTask linkOpenTask;

    /* Required for Chrome custom tabs support */
    CustomTabsClient customTabsClient;
    /**
     * Assigned only in onCustomTabsServiceConnected, so its value when openLinkUrl builds the
     * intent depends on whether an earlier bind has already connected.
     */
    CustomTabsSession customTabsSession;
    /**
     * Replaced with a new connection object on each custom tab open in openLinkUrl.
     */
    CustomTabsServiceConnection customTabsConnection;

    /**
     * Rebuilt on each custom tab open; only its intent flags, package and referrer extra are
     * changed after build.
     */
    CustomTabsIntent customTabsIntent;

    /* End of Chrome Custom Tabs code block */

    /* Host activity listeners */
    OnChangeDisplayTypeListener displayTypeListener;
    /**
     * All four listeners are set in onAttach from the host context, which throws if any interface
     * is missing.
     */
    OnNotifyCountersListener countersListener;
    OnGoToTabListener goToTabListener;
    OnCheckPendingLinkListener pendingLinkListener;

    /**
     * Set in onActivityCreated and set again in showLinkItems; the "applinksdisplay" key gives the
     * &limit value, with "40" when unset.
     */
    SharedPreferences preferences;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The URL the next LinksLoadTask will fetch. Tab buttons, the source list, loadLinks with
     * showLatest and the "-1" load-more action all rebuild it; onActivityCreated replaces this
     * initial value with one using the limit preference.
     */
    private String linksUrl = AppConfig.latestUrl + "&limit=40&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
            "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
            "&dt=" + AppConfig.linksDisplayType;

    /**
     * The URL of the last full (non-append) load, copied from linksUrl in showLinkItems. Load-more
     * appends "&lr=" to this value, so repeated load-more taps never stack several &lr parameters.
     */
    private String baseLinksUrl = AppConfig.latestUrl + "&limit=40&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
            "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
            "&dt=" + AppConfig.linksDisplayType;

    /**
     * True only from a "-1" action until showLinkItems finishes. It stops the cache from being
     * written or read and makes the result replace the tapped row instead of the whole adapter.
     */
    boolean appendMode = false;

    /**
     * Date of the first type "1" or "2" item in the last parsed response; cleared in onPreExecute
     * and stored as "last_update" after each load.
     */
    String lastUpdate = "";

    private Context context = null;

    /**
     * Looked up in onViewCreated; the handlers guard each button for null before wiring it.
     */
    Button latestButton = null, popularButton = null, videosButton = null, searchButton = null;
    ImageButton settingsButton = null;

    int doneIcon = 0;

    TextView offlineText = null;
    TextView sourcesText = null;
    /**
     * 1 only when the layout carries a sources list; onRefresh keeps the "&source" filter in the
     * URL only in that case.
     */
    int sourcesAvailable = 0;

    Drawable latestIcon = null, popularIcon = null, videoIcon = null, searchIcon = null;

    int feedType = 1; // 1 Latest, 2 Popular, 3 Videos

    /**
     * "0" means all sources. Set by source list taps and read by the tab buttons to decide whether
     * to append "&source=".
     */
    String sourceId = "0";

    /**
     * Row position of the last handled action. In append mode showLinkItems replaces the row at
     * this position with the new items, then resets it to -1.
     */
    int pendingPosition = -1;

    /**
     * True from onPreExecute until the end of showLinkItems; setMenuVisibility skips its reload
     * while it is set.
     */
    boolean loading = false;

    int pageIndex = 0;
    int pageSize = 6;

    JSONArray links = null;
    /**
     * 0 on success, 1 when fetching threw, 2 when the online fetch returned null and the cache was
     * tried instead; showLinkItems picks its message from it.
     */
    private int linksError = 0;
    /**
     * 1 when the last load read the cache because the device was offline, which makes
     * showLinkItems show the offline banner.
     */
    private int offlineFlag = 0;

    /**
     * Rebuilt before each SourcesLoadTask so the current language is sent.
     */
    private String sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" + AppConfig.apiKey +
            "&lang=" + AppConfig.language;

    private String userSourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" +
            AppConfig.apiKey + "&lang=" + AppConfig.language;

    /**
     * Shared by SourcesLoadTask and UserSourcesLoadTask; each overwrites it with the array it
     * parsed.
     */
    JSONArray sources = null;
    private int sourcesError = 0;
    private int userSourcesError = 0;

    /* Main Fragment lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context is taken from getContext on API 23 and later and from getActivity before
        // that; onDestroy later sets it to null.
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // M and above api calls
            context = getContext();
        } else {
            context = getActivity();
        }

        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_latest, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Setup any handles to view objects here
        linksView = view.findViewById(R.id.rvlinks);
        swipeRefreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        sourcesList = view.findViewById(R.id.listView0);
        offlineText = view.findViewById(R.id.offlinetext);
        sourcesText = view.findViewById(R.id.textView1);

        latestButton = view.findViewById(R.id.latestlink);
        popularButton = view.findViewById(R.id.popularlink);
        videosButton = view.findViewById(R.id.videoslink);
        searchButton = view.findViewById(R.id.searchlink);

        // Latest starts bold because feedType starts at 1, the Latest feed.
        latestButton.setTypeface(Typeface.DEFAULT_BOLD);

        settingsButton = view.findViewById(R.id.linkssettings);
    }

    /**
     * Sets the three tab labels in English when the language is "en" and in Greek for any other
     * value. The null checks let it run before onViewCreated has found the buttons.
     */
    public void updateButtonLabels () {
        if (latestButton != null)
        {
            if (AppConfig.language.equals("en"))
            {
                latestButton.setText("Latest");
            } else {
                latestButton.setText("Tελευταία");
            }
        }
        if (popularButton != null)
        {
            if (AppConfig.language.equals("en"))
            {
                popularButton.setText("Popular");
            } else {
                popularButton.setText("Δημοφιλέστερα");
            }
        }
        if (videosButton != null)
        {
            if (AppConfig.language.equals("en"))
            {
                videosButton.setText("Videos");
            } else {
                videosButton.setText("Βίντεο");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences must be read here, before the URL rebuild below uses the "applinksdisplay"
        // limit.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        //Setup view objects and events here

        linksView.setLayoutManager(new LinearLayoutManager(this.context));
        // Fixed size lets the RecyclerView skip a full relayout when adapter content changes.
        linksView.setHasFixedSize(true);
        linksView.addItemDecoration(new DividerDecoration(this.context));

        // Taps are handled only when online. Each tap updates the item's read or hidden state,
        // persists the matching map, then calls handleLinkAction 220 ms later.
        linksView.addOnItemTouchListener(new ItemTouchListener(context, linksView, new ItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View childView, final int position) {
                try {
                    if (AppUtils.isOnline(context)) {
                        // The adapter is null before the first successful load, in which case the
                        // tap does nothing.
                        final FeedAdapter adapter = (FeedAdapter) linksView.getAdapter();
                        if (adapter != null) {
                            final WallPost post = adapter.getItem(position);

                            // A "singletaphide" item acts once and then disappears. Its key goes
                            // into doneTapActions, where only the key matters and the value is null.
                            // The cache is saved to disk, and the row is removed 220 ms later.
                            if (post.tapAction.equals("singletaphide")) {
                                if (AppConfig.doneTapActions == null) {
                                    AppConfig.doneTapActions = new HashMap<String, String>();
                                }

                                // hide this item from the list?
                                if (!AppConfig.doneTapActions.containsKey (post.linkId)) {

                                    AppConfig.doneTapActions.put(post.linkId, null);
                                    AppUtils.saveMap(AppConfig.doneTapActions, context, AppConfig.cacheTapActionsFile);

                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            // Removes by the position captured at tap time, not by
                                            // item identity.
                                            adapter.removeItem(position);
                                        }
                                    }, 220);
                                }
                            } else {
                                // Both branches mark the post as viewed; markReadLinks only
                                // selects status "1" over "2".
                                if (AppConfig.markReadLinks) {
                                    post.status = "1"; // mark as viewed
                                } else
                                {
                                    post.status = "2"; // mark as viewed
                                }

                                // mark as read
                                if (!post.linkType.equals ("500"))
                                {
                                    post.readFlag = 1;
                                }

                                // add to cache
                                if (AppConfig.readLinks == null) {
                                    AppConfig.readLinks = new HashMap<String, String>();
                                }

                                // Only the key matters here; saving the whole map after each new
                                // id keeps the read state across restarts.
                                if (!AppConfig.readLinks.containsKey (post.linkId) && !post.linkType.equals ("500")) {
                                    AppConfig.readLinks.put(post.linkId, null);
                                    AppUtils.saveMap(AppConfig.readLinks, context, AppConfig.cacheLinksFile);
                                }
                            }

                            // Taps from the list pass polls as true. markRead follows
                            // handleLinkAction only for rows that stay in the list and are not
                            // type "500".
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    handleLinkAction(post.linkId, post.source, post.title, post.linkType, post.actionUrl, position, true);

                                    if (adapter != null && !post.tapAction.equals("singletaphide") && !post.linkType.equals ("500")) {
                                        adapter.markRead(position);
                                    }
                                }
                            }, 220); // wait 220ms before handling the tap
                        }

                    } else {
                        if (AppConfig.language.equals ("en")) {
                            AppUtils.showMessage (getResources().getString(R.string.off_en), getActivity());
                        } else {
                            AppUtils.showMessage (getResources().getString(R.string.off_gr), getActivity());
                        }
                    }
                } catch (Exception ex) {}
            }

            // Long presses are accepted but do nothing.
            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));

        swipeRefreshLayout.setColorSchemeColors (AppConfig.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clear any possible leftover parameters
                int filterPos = linksUrl.indexOf("&lr");
                if (filterPos > 0) {
                    linksUrl = linksUrl.substring(0, filterPos);
                }

                // clear any possible filters
                if (sourcesAvailable == 0)
                {
                    filterPos = linksUrl.indexOf("&source");
                    if (filterPos > 0) {
                        linksUrl = linksUrl.substring(0, filterPos);
                    }
                }

                // Neither shows the offline toast nor forces Latest, so the current tab and filter
                // are reloaded.
                loadLinks(false, false); // Sync posts
            }
        });

        // The three maps are restored from their cache files before the source parameters below
        // are built from savedSources.
        AppConfig.doneTapActions = AppUtils.loadMap(context, AppConfig.cacheTapActionsFile);
        AppConfig.readLinks = AppUtils.loadMap(context, AppConfig.cacheLinksFile);
        AppConfig.savedSources = AppUtils.loadMap(context, AppConfig.cacheSavedSourcesFile);
        // Called only after readLinks and doneTapActions are restored.
        pendingLinkListener.onCheckPendingLink();

        // build the source filter parameters
        AppConfig.includedSources = AppUtils.buildSourceParam (AppConfig.savedSources, "1");
        AppConfig.excludedSources = AppUtils.buildSourceParam (AppConfig.savedSources, "0");

        // Same as the field initializer, except the limit comes from the "applinksdisplay"
        // preference.
        linksUrl = AppConfig.latestUrl + "&limit=" +  preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                "&dt=" + AppConfig.linksDisplayType;

        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Open Settings panel
                    Intent intent = new Intent(getActivity(), LinksSettings.class);

                    // REORDER_TO_FRONT brings an existing settings activity forward instead of
                    // stacking a new one.
                    intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // Started through the activity, so the result with request code
                    // AppConfig.linksSettingsRequestCode goes to the activity.
                    getActivity().startActivityForResult(intent, AppConfig.linksSettingsRequestCode);
                }
            });
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Point p = new Point();
                    p.x = 100;
                    p.y = 100;
                    showSearchPopup(v.getContext(), p);
                }
            });
        }

        // get drawables
        try {
            latestIcon = ContextCompat.getDrawable(context, R.drawable.sub_latest_24dp);
            popularIcon = ContextCompat.getDrawable(context, R.drawable.sub_popular_24dp);
            videoIcon = ContextCompat.getDrawable(context, R.drawable.sub_video_24dp);
            searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_search_black_24dp);
            // Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, draws nothing without them.
            latestIcon.setBounds(0, 0, latestIcon.getMinimumWidth(), latestIcon.getMinimumHeight());
            popularIcon.setBounds(0, 0, popularIcon.getMinimumWidth(), popularIcon.getMinimumHeight());
            videoIcon.setBounds(0, 0, videoIcon.getMinimumWidth(), videoIcon.getMinimumHeight());
            searchIcon.setBounds(0, 0, videoIcon.getMinimumWidth(), videoIcon.getMinimumHeight());
            // The active tab's icon gets the subtab color; the others get subtabfade3.
            latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
            popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
            videoIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
            searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {}

        doneIcon = R.drawable.ic_done_grey600_18dp;

        if (latestButton != null)
        {
            if (AppConfig.language.equals ("en"))
            {
                latestButton.setText ("Latest");
            } else {
                latestButton.setText ("Tελευταία");
            }
            latestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // feedType changes even when offline, so a later source list tap builds the
                    // URL for this tab.
                    feedType = 1;
                    if (AppUtils.isOnline (context)) {
                        // With sourceId "0" no "&source=" is added and the saved include and
                        // exclude lists apply.
                        if (sourceId.equals ("0")) {
                            linksUrl = AppConfig.latestUrl + "&limit=" +  preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                                    "&dt=" + AppConfig.linksDisplayType;
                        } else {
                            linksUrl = AppConfig.latestUrl + "&limit=" + preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                                    "&dt=" + AppConfig.linksDisplayType + "&source=" + sourceId;
                        }

                        // Shows the offline toast on failure and keeps the URL just built.
                        loadLinks (true, false);

                        // Text colour, icon tint, drawable and bold typeface all move to the
                        // Latest tab; the other two handlers do the same for their own tab.
                        latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                        popularButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));
                        videosButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));

                        latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        videoIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);

                        latestButton.setCompoundDrawables (latestIcon, null,null,null);
                        popularButton.setCompoundDrawables (popularIcon,null,null,null);
                        videosButton.setCompoundDrawables (videoIcon,null,null,null);

                        latestButton.setTypeface (Typeface.DEFAULT_BOLD);
                        popularButton.setTypeface (Typeface.DEFAULT);
                        videosButton.setTypeface (Typeface.DEFAULT);
                    } else {
                        // Offline, nothing changes: no load runs and the tab styling stays as it
                        // was.
                        AppUtils.showMessage ("Please go online to view latest links", context);
                    }
                }
            });
        }

        if (popularButton != null)
        {
            if (AppConfig.language.equals ("en"))
            {
                popularButton.setText ("Popular");
            } else {
                popularButton.setText ("Δημοφιλέστερα");
            }

            popularButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    feedType = 2;

                    if (AppUtils.isOnline (context)) {
                        // Popular URLs carry no usources or uexsources parameters, and with a
                        // source set they also omit vcode.
                        if (sourceId.equals ("0")) {
                            linksUrl = AppConfig.popularUrl + "&limit=" +  preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType;
                        } else {
                            linksUrl = AppConfig.popularUrl + "&limit=" +  preferences.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.timeZone + "&lang=" + AppConfig.language + "&dt=" +
                                    AppConfig.linksDisplayType + "&source=" + sourceId;
                        }

                        loadLinks (true, false);

                        latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                        popularButton.setTextColor (ContextCompat.getColor (context, R.color.subtab));
                        videosButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));

                        latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                        videoIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);

                        latestButton.setCompoundDrawables (latestIcon, null,null,null);
                        popularButton.setCompoundDrawables (popularIcon,null,null,null);
                        videosButton.setCompoundDrawables (videoIcon,null,null,null);

                        latestButton.setTypeface (Typeface.DEFAULT);
                        popularButton.setTypeface (Typeface.DEFAULT_BOLD);
                        videosButton.setTypeface (Typeface.DEFAULT);
                    } else {
                        AppUtils.showMessage ("Please go online to view popular links", context);
                    }
                }
            });
        }

        if (videosButton != null)
        {
            if (AppConfig.language.equals ("en"))
            {
                videosButton.setText ("Videos");
            } else {
                videosButton.setText ("Βίντεο");
            }

            videosButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    feedType = 3;

                    if (AppUtils.isOnline (context)) {
                        // Built like the Popular URLs, on videosUrl instead.
                        if (sourceId.equals ("0")) {
                            linksUrl = AppConfig.videosUrl + "&limit=" +  preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType;
                        } else {
                            linksUrl = AppConfig.videosUrl + "&limit=" + preferences.getString("applinksdisplay", "40") + "&tzone=" + AppConfig.timeZone + "&lang=" + AppConfig.language + "&dt=" +
                                    AppConfig.linksDisplayType + "&source=" + sourceId;
                        }

                        loadLinks (true, false);

                        latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtabfade));
                        popularButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));
                        videosButton.setTextColor (ContextCompat.getColor (context, R.color.subtab));

                        latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                        videoIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);

                        latestButton.setCompoundDrawables (latestIcon, null,null,null);
                        popularButton.setCompoundDrawables (popularIcon,null,null,null);
                        videosButton.setCompoundDrawables (videoIcon,null,null,null);

                        latestButton.setTypeface (Typeface.DEFAULT);
                        popularButton.setTypeface (Typeface.DEFAULT);
                        videosButton.setTypeface (Typeface.DEFAULT_BOLD);
                    } else {
                        AppUtils.showMessage ("Please go online to view popular links", context);
                    }
                }
            });
        }

        // init sources
        sourcesAvailable = 0;

        if (AppUtils.hasSourcesList (R.layout.fragment_latest, getActivity())) {
            sourcesAvailable = 1;
            // The sources list loads only while the fragment is attached, since the task posts
            // back into its views.
            if (isAdded()) {
                if (sourcesText != null) {
                    if (AppConfig.language.equals("en")) {
                        sourcesText.setText("Sources");
                    } else {
                        sourcesText.setText("Πηγές");
                    }
                }

                sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" + AppConfig.apiKey +
                        "&lang=" + AppConfig.language;

                // Runs in parallel with initSources below; the link feed does not wait for the
                // source list.
                new SourcesLoadTask (getActivity()).execute ();
            }
        }

        // Runs whether or not a sources list exists.
        initSources();
    }

    /**
     * With saved source choices the feed loads at once. Otherwise UserSourcesLoadTask fetches them
     * and its applySourceChecks starts the load. If the fragment is not attached, no load starts.
     * An exception here falls back to a plain load.
     */
    private void initSources() {
        try {
            if (AppConfig.savedSources != null && AppConfig.savedSources.size() > 0) {
                loadLinks(true, false);
            } else {
                // no saved source selection yet, load the user's sources first
                if (isAdded()) {
                    userSourcesUrl = AppConfig.baseUrl + "mobile_json_user_sources.aspx?key=" +
                            AppConfig.apiKey + "&lang=" + AppConfig.language;

                    new UserSourcesLoadTask(getActivity()).execute();
                }
            }
        } catch (Exception ex) {
            loadLinks (true, false);
        }
    }

    /**
     * Reloads the source list with the current language; does nothing when the layout has no
     * sources list.
     */
    public void loadSourceList () {
        if (AppUtils.hasSourcesList (R.layout.fragment_latest, getActivity())) {
            sourcesUrl = AppConfig.baseUrl + "mobile_json_sources.aspx?key=" + AppConfig.apiKey +
                    "&lang=" + AppConfig.language;

            new SourcesLoadTask (getActivity()).execute ();
        }
    }

    /**
     * Opens an item by id at most once. An id already in readLinks, a null id or an empty id
     * does nothing. It opens as content type "1" with position -1 and polls off.
     */
    public void loadLinkItem (String itemId, String itemTitle) {
        try {
            if (itemId != null && !itemId.equals("")) {
                if (AppConfig.readLinks == null) {
                    AppConfig.readLinks = new HashMap<String, String>();
                }

                if (!AppConfig.readLinks.containsKey (itemId)) {

                    // The id is stored and saved before the open starts, so the same id is never
                    // opened again, even after a restart.
                    AppConfig.readLinks.put(itemId, "");
                    AppUtils.saveMap(AppConfig.readLinks, context, AppConfig.cacheLinksFile);

                    // A null title becomes "" because the ViewLink fallback in openLinkUrl starts
                    // only when id, source and title are all non-null.
                    if (itemTitle == null) {
                        itemTitle = "";
                    }

                    handleLinkAction(itemId, "", itemTitle, "1", "", -1, false);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Dispatches on contentType and always returns true. "1" resolves the link through
     * LinkOpenTask. "-1" loads more into the row at position. "2", "200" and "500" open url with
     * ACTION_VIEW. "100" shows url in an alert, "300" switches tab, "400" opens help and "600" sends an
     * info-tags request. Any other value does nothing.
     */
    public boolean handleLinkAction (String itemId, String itemSource, String itemTitle, String contentType, String url, int position, boolean polls)
    {
        // Stored for every type, though only the "-1" path reads it, when showLinkItems splices
        // the new rows.
        this.pendingPosition = position;
        // Taps from the list pass true and loadLinkItem passes false; type "400" turns polls on
        // regardless.
        AppConfig.pollsEnabled = polls;
        AppConfig.statsEnabled = false;

        if (contentType.equals ("1"))
        {
            if (isAdded()) {
                // The task holds the fragment's context; if the fragment is detached nothing is
                // started but true is still returned.
                linkOpenTask = new LinkOpenTask(context, itemId, itemSource, itemTitle);
                // params[0] is the lookup URL and params[1] the team code, as fetchLinkUrl reads
                // them.
                linkOpenTask.execute(AppConfig.baseUrl + "viewlinkAsync.aspx?os=android&link=" + itemId + "&tc=" +
                        AppConfig.teamCode, AppConfig.teamCode);
            }

            return true;
        } else {
            // Load-more: with baseLinksUrl base, item id "987" gives base + "&lr=987", and the
            // result replaces the tapped row.
            if (contentType.equals ("-1")) {
                appendMode = true;
                linksUrl = baseLinksUrl + "&lr=" + itemId;
                loadLinks(false, false);
                return true;
            } else {
                // Unlike "200" and "500", this branch does not check that url is non-empty before
                // parsing it.
                if (contentType.equals("2")) {
                    Uri webpage = Uri.parse(url);

                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no installed app can handle the URI, in
                    // which case nothing opens.
                    if (launchIntent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(launchIntent);
                    }
                    return true;
                } else if (contentType.equals("100")) {
                    // url must be non-null for these types. List taps pass the post's actionUrl.
                    if (url.length() > 0) {
                        AppUtils.showAlert(url, context, false);
                    }

                    return true;
                } else if (contentType.equals("200")) {
                    if (url.length() > 0) {
                        Uri webpage = Uri.parse(url);

                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (launchIntent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(launchIntent);
                        }
                    }

                    return true;
                } else if (contentType.equals("300")) {
                    if (url.length() > 0) {
                        // The host activity decides which tab the url names.
                        goToTabListener.onGoToTab(url);
                    }

                    return true;
                } else if (contentType.equals("400")) {
                    AppConfig.pollsEnabled = true;
                    startActivity(new Intent(context, User_Help.class));

                    return true;
                } else if (contentType.equals("500")) {
                    if (url.length() > 0) {
                        Uri webpage = Uri.parse(url);

                        Intent launchIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        if (launchIntent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(launchIntent);
                        }
                    }

                    return true;
                } else if (contentType.equals("600")) {
                    if (url.length() > 0) {
                        String urlInfo = "";

                        try {
                            // The url is form-encoded into btag, so "a b&c" becomes "a+b%26c"; the
                            // catch sends it unencoded.
                            urlInfo = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" +
                                    AppConfig.versionCode + "&btag=" + URLEncoder.encode(url, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            urlInfo = AppConfig.infoTagsUrl + "&lang=" + AppConfig.language + "&vcode=" +
                                    AppConfig.versionCode + "&btag=" + url;

                            e.printStackTrace();
                        }

                        // The info-tags request runs in its own task; its result is not read here.
                        new WebTasks.LoadUrlTask (context, urlInfo).execute ();
                    }

                    return true;
                }
            }
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        // Each of the four interfaces is checked in turn and the first one missing throws a
        // RuntimeException naming the context.
        super.onAttach(context);
        if (context instanceof OnChangeDisplayTypeListener) {
            displayTypeListener = (OnChangeDisplayTypeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChangeDisplayTypeListener");
        }

        if (context instanceof OnNotifyCountersListener) {
            countersListener = (OnNotifyCountersListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnNotifyCountersListener");
        }

        if (context instanceof OnGoToTabListener) {
            goToTabListener = (OnGoToTabListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGoToTabListener");
        }

        if (context instanceof OnCheckPendingLinkListener) {
            pendingLinkListener = (OnCheckPendingLinkListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCheckPendingLinkListener");
        }
    }

    /**
     * When the page becomes visible, the Latest feed reloads, but only if no load is running and
     * linksCount is not "0". context is null after onDestroy.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible) {
            if (context != null && getActivity () != null)
            {
                if (!loading && !AppConfig.linksCount.equals ("0")) {
                    // showLatest true forces the Latest tab and the current
                    // AppConfig.sourceFilterId onto the URL before loading.
                    loadLinks (true, true);
                }
            }
        }

        super.setMenuVisibility(visible);
    }

    /* Fragment lifecycle ends here */
    public void loadLinks (boolean showError, boolean showLatest)
    {
        // Online, the server is queried and the cache refreshed; offline, the same task reads the
        // cached response.
        if (AppUtils.isOnline (this.context)) {
            // try to fetch the real deal
            AppConfig.offlineMode = false;

            if (showLatest) {
                feedType = 1;

                // An empty sourceFilterId yields a trailing "&source=" with no value.
                linksUrl = AppConfig.latestUrl + "&limit=" + preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                        "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                        "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.sourceFilterId;

                // Styling mirrors the Latest button handler, since this path switches to the
                // Latest tab.
                latestButton.setTextColor(ContextCompat.getColor(context, R.color.subtab));
                popularButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));
                videosButton.setTextColor (ContextCompat.getColor (context, R.color.subtabfade));

                latestIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtab), PorterDuff.Mode.SRC_ATOP);
                popularIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);
                videoIcon.setColorFilter(ContextCompat.getColor(context, R.color.subtabfade3), PorterDuff.Mode.SRC_ATOP);

                latestButton.setCompoundDrawables (latestIcon, null,null,null);
                popularButton.setCompoundDrawables (popularIcon,null,null,null);
                videosButton.setCompoundDrawables (videoIcon,null,null,null);

                latestButton.setTypeface (Typeface.DEFAULT_BOLD);
                popularButton.setTypeface (Typeface.DEFAULT);
                videosButton.setTypeface (Typeface.DEFAULT);
            }

            // Clears any "(offline)" suffix left from an earlier offline load.
            getActivity ().setTitle(getResources ().getString(R.string.app_name));

            // In append mode the banner stays as it is, so the current feed state is not hidden
            // during load-more.
            if (!appendMode) {
                offlineText.setVisibility(View.GONE);
            }

            // context is null after onDestroy, so a late call starts no task.
            if (isAdded() && context != null) {
                new LinksLoadTask (context).execute();
            }
        } else {
            // try to fetch offline links
            AppConfig.offlineMode = true;

            if (showLatest) {
                linksUrl = AppConfig.latestUrl + "&limit=" + preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                        "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                        "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.sourceFilterId;
            }

            // The title marks offline mode; it returns to plain when a later online load runs.
            if (isAdded()) {
                getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
            }

            if (AppConfig.language.equals ("en"))
            {
                // lastUpdate here still holds the previous load's date. onPreExecute hides this
                // text and clears lastUpdate, and showLinkItems shows the banner again with the
                // cached date.
                offlineText.setText ("Offline mode, last updated: " + lastUpdate);
            } else {
                offlineText.setText("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdate);
            }

            offlineText.setVisibility(View.VISIBLE);

            // The offline toast appears only when the caller asks for errors, which refreshes and
            // source taps do not.
            if (showError) {
                if (AppConfig.language.equals ("en"))
                {
                    AppUtils.showMessage (getResources().getString(R.string.offalert_en), context);
                } else {
                    AppUtils.showMessage (getResources().getString(R.string.offalert_en), context);
                }
            }

            if (isAdded())
            {
                new LinksLoadTask (context).execute();
            }
        }
    }

    /* Async Task Loaders to avoid blocking Content Provider calls on the main thread */
    private class LinksLoadTask extends AsyncTask<Void, Void, FeedAdapter> {
        /**
         * Shadows the fragment's context, so a task keeps working with the context it was given
         * after onDestroy.
         */
        private Context context;
        /**
         * tapItemCount counts tap-action items not yet done; nonHeaderCount counts those that are
         * not headers. Both decide which header rows survive.
         */
        int nonHeaderCount = 0, tapItemCount = 0;
        /**
         * Extra value of the last type "500" row kept, passed to FeedAdapter.
         */
        String adPlacementId = "";

        public LinksLoadTask (Context ctx) {
            this.context = ctx;
        }

        @Override
        protected FeedAdapter doInBackground(Void... params) {
            // Runs off the main thread and reads the fragment's linksUrl and appendMode as they
            // are at that moment.
            return loadLinkItems(params);
        }

        @Override
        protected void onPostExecute(FeedAdapter result) {
            // Runs on the main thread, so all view updates happen in showLinkItems.
            showLinkItems (result);
        }

        @Override
        protected void onPreExecute() {
            // Resets paging and lastUpdate and sets loading before the background work starts.
            pageIndex = 0;
            pageSize = 6;
            loading = true;
            lastUpdate = "";

            // Posting queues the spinner call behind any pending layout pass of the refresh view.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing (true);
                }
            });

            offlineFlag = 0;
            // Hidden at the start of each load; showLinkItems decides again whether to show it.
            offlineText.setVisibility(View.GONE);

            // Online with a source filter, the header shows whose links these are.
            if (!AppConfig.offlineMode) {
                // An empty sourceFilterId means no one-off source filter is active.
                if (!AppConfig.sourceFilterId.equals("")) {
                    offlineText.setText("Links from " + AppConfig.sourceFilterName);

                    offlineText.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Produces an adapter of parsed rows, or null when neither the server nor the cache gave
         * any JSON.
         */
        protected FeedAdapter loadLinkItems (Void... params)
        {
            ArrayList<WallPost> posts = new ArrayList<WallPost>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject jsonObj  = null;
            String cacheFile = AppConfig.cacheLatestFile;

            try {
                linksError = 0;

                // Connectivity is checked again here, so the result may differ from the check made
                // in loadLinks.
                if (AppUtils.isOnline (context)) {
                    jsonObj = apiClient.fetchJson(linksUrl, AppConfig.teamCode);

                    if (jsonObj != null) {
                        // Only full loads are cached, so the cache always holds a first page
                        // rather than a load-more batch.
                        if (!appendMode) {
                            // save last response to cache
                            apiClient.writeToFile(jsonObj.toString(), context, cacheFile);
                        }
                    } else {
                        // fall back on the last cached response
                        if (!appendMode) {
                            // In append mode nothing is read from the cache, so jsonObj stays null
                            // and the method returns null.
                            jsonObj = apiClient.readFromFile (context, cacheFile);
                        }

                        // Set even when the cache supplied data, so the user sees cached rows
                        // together with the error banner.
                        linksError = 2;
                    }

                    offlineFlag = 0;
                } else {
                    jsonObj = apiClient.readFromFile (context, cacheFile);
                    offlineFlag = 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("TAG", ex.toString());

                // jsonObj may still hold a value assigned before the exception, in which case
                // parsing continues below.
                linksError = 1;
            }

            if (jsonObj == null) {
                // In append mode a null result makes result.getItems() throw in showLinkItems,
                // whose catch leaves the list unchanged.
                return null;
            }

            try {
                // getString throws for any missing key, ending the loop; rows built before that
                // point are kept.
                links = jsonObj.getJSONArray("links");
                WallPost post = null;

                for (int i = 0; i < links.length(); i++) {
                    JSONObject link = links.getJSONObject(i);
                    String linkId = link.getString("id");
                    String linkTitle = link.getString("title");
                    String linkSrc = link.getString("src");
                    String linkUrl = link.getString("surl");
                    String linkLogo = link.getString("slogo");
                    String linkImg = link.getString("img");
                    String linkDate = link.getString("date");
                    String linkPdate = link.getString("pdate");
                    String linkType = link.getString("type");
                    String extra = link.getString("extra");
                    String tapAction = link.getString("tapaction");

                    // Example: if the first type "1" item has date "10:05", lastUpdate stays
                    // "10:05" for the rest of the array.
                    if (linkType.equals ("1") || linkType.equals ("2")) {
                        if (lastUpdate.equals ("")) {
                            lastUpdate = linkDate;
                        }
                    }

                    // A non-empty site becomes bracketed, so src "News24" and surl "x.org" display
                    // as "News24 (x.org)".
                    if (!linkUrl.equals ("")) {
                        linkUrl = " (" + linkUrl + ")";
                    }

                    // Type "0" rows are headers: only the title, image and tap action are kept,
                    // with an empty id.
                    if (linkType.equals("0"))
                    {
                        post = new WallPost (1, "", linkTitle, "", "", "", 0,
                                linkType,
                                "",
                                AppConfig.colorPrimary, AppConfig.colorGray, linkImg, 0, null, tapAction);
                    } else
                    {
                        int logoResId = 0;

                        try {
                            // "abc.png" is looked up as drawable "abc"; getIdentifier returns 0
                            // when no such drawable exists.
                            logoResId = context.getResources ().getIdentifier
                                    (linkLogo.replace (".png", ""), "drawable", context.getPackageName());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The row keeps its id, the combined source text, both dates, the logo and
                        // the extra value.
                        post = new WallPost (1, linkId, linkTitle,
                                linkSrc + linkUrl, linkPdate, linkDate, logoResId,
                                linkType,
                                extra,
                                AppConfig.colorPrimary, AppConfig.colorGray, linkImg, 0, null, tapAction);
                    }

                    // mark as read
                    if (AppConfig.readLinks != null && post != null) {
                        // Read state is restored only when markReadLinks is on.
                        if (AppConfig.readLinks.containsKey(linkId) && AppConfig.markReadLinks) {
                            post.readFlag = 1;
                        }
                    }

                    // An empty tapAction marks an ordinary row; tap-action values other than the
                    // two below drop the row.
                    if (tapAction.equals ("")) {
                        // build a row item
                        if (linkType.equals("500")) {
                            // A type "500" row becomes a kind-20 row only when adConsent is above
                            // -1. Its extra goes to the adapter, and the last such item wins.
                            if (AppConfig.adConsent > -1) {
                                posts.add(new WallPost(20, "", linkTitle, "", "", "", 0,
                                        linkType,
                                        "",
                                        AppConfig.colorPrimary, AppConfig.colorGray, linkImg, 0, null, ""));

                                adPlacementId = extra;
                            }
                        } else if (linkType.equals("0") && (linkTitle.equals("News") || linkTitle.equals("Ειδήσεις"))) {
                            if (tapItemCount > 0) {
                                posts.add(post);
                            }
                        } else {
                            posts.add(post);
                        }
                    } else if (tapAction.equals ("singletaphide") || tapAction.equals ("singletapstay")){
                        // Counted first and undone below when the id is already in doneTapActions,
                        // so the count covers only pending tap items.
                        tapItemCount++;

                        // With doneTapActions null the item is skipped and tapItemCount stays
                        // incremented.
                        if (AppConfig.doneTapActions != null) {
                            if (!AppConfig.doneTapActions.containsKey (linkId)) {
                                if (!linkType.equals ("0")) {
                                    nonHeaderCount++;
                                }

                                // check if this is a leftover header item or news header
                                if (linkType.equals ("0")) {
                                    // A header among tap items is kept only after some non-header
                                    // pending tap item; a header with none before it is dropped.
                                    if (nonHeaderCount > 0) {
                                        posts.add (post);
                                    }
                                } else {
                                    posts.add (post);
                                }
                            } else {
                                tapItemCount--;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed array still produces an adapter from the rows parsed before the
                // error.
                e.printStackTrace();
            }

            return new FeedAdapter(posts, AppConfig.linksDisplayType, AppConfig.showLinkImages, adPlacementId);
        }

        protected void showLinkItems (FeedAdapter result)
        {
            // A full load swaps in the new adapter; a null result leaves the old one showing.
            if (!appendMode) {
                if (result != null) {
                    linksView.setAdapter(result);
                    // Starts tracking from row 0 of the new adapter.
                    new ItemTracker(result, 0);
                }
            } else {
                try {
                    FeedAdapter adapter = (FeedAdapter) linksView.getAdapter();

                    if (adapter != null) {
                        // The size before the splice lets ItemTracker start at the first newly
                        // added row.
                        int listSize = adapter.getItemCount();
                        // Replaces the tapped load-more row at pendingPosition with the new items.
                        adapter.replaceItem(result.getItems(), pendingPosition);
                        pendingPosition = -1;
                        new ItemTracker(adapter, listSize);
                    }
                } catch (Exception ex) {}
            }

            // Posted for the same reason as the start call in onPreExecute.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing (false);
                }
            });

            try {
                // Uses the task's own context, which is still set after the fragment's context is
                // cleared.
                preferences = PreferenceManager.getDefaultSharedPreferences (context);
                preferences.edit().putString("last_update", lastUpdate).apply ();
            } catch (OutOfMemoryError err) {
            } catch (Exception ex) {}

            // Error 1 gives only a toast; error 2 also shows the banner with the date of whatever
            // the cache supplied.
            if (linksError == 1) {
                AppUtils.showMessage ("Error retrieving data. Click refresh to try again", context);
            }

            if (linksError == 2) {
                if (AppConfig.language.equals ("en"))
                {
                    offlineText.setText ("Offline mode, last updated: " + lastUpdate);
                } else {
                    offlineText.setText ("Εκτός σύνδεσης, τελευταία ενημέρωση: " + lastUpdate);
                }

                offlineText.setVisibility(View.VISIBLE);

                AppUtils.showMessage ("Error retrieving latest links. Check your internet connection and click refresh to try again", context);
            }

            // The host refreshes its counters after every load, successful or not.
            countersListener.onNotifyCounters();

            loading = false;

            // Only full loads become the base, so a later load-more keeps extending the same
            // query.
            if (!appendMode) {
                baseLinksUrl = linksUrl;
            }

            // Cleared after every load, so only the load right after a "-1" action is treated as
            // an append.
            appendMode = false;

            if (offlineFlag == 1) {
                offlineText.setVisibility(View.VISIBLE);
                offlineText.setText("Offline mode, last update: " + lastUpdate);
            } else {
                // The banner stays visible while a source filter label or error 2 text is showing.
                if (AppConfig.sourceFilterId.equals ("") && linksError != 2) {
                    offlineText.setVisibility(View.GONE);
                }
            }

            // The source filter applies to one load only. It is cleared here, and linksUrl is
            // rebuilt with an empty "&source=" for the next refresh.
            if (!AppConfig.sourceFilterId.equals("")) {
                // clear the source filter to initialize again
                AppConfig.sourceFilterId = "";
                // Cleared before the rebuild below, so the new URL ends in an empty "&source=".
                AppConfig.sourceFilterName = "";
                linksUrl = AppConfig.latestUrl + "&limit=" + preferences.getString("applinksdisplay", "40") + "&vcode=" + AppConfig.versionCode + "&tzone=" +
                        AppConfig.timeZone + "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" +
                        AppConfig.excludedSources + "&dt=" + AppConfig.linksDisplayType + "&source=" + AppConfig.sourceFilterId;

            }
        }
    }

    /**
     * Called once from onActivityCreated after the cached maps are restored.
     */
    public interface OnCheckPendingLinkListener {
        public void onCheckPendingLink();
    }

    /**
     * Has no methods, yet onAttach still requires the host to implement it.
     */
    public interface OnChangeDisplayTypeListener {}

    /**
     * Called at the end of every links load.
     */
    public interface OnNotifyCountersListener {
        public void onNotifyCounters ();
    }

    /**
     * Receives the url of a type "300" action.
     */
    public interface OnGoToTabListener {
        public void onGoToTab (String destUrl);
    }

    /**
     * Loads the source list. A missing response fails inside writeToFile and ends in the error
     * path with a null adapter.
     */
    private class SourcesLoadTask extends AsyncTask<Void, Void, SourcesAdapter> {
        private Context context;

        public SourcesLoadTask (Context ctx) {
            this.context = ctx;
        }

        @Override
        protected SourcesAdapter doInBackground(Void... params) {
            return loadSourceItems(params);
        }

        @Override
        protected void onPostExecute(SourcesAdapter result) {
            showSourcesList (result);
        }

        @Override
        protected void onPreExecute() {}

        protected SourcesAdapter loadSourceItems (Void... params)
        {
            ArrayList<SourceItem> items = new ArrayList<SourceItem>();
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject jsonObj  = null;
            String cacheFile = AppConfig.cacheSourcesFile;

            try {
                // Reset at the start so only this run's failure is reported.
                sourcesError = 0;

                if (AppUtils.isOnline (context)) {
                    jsonObj = apiClient.fetchJson(sourcesUrl, AppConfig.teamCode);

                    // save last response to cache (a missing response ends up in the error path)
                    apiClient.writeToFile(jsonObj.toString(), context, cacheFile);
                } else {
                    // Offline, the last saved source list is shown.
                    jsonObj = apiClient.readFromFile (context, cacheFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("TAG", ex.toString());

                sourcesError = 1;
            }

            if (jsonObj == null) {
                return null;
            }

            try {
                JSONObject source;

                // Also writes the fragment's shared sources field.
                sources = jsonObj.getJSONArray ("sources");

                for (int i = 0; i < sources.length(); i++) {
                    source = sources.getJSONObject(i);
                    // This local sourceId shadows the fragment field; the field is set only by
                    // list taps.
                    String sourceId = source.getString("id");
                    String sourceTitle = source.getString("source");
                    String sourceLogo = source.getString("sourcelogo");

                    int logoResId = 0;

                    try {
                        logoResId = context.getResources ().getIdentifier
                                (sourceLogo.replace (".png", ""), "drawable", context.getPackageName());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    SourceItem item = null;

                    // When no bundled drawable matches, the logo is downloaded from baseUrl +
                    // "logos/" + the name on this background thread.
                    if (logoResId == 0) {
                        // fetch bitmap
                        Bitmap logo = PhotoTasks.fetchBitmap(AppConfig.baseUrl + "logos/" + sourceLogo,
                                sourceLogo, context);

                        item = new SourceItem(sourceId, sourceTitle, logo);
                    } else {
                        item = new SourceItem (sourceId, sourceTitle, logoResId);
                    }

                    Log.i("title", String.valueOf (logoResId));

                    //add item
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An array that fails mid-way still yields an adapter with the items parsed so far.
            return new SourcesAdapter(context, R.layout.menu_item_row, items);
        }

        protected void showSourcesList (SourcesAdapter result) {
            // Sets the tap listener on every run, replacing the one from any earlier load.
            sourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    final SourceItem item = (SourceItem)sourcesList.getItemAtPosition(position);
                    sourcesList.setItemChecked(position, true);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
                    // The fragment field keeps the choice, so later tab taps add the same
                    // "&source=".
                    sourceId = item.id;

                    // Videos (feedType 3) builds the Videos URL here, and any other feedType but
                    // 1 the Popular URL.
                    if (item.id.equals ("0")) {
                        if (feedType == 1) {
                            // Selecting "0" with Latest restores the saved include and exclude
                            // lists.
                            linksUrl = AppConfig.latestUrl + "&limit=" + prefs.getString("applinksdisplay","40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&usources=" + AppConfig.includedSources + "&uexsources=" + AppConfig.excludedSources +
                                    "&dt=" + AppConfig.linksDisplayType;
                        } else {
                            linksUrl = (feedType == 3 ? AppConfig.videosUrl : AppConfig.popularUrl) + "&limit=" + prefs.getString("applinksdisplay","40") + "&tzone=" + AppConfig.timeZone + "&lang=" + AppConfig.language + "&dt=" +
                                    AppConfig.linksDisplayType;
                        }
                    } else {
                        if (feedType == 1) {
                            // A single-source Latest URL carries no usources or uexsources lists.
                            linksUrl = AppConfig.latestUrl + "&limit=" +prefs.getString("applinksdisplay","40") + "&vcode=" + AppConfig.versionCode + "&tzone=" + AppConfig.timeZone +
                                    "&lang=" + AppConfig.language + "&dt=" + AppConfig.linksDisplayType + "&source=" + item.id;
                        } else {
                            linksUrl = (feedType == 3 ? AppConfig.videosUrl : AppConfig.popularUrl) + "&limit=" + prefs.getString("applinksdisplay","40") + "&tzone=" + AppConfig.timeZone + "&lang=" + AppConfig.language + "&dt=" +
                                    AppConfig.linksDisplayType + "&source=" + item.id;
                        }
                    }

                    // Loads without the offline toast and without forcing the Latest tab.
                    loadLinks (false, false);
                }
            });

            // A null result clears the list.
            sourcesList.setAdapter(result);
            sourcesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Row 0 starts checked, whatever it holds.
            sourcesList.setItemChecked(0, true);

            if (sourcesError == 1) {
                AppUtils.showMessage("Error retrieving data. Click refresh to try again", context);
            }
        }
    }

    /**
     * Fetches the checked flag of each source into savedSources, keyed by source id. The server
     * value replaces any saved one.
     */
    private class UserSourcesLoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public UserSourcesLoadTask (Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadSourceChecks(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applySourceChecks (result);
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before the background work puts entries into it.
            if (AppConfig.savedSources == null) {
                AppConfig.savedSources = new HashMap<String, String>();
            }
        }

        protected Void loadSourceChecks (Void... params) {
            JsonFetcher apiClient = new JsonFetcher();
            JSONObject jsonObj  = null;
            String cacheFile = AppConfig.cacheUserSourcesFile;

            try {
                userSourcesError = 0;

                if (AppUtils.isOnline (context)) {
                    // The server's response replaces the cached copy; offline, the cached copy is
                    // read.
                    jsonObj = apiClient.fetchJson(userSourcesUrl, AppConfig.teamCode);

                    // save last response to cache (a missing response ends up in the error path)
                    apiClient.writeToFile(jsonObj.toString(), context, cacheFile);
                } else {
                    jsonObj = apiClient.readFromFile (context, cacheFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("TAG", ex.toString());

                userSourcesError = 1;
            }

            if (jsonObj == null) {
                // A null response counts as an error, so applySourceChecks loads links without
                // saving the map.
                userSourcesError = 1;

                return null;
            }

            try {
                sources = jsonObj.getJSONArray ("sources");
                JSONObject source = null;

                for (int i = 0; i < sources.length(); i++) {
                    source = sources.getJSONObject(i);
                    String sourceId = source.getString("id");
                    // The value is discarded, but a missing "source" key still throws and sets
                    // userSourcesError.
                    source.getString("source");
                    // Stored as a string; buildSourceParam later picks entries by "1" or "0".
                    String sourceChecked = source.getString("checked");

                    if (!AppConfig.savedSources.containsKey (sourceId)) {
                        AppConfig.savedSources.put (sourceId, sourceChecked);
                    } else {
                        AppConfig.savedSources.put(sourceId, sourceChecked);
                    }
                }
            } catch (JSONException e) {
                userSourcesError = 1;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * On success the map is saved, the source parameters are rebuilt and the Latest feed
         * loads. On error the current linksUrl loads with the offline toast allowed, and entries
         * put before the error stay in memory but are not saved.
         */
        protected void applySourceChecks (Void v) {
            if (userSourcesError == 0) {
                AppUtils.saveMap(AppConfig.savedSources, context, AppConfig.cacheSavedSourcesFile);

                // build the source filter parameters
                AppConfig.includedSources = AppUtils.buildSourceParam (AppConfig.savedSources, "1");
                AppConfig.excludedSources = AppUtils.buildSourceParam (AppConfig.savedSources, "0");

                loadLinks (false, true);
            } else {
                loadLinks (true, false);
            }
        }
    }

    /* Dialog Actions start here */
    private class LinkOpenTask extends AsyncTask<String, Void, String> {
        /**
         * Id, source and title are kept for the ViewLink fallback, which needs all three non-null.
         */
        private Context context;
        String linkId = "";
        String linkSource = "";
        String linkTitle = "";

        public LinkOpenTask (Context ctx, String linkId, String linkSource, String linkTitle) {
            this.context = ctx;
            this.linkId = linkId;
            this.linkSource = linkSource;
            this.linkTitle = linkTitle;
        }

        @Override
        protected String doInBackground(String... params) {
            // Resolves the link's target URL off the main thread.
            return fetchLinkUrl(params);
        }

        @Override
        protected void onPostExecute(String result) {
            openLinkUrl (result);
        }

        @Override
        protected void onPreExecute() { }

        protected String fetchLinkUrl (String... params)
        {
            return StreamUtils.fetchText(params[0], params[1]);
        }

        /**
         * An empty result means no direct URL, and the viewlink page is opened instead. From API
         * 15 a Custom Tabs provider is looked for. If none is found, or on older APIs, openLinksIn
         * "external" opens the browser, and any other mode opens ViewLink after 150 ms. A Custom
         * Tabs failure also falls back to ViewLink.
         */
        protected void openLinkUrl (String linkUrl)
        {
            // A non-empty result is the direct target URL.
            if (!linkUrl.equals ("")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // findCustomTabsPackage returns null when no installed app provides custom
                    // tabs.
                    String customPkgName = CustomTabsHelper.findCustomTabsPackage(context);

                    if (customPkgName == null) {
                        if (AppConfig.openLinksIn.equals("external")) {
                            // Fallback on browser
                            Uri uri = Uri.parse(linkUrl);
                            final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                            // EXTRA_REFERRER exists from API 22 (LOLLIPOP_MR1), so older devices
                            // send no referrer.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                            }
                            // Nothing opens when no app can handle the URI.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            }


                        } else {

                            // Detached fragments open nothing, since startActivity needs the host.
                            if (isAdded()) {

                                try {
                                    // The 150 ms delay runs the ViewLink start on the main looper
                                    // after the current call returns.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (linkId != null &&
                                                    linkSource != null &&
                                                    linkTitle != null) {

                                                Intent intent = new Intent(context, ViewLink.class);

                                                // ViewLink reads "item", "pigi" and "title" from
                                                // these extras.
                                                intent.putExtra("item", linkId);
                                                intent.putExtra("pigi", linkSource);
                                                intent.putExtra("title", linkTitle);

                                                // REORDER_TO_FRONT reuses a running ViewLink instead
                                                // of stacking another.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivity(intent);
                                            }
                                        }
                                    }, 150);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } else
                    { // Found a custom tabs provider, try to open it
                        // The callbacks run only once the bind connects, after this method has
                        // already built and launched the intent.
                        customTabsConnection = new CustomTabsServiceConnection () {
                            @Override
                            public void onCustomTabsServiceConnected (ComponentName name, CustomTabsClient client) {
                                customTabsClient = client;
                                // warmup asks the provider to preload; newSession gives the
                                // session later builders pass in.
                                customTabsClient.warmup(0L);
                                customTabsSession = customTabsClient.newSession (null);
                            }

                            @Override
                            public void onServiceDisconnected (ComponentName name) {
                                customTabsClient = null;
                            }
                        };

                        try {
                            // Binding does not wait for the connection, so the builder below reads
                            // whatever session an earlier bind left.
                            CustomTabsClient.bindCustomTabsService (context, customPkgName, customTabsConnection);

                            // Toolbar colour, page title, hiding URL bar and a back-arrow close
                            // icon are set for each launch.
                            customTabsIntent = new CustomTabsIntent.Builder (customTabsSession).setToolbarColor
                                    (ContextCompat.getColor (context, R.color.bar)).
                                    setShowTitle (true).enableUrlBarHiding().setCloseButtonIcon
                                    (BitmapFactory.decodeResource (getResources(), R.drawable.ic_arrow_back)).build();

                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Pinning the package makes the provider found above open the URL, not
                            // some other browser.
                            customTabsIntent.intent.setPackage (customPkgName);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                            }

                            customTabsIntent.launchUrl(context, Uri.parse (linkUrl));
                        } catch (Exception ex) {
                            Log.i("customtaberr", ex.toString());

                            if (isAdded()) {
                                try {


                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (linkId != null &&
                                                    linkSource != null &&
                                                    linkTitle != null) {

                                                Intent intent = new Intent(context, ViewLink.class);

                                                intent.putExtra("item", linkId);
                                                intent.putExtra("pigi", linkSource);
                                                intent.putExtra("title", linkTitle);

                                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivity(intent);
                                            }
                                        }
                                    }, 150);
                                } catch (Exception inex) {
                                }
                            }
                        }
                    }
                } else {
                    // Below API 15 custom tabs are not tried; the openLinksIn setting alone picks
                    // browser or ViewLink.
                    if (AppConfig.openLinksIn.equals("external")) {
                        // Fallback on browser
                        Uri uri = Uri.parse(linkUrl);
                        final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                        }
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }


                    } else {
                        if (isAdded()) {
                            try {


                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (linkId != null &&
                                                linkSource != null &&
                                                linkTitle != null) {

                                            Intent intent = new Intent(context, ViewLink.class);

                                            intent.putExtra("item", linkId);
                                            intent.putExtra("pigi", linkSource);
                                            intent.putExtra("title", linkTitle);

                                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(intent);
                                        }
                                    }
                                }, 150);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } else {
                // no direct url returned, open the link through the viewlink page
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // The same provider lookup as above, for the case with no direct URL.
                    String customPkgName = CustomTabsHelper.findCustomTabsPackage(context);

                    if (customPkgName == null) {
                        if (AppConfig.openLinksIn.equals("external")) {
                            // Fallback on browser
                            Uri uri = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId + "&tc=" +
                                    AppConfig.teamCode + "&deviceID=" + AppConfig.deviceId);

                            final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                            }
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intent);
                            }


                        } else {
                            if (isAdded()) {
                                try {


                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (linkId != null &&
                                                    linkSource != null &&
                                                    linkTitle != null) {

                                                Intent intent = new Intent(context, ViewLink.class);

                                                intent.putExtra("item", linkId);
                                                intent.putExtra("pigi", linkSource);
                                                intent.putExtra("title", linkTitle);

                                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivity(intent);
                                            }
                                        }
                                    }, 150);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } else
                    { // Found a custom tabs provider, try to open it
                        customTabsConnection = new CustomTabsServiceConnection () {
                            @Override
                            public void onCustomTabsServiceConnected (ComponentName name, CustomTabsClient client) {
                                customTabsClient = client;
                                customTabsClient.warmup(0L);
                                customTabsSession = customTabsClient.newSession (null);
                            }

                            @Override
                            public void onServiceDisconnected (ComponentName name) {
                                customTabsClient = null;
                            }
                        };

                        try {
                            CustomTabsClient.bindCustomTabsService (context, customPkgName, customTabsConnection);

                            customTabsIntent = new CustomTabsIntent.Builder (customTabsSession).setToolbarColor
                                    (ContextCompat.getColor (context, R.color.bar)).
                                    setShowTitle (true).enableUrlBarHiding().setCloseButtonIcon
                                    (BitmapFactory.decodeResource (getResources(), R.drawable.ic_arrow_back)).build();

                            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                            // Without a direct URL, the custom tab loads viewlink.aspx with the
                            // link id, the team code and deviceId.
                            linkUrl = AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId + "&tc=" +
                                    AppConfig.teamCode + "&deviceID=" + AppConfig.deviceId;

                            // Same package pinning as the direct-URL path.
                            customTabsIntent.intent.setPackage (customPkgName);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                            }

                            customTabsIntent.launchUrl(context, Uri.parse (linkUrl));
                        } catch (Exception ex) {
                            Log.i("customtaberr", ex.toString());

                            if (isAdded()) {
                                try {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (linkId != null &&
                                                    linkSource != null &&
                                                    linkTitle != null) {

                                                Intent intent = new Intent(context, ViewLink.class);

                                                intent.putExtra("item", linkId);
                                                intent.putExtra("pigi", linkSource);
                                                intent.putExtra("title", linkTitle);

                                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                startActivity(intent);
                                            }
                                        }
                                    }, 150);
                                } catch (Exception inex) {
                                }
                            }
                        }
                    }
                } else {
                    // Below API 15 the viewlink page goes straight to the browser or to ViewLink.
                    if (AppConfig.openLinksIn.equals("external")) {
                        // Fallback on browser
                        Uri uri = Uri.parse(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + linkId +
                                "&tc=" + AppConfig.teamCode + "&deviceID=" + AppConfig.deviceId);

                        final Intent intent = new Intent (Intent.ACTION_VIEW, uri);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(((char) 50) + "//" + context.getPackageName()));
                        }
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }


                    } else {
                        if (isAdded()) {
                            try {


                                // Same delayed ViewLink start as every other fallback.
                                new Handler().postDelayed(new Runnable() {
                                                  public void run() {
                                                      if (linkId != null &&
                                                              linkSource != null &&
                                                              linkTitle != null) {

                                                          Intent intent = new Intent(context, ViewLink.class);

                                                          intent.putExtra("item", linkId);
                                                          intent.putExtra("pigi", linkSource);
                                                          intent.putExtra("title", linkTitle);

                                                          intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                          startActivity(intent);
                                                      }
                                                  }
                                              },
                                        150);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        try {
            // Only a running task is cancelled; one still pending or finished is just dropped.
            if (linkOpenTask != null &&
                    linkOpenTask.getStatus() == AsyncTask.Status.RUNNING) {
                linkOpenTask.cancel(true);
            }

            linkOpenTask = null;
            // Nulling context stops setMenuVisibility and loadLinks from starting new loads after
            // destruction.
            context = null;
        } catch (Exception ex) {}
    }

    private void showSearchPopup (final Context context, Point p) {
        // The popup view has no parent, so it is inflated with a null root.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.searchpopup, null);
        final PopupWindow popupWindow = new PopupWindow(context);

        popupWindow.setContentView(popupView);

        // FILL_PARENT makes the popup cover the whole window.
        popupWindow.setWidth (WindowManager.LayoutParams.FILL_PARENT);
        popupWindow.setHeight (WindowManager.LayoutParams.FILL_PARENT);

        // Focusable lets the EditText take input and the keyboard.
        popupWindow.setFocusable(true);

        // Set bg bitmap
        popupWindow.setBackgroundDrawable( new BitmapDrawable() );

        ImageButton btnClose = popupView.findViewById(R.id.linksclosesearch);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        final EditText text = popupView.findViewById(R.id.linkssearchtext);

        text.setSingleLine(true);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME's search action is handled; any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // check text
                    if (AppUtils.isOnline (v.getContext())) {
                        // Queries need at least 3 characters: "ab" is rejected, "abc" opens the
                        // search.
                        if (text.getText().toString().length() < 3) {
                            AppUtils.showMessage("Please enter more than 2 characters for your search", v.getContext());
                        } else {
                            // go to search activity
                            Intent searchIntent = new Intent (v.getContext(), SearchableActivity.class);
                            searchIntent.putExtra ("query", text.getText().toString());
                            startActivity (searchIntent);

                            // True only when a search starts; otherwise false leaves the action to
                            // the IME.
                            return true;
                        }
                    } else {
                        AppUtils.showMessage("Cannot perform a search request in offline mode. Please go online", v.getContext());
                    }
                }
                return false;
            }
        });

        ImageButton btnSearch = popupView.findViewById(R.id.linksdosearch);
        // The search button applies the same online and length checks as the keyboard action.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check text
                if (AppUtils.isOnline (v.getContext())) {
                    if (text.getText().toString().length() < 3) {
                        AppUtils.showMessage("Please enter more than 2 characters for your search", v.getContext());
                    } else {
                        // go to search activity
                        Intent searchIntent = new Intent (v.getContext(), SearchableActivity.class);
                        searchIntent.putExtra ("query", text.getText().toString());
                        startActivity (searchIntent);
                    }
                } else {
                    AppUtils.showMessage("Cannot perform a search request in offline mode. Please go online", v.getContext());
                }
            }
        });

        // Shown centred in the window; the Point passed by the caller does not decide the
        // position.
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }
}
