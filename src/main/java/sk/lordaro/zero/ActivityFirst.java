/*
 * Startup screen that fetches a city list from the server and lets the user pick a city, then
 * leads on to ActivityHome. onCreate either skips straight to ActivityHome when a city is already
 * saved, or starts the background getCityList task. That task fills the shared city_json and
 * dataCityArray fields off the UI thread. onPostExecute then either builds the spinner through
 * ReadCities or switches the button to a retry state. The wasReaded flag, set only through
 * setCityState or the failure branch, decides whether the single button moves on or fetches again.
 */
package sk.lordaro.zero;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.adapters.SpinAdapter;
import sk.lordaro.zero.adapters.SpinItem;
import sk.lordaro.zero.lazylist.ImageLoader;
import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.UserFunctions;
import sk.lordaro.zero.utils.Utils;

public class ActivityFirst extends ActionBarActivity {
	private SpinAdapter cityAdapter;
	Spinner spinner_city;
	
	
	/**
	 * Set from the "home" intent extra. When true, the screen is opened only to change the
	 * location, so the auto-skip and the next button are disabled.
	 */
	private Boolean fromHome = false;
	private Boolean wasHome = false;
	/**
	 * True once a city list has been shown. It makes the next button navigate to ActivityHome
	 * instead of fetching again.
	 */
	private Boolean wasReaded = false;
	
	JSONObject city_json = null;
	
	private TextView labelChoose;
	
	UserFunctions userFunction;
	
	Layout lytRetry;
	Utils utils;
	JSONArray dataCityArray = null;
	
	
    private String mSelectedId;
    Toolbar actionbar;
    Button button_next;

	ImageLoader imageLoader;
	
	JSONObject json = null;
	
	private int mLengthData;
    
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_first);
         
         // The shared static reference is cleared before SharedInstance(this) is called, so the
         // instance is requested afresh with this activity as its context.
         DBManager.SharedDBManager = null;
         DBManager myDB = DBManager.SharedInstance(this);
         
         
         actionbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        
         actionbar.setTitle("Vitajte v Zero");
 
         actionbar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
         
         setSupportActionBar(actionbar);
         
         
         button_next  = (Button) findViewById(R.id.startActivityButton);
         
         
         button_next.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            // The same button serves two states: after a successful load it moves on and finishes
            // this screen, otherwise it retries the download.
            if (wasReaded) {
                 Intent myIntent = new Intent(ActivityFirst.this, ActivityHome.class);
            	 startActivity(myIntent);
                 finish();
                 return;
            } 
            new getCityList().execute();
         	}
         });
        
 		
 		Bundle extras = getIntent().getExtras();
 		if(extras !=null)
 		{
 	        fromHome = extras.getBoolean("home");
 		}
        
        if (fromHome) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	
        	button_next.setVisibility(View.GONE);
        	actionbar.setTitle("Poloha pre z\u013eavy");
        	
        	// When opened from home, result code 100 is set up front, so any return to the caller
        	// carries it.
        	setResult(100);
        }
         
	
        spinner_city = (Spinner)findViewById(R.id.spinner_city);
        labelChoose = (TextView)findViewById(R.id.label_choose);
        // The spinner and label stay hidden until a list arrives; this needs spinner_city,
        // labelChoose and button_next found first.
        setCityState(false);
        utils = new Utils(this);
        
		userFunction = new UserFunctions(this);
		imageLoader = new ImageLoader(this);
		
        long curCity = myDB.loadIntUserData("city");
        // A nonzero saved city id means a choice was made earlier. Unless the user came from home,
        // the picker is skipped entirely.
        if (!fromHome && curCity != 0)
        {
            Intent myIntent = new Intent(this, ActivityHome.class);
       	 	startActivity(myIntent);
             finish();
        }
        else
        {
            // The missing-network toast is only a warning; the fetch still runs and its own
            // failure path handles the empty result.
            if (!utils.isNetworkAvailable()) {
            	Toast.makeText(this, getString(R.string.internet_alert), Toast.LENGTH_SHORT).show();
            }
        	new getCityList().execute();
        }
      
	}

	public void setCityState(boolean isReaded) {
		wasReaded = isReaded;
		if (wasReaded) 
		{
			 button_next.setText("Pokra\u010dova\u0165");
			 spinner_city.setVisibility(View.VISIBLE);
			 labelChoose.setVisibility(View.VISIBLE);
		}
		else 
		{
			button_next.setText("Pripoji\u0165 sa");
			spinner_city.setVisibility(View.GONE);
			labelChoose.setVisibility(View.GONE);
		}
	}
	
	/**
	 * doInBackground only writes city_json and dataCityArray. All view changes happen in
	 * onPostExecute, which runs on the UI thread.
	 */
	public class getCityList extends AsyncTask<Void, Void, Void> {
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	getCityDataFromServer();
	    	
			return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	    	// A null city_json means the request returned nothing, so the button text changes to
	    	// the retry label and the spinner is hidden. wasReaded is set to false directly, so
	    	// setCityState is not called here and the label is not touched.
	    	if (city_json != null) {
	    		ReadCities();
	    	}
	    	else {
	    		wasReaded = false;
		        button_next.setText("Obnovi\u0165");
	    		spinner_city.setVisibility(View.GONE);
	    		Toast.makeText(getApplicationContext(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	
	public void ReadCities() {
        if (dataCityArray != null)
    	{
        	setCityState(true);
        	
        	// One extra slot holds the fixed first entry with id 0 and no JSON object. For
        	// example, 3 cities from the server give 4 spinner items, with server entry i placed
        	// at index i+1.
        	SpinItem[] cityItems = new SpinItem[dataCityArray.length() + 1];
        	cityItems[0] = new SpinItem();
        	cityItems[0].setId(0);
        	cityItems[0].setName("Celé Slovensko");
        	cityItems[0].setObject(null);
        	
        	
            for (int i = 0;  i < dataCityArray.length(); i++) {
            	try {
            		
            		JSONObject cityObject = dataCityArray.getJSONObject(i);

            		cityItems[i+1] =new SpinItem();
            		cityItems[i+1].setId(cityObject.getInt("city_id"));
                	cityItems[i+1].setName(cityObject.getString("city_name"));
                	cityItems[i+1].setObject(cityObject);

            		
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            }   
            
            cityAdapter = new SpinAdapter(this,  android.R.layout.simple_spinner_item, cityItems);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            spinner_city.setAdapter(cityAdapter);      
			// Preselects the item matching the stored city id; the stored id is narrowed from long
			// to int for getItemByID.
			long city = DBManager.SharedInstance(this).loadIntUserData("city");
            spinner_city.setSelection(cityAdapter.getItemByID((int)city));
            
            spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SpinItem cityItem = cityAdapter.getItem(position);
					
					// SharedInstance is passed null here, relying on the instance already created
					// in onCreate.
					DBManager myDB = DBManager.SharedInstance(null);
					myDB.saveIntUserData("city", cityItem.getId());
					myDB.saveUserData("cityname", cityItem.getName());
					
					JSONObject cityObject = cityItem.getObject();
					
					
					// Only server entries carry a JSON object. Choosing the first entry stores an
					// empty image name alongside id 0.
					if (cityObject != null) {
						
						try {
							myDB.saveUserData("city_image", cityObject.getString("city_image"));
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else { 
						myDB.saveUserData("city_image", "");	
					}
					
				}
    
				@Override
				public void onNothingSelected(AdapterView<?> adapter) {
				}	
			});                                     
    	}
    	else 
    	{
    		// An array that is absent because the "cityList" key could not be read leaves the
    		// screen in the not-loaded state.
    		setCityState(false);
    		
    	}
	}
	
	public void getCityDataFromServer() {
		try {
			
			// A JSONException from getJSONArray is only printed. In that case city_json is
			// non-null, so ReadCities still runs and takes its null-array branch.
			city_json = userFunction.cityList();
			if (city_json != null) {
				dataCityArray = city_json.getJSONArray("cityList");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Your Android Map", "onActivityResult");
        // Only REQUEST_RESOLVE_ERROR is recognised. Both of its result branches log status strings
        // and then also reach the unknown-code log.
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d("Your Android Map",  getString(R.string.resolved));
                        Log.d("Your Android Map",getString(R.string.connected));
                        Log.d("Your Android Map", getString(R.string.resolved));
                        break;
                    default:
                        Log.d("Your Android Map",getString(R.string.no_resolution));
                        Log.d("Your Android Map",getString(R.string.disconnected));
                        Log.d("Your Android Map",getString(R.string.no_resolution));
                        break;
                }
                // falls through to the default log
            default:
                Log.d("Your Android Map",getString(R.string.unknown_activity_request_code,requestCode));
                break;
        }
        
    }
	@Override
    public void onStop() {
        Log.d("Your Android Map","onStop");
        super.onStop();
    }
    @Override
    public void onStart() {
        Log.d("Your Android Map","onStart");
        super.onStart();
    }
    
    @Override
    public void onResume() {
        Log.d("Your Android Map","onResume");
        super.onResume();
    }
    
    
    private static final int REQUEST_RESOLVE_ERROR = 9000;


    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success;

        switch (item.getItemId()){
           // The up arrow, which is enabled only in the fromHome case, simply finishes this
           // activity and returns the result set in onCreate.
           case android.R.id.home:
              finish();
           success = true;
          break;

          default:
          success = super.onOptionsItemSelected(item);
          break;
        }
        return success;
    }
	
}
