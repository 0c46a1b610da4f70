/*
 * Stores favourite images as byte arrays in one table of the contactsManager database and reads
 * them back as FavouriteModel objects. insertFavImage gets a writable handle through open(), which
 * keeps it in mDb, inserts one row, closes it and then calls getCountFav. getCountFav swaps mDb
 * for a readable handle to log the row count. getAllFavImg opens its own handle and turns every
 * row into a list entry, so an empty table gives an empty list.
 */
package com.ralreria.colourvue.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralreria.colourvue.util.FavouriteModel;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "contactsManager";

	// Contacts table name
	private static final String TABLE_CONTACTS = "contacts";

	private static final String FAVOURITE_TABLE = "favourite_table";

	private static final String KEY_ID = "id";

	private static final String KEY_NAME = "name";
	private static final String KEY_PH_NO = "phone_number";

	Context mCtx;
	public static final String PHOTO = "photo";

	private SQLiteDatabase mDb;
	/**
	 * Points back at this same instance; getCountFav gets its readable handle through it.
	 */
	private DatabaseHandler mDbHelper;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mCtx = context;
		mDbHelper = this;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is an INTEGER PRIMARY KEY, so SQLite fills it in when insertFavImage
		// leaves it out. The photo column is declared TEXT, but SQLite still stores the byte
		// arrays put into it as blobs, and getBlob reads them back.
		String CREATE_FAVOUTITE_TABLE = "create table " + FAVOURITE_TABLE + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY"
				+ ", " + PHOTO + " TEXT" + ");";

		db.execSQL(CREATE_FAVOUTITE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Method to insert the favourite image to database inside FAVOURITE TABLE.
	 * 
	 * @param image
	 *            : image bytes that need to be stored in database.
	 * */
	public void insertFavImage(byte[] image) {
		try {
			// Sets mDb, so it has to run before the insert below uses that field.
			this.open();

			ContentValues cv = new ContentValues();
			cv.put(PHOTO, image);
			mDb.insert(FAVOURITE_TABLE, null, cv);
			mDb.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs even when the insert threw; it only logs the row count, and its return value is
		// dropped here.
		getCountFav();
	}
	
	public DatabaseHandler open() throws SQLException {
		mDb = getWritableDatabase();
		return this;
	}

	// Getting all favourite images
	public ArrayList<FavouriteModel> getAllFavImg() {
		ArrayList<FavouriteModel> contactList = new ArrayList<FavouriteModel>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + FAVOURITE_TABLE;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FavouriteModel FavModel = new FavouriteModel();
				FavModel.setFav_img(cursor.getBlob(cursor.getColumnIndex(PHOTO)));
				contactList.add(FavModel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return contactList;
	}

	public int getCountFav() {
		Cursor cursor = null;
		try {
			// Overwrites the mDb field shared with insertFavImage, so the handle from open() is no
			// longer held after this runs.
			mDb = mDbHelper.getReadableDatabase();

			String sqlQuery = "SELECT * FROM " + FAVOURITE_TABLE;
			cursor = mDb.rawQuery(sqlQuery, null);
			Log.e("Count", "Count" + cursor.getCount());
			cursor.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cursor.getCount();
	}
}
