// Stand-in for the MaterialNavigationDrawer library's section, which no registry serves: one row of
// the drawer that shows a fragment or starts an activity.
package it.neokree.materialnavigationdrawer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public class MaterialSection {
	final String title;
	final Drawable icon;
	final Fragment fragment;
	final Intent intent;

	MaterialSection(String title, Drawable icon, Fragment fragment, Intent intent) {
		this.title = title;
		this.icon = icon;
		this.fragment = fragment;
		this.intent = intent;
	}
}
