/*
 * Displays one deal fetched from the server, with a header image that fades the toolbar in and
 * moves at half speed as the page scrolls. onCreate wires the views and clicks, reads the favorite
 * flag from the local database, and then starts getDataAsync. That task's background step fills
 * the m-fields and json, and its onPostExecute copies them into the views, reveals the like
 * controls and loads the image. Toggling the favorite saves it locally, and when SaveFavorite
 * returns 0, getLikesAsync calls dealLikes and then reloads the whole deal. The swipe gesture and
 * a btnRetry click also re-run getDataAsync.
 */
package sk.lordaro.zero;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.manuelpeinado.fadingactionbar.view.ObservableScrollable;
import com.manuelpeinado.fadingactionbar.view.OnScrollChangedCallback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import sk.lordaro.zero.lazylist.ImageLoader;
import sk.lordaro.zero.libraries.DBManager;
import sk.lordaro.zero.libraries.UserFunctions;
import sk.lordaro.zero.utils.Utils;

public class ActivityDetail extends ActionBarActivity implements	
		View.OnClickListener, RatingBar.OnRatingBarChangeListener, OnScrollChangedCallback {
	
	TextView lblCompany;
	TextView lblTitle;
	TextView lblDesc;
	TextView lblAfterDiscount;
	TextView lblStartValue;
	TextView lblAddress;
	TextView lblDiscount;
	TextView lblSave;
	TextView lblDateStart;
	TextView lblDateEnd;
	TextView lblLikes;
	TextView lblContact;
	TextView lblHow;
	
	LinearLayout lytPriceDetail;
	LinearLayout linearWeb;
	LinearLayout linearFB;
	LinearLayout linearGG;
	LinearLayout linearTW;

	ImageView imgThumbnail;
	ImageButton btnGet;
	ImageButton btnFB;
	ImageButton btnGG;
	ImageButton btnTW;
	
	ImageButton btnFavorite;
	JSONObject json;
		
	/**
	 * Starts empty, so a scroll past the fade cutoff before any data arrives sets a blank title
	 * rather than null.
	 */
	private String mTitle = "";
	private long mLikeCount;
	private	String mCompany, mStartValue, mDiscount, mSave, mAfterDiscount, mAddress;
	private String mDateStart, mDateEnd, mImgDeal, mIcMarker, mDesc, mWebsite, mPercentDeal;
	private String mFB, mGG, mTW, mYoutube, mContact, mHow;
	private Double mDblLatitude, mDblLongitude;
	private long mUnixDate;
	private String mGetDealId;
	
	/**
	 * 1 marks a favorite and 0 does not; it is read from DBManager in onCreate and flipped in
	 * onClick.
	 */
	int isFavorite = 0;
	
	ImageLoader imageLoader;
	Utils utils;
	UserFunctions userFunction;
	
	SwipeRefreshLayout swipeRefreshLayout;
	
	private View mHeader;
	private Toolbar mToolbar;
	private Drawable mActionBarBackgroundDrawable;
	private int mLastDampedScroll;
	private int mInitialStatusBarColor;
	private int mFinalStatusBarColor;
	// Built once by LoadImage and shut down with the screen, since it keeps threads of its own.
	Picasso picasso;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		userFunction = new UserFunctions(this);
		utils = new Utils(this);
		imageLoader = new ImageLoader(this);
		
		Intent i = getIntent();
		mGetDealId = i.getStringExtra("dealId");

		// Set Action Bar text
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		mToolbar.setTitle("");
		mToolbar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
		mActionBarBackgroundDrawable = mToolbar.getBackground();
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // mHeader and imgThumbnail are the same view: onScroll moves it for the parallax and
        // LoadImage fills it.
        mHeader = findViewById(R.id.imgThumbnail);
        final ObservableScrollable scrollView = (ObservableScrollable) findViewById(R.id.scrollview);
        scrollView.setOnScrollChangedCallback(this);
        // Called once with scroll 0, so the toolbar starts fully transparent. Ratio 0 gives alpha
        // 0, which is below the 70 cutoff, so tool_back is shown with an empty title whatever the
        // header's height.
        onScroll(-1, 0);
        
		// input layout
		lblCompany = (TextView) findViewById(R.id.lblCompany);
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblAddress = (TextView) findViewById(R.id.lblAddress);
		lblAfterDiscount = (TextView) findViewById(R.id.lblAfterDiscount);
		lblStartValue = (TextView) findViewById(R.id.lblStartValue);
		lblDiscount = (TextView) findViewById(R.id.lblDiscountValue);
		lblSave = (TextView) findViewById(R.id.lblSaveValue);
		lblDateStart = (TextView) findViewById(R.id.lblStartDateValue);
		lblDateEnd = (TextView) findViewById(R.id.lblEndDateValue);
		lblDesc = (TextView) findViewById(R.id.lblDesc);
		lblLikes = (TextView) findViewById(R.id.lblLikes);
		lblContact = (TextView) findViewById(R.id.lblContact);
		lblHow = (TextView) findViewById(R.id.lblHow);
		
		lytPriceDetail = (LinearLayout) findViewById(R.id.lytPriceDetail);
		
		// Layouts
		linearWeb = (LinearLayout) findViewById(R.id.linearWeb);
		linearFB = (LinearLayout) findViewById(R.id.linearFB);
		linearGG = (LinearLayout) findViewById(R.id.linearGG);
		linearTW = (LinearLayout) findViewById(R.id.linearTW);
		
		// Images
		btnGet = (ImageButton) findViewById(R.id.btnGet);
		btnFB = (ImageButton) findViewById(R.id.btnFB);
		btnGG = (ImageButton) findViewById(R.id.btnGG);
		btnTW = (ImageButton) findViewById(R.id.btnTW);
		
		imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
		
		// Button Like (toolbar - top)
		btnFavorite = (ImageButton) findViewById(R.id.toolbar_icon1);
		btnFavorite.setOnClickListener(this);
		
		btnGet.setOnClickListener(this);
		btnFB.setOnClickListener(this);
		btnGG.setOnClickListener(this);
		btnTW.setOnClickListener(this);
				
		// hide buttons before data loaded
		btnFavorite.setVisibility(View.GONE);
		lblLikes.setVisibility(View.GONE);
		
		// Get favorite flag
		DBManager myDB = DBManager.SharedInstance(this);
		// parseInt throws NumberFormatException when dealId is missing or not numeric.
		// SetFavorite(false) only picks the icon here and writes nothing.
		isFavorite = myDB.isFavorite(Integer.parseInt(mGetDealId));
		this.SetFavorite(false);

		// Swipe Refresh
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new getDataAsync().execute();
				
			}});
        
        // The false means the spinner does not scale while pulled; it rests between 30 and 60 px
        // from the top.
        swipeRefreshLayout.setProgressViewOffset(false, 30, 60 );

        if (!swipeRefreshLayout.isEnabled()){
			swipeRefreshLayout.setEnabled(true);
		}

		// Shows the spinner for the first load; onPostExecute clears it whether or not data
		// arrived.
		swipeRefreshLayout.setRefreshing(true);

        new getDataAsync().execute();
	}
	
	// Load Image Custom
	public void LoadImage() {
		
		// A fresh HTTP/1.1-only client is built on each call, but it reaches a downloader only
		// while picasso is still null.
		OkHttpClient client = new OkHttpClient();
	    client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
	    	    
	    if (picasso == null) picasso = new Picasso.Builder(this).downloader(new OkHttpDownloader(client)).build();

		// The "image" value from the deal JSON is appended to userFunction.URLAdminSSL, so it
		// holds a path relative to that base.
		picasso.with(this).load(userFunction.URLAdminSSL + mImgDeal)
		    .into(imgThumbnail);
	}
	
	@Override
	protected void onDestroy() {
		if (picasso != null) picasso.shutdown();
		super.onDestroy();
	}
	
	public class getDataAsync extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Runs off the main thread and only fills fields; all view updates wait for
			// onPostExecute, which runs on the main thread.
			getDataFromServer();
			
			return null;
					
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	        swipeRefreshLayout.setRefreshing(false);
	        
	        // mPercentDeal is the last field assigned in getDataFromServer, so non-null means a
	        // full parse has succeeded at least once. A null json, or a deal that never parsed,
	        // ends in the no-connection toast instead.
	        if(json != null && mPercentDeal != null) {
	        	
	        	lblCompany.setText(mCompany + " ");
		        lblTitle.setText(mTitle);
				lblAddress.setText(mAddress);
				lblStartValue.setText(mStartValue + Utils.mCurrency);
				lblDiscount.setText(mDiscount + "%");
				lblSave.setText(mSave + Utils.mCurrency);
				lblDateStart.setText(" " + mDateStart);
				lblDateEnd.setText(" " + mDateEnd);

				// If Html.fromHtml fails, for example on a null description, the label is blanked
				// and the rest of the update still runs.
				try {
					lblDesc.setText(Html.fromHtml(mDesc));
				}
				catch(Exception ec) {
					lblDesc.setText("");
				}
				
				try {
					lblHow.setText(Html.fromHtml(mHow));
				}
				catch(Exception ec) {
					lblHow.setText("");
				}
								
				btnFavorite.setVisibility(View.VISIBLE);
				lblLikes.setVisibility(View.VISIBLE);
				lblLikes.setText(Long.toString(mLikeCount));
				
				// A percent_deal of "0" marks a fixed-price deal: the "Cena" line shows the
				// after-discount price and the price detail block stays visible. Any other value,
				// say "30", shows "Zľava: 30 %" and hides the start value, discount and savings
				// block.
				if(mPercentDeal.equalsIgnoreCase("0")) {
		        	lblAfterDiscount.setText("Cena: " + mAfterDiscount + Utils.mCurrency);
		        	lytPriceDetail.setVisibility(View.VISIBLE);
		        }
		        else {
		        	lblAfterDiscount.setText("Zľava: " + mPercentDeal + " %");
		        	lytPriceDetail.setVisibility(View.GONE);
		        }
				
				lblContact.setText("Kontakt: " + mContact);
		        
		        // Each link row is shown only when its string is non-empty. onClick still checks
		        // isValidUrl before opening, so a non-empty but malformed value shows a row whose
		        // button does nothing.
		        if(mWebsite.equalsIgnoreCase("")) {
		        	linearWeb.setVisibility(View.GONE);
		        }
		        else {
		        	linearWeb.setVisibility(View.VISIBLE);
		        }
		        
		        if(mFB.equalsIgnoreCase("")) {
		        	linearFB.setVisibility(View.GONE);
		        }
		        else {
		        	linearFB.setVisibility(View.VISIBLE);
		        }
		        
		        if(mGG.equalsIgnoreCase("")) {
		        	linearGG.setVisibility(View.GONE);
		        }
		        else {
		        	linearGG.setVisibility(View.VISIBLE);
		        }
		        
		        if(mTW.equalsIgnoreCase("")) {
		        	linearTW.setVisibility(View.GONE);
		        }
		        else {
		        	linearTW.setVisibility(View.VISIBLE);
		        }
		        
		        LoadImage();
			    
	        }
	        else {
	        	Toast.makeText(ActivityDetail.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
	        }
	        
	    }
	    
	}
	
	public void getDataFromServer() {
		
		try {
			json = userFunction.dealDetail(mGetDealId);
            
            if (json != null) {
            	// Only the first element of "dealDetail" is read. A missing key or a wrong type
            	// throws JSONException, which is caught below; fields read before the failure keep
            	// their new values and the rest keep their previous ones.
            	JSONObject dealsObject = json.getJSONArray("dealDetail").getJSONObject(0);
            	mCompany = dealsObject.getString("company");
		        mTitle = dealsObject.getString("title");
		        
				mAddress = dealsObject.getString("address");
				mAfterDiscount = dealsObject.getString("after_discount_value");
				mStartValue = dealsObject.getString("start_value");
				mDiscount = dealsObject.getString("discount");
				mSave = dealsObject.getString("save_value");
				mDateStart = dealsObject.getString("start_date");
				mDateEnd = dealsObject.getString("end_date");
				mDesc = dealsObject.getString("description");
				mWebsite = dealsObject.getString("deal_url");
				mImgDeal = dealsObject.getString("image");
				mIcMarker = dealsObject.getString("category_marker");	
				mDblLatitude = dealsObject.getDouble("latitude");
				mDblLongitude = dealsObject.getDouble("longitude");
				// mUnixDate is later passed to SaveFavorite together with the deal id and the
				// flag.
				mUnixDate = dealsObject.getLong("unix_date");
				mLikeCount = dealsObject.getLong("like_apps");
				mFB = dealsObject.getString("facebook");
				mGG = dealsObject.getString("googleplus");
				mTW = dealsObject.getString("twitter");
				mYoutube = dealsObject.getString("youtube");
				mContact = dealsObject.getString("kontakt");
				mHow = dealsObject.getString("apply_deal");
				mPercentDeal = dealsObject.getString("percent_deal");
				
            }
            
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	// Handle button clicks of all buttons
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.btnGet:
			if (URLUtil.isValidUrl(mWebsite)) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebsite));
				startActivity(i);
			}
			break;
		case R.id.btnFB:
			if (URLUtil.isValidUrl(mFB)) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(mFB));
				startActivity(i);
			}
			break;
		case R.id.btnGG:
			if (URLUtil.isValidUrl(mGG)) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(mGG));
				startActivity(i);
			}
			break;
		case R.id.btnTW:
			if (URLUtil.isValidUrl(mTW)) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(mTW));
				startActivity(i);
			}
			break;
			
		case R.id.toolbar_icon1:
			// Flips between 1 and 0; SetFavorite(true) then redraws the icon and stores the new
			// value.
			if(isFavorite == 1) {
				isFavorite = 0;
			}else {
				isFavorite = 1;
			}
			this.SetFavorite(true);
			break;
		case R.id.btnRetry:
			// Re-runs the same load as the swipe gesture.
			new getDataAsync().execute();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows like_s for 1 and like for any other value. With doUpdate set, it saves the flag and
	 * mUnixDate for this deal, and getLikesAsync runs only when SaveFavorite returns 0.
	 */
	public void SetFavorite(boolean doUpdate) {
		
		if(isFavorite == 1) {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.like_s));
		}
		else {
			btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.like));
		}
		
		if(doUpdate) {
			DBManager myDB = DBManager.SharedInstance(this);
			int savedFavorite = myDB.SaveFavorite(Integer.parseInt(mGetDealId), mUnixDate, isFavorite);
			
			if(savedFavorite == 0) {
				// Update likes
				new getLikesAsync().execute();
			}
		}
		
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
	}
	
	public class getLikesAsync extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// UPDATE LIKE
			json = userFunction.dealLikes(mGetDealId);
			return null;
			
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	        new getDataAsync().execute();
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onScroll(int l, int scrollPosition) {
        // The fade runs over the header height minus the toolbar height. With a 300 px header and
        // a 56 px toolbar that span is 244: a scroll of 122 gives ratio 0.5, and a scroll of 500
        // is clamped to 244, giving 1. A non-positive scroll or span keeps the ratio at 0.
        int headerHeight = mHeader.getHeight() - mToolbar.getHeight();
        float ratio = 0;
        if (scrollPosition > 0 && headerHeight > 0)
            ratio = (float) Math.min(Math.max(scrollPosition, 0), headerHeight) / headerHeight;

        updateActionBarTransparency(ratio);
        updateStatusBarColor(ratio);
        updateParallaxEffect(scrollPosition);
    }

    private void updateActionBarTransparency(float scrollRatio)
    {
        // Ratio 0.5 gives alpha 127. Below 70 (a ratio under about 0.27) tool_back replaces the
        // background and the title is blank; from 70 up, the faded primary-color drawable and the
        // deal title return.
        int newAlpha = (int) (scrollRatio * 255);
        mActionBarBackgroundDrawable.setAlpha(newAlpha);
        
        Drawable toolBack = getResources().getDrawable(R.drawable.tool_back);
        
        if (newAlpha < 70) {        	
        	mToolbar.setBackground(toolBack);
        	mToolbar.setTitle("");
        }
        else {
        	mToolbar
            .setTitle(mTitle);
        	mToolbar.setBackground(mActionBarBackgroundDrawable);
        }
        
    }

    private void updateStatusBarColor(float scrollRatio)
    {
        interpolate(Color.red(mInitialStatusBarColor), Color.red(mFinalStatusBarColor), 1 - scrollRatio);
        interpolate(Color.green(mInitialStatusBarColor), Color.green(mFinalStatusBarColor), 1 - scrollRatio);
        interpolate(Color.blue(mInitialStatusBarColor), Color.blue(mFinalStatusBarColor), 1 - scrollRatio);
    }

    private void updateParallaxEffect(int scrollPosition) {
        float damping = 0.5f;
        // Only the change since the last call is applied. Scrolling from 0 to 100 gives
        // dampedScroll 50 and offset -50, so the header is pushed down 50 px while the content
        // moves up 100 px, and it drifts up at half the rate. mLastDampedScroll must carry over
        // between calls for each delta to be correct.
        int dampedScroll = (int) (scrollPosition * damping);
        int offset = mLastDampedScroll - dampedScroll;
        mHeader.offsetTopAndBottom(-offset);

        mLastDampedScroll = dampedScroll;
    }

	

    private int interpolate(int from, int to, float param) {
        // param weights from. For from 0, to 200 and param 0.25, the result is 0*0.25 + 200*0.75 =
        // 150; param 1 returns from, and param 0 returns to.
        return (int) (from * param + to * (1 - param));
    }

}
