/*
 * Shows the server's categories as a plain list of names. onCreateView builds the ListView and
 * starts loadCategories, which fills two parallel lists of ids and names on the UI thread. A tap
 * passes the id and name at the tapped position to the host activity, which onAttach stored as the
 * listener.
 */
package sk.lordaro.zero.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.R;
import sk.lordaro.zero.libraries.UserFunctions;

/**
 * Lists the server's categories; picking one hands its id and name to the host, which must
 * implement OnCategoryListSelectedListener.
 */
public class FragmentCategory extends Fragment {

	ListView list;
	UserFunctions userFunction;
	/**
	 * mIds and mNames are parallel: index i of each belongs to the same category, and the rows
	 * follow mNames, so a row's position indexes both lists.
	 */
	final ArrayList<String> mIds = new ArrayList<String>();
	final ArrayList<String> mNames = new ArrayList<String>();
	OnCategoryListSelectedListener mCallback;

	public interface OnCategoryListSelectedListener {
		public void onCategoryListSelected(String categoryId, String categoryName);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails here with ClassCastException.
		mCallback = (OnCategoryListSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		userFunction = new UserFunctions(getActivity());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid for both lists because the adapter is built from mNames,
				// which is filled in step with mIds.
				mCallback.onCategoryListSelected(mIds.get(position), mNames.get(position));
			}
		});
		// A new load starts every time the view is created, for example when the fragment is shown
		// again.
		new loadCategories().execute();
		return list;
	}

	private class loadCategories extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			return userFunction.categoryList();
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The answer can arrive after the fragment has left its activity; getActivity would
			// then return null, so the answer is dropped.
			if (!isAdded()) {
				return;
			}
			if (json == null) {
				Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			// Clearing before refilling keeps a reload from appending a second copy of every
			// category.
			mIds.clear();
			mNames.clear();
			try {
				// On a JSONException the categories parsed before it are kept, and the adapter
				// below is still set with them.
				JSONArray array = json.getJSONArray("categoryList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject category = array.getJSONObject(i);
					mIds.add(category.getString("category_id"));
					mNames.add(category.getString("category_name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Each load sets a fresh adapter over mNames, so the rows show exactly the names just
			// parsed.
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mNames));
		}
	}
}
