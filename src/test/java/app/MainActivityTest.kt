package app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = DartSide()

    @Test
    fun methodThatNoRouteAllowsIsNotImplemented() {
        assertEquals(listOf("notImplemented" to null), dart.call("getAudio", null).answers)
    }

    @Test
    fun thumbnailsAreJpegOfTheStoredThumbnail() {
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        for (method in listOf("getImageThumbnail", "getVideoThumbnail")) {
            val (kind, bytes) = dart.call(method, "12").answers.single()
            assertEquals("success", kind)
            val decoded = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size)
            assertEquals(40 to 30, decoded.width to decoded.height)
        }
    }

    @Test
    fun nonNumericThumbnailIdIsAnsweredWithError() {
        assertEquals("error", dart.call("getImageThumbnail", "abc").answers.single().first)
    }
}
