/*
 * Keeps app settings and per-deal flags in a local SQLite file behind one process-wide instance.
 * SharedInstance builds that instance on first use, creates the tables and makes sure a persistent
 * "guid" setting exists. The instance methods reach the database through SharedDBManager rather
 * than this, so SharedInstance must run before any of them. Each one opens the database, runs one
 * statement or query, and closes it again. The static helpers do Calendar-based date arithmetic
 * and touch no database.
 */
package sk.lordaro.zero.libraries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class DBManager extends SQLiteOpenHelper {

	/**
	 * Set only by SharedInstance; every data method dereferences it, so it must be non-null before
	 * any of them is called.
	 */
	public static DBManager SharedDBManager;
	private Context dbContext;

	private static final String DATABASE_NAME = "rhdata.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The REPLACE statements below override this ROLLBACK rule. A second row with the same
	 * dataname replaces the old one instead of failing.
	 */
	private static final String DATABASE_SETS_CREATE = "CREATE TABLE IF NOT EXISTS 'userdata' (dataname TEXT UNIQUE ON CONFLICT ROLLBACK, datavalue TEXT);";
    private static final String DATABASE_DEALS_CREATE = "CREATE TABLE IF NOT EXISTS 'deals' (deal_id INTEGER UNIQUE ON CONFLICT ROLLBACK,dealdate INTEGER,favorite INTEGER,rating INTEGER,res1 TEXT,res2 TEXT,res3 TEXT,odoslane INTEGER);";
    private static final String DATABASE_DEALS_INDEX = "CREATE INDEX IF NOT EXISTS deal_index ON 'deals' (dealdate,favorite,rating,odoslane)";
	
	public static final String TABLE_SETS = "userdata";
	public static final String TABLE_EVENTS = "events";
	
	public Boolean isExporting = false;
	public ArrayList<String> sounds;
	public List<String> davka;
	public String guid;
	
	public DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbContext = context;
	}

	// Tables are created in CreateDB()
	@Override
	public void onCreate(SQLiteDatabase database) {
	}

	
	/**
	 * The IF NOT EXISTS clauses make repeated calls harmless, so tables are made here instead of
	 * in onCreate.
	 */
	public void CreateDB() {
		SQLiteDatabase database = SharedDBManager.getWritableDatabase();
		database.execSQL(DATABASE_SETS_CREATE);
		database.execSQL(DATABASE_DEALS_CREATE);
		database.execSQL(DATABASE_DEALS_INDEX);
		database.close();
	}
	
	/**
	 * Only the first call builds the instance; later calls return it and ignore their context.
	 * loadUserData gives "" when no row exists, so a fresh install gets a random UUID that is
	 * saved and reused on every later launch.
	 */
	public static DBManager SharedInstance(Context context) {
			if (SharedDBManager == null) {
				SharedDBManager = new DBManager(context);
				SharedDBManager.CreateDB();
				SharedDBManager.guid = "testguid";
				String nGuid = SharedDBManager.loadUserData("guid");
				if(nGuid.equalsIgnoreCase("")) {
					nGuid = UUID.randomUUID().toString();
					SharedDBManager.saveUserData("guid", nGuid);
				}
				SharedDBManager.guid = nGuid;
		  } 
		  return SharedDBManager;
	}

	

	/**
	 * Drops userdata and events only, then calls the empty onCreate. The tables come back only
	 * when CreateDB runs again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DBManager.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS userdata");
		db.execSQL("DROP TABLE IF EXISTS events");
		onCreate(db);
	}
	
	/**
	 * The values are stored as text; a null String passes through String.valueOf(Object) and is
	 * stored as "null".
	 */
	public synchronized void saveUserData(String dataName,String dataValue) {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String insertSQL = "replace into userdata(dataname,datavalue) values (?,?)";
		SDB.execSQL(insertSQL, new Object[] { String.valueOf(dataName), String.valueOf(dataValue) });
		SDB.close();
	}
	public synchronized void saveIntUserData(String dataName,long dataValue) {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String insertSQL = "replace into userdata(dataname,datavalue) values (?,?)";
		SDB.execSQL(insertSQL, new Object[] { String.valueOf(dataName), Long.toString(dataValue) });
		SDB.close();
	}
	/**
	 * Stores whole seconds since the epoch; getTime()/1000 drops milliseconds, so 1999 ms is
	 * stored as "1".
	 */
	public synchronized void saveDateUserData(String dataName,Date dataValue) {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String insertSQL = "replace into userdata(dataname,datavalue) values (?,?)";
		SDB.execSQL(insertSQL, new Object[] { String.valueOf(dataName), Long.toString(dataValue.getTime()/1000) });
		SDB.close();
	}
	/**
	 * Returns "" when no row matches. If there were several rows the loop would keep the last, but
	 * the UNIQUE name allows at most one.
	 */
	public synchronized String loadUserData(String dataName) {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String selectSQL = "select datavalue from userdata where (dataname=?)";
		String dataValue = "";
		Cursor cursor = SDB.rawQuery(selectSQL, new String[] { String.valueOf(dataName) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dataValue = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		SDB.close();
		Log.w("loadUserData", dataName + ":" + dataValue);
		return dataValue;
	}
	/**
	 * A missing or non-numeric value gives 0.
	 */
	public long loadIntUserData(String dataName) {
		String dString = loadUserData(dataName);
		long number = 0;
		try {
		    number = Long.parseLong(dString); 
		} catch(NumberFormatException e) {
		    number = 0;
		}
		return number;
	}
	/**
	 * Reverses saveDateUserData: seconds times 1000. A missing value yields Date(0), the epoch.
	 */
	public Date loadDateUserData(String dataName) {
		String dString = loadUserData(dataName);
		long number = 0;
		try {
		    number = Long.parseLong(dString); 
		} catch(NumberFormatException e) {
		    number = 0;
		}
		return new Date(number * 1000);
		
	}
	
	public  void saveDeal(JSONObject nItem) {
	}
	
	/**
	 * Returns 1 only when a row for the deal exists and its favorite column is exactly 1,
	 * otherwise 0.
	 */
	public synchronized int isFavorite(int deal_id) {
		int res = 0;
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String selectSQL = String.format("select favorite from deals where (deal_id=%d)", deal_id);
		Log.w("isFavorite", selectSQL);
		Cursor cursor = SDB.rawQuery(selectSQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if(cursor.getLong(0) == 1) {
				res = 1;
			}
			cursor.moveToNext();
		}
		cursor.close();
		SDB.close();
		return res;
	}
	
	/**
	 * Builds a comma-separated id list such as "12,40" from favorites whose dealdate in seconds is
	 * now or later. It returns "" when none match, so dealdate must be saved in seconds.
	 */
	public synchronized String GetFavorites() {
		String res = "";
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		Date now = new Date(System.currentTimeMillis());
		String selectSQL = String.format("select deal_id from deals where (favorite=1) and (dealdate>=%d)", now.getTime() / 1000);
		Log.w("GetFavorites", selectSQL);
		Cursor cursor = SDB.rawQuery(selectSQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if(res.equalsIgnoreCase("")) {
				res = Long.toString(cursor.getLong(0));
			} else {
				res= res + "," + Long.toString(cursor.getLong(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		SDB.close();
		return res;
	}
	
	/**
	 * Same lookup as isFavorite, on the odoslane column.
	 */
	public synchronized int isOdoslane(int deal_id) {
		int res = 0;
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String selectSQL = String.format("select odoslane from deals where (deal_id=%d)", deal_id);
		Log.w("isOdoslane", selectSQL);
		Cursor cursor = SDB.rawQuery(selectSQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if(cursor.getLong(0) == 1) {
				res = 1;
			}
			cursor.moveToNext();
		}
		cursor.close();
		SDB.close();
		return res;
	}
	
	/**
	 * Reads odoslane before writing, because the REPLACE always stores odoslane 1. Favoriting
	 * returns the earlier flag; unfavoriting returns 1. REPLACE rewrites the whole row, so rating
	 * and res1 to res3 become NULL.
	 */
	public synchronized int SaveFavorite(int deal_id,long dealdate, int isFavorite) {
		int res = this.isOdoslane(deal_id);
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String insertSQL = String.format("replace into deals(deal_id,dealdate,favorite,odoslane) values (%d,%d,%d,%d)", deal_id,dealdate,isFavorite,1);
		if(isFavorite  == 1) {
			String selectSQL = String.format("select odoslane from deals where (deal_id=%d)", deal_id);
			Log.w("isOdoslane", selectSQL);
			
			insertSQL = String.format("replace into deals(deal_id,dealdate,favorite,odoslane) values (%d,%d,%d,%d)", deal_id,dealdate,isFavorite,1);
		} else {
			res = 1;
		}
		Log.w("SaveFavorite", insertSQL);
		SDB.execSQL(insertSQL);
		SDB.close();
		return res;
	}
	
	/**
	 * Empties the table but keeps it and its index.
	 */
	public synchronized void clearDeals() {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String deleteSQL = "delete from deals";
		Log.w("clearDeals", deleteSQL);
		SDB.execSQL(deleteSQL);
		SDB.close();
	}
	
	/**
	 * Also removes the saved guid, so the next fresh SharedInstance creates a new one.
	 */
	public synchronized void clearSettings() {
		SQLiteDatabase SDB = SharedDBManager.getWritableDatabase();
		String deleteSQL = "delete from userdata";
		Log.w("clearSettings", deleteSQL);
		SDB.execSQL(deleteSQL);
		SDB.close();
	}
	
	/**
	 * Uses Calendar's numbering, where SUNDAY is 1 and SATURDAY is 7.
	 */
	public static int dayOfWeek(Date iDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(iDate);
		return c.get(Calendar.DAY_OF_WEEK);
	}
	
	
	
	/**
	 * Counts calendar-month boundaries and ignores days. With minuend March 2024 and subtrahend
	 * November 2023: 1*12 + (2-10) = 4.
	 */
	public static int monthsBetween(Date minuend, Date subtrahend) {
	    Calendar cal = Calendar.getInstance();
	    int m1, m2, y1, y2;
	    cal.setTime(minuend);
	    m1 = cal.get(Calendar.MONTH);
	    y1 = cal.get(Calendar.YEAR);
	    cal.setTime(subtrahend);
	    m2 = cal.get(Calendar.MONTH);
	    y2 = cal.get(Calendar.YEAR);
	    // MONTH is zero-based, so a year has getMaximum(MONTH) + 1 months
	    return (y1-y2)*(cal.getMaximum(Calendar.MONTH) + 1)+(m1-m2);
	}

	/**
	 * Calendar.add carries into later months and years, so Jan 30 plus 3 days is Feb 2. A negative
	 * interval goes back.
	 */
	public static Date addDay(Date dd, int interval) {
		Calendar cal = Calendar.getInstance();
	    //Setting the date to the given date
	    cal.setTime(dd);
	    //Number of Days to add
	    cal.add(Calendar.DAY_OF_YEAR, interval);  
	    //Date after adding the days to the given date
	    return cal.getTime();
	}
	
	/**
	 * The day is clamped to the target month's length: Jan 31 plus 1 month is the last day of
	 * February.
	 */
	public static Date addMonth(Date dd, int interval) {
		Calendar cal = Calendar.getInstance();
	    //Setting the date to the given date
	    cal.setTime(dd);
	    //Number of months to add
	    cal.add(Calendar.MONTH, interval);  
	    //Date after adding the months to the given date
	    return cal.getTime();
	}
	
	/**
	 * Feb 29 plus 1 year becomes Feb 28.
	 */
	public static Date addYear(Date dd, int interval) {
		Calendar cal = Calendar.getInstance();
	    //Setting the date to the given date
	    cal.setTime(dd);
	    //Number of years to add
	    cal.add(Calendar.YEAR, interval);  
	    //Date after adding the years to the given date
	    return cal.getTime();
	}

}
