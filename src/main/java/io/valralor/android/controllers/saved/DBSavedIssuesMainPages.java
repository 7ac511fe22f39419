/*
 * Keeps a local SQLite table of saved issue main pages, each keyed by a text id and holding a
 * type, a title and an image string. getInstance hands out one process-wide helper. save inserts
 * one row, getByID and getAll read rows back as SavedIssueMainPage objects, and deleteByID removes
 * one. Each of these methods gets the database itself and calls close on it before it returns
 * normally, so callers need nothing beyond getInstance.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.valralor.android.controllers.saved.model.SavedIssueMainPage;

import java.util.ArrayList;
import java.util.List;

public class DBSavedIssuesMainPages extends SQLiteOpenHelper {
	/**
	 * Any change to this number makes onUpgrade drop and recreate the table, so raising it
	 * discards every saved row.
	 */
	private static final Integer DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "savedIssuesMainPages";
	private static final String TABLE_MY_ISSUES_MAIN_PAGES = "myIssuesMainPages";
	private static final String FIELD_ID = "id";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_IMAGE = "image";

	private static final String TAG = "DBMyIssues";
	
	private static DBSavedIssuesMainPages sInstance;
	  
	/**
	 * Synchronized so that concurrent first calls build only one helper; the static field keeps
	 * the application context rather than the caller's context.
	 */
	public static synchronized DBSavedIssuesMainPages getInstance(Context context) {
	  if (sInstance == null) {
	    sInstance = new DBSavedIssuesMainPages(context.getApplicationContext());
	  }
	  return sInstance;
	}
	  
	private DBSavedIssuesMainPages(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_ARTICLES_TABLE = "CREATE TABLE " + TABLE_MY_ISSUES_MAIN_PAGES +
				"(" +
				FIELD_ID + " CHAR(32) PRIMARY KEY," + // Define a primary key
				FIELD_TYPE + " TINYINT," +
				FIELD_TITLE + " CHAR(255)," +
				FIELD_IMAGE + " TEXT" +
				")";
		db.execSQL(CREATE_ARTICLES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_ISSUES_MAIN_PAGES);
			onCreate(db);
		}
	}

	public boolean save(String id, int type, String title, String image) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(FIELD_ID, id);
		values.put(FIELD_TYPE, type);
		values.put(FIELD_TITLE, title);
		values.put(FIELD_IMAGE, image);
		
		db.beginTransaction();
		boolean saved;
		try {
			// insertOrThrow throws when the id already exists as primary key or the insert
			// otherwise fails; the catch turns that into false, and the transaction then ends
			// without being marked successful.
			db.insertOrThrow(TABLE_MY_ISSUES_MAIN_PAGES, null, values);
			db.setTransactionSuccessful();
			saved = true;
		} catch (Exception e) {
			saved = false;
		} finally {
			db.endTransaction();
		}
		db.close();
		return saved;
	}
	
	public SavedIssueMainPage getByID(String id) {
		SQLiteDatabase db = getReadableDatabase();
		SavedIssueMainPage post = null;
		
		// Only title and image are read back, and the id passed in is reused for the result, so
		// the stored type is not returned; the result stays null when no row matches or reading
		// fails.
		Cursor cursor = db.query(
				TABLE_MY_ISSUES_MAIN_PAGES, 
				new String[]{ FIELD_TITLE, FIELD_IMAGE },
				FIELD_ID + " = ?", new String[] { id }, 
				null, null, null, null);
		
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				post = SavedIssueMainPage.createInstance(
						id, 
						cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
						cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)));
			}
		} catch (Exception e) {
			Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
		}
		cursor.close();
		
		db.close();
		return post;
	}
	
	public void deleteByID(String id) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			db.delete(TABLE_MY_ISSUES_MAIN_PAGES, FIELD_ID + "=?", new String[] { id });
		} catch (Exception e) {
			Log.e(TAG, "error deleting issue: " + e.getLocalizedMessage());
		}

		db.close();
	}
	
	public List<SavedIssueMainPage> getAll() {
        SQLiteDatabase db = getReadableDatabase();
    
        // Rows are ordered by the id text in descending order, so for example id "9" comes before
        // "10".
        Cursor cursor = db.query(
        		TABLE_MY_ISSUES_MAIN_PAGES,
        		new String[] { FIELD_ID, FIELD_TITLE, FIELD_IMAGE },
        		null, null, null, null, FIELD_ID + " DESC", null
        		);
        
        List<SavedIssueMainPage> posts = new ArrayList<>();
       	// A read error is logged and the rows collected so far are returned, so the list may be
       	// partial but is never null.
       	try {
           	while (cursor.moveToNext()) {
           		posts.add(SavedIssueMainPage.createInstance(
           				cursor.getString(cursor.getColumnIndex(FIELD_ID)),
           				cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
           				cursor.getString(cursor.getColumnIndex(FIELD_IMAGE))
           		));
       		}
       	} catch (Exception e) {
			Log.e(TAG, "Error reading issues: " + e.toString());
       	} finally {
       		cursor.close();
       	}

        db.close();
        return posts;
	}
}
