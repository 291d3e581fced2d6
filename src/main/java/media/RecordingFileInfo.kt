/*
 * Both lookups share one private query that reads a single column of the first row through a
 * caller-supplied lambda. fileSize skips the resolver for file Uris, and displayName falls back to
 * the Uri path.
 */
package media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** Size and display name of a picked file, read through the ContentResolver. */
object RecordingFileInfo {

    /** A file Uri (a folder being moved) is measured on disk; the ContentResolver answers only for content Uris. */
    fun fileSize(context: Context, uri: Uri): Long? =
        if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path?.let { File(it).length() } else query(context, uri, OpenableColumns.SIZE) { cursor, index -> if (cursor.isNull(index)) null else cursor.getLong(index) }

    /**
     * When the query gives no name, the last path segment of the Uri is used instead.
     */
    fun displayName(context: Context, uri: Uri): String? =
        query(context, uri, OpenableColumns.DISPLAY_NAME) { cursor, index -> cursor.getString(index) }
            ?: uri.lastPathSegment

    private fun <T> query(context: Context, uri: Uri, column: String, read: (android.database.Cursor, Int) -> T?): T? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(column)
            // A missing column (index -1), an empty cursor or a null cursor all give null; use
            // closes the cursor in every case.
            if (index >= 0 && cursor.moveToFirst()) read(cursor, index) else null
        }
}
