/*
 * Holds app-wide mutable settings as static fields: cache file names, colours, display modes,
 * request codes, user identity and the backend endpoint URLs. A static initializer loads the
 * native library, reads the team, base URL, ads URL and keys from its native methods, and builds
 * each endpoint by appending a page name to appUrl. Other classes read these fields directly. For
 * example, FCMListenerService appends a query to storeDeviceUrl and passes team with each
 * registration request.
 */
package www.ufovideonewslinks.com;

import android.graphics.Color;

import zalvirex.api.AppUtils;

import java.util.HashMap;

public class MyApplicationVariables {

	public static String latestFileName = "app_latest.json",
			sourcesFileName = "app_sources.json",
			videoSourcesFileName = "app_video_sources.json",
			popularFileName = "app_popular.json", videoFileName = "app_video.json",
			nextGameFileName = "app_nextgame.json", statsFileName = "app_stats.json",
			pollsFileName = "app_polls.json", forumsFileName = "app_forums.json",
			linksReadFileName = "app_linksred.json";
	public static int blackColor = Color.BLACK;
	public static String fixturesFileName = "app_fixtures.json",
			wallPostsFileName = "app_wallposts.json",
			defaultMode = "1";
	public static int textSize = 18;
	public static String googleApiKey = "YOUR_GOOGLE_API_KEY";
	public static boolean externalActivityOpened, refreshPending, reloadPending;
	/**
	 * Starts empty. FCMListenerService sends it as vcode in the device registration query, so it
	 * goes out blank unless something sets it first.
	 */
	public static String versionCode = "";
	public static String userId = "", userName = "";
	public static String userKey = "";
	public static String language = "en";
	/**
	 * Spaced by 100, from 100 to 800, so each request code is distinct.
	 */
	public static int firstRequestCode = 100, secondRequestCode = 200,
			thirdRequestCode = 300, fourthRequestCode = 400, fifthRequestCode = 500,
			sixthRequestCode = 600, seventhRequestCode = 700, eighthRequestCode = 800;
	public static String currentSourceId = "0";
	public static String displayMode = "image";
	public static String browserMode = "internal";
	public static boolean showImages = true;
	public static int lightGrayColor = Color.LTGRAY;
	public static String currentFilter = "";
	public static String apiVersion = "1";
	public static String senderId = "YOUR_SENDER_ID";
	/**
	 * Created empty in the static initializer.
	 */
	public static HashMap<String, String> settingsMap;
	public static String timeZone;
	public static String team, appUrl, adsUrl, appKey, adsKey;

	public static String wallPostsUrl, wallNewPostUrl, wallNewNicknameUrl, forumsUrl,
			forumsParticipatingUrl, forumsNewTopicUrl, forumsNewTopicUpdateUrl,
			forumsNewTopicReplyUrl, forumsTopicRepliesLikesUrl, forumsTopicRepliesUrl,
			forumsTopicRepliesUpdateUrl, forumsPrivateAccessCodeUrl,
			forumsPrivateAccessCodeValidateUrl, forgotPasswordUrl, loginUrl, profileUrl,
			profileUpdateUrl, registerUrl, termsUrl, searchUrl, latestUrl, popularUrl,
			nextGameUrl, statsUrl, videosUrl, fixturesUrl, pollsUrl, pollsAnswerUrl,
			pollsSuggestUrl, storeDeviceUrl;

	/**
	 * Each returns one configuration string from native code and is called only from the static
	 * initializer below.
	 */
	private static native String APPTEAM();

	private static native String APPURL();

	private static native String APPADSURL();

	private static native String APPKEY();

	private static native String APPADSKEY();

	static {
		// Must come before the native calls below, which resolve only once ufolinks-lib is loaded.
		System.loadLibrary("ufolinks-lib");

		settingsMap = new HashMap<String, String>();
		// Computed once, when the class is first initialised.
		timeZone = AppUtils.getTimeZone();

		// appUrl and appKey must be set before the URLs below are built from them. appUrl is
		// joined to each page name with no separator, so any needed slash must already be at its
		// end.
		team = APPTEAM();
		appUrl = APPURL();
		adsUrl = APPADSURL();
		appKey = APPKEY();
		adsKey = APPADSKEY();
		// Listing URLs already carry key and os=android, so extra parameters must start with &.
		// Bare URLs such as storeDeviceUrl take ? first, as FCMListenerService does.
		wallPostsUrl = appUrl + "mobile_json_wall_posts.aspx?key=" + appKey + "&os=android";
		wallNewPostUrl = appUrl + "mobile_json_wall_newpost.aspx";
		wallNewNicknameUrl = appUrl + "mobile_json_wall_newnickname.aspx";
		forumsUrl = appUrl + "mobile_json_forums.aspx?key=" + appKey + "&os=android";
		forumsParticipatingUrl = appUrl + "mobile_json_forums_participating.aspx?key=" + appKey + "&os=android";
		forumsNewTopicUrl = appUrl + "mobile_json_forums_newtopic.aspx";
		forumsNewTopicUpdateUrl = appUrl + "mobile_json_forums_newtopic_update.aspx";
		forumsNewTopicReplyUrl = appUrl + "mobile_json_forums_newtopicreply.aspx";
		forumsTopicRepliesLikesUrl = appUrl + "mobile_json_forums_topic_replies_likesnolikes.aspx?key=" + appKey
				+ "&os=android";
		forumsTopicRepliesUrl = appUrl + "mobile_json_forums_topic_replies.aspx?key=" + appKey + "&os=android";
		forumsTopicRepliesUpdateUrl = appUrl + "mobile_json_forums_topic_replies_update.aspx?key=" + appKey
				+ "&os=android";
		forumsPrivateAccessCodeUrl = appUrl + "mobile_json_forums_topic_private_accesscode.aspx?key=" + appKey
				+ "&os=android";
		forumsPrivateAccessCodeValidateUrl = appUrl
				+ "mobile_json_forums_topic_private_accesscode_validate.aspx?key="
				+ appKey + "&os=android";
		forgotPasswordUrl = appUrl + "mobile_user_forgotpassword.aspx";
		loginUrl = appUrl + "mobile_user_login.aspx";
		profileUrl = appUrl + "mobile_user_profile.aspx?key=" + appKey;
		profileUpdateUrl = appUrl + "mobile_user_profile_update.aspx";
		registerUrl = appUrl + "mobile_user_register.aspx";
		termsUrl = appUrl + "terms_rules.aspx";
		searchUrl = appUrl + "mobile_json_search.aspx?key=" + appKey + "&os=android";
		latestUrl = appUrl + "mobile_json_latest.aspx?key=" + appKey + "&os=android";
		popularUrl = appUrl + "mobile_json_popular.aspx?key=" + appKey + "&os=android";
		nextGameUrl = appUrl + "mobile_json_nextgame.aspx?key=" + appKey + "&os=android";
		statsUrl = appUrl + "mobile_json_stats.aspx?key=" + appKey + "&os=android";
		videosUrl = appUrl + "mobile_json_videos.aspx?key=" + appKey + "&os=android";
		fixturesUrl = appUrl + "mobile_json_fixtures.aspx?key=" + appKey + "&os=android";
		pollsUrl = appUrl + "mobile_json_polls.aspx?key=" + appKey + "&os=android";
		pollsAnswerUrl = appUrl + "mobile_json_polls_answer.aspx";
		pollsSuggestUrl = appUrl + "mobile_json_polls_suggest.aspx";
		storeDeviceUrl = appUrl + "mobile_store_android_device.aspx";

	}

}
