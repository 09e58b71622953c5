/*
 * Wraps one SQLite database used as a local cache with four tables: images keyed by image type,
 * menu images keyed by URL, raw XML responses keyed by request URL, and recent searches stored as
 * Simple XML serializations of RecentSearch. Construction reads the schema version from a string
 * resource and empties the response table, so cached responses last only as long as one helper.
 * open() must run before any insert, query or Reset, since those use the mDb it sets; close()
 * releases it. instantiateDefaultInstance creates the shared instance, while getNewInstance builds
 * independent ones over the same database file.
 */
package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.R;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.InterstitialSplashImage;
import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.RecentSearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Set;
import java.util.TreeSet;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DBhelper {

	private static final String DATABASE_NAME = "SADATABASE";
	private static final String IMAGES_TABLE = "tbl_images";
	private static final String MENU_IMAGES_TABLE = "tbl_menu_images";
	private static final String REFINE_OPT_CACHE_TABLE = "tbl_refine_options";
	private static final String RECENT_SEARCHES_TABLE = "tbl_recent_searches";

	/**
	 * These column-name strings are part of the on-disk schema. Changing one breaks existing
	 * databases unless the version resource also changes, which makes onUpgrade rebuild the
	 * tables.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_IMG = "image";
	public static final String KEY_URL = "image_url";
	public static final String KEY_LASTMODIFIED = "last_modified";
	public static final String KEY_XSITYPE = "xsi";
	
	public static final String SEARCH_ID = "id";
	public static final String SEARCH_LAST_MODIFIED = "lastmodifed";
	public static final String SEARCHXML = "xmlObject";
	public static final String REQUEST ="url";
	public static final String XMLDATA = "response";
	
	
	private static final String TAG = "DBhelper";
	private DatabaseHelper mDbHelper;
	/**
	 * Null until open(); every data method reads and writes through it.
	 */
	private SQLiteDatabase mDb;

	private static DBhelper instance = null;

	/**
	 * id holds the image type rather than an auto number, so each type has at most one row. The
	 * url must also be unique across types.
	 */
	private static final String CREATE_IMAGES_TABLE = 
		"create table " + IMAGES_TABLE + 
		" (" + KEY_ID + " integer primary key , " + 
		KEY_IMG	+ " blob not null, " + 
		KEY_URL + " text not null unique, " + 
		KEY_LASTMODIFIED + " text not null, "+ 
		KEY_XSITYPE + " text  null" + 
		");";

	/**
	 * No id column: menu images are found and replaced by URL alone.
	 */
	private static final String CREATE_MENU_IMAGES_TABLE = 
			"create table " + MENU_IMAGES_TABLE + 
			" (" + 			
			KEY_IMG	+ " blob not null, " + 
			KEY_URL + " text not null unique, " + 
			KEY_LASTMODIFIED + " text not null, "+ 
			KEY_XSITYPE + " text  null" + 
			");";

	
	/**
	 * The request URL is the primary key, so a second insert for the same URL fails instead of
	 * replacing the first.
	 */
	private static final String CREATE_REFINEOPT_TABLE = "create table "
			+ REFINE_OPT_CACHE_TABLE
			+ " ("
			+ REQUEST
			+ " text primary key , " 
			+ XMLDATA
			+ " text not null" 
			+ ");";
	
	/**
	 * lastmodifed stores System.currentTimeMillis() and decides both eviction and read order.
	 */
	private static final String CREATE_RECENT_SEARCHES_TABLE = "create table "
			+ RECENT_SEARCHES_TABLE
			+ " ("
			+ SEARCH_ID
			+ " integer primary key autoincrement , "
			+ SEARCH_LAST_MODIFIED
			+ " integer , "
			+ SEARCHXML
			+ " varchar not null"
			+ ");";

	private final Context mCtx;
	
	public static final int MAX_SEARCH_HISTORY = 24;

	/**
	 * Drops and recreates all four tables through onUpgrade, losing every cached image, response
	 * and recent search. Needs open() first because it passes mDb; the version numbers are ignored
	 * by onUpgrade.
	 */
	public void Reset()
	{
		mDbHelper.onUpgrade(mDb, 1, 2);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, int databaseVersion) {
			super(context, DATABASE_NAME, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_IMAGES_TABLE);
			db.execSQL(CREATE_MENU_IMAGES_TABLE);
			db.execSQL(CREATE_REFINEOPT_TABLE);
			db.execSQL(CREATE_RECENT_SEARCHES_TABLE);
			Log.i(TAG, "Created [" + IMAGES_TABLE + "," + MENU_IMAGES_TABLE + ","
					+ REFINE_OPT_CACHE_TABLE + ", " + RECENT_SEARCHES_TABLE + "] Tables");
		}

		/**
		 * Ignores both versions: any version change discards all cached data and rebuilds the
		 * schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MENU_IMAGES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + REFINE_OPT_CACHE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RECENT_SEARCHES_TABLE);
			Log.i(TAG, "Tables Dropped.");
			onCreate(db);
		}
	}

	private DBhelper(Context ctx) {
		// The version comes from a resource string, so it must parse as an integer or construction
		// throws NumberFormatException. Raising it triggers onUpgrade the next time the database
		// is opened.
		int DATABASE_VERSION = Integer.parseInt(ctx.getString(R.string.db_version_number));
		this.mCtx = ctx;
		this.mDbHelper = new DatabaseHelper(mCtx, DATABASE_VERSION);
		this.clearOldSession();
	}

	/**
	 * Recreates the response cache table empty on every construction. It opens and closes its own
	 * handle and leaves mDb untouched, so open() is still required afterwards. Failures are logged
	 * and construction continues.
	 */
	private void clearOldSession() {
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS " + REFINE_OPT_CACHE_TABLE);
			db.execSQL(CREATE_REFINEOPT_TABLE);
		} catch (Exception e) {
			Log.e(TAG + ":ClearOldSessionData", e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}

	}

	/**
	 * Each call also empties the response cache in the shared database file, including entries
	 * written through the default instance.
	 */
	public static DBhelper getNewInstance(Context context) {
		return new DBhelper(context);
	}

	public static void instantiateDefaultInstance(Context context) {
		instance = new DBhelper(context);
	}

	/**
	 * Returns null until instantiateDefaultInstance has run.
	 */
	public static DBhelper getDefaultInstance() {
		return instance;
	}

	public DBhelper open() throws SQLException {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDb != null && mDb.isOpen())
			mDb.close();
	}

	/**
	 * An insert for a URL already cached violates the primary key. SQLiteDatabase.insert then
	 * returns -1 and the old response stays, so the logged row is -1.
	 */
	public void insertXMLResponse(String URL, StringBuilder xmlResponse) {

		ContentValues vals = new ContentValues();
		vals.put(REQUEST, URL);
		vals.put(XMLDATA, xmlResponse.toString());
		int row = (int) mDb.insert(REFINE_OPT_CACHE_TABLE, null, vals);
		Log.i(TAG, "Response cached to Row " + row);		
	}

	/**
	 * Returns null on a miss, so callers can tell an absent entry from an empty response.
	 */
	public StringBuilder getCacheXMLResponse(String URL) {

		StringBuilder r = null;
		Cursor cur = mDb.query(true, REFINE_OPT_CACHE_TABLE, new String[] {
				REQUEST, XMLDATA }, REQUEST + "=?", new String[] { URL }, null,
				null, null, null);
		try {
			if (cur.moveToFirst()) {
				int i = cur.getColumnIndex(XMLDATA);
				r = new StringBuilder(cur.getString(i));
			} 
		} finally {
			cur.close();
		}

		return r;
	}
	
	/**
	 * Serializes the search to XML, evicts if needed, then inserts and stores the new row id back
	 * into the search so updateSearch can find it. A failed insert sets that id to -1. Any
	 * exception, including serialization errors, is only logged.
	 */
	public void insertSearch(RecentSearch search){
		
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();
		
		try
		{
			serializer.write(search, writer);
			ContentValues vals = new ContentValues();
			vals.put(SEARCH_LAST_MODIFIED, System.currentTimeMillis());
			vals.put(SEARCHXML, writer.toString());
			// Drop the oldest search once the history exceeds its limit
			String q = "delete from " + RECENT_SEARCHES_TABLE + "  where " +
			SEARCH_LAST_MODIFIED + " = (select min(" + SEARCH_LAST_MODIFIED + ") from " + RECENT_SEARCHES_TABLE + ")" +
			" and (select count(" + SEARCH_LAST_MODIFIED + ") from " + RECENT_SEARCHES_TABLE + ")>" + MAX_SEARCH_HISTORY;
			// The delete fires only when more than 24 rows exist before the insert. With 24 rows
			// nothing is removed and the insert makes 25; at 25 the oldest goes (24) and the
			// insert makes 25 again. Every row sharing the minimum timestamp is removed together.
			mDb.execSQL(q);
			long row = mDb.insert(RECENT_SEARCHES_TABLE, null, vals);
			search.setdBID(row);
			Log.i(TAG, " Cached. row Id:"+ row);			
		}
		catch (Exception e) {
			Log.i(TAG, "Failed to persist RecentSearch Object", e);
		}
		
	}
	
	/**
	 * Rewrites the row whose id matches getdBID and refreshes its timestamp, so the search becomes
	 * the newest and the last to be evicted. An id with no row, such as -1 from a failed insert,
	 * updates nothing.
	 */
	public void updateSearch(RecentSearch search){
		
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();
		
		try
		{
			serializer.write(search, writer);
			ContentValues vals = new ContentValues();
			vals.put(SEARCH_LAST_MODIFIED, System.currentTimeMillis());
			vals.put(SEARCHXML, writer.toString());
			mDb.update(RECENT_SEARCHES_TABLE, vals, SEARCH_ID + "=?", new String[]{ "" + search.getdBID() });
		}
		catch (Exception e) {
			Log.i(TAG, "Failed to persist RecentSearch Object", e);
		}
		
	}
	
	/**
	 * Rows are read newest first, but the result is a TreeSet. Its order therefore comes from
	 * RecentSearch's own comparison, and searches that compare equal collapse into one.
	 */
	public Set<RecentSearch> getRecentSearches(){
		
		Set<RecentSearch> returnSet = new TreeSet<RecentSearch>();
		Serializer serializer = new Persister();
		
		Cursor cur = mDb.query(true, RECENT_SEARCHES_TABLE, new String[] {
				SEARCH_ID, SEARCHXML }, null, null, null, null,
				SEARCH_LAST_MODIFIED + " desc" , null);
		try {
			// A row that fails to deserialize ends the loop through the catch below; searches read
			// before it are still returned.
			if (cur.moveToFirst()) {
				
			  do
				{
					// Indexes 0 and 1 follow the projection order: id, then the XML text.
					int id = cur.getInt(0);					
					String sXML = cur.getString(1);
					// getBytes uses the platform default charset.
					InputStream  is = new ByteArrayInputStream(sXML.getBytes());
					RecentSearch search = serializer.read(RecentSearch.class,is);
					search.setdBID(id);
					returnSet.add(search);
				} while(cur.moveToNext());
					
			} 
		}catch (Exception e) {
			Log.i(TAG, "Problem in de seralizing RecentSearch", e);
		}
		finally {
			cur.close();
		}
		return returnSet;		
	}

	/**
	 * Uses the image type as the row id: it first tries an update of that id and inserts only when
	 * no row matched. PNG is lossless, so the quality argument 100 has no effect. The insert fails
	 * and returns -1 if another type's row already holds the same URL.
	 */
	public void insertOrUpdateImage(Image img) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		img.getImageBitMap().compress(Bitmap.CompressFormat.PNG, 100, os);

		ContentValues vals = new ContentValues();
		vals.put(KEY_ID, img.getType());
		vals.put(KEY_IMG, os.toByteArray());
		vals.put(KEY_URL, img.getImageURL());
		vals.put(KEY_LASTMODIFIED, img.getLastModified());
		vals.put(KEY_XSITYPE, img.getXsiType());
		int row = mDb.update(IMAGES_TABLE, vals, KEY_ID + "=?", new String[]{ "" + img.getType() });
		if(row<1){
			row = (int) mDb.insert(IMAGES_TABLE, null, vals);
			Log.i(TAG, "Image:" + img.getImageURL() + " Cached. row Id:"+ row);
		}
		else
			Log.i(TAG, "Image:" + img.getImageURL() + " Updated to cache.");
	}
	
	/**
	 * Returns null when no row has this type id. Otherwise it rebuilds the matching Image subclass
	 * with the stored bitmap, URL, last-modified text and xsi type.
	 */
	public Image getCachedImage(final int iImageID) throws SQLException {

		Image img = null; 
		Cursor cur = mDb.query(true, IMAGES_TABLE, new String[] { KEY_IMG, KEY_URL, KEY_LASTMODIFIED, KEY_XSITYPE }, KEY_ID + "=?", new String[]{ iImageID + "" }, null, null, null, null);
		try {
			if (cur.moveToFirst()) {

				byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
				Bitmap imgBmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);

				int urlIndex = cur.getColumnIndex(KEY_URL);
				String imageURL = cur.getString(urlIndex);

				int lmIndex = cur.getColumnIndex(KEY_LASTMODIFIED);
				String lastModified = cur.getString(lmIndex);

				int iXsiTypeIndex = cur.getColumnIndex(KEY_XSITYPE);
				String xsiTypeDesc = cur.getString(iXsiTypeIndex);
				
				img = createImageObj(iImageID);
				img.setImageURL(imageURL);
				img.setImageBitMap(imgBmp);
				img.setLastModified(lastModified);
				img.setXsiType(xsiTypeDesc);
				
				Log.i(TAG, "Image:" + img.getImageURL()	+ " fetced from cache.");
			}
		} finally {
			cur.close();
		}
		return img;
	}
	/**
	 * Maps a stored type id back to its Image subclass; any unknown id yields a plain Image
	 * constructed with 0.
	 */
	private Image createImageObj(final int iImageID) {
		Image img = null;
		switch (iImageID) {
		case BrandInfoImage.BRANDINFO_TYPE: 
			img = new BrandInfoImage();
			break;

		case IconImage.ICON_IMAGE_TYPE: 
			img = new IconImage();
			break;

		case InterstitialSplashImage.INT_SPLASH_TYPE: 
			img = new InterstitialSplashImage();
			break;

		case LoginSplashImage.LOGIN_SPLASH_TYPE: 
			img = new LoginSplashImage();
			break;

		case MenuImage.MENU_IMAGE_TYPE: 
			img = new MenuImage();
			break;

		default:
			img = new Image(0);
			break;
		}
		return img;
	}
	
	public Image getCachedImage(final String sImageURL) {
		return null;
	}
	
	/**
	 * Looks up by URL and always builds a MenuImage, returning null on a miss. Concatenating with
	 * "" turns a null URL into the text null.
	 */
	public Image getCachedMenuImage(final String sImageURL) {

		Image img = null; 
		Cursor cur = mDb.query(true, MENU_IMAGES_TABLE, new String[] { KEY_IMG, KEY_URL, KEY_LASTMODIFIED, KEY_XSITYPE }, KEY_URL + "=?", new String[]{ sImageURL + "" }, null, null, null, null);
		try {
			if (cur.moveToFirst()) {

				byte[] blob = cur.getBlob(cur.getColumnIndex(KEY_IMG));
				Bitmap imgBmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);

				int lmIndex = cur.getColumnIndex(KEY_LASTMODIFIED);
				String lastModified = cur.getString(lmIndex);

				int iXsiTypeIndex = cur.getColumnIndex(KEY_XSITYPE);
				String xsiTypeDesc = cur.getString(iXsiTypeIndex);
				
				img = createImageObj(MenuImage.MENU_IMAGE_TYPE);
				img.setImageURL(sImageURL);
				img.setImageBitMap(imgBmp);
				img.setLastModified(lastModified);
				img.setXsiType(xsiTypeDesc);
				
				Log.i(TAG, "Image:" + img.getImageURL()	+ " fetced from cache.");
			}
		} finally {
			cur.close();
		}
		return img;
	}

	/**
	 * Same update-then-insert pattern as insertOrUpdateImage, but keyed on the URL, so a changed
	 * URL adds a new row and leaves the old one in place.
	 */
	public void insertOrUpdateMenuImage(MenuImage img) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		img.getImageBitMap().compress(Bitmap.CompressFormat.PNG, 100, os);

		ContentValues vals = new ContentValues();

		vals.put(KEY_IMG, os.toByteArray());
		vals.put(KEY_URL, img.getImageURL());
		vals.put(KEY_LASTMODIFIED, img.getLastModified());
		vals.put(KEY_XSITYPE, img.getXsiType());
		int row = mDb.update(MENU_IMAGES_TABLE, vals, KEY_URL + "=?", new String[]{ "" + img.getImageURL() });
		if(row<1){
			row = (int) mDb.insert(MENU_IMAGES_TABLE, null, vals);
			Log.i(TAG, "Image:" + img.getImageURL() + " Cached. row Id:"+ row);
		}
		else
			Log.i(TAG, "Image:" + img.getImageURL() + " Updated to cache.");
			
	}
	
}
