/*
 * Shows the saved city's latest deals as markers on an osmdroid map. onCreate reads the city id
 * and any saved position from DBManager, centres the map on that position, and starts loadDeals.
 * loadDeals fetches up to 100 deals off the UI thread and adds one marker per deal, each carrying
 * that deal's id. onMarkerClick opens ActivityDetail with the tapped marker's id. onResume and
 * onPause pass the activity's lifecycle on to the map view.
 */
package sk.lordaro.zero;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.UserFunctions;

/**
 * Mapa zliav: the saved city's current deals as markers, around the device's last position; a
 * marker opens its deal.
 */
public class ActivityAroundYou extends ActionBarActivity implements Marker.OnMarkerClickListener {

	MapView map;
	UserFunctions userFunction;
	int mCity;
	/**
	 * True when a latitude is saved; when false, the first deal's marker becomes the map centre
	 * instead.
	 */
	boolean mHasPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// osmdroid sends this value as the user agent of its tile downloads, so it is set before
		// any MapView exists.
		Configuration.getInstance().setUserAgentValue(getPackageName());
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Mapa zliav");

		map = new MapView(this);
		map.setMultiTouchControls(true);
		map.getController().setZoom(13.0);
		((FrameLayout) findViewById(R.id.frame_content)).addView(map);

		userFunction = new UserFunctions(this);
		DBManager myDB = DBManager.SharedInstance(this);
		// The city chosen earlier, sent as city_id so the map shows only that city's deals.
		mCity = (int) myDB.loadIntUserData("city");
		String latitude = myDB.loadUserData("latitude");
		mHasPosition = !latitude.equals("");
		if (mHasPosition) {
			// The longitude is read only when a latitude exists. Both are parsed as doubles, so a
			// saved value that is not a number throws here.
			map.getController().setCenter(new GeoPoint(Double.parseDouble(latitude),
					Double.parseDouble(myDB.loadUserData("longitude"))));
		}
		new loadDeals().execute();
	}

	private class loadDeals extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on a worker thread and asks for the first 100 deals (offset 0), with no search
			// text, for the saved city.
			return userFunction.latestDeals(0, 100, "", mCity);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// UserFunctions.post returns null on a network error, a non-success status or an
			// answer that is not JSON; each of these ends in the toast.
			if (json == null) {
				Toast.makeText(ActivityAroundYou.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONArray deals = json.getJSONArray("latestDeals");
				// A deal missing any key throws JSONException, which ends the loop. Markers added
				// before that deal stay on the map.
				for (int i = 0; i < deals.length(); i++) {
					JSONObject deal = deals.getJSONObject(i);
					Marker marker = new Marker(map);
					marker.setPosition(new GeoPoint(deal.getDouble("latitude"), deal.getDouble("longitude")));
					marker.setTitle(deal.getString("title"));
					// The deal id rides on the marker, so onMarkerClick can open the deal without
					// looking it up again.
					marker.setRelatedObject(deal.getString("deal_id"));
					marker.setOnMarkerClickListener(ActivityAroundYou.this);
					map.getOverlays().add(marker);
					// Without a saved position the map centres on the first deal.
					if (i == 0 && !mHasPosition) {
						map.getController().setCenter(marker.getPosition());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Redraws the map so the overlays added above become visible.
			map.invalidate();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker, MapView mapView) {
		Intent i = new Intent(this, ActivityDetail.class);
		i.putExtra("dealId", (String) marker.getRelatedObject());
		startActivity(i);
		// Returning true marks the tap as handled by this listener.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		map.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity itself, the reverse of the order in onResume.
		map.onPause();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
