package app.tasks

import android.app.Activity
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer

/**
 * Muxes the video file's video track and the audio file's audio track into [out] (all of the video
 * file's tracks when [audio] is null), keeping each sample's time. Replies true, or the error "mux",
 * on the main thread.
 */
class MuxTask(
    private val video: String,
    private val audio: String?,
    private val out: String,
    private val activity: Activity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        try {
            mux()
            activity.runOnUiThread { result.success(true) }
        } catch (e: Throwable) {
            activity.runOnUiThread { result.error("mux", e.message, null) }
        }
    }

    private fun mux() {
        // One extractor per copied track, with the muxer track it writes to.
        val extractors = ArrayList<MediaExtractor>()
        val tracks = ArrayList<Pair<MediaExtractor, Int>>()
        val muxer = MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            fun take(path: String, prefix: String) {
                val before = tracks.size
                val source = MediaExtractor().also { extractors.add(it) }
                source.setDataSource(path)
                for (i in 0 until source.trackCount) {
                    val format = source.getTrackFormat(i)
                    if (format.getString(MediaFormat.KEY_MIME)?.startsWith(prefix) != true) continue
                    val extractor = MediaExtractor().also { extractors.add(it) }
                    extractor.setDataSource(path)
                    extractor.selectTrack(i)
                    tracks.add(extractor to muxer.addTrack(format))
                }
                check(tracks.size > before) { "nothing to take from $path" }
            }
            if (audio == null) {
                take(video, "")
            } else {
                take(video, "video/")
                take(audio, "audio/")
            }
            muxer.start()
            val buffer = ByteBuffer.allocateDirect(4 shl 20)
            val info = MediaCodec.BufferInfo()
            for ((extractor, track) in tracks) {
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    info.set(0, size, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(track, buffer, info)
                    extractor.advance()
                }
            }
            muxer.stop()
        } finally {
            muxer.release()
            for (extractor in extractors) extractor.release()
        }
    }
}
