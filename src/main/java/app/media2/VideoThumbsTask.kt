package app.media2

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * [count] JPEG thumbnails at even steps over [fromMs, toMs] of the clip ([toMs] 0 is the clip's
 * end), each [width] wide with the frame's aspect. An unreadable clip gives an empty list. Replies
 * on the main thread.
 */
class VideoThumbsTask(
    private val path: String,
    private val toMs: Long,
    private val fromMs: Long,
    private val count: Int,
    private val width: Int,
    private val activity: Activity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val thumbs = ArrayList<ByteArray>()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val endMs = if (toMs > 0) toMs
                else retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            for (i in 0 until count) {
                val atMs = fromMs + (endMs - fromMs) * i / count
                val frame = retriever.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: continue
                val height = max(1, (frame.height.toLong() * width / frame.width).toInt())
                val thumb = Bitmap.createScaledBitmap(frame, width, height, true)
                thumbs.add(ByteArrayOutputStream().also { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray())
            }
        } catch (e: Throwable) {
            Log.w("PeaceThumbs", "thumbnails of $path: $e")
        } finally {
            retriever.release()
        }
        activity.runOnUiThread { result.success(thumbs) }
    }
}
