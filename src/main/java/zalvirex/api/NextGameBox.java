package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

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
	private String baseUrl = AppConfig.nextGameUrl + "&tzone="+  AppConfig.deviceModel;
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

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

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
