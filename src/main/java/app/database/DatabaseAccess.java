package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.audio.AudioDatabaseHelper;
import core.AppContext;

public class DatabaseAccess {
    /**
     * Built when the class loads, so AppContext.context must already be set before the first use.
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
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery2(String str, String[] strArr) {
        return this.openHelper.getReadableDatabase().rawQuery(str, strArr);
    }

    /**
     * LIMIT i , i2 is offset then count: (10, 5) deletes up to five rows after skipping ten.
     */
    public int deleteLimited(String str, String str2, int i, int i2) {
        String str3 = "DELETE FROM " + str + " WHERE " + str + "." + str2 + " IN (SELECT " + str + "." + str2 + " FROM " + str + " LIMIT " + i + " , " + i2 + ")";
        this.openHelper.getWritableDatabase().execSQL(str3);
        return 0;
    }

    public int delete2(String str, String str2, String[] strArr) {
        return this.openHelper.getWritableDatabase().delete(str, str2, strArr);
    }

    public Cursor queryAscending(String str, String str2) {
        return queryOrdered(str, str2, "ASC");
    }

    public Cursor queryOrdered(String str, String str2, String str3) {
        String str4 = "Select * FROM " + str + " ORDER BY " + str2 + " " + str3;
        return this.openHelper.getReadableDatabase().rawQuery(str4, null);
    }

    /**
     * Counts every row of the table; str2 only chooses which column is selected.
     */
    public int countRows(String str, String str2) {
        String str3 = "Select " + str2 + " FROM " + str;
        Cursor rawQuery = this.openHelper.getReadableDatabase().rawQuery(str3, null);
        rawQuery.moveToFirst();
        int count = rawQuery.getCount();
        rawQuery.close();
        return count;
    }

    public int update2(String str, ContentValues contentValues, String str2, String[] strArr) {
        return this.openHelper.getWritableDatabase().update(str, contentValues, str2, strArr);
    }

    public long insert2(String str, ContentValues contentValues) {
        return this.openHelper.getWritableDatabase().insert(str, null, contentValues);
    }
}
