/*
 * Shows the next match and a live countdown to its kick-off. Each time the view is attached,
 * NextGameTask loads the data on a background thread, reading the network when online and
 * otherwise a cached copy. If the first entry has "hasgame" set to "1", showGame fills the text
 * and starts the countdown; otherwise preloadText shows a "not available" message. The calendar
 * button passes the stored match fields to the NextGameInfo activity, and tapping the box asks the
 * host activity to open "matches". The countdown is cancelled when the view is detached.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NextGameBox extends LinearLayout {

	TextView daysText;
	TextView hoursText;
	TextView minutesText;
	TextView dateText;
	TextView matchText;
	TextView matchInfoText;

	TextView daysUnitText;
	TextView hoursUnitText;
	TextView minutesUnitText;
	TextView inTextView;
	TextView preloadText;
	TextView headerText = null;
	TextView subHeaderText = null;
	/**
	 * Built when the view is created, so later changes to AppConfig's URL or time zone don't reach
	 * an existing box.
	 */
	private String baseUrl = AppConfig.nextGameUrl + "&tzone="+  AppConfig.timeZone;
	LinearLayout hideLayout;
	LinearLayout showLayout;

	LinearLayout masterLayout;
	ImageButton addToCalendarButton;
	JSONArray matchesJson = null;
	/**
	 * Only "1" means a game is shown.
	 */
	String hasGame = "0";
	String homeTeam = "";
	String awayTeam = "";
	String tvInfo = "";
	String channel = "";

	String gameYear = "0";
	String gameMonth = "0";
	String gameDay = "0";
	String gameHour = "0";
	String gameMinutes = "0";

	String dateString = "";
	String matchInfo = "";
	String gameType = "";
	LinearLayout rootLayout;
	NavigationListener listener;
	/**
	 * Never changed here, so the first entry of the "nextgame" array is always used.
	 */
	private int selectedIndex = 0;

	GameTimeCalculator gameTimer;
	CountDownTimer countdownTimer;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach starts a new load, so a reattached box fetches again and showGame restarts
		// its countdown.
		new NextGameTask().execute();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * Loads the next game from baseUrl, the last one saved when offline or when the load fails,
	 * and shows it.
	 */
	private class NextGameTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JsonFetcher jsonFetcher = new JsonFetcher();
			// A successful fetch is saved to the cache before it is returned. If the device is
			// offline or the fetch returns null, the last cached copy is read instead.
			JSONObject json = AppUtils.isOnline(context) ? jsonFetcher.fetchJson(baseUrl, AppConfig.teamCode) : null;
			if (json != null) {
				jsonFetcher.writeToFile(json.toString(), context, AppConfig.cacheNextGameFile);
				return json;
			}
			return jsonFetcher.readFromFile(context, AppConfig.cacheNextGameFile);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				// If both network and cache give null, this throws, and the catch below leads to
				// the "not available" text.
				matchesJson = json.getJSONArray("nextgame");
				JSONObject game = matchesJson.getJSONObject(selectedIndex);
				hasGame = game.getString("hasgame");
				matchInfo = game.getString("thegame");
				dateString = game.getString("thegamedate");
				// The kick-off's year, month, day, hour and minutes.
				gameYear = game.getString("year");
				gameMonth = game.getString("month");
				gameDay = game.getString("day");
				gameHour = game.getString("hour");
				gameMinutes = game.getString("mins");
				gameType = game.getString("gtype");
				tvInfo = game.getString("tv");
				channel = game.getString("channel");
				if (hasGame.equals("1")) {
					showGame();
					return;
				}
			} catch (Exception e) {
				// Nothing loaded, or not a game: the same as no game.
			}
			preloadText.setText(AppConfig.language.equals("en") ? "Next Match: Not Available" : "Δέν υπάρχει διαθέσιμος αγώνας");
		}
	}

	/**
	 * Shows the game and counts down the days, hours and minutes to its kick-off.
	 */
	void showGame() {
		matchText.setText(AppUtils.fromHtml(matchInfo));
		dateText.setText(dateString);
		// An empty channel shows just the game type; otherwise the result looks like "League |
		// Channel".
		matchInfoText.setText(channel.equals("") ? gameType : gameType + " | " + channel);
		gameTimer = new GameTimeCalculator(Integer.parseInt(gameYear), Integer.parseInt(gameMonth),
				Integer.parseInt(gameDay), Integer.parseInt(gameHour), Integer.parseInt(gameMinutes), 0);
		gameTimer.calculate();
		hideLayout.setVisibility(View.GONE);
		showLayout.setVisibility(View.VISIBLE);
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// The counts are truncated, not rounded. For example, 93,784,000 ms shows 1 day, 26 % 24 =
		// 2 hours and 1,563 % 60 = 3 minutes.
		countdownTimer = new CountDownTimer(gameTimer.getRemainingMillis(), DateUtils.SECOND_IN_MILLIS) {
			@Override
			public void onTick(long millisUntilFinished) {
				daysText.setText(String.valueOf(millisUntilFinished / DateUtils.DAY_IN_MILLIS));
				hoursText.setText(String.valueOf(millisUntilFinished / DateUtils.HOUR_IN_MILLIS % 24));
				minutesText.setText(String.valueOf(millisUntilFinished / DateUtils.MINUTE_IN_MILLIS % 60));
			}

			@Override
			public void onFinish() {
				// At kick-off the counter ends on 0, 0, 0.
				onTick(0);
			}
		}.start();
	}

	/**
	 * Set in the constructor and used by NextGameTask for the online check and the cache file.
	 */
	private Context context = null;

	public NextGameBox(Context context) {
		this(context, null);
	}

	public NextGameBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nextgamebox, this, true);
		this.context = context;

		daysText = findViewById(R.id.nextgame_days);
		hoursText = findViewById(R.id.nextgame_hours);
		minutesText = findViewById(R.id.nextgame_minutess);

		dateText = findViewById(R.id.nextgame_date);
		matchText = findViewById(R.id.nextgame_match);
		matchInfoText = findViewById(R.id.nextgame_matchinfo);

		daysUnitText = findViewById(R.id.nextgame_days_d);
		hoursUnitText = findViewById(R.id.nextgame_hours_h);
		minutesUnitText = findViewById(R.id.nextgame_minutess_m);
		inTextView = findViewById(R.id.nextgame_intext);
		preloadText = findViewById(R.id.nextgamepreload);

		hideLayout = findViewById(R.id.nextgamehide);
		showLayout = findViewById(R.id.nextgameshow);

		masterLayout = findViewById(R.id.masternextlayout);
		addToCalendarButton = findViewById(R.id.addtocal);
		// Opens the game's calendar entry (NextGameInfo); the button shows only with a game.
		addToCalendarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is addressed by class name inside this app's package, and "time" is
				// the countdown value taken from gameTimer.
				Intent intent = new Intent().setClassName(v.getContext(), v.getContext().getPackageName() + ".NextGameInfo");
				intent.putExtra("game", matchInfo);
				intent.putExtra("gtype", gameType);
				intent.putExtra("tv", tvInfo);
				intent.putExtra("channel", channel);
				intent.putExtra("gamedate", dateString);
				intent.putExtra("time", gameTimer.getCountdownMillis());
				v.getContext().startActivity(intent);
			}
		});

		// The box is linked to the host only when the host context implements NavigationListener;
		// otherwise tapping the box does nothing.
		if (context instanceof NavigationListener) {
			this.listener = (NavigationListener) context;
		}

		rootLayout = findViewById(R.id.nextgamerootlayer);
		if (rootLayout != null) {

			rootLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.open("matches");
					}
				}
			});
		}

	}

	public interface NavigationListener {
		public void open(String fragment);

	}

}
