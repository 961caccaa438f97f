/*
 * Checks DBManager's favourites, its key-value user data, its shared instance and its calendar
 * helpers, along with SpinAdapter.getItemByID. Each test starts from a new DBManager, because
 * AppTest sets SharedDBManager to null before it.
 */
package sk.lordaro.zero.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sk.lordaro.zero.AppTest;
import sk.lordaro.zero.adapters.SpinAdapter;
import sk.lordaro.zero.adapters.SpinItem;

/** DBManager's stored data and date rules, and the spinner's id look-up. */
public class DBManagerTest extends AppTest {

	@Test
	public void favouritesLikeOnlyOnFirstMarkAndListOnlyCurrent() {
		DBManager db = DBManager.SharedInstance(RuntimeEnvironment.getApplication());
		// End times are given in seconds since the epoch, hence the division by 1000.
		long now = System.currentTimeMillis() / 1000;
		// Deal 4 gives 0 on its first save with 1, then 1 on each later save, whatever the third
		// argument is.
		assertEquals(0, db.SaveFavorite(4, now + 3600, 1));
		assertEquals(1, db.SaveFavorite(4, now + 3600, 0));
		assertEquals(1, db.SaveFavorite(4, now + 3600, 1));
		assertEquals(0, db.SaveFavorite(9, now - 3600, 1));
		assertEquals(0, db.SaveFavorite(12, now + 7200, 1));
		// Deal 9 ended an hour ago and is left out. The ids come back joined by commas without
		// spaces, the form dealByFavorite's dealIds takes.
		assertEquals("4,12", db.GetFavorites());
		assertEquals(0, db.isFavorite(5));

		db.clearDeals();
		// clearDeals leaves no favourites, so the list comes back as "".
		assertEquals("", db.GetFavorites());
	}

	@Test
	public void userDataFallsBackOnMissingValues() {
		DBManager db = DBManager.SharedInstance(RuntimeEnvironment.getApplication());
		db.saveUserData("city", "Nitra");
		// A value that is not a number, saved under "city", reads back as 0 from loadIntUserData.
		assertEquals(0, db.loadIntUserData("city"));
		assertEquals(new Date(0), db.loadDateUserData("missing"));
		db.saveDateUserData("seen", new Date(1500));
		// Date(1500) reads back as Date(1000), so stored dates keep whole seconds only.
		assertEquals(new Date(1000), db.loadDateUserData("seen"));

		String guid = db.guid;
		DBManager.SharedDBManager = null;
		// A new instance after the reset has the same guid, so the guid is kept in storage, not
		// made for each instance.
		assertEquals(guid, DBManager.SharedInstance(RuntimeEnvironment.getApplication()).guid);
		db.clearSettings();
		// clearSettings removes the stored guid, which then reads back as "".
		assertEquals("", db.loadUserData("guid"));
	}

	@Test
	public void workerThreadReadsWhileMainThreadSaves() throws Exception {
		DBManager db = DBManager.SharedInstance(RuntimeEnvironment.getApplication());
		AtomicReference<Throwable> workerError = new AtomicReference<Throwable>();
		Thread worker = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++) {
					// An exception on this thread would not fail the test by itself, so it is kept
					// in workerError and checked after join().
					db.loadUserData("gcm");
				}
			} catch (Throwable e) {
				workerError.set(e);
			}
		});
		worker.start();
		for (int i = 0; i < 300; i++) {
			db.saveUserData("latitude", "48." + i);
		}
		worker.join();
		assertNull(workerError.get());
		// The last write, with i = 299, leaves "48.299".
		assertEquals("48.299", db.loadUserData("latitude"));
	}

	@Test
	public void dateHelpersCrossTheYear() {
		Date november = new GregorianCalendar(2026, Calendar.NOVEMBER, 30).getTime();
		Date february = new GregorianCalendar(2027, Calendar.FEBRUARY, 1).getTime();
		// The later date comes first; Nov 30 to Feb 1 is only 2 months and 2 days, yet this gives
		// 3, the count of calendar months between them.
		assertEquals(3, DBManager.monthsBetween(february, november));
		// Nov 30 plus 3 months gives Feb 28, because 2027 has no Feb 30 or 29.
		assertEquals(new GregorianCalendar(2027, Calendar.FEBRUARY, 28).getTime(), DBManager.addMonth(november, 3));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 2).getTime(), DBManager.addDay(november, 2));
		// Going back one year from Feb 1, 2028 lands on Feb 1, 2027.
		assertEquals(february, DBManager.addYear(new GregorianCalendar(2028, Calendar.FEBRUARY, 1).getTime(), -1));
		assertEquals(Calendar.MONDAY, DBManager.dayOfWeek(november));
	}

	@Test
	public void spinnerFindsItemByIdOrFallsBackToFirst() {
		SpinItem[] items = new SpinItem[3];
		for (int i = 0; i < 3; i++) {
			items[i] = new SpinItem();
			// The ids are 0, 5 and 10; the items have no names, since getItemByID reads only ids.
			items[i].setId(i * 5);
		}
		SpinAdapter adapter = new SpinAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_spinner_item, items);
		assertEquals(2, adapter.getItemByID(10));
		// No item has id 7, so the answer is 0, the same position a match on the first item would
		// give.
		assertEquals(0, adapter.getItemByID(7));
	}
}
