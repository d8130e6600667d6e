/*
 * Returns MediaStore MINI_KIND thumbnails of images or videos as byte arrays compressed at quality
 * 50. Each is looked up by the MediaStore row id, which the channel passes as a decimal string.
 */
package app.media

import android.content.Context
import android.provider.MediaStore
import app.util.toByteArray
import io.flutter.plugin.common.MethodChannel

class ThumbnailHandler (override val routes: List<String>,private val context: Context) : MethodHandler {
    /**
     * The arguments must be a String holding a number; anything else throws a ClassCastException
     * or NumberFormatException. Any other method name gets no reply.
     */
    override fun handleMethodCall(method: String, arguments: Any?, result: MethodChannel.Result) {
            if (method == "getImageThumbnail") {
                result.success(
                    getImageThumbnail(
                        (arguments as String).toLong()
                    )
                )
            }else if(method == "getVideoThumbnail") {
                result.success(getVideoThumbnail((arguments as String).toLong()))
            }
    }

    private fun getImageThumbnail(id: Long): ByteArray? {
        // MINI_KIND asks the provider for its small thumbnail size. The trailing null means no
        // BitmapFactory options are passed.
        val thumbImage = MediaStore.Images.Thumbnails.getThumbnail(
            context.contentResolver,
            id,
            MediaStore.Images.Thumbnails.MINI_KIND,
            null
        )
        return thumbImage.toByteArray(quality = 50)
    }

    /**
     * Works like getImageThumbnail but reads from the video thumbnail table.
     */
    private fun getVideoThumbnail(id: Long): ByteArray? {
        val thumbVideo = MediaStore.Video.Thumbnails.getThumbnail(
            context.contentResolver,
            id,
            MediaStore.Video.Thumbnails.MINI_KIND,
            null
        )
        return thumbVideo.toByteArray(quality = 50)
    }
}
