package app.tasks

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The image at [path] as JPEG bytes, scaled so that its longer side is at most [max] and never
 * enlarged; null when it can't be read. Replies on the main thread.
 */
class SmallJpegTask(
    private val path: String,
    private val max: Int,
    private val activity: Activity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val bytes = try {
            smallJpeg()
        } catch (_: Throwable) {
            null
        }
        activity.runOnUiThread { result.success(bytes) }
    }

    private fun smallJpeg(): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val longer = max(bounds.outWidth, bounds.outHeight)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Decode at the largest power-of-two reduction that still keeps the longer side >= max.
        val options = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(longer / max) }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val scale = max.toFloat() / max(bitmap.width, bitmap.height)
        val small = if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        return ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
}
