/*
 * Stores saved categories in their own SQLite database, one row per category keyed by id, and
 * rebuilds them as SavedCategory objects. A single helper from getInstance serves the insert, the
 * lookup by id, the delete and the full listing. Each of these closes the database once it is done
 * with it, and the helper opens the file again on the next getReadableDatabase or
 * getWritableDatabase call. Errors raised inside the try blocks are logged and surface as false,
 * null or a shorter list.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.valralor.android.controllers.saved.model.SavedCategory;

import java.util.ArrayList;
import java.util.List;

public class DBSavedCategories extends SQLiteOpenHelper {

    private static final String TAG = "DBSavedCategories";
    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static DBSavedCategories sInstance;

    /**
     * Any change to this number makes onUpgrade drop the table, losing every saved category.
     */
    private static final Integer DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "saved_categories";
    private static final String TABLE_MY_CATEGORIES = "myCategories";

    private static final String FIELD_ID = "id";
    private static final String FIELD_TABLE_TYPE = "table_type";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_URL = "url";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_TITLE = "title";

    /**
     * Synchronized so that only one helper is ever built over the database file; it stores the
     * application context rather than the caller's.
     */
    public static synchronized DBSavedCategories getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBSavedCategories(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBSavedCategories(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // id is the primary key, so a second save with the same id fails; CHAR and TINYINT only
        // set SQLite type affinity and enforce no size.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_MY_CATEGORIES +
                "(" +
                FIELD_ID + " CHAR(32) PRIMARY KEY," +
                FIELD_TABLE_TYPE + " TINYINT," +
                FIELD_TYPE + " TEXT," +
                FIELD_URL + " TEXT," +
                FIELD_IMAGE + " TEXT," +
                FIELD_TITLE + " CHAR(255)" +
                ")";
        sqLiteDatabase.execSQL(CREATE_TABLE);

        Log.e(TAG, "path" + sqLiteDatabase.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The old table is dropped and recreated empty; no rows survive a version change.
        if (oldVersion != newVersion) {
            Log.e(TAG, "upgrade database");
            String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_MY_CATEGORIES;
            sqLiteDatabase.execSQL(DROP_TABLE);
            onCreate(sqLiteDatabase);
        }
    }

    public boolean save(String id, int tableType, String type, String url, String image, String title) {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        values.put(FIELD_TABLE_TYPE, tableType);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_URL, url);
        values.put(FIELD_IMAGE, image);
        values.put(FIELD_TITLE, title);
        // A failed insert, such as a duplicate id, skips setTransactionSuccessful, so
        // endTransaction rolls it back and false is returned.
        db.beginTransaction();
        try {
            db.insertOrThrow(TABLE_MY_CATEGORIES, null, values);
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert database: " + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
        // Closing here means the next call on this helper reopens the database file.
        db.close();
        return success;
    }

    /**
     * Returns the category with this id, or null if none matches or reading fails; the id in the
     * result is taken from the argument.
     */
    public SavedCategory getByID(String categoryID) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_MY_CATEGORIES,
                new String[] {
                        FIELD_TYPE,
                        FIELD_URL,
                        FIELD_IMAGE,
                        FIELD_TITLE
                },
                FIELD_ID + " = ?",
                new String[] { categoryID },
                null,
                null,
                null,
                null);

        SavedCategory category = null;
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                category = SavedCategory.createInstance(
                        categoryID,
                        cursor.getString(cursor.getColumnIndex(FIELD_TYPE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        }
        cursor.close();
        // The cursor is closed before the database so it is not left reading from a closed
        // connection.
        db.close();
        return category;
    }

    /**
     * Removes the row with this id; an id that is not stored changes nothing.
     */
    public void deleteByID(String categoryID) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.delete(TABLE_MY_CATEGORIES, FIELD_ID + "=?", new String[] { categoryID });
        } catch (Exception e) {
            Log.e(TAG, "error deleting category: " + e.getLocalizedMessage());
        }
        db.close();
    }

    public List<SavedCategory> getAll() {
        List<SavedCategory> categories = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Ordered by id descending as text, so "b1" is listed before "a9".
        Cursor cursor = db.query(TABLE_MY_CATEGORIES,
                new String[] {
                        FIELD_ID,
                        FIELD_TYPE,
                        FIELD_URL,
                        FIELD_IMAGE,
                        FIELD_TITLE },
                null,
                null,
                null,
                null,
                FIELD_ID + " DESC",
                null);

        try {
            while (cursor.moveToNext()) {
                SavedCategory category = SavedCategory.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TYPE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE))
                );
                categories.add(category);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading articles: " + e.toString());
        } finally {
            cursor.close();
        }

        // Closed only after the cursor is closed in the finally block, so the rows are fully read
        // first.
        db.close();
        return categories;
    }
}
