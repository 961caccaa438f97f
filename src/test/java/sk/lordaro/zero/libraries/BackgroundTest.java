/*
 * Checks two background paths. A push broadcast passes through GcmBroadcastReceiver to
 * GcmMessageHandler, which posts a notification that opens its deal. LocationService stores each
 * position the location manager reports in DBManager's user data.
 */
package sk.lordaro.zero.libraries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.lordaro.zero.ActivityHome;
import sk.lordaro.zero.AppTest;

/** The push receiver with its handler, and the location service. */
public class BackgroundTest extends AppTest {

	@Test
	public void pushMessagePostsNotificationThatOpensItsDeal() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Nová zľava").putExtra("message", "Pizza pre dvoch").putExtra("deal_id", "1"));
		idle();
		// Robolectric records started services instead of running them, so the receiver's hand-off
		// is read back here; its component must name GcmMessageHandler.
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmMessageHandler.class.getName(), handed.getComponent().getClassName());

		// Builds the handler and calls onHandleIntent on the test thread with the same intent, so
		// the notification is posted before the next line.
		Robolectric.buildService(GcmMessageHandler.class, handed).create().get().onHandleIntent(handed);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Pizza pre dvoch", notification.tickerText);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityHome.class.getName(), open.getComponent().getClassName());
		// The deal id from the deal_id extra must come back under sended_deal_id in the intent
		// that opens ActivityHome.
		assertEquals("1", open.getStringExtra("sended_deal_id"));
	}

	@Test
	public void locationServiceSavesLatestPosition() {
		Application app = RuntimeEnvironment.getApplication();
		// Grants the permission and enables the GPS provider before the service starts.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DBManager db = DBManager.SharedInstance(app);
		// Starts the service with flags 0 and start id 1.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.72);
		location.setLongitude(21.26);
		shadowOf(manager).simulateLocation(location);
		idle();
		// Positions are stored as text, so 48.72 reads back as "48.72".
		assertEquals("48.72", db.loadUserData("latitude"));
		assertEquals("21.26", db.loadUserData("longitude"));
	}
}
