/*
 * Holds the app's shared settings as mutable public static fields: theme colours, feed and display
 * preferences, cache file names, session values, request codes and the server endpoint URLs. The
 * URL fields are first built during class initialization and are rebuilt by configure from the
 * fields it has just stored. configure must therefore run before any URL is read, and again
 * whenever baseUrl or apiKey changes. All fields are plain statics with no locking, so one write
 * is seen by every reader in the process.
 */
package zalvirex.api;

import android.graphics.Color;

import java.util.HashMap;

public class AppConfig{
    
    /**
     * Endpoint page names are joined to this value by plain concatenation with no separator, so
     * any trailing path separator has to be part of it.
     */
    public static String baseUrl = "";
    
    /**
     * WallReputation uses this colour for both its outlines and its fills when the reputation is
     * above zero.
     */
    public static int colorPrimary = Color.BLACK;
    public static int colorSecondary = Color.BLACK;
    public static int colorGray = Color.LTGRAY;
    
    public static String linksDisplayType = "0";
    public static boolean showLinkImages = true;
    public static boolean markReadLinks = true;
    public static boolean blackTextLinks = false;
    public static String openLinksIn = "internal";
    /**
     * These options hold numeric text such as "0" or "1" rather than booleans or ints, so they
     * must be compared as strings.
     */
    public static String newRepliesOnTop = "1";
    public static String boldNickname = "1";
    public static String showUserNames = "1";
    public static String clubTeamId = "";
    
    public static int clubId = 0;
    public static int adConsent = 0;
    public static String sourceFilterId = "";
    public static String sourceFilterName = "";

    /**
     * Together with the cache names declared further down, this class has twenty cache file names,
     * and all of them are distinct.
     */
    public static String cacheLatestFile = "app_latest.json"; 
    public static String cacheLinksFile = "app_linksred.json";
    public static String cacheWallFile = "app_wallposts.json";
    public static String cachePollsFile = "app_polls.json";
    public static String cacheFixturesFile = "app_fixtures.json";
    public static String cacheStatsFile = "app_stats.json";
    public static String cachePlayerStatsFile = "app_playerstats.json";
    public static String cacheVideoFile = "app_video.json";

    public static String versionCode = "";
    public static String platformId = "2";
    public static String language = "en";
    public static String nickname = "";
    public static String userName = "";
    public static String userToken = "";
    /**
     * This value and loggedIn false make up the starting logged-out state.
     */
    public static String userStatus = "guest";
    public static boolean loggedIn = false;
    public static String avatarUrl = "";
    public static String userId = "";

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String appVersion = "";

    public static String siteName = "";
    public static boolean pollsEnabled = false;
    public static boolean offlineMode = false;
    public static boolean statsEnabled = true;
    public static boolean videoEnabled = false;
    public static boolean fixturesEnabled = false;

    public static String termsAccepted = "";
    public static boolean autoRefresh = true;

    /**
     * The counts are kept as text, starting at "0", not as numbers.
     */
    public static String linksCount = "0";
    public static String pollsCount = "0";
    public static String forumCount = "0";
    public static String wallCount = "0";
    public static String lineupCount = "0";
    public static String wallTitle = "";
    public static String pollTitle = "";
    public static String statsTitle = "";
    public static String videoTitle = "";
    public static String interstitialAdUnitId = "";
    public static String latestTitle = "";
    public static String adPlacementId = "";
    public static String calendarTitle = "";

    public static String mediaFolder = "zalvirex_media";
    public static String uploadPath = "";
    public static String cropPath = "";
    public static int jpegQuality = 90;
    public static int imageMaxSize = 200;
    public static int listPageSize = 24;
    public static String cacheNextGameFile = "app_nextgame.json";
    public static String cacheLineupFile = "app_nextgamelineup.json";
    public static String cacheVideoSourcesFile = "app_video_sources.json";
    public static String cacheSourcesFile = "app_sources.json";
    public static String cacheUserSourcesFile = "app_usersources.json";
    public static String cacheSavedSourcesFile = "app_usersavedsources.json";
    public static String cacheInfoTagsFile = "app_infotags.json";
    public static String cacheUsersFile = "app_users.json";
    public static String cacheTapActionsFile = "app_tapactions.json";
    public static String cacheWallAlertsFile = "app_wallalerts.json";
    public static String cacheUserInfoFile = "app_userinfo.json";
    public static String cacheCalendarFile = "app_calendar.json";
    public static int intervalTiny = 100;
    public static int intervalShort = 200;
    public static int intervalSmall = 300;
    public static int intervalMedium = 400;
    public static int intervalHalf = 500;
    public static int intervalLong = 600;
    /**
     * The request codes 700, 800, 900, 1000, 2000 and 3000, together with loginRequestCode 1100,
     * are all different from each other.
     */
    public static int wallPostRequestCode = 700;
    public static int nicknameRequestCode = 800;
    public static int cropRequestCode = 900;
    public static int linksSettingsRequestCode = 1000;
    public static int hashtagRequestCode = 2000;
    public static int mentionRequestCode = 3000;
    public static int intervalFourSecond = 4000;
    /**
     * The request code of the login screen's result; it must differ from every other request code.
     */
    public static int loginRequestCode = 1100;


    public static boolean debugMode = false;

    /**
     * configure adds this value as the key query parameter to most URL fields; it is empty until
     * configure runs.
     */
    public static String apiKey = "";

    public static String clientId = "";

    public static String deviceKey = "";

    public static String teamCode = "";
    public static String uniqueId = "";

    public static String deviceId = "";

    public static String advId = "";
    public static String imageUrl = "";
    public static int pendingCount = 0;
    public static int nicknameRequested = 0;
    public static String nicknamePayload = "";
    /**
     * The start of every notification channel id.
     */
    public static String channelPrefix = "zalvirex";
    public static boolean mainActivityVisible = false;
    /**
     * This map has no initializer, unlike the four maps below, so it reads as null until something
     * assigns it.
     */
    public static HashMap<String,String> editedSources;
    public static String includedSources = "";
    public static String excludedSources = "";
    /**
     * This value is computed once, when the class is first initialized, and configure does not
     * refresh it.
     */
    public static String timeZone = AppUtils.getTimeZone();


    /**
     * The four maps are created at class initialization, so they are never null, and they start
     * empty.
     */
    public static HashMap<String,String> closedWallAlerts = new HashMap<String,String>();
    public static HashMap<String,String> doneTapActions = new HashMap<String,String>();
    public static HashMap<String,String> readLinks = new HashMap<String,String>();
    public static HashMap<String,String> savedSources = new HashMap<String,String>();

    /**
     * These initializers run in textual order after baseUrl and apiKey have been set to "". Until
     * configure runs, each URL is only a page name with an empty key; for example latestUrl starts
     * as "mobile_json_latest.aspx?key=&os=android".
     */
    public static String calendarUrl = AppConfig.baseUrl+"mobile_json_calendar.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String searchUrl = AppConfig.baseUrl+"mobile_json_search.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String latestUrl = AppConfig.baseUrl+"mobile_json_latest.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String popularUrl = AppConfig.baseUrl+"mobile_json_popular.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String nextGameUrl = AppConfig.baseUrl+"mobile_json_nextgame.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String nextGameLineupUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup.aspx?key="+AppConfig.apiKey+"&os=android";
    /**
     * URLs built with no query string, like this one, carry no key. configure keeps
     * lineupAnswerUrl, wallPostEditUpdateUrl, wallNewPostUrl, wallLikesUrl, wallReportUrl,
     * wallTermsUrl, pollsAnswerUrl, pollsSuggestUrl and predictionAnswerUrl in that key-less form.
     */
    public static String lineupAnswerUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup_answer.aspx";
    public static String lineupPlayerUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup_player.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallPostsUrl = AppConfig.baseUrl+"mobile_json_wall_posts.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallPostsSingleUrl = AppConfig.baseUrl+"mobile_json_wall_posts_single.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallPostEditUrl = AppConfig.baseUrl+"mobile_json_wall_post_edit.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallPostEditUpdateUrl = AppConfig.baseUrl+"mobile_json_wall_post_edit_update.aspx";
    public static String wallNewPostUrl = AppConfig.baseUrl+"mobile_json_wall_newpost.aspx";
    public static String wallNicknameUrl = AppConfig.baseUrl+"mobile_json_wall_nicknameinfo.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallLikesUrl = AppConfig.baseUrl+"mobile_json_wall_likesnolikes.aspx";
    public static String wallViewLikesUrl = AppConfig.baseUrl+"mobile_json_wall_viewlikesnolikes.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String wallReportUrl = AppConfig.baseUrl+"mobile_json_wall_report.aspx";
    public static String wallTermsUrl = AppConfig.baseUrl+"wall_terms_rules.aspx";
    public static String wallKeyUrl = AppConfig.baseUrl+"mobile_json_wall_key.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String infoTagsUrl = AppConfig.baseUrl+"mobile_json_infotags.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String infoTagsViewUrl = AppConfig.baseUrl+"mobile_json_infotags_view.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String pollsUrl = AppConfig.baseUrl+"mobile_json_polls.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String pollsAnswerUrl = AppConfig.baseUrl+"mobile_json_polls_answer.aspx";
    public static String pollsSuggestUrl = AppConfig.baseUrl+"mobile_json_polls_suggest.aspx";
    public static String playerStatsUrl = AppConfig.baseUrl+"mobile_json_player_stats.aspx?key="+AppConfig.apiKey+"&os=android";
    /**
     * The initial value has no query string, but configure rebuilds it with the key and os
     * parameters.
     */
    public static String playerStatsLikesUrl = AppConfig.baseUrl+"mobile_json_player_stats_likesnolikes.aspx";
    public static String statsUrl = AppConfig.baseUrl+"mobile_json_stats.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String videosUrl = AppConfig.baseUrl+"mobile_json_videos.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String fixturesUrl = AppConfig.baseUrl+"mobile_json_fixtures.aspx?key="+AppConfig.apiKey+"&os=android";

    public static String predictionAnswerUrl = AppConfig.baseUrl+"mobile_json_gameprediction_answer.aspx";
    public static String topPredictorsUrl = AppConfig.baseUrl+"mobile_json_gameprediction_toppredictors.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String topPredictorsViewUrl = AppConfig.baseUrl+"mobile_json_gameprediction_toppredictors_view.aspx?key="+AppConfig.apiKey+"&os=android";

    public static String notImgUrl = AppConfig.baseUrl+"mobile_get_notimg.aspx?key="+AppConfig.apiKey+"&os=android";
    /**
     * This is the only URL with a key but no os parameter, both here and in configure.
     */
    public static String deviceNotsUrl = AppConfig.baseUrl+"mobile_store_android_device_nots.aspx?key="+AppConfig.apiKey;
    public static String appVersionUrl = AppConfig.baseUrl+"mobile_json_check_app_newversion.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String nicknameCheckUrl = AppConfig.baseUrl+"mobile_json_checkuser_nickname.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String checkUserUrl = AppConfig.baseUrl+"mobile_json_checkuser.aspx?key="+AppConfig.apiKey+"&os=android";
    /**
     * The initial values of registerUrl, activateUrl, authenticateUrl, deleteAccountUrl,
     * forgotPassUrl and saveUserUrl have no query string. configure gives each of them the key and
     * os parameters.
     */
    public static String registerUrl = AppConfig.baseUrl+"mobile_json_app_user_register.aspx";
    public static String activateUrl = AppConfig.baseUrl+"mobile_json_app_user_activate.aspx";
    public static String authenticateUrl = AppConfig.baseUrl+"mobile_json_app_user_authenticate.aspx";
    public static String deleteAccountUrl = AppConfig.baseUrl+"mobile_json_app_user_delete_account.aspx";
    public static String forgotPassUrl = AppConfig.baseUrl+"mobile_json_app_user_forgotpass.aspx";
    public static String saveUserUrl = AppConfig.baseUrl+"mobile_json_saveuser.aspx";
    public static String pairUserUrl = AppConfig.baseUrl+"mobile_json_pairuser.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String appUsersUrl = AppConfig.baseUrl+"mobile_json_app_users.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String userInfoUrl = AppConfig.baseUrl+"mobile_json_app_user_info.aspx?key="+AppConfig.apiKey+"&os=android";
    public static String userDownloadInfoUrl = AppConfig.baseUrl+"mobile_json_app_user_download_info.aspx?key="+AppConfig.apiKey+"&os=android";

    public static int colorDark = Color.parseColor("#5f5f5f");
    public static int colorLight = Color.parseColor("#cacaca");

    /**
     * The arguments are stored first because every URL below is built from the static fields, not
     * from the parameters. Swapping that order would build the URLs from the previous baseUrl and
     * apiKey. A null argument is concatenated as the text "null". clientId is stored last and no
     * URL uses it.
     */
    public static void configure(String baseUrl, String apiKey, String deviceKey, String teamCode, String deviceId, String siteName, int clubId, String clientId) {
        AppConfig.baseUrl = baseUrl;
        AppConfig.siteName = siteName;
        AppConfig.apiKey = apiKey;
        AppConfig.deviceKey = deviceKey;
        AppConfig.teamCode = teamCode;
        AppConfig.deviceId = deviceId;
        AppConfig.clubId = clubId;
        // The 47 assignments from here on rebuild every URL field in the class, each from baseUrl
        // followed by the page name and, for most, the key.
        calendarUrl = AppConfig.baseUrl+"mobile_json_calendar.aspx?key="+AppConfig.apiKey+"&os=android";
        searchUrl = AppConfig.baseUrl+"mobile_json_search.aspx?key="+AppConfig.apiKey+"&os=android";
        latestUrl = AppConfig.baseUrl+"mobile_json_latest.aspx?key="+AppConfig.apiKey+"&os=android";
        popularUrl = AppConfig.baseUrl+"mobile_json_popular.aspx?key="+AppConfig.apiKey+"&os=android";
        infoTagsUrl = AppConfig.baseUrl+"mobile_json_infotags.aspx?key="+AppConfig.apiKey+"&os=android";
        infoTagsViewUrl = AppConfig.baseUrl+"mobile_json_infotags_view.aspx?key="+AppConfig.apiKey+"&os=android";
        wallPostsUrl = AppConfig.baseUrl+"mobile_json_wall_posts.aspx?key="+AppConfig.apiKey+"&os=android";
        wallPostsSingleUrl = AppConfig.baseUrl+"mobile_json_wall_posts_single.aspx?key="+AppConfig.apiKey+"&os=android";
        wallPostEditUrl = AppConfig.baseUrl+"mobile_json_wall_post_edit.aspx?key="+AppConfig.apiKey+"&os=android";
        wallPostEditUpdateUrl = AppConfig.baseUrl+"mobile_json_wall_post_edit_update.aspx";
        wallNewPostUrl = AppConfig.baseUrl+"mobile_json_wall_newpost.aspx";
        wallNicknameUrl = AppConfig.baseUrl+"mobile_json_wall_nicknameinfo.aspx?key="+AppConfig.apiKey+"&os=android";
        wallLikesUrl = AppConfig.baseUrl+"mobile_json_wall_likesnolikes.aspx";
        wallViewLikesUrl = AppConfig.baseUrl+"mobile_json_wall_viewlikesnolikes.aspx?key="+AppConfig.apiKey+"&os=android";
        wallReportUrl = AppConfig.baseUrl+"mobile_json_wall_report.aspx";
        wallTermsUrl = AppConfig.baseUrl+"wall_terms_rules.aspx";
        wallKeyUrl = AppConfig.baseUrl+"mobile_json_wall_key.aspx?key="+AppConfig.apiKey+"&os=android";
        pollsUrl = AppConfig.baseUrl+"mobile_json_polls.aspx?key="+AppConfig.apiKey+"&os=android";
        pollsAnswerUrl = AppConfig.baseUrl+"mobile_json_polls_answer.aspx";
        pollsSuggestUrl = AppConfig.baseUrl+"mobile_json_polls_suggest.aspx";
        playerStatsUrl = AppConfig.baseUrl+"mobile_json_player_stats.aspx?key="+AppConfig.apiKey+"&os=android";
        // Unlike its initial value, this URL now includes the key and os parameters.
        playerStatsLikesUrl = AppConfig.baseUrl+"mobile_json_player_stats_likesnolikes.aspx?key="+AppConfig.apiKey+"&os=android";
        statsUrl = AppConfig.baseUrl+"mobile_json_stats.aspx?key="+AppConfig.apiKey+"&os=android";
        videosUrl = AppConfig.baseUrl+"mobile_json_videos.aspx?key="+AppConfig.apiKey+"&os=android";
        fixturesUrl = AppConfig.baseUrl+"mobile_json_fixtures.aspx?key="+AppConfig.apiKey+"&os=android";
        nextGameUrl = AppConfig.baseUrl+"mobile_json_nextgame.aspx?key="+AppConfig.apiKey+"&os=android";
        nextGameLineupUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup.aspx?key="+AppConfig.apiKey+"&os=android";
        lineupAnswerUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup_answer.aspx";
        lineupPlayerUrl = AppConfig.baseUrl+"mobile_json_nextgame_lineup_player.aspx?key="+AppConfig.apiKey+"&os=android";
        predictionAnswerUrl = AppConfig.baseUrl+"mobile_json_gameprediction_answer.aspx";
        topPredictorsUrl = AppConfig.baseUrl+"mobile_json_gameprediction_toppredictors.aspx?key="+AppConfig.apiKey+"&os=android";
        topPredictorsViewUrl = AppConfig.baseUrl+"mobile_json_gameprediction_toppredictors_view.aspx?key="+AppConfig.apiKey+"&os=android";
        notImgUrl = AppConfig.baseUrl+"mobile_get_notimg.aspx?key="+AppConfig.apiKey+"&os=android";
        deviceNotsUrl = AppConfig.baseUrl+"mobile_store_android_device_nots.aspx?key="+AppConfig.apiKey;
        appVersionUrl = AppConfig.baseUrl+"mobile_json_check_app_newversion.aspx?key="+AppConfig.apiKey+"&os=android";
        nicknameCheckUrl = AppConfig.baseUrl+"mobile_json_checkuser_nickname.aspx?key="+AppConfig.apiKey+"&os=android";
        checkUserUrl = AppConfig.baseUrl+"mobile_json_checkuser.aspx?key="+AppConfig.apiKey+"&os=android";
        // saveUserUrl also gains the key and os parameters here, while its initial value had none.
        saveUserUrl = AppConfig.baseUrl+"mobile_json_saveuser.aspx?key="+AppConfig.apiKey+"&os=android";
        pairUserUrl = AppConfig.baseUrl+"mobile_json_pairuser.aspx?key="+AppConfig.apiKey+"&os=android";
        appUsersUrl = AppConfig.baseUrl+"mobile_json_app_users.aspx?key="+AppConfig.apiKey+"&os=android";
        userInfoUrl = AppConfig.baseUrl+"mobile_json_app_user_info.aspx?key="+AppConfig.apiKey+"&os=android";
        userDownloadInfoUrl = AppConfig.baseUrl+"mobile_json_app_user_download_info.aspx?key="+AppConfig.apiKey+"&os=android";


        // These five account URLs are the others that gain a query string only through configure.
        registerUrl = AppConfig.baseUrl+"mobile_json_app_user_register.aspx?key="+AppConfig.apiKey+"&os=android";
        activateUrl = AppConfig.baseUrl+"mobile_json_app_user_activate.aspx?key="+AppConfig.apiKey+"&os=android";
        authenticateUrl = AppConfig.baseUrl+"mobile_json_app_user_authenticate.aspx?key="+AppConfig.apiKey+"&os=android";
        forgotPassUrl = AppConfig.baseUrl+"mobile_json_app_user_forgotpass.aspx?key="+AppConfig.apiKey+"&os=android";
        deleteAccountUrl = AppConfig.baseUrl+"mobile_json_app_user_delete_account.aspx?key="+AppConfig.apiKey+"&os=android";

        AppConfig.clientId = clientId;

    }

}
