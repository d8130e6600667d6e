package app.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Encodes the bitmap as JPEG at the given quality. Null when there is no bitmap.
 */
fun Bitmap?.toByteArray(quality: Int): ByteArray? {
    if (this == null) return null
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, stream)
    return stream.toByteArray()
}
