// Stand-in for the device's media index, the provider behind MediaStore.AUTHORITY, which no host
// here has: one SQLite table of the columns that the project reads and writes. The Files collection
// serves every row, the Images and Video collections their image/* and video/* rows. The system's
// confirm dialog for create_delete_request is not rebuilt: the PendingIntent only carries the URIs.
package mediastore

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

class MediaIndexProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT)")
        return true
    }

    /** The uri's collection and row id, if any, joined to the caller's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val clauses = mutableListOf<String>()
        val values = mutableListOf<String>()
        val collection = uri.pathSegments.getOrNull(1)
        if (collection == "images" || collection == "video") {
            clauses += "mime_type LIKE ?"
            values += if (collection == "images") "image/%" else "video/%"
        }
        uri.lastPathSegment?.toLongOrNull()?.let {
            clauses += "_id = ?"
            values += it.toString()
        }
        selection?.let { clauses += "($it)" }
        args?.let { values += it }
        return Pair(clauses.joinToString(" AND ").ifEmpty { null }, values.toTypedArray())
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.query("files", projection, clause, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("files", null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("files", clause, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val intent = Intent(method).apply { clipData = extras!!.getParcelable("clip_data", ClipData::class.java) }
        val request = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", request) }
    }
}
