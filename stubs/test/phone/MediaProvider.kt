// Stand-in for the phone's MediaStore: a provider for authority "media" over one SQLite table of files.
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT UNIQUE, mime_type TEXT, date_added INTEGER, date_modified INTEGER, media_type INTEGER, _size INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        if ("thumbnails" in uri.pathSegments) null else db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = db.rawQuery("SELECT _data FROM files WHERE _id = ?", arrayOf(uri.lastPathSegment)).use {
        it.moveToFirst()
        ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Always null here, while the platform MediaStore returns the row's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Writes are ignored and report zero rows, unlike the platform provider, which changes
     * matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
