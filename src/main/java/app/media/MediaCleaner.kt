/*
 * Answers Flutter method-channel calls that scan the device's MediaStore for duplicate or large
 * images and videos, and deletes the items the caller picks. All scans go through queryMediaItems,
 * which turns cursor rows into MediaItem lists. findDuplicates groups those items by the MD5 of
 * their file contents, findLargeMedia filters them by a size floor, and handleMethodCall sends the
 * results back as Gson JSON. On Android R and later, deletion needs the user's consent through a
 * system dialog, so the channel result is parked in pendingResult and answered later by
 * onActivityResult. On older versions, files and their MediaStore rows are removed directly and
 * the call is answered at once.
 */
package app.media

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.model.MediaItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Also implements ActivityResultListener so that onActivityResult can finish deleteMedia calls
 * that wait on the system delete dialog.
 */
class MediaCleaner(override val routes: List<String>, private val activity: Activity) : MethodHandler,
    PluginRegistry.ActivityResultListener {
    /**
     * Holds the result of the last deleteMedia call that is waiting on user consent; a newer call
     * overwrites it before the earlier one is answered.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Removes MediaStore rows whose DATA column equals the file's path. It tries the canonical
     * path first and falls back to the absolute path only when no row matched and the two paths
     * differ, as through a symlinked directory.
     */
    private fun deleteFromMediaStore(file: File) {
        // Fall back to the absolute path when the canonical one can't be resolved
        val canonicalPath = try {
            file.canonicalPath
        } catch (ioe: IOException) {
            file.absolutePath
        }
        // The generic Files table holds rows of every media type, so one URI serves images and
        // videos alike.
        val mediaContentUri = MediaStore.Files.getContentUri("external")
        if (activity.contentResolver.delete(
                mediaContentUri,
                MediaStore.MediaColumns.DATA + "=?", arrayOf(
                    canonicalPath
                )
            )
            == 0 && file.absolutePath != canonicalPath
        ) {
            activity.contentResolver.delete(
                mediaContentUri,
                MediaStore.MediaColumns.DATA + "=?", arrayOf(
                    file.absolutePath
                )
            )
        }
    }

    /**
     * Each branch answers result once, except deleteMedia on Android R and later, where the answer
     * is deferred to onActivityResult.
     */
    override fun handleMethodCall(method: String, arguments: Any?, result: MethodChannel.Result) {
        // The anonymous subclass keeps the generic List<MediaItem> type available at runtime for
        // Gson.
        val mediaListTypeToken = object : TypeToken<List<MediaItem>>() {}
        when (method) {
            "getVideoDuplicates" -> {
                // Each map key is the copy treated as the original, and its value holds the other
                // items with identical content.
                val duplicates = findDuplicates("video")
                result.success(Gson().toJson(duplicates))
            }
            "getImageDuplicates" -> {
                val duplicates = findDuplicates("image")
                result.success(Gson().toJson(duplicates))
            }
            "getLargeMedia" -> {
                val largeMedia = findLargeMedia()
                result.success(Gson().toJson(largeMedia))
            }
            "deleteMedia" -> {
                // The argument is read through toString and must be a JSON array of MediaItem
                // objects.
                val mediaList = Gson().fromJson<List<MediaItem>>(arguments.toString(), mediaListTypeToken.type)
                // A true value means a consent dialog was launched and the reply will come later.
                val hasNativeDeletion = deleteMediaItems(mediaList)
                if (hasNativeDeletion) {
                    pendingResult = result
                } else {
                    result.success(true)
                }
            }
        }
    }

    /**
     * Returns true when deletion was handed to the system dialog (Android R and later), or false
     * when it was done here synchronously.
     */
    private fun deleteMediaItems(mediaList: List<MediaItem>):Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestDeletion(mediaList)
            return true
        } else {
            mediaList.forEach { item ->
                File(item.path).delete()
                // The MediaStore row is removed whether or not the file delete above succeeded.
                deleteFromMediaStore(File(item.path))
            }
            return false
        }
    }

    /**
     * Returns an empty map when the query yields null or no content repeats; items with unique
     * content never appear in it.
     */
    private fun findDuplicates(type: String): Map<MediaItem, List<MediaItem>> {
        val media = queryMediaItems(resolveMediaUri(type))
        val duplicateGroups = mutableMapOf<MediaItem, List<MediaItem>>()

        if (media != null) {

            val md5Groups = mutableMapOf<String, MutableList<MediaItem>>()

            media.forEach {
                // Only files under 100 MiB (104,857,600 bytes) are hashed, so larger files are
                // never reported as duplicates.
                if (it.size < 100*1024*1024) {
                    // An item whose file is gone or can't be read is skipped
                    val md5 = try {
                        computeMd5(File(it.path))
                    } catch (e: IOException) {
                        print(e)
                        return@forEach
                    }
                    val group = md5Groups.computeIfAbsent(md5) { mutableListOf() }
                    group.add(it)
                }
            }


            for ((md5, duplicates) in md5Groups) {
                if (duplicates.size > 1) {
                    // Rows come sorted by size descending and equal content means equal size, so
                    // the "original" is whichever tied row the provider returned first.
                    val originalFile = duplicates.first()
                    duplicateGroups[originalFile] = duplicates.drop(1)
                }
            }
        }

        return duplicateGroups
    }

    override fun isRouteAllowed(method: String): Boolean {
        // Delegates to the interface default, which allows a method only if its name is in routes.
        return super<MethodHandler>.isRouteAllowed(method)
    }

    // Sizes are given in kilobytes
    private fun findLargeMedia(videoSize: Long = 25600L, imageSize: Long = 4096L): List<MediaItem> {
        val result = mutableListOf<MediaItem>()

        // The defaults convert to 25600 × 1024 = 26,214,400 bytes (25 MiB) for videos and 4096 ×
        // 1024 = 4 MiB for images. Only items strictly larger are returned, with videos before
        // images and each list largest first.
        val videos = queryMediaItems(resolveMediaUri("video"), videoSize * 1024)
        if (videos != null) {
            result.addAll(videos)
        }

        val images = queryMediaItems(resolveMediaUri("image"), imageSize * 1024)
        if (images != null) {
            result.addAll(images)
        }

        return result.toList()
    }

    /**
     * Returns null when the provider returns no cursor, and an empty list when no rows match.
     */
    private fun queryMediaItems(contentUri: Uri, sizeThreshold: Long? = null): List<MediaItem>? {
        // The Images column constants are the shared MediaColumns names, so this projection also
        // works for the video and Files tables.
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE
        )

        val sortOrder = "${MediaStore.Images.Media.SIZE} DESC"

        // With no threshold, both the selection and its arguments are null, so every row in the
        // table is returned.
        val selectionClause = sizeThreshold?.let {
            "${MediaStore.Images.Media.SIZE} > ?"
        }

        val selectionArgs = sizeThreshold?.let {
            arrayOf(it.toString())
        }

        val query = activity.contentResolver.query(
            contentUri,
            projection,
            selectionClause,
            selectionArgs,
            sortOrder,
        )

        // use closes the cursor even if reading throws.
        return query?.use { cursor ->
            val mediaItems = mutableListOf<MediaItem>()
            val idColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val dataColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val sizeColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val typeColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            while (cursor.moveToNext()) {
                // Any exception while reading or building a row is printed and that row is
                // skipped, so one bad row doesn't end the scan.
                try {
                    val type = cursor.getString(typeColumn)
                    val id = cursor.getLong(idColumn)
                    val path = cursor.getString(dataColumn)
                    val size = cursor.getLong(sizeColumn)
                    mediaItems.add(MediaItem(path, size, id, type))
                } catch (e: Exception) {
                    print(e)
                }

            }
            mediaItems
        }
    }


    /**
     * Reads the whole file into memory and returns its MD5 as 32 lowercase hex digits. An
     * IOException from reading propagates, and findDuplicates then skips the item.
     */
    private fun computeMd5(file: File): String {
        var md: MessageDigest? = null
        try {
            md = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            println("Exception while encrypting to md5")
            e.printStackTrace()
        }
        md?.update(file.readBytes(), 0, file.length().toInt())
        // Signum 1 makes the digest positive, and toString(16) drops leading zeros. For example, a
        // digest starting with byte 0x0a yields only 31 digits, which the loop below pads.
        var md5: String = BigInteger(1, md?.digest()).toString(16)
        // Pad to 32 hex digits
        while (md5.length < 32) {
            md5 = "0$md5"
        }
        return md5
    }

    /**
     * Maps "video" and "image" to their own tables (the VOLUME_EXTERNAL form on Q and later); any
     * other type falls back to the Files table.
     */
    private fun resolveMediaUri(type: String): Uri {
        val uri: Uri
        if (type == "video") {
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL
                )
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
        } else if (type == "image") {
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL
                )
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
        } else {
            uri = MediaStore.Files.getContentUri("external")
        }
        return uri
    }

    private fun requestDeletion(mediaList: List<MediaItem>) {

        val urisToModify = mutableListOf<Uri>()
        mediaList.forEach {
            // The item's MIME type, e.g. "video/mp4", is cut to "video" to pick the table, and the
            // row id is appended to build its content URI.
            val uri = ContentUris.withAppendedId(
                resolveMediaUri(it.type.substringBefore('/')),
                it.id
            )
            urisToModify.add(uri)
        }
        // createDeleteRequest exists only from API 30, which deleteMediaItems checks before
        // calling this method.
        val intentSender = MediaStore.createDeleteRequest(activity.contentResolver, urisToModify).intentSender
        activity.runOnUiThread {
            try {
                // The user's answer arrives in onActivityResult with request code 777
                activity.startIntentSenderForResult(intentSender, 777, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                print(e.toString())
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        activity.runOnUiThread {
            if (requestCode == 777) {
                // RESULT_OK means the user approved the deletion; any other code sends false.
                val success = resultCode == Activity.RESULT_OK
                pendingResult?.success(success)
            }
        }
        // Other request codes are left to the activity's other listeners
        return requestCode == 777
    }
}
