/*
 * Drives four screens through Robolectric against the deals server that AppTest starts. Each test
 * builds an activity with setup(), which runs its create, start and resume steps, then uses idle()
 * to run the main-looper work its loads queued. Since AppTest runs AsyncTasks in place, that work
 * is already waiting. Each test then checks what the screen shows, and what a tap starts, saves or
 * finishes. Tests that show deals call saveCity first.
 */
package sk.lordaro.zero;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.lordaro.zero.libraries.DBManager;

/** The screens the drawer and the category picker open. */
public class ScreensTest extends AppTest {

	@Test
	public void mapShowsCityDealsAroundDeviceAndMarkerOpensDeal() {
		// Saves Nitra, id 4, and a position inside it; the map is expected to centre on this
		// latitude, 48.31, within 0.001.
		saveCity(4, "Nitra");
		DBManager db = DBManager.SharedInstance(null);
		db.saveUserData("latitude", "48.31");
		db.saveUserData("longitude", "18.09");
		ActivityAroundYou activity = Robolectric.buildActivity(ActivityAroundYou.class).setup().get();
		idle();
		MapView map = activity.map;
		assertEquals(48.31, map.getMapCenter().getLatitude(), 0.001);
		// The count covers every overlay on the map, not only markers, and the cast on the next
		// line needs the first overlay to be a Marker.
		assertEquals(3, map.getOverlays().size());
		Marker marker = (Marker) map.getOverlays().get(0);
		assertEquals("Raňajky", marker.getTitle());
		// Calls the marker handler directly instead of through a touch, so only its effect is
		// checked: starting the detail screen for that deal.
		activity.onMarkerClick(marker, map);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		// The deal id travels as a String extra, so it is compared with "23", not 23.
		assertEquals("23", detail.getStringExtra("dealId"));
	}

	@Test
	public void aboutShowsAppAndVersion() {
		ActivityAbout activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		// withText matches a single TextView's whole text, so the name-and-version line, two
		// newlines and the about string must all sit in one view under frame_content.
		assertTrue(withText(activity.findViewById(R.id.frame_content),
				"Zero 1.0\n\n" + activity.getString(R.string.about)) != null);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void categoryPickerSavesPickAndCloses() {
		ActivityCategory activity = Robolectric.buildActivity(ActivityCategory.class).setup().get();
		idle();
		// The fragment's root view is the list itself, hence the cast.
		ListView list = (ListView) activity.mFrag.getView();
		assertEquals("Šport a voľný čas", list.getAdapter().getItem(2));
		// A null view, position 2 and id 2 imitate a tap on the third row; its pick is expected in
		// zero_preferences, the file Utils.loadPreferences reads, as category id "3".
		list.performItemClick(null, 2, 2);
		assertEquals("3", activity.getSharedPreferences("zero_preferences", 0).getString("category_id", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void categoryListShowsCategoryDealsAndOpensTapped() {
		saveCity(1, "Bratislava");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCategoryList.class)
				.putExtra("categoryId", "1").putExtra("categoryName", "Jedlo a pitie");
		ActivityCategoryList activity = Robolectric.buildActivity(ActivityCategoryList.class, intent).setup().get();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// titles builds each row's view and reads lblTitle in list order, skipping views that lack
		// it.
		assertEquals(asList("Pizza pre dvoch", "Káva a koláč", "Sushi menu", "Burger menu"), titles(list));
		assertEquals("Jedlo a pitie", activity.actionbar.getTitle());
		// Position 2 is the third title, Sushi menu, whose deal id is expected to be "4".
		list.performItemClick(null, 2, 2);
		assertEquals("4", shadowOf(activity).getNextStartedActivity().getStringExtra("dealId"));
		// The toolbar's up button is its only ImageButton.
		for (int i = 0; i < activity.actionbar.getChildCount(); i++) {
			if (activity.actionbar.getChildAt(i) instanceof ImageButton) {
				activity.actionbar.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}
}
