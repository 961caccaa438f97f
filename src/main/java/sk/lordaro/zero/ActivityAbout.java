/*
 * Builds the about screen on the home layout: it takes the toolbar and content frame from that
 * layout and fills the frame with one padded TextView. The text holds the app name, its installed
 * version and the about text. The toolbar's up arrow closes the screen.
 */
package sk.lordaro.zero;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Informácie o aplikácii: the app's name, version and what it does.
 */
public class ActivityAbout extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Informácie o aplikácii");

		// Stays "" when the package lookup fails, so the text then begins with the app name and a
		// lone space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.app_name) + " " + version + "\n\n" + getString(R.string.about));
		((FrameLayout) findViewById(R.id.frame_content)).addView(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to
		// the screen that started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
