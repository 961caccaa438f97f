/*
 * Robolectric tests of ActivityDetail against AppTest's test server. Each test opens the deal
 * whose id is given in the "dealId" extra and runs pending background work with idle(). It then
 * checks the bound views, the favourite and like flow, the social link intent and the scroll
 * effect on the header.
 */
package sk.lordaro.zero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.utils.Utils;

public class ActivityDetailTest extends AppTest {

	/**
	 * setup() runs the activity through create, start and resume; idle() then lets its network
	 * loads and their UI callbacks finish.
	 */
	private ActivityDetail detail(String dealId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetail.class).putExtra("dealId", dealId);
		ActivityDetail activity = Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
		idle();
		return activity;
	}

	private static String text(ActivityDetail activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsDealAndOpensItsLinks() throws Exception {
		// mCurrency is static and is normally set when the home list loads, so this test sets it
		// before the detail screen reads it.
		Utils.mCurrency = "€"; // as Home's current deals set it from the server
		ActivityDetail activity = detail("1");
		assertEquals("Pizza pre dvoch", text(activity, R.id.lblTitle));
		assertEquals("Pizzeria Roma ", text(activity, R.id.lblCompany));
		assertEquals("Obchodná 12, Bratislava", text(activity, R.id.lblAddress));
		// Deal 1 costs 40 with 25 % off, so the shown price is 30.00 and the saving below is
		// 10.00.
		assertEquals("Cena: 30.00€", text(activity, R.id.lblAfterDiscount));
		assertEquals("40€", text(activity, R.id.lblStartValue));
		assertEquals("25%", text(activity, R.id.lblDiscountValue));
		assertEquals("10.00€", text(activity, R.id.lblSaveValue));
		assertEquals("Pizza pre dvoch v prevádzke Pizzeria Roma so zľavou 25 %.", text(activity, R.id.lblDesc));
		assertEquals("Kontakt: +421 900 100371", text(activity, R.id.lblContact));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lytPriceDetail).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linearGG).getVisibility());
		// The thumbnail holds a PicassoDrawable once Picasso has loaded the image into it.
		await(() -> String.valueOf(activity.imgThumbnail.getDrawable()).contains("PicassoDrawable"));

		activity.findViewById(R.id.btnFB).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.facebook.com/pizzeriaroma", web.getDataString());
	}

	@Test
	public void percentDealShowsOnlyThePercent() {
		// Deal 3 is a percent deal: only the percent is shown, and the block with the price
		// details is hidden.
		ActivityDetail activity = detail("3");
		assertEquals("Zľava: 25 %", text(activity, R.id.lblAfterDiscount));
		assertEquals(View.GONE, activity.findViewById(R.id.lytPriceDetail).getVisibility());
	}

	@Test
	public void favouriteIsSavedAndFirstMarkSendsLike() {
		ActivityDetail activity = detail("2");
		assertEquals("2", text(activity, R.id.lblLikes));
		View favourite = activity.findViewById(R.id.toolbar_icon1);
		// The first mark saves deal 2 as a favourite and sends a like, raising the count from 2 to
		// 3.
		favourite.performClick();
		idle();
		assertEquals(1, DBManager.SharedInstance(null).isFavorite(2));
		assertEquals("3", text(activity, R.id.lblLikes));

		// Unmarking and marking again keeps the favourite flag at 1 and the count at 3, so only
		// the first mark sends a like.
		favourite.performClick();
		favourite.performClick();
		idle();
		assertEquals(1, DBManager.SharedInstance(null).isFavorite(2));
		assertEquals("3", text(activity, R.id.lblLikes));
	}

	@Test
	public void scrollingFadesInTitleAndMovesHeaderAtHalfSpeed() {
		ActivityDetail activity = detail("1");
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
		View header = activity.findViewById(R.id.imgThumbnail);
		int top = header.getTop();
		assertEquals("", String.valueOf(toolbar.getTitle()));
		((ScrollView) activity.findViewById(R.id.scrollview)).scrollTo(0, 100);
		assertEquals(top + 50, header.getTop());
		assertEquals("Pizza pre dvoch", String.valueOf(toolbar.getTitle()));
	}
}
