package sk.lordaro.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.utils.Utils;
import stubs.server.DealsServer;

/**
 * Runs each test against the deals server stand-in on the port of the app's server_url, with
 * AsyncTasks run in place, a fresh DBManager and no currency yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static DealsServer server;

	@Before
	public void setUpApp() throws Exception {
		DBManager.SharedDBManager = null;
		Utils.mCurrency = "";
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (server == null) {
			server = DealsServer.start(8765);
		}
	}

	@After
	public void keepServer() throws Exception {
		if (server == null) {
			server = DealsServer.start(8765);
		}
	}

	protected static void stopServer() {
		server.stop();
		server = null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper and the clock until the condition holds, for work on threads of the
	 * app's own and of its libraries.
	 */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Holds the AsyncTasks started from now on: running one does its worker's part here, and its
	 * onPostExecute waits for the next idle().
	 */
	protected static List<Runnable> holdTasks() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	/** The titles of the deal rows a list shows. */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblTitle);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Presses the list's footer, the "load more" button. */
	protected static void loadMore(ListView list) {
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("Načítať ďalšie", ((TextView) footer).getText().toString());
		footer.performClick();
		idle();
	}

	/** Saves the city that ActivityFirst would save for this choice. */
	protected static void saveCity(int id, String name) {
		DBManager db = DBManager.SharedInstance(RuntimeEnvironment.getApplication());
		db.saveIntUserData("city", id);
		db.saveUserData("cityname", name);
		db.saveUserData("city_image", id == 0 ? "" : "img/city" + id + ".png");
	}

	/** The first view under root that shows this text. */
	protected static TextView withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
