/*
 * Robolectric tests of ActivityFirst, the city picker. They cover choosing a city and continuing
 * to ActivityHome, and offering a refresh when the city list cannot load. They also cover skipping
 * to home when a city is saved unless the screen was opened from home.
 */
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
		// Five entries, with the whole country at position 0.
		assertEquals(5, spinner.getAdapter().getCount());
		assertEquals("Celé Slovensko", spinner.getAdapter().getItem(0).toString());
		assertEquals("Košice", spinner.getAdapter().getItem(2).toString());

		// Selecting Košice saves its id, name and image path in DBManager.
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
		// After starting ActivityHome the picker finishes, so Back does not return to it.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAnswerOffersRefreshThatFetchesAgain() throws Exception {
		// The server is stopped before the activity is built, so its first city load gets no
		// answer.
		stopServer();
		ActivityFirst activity = Robolectric.buildActivity(ActivityFirst.class).setup().get();
		Button next = (Button) activity.findViewById(R.id.startActivityButton);
		assertEquals("Obnoviť", next.getText().toString());
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.spinner_city).getVisibility());

		// With the server back, the same button now reloads the cities, then shows the spinner and
		// reads "Pokračovať".
		keepServer();
		next.performClick();
		idle();
		assertEquals("Pokračovať", next.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_city).getVisibility());
	}

	@Test
	public void savedCitySkipsToHomeUnlessOpenedFromHome() {
		// With a saved city, a plain launch forwards straight to ActivityHome.
		saveCity(3, "Žilina");
		ActivityFirst launcher = Robolectric.buildActivity(ActivityFirst.class).setup().get();
		assertEquals(ActivityHome.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// The "home" extra keeps the picker open for changing the city, with the saved city
		// preselected and the continue button hidden.
		Intent fromHome = new Intent(launcher, ActivityFirst.class).putExtra("home", true);
		ActivityFirst activity = Robolectric.buildActivity(ActivityFirst.class, fromHome).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.startActivityButton).getVisibility());
		assertEquals("Žilina", ((Spinner) activity.findViewById(R.id.spinner_city)).getSelectedItem().toString());
		// Opened from home, the picker sets result code 100, which ActivityHome treats as a city
		// change.
		assertEquals(100, shadowOf(activity).getResultCode());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
