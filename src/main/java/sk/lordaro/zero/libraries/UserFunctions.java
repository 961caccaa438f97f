package sk.lordaro.zero.libraries;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.R;

/**
 * The deals server's calls. Each one posts its values to URLAdminSSL + "api/" + the call's name
 * and returns the server's JSON answer, or null when the server gives none.
 */
public class UserFunctions {

	/** The server's base URL, which image paths from its answers are appended to. */
	public String URLAdminSSL;

	private static final OkHttpClient client = new OkHttpClient();

	public UserFunctions(Context context) {
		URLAdminSSL = context.getString(R.string.server_url);
	}

	private JSONObject post(String call, Object... namesAndValues) {
		FormEncodingBuilder form = new FormEncodingBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		}
		Request request = new Request.Builder().url(URLAdminSSL + "api/" + call).post(form.build()).build();
		try {
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				return null;
			}
			return new JSONObject(response.body().string());
		} catch (IOException | JSONException e) {
			Log.w("UserFunctions", call + ": " + e);
			return null;
		}
	}

	public JSONObject cityList() {
		return post("cityList");
	}

	public JSONObject categoryList() {
		return post("categoryList");
	}

	public JSONObject currency() {
		return post("currency");
	}

	public JSONObject latestDeals(int offset, int count, String search, int cityId) {
		return post("latestDeals", "offset", offset, "count", count, "search", search, "city_id", cityId);
	}

	public JSONObject dealByCategory(String categoryId, int offset, int count, int cityId) {
		return post("dealByCategory", "category_id", categoryId, "offset", offset, "count", count, "city_id", cityId);
	}

	public JSONObject dealByFavorite(String dealIds, int offset, int count, int cityId) {
		return post("favoriteDeals", "deal_ids", dealIds, "offset", offset, "count", count, "city_id", cityId);
	}

	public JSONObject searchByName(String name, int offset, int count) {
		return post("dealBySearchName", "search", name, "offset", offset, "count", count);
	}

	public JSONObject dealDetail(String dealId) {
		return post("dealDetail", "deal_id", dealId);
	}

	public JSONObject dealLikes(String dealId) {
		return post("dealLikes", "deal_id", dealId);
	}

	/** Reports this device, its push id, city and last position, so the server can tell it of deals nearby. */
	public JSONObject notifyDistance() {
		DBManager myDB = DBManager.SharedInstance(null);
		return post("notifyDistance", "guid", myDB.guid, "gcm", myDB.loadUserData("gcm"),
				"city_id", myDB.loadIntUserData("city"), "latitude", myDB.loadUserData("latitude"),
				"longitude", myDB.loadUserData("longitude"));
	}
}
