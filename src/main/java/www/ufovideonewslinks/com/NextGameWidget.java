/*
 * Keeps a home-screen widget showing the next match and a days, hours and minutes countdown to it.
 * Each update, from the system or from the widget's own click broadcast, runs WidgetUpdateTask.
 * onPreExecute cancels the countdown alarm, stops UpdateService and shows a loading text.
 * doInBackground fetches the match JSON, caches it to a file or falls back to that file, and
 * stores the parsed fields on the provider. onPostExecute then either draws the match and
 * schedules a one-second repeating alarm that restarts UpdateService with the target time, or
 * shows a not-available text.
 */
package www.ufovideonewslinks.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import zalvirex.api.JsonFetcher;
import zalvirex.api.AppUtils;
import zalvirex.api.GameTimeCalculator;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class NextGameWidget extends AppWidgetProvider {

	/**
	 * Built in onPostExecute from the parsed date fields; its countdown millis become the extra on
	 * the alarm's intent.
	 */
	GameTimeCalculator gameCountdown;	

	String enabled = "1";

	/**
	 * Holds the PendingIntent last looked up or created for the countdown alarm; every use
	 * reassigns it first, so no value carries over between calls.
	 */
	private PendingIntent alarmIntent=null;

	/**
	 * Starts from MyApplicationVariables.timeZone; onUpdate rebuilds it with
	 * AppUtils.getTimeZone() before each task, and doInBackground reads it.
	 */
	private String requestUrl = MyApplicationVariables.nextGameUrl + "&tzone="
			+ MyApplicationVariables.timeZone;

	// Get Next Match Data *************************************************
	JSONArray nextGames = null;

	/**
	 * Written by doInBackground and read by onPostExecute on the same provider instance; only "1"
	 * draws a match. If no JSON is loaded the default "0" stays, so the not-available view
	 * appears.
	 */
	String hasGame = "0";
	String gameText = "";
	String gameDate = "";
	String gameYear = "";
	String gameMonth = "";
	String gameDay = "";
	String gameHour = "";
	String gameMins = "";
	String gameType = "";
	String tvInfo = "";
	String channel = "";

	/**
	 * Reset to 0 at the start of each fetch and set to 1 when reading from the web or the file
	 * throws.
	 */
	private int loadError = 0;

	/**
	 * Started by the repeating alarm; each start redraws only the three countdown digits, using
	 * the target time carried in the intent.
	 */
	public static class UpdateService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Static, so the target is shared across starts of the service; each start overwrites it,
		 * with 0 when the intent or its extra is absent.
		 */
		private static long countdownMillis;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			if (intent != null) {
				countdownMillis = intent.hasExtra("countdown") ? intent
						.getLongExtra("countdown", 0) : 0;
			} else {
				countdownMillis = 0;
			}

			// updating views
			RemoteViews remoteViews = buildViews(this);

			// update the widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);

			try {
				// Every widget of this provider gets the same views, built once, which hold only
				// the three countdown texts.
				int[] appWidgetIds = AppWidgetManager.getInstance(this)
						.getAppWidgetIds(
								new ComponentName(this, NextGameWidget.class));

				for (int appWidgetId : appWidgetIds) {
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Not restarted with a null intent after the process dies: the alarm's next tick
			// starts it again with the target time.
			return START_NOT_STICKY;
		}

		/**
		 * Splits the time left until countdownMillis into whole days, hours and minutes and sets
		 * them as two-digit texts, with the minute rounded up by adding one. Example: 90,125 s
		 * left gives 1 day (86,400 s), then 1 hour (3,600 s), then 2 minutes with 5 s over, shown
		 * as 01, 01, 03. When 59 minutes remain, the value becomes 58, so the shown minute is 59
		 * rather than 60.
		 */
		private RemoteViews buildViews(Context context) {

			// building new remoteviews
			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(),
					R.layout.next_game_widget);

			Time time = new Time();
			time.setToNow();
			time.normalize(true);
			// Current time in epoch milliseconds, compared with the target passed in the alarm's
			// extra.
			long now = time.toMillis(true);
			long timeDiff = countdownMillis - now;

			// Whole seconds from here on; any part below one second is dropped.
			timeDiff /= 1000;

			long days = timeDiff / (60 * 60 * 24);

			timeDiff -= days * (60 * 60 * 24);
			long hours = timeDiff / (60 * 60);

			timeDiff -= hours * (60 * 60);
			long minutes = timeDiff / (60);

			if (minutes + 1 == 60) {
				minutes = 58;
			}

			timeDiff -= minutes * (60);
			long seconds = timeDiff;

			String dayString = String.format("%02d", days);
			String hourString = String.format("%02d", hours);
			String minuteString = String.format("%02d", minutes + 1);

			remoteViews.setTextViewText(R.id.wdays, dayString);
			remoteViews.setTextViewText(R.id.whours, hourString);
			remoteViews.setTextViewText(R.id.wmins, minuteString);

			return remoteViews;
		}

	}

	/**
	 * super.onReceive runs first for every intent. The widget's own click broadcast with a
	 * non-zero widget id then refreshes just that widget through onUpdate; an id of 0 or any other
	 * action goes to the default handling.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.i("wig", action);
		if (action.equals("www.aekathenslinks.com.TEXT_CHANGED")) {

			int widgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			Log.i("wig", widgetId + "---");
			if (widgetId == 0) {
				super.onReceive(context, intent);
			} else {
				Log.i("wig", "call update");
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				int[] appWidgetIds = new int[1];
				appWidgetIds[0] = widgetId;
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		} else
			super.onReceive(context, intent);

	}
	
	/**
	 * Refreshes requestUrl with the current time zone, then starts one background task for the
	 * given widget ids.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		requestUrl = MyApplicationVariables.nextGameUrl + "&tzone="
				+ AppUtils.getTimeZone();

		new WidgetUpdateTask(context, appWidgetManager,
				appWidgetIds).execute();
	}

	/**
	 * Runs when the last widget is removed. It cancels the countdown alarm.
	 */
	@Override
	public void onDisabled(Context context) {
		// FLAG_NO_CREATE makes this a lookup only, so it returns null when no alarm is set and
		// nothing is cancelled.
		alarmIntent = findAlarm(context);
		if (alarmIntent != null) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmIntent);
		}
	}

	/**
	 * The countdown alarm's PendingIntent, if one is set: each broadcast reaches a new instance.
	 */
	private static PendingIntent findAlarm(Context context) {
		// Matches the PendingIntent created in onPostExecute because both use request code 0 and
		// an Intent for UpdateService; extras are ignored when PendingIntents are matched, so the
		// countdown extra does not prevent the match.
		return PendingIntent.getService(context, 0, new Intent(context, UpdateService.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Results go to the enclosing provider's fields rather than through the task's return value,
	 * which is always null.
	 */
	private class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

		private Context context;
		private AppWidgetManager manager;
		int[] widgetIds;

		public WidgetUpdateTask(Context context, AppWidgetManager manager,
				int[] widgetIds) {

			this.context = context;
			this.manager = manager;
			this.widgetIds = widgetIds;

		}

		/**
		 * When online and the web answer is non-null, that answer is cached to the file; a null
		 * answer or no network reads the cached file instead. Every entry of the nextgame array is
		 * parsed in turn, so the fields keep the last entry's values; a JSONException leaves
		 * whatever fields were already set.
		 */
		@Override
		protected Void doInBackground(Void... p) {

			JsonFetcher nextGamesClient = new JsonFetcher();
			JSONObject json = null;

			try {

				loadError = 0; // set to zero for starters !

				if (AppUtils.isOnline(context)) {

					// READ form web ******************************

					json = nextGamesClient.fetchJson(requestUrl,
							MyApplicationVariables.team);

					if (json != null) {
						// we got data from web , so write to file
						nextGamesClient.writeToFile(json.toString(), context,
								MyApplicationVariables.nextGameFileName);

					} else {
						// something wrong with web , read from file
						json = nextGamesClient.readFromFile(context,
								MyApplicationVariables.nextGameFileName);
						Log.i("next", "error - Read from file");

					}

				} else {
					// no network !
					json = nextGamesClient.readFromFile(context,
							MyApplicationVariables.nextGameFileName);

				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("TAG", e.toString());
				loadError = 1;
			}

			// With neither web data nor a cached file, the fields keep their defaults.
			if (json == null)
				return null;

			try {

				// get the json Array

				nextGames = json.getJSONArray("nextgame");

				// looping through
				for (int i = 0; i < nextGames.length(); i++) {
					JSONObject game = nextGames.getJSONObject(i);

					hasGame = game.getString("hasgame");
					gameText = game.getString("thegame");
					gameDate = game.getString("thegamedate");
					gameYear = game.getString("year");
					gameMonth = game.getString("month");
					gameDay = game.getString("day");
					gameHour = game.getString("hour");
					gameMins = game.getString("mins");
					gameType = game.getString("gtype");
					tvInfo = game.getString("tv");
					channel = game.getString("channel");

				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

			return null;

		}

		/**
		 * Runs on the main thread before the fetch: any running countdown is cancelled and its
		 * service stopped, then each widget hides its countdown and match views and shows a
		 * loading text in the chosen language.
		 */
		@Override
		protected void onPreExecute() {

			alarmIntent = findAlarm(context);
			if (alarmIntent != null) {
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.cancel(alarmIntent);
			}
			context.stopService(new Intent(context, UpdateService.class));

			// get me some views
			for (int appWidgetId : widgetIds) {
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.next_game_widget);

				views.setViewVisibility(R.id.wdays, View.GONE);
				views.setViewVisibility(R.id.whours, View.GONE);
				views.setViewVisibility(R.id.wmins, View.GONE);

				views.setViewVisibility(R.id.wdaysbelow, View.GONE);
				views.setViewVisibility(R.id.whoursbelow, View.GONE);
				views.setViewVisibility(R.id.wminsbelow, View.GONE);

				views.setViewVisibility(R.id.nextbottom2, View.GONE);
				views.setViewVisibility(R.id.infobottom, View.GONE);
				views.setViewVisibility(R.id.nextgtype, View.GONE);

				views.setViewVisibility(R.id.nexttop2, View.VISIBLE);

				if (MyApplicationVariables.language.equals("en")) {

					views.setTextViewText(R.id.nexttop2,
							"loading next game...");

				} else {

					views.setTextViewText(
							R.id.nexttop2,
							"φόρτωση επόμενου παιχνιδιού...");

				}

				views.setViewVisibility(R.id.nextbottom2, View.GONE);

				// update
				manager.updateAppWidget(appWidgetId, views);

			}

		}

		/**
		 * On the main thread after the fetch. When hasGame is "1", each widget gets its click
		 * targets, theme colours and match texts, and the countdown alarm is rescheduled;
		 * otherwise the alarm and service are stopped and a not-available text replaces the
		 * countdown.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if (hasGame.equals("1")) {

				// update Widget
				for (int appWidgetId : widgetIds) {

					RemoteViews views = new RemoteViews(
							context.getPackageName(),
							R.layout.next_game_widget);

					// Create an Intent to launch MainActivity
					Intent intent = new Intent(context, MainActivity.class);

					// The widget id as request code gives each widget its own PendingIntent.
					PendingIntent pi = PendingIntent.getActivity(context,
							appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);

					// Attach an on-click listener to the icon
					views.setOnClickPendingIntent(R.id.nimageView1, pi);

					Intent intentClick = new Intent(context,
							NextGameWidget.class);
					intentClick.setAction("www.aekathenslinks.com.TEXT_CHANGED");
					intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);

					// Intents that differ only in extras match each other, so the per-widget
					// request code keeps these distinct; FLAG_UPDATE_CURRENT refreshes the widget
					// id extra.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, appWidgetId, intentClick,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					views.setOnClickPendingIntent(R.id.wlayout, pendingIntent);
					Log.i("wig", appWidgetId + "iiii");

					// A theme other than def, light, dark or clear leaves the layout's own
					// colours; loadTheme supplies a string resource when nothing was saved for
					// this widget.
					String theme = NextGameWidgetConfigure.loadTheme(
							context, appWidgetId);

					if (theme.equals("def")) {
						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.bar));
					}

					if (theme.equals("light")) {
						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.white));
						views.setInt(R.id.wsublayout,
								"setBackgroundResource", R.drawable.background);

						views.setImageViewResource(R.id.nimageView1,
								R.drawable.icon50);
						int barColor = context.getResources().getColor(
								R.color.bar);

						views.setTextColor(R.id.nextgtype, barColor);
						views.setTextColor(R.id.nextbottom2, barColor);
						views.setTextColor(R.id.nexttop2, barColor);
						views.setTextColor(R.id.infobottom, barColor);

						views.setTextColor(R.id.wdays, barColor);
						views.setTextColor(R.id.whours, barColor);
						views.setTextColor(R.id.wmins, barColor);

						views.setTextColor(R.id.wdaysbelow, barColor);
						views.setTextColor(R.id.whoursbelow, barColor);
						views.setTextColor(R.id.wminsbelow, barColor);

					}

					if (theme.equals("dark")) {

						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.black50));
					}

					if (theme.equals("clear")) {
						// 0 is a fully transparent colour.
						views.setInt(R.id.wlayout, "setBackgroundColor", 0);

					}

					views.setViewVisibility(R.id.wdays, View.VISIBLE);
					views.setViewVisibility(R.id.whours, View.VISIBLE);
					views.setViewVisibility(R.id.wmins, View.VISIBLE);

					views.setViewVisibility(R.id.wdaysbelow, View.VISIBLE);
					views.setViewVisibility(R.id.whoursbelow, View.VISIBLE);
					views.setViewVisibility(R.id.wminsbelow, View.VISIBLE);

					views.setViewVisibility(R.id.nexttop2, View.GONE);

					views.setViewVisibility(R.id.nextbottom2, View.VISIBLE);
					views.setViewVisibility(R.id.infobottom, View.VISIBLE);
					views.setViewVisibility(R.id.nextgtype, View.VISIBLE);

					views.setTextViewText(R.id.nextbottom2,
							Html.fromHtml(gameText));
					views.setTextViewText(R.id.infobottom,
							Html.fromHtml(gameDate));
					// An empty channel shows the game type alone; otherwise the text is the type,
					// " | " and the channel.
					if (channel.equals(""))
						views.setTextViewText(R.id.nextgtype,
								Html.fromHtml(gameType));
					else
						views.setTextViewText(R.id.nextgtype,
								Html.fromHtml(gameType + " | " + channel));

					// update
					manager.updateAppWidget(appWidgetId, views);

				}

				// call service
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context, UpdateService.class);

				// Countdown target from the game's date and time
				gameCountdown = new GameTimeCalculator(
						Integer.parseInt(gameYear),
						Integer.parseInt(gameMonth),
						Integer.parseInt(gameDay),
						Integer.parseInt(gameHour),
						Integer.parseInt(gameMins), 0);
				gameCountdown.calculate();

				intent.putExtra("countdown", gameCountdown.getCountdownMillis());

				// A new PendingIntent carries this countdown. The alarm fires every 1000 ms from
				// now, and RTC does not wake the device.
				alarmIntent = PendingIntent.getService(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// The first firing is at the current time, so the countdown is drawn at once and
				// then every second.
				if (alarmIntent != null)
					am.setRepeating(AlarmManager.RTC, Calendar.getInstance()
							.getTime().getTime(), 1000, alarmIntent);

				Log.i("wig", "asynctask");

			} else {

				// No game: the alarm and service are stopped so the countdown no longer redraws
				// over the not-available text.
				alarmIntent = findAlarm(context);
				if (alarmIntent != null) {
					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					am.cancel(alarmIntent);
				}
				context.stopService(new Intent(context, UpdateService.class));

				// Same click targets and theme colours as the match branch, except that the light
				// theme does not switch the icon image.
				for (int appWidgetId : widgetIds) {
					RemoteViews views = new RemoteViews(
							context.getPackageName(),
							R.layout.next_game_widget);

					// Create an Intent to launch MainActivity
					Intent intent = new Intent(context, MainActivity.class);

					PendingIntent pi = PendingIntent.getActivity(context,
							appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);

					// Attach an on-click listener to the icon
					views.setOnClickPendingIntent(R.id.nimageView1, pi);

					Intent intentClick = new Intent(context,
							NextGameWidget.class);
					intentClick.setAction("www.aekathenslinks.com.TEXT_CHANGED");
					intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);

					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, appWidgetId, intentClick,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					views.setOnClickPendingIntent(R.id.wlayout, pendingIntent);
					Log.i("wig", appWidgetId + "iiii");

					String theme = NextGameWidgetConfigure.loadTheme(
							context, appWidgetId);
					if (theme.equals("def")) {
						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.bar));
					}

					if (theme.equals("light")) {
						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.white));
						views.setInt(R.id.wsublayout,
								"setBackgroundResource", R.drawable.background);
						int barColor = context.getResources().getColor(
								R.color.bar);

						views.setTextColor(R.id.nextgtype, barColor);
						views.setTextColor(R.id.nextbottom2, barColor);
						views.setTextColor(R.id.nexttop2, barColor);
						views.setTextColor(R.id.infobottom, barColor);

						views.setTextColor(R.id.wdays, barColor);
						views.setTextColor(R.id.whours, barColor);
						views.setTextColor(R.id.wmins, barColor);

						views.setTextColor(R.id.wdaysbelow, barColor);
						views.setTextColor(R.id.whoursbelow, barColor);
						views.setTextColor(R.id.wminsbelow, barColor);

					}

					if (theme.equals("dark")) {

						views.setInt(R.id.wlayout, "setBackgroundColor",
								context.getResources().getColor(R.color.black50));
					}

					if (theme.equals("clear")) {
						views.setInt(R.id.wlayout, "setBackgroundColor", 0);

					}

					if (MyApplicationVariables.language.equals("en")) {

						views.setTextViewText(R.id.nexttop2,
								"Next Match: Not Available");

					} else {

						views.setTextViewText(
								R.id.nexttop2,
								"Δέν υπάρχει διαθέσιμος αγώνας");

					}

					views.setViewVisibility(R.id.nexttop2, View.VISIBLE);
					views.setViewVisibility(R.id.wdays, View.GONE);
					views.setViewVisibility(R.id.whours, View.GONE);
					views.setViewVisibility(R.id.wmins, View.GONE);

					views.setViewVisibility(R.id.wdaysbelow, View.GONE);
					views.setViewVisibility(R.id.whoursbelow, View.GONE);
					views.setViewVisibility(R.id.wminsbelow, View.GONE);

					views.setViewVisibility(R.id.nextbottom2, View.GONE);
					views.setViewVisibility(R.id.infobottom, View.GONE);
					views.setViewVisibility(R.id.nextgtype, View.GONE);

					
					// update
					manager.updateAppWidget(appWidgetId, views);

				}

			}

		}

	}

}
