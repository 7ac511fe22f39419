/*
 * Keeps saved articles in a local SQLite table, one row per article keyed by its id, and turns
 * rows back into SavedArticle objects. Callers get one shared helper from getInstance, insert rows
 * with save, read them singly, by category or all at once, and remove them by id. Every method
 * here works on the connection owned by the helper and leaves it open after use. Errors raised
 * inside the try blocks are logged and surface as false, null or a shorter list instead of being
 * thrown to the caller.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.valralor.android.controllers.saved.model.SavedArticle;

import java.util.ArrayList;
import java.util.List;

public class DBSavedArticles extends SQLiteOpenHelper {

    private static final String TAG = "DBMyArticles";
    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static DBSavedArticles sInstance;

    /**
     * Raising this number makes onUpgrade drop and recreate the table, which deletes every saved
     * article already stored on the device.
     */
    private static final Integer DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "saved";
    private static final String TABLE_MY_ARTICLES = "myArticles";

    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_URL = "url";
    private static final String FIELD_EXTERNAL_URL = "external_url";
    private static final String FIELD_CATEGORY_ID = "category_id";

    /**
     * Builds the helper on the first call and returns the same one afterwards; synchronized so two
     * threads cannot both see null and create two helpers over the same database file. The
     * application context is kept so the shared helper does not hold on to the caller's Activity.
     */
    public static synchronized DBSavedArticles getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBSavedArticles(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBSavedArticles(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The id is the primary key, so saving the same id twice makes the second insert fail.
        // SQLite treats CHAR(n) and TINYINT as type affinities only, so they set no length or
        // range limit on stored values.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_MY_ARTICLES +
                "(" +
                FIELD_ID + " CHAR(32) PRIMARY KEY," +
                FIELD_TYPE + " TINYINT," +
                FIELD_TITLE + " CHAR(255)," +
                FIELD_IMAGE + " TEXT," +
                FIELD_URL + " TEXT," +
                FIELD_EXTERNAL_URL + " TEXT," +
                FIELD_CATEGORY_ID + " TEXT" +
                ")";
        sqLiteDatabase.execSQL(CREATE_TABLE);

        Log.e(TAG, "path" + sqLiteDatabase.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change discards all stored rows: the table is dropped and rebuilt empty
        // through onCreate, and nothing is copied across.
        if (oldVersion != newVersion) {
            Log.e(TAG, "upgrade database");
            String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_MY_ARTICLES;
            sqLiteDatabase.execSQL(DROP_TABLE);
            onCreate(sqLiteDatabase);
        }
    }

    public boolean save(String id, int type, String title, String image, String url, String external_url, String category_id) {
        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_TITLE, title);
        values.put(FIELD_IMAGE, image);
        values.put(FIELD_URL, url);
        values.put(FIELD_EXTERNAL_URL, external_url);
        values.put(FIELD_CATEGORY_ID, category_id);
        // If the insert throws, for example on a duplicate id, setTransactionSuccessful is
        // skipped, so endTransaction rolls the insert back and the method returns false.
        db.beginTransaction();
        try {
            // insertOrThrow is used rather than insert so a constraint failure reaches the catch
            // block instead of coming back as a -1 row id.
            db.insertOrThrow(TABLE_MY_ARTICLES, null, values);
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert database: " + e.getLocalizedMessage());
        } finally {
            // Running endTransaction in finally closes the transaction on both the success and the
            // failure path.
            db.endTransaction();
        }
        return success;
    }

    /**
     * Returns an empty list when nothing matches or reading fails. The database is left open.
     */
    public List<SavedArticle> getByCategoryID(String categoryID) {
        List<SavedArticle> articles = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // categoryID is bound as a selection argument, so its text is matched as a value and never
        // parsed as SQL. No sort order is given, so rows come back in whatever order SQLite
        // returns them.
        Cursor cursor = db.query(
                TABLE_MY_ARTICLES,
                new String[] {
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_IMAGE,
                        FIELD_URL,
                        FIELD_EXTERNAL_URL,
                        FIELD_CATEGORY_ID
                },
                FIELD_CATEGORY_ID + " = ?",
                new String[] { categoryID },
                null,
                null,
                null,
                null);

        // If building one row throws, the rows already added are kept and the loop stops, so the
        // caller can receive a partial list.
        try {
            while (cursor.moveToNext()) {
                SavedArticle post = SavedArticle.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_EXTERNAL_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_CATEGORY_ID))
                );
                articles.add(post);
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        } finally {
            cursor.close();
        }
        return articles;
    }

    /**
     * Returns the article with this id, or null when none matches or reading fails. The id is the
     * primary key, so at most one row can match, and the returned object takes its id from the
     * argument rather than from the row.
     */
    public SavedArticle getByID(String articleID) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_MY_ARTICLES,
                new String[] {
                        FIELD_TITLE,
                        FIELD_IMAGE,
                        FIELD_URL,
                        FIELD_EXTERNAL_URL,
                        FIELD_CATEGORY_ID
                },
                FIELD_ID + " = ?",
                new String[] { articleID },
                null,
                null,
                null,
                null);

        SavedArticle article = null;
        try {
            // Checking the count first avoids reading from an empty cursor, where moveToFirst has
            // no row to land on.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                article = SavedArticle.createInstance(
                        articleID,
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_EXTERNAL_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_CATEGORY_ID))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        }
        // Exceptions from the block above are caught, so this close still runs after a failed
        // read.
        cursor.close();
        return article;
    }

    /**
     * Deleting an id that is not stored removes nothing and raises no error.
     */
    public void deleteByID(String articleID) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.delete(TABLE_MY_ARTICLES, FIELD_ID + "=?", new String[] { articleID });
        } catch (Exception e) {
            Log.e(TAG, "error deleting article: " + e.getLocalizedMessage());
        }
    }

    public List<SavedArticle> getAll() {
        List<SavedArticle> posts = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Sorted by id descending; id is text, so this is string order, e.g. "b2" comes before
        // "a9".
        Cursor cursor = db.query(TABLE_MY_ARTICLES,
                new String[] {
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_IMAGE,
                        FIELD_URL,
                        FIELD_EXTERNAL_URL,
                        FIELD_CATEGORY_ID },
                null,
                null,
                null,
                null,
                FIELD_ID + " DESC",
                null);

        try {
            while (cursor.moveToNext()) {
                SavedArticle post = SavedArticle.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_IMAGE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_EXTERNAL_URL)),
                        cursor.getString(cursor.getColumnIndex(FIELD_CATEGORY_ID))
                );
                posts.add(post);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading articles: " + e.toString());
        } finally {
            cursor.close();
        }

        return posts;
    }
}
