package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Next-match summary. A tap on the root layout asks the hosting context to open the match list.
 */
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
	private String baseUrl = AppConfig.nextGameUrl + "&tzone="+  AppConfig.timeZone;
	LinearLayout hideLayout;
	LinearLayout showLayout;

	LinearLayout masterLayout;
	ImageButton addToCalendarButton;
	JSONArray matchesJson = null;
	String matchCount = "0";
	String homeTeam = "";
	String awayTeam = "";
	String league = "";
	String venue = "";

	String daysLeft = "0";
	String hoursLeft = "0";
	String minutesLeft = "0";
	String secondsLeft = "0";
	String extraInfo = "0";

	String dateString = "";
	String matchInfo = "";
	String gameType = "";
	LinearLayout rootLayout;
	NavigationListener listener;
	private int selectedIndex = 0;

	GameTimeCalculator gameTimer;
	CountDownTimer countdownTimer;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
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
				matchesJson = json.getJSONArray("nextgame");
				JSONObject game = matchesJson.getJSONObject(selectedIndex);
				matchCount = game.getString("hasgame");
				matchInfo = game.getString("thegame");
				dateString = game.getString("thegamedate");
				// The kick-off's year, month, day, hour and minutes.
				daysLeft = game.getString("year");
				hoursLeft = game.getString("month");
				minutesLeft = game.getString("day");
				secondsLeft = game.getString("hour");
				extraInfo = game.getString("mins");
				gameType = game.getString("gtype");
				league = game.getString("tv");
				venue = game.getString("channel");
				if (matchCount.equals("1")) {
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
		matchInfoText.setText(venue.equals("") ? gameType : gameType + " | " + venue);
		gameTimer = new GameTimeCalculator(Integer.parseInt(daysLeft), Integer.parseInt(hoursLeft),
				Integer.parseInt(minutesLeft), Integer.parseInt(secondsLeft), Integer.parseInt(extraInfo), 0);
		gameTimer.calculate();
		hideLayout.setVisibility(View.GONE);
		showLayout.setVisibility(View.VISIBLE);
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new CountDownTimer(gameTimer.getRemainingMillis(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				daysText.setText(String.valueOf(millisUntilFinished / 86400000));
				hoursText.setText(String.valueOf(millisUntilFinished / 3600000 % 24));
				minutesText.setText(String.valueOf(millisUntilFinished / 60000 % 60));
			}

			@Override
			public void onFinish() {
				onTick(0);
			}
		}.start();
	}

	private Context context = null;

	public NextGameBox(Context context) {
		this(context, null);
	}

	public NextGameBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		li.inflate(R.layout.nextgamebox, this, true);
		this.context = context;

		daysText = (TextView) findViewById(R.id.nextgame_days);
		hoursText = (TextView) findViewById(R.id.nextgame_hours);
		minutesText = (TextView) findViewById(R.id.nextgame_minutess);

		dateText = (TextView) findViewById(R.id.nextgame_date);
		matchText = (TextView) findViewById(R.id.nextgame_match);
		matchInfoText = (TextView) findViewById(R.id.nextgame_matchinfo);

		daysUnitText = (TextView) findViewById(R.id.nextgame_days_d);
		hoursUnitText = (TextView) findViewById(R.id.nextgame_hours_h);
		minutesUnitText = (TextView) findViewById(R.id.nextgame_minutess_m);
		inTextView = (TextView) findViewById(R.id.nextgame_intext);
		preloadText = (TextView) findViewById(R.id.nextgamepreload);

		hideLayout = (LinearLayout) findViewById(R.id.nextgamehide);
		showLayout = (LinearLayout) findViewById(R.id.nextgameshow);

		masterLayout = (LinearLayout) findViewById(R.id.masternextlayout);
		addToCalendarButton = (ImageButton) findViewById(R.id.addtocal);
		// Opens the game's calendar entry (NextGameInfo); the button shows only with a game.
		addToCalendarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClassName(v.getContext(), v.getContext().getPackageName() + ".NextGameInfo");
				intent.putExtra("game", matchInfo);
				intent.putExtra("gtype", gameType);
				intent.putExtra("tv", league);
				intent.putExtra("channel", venue);
				intent.putExtra("gamedate", dateString);
				intent.putExtra("time", gameTimer.getCountdownMillis());
				v.getContext().startActivity(intent);
			}
		});

		// Only a context that implements NavigationListener receives taps. Otherwise the listener
		// stays null and taps do nothing.
		if (context instanceof NavigationListener) {
			this.listener = (NavigationListener) context;
		}

		rootLayout = (LinearLayout) findViewById(R.id.nextgamerootlayer);
		// findViewById returns null when the inflated layout lacks this id, so the click handler
		// is attached only if the view exists.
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

	/**
	 * Implemented by the hosting context. The fragment argument is a name such as "matches".
	 */
	public interface NavigationListener {
		public void open(String fragment);

	}

}
