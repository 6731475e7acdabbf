/*
 * Shows one match as a card that can be expanded and collapsed, with teams, score, TV channel,
 * venue, a tickets link, win/draw/lose prediction controls and a countdown to kick-off. setMatch
 * binds an EventItem and rewrites every section, so a reused card shows only the new match. The
 * expanded flag is kept on the item, so binding again restores the open or closed state.
 * Prediction taps go to the PredictionListener set through setCustomEventListener. The countdown
 * timer is rebuilt on each bind, cancelled on detach and restarted on attach, and onDraw paints
 * the card's background and border.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The three-argument constructor finds every child view, so setMatch may be called only after
 * construction.
 */
public class MatchBoxCollapsed extends LinearLayout {

	TextView dateText;
	TextView gameTypeText;
	TextView team1Text;
	TextView team2Text;
	TextView scoreText;
	TextView tvText;
	TextView gipedoText;
	ImageView tvIcon;
	
	LinearLayout rootLayout;
	LinearLayout gipedoLayout;
	LinearLayout timeCounterLayout;
	LinearLayout subLayout;
	Button ticketsButton;
	ImageView expandArrow;
	ImageButton gipedoMapButton;
	TextView predictionText;
	TextView yourPredictionLabel;
	TextView yourPredictionText;
	LinearLayout yourPredictionLayout;

	Button winButton;
	Button drawButton;
	Button loseButton;

	PredictionBar predictionBar;
	ImageView yourPredictionTick;
	TextView extraText;

	/**
	 * setMatch overwrites these labels for the current language, and the same strings then fill
	 * yourPredictionText, so both always use one language.
	 */
	String winLabel = "Win";
	String drawLabel = "Draw";
	String loseLabel = "Lose";
	/**
	 * These are replaced with new TextViews on each bind that has a full kick-off time, and the
	 * timer writes to whatever views the fields hold at that moment.
	 */
	TextView daysText;
	TextView hoursText;
	TextView minutesText;

	GameTimeCalculator gameTimer;
	MatchCountdownTimer countdownTimer;

	/**
	 * Copied from the item on each bind; if any part is empty, no countdown is shown.
	 */
	String kickoffYear = "0";
	String kickoffMonth = "0";
	String kickoffDay = "0";
	String kickoffHour = "0";
	String kickoffMinute = "0";

	/**
	 * The constructor recomputes this as 4 dp in pixels.
	 */
	int margin = 4;
	/**
	 * Grey used for the side and bottom border lines in onDraw.
	 */
	int lineColor = 0xffE1E1E1;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The timer is an inner class, so each tick writes to the card's current daysText, hoursText
	 * and minutesText fields.
	 */
	public class MatchCountdownTimer extends CountDownTimer {
		public MatchCountdownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// The days view is reused for the end message, and the hours and minutes views are
			// hidden.
			daysText.setText("Match in progress");
			daysText.setVisibility(View.VISIBLE);
			hoursText.setVisibility(View.GONE);
			minutesText.setVisibility(View.GONE);

		}

		
		@SuppressLint("NewApi")
		@Override
		public void onTick(long millisUntilFinished) {
			
			// Any exception or OutOfMemoryError during a tick is swallowed, so that tick just
			// leaves the previous text on screen.
			try {

				// Each unit comes from whole seconds minus the larger units. For example,
				// 90,061,000 ms is 90,061 s: 1 day, (90,061 − 86,400) / 3,600 = 1 hour, and (3,661
				// − 3,600) / 60 = 1 minute.
				int days = (int) (((millisUntilFinished / 1000) / (3600 * 24)));
				int hours = (int) ((((millisUntilFinished / 1000) - (days * 3600 * 24)) / 3600));
				int minutes = (int) (((((millisUntilFinished / 1000) - (days * 3600 * 24)) - hours * 3600) / 60));
				long seconds = (((millisUntilFinished / 1000) % 60));
				
				// Minutes round up so the display never shows 0m while time remains. 3599 s gives
				// 0h 59m, and the +1 carries to 1h 0m. 3659 s gives 1h 0m and shows 1h 1m. 86399 s
				// carries on to 1d 0h 0m.
				if ((minutes + 1) == 60) {

					hours = hours + 1;
					minutes = 0;
					if (hours == 24) {
						days = days + 1;
						hours = 0;
					}
				} else {
					minutes = minutes + 1;

				}
				
				// With "en" the suffixes are d, h and m, and any other language uses the Greek
				// letters shown.
				if (AppConfig.language.equals("en")) {
					daysText.setText("" + days + "d");
					hoursText.setText("" + (hours) + "h");
					minutesText.setText("" + (minutes) + "m");

				} else {
					
					daysText.setText("" + days + "μ");
					hoursText.setText("" + (hours) + "ω");
					minutesText.setText("" + (minutes) + "λ");

				}

				// A zero day count is hidden, so under a day only hours and minutes show. It is
				// set visible again otherwise, because a reused card may have hidden it earlier.
				if (days == 0) {
					daysText.setVisibility(View.GONE);
				}else {
					daysText.setVisibility(View.VISIBLE);
				}
			} catch (OutOfMemoryError e) {

			} catch (Exception ex) {

			}
		}
	}

	public MatchBoxCollapsed(final Context context) {
		this(context, null);
	}

	/**
	 * Kept so setMatch can create the countdown TextViews.
	 */
	private Context context;

	public MatchBoxCollapsed(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every text field of the item that is read here (extra, tv, ticketsUrl, gipedo, gipedoMapUrl,
	 * teamSide, userPrediction and the kick-off parts) must be non-null. The click listeners
	 * capture this item, so each bind replaces them.
	 */
	public void setMatch(final EventItem item) {
		String date = item.date;
		// The character class makes the pipe literal. "A|B" gives date "A" and type "B". With no
		// pipe the whole string is the date and the type is empty.
		String[] dateParts = date.split("[|]");
		
		if (item.extra.length()>0) {
			extraText.setText(item.extra);
			extraText.setVisibility(View.VISIBLE);
		} else {
			extraText.setVisibility(View.GONE);
		}

		if (dateParts.length > 1) {
			dateText.setText(dateParts[0]);
			gameTypeText.setText((dateParts[1]).trim());
		} else {
			dateText.setText(date);
			gameTypeText.setText("");
		}

		// Both team names start in the primary colour, and the branch below then makes the chosen
		// side bold.
		team1Text.setText(item.team1);
		team1Text.setTextColor(AppConfig.colorPrimary);

		team2Text.setText(item.team2);
		team2Text.setTextColor(AppConfig.colorPrimary);

		scoreText.setText(item.score);
		String teamName = "";

		// Only "1" picks team 1. Any other value, including empty, bolds team 2 and puts its name
		// in the prediction prompt.
		if (item.teamSide.equals("1")) {
			teamName = item.team1;
			team1Text.setTypeface(Typeface.DEFAULT_BOLD);
			team2Text.setTypeface(Typeface.DEFAULT);
			team1Text.setTextColor(AppConfig.colorPrimary);

		} else {
			teamName = item.team2;
			team2Text.setTypeface(Typeface.DEFAULT_BOLD);
			team1Text.setTypeface(Typeface.DEFAULT);
			team2Text.setTextColor(AppConfig.colorPrimary);
		}

		// An empty TV string hides both the channel text and its icon.
		if (!item.tv.equals("")) {
			tvText.setVisibility(View.VISIBLE);
			tvIcon.setVisibility(View.VISIBLE);

			tvText.setText(item.tv);
		} else {
			tvText.setVisibility(View.GONE);
			tvIcon.setVisibility(View.GONE);

		}

		// When a URL is present, the listener is set here, but whether the button is visible is
		// decided later by the expanded state.
		if (item.ticketsUrl.length() > 0) {
			ticketsButton.setText(item.ticketsText);
			ticketsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.ticketsUrl.length() > 0) {
						Uri address = Uri.parse(item.ticketsUrl);
						Intent openlinkIntent = new Intent(Intent.ACTION_VIEW,	address);

						// The link opens only if some activity can handle it, so a device with no
						// browser does nothing instead of throwing.
						if (openlinkIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
							v.getContext().startActivity(openlinkIntent);
						}
					}

				}
			});
		} else {
			ticketsButton.setVisibility(View.GONE);

		}

		if (item.gipedo.length() > 0) {
			gipedoText.setVisibility(View.VISIBLE);
			gipedoText.setText(item.gipedo);

			// The map button shows only when there is a map URL, and its listener checks the URL
			// again at tap time.
			if (item.gipedoMapUrl.length() > 0) {
				gipedoMapButton.setVisibility(View.VISIBLE);
			} else {
				gipedoMapButton.setVisibility(View.GONE);
			}

			gipedoMapButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item.gipedoMapUrl.length() > 0) {
						Uri address = Uri.parse(item.gipedoMapUrl);
						Intent openlinkIntent = new Intent(Intent.ACTION_VIEW,	address);

						if (openlinkIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
							v.getContext().startActivity(openlinkIntent);
						}
					}

				}
			});

			// Without a map URL the venue text's listener is cleared, so a reused card can't open
			// the previous match's map.
			if (item.gipedoMapUrl.length() > 0) {
				gipedoText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.gipedoMapUrl.length() > 0) {
							Uri address = Uri.parse(item.gipedoMapUrl);
							Intent openlinkIntent = new Intent(Intent.ACTION_VIEW,	address);

							if (openlinkIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
								v.getContext().startActivity(openlinkIntent);
							}
						}

					}
				});
			} else {
				gipedoText.setOnClickListener(null);
			}

		} else {
			gipedoLayout.setVisibility(View.GONE);
		}

		// Tapping the card flips item.expanded between 0 and 1, and the arrow turns to 90 degrees
		// when open and back to 0 when closed.
		rootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (item.expanded == 0) {
					item.expanded = 1;
					// A collapsed card shows the TV icon, and an expanded one hides it.
					if (!item.tv.equals("")) {
						tvIcon.setVisibility(View.GONE);
					}

					subLayout.setVisibility(View.VISIBLE);
					if (!item.gipedo.equals("")) {
						gipedoLayout.setVisibility(View.VISIBLE);
						
					} else {
						gipedoLayout.setVisibility(View.GONE);
					}

					if (item.ticketsUrl.length() > 0) {
						ticketsButton.setVisibility(View.VISIBLE);
					} else {
						ticketsButton.setVisibility(View.GONE);
					}

					if (expandArrow != null) {
						expandArrow.setRotation(90);
					}

				} else {
					
					if (!item.tv.equals("")) {
						tvIcon.setVisibility(View.VISIBLE);
					} 
					
					item.expanded = 0;
					subLayout.setVisibility(View.GONE);
					gipedoLayout.setVisibility(View.GONE);
					ticketsButton.setVisibility(View.GONE);
					if (expandArrow != null) {
						expandArrow.setRotation(0);
					}
				}

			}
		});

		// Applies the item's current expanded state with the same visibility rules as the tap
		// handler, so a rebound card keeps its open or closed look.
		if (item.expanded == 0) {
			if (!item.tv.equals("")) {
				tvIcon.setVisibility(View.VISIBLE);
			} 
			expandArrow.setVisibility(View.VISIBLE);
			subLayout.setVisibility(View.GONE);
			gipedoLayout.setVisibility(View.GONE);
			ticketsButton.setVisibility(View.GONE);
			expandArrow.setRotation(0);
		} else {
			if (!item.tv.equals("")) {
				tvIcon.setVisibility(View.GONE);
			} 
			expandArrow.setVisibility(View.VISIBLE);
			subLayout.setVisibility(View.VISIBLE);
			if (!item.gipedo.equals("")) {
				gipedoLayout.setVisibility(View.VISIBLE); 
			} else {
				gipedoLayout.setVisibility(View.GONE);
			}
			
			
			if (item.ticketsUrl.length() > 0) {
				ticketsButton.setVisibility(View.VISIBLE);
			} else {
				ticketsButton.setVisibility(View.GONE);
			}
			
			// The second call wins, so an expanded card ends at 90 degrees.
			expandArrow.setRotation(0);
			expandArrow.setRotation(90);
		}
		
		//prediction
		
		yourPredictionLayout.setVisibility(View.GONE);
		
		 // The prompt names the team picked by teamSide, for example "Your prediction, Team A
		 // will:".
		 if (AppConfig.language.equals("en")) {
			predictionText.setText("Your prediction, " + teamName + " will:");
			yourPredictionLabel.setText("Your prediction: ");

			winLabel = "Win";
			drawLabel = "Draw";
			loseLabel = "Lose";

			winButton.setText(winLabel);
			drawButton.setText(drawLabel);
			loseButton.setText(loseLabel);

		} else {
			predictionText.setText("Η πρόβλεψη σου, " + teamName + " θα:");
			yourPredictionLabel.setText("Η πρόβλεψη σου: ");

			winLabel = "Νικήσει ";
			drawLabel = "Ισοπαλία ";
			loseLabel = "Ηττηθεί ";

			winButton.setText(winLabel);
			drawButton.setText(drawLabel);
			loseButton.setText(loseLabel);

		}

		// "0" means no prediction yet, so the buttons show and the bar is hidden. Any other value
		// shows the bar with the item's totals. An empty string also takes that branch but fails
		// the length check below, so no "your prediction" row appears.
		if (item.userPrediction.equals("0")) {
			winButton.setVisibility(View.VISIBLE);
			drawButton.setVisibility(View.VISIBLE);
			loseButton.setVisibility(View.VISIBLE);
			predictionBar.setVisibility(View.GONE);
		} else {
			winButton.setVisibility(View.GONE);
			drawButton.setVisibility(View.GONE);
			loseButton.setVisibility(View.GONE);

			predictionBar.setVisibility(View.VISIBLE);
			predictionBar.setValues(item.predictionWin, item.predictionDraw, item.predictionLose,	item.predictionTotal);

			if (item.userPrediction.length() > 0 && !item.userPrediction.equals("0")) {
				yourPredictionLayout.setVisibility(View.VISIBLE);

				if (AppConfig.language.equals("en")) {
					predictionText.setText("Prediction");

				} else {
					predictionText.setText("Πρόβλεψη");
				}

				// "1", "2" and "3" map to win, draw and lose. Any other value leaves
				// yourPredictionText as it was.
				if (item.userPrediction.equals("1")) {
					yourPredictionText.setText(winLabel);

				}

				if (item.userPrediction.equals("2")) {
					yourPredictionText.setText(drawLabel);
				}

				if (item.userPrediction.equals("3")) {
					yourPredictionText.setText(loseLabel);
				}

			}
		}
		
		//time counter
		if (countdownTimer != null) {
			// The old timer is cancelled before a new one starts, so two timers never write to the
			// counter of one reused card.
			countdownTimer.cancel();
			countdownTimer = null;
		}
		
		try {
			
			kickoffYear = item.kickoffYear;
			kickoffMonth = item.kickoffMonth;
			kickoffDay = item.kickoffDay;
			kickoffHour = item.kickoffHour;
			kickoffMinute = item.kickoffMinute;

			// A non-numeric part makes parseInt throw further down, and the catch logs it without
			// starting a timer.
			if (kickoffYear.equals("") || kickoffMonth.equals("") || kickoffDay.equals("")|| kickoffHour.equals("") || kickoffMinute.equals("")) {
				timeCounterLayout.setVisibility(View.GONE);
			} else {
				timeCounterLayout.setVisibility(View.VISIBLE);
				// Old counter views from an earlier bind are removed before three fresh ones are
				// added.
				timeCounterLayout.removeAllViews();
				daysText = new TextView(context);
				hoursText = new TextView(context);
				minutesText = new TextView(context);

				daysText.setPadding(0, 0, 20, 0);
				hoursText.setPadding(0, 0, 20, 0);

				daysText.setTextSize(12);
				daysText.setTypeface(Typeface.DEFAULT_BOLD);

				hoursText.setTextSize(12);
				hoursText.setTypeface(Typeface.DEFAULT_BOLD);

				minutesText.setTextSize(12);
				minutesText.setTypeface(Typeface.DEFAULT_BOLD);

				daysText.setTextColor(AppConfig.colorDark);
				hoursText.setTextColor(AppConfig.colorDark);
				minutesText.setTextColor(AppConfig.colorDark);

				timeCounterLayout.addView(daysText);
				timeCounterLayout.addView(hoursText);
				timeCounterLayout.addView(minutesText);
				// Seconds are passed as 0, so the countdown targets the start of the kick-off
				// minute.
				gameTimer = new GameTimeCalculator(Integer.parseInt(kickoffYear), Integer.parseInt(kickoffMonth),
						Integer.parseInt(kickoffDay),
						Integer.parseInt(kickoffHour),
						Integer.parseInt(kickoffMinute), 0);

				gameTimer.calculate();

				// Ticks once a second, and the shown minutes change only as the rounded value
				// changes.
				countdownTimer = new MatchCountdownTimer(gameTimer.getRemainingMillis(), 1000);
				countdownTimer.start();
				
			}
		
		} catch (Exception ex) {
			Log.d("nextgameex", ex.toString());
		}
		
		
		
		// The listener is read at tap time, so it can be set before or after setMatch. With none
		// set, taps do nothing.
		if (winButton != null) {
			winButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {

						listener.onPrediction(item.matchId, "1");
					}
				}
			});
		}

		
		if (drawButton != null) {
			drawButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {

						listener.onPrediction(item.matchId, "2");
					}
				}
			});

		}
		
		if (loseButton != null) {
			loseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {

						listener.onPrediction(item.matchId, "3");
					}
				}
			});

		}

	}

	/**
	 * Inflates the matchcollapsed layout into this view and keeps references to its children for
	 * setMatch.
	 */
	public MatchBoxCollapsed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.matchcollapsed, this, true);

		tvIcon = findViewById(R.id.tvicon);
		dateText = findViewById(R.id.match_date);

		gameTypeText = findViewById(R.id.match_gtype);

		team1Text = findViewById(R.id.match_t1);
		team2Text = findViewById(R.id.match_t2);

		scoreText = findViewById(R.id.match_score);

		tvText = findViewById(R.id.match_tv);

		gipedoText = findViewById(R.id.match_gipedo);
		rootLayout = findViewById(R.id.matchcollapsedid);
		gipedoLayout = findViewById(R.id.match_gipedolayout);
		timeCounterLayout = findViewById(R.id.gametimecounter);

		subLayout = findViewById(R.id.sublayout);
		ticketsButton = findViewById(R.id.match_tickets);
		
		expandArrow = findViewById(R.id.morerow);
		gipedoMapButton = findViewById(R.id.match_gipedomap);

		predictionText = findViewById(R.id.match_prediction);

		yourPredictionLabel = findViewById(R.id.match_yourpredictiontext);

		yourPredictionText = findViewById(R.id.match_yourprediction);

		yourPredictionLayout = findViewById(R.id.match_yourpredictionlayout);

		winButton = findViewById(R.id.match_prewin);
		drawButton = findViewById(R.id.match_predraw);
		loseButton = findViewById(R.id.match_prelose);

		predictionBar = findViewById(R.id.match_predictionbar);
		yourPredictionTick = findViewById(R.id.match_yourpredictiontick);
		extraText = findViewById(R.id.match_extra);

		// A LinearLayout skips onDraw unless this is cleared, and without it the card background
		// and border would not be painted.
		setWillNotDraw(false);
		density = getResources().getDisplayMetrics().density;
		// For example, density 2.0 gives a margin of 8 px.
		margin = (int) (4 * density);

	}

	float density = 0;

	/**
	 * matchId receives the match id, and type is "1", "2" or "3".
	 */
	public interface PredictionListener {
		public void onPrediction(String matchId, String type);
	}

	/**
	 * Android calls onDraw before drawing the children, so the white rectangle sits behind them.
	 * The border covers the left, right and bottom edges but not the top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(margin, 0, (getWidth() - margin), getHeight(), paint);

		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);
		// The 2 px line width is in raw pixels and does not scale with density.
		paint.setStrokeWidth(2);

		canvas.drawLine(margin, 0, margin, getHeight(), paint);
		canvas.drawLine(getWidth() - margin, 0, getWidth() - margin, getHeight(),
				paint);
		canvas.drawLine(margin, getHeight(), getWidth() - margin, getHeight(),
				paint);

	}

	/**
	 * Stays null until setCustomEventListener is called.
	 */
	PredictionListener listener;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Off screen the countdown stops, so its timer no longer holds the card.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Back on screen the countdown starts again from the time left now.
		if (countdownTimer != null) {
			// This runs only if a bind has already created a timer; gameTimer is then recalculated
			// against the current time.
			countdownTimer.cancel();
			gameTimer.calculate();
			countdownTimer = new MatchCountdownTimer(gameTimer.getRemainingMillis(), 1000);
			countdownTimer.start();
		}
	}

	public void setCustomEventListener(PredictionListener listener) {
		this.listener = listener;
	}


}
