/*
 * Robolectric tests of ActivityHome against AppTest's test server. They cover the paged deal list,
 * the currency, images and distance report, and load-more timing. They also cover the retry view,
 * the category spinner and section, search, favourites, the drawer's screens and city change, and
 * a pushed deal id.
 */
package sk.lordaro.zero;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sk.lordaro.zero.adapters.SpinItem;
import sk.lordaro.zero.fragments.FragmentCategory;
import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.LocationService;
import sk.lordaro.zero.utils.Utils;

public class ActivityHomeTest extends AppTest {

	/**
	 * Builds the activity through create, start and resume.
	 */
	private ActivityHome home() {
		return Robolectric.buildActivity(ActivityHome.class).setup().get();
	}

	private ListView list(ActivityHome home) {
		// Runs pending loads first, so the list holds the rows of the latest answer.
		idle();
		return (ListView) home.findViewById(R.id.list);
	}

	@Test
	public void showsCurrentDealsOfSavedCityAndPagesByTen() throws Exception {
		saveCity(1, "Bratislava");
		ActivityHome home = home();
		ListView list = list(home);
		// The first page holds ten deals, and the footer shows that more can be loaded.
		assertEquals(asList("Kozmetické ošetrenie", "Manikúra", "Pizza pre dvoch", "Hodina squashu", "Masáž chrbta",
				"Káva a koláč", "Vstup do wellness", "Permanentka do fitka", "Sushi menu", "Let balónom"), titles(list));
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("€", Utils.mCurrency);
		// Row 2 has percent_deal "0", so AdapterHome shows after_discount_value followed by the
		// currency.
		TextView price = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.lblPrice);
		assertEquals("30.00€", price.getText().toString());
		ImageView thumbnail = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgThumbnail);
		await(() -> thumbnail.getDrawable() != null);

		// The second page appends the remaining two deals after the first ten.
		loadMore(list);
		assertEquals(asList("Víkend v Tatrách", "Burger menu"), titles(list).subList(10, 12));
		// The distance report sent to the server carries this device's guid.
		assertTrue(server.reports.containsKey(DBManager.SharedInstance(null).guid));

		// Tapping row 2 opens ActivityDetail with that row's deal id.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("dealId"));
	}

	@Test
	public void loadMoreChangesShownRowsOnlyWhenItsAnswerIsBound() {
		saveCity(1, "Bratislava");
		ListView list = list(home());
		// Holds queued AsyncTask work, so the test decides when the worker part runs.
		List<Runnable> tasks = holdTasks();
		loadMore(list);
		// Runs only the worker part; onPostExecute has not run yet.
		tasks.get(0).run();
		// Between the worker's parse and onPostExecute the shown adapter still has the rows it told
		// the list of.
		assertEquals(10, titles(list).size());
		// Background work now runs directly, so idle() finishes the held task, including its
		// onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
		assertEquals(12, titles(list).size());
	}

	@Test
	public void loadMoreAnsweredAfterListIsLeftShowsNothing() {
		saveCity(1, "Bratislava");
		ActivityHome home = home();
		List<Runnable> tasks = holdTasks();
		loadMore(list(home));
		// Switches to the categories section before the held load answers.
		withText(home.getWindow().getDecorView(), "Kategórie zliav").performClick();
		idle();
		tasks.get(0).run();
		idle();
		// The late answer arrives after the list fragment was removed, and the fragment stays
		// detached.
		assertFalse(home.fragObjList.isAdded());
	}

	@Test
	public void showsHeaderAndSectionsAndStartsServices() throws Exception {
		saveCity(2, "Košice");
		ActivityHome home = home();
		assertEquals("Košice", home.headerText.getText().toString());
		// The city's image from the server replaces the default one through Picasso.
		await(() -> String.valueOf(home.headerImage.getDrawable()).contains("PicassoDrawable"));
		for (String section : asList("Aktuálne zľavy", "Kategórie zliav", "Mapa zliav", "Obľúbené zľavy",
				"Informácie o aplikácii", "Upresniť polohu pre zľavy")) {
			assertTrue(section, withText(home.getWindow().getDecorView(), section) != null);
		}
		// Starting home also starts LocationService and saves a push id under "gcm".
		assertEquals(LocationService.class.getName(),
				shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
		assertFalse(DBManager.SharedInstance(null).loadUserData("gcm").isEmpty());
	}

	@Test
	public void noAnswerShowsRetryAndRetryLoads() throws Exception {
		saveCity(1, "Bratislava");
		// With no answer, home shows the retry layout and a toast and hides the spinner.
		stopServer();
		ActivityHome home = home();
		idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.lytRetry).getVisibility());
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.spinner.getVisibility());

		keepServer();
		home.findViewById(R.id.btnRetry).performClick();
		assertEquals(10, titles(list(home)).size());
		assertEquals(View.GONE, home.findViewById(R.id.lytRetry).getVisibility());
	}

	@Test
	public void spinnerShowsCategoryDealsFromFirstPage() {
		saveCity(0, "Celé Slovensko");
		ActivityHome home = home();
		Spinner spinner = home.spinner;
		// Five spinner entries, with "Všetky zľavy" (all deals) first.
		assertEquals(5, spinner.getAdapter().getCount());
		assertEquals("Všetky zľavy", spinner.getAdapter().getItem(0).toString());

		spinner.setSelection(1);
		ListView list = list(home);
		assertEquals(10, titles(list).size());
		loadMore(list);
		// Category 1 has eleven deals, so loading more adds only one row.
		assertEquals(11, titles(list).size());

		spinner.setSelection(2);
		assertEquals(asList("Kozmetické ošetrenie", "Manikúra", "Masáž chrbta"), titles(list(home)));

		// Back at "all", the list restarts from the first page of current deals.
		spinner.setSelection(0);
		assertEquals("Pizza pre dvoch", titles(list(home)).get(0));
		assertEquals(10, titles(list(home)).size());
	}

	@Test
	public void categoriesSectionSelectsSpinnerCategory() {
		saveCity(1, "Bratislava");
		ActivityHome home = home();
		withText(home.getWindow().getDecorView(), "Kategórie zliav").performClick();
		idle();
		ListView categories = (ListView) home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof FragmentCategory).findFirst().get().getView();
		// Four categories. Tapping position 3 selects the spinner item whose id is 4.
		assertEquals(4, categories.getAdapter().getCount());
		categories.performItemClick(null, 3, 3);
		idle();
		assertEquals(4, ((SpinItem) home.spinner.getSelectedItem()).getId());
		assertEquals(asList("Let balónom", "Víkend v Tatrách"), titles(list(home)));
	}

	@Test
	public void searchFromToolbarRunsOverCurrentDeals() {
		saveCity(1, "Bratislava");
		ActivityHome home = home();
		loadMore(list(home));
		Toolbar toolbar = (Toolbar) home.spinner.getParent();
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
		// Submits the query; the search runs over the current deals of the saved city.
		search.setQuery("pizza", true);
		assertEquals(asList("Pizza pre dvoch"), titles(list(home)));
		search.setQuery("xyz", true);
		idle();
		// A query with no match shows the no-result label.
		assertEquals(View.VISIBLE, home.findViewById(R.id.lblNoResult).getVisibility());
	}

	@Test
	public void favouritesShowMarkedDealsThatHaveNotEnded() {
		saveCity(1, "Bratislava");
		DBManager db = DBManager.SharedInstance(null);
		// One day from now, in seconds.
		long future = System.currentTimeMillis() / 1000 + 86400;
		// Deal 7 stays marked, deal 3 is marked and then saved with 0, and deal 26 ended two days
		// ago. Only one title is expected.
		db.SaveFavorite(7, future, 1);
		db.SaveFavorite(3, future, 1);
		db.SaveFavorite(3, future, 0);
		db.SaveFavorite(26, future - 3 * 86400, 1);
		ActivityHome home = home();
		withText(home.getWindow().getDecorView(), "Obľúbené zľavy").performClick();
		assertEquals(asList("Hodina squashu"), titles(list(home)));
	}

	@Test
	public void drawerOpensScreensAndCityChangeReloads() {
		saveCity(1, "Bratislava");
		ActivityHome home = home();
		View drawer = home.getWindow().getDecorView();
		withText(drawer, "Mapa zliav").performClick();
		// Each drawer entry starts its screen for a result.
		assertEquals(ActivityAroundYou.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		withText(drawer, "Informácie o aplikácii").performClick();
		assertEquals(ActivityAbout.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		withText(drawer, "Upresniť polohu pre zľavy").performClick();
		ShadowActivity.IntentForResult location = shadowOf(home).getNextStartedActivityForResult();
		// The location entry opens the city picker with the "home" extra.
		assertTrue(location.intent.getBooleanExtra("home", false));

		// A reload of the same city's full page, then one of a city with fewer than ten deals.
		shadowOf(home).receiveResult(location.intent, 100, null);
		idle();
		saveCity(3, "Žilina");
		shadowOf(home).receiveResult(location.intent, 100, null);
		assertEquals("Žilina", home.headerText.getText().toString());
		assertEquals(asList("Degustácia vín", "Skipas na deň", "Pizza Margherita", "Plavba po Váhu"), titles(list(home)));
		// Žilina has four deals, fewer than a page, so no load-more footer is added.
		assertEquals(0, list(home).getFooterViewsCount());
	}

	@Test
	public void pushedDealIdOpensDeal() {
		// A push carrying sended_deal_id opens that deal's detail screen on start.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), ActivityHome.class).putExtra("sended_deal_id", "5");
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class, push).setup().get();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("5", detail.getStringExtra("dealId"));
	}
}
