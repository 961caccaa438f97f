package sk.lordaro.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sk.lordaro.zero.libraries.DBManager;

public class ActivityFirstTest extends AppTest {

	@Test
	public void choosesCityAndContinuesHome() {
		ActivityFirst activity = Robolectric.buildActivity(ActivityFirst.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_city);
		assertEquals(5, spinner.getAdapter().getCount());
		assertEquals("Celé Slovensko", spinner.getAdapter().getItem(0).toString());
		assertEquals("Košice", spinner.getAdapter().getItem(2).toString());

		spinner.setSelection(2);
		idle();
		DBManager db = DBManager.SharedInstance(null);
		assertEquals(2, db.loadIntUserData("city"));
		assertEquals("Košice", db.loadUserData("cityname"));
		assertEquals("img/city2.png", db.loadUserData("city_image"));

		Button next = (Button) activity.findViewById(R.id.startActivityButton);
		assertEquals("Pokračovať", next.getText().toString());
		next.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
