/*
 * Wraps one AudioDatabaseHelper in a process-wide singleton and exposes thin query, count, insert,
 * update and delete calls on it. Each call asks the helper for the readable or writable database
 * at call time instead of holding a database object. Table names, columns, ordering and limits are
 * joined into the SQL text, while delete and update pass their where-arguments as bound
 * parameters.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.audio.AudioDatabaseHelper;
import core.AppContext;

public class DatabaseAccess {
    /**
     * Created eagerly when the class loads, and the constructor reads AppContext.context at that
     * moment, so that field needs to be assigned before this class is first used.
     */
    private static final DatabaseAccess instance = new DatabaseAccess();
    private AudioDatabaseHelper openHelper;

    private DatabaseAccess() {
        this.openHelper = new AudioDatabaseHelper(AppContext.context);
    }

    public static DatabaseAccess getInstance() {
        return instance;
    }

    /**
     * The returned cursor is left open; the caller owns it and closes it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.openHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * LIMIT offset , limit: (10, 5) deletes up to five rows after skipping ten.
     */
    public int deleteLimited(String table, String idColumn, int offset, int limit) {
        // The id subquery has no ORDER BY, so which rows are skipped and which are deleted follows
        // SQLite's scan order.
        String sql = "DELETE FROM " + table + " WHERE " + table + "." + idColumn + " IN (SELECT " + table + "." + idColumn + " FROM " + table + " LIMIT " + offset + " , " + limit + ")";
        this.openHelper.getWritableDatabase().execSQL(sql);
        return 0;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.openHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public Cursor queryAscending(String table, String orderBy) {
        return queryOrdered(table, orderBy, "ASC");
    }

    public Cursor queryOrdered(String table, String orderBy, String direction) {
        // direction is appended as-is, so it has to be text SQL accepts after ORDER BY, such as
        // ASC or DESC.
        String sql = "Select * FROM " + table + " ORDER BY " + orderBy + " " + direction;
        return this.openHelper.getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Counts every row of the table; column only chooses which column is selected.
     */
    public int countRows(String table, String column) {
        String sql = "Select " + column + " FROM " + table;
        Cursor cursor = this.openHelper.getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        // getCount reports every row the SELECT matched, whatever the cursor position.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.openHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, ContentValues values) {
        return this.openHelper.getWritableDatabase().insert(table, null, values);
    }
}
