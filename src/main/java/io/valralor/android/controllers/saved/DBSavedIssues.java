/*
 * Keeps saved issue pages in a SQLite table, one row per page with its own id, grouped by issueId
 * and carrying a page number stored as text. Callers insert one row per page, then read pages back
 * by row id, as the first page, by position, or as ordered lists of ids or image urls, check
 * whether an issue has any pages, and delete single pages or whole issues. Queries that walk the
 * pages sort by the length of page_number and then by its text, which puts digit strings in
 * numeric order. Errors raised inside the try blocks are logged and surface as false, null, 0 or a
 * shorter list.
 */
package io.valralor.android.controllers.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.valralor.android.controllers.saved.model.SavedIssue;

import java.util.ArrayList;
import java.util.List;

public class DBSavedIssues extends SQLiteOpenHelper {

    private static final String TAG = "DBMyIssues";
    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static DBSavedIssues sInstance;

    /**
     * Any change to this number makes onUpgrade drop the table, deleting all saved pages.
     */
    private static final Integer DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "savedIssues";
    private static final String TABLE_MY_ISSUES = "myIssues";

    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_ISSUE_ID = "issueId";
    private static final String FIELD_ISSUE_TITLE = "issueTitle";
    private static final String FIELD_PAGE_NUMBER = "page_number";
    private static final String FIELD_ISSUE_URL = "issueUrl";

    /**
     * Synchronized so only one helper exists per process; it stores the application context, not
     * the caller's.
     */
    public static synchronized DBSavedIssues getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBSavedIssues(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBSavedIssues(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // page_number is CHAR(32), which gives it text affinity, so comparing and sorting it works
        // on text; the LENGTH-then-value ordering used below gets numeric order from that. id is
        // the primary key; issueId is not unique, so many rows share one issue.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_MY_ISSUES +
                "(" +
                FIELD_ID + " CHAR(32) PRIMARY KEY," +
                FIELD_TYPE + " TINYINT," +
                FIELD_TITLE + " CHAR(255)," +
                FIELD_ISSUE_ID + " CHAR(32), " +
                FIELD_ISSUE_TITLE + " TEXT," +
                FIELD_PAGE_NUMBER + " CHAR(32)," +
                FIELD_ISSUE_URL + " TEXT" +
                ")";
        sqLiteDatabase.execSQL(CREATE_TABLE);

        Log.e(TAG, "path" + sqLiteDatabase.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops the table and recreates it empty, so no saved page survives a version change.
        if (oldVersion != newVersion) {
            Log.e(TAG, "upgrade database");
            String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_MY_ISSUES;
            sqLiteDatabase.execSQL(DROP_TABLE);
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Inserts one page row inside a transaction; a duplicate id makes insertOrThrow throw, the
     * transaction rolls back and false is returned.
     */
    public boolean save(String id, int type, String title, String issue_id, String issue_title, String page_number, String issue_url) {

        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_TITLE, title);
        values.put(FIELD_ISSUE_ID, issue_id);
        values.put(FIELD_ISSUE_TITLE, issue_title);
        values.put(FIELD_PAGE_NUMBER, page_number);
        values.put(FIELD_ISSUE_URL, issue_url);
        db.beginTransaction();
        try {
            db.insertOrThrow(TABLE_MY_ISSUES, null, values);
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert database: " + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Same as save except issueUrl is not put, so the new row stores NULL there and later reads
     * return null for that page's url.
     */
    public boolean saveWithoutImageUrl(String id, int type, String title, String issue_id, String issue_title, String page_number) {

        SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(FIELD_ID, id);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_TITLE, title);
        values.put(FIELD_ISSUE_ID, issue_id);
        values.put(FIELD_ISSUE_TITLE, issue_title);
        values.put(FIELD_PAGE_NUMBER, page_number);
        db.beginTransaction();
        try {
            db.insertOrThrow(TABLE_MY_ISSUES, null, values);
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert database: " + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Finds the row whose page_number is "1" for this issue. The literal 1 meets a column with
     * text affinity, so SQLite compares it as the text "1"; a page stored as "01" would not match.
     * The limit of "1" returns at most one row even if page 1 was saved under two ids.
     */
    public SavedIssue getFirst(String issueID) {

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_ISSUE_ID,
                        FIELD_ISSUE_TITLE,
                        FIELD_ISSUE_URL
                },
                FIELD_ISSUE_ID + " = ? AND " + FIELD_PAGE_NUMBER + " = 1",
                new String[]{issueID},
                null,
                null,
                null,
                "1");

        SavedIssue issue = null;
        try {
            // With no matching row the method returns null without touching the cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                issue = SavedIssue.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_URL))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        }
        cursor.close();
        return issue;
    }

    /**
     * Looks up a single page row by its own id, not by issueId; returns null when none matches or
     * reading fails.
     */
    public SavedIssue getByID(String id) {

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_ISSUE_ID,
                        FIELD_ISSUE_TITLE,
                        FIELD_ISSUE_URL
                },
                FIELD_ID + " = ?",
                new String[]{id},
                null,
                null,
                null,
                null);

        SavedIssue issue = null;
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                issue = SavedIssue.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_URL))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        }
        cursor.close();
        return issue;
    }

    /**
     * Removes every page row that carries this issueId in one statement.
     */
    public void deleteByIssueID(String issueID) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.delete(TABLE_MY_ISSUES, FIELD_ISSUE_ID + "=?", new String[]{issueID});
        } catch (Exception e) {
            Log.e(TAG, "error deleting issue: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes only the one page row with this id, leaving the issue's other pages in place.
     */
    public void deleteByID(String id) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.delete(TABLE_MY_ISSUES, FIELD_ID + "=?", new String[]{id});
        } catch (Exception e) {
            Log.e(TAG, "error deleting issue: " + e.getLocalizedMessage());
        }
    }


    /**
     * Returns the page at a zero-based position among this issue's pages in numeric page order. A
     * zero or negative position goes to getFirst instead, which selects page "1" by value rather
     * than by sort position.
     */
    public SavedIssue getIssueAtPosition(String issue_id, int position) {

        if (position <= 0) {
            return getFirst(issue_id);
        }

        SQLiteDatabase db = getReadableDatabase();

        // Sorting by length and then by text gives numeric order for digit strings: "1", "10", "2"
        // come back as "1", "2", "10", while a plain text sort would put "10" before "2".
        Cursor cursor = db.query(
                TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_ISSUE_ID,
                        FIELD_ISSUE_TITLE,
                        FIELD_ISSUE_URL
                },
                FIELD_ISSUE_ID + " = ?",
                new String[]{issue_id},
                null,
                null,
                "LENGTH(" + FIELD_PAGE_NUMBER + "), " + FIELD_PAGE_NUMBER,
                null
        );

        SavedIssue resultItem = null;
        try {
            if (cursor.getCount() > 0) {
                // Starting on row 0 and stepping position times lands on row number position; with
                // pages "1", "2", "10" and position 2 the cursor ends on "10".
                cursor.moveToFirst();
                // advance the cursor to the requested row
                while (--position >= 0) {
                    cursor.moveToNext();
                }

                // If position is at or past the row count, the cursor has moved past the last row,
                // getString throws, the catch logs it and null is returned.
                resultItem = SavedIssue.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_URL))
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        }
        cursor.close();
        return resultItem;
    }

    /**
     * Lists every saved page across all issues, highest page number first by the same
     * length-then-text rule; rows with equal page numbers have no defined order between them.
     */
    public List<SavedIssue> getAll() {
        List<SavedIssue> issues = new ArrayList<SavedIssue>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID,
                        FIELD_TITLE,
                        FIELD_ISSUE_ID,
                        FIELD_ISSUE_TITLE,
                        FIELD_ISSUE_URL},
                null,
                null,
                null,
                null,
                "LENGTH(" + FIELD_PAGE_NUMBER + ") DESC, " + FIELD_PAGE_NUMBER + " DESC",
                null);

        try {
            while (cursor.moveToNext()) {
                SavedIssue issue = SavedIssue.createInstance(
                        cursor.getString(cursor.getColumnIndex(FIELD_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_ID)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_URL))
                );
                issues.add(issue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading issues: " + e.toString());
        } finally {
            // Closing the cursor in finally releases it even when reading a row throws partway
            // through the loop.
            cursor.close();
        }
        return issues;
    }

    /**
     * Returns 1 when at least one row has this issueId and 0 when none does or the query fails.
     */
    public int getCount(String issueID) {
        SQLiteDatabase db = getReadableDatabase();

        String COUNT_QUERY = FIELD_ISSUE_ID + " = ?";
        Cursor cursor = db.query(TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID,
                        FIELD_ISSUE_ID},
                COUNT_QUERY,
                new String[]{issueID},
                null,
                null,
                null,
                null);

        int cnt = 0;
        try {

            cursor.moveToFirst();
            cnt = cursor.getCount();
            if (cnt > 0) {
                cursor.moveToNext();

                return 1;
            }

        } catch (Exception e) {
            Log.e(TAG, "error reading data from DB: " + e.getLocalizedMessage());
        } finally {
            cursor.close();
        }
        return cnt > 0 ? 1 : 0;
    }

    /**
     * Returns the row ids of this issue's pages in ascending numeric page order, the same order
     * getIssueAtPosition counts through, so index i here matches position i there.
     */
    public List<String> getAllIssueIDs(String issueID) {
        List<String> issue_ids = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();

        String QUERY_IDS = FIELD_ISSUE_ID + " = ?";

        Cursor cursor = db.query(TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ID},
                QUERY_IDS,
                new String[]{issueID},
                null,
                null,
                "LENGTH(" + FIELD_PAGE_NUMBER + "), " + FIELD_PAGE_NUMBER,
                null);

        try {
            while (cursor.moveToNext()) {
                issue_ids.add(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading issues: " + e.toString());
        } finally {
            cursor.close();
        }
        return issue_ids;
    }

    /**
     * Uses the same order as getAllIssueIDs, so index i in both lists refers to the same page;
     * pages saved through saveWithoutImageUrl add a null entry.
     */
    public List<String> getAllImageUrls(String issueID) {
        List<String> issue_imageURLs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String QUERY_IDS = FIELD_ISSUE_ID + " = ?";

        Cursor cursor = db.query(TABLE_MY_ISSUES,
                new String[]{
                        FIELD_ISSUE_URL},
                QUERY_IDS,
                new String[]{issueID},
                null,
                null,
                "LENGTH(" + FIELD_PAGE_NUMBER + "), " + FIELD_PAGE_NUMBER,
                null);

        try {
            while (cursor.moveToNext()) {
                issue_imageURLs.add(cursor.getString(cursor.getColumnIndex(FIELD_ISSUE_URL)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading issues: " + e.toString());
        } finally {
            cursor.close();
        }
        return issue_imageURLs;
    }
}
