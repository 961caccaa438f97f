/*
 * Lets the user pick a category: it sets up a toolbar with an up arrow, puts a FragmentCategory in
 * the frame, and when that fragment reports a choice, saves the category id in the shared
 * preferences named by ActivityHome.PREFS_NAME, then closes.
 */
package sk.lordaro.zero;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import sk.lordaro.zero.fragments.FragmentCategory;
import sk.lordaro.zero.utils.Utils;

public class ActivityCategory extends ActionBarActivity implements
		FragmentCategory.OnCategoryListSelectedListener {
	protected Fragment mFrag;

	Utils utils;

	Toolbar actionbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_frame);

		utils = new Utils(this);

		actionbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		actionbar.setBackgroundColor(getResources().getColor(
				R.color.myPrimaryColor));
		// getSupportActionBar() below refers to this toolbar only after this call.
		this.setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Zvoľte si kategóriu");
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		mFrag = new FragmentCategory();
		// Runs on every onCreate, so after recreation a fresh fragment replaces any restored one.
		t.replace(R.id.menu_frame, mFrag);

		t.commit();

	}

	@Override
	public void onCategoryListSelected(String mCategoryId, String mCategoryName) {
		// Only the id is stored; the name is ignored. commit() writes synchronously before
		// finish().
		SharedPreferences settings = getSharedPreferences(ActivityHome.PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("category_id", mCategoryId);
		editor.commit();

		finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Leaves without saving, so "category_id" keeps its previous value.
			case android.R.id.home:
				// app icon in action bar clicked; close this screen
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
