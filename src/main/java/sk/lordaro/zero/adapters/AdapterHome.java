package sk.lordaro.zero.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sk.lordaro.zero.R;
import sk.lordaro.zero.lazylist.ImageLoader;
import sk.lordaro.zero.libraries.UserFunctions;
import sk.lordaro.zero.utils.Utils;

/**
 * One row a deal: thumbnail, title, the price (or the discount in percent when percent_deal is
 * not "0"), the price before the deal and the end date.
 */
public class AdapterHome extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<HashMap<String, String>> data;
	private final ImageLoader imageLoader;
	private final String imageBase;

	public AdapterHome(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		// A copy taken on the UI thread, so loads that change the fragment's list on a worker thread
		// never change the rows this adapter has reported.
		data = new ArrayList<HashMap<String, String>>(d);
		imageLoader = new ImageLoader(a);
		imageBase = new UserFunctions(a).URLAdminSSL;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = activity.getLayoutInflater().inflate(R.layout.row_deal, parent, false);
		}
		HashMap<String, String> deal = data.get(position);
		String percent = deal.get("percent_deal");
		((TextView) vi.findViewById(R.id.lblTitle)).setText(deal.get("title"));
		((TextView) vi.findViewById(R.id.lblPrice)).setText(percent == null || percent.equals("0")
				? deal.get("after_discount_value") + Utils.mCurrency : "Zľava: " + percent + " %");
		((TextView) vi.findViewById(R.id.lblStartValue)).setText("Pôvodne: " + deal.get("start_value") + Utils.mCurrency);
		((TextView) vi.findViewById(R.id.lblEndDateValue)).setText("Do: " + deal.get("end_date"));
		imageLoader.DisplayImage(imageBase + deal.get("image"), (ImageView) vi.findViewById(R.id.imgThumbnail));
		return vi;
	}
}
