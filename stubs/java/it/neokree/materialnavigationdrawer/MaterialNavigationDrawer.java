// Stand-in for the MaterialNavigationDrawer library, which no registry serves: a DrawerLayout with a
// toolbar, a content frame and a drawer of sections, built in code with only the calls the app makes.
package it.neokree.materialnavigationdrawer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.appcompat.R;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public abstract class MaterialNavigationDrawer extends ActionBarActivity {
	/** Request code of the activities that intent sections start. */
	public static final int SECTION_REQUEST = 1001;

	protected Toolbar toolbar;
	private DrawerLayout drawer;
	private FrameLayout content;
	private LinearLayout header, sections, bottomSections;
	private MaterialSection first;

	public abstract void init(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
		toolbar.setBackgroundColor(primary.data);
		content = new FrameLayout(this);
		content.setId(View.generateViewId());
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.addView(toolbar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		main.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LinearLayout side = new LinearLayout(this);
		side.setOrientation(LinearLayout.VERTICAL);
		side.setBackgroundColor(Color.WHITE);
		header = new LinearLayout(this);
		sections = new LinearLayout(this);
		sections.setOrientation(LinearLayout.VERTICAL);
		bottomSections = new LinearLayout(this);
		bottomSections.setOrientation(LinearLayout.VERTICAL);
		side.addView(header, LayoutParams.MATCH_PARENT, dp(160));
		side.addView(sections, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		side.addView(bottomSections, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		drawer = new DrawerLayout(this);
		drawer.addView(main, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		drawer.addView(side, new DrawerLayout.LayoutParams(dp(280), LayoutParams.MATCH_PARENT, Gravity.START));
		setContentView(drawer);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		init(savedInstanceState);
		if (first != null) {
			setFragment(first.fragment, first.title, null);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public void setDrawerHeaderCustom(View view) {
		header.removeAllViews();
		header.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void addSubheader(String title) {
		TextView text = new TextView(this);
		text.setText(title);
		text.setPadding(dp(16), dp(8), dp(16), dp(8));
		sections.addView(text);
	}

	public MaterialSection newSection(String title, Drawable icon, Fragment target) {
		return new MaterialSection(title, icon, target, null);
	}

	public MaterialSection newSection(String title, Drawable icon, Intent target) {
		return new MaterialSection(title, icon, null, target);
	}

	public MaterialSection newSection(String title, Fragment target) {
		return new MaterialSection(title, null, target, null);
	}

	public void addSection(MaterialSection section) {
		sections.addView(row(section));
	}

	public void addBottomSection(MaterialSection section) {
		bottomSections.addView(row(section));
	}

	private View row(final MaterialSection section) {
		if (first == null && section.fragment != null) {
			first = section;
		}
		TextView text = new TextView(this);
		text.setText(section.title);
		text.setTextColor(Color.BLACK);
		text.setPadding(dp(16), dp(12), dp(16), dp(12));
		text.setCompoundDrawablePadding(dp(16));
		if (section.icon != null) {
			section.icon.setBounds(0, 0, dp(24), dp(24));
			text.setCompoundDrawables(section.icon, null, null, null);
		}
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawer.closeDrawers();
				if (section.fragment != null) {
					setFragment(section.fragment, section.title, null);
				} else {
					startActivityForResult(section.intent, SECTION_REQUEST);
				}
			}
		});
		return text;
	}

	/** Shows the fragment in the content frame under the given title; the old fragment is not needed. */
	public void setFragment(Fragment fragment, String title, Fragment oldFragment) {
		getSupportFragmentManager().beginTransaction().replace(content.getId(), fragment).commit();
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			drawer.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
