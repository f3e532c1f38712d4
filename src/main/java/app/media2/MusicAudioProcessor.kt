/*
 * Mixes queued music into audio frames passing through a WebRTC external processing hook. process
 * takes one float frame from pendingFrames per call while playing and not paused, adds it at
 * volume scaled to the 16-bit range, and soft-limits peaks; queuedSamples tracks what is still
 * queued. stop bumps generation, clears the flags, waits up to 800 ms for playbackThread and
 * empties the queue. createTrack builds a separate streaming AudioTrack that starts playing at
 * once.
 */
package app.media2

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import playback.AudioCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

object MusicAudioProcessor : AudioProcessingAdapter.ExternalAudioFrameProcessing {
    @Volatile var volume = 0.5f
    @Volatile var paused = false
    @Volatile var playing = false
    @Volatile var title = ""
    var playbackThread: Thread? = null
    var callback: AudioCallback? = null
    val pendingFrames = ConcurrentLinkedQueue<FloatArray>()
    val queuedSamples = AtomicInteger(0)
    @Volatile var sampleRate = 16000
    @Volatile var frameCount = 160
    /**
     * Through isGeneration, anyone holding an older number can see that stop has run since they
     * read it.
     */
    val generation = AtomicInteger(0)
    fun isGeneration(gen: Int) = generation.get() == gen
    fun createTrack(rate: Int, channels: Int): AudioTrack {
        val chMask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(rate, chMask, AudioFormat.ENCODING_PCM_16BIT)
        // Sized for at least 200 ms of 16-bit audio: 48000 Hz stereo gives 48000 * 2 * 2 / 5 =
        // 38400 bytes.
        val bufSize = max(minBuf, rate * channels * Short.SIZE_BYTES / 5)
        return AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
            AudioFormat.Builder().setSampleRate(rate).setChannelMask(chMask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            bufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE).apply { play() }
    }
    fun getState(): Map<String, Any> = mapOf("playing" to playing, "paused" to paused, "title" to title, "volume" to volume.toDouble())
    fun stop() {
        generation.incrementAndGet()
        playing = false
        paused = false
        playbackThread?.let { thread -> try { thread.join(800) } catch (_: Throwable) {} }
        playbackThread = null
        pendingFrames.clear()
        queuedSamples.set(0)
    }
    override fun initialize(sampleRate: Int, channels: Int) {
        Log.i("PeaceMusic", "hook initialize rate=$sampleRate ch=$channels")
    }
    override fun process(bands: Int, frames: Int, buffer: ByteBuffer) {
        // Each call is taken as 10 ms of audio, so 480 frames sets sampleRate to 48000.
        if (frames != frameCount) {
            frameCount = frames
            sampleRate = frames * 100
            Log.i("PeaceMusic", "hook bands=$bands frames=$frames -> music rate $sampleRate")
        }
        if (!playing || paused) return
        val music = pendingFrames.poll() ?: return
        queuedSamples.addAndGet(-music.size)

        // The order must be set before asFloatBuffer, which uses the byte order in effect when it
        // is called.
        buffer.order(ByteOrder.nativeOrder())
        val pcm = buffer.asFloatBuffer()
        val gain = volume * 32767f
        val threshold = 24576f
        val span = 8191f
        // Only the overlap is mixed. Buffer samples past a short music frame stay as they were,
        // yet the whole frame is consumed.
        val n = min(frames, min(music.size, pcm.limit()))
        for (i in 0 until n) {
            val raw = pcm[i] + music[i] * gain
            val mag = if (raw < 0f) -raw else raw
            // Soft-knee limiting above the threshold
            pcm.put(i, if (mag <= threshold) raw else {
                // Above 24576, the excess e, measured in units of 8191, becomes 8191 * e / (1 +
                // e), so output approaches 32767 without reaching it. A sum of 32767 comes out
                // near 28671.
                val shaped = span * ((mag - threshold) / span).let { it / (1f + it) }
                if (raw < 0f) -(threshold + shaped) else threshold + shaped
            })
        }
    }
    override fun reset(sampleRate: Int) { Log.i("PeaceMusic", "hook reset rate=$sampleRate") }
}
