/*
 * Captures other apps' playback audio through a MediaProjection and mixes it into the 10 ms float
 * frames that the WebRTC audio processing adapter passes to process. startCapture builds a 48 kHz
 * mono 16-bit AudioRecord, hands it to a daemon AudioWorker thread and then sets capturing.
 * process polls at most one float array from pendingFrames per call, adds it to the buffer and
 * soft-limits the sum. The generation counter goes up on every start and every stop, so a run's
 * number no longer matches once it is stopped or replaced.
 */
package app.media2

import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import android.util.Log

import app.audio.AudioWorker
import app.capture.CaptureProjection

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

object ScreenAudioCapture : AudioProcessingAdapter.ExternalAudioFrameProcessing {
    @Volatile @JvmField var capturing = false
    @JvmField var recorder: AudioRecord? = null
    @JvmField var captureThread: Thread? = null
    /**
     * Holds whole float frames; queuedSamples is their summed length and drops by a frame's full
     * size when process polls it, even if fewer samples fit the output.
     */
    @JvmField val pendingFrames = ConcurrentLinkedQueue<FloatArray>()
    @JvmField val queuedSamples = AtomicInteger(0)
    /**
     * The defaults of 16000 Hz and 160 frames match one 10 ms frame, and the first process call
     * with a different frame count replaces both.
     */
    @Volatile @JvmField var sampleRate = 16000
    @Volatile @JvmField var frameSize = 160
    @JvmField val generation = AtomicInteger(0)

    @Synchronized
    fun startCapture(projection: MediaProjection?): Boolean {
        // Stopping first shuts down any earlier recorder and thread before a new one is built, and
        // even the early false return below leaves capture stopped.
        stopCapture()
        // AudioPlaybackCaptureConfiguration needs API level 29.
        if (Build.VERSION.SDK_INT < 29 || projection == null) return false
        val runGeneration = generation.incrementAndGet()
        return try {
            CaptureProjection.prepare()
            // Excluding this process's own UID keeps the app's own playback out of the capture.
            val config: AudioPlaybackCaptureConfiguration = CaptureProjection.addGameUsage(
                CaptureProjection.addMediaUsage(
                    CaptureProjection.configure(CaptureProjection.wrap(projection))
                )
            )
                .excludeUid(Process.myUid())
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            val min = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is at least 48000 samples/s * 1 channel * 2 bytes / 5 = 19200 bytes,
            // which is 200 ms of audio, or the platform minimum if that is larger.
            val rec = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(max(min, 48000 * 1 * 2 / 5))
                .setAudioPlaybackCaptureConfig(config)
                .build()
            rec.startRecording()
            // recorder and capturing are set only after startRecording succeeds, so after a failed
            // start process keeps returning early.
            recorder = rec
            capturing = true
            val thread = Thread(AudioWorker(runGeneration, 4, rec), "peace-screen-audio")
            // A daemon thread does not keep the process alive if stopCapture is never called.
            thread.isDaemon = true
            captureThread = thread
            thread.start()
            Log.i("PeaceScreenAudio", "screen sound capture started")
            true
        } catch (t: Throwable) {
            Log.w("PeaceScreenAudio", "screen sound capture not started: $t")
            // Tears down whatever was set up before the failure, including a recorder that was
            // built but not started.
            stopCapture()
            false
        }
    }

    @JvmStatic
    fun stopCapture() {
        generation.incrementAndGet()
        capturing = false
        // Each step is wrapped separately so that one failure does not skip the rest; join waits
        // at most 500 ms before the recorder is released.
        runCatching { recorder?.stop() }
        runCatching { captureThread?.join(500) }
        runCatching { recorder?.release() }
        recorder = null
        captureThread = null
        // Clearing the queue stops audio from a finished run being mixed into the next one.
        pendingFrames.clear()
        queuedSamples.set(0)
    }

    override fun initialize(sampleRateHz: Int, numChannels: Int) {
    }

    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        // เฟรมละ 10 ms จึงได้ sample rate = จำนวนเฟรม * 100
        if (numFrames != frameSize) {
            // For example, 480 frames per call gives 48000 Hz.
            frameSize = numFrames
            sampleRate = numFrames * 100
        }
        if (!capturing) return
        // An empty queue leaves the buffer exactly as it was.
        val floats = pendingFrames.poll() ?: return
        queuedSamples.addAndGet(-floats.size)
        // The order must be set before asFloatBuffer, because the view takes the byte order at
        // creation; absolute put(i) leaves the position unchanged.
        buffer.order(ByteOrder.nativeOrder())
        val out = buffer.asFloatBuffer()
        // Only the shortest of the frame count, the queued array and the float view's limit is
        // mixed.
        val count = min(numFrames, min(floats.size, out.limit()))
        for (i in 0 until count) {
            // ผสมเสียงหน้าจอเข้ากับบัฟเฟอร์ แล้วบีบยอดที่เกิน 24576 แบบนุ่มให้ไม่เกิน 32767
            var mixed = floats[i] * 22936.9f + out[i]
            val original = mixed
            val magnitude = if (original < 0f) -mixed else mixed
            // The excess over 24576, in units of 8191, is squeezed by x/(1+x). For example, 32767
            // gives x = 1 and 24576 + 0.5 * 8191 = 28671.5, so larger peaks only approach 32767.
            if (!(magnitude <= 24576f)) {
                val over = (magnitude - 24576f) / 8191f
                mixed = over / (1f + over) * 8191f + 24576f
                // The curve works on the magnitude, so the sign is put back afterwards.
                if (original < 0f) mixed = -mixed
            }
            out.put(i, mixed)
        }
    }

    override fun reset(newSampleRate: Int) {
    }
}
