package sk.lordaro.zero.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sk.lordaro.zero.ActivityHome;

/**
 * Shared helpers: the currency shown after prices, the network check and the app's preferences.
 */
public class Utils {

	/** The deals server's currency, set by FragmentHome from its answer. */
	public static String mCurrency = "";
	public static final String UTILS_OVERLAY = "overlay";

	Context ctx;

	public Utils(Context context) {
		ctx = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The saved value of one setting in the "zero_preferences" preferences, "" when none is saved. */
	public String loadPreferences(String key) {
		return ctx.getSharedPreferences(ActivityHome.PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
