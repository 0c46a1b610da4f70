package com.ralreria.colourvue.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.ralreria.colourvue.util.FavImagePath;
import com.ralreria.colourvue.util.FavouriteModel;

import java.util.ArrayList;

/**
 * Owns the RalreRiaDB.db file with two tables: image bytes in the master table and image paths as
 * text in the path table.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "RalreRiaDB.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_Master = "RalreRiaTableMaster";
	private static final String TABLE_Fav_Img_Path = "RalreRiaFavImgPath";

	public static final String KEY_ID = "Id";
	public static final String PHOTO = "Photo";
	public static final String PHOTO_PATH = "Photopath";

	private static final String CREATE_TABLE_MAX_VUE = "create table "
			+ TABLE_Master + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PHOTO + " BLOB" + ");";

	private static final String CREATE_TABLE_FAV_PATH = "create table "
			+ TABLE_Fav_Img_Path + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PHOTO_PATH + " TEXT"
			+ ");";

	Context con;
	String tag = DBHelper.class.getSimpleName();

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		con = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_MAX_VUE);
		db.execSQL(CREATE_TABLE_FAV_PATH);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them, so every stored favourite and
		// path is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Master);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_Fav_Img_Path);
		onCreate(db);
	}

	/**
	 * Inserting row into favorite table
	 * 
	 * @param image
	 */
	public void insertIntoFavoriteTable(byte[] image) {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			ContentValues value = new ContentValues();

			value.put(PHOTO, image);

			// insert returns the new row id, or -1 on failure, instead of throwing, so the check
			// below is the only success signal.
			long rows = db.insert(TABLE_Master, null, value);

			if (rows != -1) {
				Log.e(tag, "Values added");
				// The toast appears only on a successful insert; the path table insert below shows
				// none.
				Toast.makeText(con, "Saved Successfully", Toast.LENGTH_LONG)
						.show();
			} else {
				Log.e(tag, "Something went wrong");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each method closes the database when it ends, so every call reopens it through
		// getWritableDatabase or getReadableDatabase.
		db.close();
	}

	/**
	 * Inserting row into favorite image path table
	 * 
	 * @param path
	 */
	public void insertIntoFavoriteImgPath(String path) {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			ContentValues value = new ContentValues();

			value.put(PHOTO_PATH, path);

			long rows = db.insert(TABLE_Fav_Img_Path, null, value);

			if (rows != -1) {
				Log.e(tag, "Values added");
			} else {
				Log.e(tag, "Something went wrong");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * get all favorite from database table
	 */
	public ArrayList<FavouriteModel> getAllFavorites() {
		// Returns one FavouriteModel per master-table row; an empty table gives an empty list, and
		// an error partway keeps the rows read so far.
		SQLiteDatabase db = this.getReadableDatabase();

		String sqrQuery = "SELECT * from " + TABLE_Master;

		ArrayList<FavouriteModel> favList = new ArrayList<FavouriteModel>();

		try {
			Cursor cursor = db.rawQuery(sqrQuery, null);
			Log.e(tag, "cursor count " + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					FavouriteModel cModel = new FavouriteModel();

					// The column is found by name, so PHOTO must match the created column exactly.
					byte[] photo = cursor.getBlob(cursor.getColumnIndex(PHOTO));

					cModel.setFav_img(photo);
					favList.add(cModel);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		db.close();
		return favList;
	}

	/**
	 * get all favorite image path from database table
	 */
	public ArrayList<FavImagePath> getAllFavoriteImagePath() {
		SQLiteDatabase db = this.getReadableDatabase();

		String sqrQuery = "SELECT * from " + TABLE_Fav_Img_Path;

		ArrayList<FavImagePath> favList = new ArrayList<FavImagePath>();

		try {
			Cursor cursor = db.rawQuery(sqrQuery, null);
			Log.e(tag, "cursor count " + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					FavImagePath cModel = new FavImagePath();

					String photo = cursor.getString(cursor
							.getColumnIndex(PHOTO_PATH));

					cModel.setImagePath(photo);
					favList.add(cModel);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		db.close();
		return favList;

	}

	/**
	 * Delete favorite Image Path from table
	 * 
	 * @param path
	 *            : Path of the image whose rows are deleted
	 * @return true if the statement ran without error
	 */
	public boolean deleteFavImagePath(String path) {
		boolean result = false;
		SQLiteDatabase db = this.getWritableDatabase();

		// The path is bound as an argument, not concatenated, so quotes in it need no escaping.
		// Every row with that exact path is removed, duplicates included.
		String query = "DELETE FROM " + TABLE_Fav_Img_Path + " where "
				+ PHOTO_PATH + "=?";

		try {
			db.execSQL(query, new Object[] { path });
			// True means only that no exception was thrown; it is also true when no row matched.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			db.close();
		}

		return result;
	}

	/**
	 * This is to check to particular image path is already exists in table or
	 * not
	 * 
	 * @param articleId
	 *            : Path of image
	 * @return true if the path is stored
	 */
	public boolean isAlreadyExistsPath(String articleId) {
		SQLiteDatabase db = this.getReadableDatabase();
		try {

			// Exact string comparison; a path differing only in case or separators does not match.
			Cursor cur = db.rawQuery("SELECT * FROM " + TABLE_Fav_Img_Path
					+ " WHERE " + PHOTO_PATH + " = ?",
					new String[] { articleId });

			if (cur.getCount() > 0) {
				// exists in db
				cur.close();
				db.close();
				return true;
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return false;

	}

}
