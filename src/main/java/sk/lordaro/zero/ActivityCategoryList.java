/*
 * Shows one category's deal list in a FragmentHome titled with the category name. onCreate reads
 * the category id and name from the launching intent and passes them to the fragment as arguments,
 * together with an activityFlag of "activityCategory". The fragment reports picks back through the
 * two listener callbacks: a picked deal opens ActivityDetail, and the Up button simply finishes
 * this screen.
 */
package sk.lordaro.zero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import sk.lordaro.zero.fragments.FragmentHome;
import sk.lordaro.zero.utils.Utils;

public class ActivityCategoryList extends ActionBarActivity implements FragmentHome.OnDataListSelectedListener,
		FragmentHome.OnCategorySelectedListener {

	Utils utils;
	private String mCategoryId;
	private String mCategoryName;
	Toolbar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

		utils = new Utils(this);

		Intent i = getIntent();
		mCategoryId = i.getStringExtra("categoryId");
		mCategoryName = i.getStringExtra("categoryName");

		// Set Action Bar text
		actionbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		actionbar.setTitle(mCategoryName);
		setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (findViewById(R.id.frame_content) != null) {
			// On recreation the fragment manager restores the fragment it already holds, so adding
			// another one here would stack a second copy in frame_content.
			if (savedInstanceState != null)	return;

			Bundle bundle = new Bundle();
			bundle.putString("categoryId", mCategoryId);
			bundle.putString("categoryName", mCategoryName);
			bundle.putString("activityFlag", "activityCategory");

			FragmentHome fragObjList = new FragmentHome();
			fragObjList.setArguments(bundle);

			getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragObjList).commit();
		}


    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The Up arrow is enabled in onCreate, and finishing returns to whichever screen
	        // launched this one instead of starting a parent activity.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}


	/**
	 * Opens the selected deal.
	 */
	@Override
	public void onListSelected(String mIdSelected) {
		Intent i = new Intent(this, ActivityDetail.class);
		// ActivityDetail reads this "dealId" extra and parses it with Integer.parseInt, so the id
		// must be numeric text.
		i.putExtra("dealId", mIdSelected);
		startActivity(i);
	}

	/**
	 * The category of this screen is fixed, so the fragment's report needs no handling.
	 */
	@Override
	public void onCategorySelected(String catId, String catName) {
	}

    
}
