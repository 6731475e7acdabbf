/*
 * Shows details of the next game in a window sized to the screen and can hand the game to a
 * calendar app as a new event. onCreate fills the text views from intent extras, and tocal builds
 * a calendar edit intent from the same fields. cancel just closes the activity.
 */
package www.ufovideonewslinks.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import zalvirex.api.AppUtils;

import java.util.Calendar;

public class NextGameInfo extends Activity{

	String gameType="", gameName="", tvInfo="", channelName="", gameDate="";
	Long gameTime;
	TextView typeText, gameText, timeText, channelText;
	ImageView tvImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nextgameinfo);
		
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The window is 90% of the screen width, e.g. 1080 px becomes 972; any failure is
			// ignored and the layout's own width stays.
			int width = (int) (metrics.widthPixels * 0.9);
			getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
		}
		
		gameText=findViewById(R.id.ngame);
		typeText=findViewById(R.id.ntype);
		timeText=findViewById(R.id.ntime);
		channelText=findViewById(R.id.ntvchannel);
		tvImage=findViewById(R.id.ntv);
		
		Bundle extras = getIntent().getExtras();
		// When extras exist, gamedate must be present because its length is read; an empty date
		// hides the time row.
		if (extras != null) {
			gameType=extras.getString("gtype");
			gameName=extras.getString("game");
			tvInfo=extras.getString("tv");
			channelName=extras.getString("channel");
			gameDate=extras.getString("gamedate");
			// getLong returns 0 when time is missing, so the calendar event would then start at
			// the epoch.
			gameTime=extras.getLong("time");
			if (gameDate.length()>0) {
				gameText.setText(Html.fromHtml(gameName));
				timeText.setText(Html.fromHtml(gameDate));
				timeText.setVisibility(View.VISIBLE);
			} else {
				gameText.setText(Html.fromHtml(gameName));
				timeText.setVisibility(View.GONE);
			}
			// Type, name and date are rendered as HTML; the channel is plain text and is hidden
			// when empty.
			typeText.setText(Html.fromHtml(gameType));
			if (!channelName.equals(""))
			channelText.setText(channelName);
			else channelText.setVisibility(View.GONE);
			tvImage.setVisibility(View.GONE);
		}

	}

	public void cancel(View v) {
		this.finish();
	}

	public void tocal(View v) {
		// Set before the calendar is started, even if opening it then fails.
		MyApplicationVariables.externalActivityOpened=true;
		try {
			Calendar.getInstance();
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime",gameTime);
			intent.putExtra("allDay", false);
			// The event ends two hours after it starts: 60 * 120 * 1000 = 7,200,000 ms.
			intent.putExtra("endTime", gameTime.longValue() + 60 * 120 * 1000);
			// Removes <b> and </b> so the event title is plain text.
			intent.putExtra("title", gameName.replace("<b>", "").replace("</b>", ""));
			intent.putExtra("description", gameType);
			startActivity(intent);
			this.finish();
		} catch (Exception e) {
			Log.d("dsafsdf", e.toString());
			AppUtils.showMessage("Calendar is not available on your device", this);
		}
	}
	

}
