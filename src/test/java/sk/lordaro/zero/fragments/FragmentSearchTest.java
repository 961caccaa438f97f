/*
 * Adds FragmentSearch to ActivityHome's content frame under the tag "search", types into its field
 * and presses its button, then checks the list rows, the footer, the no-result label and the retry
 * panel. Because AsyncTasks run in place, each search's load has finished and its UI update is
 * queued by the time idle() runs. The second test holds the tasks instead, so the fragment can be
 * removed between a load's worker part and its onPostExecute.
 */
package sk.lordaro.zero.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sk.lordaro.zero.ActivityHome;
import sk.lordaro.zero.AppTest;
import sk.lordaro.zero.R;

/** FragmentSearch placed in ActivityHome, its host. */
public class FragmentSearchTest extends AppTest {

	private View search(ActivityHome home, String text) {
		// Finds the fragment by the tag host() added it under, so search works only after host().
		View view = home.getFragmentManager().findFragmentByTag("search").getView();
		((EditText) view.findViewById(R.id.txtSearch)).setText(text);
		view.findViewById(R.id.btnSearch).performClick();
		idle();
		return view;
	}

	private ActivityHome host() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Commits are asynchronous, so idle() has to run before the fragment's view exists.
		home.getFragmentManager().beginTransaction().add(android.R.id.content, new FragmentSearch(), "search").commit();
		idle();
		return home;
	}

	@Test
	public void findsDealsByNameInPagesAndOpensTapped() {
		ActivityHome home = host();
		ListView list = (ListView) search(home, "a").findViewById(R.id.list);
		// Repeating the same search must still leave 10 rows, not 20, so a new search replaces the
		// rows instead of appending to them.
		search(home, "a");
		assertEquals(10, titles(list).size());
		assertEquals(1, list.getFooterViewsCount());
		loadMore(list);
		// titles skips the footer, so 18 rows means the second page added 8.
		assertEquals(18, titles(list).size());

		search(home, "PIZZA");
		// The upper-case query finds titles written "Pizza", so matching ignores case; the same
		// title appears on two rows.
		assertEquals(asList("Pizza pre dvoch", "Pizza pre dvoch", "Pizza Margherita"), titles(list));
		list.performItemClick(null, 2, 2);
		// The third row opens deal "21", so rows with equal titles stay told apart by id.
		assertEquals("21", shadowOf(home).getNextStartedActivity().getStringExtra("dealId"));
	}

	@Test
	public void loadMoreAnsweredAfterSearchIsClosedShowsNothing() {
		ActivityHome home = host();
		ListView list = (ListView) search(home, "a").findViewById(R.id.list);
		// From here AsyncTasks queue in tasks instead of running, so loadMore's load is
		// tasks.get(0).
		List<Runnable> tasks = holdTasks();
		loadMore(list);
		Fragment search = home.getFragmentManager().findFragmentByTag("search");
		home.getFragmentManager().beginTransaction().remove(search).commit();
		idle();
		// Runs the load's worker part only after the fragment is gone; the idle() after it
		// delivers onPostExecute to a fragment that is no longer added, and the list must keep its
		// 10 rows.
		tasks.get(0).run();
		idle();
		assertFalse(search.isAdded());
		assertEquals(10, titles(list).size());
	}

	@Test
	public void noMatchSaysSoAndNoAnswerOffersRetry() throws Exception {
		ActivityHome home = host();
		View view = search(home, "xyz");
		assertEquals(View.VISIBLE, view.findViewById(R.id.lblNoResult).getVisibility());
		assertEquals("Žiadne zľavy", ((TextView) view.findViewById(R.id.lblNoResult)).getText().toString());

		// With the server stopped, requests fail and UserFunctions.post returns null; this must
		// bring up the retry panel and the no_connection toast.
		stopServer();
		search(home, "sushi");
		assertEquals(View.VISIBLE, view.findViewById(R.id.lytRetry).getVisibility());
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		// Called directly here to restart the server, since stopServer left it null.
		keepServer();
		// Retry is expected to repeat the last query, "sushi".
		view.findViewById(R.id.btnRetry).performClick();
		idle();
		assertEquals(asList("Sushi menu"), titles((ListView) view.findViewById(R.id.list)));
	}
}
