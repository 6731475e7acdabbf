package www.ufovideonewslinks.com;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The configuration screen for the {@link NextGameWidget NextGameWidget} AppWidget.
 */
public class NextGameWidgetConfigure extends Activity {

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id. In that case onCreate
	 * closes the activity at once.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.new_app_widget_configure);
		// Each button saves one theme name ("def", "light", "dark", "clear") per widget id.
		// NextGameWidget reads it back on every redraw.
		findViewById(R.id.b_def).setOnClickListener(defaultListener);
		findViewById(R.id.b_white).setOnClickListener(lightListener);
		findViewById(R.id.b_dark).setOnClickListener(darkListener);
		findViewById(R.id.b_clear).setOnClickListener(clearListener);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started with an intent without an app widget ID,
		// finish with an error.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

	}

	/**
	 * Saves the theme and paints only the background for instant feedback. It then broadcasts the
	 * refresh action so NextGameWidget redraws this widget with full content.
	 */
	View.OnClickListener defaultListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			final Context context = NextGameWidgetConfigure.this;
			
			NextGameWidgetConfigure.saveTheme(context, widgetId,"def");
			
			// It is the responsibility of the configuration activity to update
			// the app
			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// Construct the RemoteViews object
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.next_game_widget);
			views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.bar));
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, views);
			
			//call update			
			Intent intentUpdate = new Intent(context, NextGameWidget.class);
			// Must match the action that NextGameWidget.onReceive checks, or the refresh never
			// runs.
			intentUpdate.setAction("www.aekathenslinks.com.TEXT_CHANGED");
	        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    	context.sendBroadcast(intentUpdate);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// RESULT_OK with the same id confirms placement. Without it, the earlier
			// RESULT_CANCELED makes the host drop the widget.
			setResult(RESULT_OK, resultValue);
			finish();

		}
	};

	/**
	 * Light also swaps the inner background, the icon and every text colour. Keep this in step
	 * with the light branch in NextGameWidget.onPostExecute, which repaints after the refresh.
	 */
	View.OnClickListener lightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			final Context context = NextGameWidgetConfigure.this;
			
			NextGameWidgetConfigure.saveTheme(context, widgetId,"light");
			// It is the responsibility of the configuration activity to update
			// the app
			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// Construct the RemoteViews object
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.next_game_widget);
			
			views.setInt(R.id.wlayout, "setBackgroundColor", context.getResources().getColor(R.color.white));
			views.setInt(R.id.wsublayout, "setBackgroundResource", R.drawable.background);
			
			views.setImageViewResource(R.id.nimageView1,R.drawable.icon50);
			int barColor = context.getResources().getColor(
					R.color.bar);

			views.setTextColor(R.id.nextgtype, barColor);
			views.setTextColor(R.id.nexttop2, barColor);
			views.setTextColor(R.id.nextbottom2, barColor);
			views.setTextColor(R.id.infobottom, barColor);
			 
			views.setTextColor(R.id.wdays, barColor);
			views.setTextColor(R.id.whours, barColor);
			views.setTextColor(R.id.wmins, barColor);
			
			views.setTextColor(R.id.wdaysbelow, barColor);
			views.setTextColor(R.id.whoursbelow, barColor);
			views.setTextColor(R.id.wminsbelow, barColor);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, views);
			
			//call update			
			Intent intentUpdate = new Intent(context, NextGameWidget.class);
			intentUpdate.setAction("www.aekathenslinks.com.TEXT_CHANGED");
	        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    	context.sendBroadcast(intentUpdate);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();

		}
	};

	View.OnClickListener darkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			final Context context = NextGameWidgetConfigure.this;
			
			NextGameWidgetConfigure.saveTheme(context, widgetId,"dark");
			// It is the responsibility of the configuration activity to update
			// the app
			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// Construct the RemoteViews object
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.next_game_widget);
			// Same flow as the default theme, with only the background colour changed.
			views.setInt(R.id.wlayout, "setBackgroundColor",context.getResources().getColor(R.color.black50));
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, views);
			
			//call update			
			Intent intentUpdate = new Intent(context, NextGameWidget.class);
			intentUpdate.setAction("www.aekathenslinks.com.TEXT_CHANGED");
	        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    	context.sendBroadcast(intentUpdate);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();

		}
	};
	
View.OnClickListener clearListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			final Context context = NextGameWidgetConfigure.this;
			
			NextGameWidgetConfigure.saveTheme(context, widgetId,"clear");
			// It is the responsibility of the configuration activity to update
			// the app
			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// Construct the RemoteViews object
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.next_game_widget);
			// Background 0 is fully transparent.
			views.setInt(R.id.wlayout, "setBackgroundColor",0);
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, views);
			
			//call update			
			Intent intentUpdate = new Intent(context, NextGameWidget.class);
			intentUpdate.setAction("www.aekathenslinks.com.TEXT_CHANGED");
	        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    	context.sendBroadcast(intentUpdate);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();

		}
	};
	
	
	// Write the theme to the SharedPreferences object for this widget
	static void saveTheme(Context context, int appWidgetId, String theme) {
		// The key carries the widget id, so each instance keeps its own theme. The file name must
		// match loadTheme. apply() writes in the background.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"www.aekathenslinks.com.NextGameWidget", Context.MODE_PRIVATE).edit();
		editor.putString("nextwidget_" + appWidgetId, theme);
		editor.apply();
	}

	// Read the theme from the SharedPreferences object for this widget.
	// If there is no preference saved, get the default from a resource
	static String loadTheme(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences("www.aekathenslinks.com.NextGameWidget",
				Context.MODE_PRIVATE);
		// A missing key falls back to the appwidget_text string. The widget applies a theme only
		// if that string is one of the four names.
		String theme = prefs.getString("nextwidget_" + appWidgetId, null);
		if (theme != null) {
			return theme;
		} else {
			return context.getString(R.string.appwidget_text);
		}
	}

}
