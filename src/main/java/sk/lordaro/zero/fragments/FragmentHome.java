/*
 * Loads deals from a server in pages and shows them in a ListView with swipe-to-refresh, a
 * load-more footer button and a retry layout. The fragment arguments pick the source: deals in one
 * category, the user's favorites, or the latest deals with an optional search term.
 * loadFirstListView starts from offset 0 and replaces the rows, while loadMoreListView moves the
 * offset one page on and appends. Both read user data from DBManager, then fill menuItems through
 * getDataFromServer, rebuild the adapter, report the category to the host, and start updateNotify.
 * The host activity must implement both listener interfaces.
 */
package sk.lordaro.zero.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.R;
import sk.lordaro.zero.adapters.AdapterHome;
import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.UserFunctions;
import sk.lordaro.zero.utils.Utils;

public class FragmentHome extends Fragment implements View.OnClickListener {
	
	/**
	 * Rows handed to AdapterHome, each keyed by deal_id, title, end_date and the other parsed
	 * fields; both load tasks share this list, and only a first-page parse clears it.
	 */
	ArrayList<HashMap<String, String>> menuItems;
		
	UserFunctions userFunction;
	Utils utils;
	AdapterHome mla;
	public String mActivity;
	public String mSearchString;
	public String mCategoryId;
	public String mCategoryName;
	
	Button btnLoadMore;
	Button btnRetry;
	ListView list;
	TextView lblNoResult;
	LinearLayout lytRetry;
	SwipeRefreshLayout swipeRefreshLayout;
	
	private String gcm;
	private String favIds;
	/**
	 * Item count of the last parsed response; a null response leaves the previous value in place.
	 */
	private int intLengthData;
	/**
	 * An item offset, not a page number: with 10 items per page it goes 0, 10, 20.
	 */
	int mCurrentPage=0;
	/**
	 * Offset held before a load-more, so it can be restored if that request fails.
	 */
	int mPreviousPage;
	int mItemsPerPage=10;
	int mCity;
	JSONObject json;
	JSONObject jsonCurrency;
	boolean loadingMore = false;
	ProgressDialog pDialog;
	
	// Values parsed from the latest server response
	public String[] mDealsId, mTitle, mDateEnd, mAfterDiscValue, mPercentDeal, mStartValue, mImg, mIcMarker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		list = (ListView) v.findViewById(R.id.list);
		lblNoResult = (TextView) v.findViewById(R.id.lblNoResult);
		lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
		btnRetry = (Button) v.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(this);
		
		userFunction = new UserFunctions(getActivity());
		utils = new Utils(getActivity());
		
		Bundle bundle = getArguments();
		// The arguments Bundle and its activityFlag are required, because mActivity is
		// dereferenced straight away.
		mActivity = bundle.getString("activityFlag");		
		if (mActivity.equals("activityCategory")){
			mCategoryId = bundle.getString("categoryId");
			mCategoryName = bundle.getString("categoryName");
		}
		if (mActivity.equals("activityHome")){
			mSearchString = bundle.getString("searchString");
			// Only the home source reads a search string, and it falls back to "" when the
			// argument is absent.
			if (mSearchString == null){
				mSearchString = "";
			}
		}
		
		menuItems = new ArrayList<HashMap<String, String>>();
		// The load-more button is built in code and only becomes a list footer after a full page
		// arrives.
		btnLoadMore = new Button(getActivity());
		btnLoadMore.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
		btnLoadMore.setText(getString(R.string.btn_load_more));
		btnLoadMore.setTextColor(getResources().getColor(R.color.text_btn));
		
		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	ReloadList();
            }
        });
        swipeRefreshLayout.setProgressViewOffset(false, 30, 60);
		
        if(!swipeRefreshLayout.isEnabled()) {
            swipeRefreshLayout.setEnabled(true);
        }
        
        // The spinner shows for the first load and is cleared in that task's onPostExecute.
        swipeRefreshLayout.setRefreshing(true);
        new loadFirstListView().execute();
        
		// Listener to button load more latest deals
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				json = null;
				new loadMoreListView().execute();
			}
		});
		
		// Pass the selected deal to the host activity
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
            public void onItemClick(AdapterView<?> parent, View view, 
                int position, long id) {
				// Positions match the shown adapter's rows, since the load more button is added as a
    			// footer after the items.
    			HashMap<String, String> thisData = (HashMap<String, String>) parent.getItemAtPosition(position);	
    			// The host receives only the deal_id of the tapped row.
    			mCallback.onListSelected(thisData.get("deal_id"));
    			list.setItemChecked(position, true);
            }
        });
		return v;
		
	}
		
	/**
	 * Used by swipe-to-refresh, this always reloads from offset 0 and replaces the rows.
	 */
	public void ReloadList(){
		new loadFirstListView().execute();
	}
	
	/* **************************************
	 * The following methods pass data to the host activity
	 * **************************************
	 */
	OnDataListSelectedListener mCallback;
	public interface OnDataListSelectedListener {
		public void onListSelected(String dealId);
	}
	
	OnCategorySelectedListener mCatCallback;
	public interface OnCategorySelectedListener {
		public void onCategorySelected(String catId, String catName);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 // Both casts must succeed, but the rethrown message names only
		 // OnDataListSelectedListener.
		 try {
		        mCallback = (OnDataListSelectedListener) activity;
		        mCatCallback = (OnCategorySelectedListener) activity;
		    } catch (ClassCastException e) {
		        throw new ClassCastException(activity.toString()
		                + " must implement OnDataListSelectedListener");
		    }
	}
	
	/**
	 * The method getDataFromServer() get data from the server
	 * and parse the data (JSON) to show in the list
	 * 
	 */
	public void getDataFromServer() {
		
		try {
			// For non-category sources mCategoryId becomes "0", and the category callback then
			// reports that value.
			if(mActivity.equals("activityCategory")){
				json = userFunction.dealByCategory(mCategoryId, mCurrentPage, mItemsPerPage, mCity);
			}else{
				mCategoryId = "0";
				if(mActivity.equals("activityFavorite")){
					json = userFunction.dealByFavorite(favIds, mCurrentPage, mItemsPerPage, mCity);
				}else{
					jsonCurrency = userFunction.currency();
					// optString keeps the current Utils.mCurrency when the response lacks a
					// currency key.
					if (jsonCurrency != null) Utils.mCurrency = jsonCurrency.optString("currency", Utils.mCurrency);
					json = userFunction.latestDeals(mCurrentPage, mItemsPerPage, mSearchString, mCity);					
				}
			}
			
			// The search term is used once: load-more and refresh requests after this one send an
			// empty search.
			mSearchString = "";
			
			// When the request returns null, menuItems and the field arrays are left unchanged.
			if (json != null) {
				// Parse json
				JSONArray array;
				// Each source returns its deals under a different array key.
				if (mActivity.equals("activityCategory")){
					array = json.getJSONArray("dealByCategory");
				}
				else{
					if (mActivity.equals("activityFavorite")){
						array = json.getJSONArray("favoriteDeals");
					}
					else{
						array = json.getJSONArray("latestDeals");
					}
				}
				
				intLengthData = array.length();
				
				// Initialize the array to get value from parsed json
	    		mDealsId = new String[intLengthData];
	    		mTitle = new String[intLengthData];
	    		mDateEnd = new String[intLengthData];
				mAfterDiscValue = new String[intLengthData];	
	    		mPercentDeal = new String[intLengthData];	
	    		mStartValue = new String[intLengthData];
	    		mImg = new String[intLengthData];
	    		mIcMarker = new String[intLengthData];
	    		
	    		// Later pages are appended. For example, offset 0 returns 10 rows, then offset 10
	    		// returns 4 rows, for 14 in total.
	    		if (mCurrentPage == 0) {
					// Clear the previous data in the list
					menuItems.clear();
				}
				
				// Get the parsed json
				for (int i = 0; i < intLengthData; ++i) {
					// A missing field makes getString throw. The rows added before it stay in
					// menuItems, and the catch below only prints the error.
					JSONObject c = array.getJSONObject(i);
					
					// Assign ith data from json to array 
					HashMap<String, String> map = new HashMap<String, String>();				
					mDealsId[i] = c.getString("deal_id");
					mTitle[i] = c.getString("title");
					mDateEnd[i] = c.getString("end_date");
					mAfterDiscValue[i] = c.getString("after_discount_value");
					mPercentDeal[i] = c.getString("percent_deal");
					mStartValue[i] = c.getString("start_value");
					mImg[i] = c.getString("image");
					mIcMarker[i] = c.getString("category_marker");
					
				    // Assign HashMap from parsing
					map.put("deal_id", mDealsId[i]);
					map.put("title", mTitle[i]);
					map.put("end_date", mDateEnd[i]);
					map.put("after_discount_value", mAfterDiscValue[i]);
					map.put("percent_deal", mPercentDeal[i]);
					map.put("start_value", mStartValue[i]);
					map.put("image", mImg[i]);
					map.put("category_marker", mIcMarker[i]);
					
				     // put the HashMap into the ArrayList
					menuItems.add(map);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateNotifyToServer(){
		// Runs on a background thread through updateNotify, after each list load.
		userFunction.notifyDistance();		
	}
	
	// AsyncTask to show the first part of latest deal
	private class loadFirstListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// A first load starts from offset 0.
			mCurrentPage = 0;
			// onPreExecute runs on the UI thread, so favIds and mCity are set before the
			// background request reads them.
			DBManager myDB = DBManager.SharedInstance(null);
    		gcm = myDB.loadUserData("gcm");
    		favIds = myDB.GetFavorites();
    		mCity = (int) myDB.loadIntUserData("city");
		}

		@Override
		protected Void doInBackground(Void... unused) {
			getDataFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			
			// Hide btnLoadMore if lengthData < mItemsPerPage
			if(intLengthData < mItemsPerPage){
				list.removeFooterView(btnLoadMore);
			}else if(list.getFooterViewsCount() == 0){
				list.addFooterView(btnLoadMore);
			}
			// Views are only touched while the fragment is attached, because getActivity() may be
			// null after it leaves.
			if(isAdded()){
				if(menuItems.size() != 0){
					lytRetry.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					lblNoResult.setVisibility(View.GONE);
					mla = new AdapterHome(getActivity(), menuItems);
					list.setAdapter(mla);
				}else{
					list.removeFooterView(btnLoadMore);
					// A response with no rows shows the no-result label. A null response shows the
					// retry layout and a no-connection toast.
					if(json != null){
						lblNoResult.setVisibility(View.VISIBLE);
						lytRetry.setVisibility(View.GONE);
					}else{
						lblNoResult.setVisibility(View.GONE);
						lytRetry.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			// Notify the host activity of the current category
			mCatCallback.onCategorySelected(mCategoryId, "");
			swipeRefreshLayout.setRefreshing(false);
			new updateNotify().execute();
		}
	}
	
	// AsyncTask to show the next Latest deals
	private class loadMoreListView extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			DBManager myDB = DBManager.SharedInstance(null);
    		gcm = myDB.loadUserData("gcm");
    		favIds = myDB.GetFavorites();
    		mCity = (int) myDB.loadIntUserData("city");
		}

		@Override
		protected Void doInBackground(Void... unused) {			
			// The offset advances on the background thread before the fetch. For example, 0
			// becomes 10, and mPreviousPage keeps 0.
			mPreviousPage = mCurrentPage;
			mCurrentPage +=mItemsPerPage;
			getDataFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Hide btnLoadMore if lengthData < mItemsPerPage
			if(intLengthData < mItemsPerPage){
				// The footer is only removed here and is never added back, so it reappears only
				// after a first load.
				list.removeFooterView(btnLoadMore);
			}
			
			// The fragment may have been left while the request ran, and getActivity() would then
			// return null.
			if (!isAdded()) {
			} else if (json != null) {
				
				// The adapter is recreated over the whole list, so the first visible row is saved
				// and restored to keep the scroll position.
				int currentPosition = list.getFirstVisiblePosition();
				
				// Set the adapter to listview
				lytRetry.setVisibility(View.GONE);
				mla = new AdapterHome(getActivity(), menuItems);
				list.setAdapter(mla);
				// Show the last current list position
				list.setSelectionFromTop(currentPosition, 0);
			}else{ 
				if(menuItems != null){
					// The offset is rolled back, so the next tap asks for the same page again. For
					// example, 10 goes back to 0.
					mCurrentPage = mPreviousPage;
					lytRetry.setVisibility(View.GONE);
				}else{					
					lytRetry.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			}
				
			// Notify the host activity of the current category
			mCatCallback.onCategorySelected(mCategoryId, "");
			swipeRefreshLayout.setRefreshing(false);
			new updateNotify().execute();
		}
	}
	
	// AsyncTask to send the distance notification to the server
	private class updateNotify extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... unused) {			
			// Fire-and-forget: nothing is done with the result on the UI thread.
			updateNotifyToServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {	
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches the adapter from the list before the fragment is destroyed.
		list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRetry:
			// Retry restarts the first load from offset 0 and shows or hides the retry layout from
			// the new response.
			json = null;
			new loadFirstListView().execute();
			break;
		default:
			break;
		}
	}
}
