/*
 * Hosts the app's main screen: a navigation drawer whose sections show deal lists, category
 * selection, a map, favourites, app info and a location screen, under a header with the stored
 * city's image and name. A toolbar spinner is filled with categories fetched from the server in a
 * background task, and choosing an entry (or submitting a search) switches between two reused
 * FragmentHome instances, reloading one in place when it is already visible. Fragments report
 * their category back through the listener interfaces, and a one-shot flag on the adapter keeps
 * the spinner in step without reloading the list again. On start it also registers for GCM, stores
 * the token through DBManager, starts LocationService if it isn't running, and opens a deal's
 * detail screen when launched with a deal id extra.
 */
package sk.lordaro.zero;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.MaterialSection;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.adapters.SpinAdapter;
import sk.lordaro.zero.adapters.SpinItem;
import sk.lordaro.zero.fragments.FragmentCategory;
import sk.lordaro.zero.fragments.FragmentHome;
import sk.lordaro.zero.fragments.FragmentSearch;
import sk.lordaro.zero.lazylist.FileCache;
import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.LocationService;
import sk.lordaro.zero.libraries.UserFunctions;
import sk.lordaro.zero.utils.Utils;

/**
 * The deprecation warnings covered here come from getDrawable(int) and
 * ActivityManager.getRunningServices, both used below.
 */
@SuppressWarnings("deprecation")
public class ActivityHome extends MaterialNavigationDrawer implements FragmentHome.OnDataListSelectedListener,
	FragmentCategory.OnCategoryListSelectedListener, View.OnClickListener, FragmentHome.OnCategorySelectedListener, AdapterView.OnItemSelectedListener,
	FragmentSearch.OnListSelectedListener  {

	//sekcie navigacnej zasuvky
	MaterialSection soonest, categories, discount_map, info, settings, location, favorites;
	UserFunctions userFunction;
	/**
	 * cat_json holds the raw category response; it stays null when the fetch fails, and
	 * getCatList.onPostExecute uses that null to hide the spinner.
	 */
	JSONObject json, cat_json;
	
	public static final String PREFS_NAME = "zero_preferences";
	Context ctx;
	Utils utils;
	/**
	 * Both instances are created once in init and reused, so SelectCategory either mutates and
	 * reloads them or gives them new arguments before showing them.
	 */
	FragmentHome fragObjList, catFragment;
	
	/**
	 * Stays null until ReadCats builds it from a successful category fetch.
	 */
	private SpinAdapter catAdapter;
	Spinner spinner;
	/**
	 * Written by getCatDataFromServer on the background thread and read by ReadCats on the UI
	 * thread only after the task finishes.
	 */
	JSONArray dataCatArray;
	Dialog dialog;
	
	/**
	 * Pending search query handed to the home list by SelectCategory("0", ...); on the
	 * visible-list path it is cleared right after being passed on.
	 */
	String SearchString="";
	/**
	 * Category id currently shown; "0" means the home or search list, and onCategorySelected
	 * compares against it to skip redundant spinner updates.
	 */
	String ActualCategory="0";//homepage
	static final String ARG_ID = "id";
	ImageView headerImage;
	TextView headerText;
	// Built once by ReloadHeaderImage and shut down with the screen, since it keeps threads of its own.
	Picasso mPicasso;
	
	@Override
	public void init(Bundle savedInstanceState) {
		
		ctx = this;
		utils = new Utils(this); 
		userFunction = new UserFunctions(this);
		DBManager.SharedInstance(this);
		
		utils.loadPreferences(Utils.UTILS_OVERLAY);
		
		// The image file cache is emptied on every init, so header and list images are fetched
		// again for each new screen.
		FileCache fileCache = new FileCache(this);
		fileCache.clear();
				
		// Header is layered bottom to top: city image filling the area, the hover overlay across
		// the bottom, then the city name anchored bottom-right.
		RelativeLayout rLayout = new RelativeLayout(this);
		ActionBar.LayoutParams rlParams = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		rLayout.setLayoutParams(rlParams);
		
		headerImage=new ImageView(this);
		headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
		headerImage.setImageDrawable(getResources().getDrawable(R.drawable.slovakia));
		headerImage.setLayoutParams(rlParams);
		
		RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		tParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		tParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		headerText=new TextView(this);
		headerText.setTextColor(Color.WHITE);
		headerText.setTypeface(Typeface.DEFAULT_BOLD);
		headerText.setTextSize(18);
		headerText.setPadding(0, 0, 10, 0);
		headerText.setLayoutParams(tParams);
		
		rLayout.addView(headerImage);
		
		
		RelativeLayout.LayoutParams tParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		tParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		ImageView hoverImage=new ImageView(this);
		hoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
		hoverImage.setImageDrawable(getResources().getDrawable(R.drawable.hover));
		hoverImage.setLayoutParams(tParams2);
		
		rLayout.addView(hoverImage);
		rLayout.addView(headerText);

		// Must run after headerImage and headerText are created, since it writes to both.
		ReloadHeaderImage();
		
		this.setDrawerHeaderCustom(rLayout);
				
		// The same FragmentHome class serves the home, category and favourite lists; the
		// "activityFlag" argument picks which list it shows.
		Bundle bundle = new Bundle();
		bundle.putString("activityFlag", "activityHome");
		//pocetnu schvalena lista
		fragObjList = new FragmentHome();
		fragObjList.setArguments(bundle);
		

		Bundle bundleCat = new Bundle();
		bundleCat.putString("activityFlag", "activityCategory");
		//stranka kategorie
		catFragment = new FragmentHome();
		catFragment.setArguments(bundleCat);
		
		Bundle bundleFav = new Bundle();
		bundleFav.putString("activityFlag", "activityFavorite");
		//stranka oblubenych zliav
		FragmentHome favFragment = new FragmentHome();
    	favFragment.setArguments(bundleFav);

		Bundle bundleSelCat = new Bundle();
		bundleSelCat.putString("activityFlag", "activityCategory");
		//stranka vyberu kategorie
		FragmentCategory SelCatFragment = new FragmentCategory();
		SelCatFragment.setArguments(bundleSelCat);

		this.addSubheader("Menu");
		
		// create sections
		soonest = this.newSection(
			"Aktuálne zľavy",
			getResources().getDrawable(R.drawable.m_actual),
			fragObjList);
		
		Intent iCategories = new Intent(this, ActivityCategory.class);
		categories = this.newSection(
			"Kategórie zliav",
			getResources().getDrawable(R.drawable.m_categories),
			SelCatFragment);

		Intent iAround=new Intent(this,ActivityAroundYou.class);
		discount_map=this.newSection(
			"Mapa zliav",
			getResources().getDrawable(R.drawable.m_map),
			iAround);
		
		favorites = this.newSection(
			"Obľúbené zľavy",
			getResources().getDrawable(R.drawable.like),
			favFragment);
		
		Intent iLocation = new Intent(this, ActivityFirst.class);
		iLocation.putExtra("home",true);
		location = this.newSection(
			"Upresniť polohu pre zľavy",
			getResources().getDrawable(R.drawable.m_location),
			iLocation);		
		
		Intent iAbout=new Intent(this,ActivityAbout.class);
		info=this.newSection(
				"Informácie o aplikácii",
				getResources().getDrawable(R.drawable.m_info),
				iAbout);

		settings = this.newSection(
				"Moje nastavenia",
				fragObjList);
		
		// Order of these calls sets the drawer order; location is placed in the bottom area
		// instead.
		this.addSection(soonest);
		this.addSection(categories);
		this.addSection(discount_map);
		this.addSection(favorites);
		this.addSection(info);
		this.addBottomSection(location);
		
		// Built with the action bar's themed context so it matches the toolbar styling;
		// setCatState later shows or hides it.
		spinner=new Spinner(getSupportActionBar().getThemedContext());
		toolbar.addView(spinner);
		
		// ========================================================================================
		// GCM registration
	getRegId();
	
	//Start our local service
		if (!isMyServiceRunning(LocationService.class)){//sluzba este nebezi, spusti ju
			// Started only when isMyServiceRunning finds no running instance, so recreating the
			// screen doesn't send repeated start requests.
			Intent pushIntent = new Intent(this, LocationService.class);
			this.startService(pushIntent);		
		}
		Boolean skip=false;

		//osetrenie pre push notifikacie - notifikacie pre deal
		Bundle extras = getIntent().getExtras();
		// A non-empty sended_deal_id extra opens the detail screen on top at once, while the
		// drawer set up above stays underneath for the back button.
		if (extras != null) {
			String sended_deal_id=extras.getString("sended_deal_id");
			if(sended_deal_id!=null && !sended_deal_id.equalsIgnoreCase("")){
				skip=true;
				Intent i=new Intent(this,ActivityDetail.class);
				i.putExtra("dealId",sended_deal_id);
				startActivity(i);
			}
		}		
		
		//ziskavam data z kategorii
		new getCatList().execute();
		
	}

	/**
	 * Scans every running service (Integer.MAX_VALUE sets no limit) and matches by fully qualified
	 * class name; returns false when none matches.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	// ========================================================================================
	// GCM registration
	GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Static, so the last registration result is visible to other classes; reset to empty when
	 * registration throws.
	 */
	public static String regid="";
	
	/**
	 * Registration blocks on the network, so it runs in doInBackground; the result is saved in
	 * onPostExecute on the UI thread, which stores the empty string after a failure.
	 */
	public void getRegId(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext()); 
					}
					
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.i("GCM", msg);
					
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					regid = "";
				}
				return msg;
			}
			//uloz device token
			protected void onPostExecute(String msg) {
				// The shared instance was first obtained with this activity in init, before this
				// task was started.
				DBManager myDB=DBManager.SharedInstance(null);
				myDB.saveUserData("gcm", regid);
			}
		}.execute(null, null, null);
	}
	
	// ========================================================================================
	// Spinner & list
	
	public void setCatState(boolean isReaded){
		if(isReaded){spinner.setVisibility(View.VISIBLE);}
		else{spinner.setVisibility(View.GONE);}
	}
	
	/**
	 * Item 0 is a synthetic "all deals" entry with id 0 and no object, and category i goes to
	 * position i+1; for example three server categories give four items, with the third category
	 * at position 3.
	 */
	public void ReadCats() {
	    	if(dataCatArray!=null){
	    		setCatState(true);
	        	
	        	JSONObject catObject = null;
	        	SpinItem[] catItems = new SpinItem[dataCatArray.length()+1];
	        	
	        	catItems[0] = new SpinItem();
	        	catItems[0].setId(0);
	        	catItems[0].setName("Všetky zľavy");
	        	catItems[0].setObject(null);
	        	
	            for (int i = 0; i < dataCatArray.length(); i++) {
	            	try{
	            	catObject = dataCatArray.getJSONObject(i);
	            	catItems[i+1] = new SpinItem();
	            	catItems[i+1].setId(catObject.getInt("category_id"));
	            	catItems[i+1].setName(catObject.getString("category_name"));
	            	catItems[i+1].setObject(catObject);
	            	} catch (JSONException e) {e.printStackTrace();}
	            }
	            
	            catAdapter = new SpinAdapter(this, android.R.layout.simple_spinner_item, catItems);
	            
	            catAdapter.primaryColor=true;
				
				catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(catAdapter);
				spinner.setOnItemSelectedListener(this);
	    	}
	    	else{
	    		setCatState(false);	    		
	    	}
	    }
	
	//ziskavam zoznam zliav na dane miesto
	public void getCatDataFromServer() {
	// Runs on the background thread; if the response is null or lacks "categoryList", dataCatArray
	// keeps its previous value.
	try {
		cat_json = userFunction.categoryList();
		if(cat_json!=null){
			dataCatArray = cat_json.getJSONArray("categoryList");
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}	
}
	
	public class getCatList extends AsyncTask<Void, Void, Void> {
        
        protected Void doInBackground(Void... params) {
        	getCatDataFromServer();
            return null;
        }
        
        protected void onPostExecute(Void result) {
			// A null response hides the spinner and shows the no-connection toast instead of
			// building the list.
			if(cat_json!=null){ReadCats();}
			else{
				spinner.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(),getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
			}			    		
        }
    }
	
	@Override
	public void onListSelected(String idSelected) {
		// start deal activity with id (idSelected)
		Intent i=new Intent(this,ActivityDetail.class);
		i.putExtra("dealId",idSelected);
		startActivity(i);
	}

	@Override
	public void onCategoryListSelected(String mCategoryId, String mCategoryName) {
		Log.w("onCategoryListSelected", mCategoryId);
		spinner.setSelection(catAdapter.getItemByID(Integer.parseInt(mCategoryId)));
	}
	
	//ActionBar
	public void SelectCategory(String mCategoryId, String mCategoryName){
		if(mCategoryId.equalsIgnoreCase("0")){
			//mam sa vratit na uvodnu obrazovku
			if(fragObjList.isVisible()){
				fragObjList.mActivity = "activityHome";
				fragObjList.mSearchString = SearchString;
				SearchString="";
				fragObjList.ReloadList();
			}
			else{
				Bundle bundle = new Bundle();
				bundle.putString("activityFlag","activityHome");
				bundle.putString("searchString", SearchString);
				fragObjList.setArguments(bundle);
				setFragment(fragObjList, mCategoryName, null);
			}
		}
		else{
			if(catFragment.isVisible()){//uz som v nacitanej kategorii, zmen id objektu
				catFragment.mCategoryId=mCategoryId;
				catFragment.mCategoryName=mCategoryName;
				catFragment.ReloadList();
			}
			else{//vyber novy objekt
				Bundle bundleCat = new Bundle();
				bundleCat.putString("activityFlag", "activityCategory");
				bundleCat.putString("categoryId", mCategoryId);
				bundleCat.putString("categoryName", mCategoryName);
				catFragment.setArguments(bundleCat);			
				setFragment(catFragment, mCategoryName, null);
			}
		
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
               
        getMenuInflater().inflate(R.menu.actionbar_home, menu);
       
        SearchManager manager=(SearchManager) getSystemService(SEARCH_SERVICE);
        
        MenuItem search = menu.findItem(R.id.search);
        
        SearchView searchView = (SearchView) search.getActionView();
        
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        
        // Submitting runs the in-app search, and returning false leaves SearchView to run its
        // default submit action as well; text changes return true so typing alone does nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	SearchDeals(query);
                return false; }
            @Override
            public boolean onQueryTextChange(String query) {
                return true; }
                 
        });
                 
         return true;
    }
    
    public void SearchDeals(String query){
    	//vykoname vyhladavanie!
    	Log.w("SearchDeals",query);
    	SearchString=query;
    	// Id "0" sends the stored query to the all-deals list rather than any category.
    	SelectCategory("0","");//vykonam vyhladavanie vo vsetkych zlavach
    }

	@Override
	public void onCategorySelected(String mCategoryId, String mCategoryName) {
		//this function is compared with ActualCategory; if compare is not same will select new category
		//pri vyhladavani a na uvodnej obrazovke je id = 0
		if(catAdapter!=null && !ActualCategory.equalsIgnoreCase(mCategoryId)){
			catAdapter.isFirst=true;
			ActualCategory=mCategoryId;
			spinner.setSelection(catAdapter.getItemByID(Integer.parseInt(mCategoryId)));
		}
	}
	
	//This method is fired when you select something in the spinner 
	//voliteľná metóda pre selekciu v spinerece callBack
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	
		SpinItem catItem =catAdapter.getItem(position);
		// Consumes the one-shot flag set by onCategorySelected, so a selection made only to mirror
		// a fragment doesn't reload it.
		if(catAdapter.isFirst){
			catAdapter.isFirst=false;
		}
		else{
			Log.w("onItemSelected",catItem.getName());
			// Recorded before SelectCategory so a later onCategorySelected from the newly shown
			// fragment with the same id is ignored.
			ActualCategory=Integer.toString(catItem.getId());
			SelectCategory(Integer.toString(catItem.getId()),catItem.getName());
		}
	}
	
	//povinná metóda rozhrania spineru
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only this request and result code pair triggers the refresh: whichever list is visible
	    // reloads, and the header is read again from stored data.
	    if(requestCode == 1001) {
	        if(resultCode == 100) {
	        	//reload homepage
	        	if(fragObjList.isVisible()){fragObjList.ReloadList();}
	        	if(catFragment.isVisible()){catFragment.ReloadList();}
	        	
	        	ReloadHeaderImage();
	        }
	    }
	}
	
	//ACTIONBAR HEADER IMAGE
	public void ReloadHeaderImage(){
		DBManager myDB=DBManager.SharedInstance(this);
		// An empty stored image path selects the bundled default image; the city name is shown in
		// either case.
		String imgUrl=myDB.loadUserData("city_image");
		String imgName=myDB.loadUserData("cityname");
		//If this is NOT true, the app will load the default image
		if(!imgUrl.equals("")){
			// The stored value is a path appended to the server base URL.
			imgUrl=userFunction.URLAdminSSL+imgUrl;
			Log.w("imgUrl",imgUrl);
			
			final OkHttpClient client = new OkHttpClient();
			// The OkHttp client handed to the Picasso builder is limited to HTTP/1.1.
			client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));

			if (mPicasso == null) mPicasso = new Picasso.Builder(this).downloader(new OkHttpDownloader(client)).build();
			mPicasso.with(this).load(imgUrl).into(headerImage);

		}
		else{ //load default image
			headerImage.setImageDrawable(getResources().getDrawable(R.drawable.slovakia));
		}
		headerText.setText(imgName);

	}
	
	@Override
	protected void onDestroy() {
		// Shut down before super.onDestroy so the instance's threads don't outlive the screen;
		// skipped when no image URL was ever loaded.
		if (mPicasso != null) mPicasso.shutdown();
		super.onDestroy();
	}
}
