/*
 * Shows the notification preferences loaded from a resource. An OK button is appended to the
 * preference list as a footer, and both it and the home icon close the screen.
 */
package www.ufovideonewslinks.com;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class Settings_Notifications extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings_notifications);
		// for ok button
		ListView list = getListView();
		Button okButton = new Button(this);
		okButton.setText("OK");
		list.addFooterView(okButton);
		// A second, empty footer placed below the OK button.
		list.addFooterView(new TextView(this));

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// close the settings screen
				finish();
			}
		});
	}

	/** When the home icon is tapped, close the activity. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		// Returns true for every item, so any menu selection counts as handled.
		return true;
	}
	
}
