package app.media

import android.app.Activity
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import app.DartSide
import app.model.MediaItem
import com.google.gson.Gson
import mediastore.MediaIndexProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaCleanerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val files = MediaStore.Files.getContentUri("external")
    private val resolver = Robolectric.setupContentProvider(MediaIndexProvider::class.java, MediaStore.AUTHORITY)
        .context!!.contentResolver
    private val dart = DartSide()

    /** Writes a file and indexes it; the row states [size], which may be larger than the file. */
    private fun media(name: String, bytes: String, type: String, size: Long): MediaItem {
        val file = folder.newFile(name).apply { writeText(bytes) }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.SIZE, size)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
        }
        return MediaItem(file.path, size, resolver.insert(files, values)!!.lastPathSegment!!.toLong(), type)
    }

    private fun success(method: String, arguments: Any? = null) = dart.call(method, arguments).answers.single().second

    @Test
    fun duplicatesAreGroupedUnderTheFirstOfTheirKind() {
        val image = media("a.jpg", "same", "image/jpeg", 300)
        val copy = media("b.png", "same", "image/png", 200)
        media("c.jpg", "other", "image/jpeg", 100)
        media("huge.jpg", "same", "image/jpeg", 100L * 1024 * 1024)
        val video = media("a.mp4", "same", "video/mp4", 300)
        val videoCopy = media("b.mp4", "same", "video/mp4", 200)
        java.io.File(media("gone.jpg", "same", "image/jpeg", 50).path).delete()

        assertEquals(Gson().toJson(mapOf(image to listOf(copy))), success("getImageDuplicates"))
        assertEquals(Gson().toJson(mapOf(video to listOf(videoCopy))), success("getVideoDuplicates"))
    }

    @Test
    fun largeMediaIsVideosAbove25MiBThenImagesAbove4MiBLargestFirst() {
        val mib = 1024L * 1024
        val video = media("a.mp4", "a", "video/mp4", 26 * mib)
        media("b.mp4", "b", "video/mp4", 25 * mib)
        val largerVideo = media("c.mp4", "c", "video/mp4", 30 * mib)
        media("d.jpg", "d", "image/jpeg", 4 * mib)
        val image = media("e.jpg", "e", "image/jpeg", 5 * mib)

        assertEquals(Gson().toJson(listOf(largerVideo, video, image)), success("getLargeMedia"))
    }

    @Test
    fun deletionWaitsForTheConfirmDialogFromAndroidR() {
        val items = listOf(media("a.jpg", "a", "image/jpeg", 1), media("b.mp4", "b", "video/mp4", 1))
        val reply = dart.call("deleteMedia", Gson().toJson(items))

        val request = shadowOf(dart.activity).lastIntentSenderRequest
        assertEquals(777, request.requestCode)
        val clip = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent.clipData!!
        val collections = listOf(MediaStore.Images.Media.getContentUri("external"), MediaStore.Video.Media.getContentUri("external"))
        assertEquals(items.indices.map { "${collections[it]}/${items[it].id}" }, (0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() })
        assertTrue(reply.answers.isEmpty())

        shadowOf(dart.activity).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertTrue(reply.answers.isEmpty())
        assertFalse(MediaCleaner(emptyList(), dart.activity).onActivityResult(1, Activity.RESULT_OK, null))
        shadowOf(dart.activity).callOnActivityResult(777, Activity.RESULT_OK, null)
        assertEquals(listOf("success" to true), reply.answers)

        val cancelled = dart.call("deleteMedia", Gson().toJson(items))
        shadowOf(dart.activity).callOnActivityResult(777, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("success" to false), cancelled.answers)
    }

    @Test
    fun deletionBelowAndroidRRemovesFilesAndRowsAtOnce() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val deleted = media("a.jpg", "a", "image/jpeg", 1)
        val kept = media("b.jpg", "b", "image/jpeg", 1)

        assertEquals(true, success("deleteMedia", Gson().toJson(listOf(deleted))))
        assertFalse(java.io.File(deleted.path).exists())
        resolver.query(files, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(kept.id, it.getLong(0))
        }
    }
}
