/*
 * Creates and migrates the SQLite database AudioRecData.db at schema version 2, which holds an
 * upload history table and a pending-upload table. onCreate builds both tables with all current
 * columns. onUpgrade adds the session_id and written_size columns to cloud_upload_pending when
 * moving up to version 2. onDowngrade reuses onUpgrade, whose version checks make it change
 * nothing on a downgrade.
 */
package app.audio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioDatabaseHelper extends SQLiteOpenHelper {

    public AudioDatabaseHelper(Context context) {
        super(context, "AudioRecData.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String uploadedHistorySql = "CREATE TABLE drive_uploaded_history (_id INTEGER PRIMARY KEY,file_name TEXT,file_uploaded_date TEXT,file_uploaded_status INTEGER,file_deleted_locally INTEGER,cloud_id INTEGERNOT NULL )";
        db.execSQL(uploadedHistorySql);
        String pendingSql = "CREATE TABLE cloud_upload_pending (_id INTEGER PRIMARY KEY,file_name TEXT,session_id TEXT,written_size INTEGER )";
        db.execSQL(pendingSql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2) {
            // SQLite rejects adding a column that already exists, so the ALTER statements run only
            // when crossing into version 2 from a lower version.
            if (newVersion > oldVersion) {
                final String databaseTableName = "cloud_upload_pending";

                final String addSessionIdColumnSql = "ALTER TABLE " + databaseTableName + " ADD COLUMN session_id TEXT";
                db.execSQL(addSessionIdColumnSql);

                final String addWrittenSizeColumnSql = "ALTER TABLE " + databaseTableName + " ADD COLUMN written_size INTEGER";
                db.execSQL(addWrittenSizeColumnSql);
            }
        }
    }
}
