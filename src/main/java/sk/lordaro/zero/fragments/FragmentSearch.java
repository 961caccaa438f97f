package sk.lordaro.zero.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import sk.lordaro.zero.libraries.UserFunctions;

/**
 * Shows paged search results for mSearch. The host activity must implement OnListSelectedListener,
 * because onAttach throws otherwise and item clicks call mCallback directly.
 */
public class FragmentSearch extends Fragment {
	
	// Declare Variable
	ListView list;
	AdapterHome sla;
	TextView lblNoResult;
	EditText txtSearch;
	ImageButton btnSearch;
	UserFunctions userFunction;
	
	public String[] mDealsId,mTitle,mDateEnd,mAfterDiscValue,mStartValue,mImg,mIcMarker;
	JSONObject json;
	ProgressDialog pDialog;
	ArrayList<HashMap<String, String>> menuItems;
	/**
	 * mCurrentPage is a row offset sent to the server, not a page number. mPreviousPage keeps the
	 * last offset so a failed "load more" can roll it back.
	 */
	private int mCurrentPage = 0,mPreviousPage;
	private int mItemsPerPage = 10,intLengthData;	
	private String mSearch;
	Button btnLoadMore,btnRetry;
	LinearLayout lytRetry;
	OnListSelectedListener mCallback;
	public interface OnListSelectedListener {
		public void onListSelected(String dealId);
	}	
	boolean loadingMore = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		list = (ListView) v.findViewById(R.id.list);
		lblNoResult = (TextView) v.findViewById(R.id.lblNoResult);
		txtSearch = (EditText) v.findViewById(R.id.txtSearch);
		btnSearch = (ImageButton) v.findViewById(R.id.btnSearch);
		lytRetry = (LinearLayout) v.findViewById(R.id.lytRetry);
		btnRetry = (Button) v.findViewById(R.id.btnRetry);
		lblNoResult.setText(getString(R.string.lbl_result));
		userFunction = new UserFunctions(getActivity());
		menuItems=new ArrayList<HashMap<String,String>>();
		
		//button on footer for load more items from remote server
		btnLoadMore = new Button(getActivity());
		btnLoadMore.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
		btnLoadMore.setText(getString(R.string.btn_load_more));
		btnLoadMore.setTextColor(getResources().getColor(R.color.text_btn));
		//add listener to the button which make a new async call to load more items
		btnLoadMore.setOnClickListener(new View.OnClickListener() 
         {
           public void onClick(View v)
           {
				// Cleared so onPostExecute can tell a request that got no response (json still
				// null) from one that returned an empty list.
				json=null;
	           	new loadMoreListView().execute();
	           	
          }});
		
        // Search and retry run a first load of txtSearch's text from offset 0 on an emptied list.
        View.OnClickListener search = new View.OnClickListener() {
            public void onClick(View v) {
                mSearch = txtSearch.getText().toString();
                mCurrentPage = 0;
                menuItems.clear();
                new loadFirstListView().execute();
            }};
        btnSearch.setOnClickListener(search);
        btnRetry.setOnClickListener(search);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				HashMap<String, String> map = (HashMap<String, String>) arg0.getItemAtPosition(position);
	    
				// The "deal_id" key must match the key written in getDataFromServer, or the
				// listener receives null.
				mCallback.onListSelected(map.get("deal_id"));	   

				list.setItemChecked(position, true);						
			}
        });         
        
		return v;
	}
	
	@Override  
	public void onAttach(Activity activity) {  
		super.onAttach(activity);  
		
		try {  
			// Fails on attach rather than on the first item click when the activity lacks the
			// callback interface.
			mCallback = (OnListSelectedListener)activity;  
		} catch (ClassCastException e) {  
			throw new ClassCastException(activity.toString() + " must implement OnListSelectedListener");    
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread. Rows are appended to menuItems, so each page adds to
	 * the earlier ones, while the m* arrays and intLengthData describe only the latest page. When
	 * json is null, those fields keep their previous values.
	 */
	public void getDataFromServer()
    {
    		
		try
		{
    		json=userFunction.searchByName(mSearch,mCurrentPage,mItemsPerPage);
    		
    		if(json!=null)
    		{
    			// Locate the NodeList name
		    	
		    	// getJSONArray throws JSONException if the node is missing, which is caught below
		    	// with json left non-null. Rows added before a failing row stay in menuItems.
		    	JSONArray jsonarray = json.getJSONArray("dealBySearchName");
			    
			    // LOOP WHICH RUNS ACCORDING TO SIZE OF THE NODE(MAIN ARRAY)
			    intLengthData = jsonarray.length();
			    
			    //declare variable for each item´s column
				mDealsId = new String[intLengthData];
				mTitle = new String[intLengthData];
				mDateEnd = new String[intLengthData];
				mAfterDiscValue = new String[intLengthData];
				mStartValue = new String[intLengthData];
				mImg = new String[intLengthData];
				mIcMarker = new String[intLengthData];
	
				for(int i = 0; i < intLengthData; i++)
				{
					//loop around row´s
					JSONObject jsonchildobject = jsonarray.getJSONObject(i);
					// CREATE NEW HASHMAP
					HashMap<String, String> map = new HashMap<String, String>();
					// ADDING EACH CHILD NODE TO HASHMAP KEY => VALUE
					//OUR CHILD IS ARRAY FIELD NAME, WHICH HAVE TO BE EXACTLY THE SAME IN THE VALUE=> value FROM LOCAL OR REMOTE JSON !!!!
					
					//set value to each item´s column
					mDealsId[i] = jsonchildobject.getString("deal_id");
					mTitle[i] = jsonchildobject.getString("title");
					mDateEnd[i] = jsonchildobject.getString("end_date");
					mAfterDiscValue[i] = jsonchildobject.getString("after_discount_value");
					mStartValue[i] = jsonchildobject.getString("start_value");
					mImg[i] = jsonchildobject.getString("image");
					mIcMarker[i] = jsonchildobject.getString("category_marker");

					// (JSON key, value) 
					map.put("deal_id", mDealsId[i]);
					map.put("title",mTitle[i]);
					map.put("end_date", mDateEnd[i]);
					map.put("after_discount_value",mAfterDiscValue[i]);
					map.put("start_value", mStartValue[i]);
					map.put("image", mImg[i]);
					map.put("category_marker", mIcMarker[i]);
					// ADDING HashList TO ArrayList
					menuItems.add(map);
					
				}
	    	}
    	}
    	catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	
    }

	private class loadFirstListView extends AsyncTask<Void, Void, Void>
	{		
		
		@Override
        protected void onPreExecute()
        {
			
			// Create a progressdialog
            pDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            pDialog.setMessage("Please wait..");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();
        }
		
    	@Override
		protected Void doInBackground(Void...params)
		{    			    		
			getDataFromServer();
			
    		return null;
		}
    	    	
    	@Override
        protected void onPostExecute(Void args)
    	{
			//if return number of deals is less than ItemsPerPage(hide button load more on footer if there is no more to load from remote DB)
			if(intLengthData < mItemsPerPage)
			{
				list.removeFooterView(btnLoadMore);
			}
			else if(list.getFooterViewsCount() == 0)
			{
				list.addFooterView(btnLoadMore);
			}
			
			// The fragment may have been detached while the request ran, and getActivity() would
			// then return null.
			if(isAdded())
			{
		    	if(menuItems.size()!=0)
	    		{
		    		// Binding data from Array List to List View
					lytRetry.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
		            sla = new AdapterHome(getActivity(), menuItems);
		            list.setAdapter(sla);
		            
	    		}
	    		else
	    		{
	    			list.removeFooterView(btnLoadMore);
	    			// A null json means the server gave no response, so the retry layout is shown.
	    			// A non-null json with no rows means the search matched nothing.
	    			if(json==null)
		    		{
	    				lblNoResult.setVisibility(View.GONE);
		    			lytRetry.setVisibility(View.VISIBLE);
		    			Toast.makeText(getActivity(),getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		    		}
	    			else
	    			{
	    				lblNoResult.setVisibility(View.VISIBLE);
		    			lblNoResult.setText(getString(R.string.lbl_no_result));
		    			lytRetry.setVisibility(View.GONE);
	    			}
				}
			}
			// Close the progressdialog
    		pDialog.dismiss();
		}
    }
    
    private class loadMoreListView extends AsyncTask<Void, Void, Void>
	{
    	
    	@Override
        protected void onPreExecute()
        {
            // Create a progressdialog
            pDialog = new ProgressDialog(getActivity());
            // Set progressdialog default message
            pDialog.setMessage("Please wait..");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            // Show progressdialog
            pDialog.show();
        }
    	
        @Override
		protected Void doInBackground(Void...params)
		{
        	// The offset advances by mItemsPerPage, so requests go 0, 10, 20. The old
        	// value is kept for rollback on failure.
        	mPreviousPage = mCurrentPage;
			mCurrentPage = mCurrentPage + mItemsPerPage;
			 
			getDataFromServer();
        
    		return null;
		}

    	@Override
        protected void onPostExecute(Void args)
    	{
    		//if return number of deals is less than ItemsPerPage(hide button load more on footer if there is no more to load from remote DB)
			if(intLengthData < mItemsPerPage)
			{
				list.removeFooterView(btnLoadMore);
			}
			// The fragment may have been detached while the request ran, and getActivity() would
			// then return null.
			if(isAdded())
			{
    		if(json != null)
    		{
    			if(menuItems!=null)
    			{
    				//get last visible position
    				int currentPosition = list.getFirstVisiblePosition();
    				
    				lytRetry.setVisibility(View.GONE);
    				// Binding data from Array List to List View
    	            sla = new AdapterHome(getActivity(), menuItems);
    	            list.setAdapter(sla);
    	            // setAdapter resets the scroll, so this puts the list back where the user
    	            // was before more rows were added.
    	            list.setSelectionFromTop(currentPosition, 0);
    	            
    			}
    			else
    			{
    				// when there is no more item to load, deny next calling to return more items
    				list.removeFooterView(btnLoadMore);
    			}
    		}
    		else
    		{
    			Log.d("json","json null");
    			if(menuItems!=null)
    			{
    				Log.d("menuItems","menuItems not null");
    				// when there is no connection when click load more items button recalculate current page to return right results on memory connection
    				mCurrentPage = mPreviousPage;
    				lytRetry.setVisibility(View.GONE);
    			}
    			else
    			{
    				Log.d("menuItems","menuItems null");
    				lytRetry.setVisibility(View.VISIBLE);
    			}
    			Toast.makeText(getActivity(),getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
    			
    		}
			}
    		
    		// Close the progressdialog
    		pDialog.dismiss();
		}
    }
	
	@Override
	public void onDestroy() //Called when the fragment instance is destroyed.
	{
		super.onDestroy();
		
	}   	
}
