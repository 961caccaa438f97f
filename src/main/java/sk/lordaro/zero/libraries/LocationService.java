/*
 * Keeps the device's last known position in DBManager as the strings "latitude" and "longitude".
 * On start it subscribes to every enabled provider and writes each provider's last fix at once.
 * onLocationChanged then overwrites both values on every update. onDestroy unsubscribes.
 */
package sk.lordaro.zero.libraries;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the device's latest position in DBManager ("latitude", "longitude"), where the distance
 * notification and the deals map read it.
 */
public class LocationService extends Service implements LocationListener {

	LocationManager manager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				// Asks each provider for an update at most every 60000 ms and only after moving at
				// least 50 m.
				manager.requestLocationUpdates(provider, 60000, 50, this);
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					// Seeds the saved position at once. With several providers, the last one that
					// has a fix is the one left saved.
					onLocationChanged(last);
				}
			}
		} catch (SecurityException e) {
			// A missing location permission throws here; it is logged, and the service runs
			// without updates.
			Log.w("LocationService", e);
		}
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		DBManager myDB = DBManager.SharedInstance(this);
		myDB.saveUserData("latitude", Double.toString(location.getLatitude()));
		myDB.saveUserData("longitude", Double.toString(location.getLongitude()));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		if (manager != null) {
			// manager is null when onStartCommand never ran, and then there is nothing to
			// unsubscribe.
			manager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
