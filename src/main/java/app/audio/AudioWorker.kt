/*
 * Runs one of several audio jobs on a thread, chosen by `kind`: a focus-change callback, an event
 * send through a track holder's logger, a request enqueued on a session's dispatcher, playback and
 * analysis of a decoded file, or reading from an `AudioRecord`. The decode and capture paths work
 * the same way. They turn PCM16 into mono floats and linear-resample them to the consumer's
 * `sampleRate`. They append the result to leftover samples, cut it into fixed-size frames on
 * `pendingFrames`, and keep `queuedSamples` in step. Both loops run only while their generation
 * argument still matches the current generation, so starting a newer one stops them.
 */
package app.audio

import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.util.Log
import app.dispatch.AudioDispatcher
import app.handler.HandlerHolder
import app.media.TaskCommand
import app.media2.MusicAudioProcessor
import app.media2.ScreenAudioCapture
import app.ops.ArrayOps
import app.session.SessionHandler
import app.track.AudioRequest
import app.track.TrackHolder
import com.google.common.base.Preconditions
import java.nio.ByteOrder
import java.util.ArrayList
import kotlin.math.floor

class AudioWorker : Runnable {
  /**
   * Selects the branch in `run`: 0, 1, 2 and 3 pick fixed jobs, and any other value goes to screen
   * capture.
   */
  @JvmField val kind: Int
  /**
   * Cast to a different type in each branch, so it must match `kind`, or `run` throws
   * `ClassCastException`.
   */
  @JvmField val target: Any
  /**
   * Used as the focus-change value, the request id, or the generation token, depending on `kind`.
   */
  @JvmField val session: Int

  constructor(session: Int, kind: Int, target: Any) {
    this.kind = kind; this.target = target; this.session = session
  }

  /**
   * The flag is not stored; this constructor always builds the kind-1 job.
   */
  constructor(target: TrackHolder, session: Int, flag: Boolean) {
    kind = 1; this.target = target; this.session = session
  }

  override fun run() {
    when (kind) {
      0 -> {
        (target as FocusListenerHolder).listener.onAudioFocusChange(session)
      }
      1 -> {
        val holder = target as TrackHolder
        // send event 1033 to the listeners
        val logger = holder.eventLogger
        logger.send(logger.createEvent(), 1033, com.google.firebase.c_2(24))
      }
      2 -> {
        val handler = target as SessionHandler
        val dispatcher: AudioDispatcher = handler.owner.player.dispatcher
        val request = AudioRequest(session)
        // Throws `IllegalStateException` unless called on the dispatcher's handler looper, so the
        // counter increment and enqueue below happen on that thread.
        Preconditions.checkState(Looper.myLooper() == (dispatcher.handlerHolder as HandlerHolder).handler.looper)
        dispatcher.pendingCount++
        dispatcher.enqueue(TaskCommand(19, dispatcher, request))
        dispatcher.handleRequest(session)
      }
      3 -> {
        decode(target as String, session)
      }
      else -> {
        captureScreen(target as AudioRecord, session)
      }
    }
  }

  /**
   * Each loop pass rechecks `generation`; once a newer one is current, decoding stops and
   * `finally` skips the completion callback.
   */
  private fun decode(path: String, generation: Int) {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    var track: AudioTrack? = null
    try {
      // find the first audio track
      extractor.setDataSource(path)
      var format: MediaFormat? = null
      var index = -1
      for (i in 0 until extractor.trackCount) {
        val f = extractor.getTrackFormat(i)
        val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
        if (mime.startsWith("audio/")) { format = f; index = i; break }
      }
      // Returning here still runs `finally`, which releases the extractor and may report
      // completion.
      if (index < 0 || format == null) { Log.w("PeaceMusic", "no audio track in $path"); return }
      extractor.selectTrack(index)
      val mime = format.getString(MediaFormat.KEY_MIME)!!
      var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var srcCh = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

      val dec = MediaCodec.createDecoderByType(mime)
      codec = dec
      dec.configure(format, null, null, 0)
      dec.start()
      track = MusicAudioProcessor.createTrack(srcRate, srcCh)

      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var resampled = FloatArray(0) // mono waveform awaiting chunking
      // `carry` is the input position of the next output sample, relative to the current buffer; a
      // value in [-1, 0) interpolates between the previous buffer's last frame and `mono[0]`.
      var carry = 0.0; var lastSample = 0f // linear-resampler cursor + last input frame

      while (MusicAudioProcessor.isGeneration(generation)) {
        if (MusicAudioProcessor.paused) { Thread.sleep(40); continue }

        // drop queued frames while more than sampleRate samples are waiting
        while (MusicAudioProcessor.queuedSamples.get() > MusicAudioProcessor.sampleRate) {
          val dropped = MusicAudioProcessor.pendingFrames.poll() ?: break
          MusicAudioProcessor.queuedSamples.addAndGet(-dropped.size)
        }

        if (!inputDone) {
          // The timeout is 10 ms in microseconds; a negative index means no free input buffer, so
          // this pass only drains output.
          val idx = dec.dequeueInputBuffer(10_000)
          if (idx >= 0) {
            val buf = dec.getInputBuffer(idx)!!
            val size = extractor.readSampleData(buf, 0)
            if (size >= 0) {
              dec.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            } else {
              // A negative read size means no samples remain; one empty buffer carrying the
              // end-of-stream flag is queued, and `inputDone` stops further reads.
              dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            }
          }
        }

        val out = dec.dequeueOutputBuffer(info, 10_000)
        // The track is rebuilt only when rate or channel count really change, and the later mono
        // and resample steps use the updated values.
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val of = dec.outputFormat
          val r = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          val c = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          if (r != srcRate || c != srcCh) {
            track?.release(); track = MusicAudioProcessor.createTrack(r, c); srcRate = r; srcCh = c
          }
          continue
        }
        // A buffer that is not ready yet is waited for; decoding ends with the end-of-stream flag.
        if (out < 0) continue
        if (info.size <= 0) {
          dec.releaseOutputBuffer(out, false)
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
          continue
        }

        // decoded PCM16 -> hear it + derive mono floats of the mix
        val outBuf = dec.getOutputBuffer(out)!!
        outBuf.order(ByteOrder.nativeOrder())
        val shorts = outBuf.asShortBuffer()
        // `info.size` is in bytes, so `n` counts 16-bit samples across all channels.
        val n = info.size / 2
        val pcm = ShortArray(n)
        shorts.get(pcm)
        track?.write(pcm, 0, n)

        val frames = n / srcCh
        // The resampler reads `mono[j + 1]`, so at least two frames are needed; `carry` is left
        // unchanged for the next buffer.
        if (frames < 2) { dec.releaseOutputBuffer(out, false); continue }
        val mono = FloatArray(frames)
        for (i in 0 until frames) {
          var s = 0f
          for (c in 0 until srcCh) s += pcm[i * srcCh + c] / 32768f
          mono[i] = s / srcCh
        }
        // Linear-resample mono to MusicAudioProcessor.sampleRate.
        val step = srcRate.toDouble() / MusicAudioProcessor.sampleRate
        val produced = ArrayList<Float>(frames * MusicAudioProcessor.sampleRate / srcRate + 2)
        val hi = frames - 1
        while (carry < hi) {
          val j = floor(carry).toInt(); val f = (carry - j).toFloat()
          val prev = if (j == -1) lastSample else mono[j]
          produced.add(prev + (mono[j + 1] - prev) * f)
          carry += step
        }
        // Rebases `carry` onto the next buffer's indices; `lastSample` bridges the gap between
        // buffers.
        carry -= frames; lastSample = mono[frames - 1]

        // append to the pending samples and queue whole frames
        val merged = FloatArray(resampled.size + produced.size)
        System.arraycopy(resampled, 0, merged, 0, resampled.size)
        for (i in produced.indices) merged[resampled.size + i] = produced[i]
        val frameSize = MusicAudioProcessor.frameCount
        var offset = 0
        // Example: with a `frameCount` of 512 and 1300 merged samples, two frames are queued and
        // 276 samples carry over.
        while (MusicAudioProcessor.isGeneration(generation) && merged.size - offset >= frameSize) {
          MusicAudioProcessor.pendingFrames.add(ArrayOps.copyOfRange(offset, offset + frameSize, merged))
          MusicAudioProcessor.queuedSamples.addAndGet(frameSize)
          offset += frameSize
        }
        resampled = ArrayOps.copyOfRange(offset, merged.size, merged)

        dec.releaseOutputBuffer(out, false)
        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
      }

      // wait up to 300 x 10 ms for the queued frames to be consumed
      var waits = 0
      while (MusicAudioProcessor.isGeneration(generation) && MusicAudioProcessor.queuedSamples.get() > 0 && waits < 300) {
        Thread.sleep(10)
        waits++
      }
    } catch (e: Throwable) {
      Log.w("PeaceMusic", "decode failed: $e")
    } finally {
      releaseQuietly(codec, track)
      extractor.release()
      // Only the current generation clears `playing` and calls `onComplete`, so a replaced worker
      // does not end newer playback.
      if (MusicAudioProcessor.isGeneration(generation)) {
        MusicAudioProcessor.playing = false
        MusicAudioProcessor.callback?.onComplete()
      }
    }
  }

  private fun releaseQuietly(codec: MediaCodec?, track: AudioTrack?) {
    // Each release has its own try, so a failing stop on the codec still lets the track be
    // released; either is null if failure came before its creation.
    if (codec != null) { try { codec.stop(); codec.release() } catch (e: Throwable) { } }
    if (track != null) { try { track.stop(); track.release() } catch (e: Throwable) { } }
  }

  /**
   * Reads 480-sample chunks, treated as mono at 48 kHz, until `ScreenAudioCapture.generation`
   * changes; the record is not stopped or released here.
   */
  private fun captureScreen(record: AudioRecord, generation: Int) {
    val pcm = ShortArray(480)
    var resampled = FloatArray(0)
    var carry = 0.0; var lastSample = 0f
    var dbgSum = 0.0; var reads = 0
    try {
      while (ScreenAudioCapture.generation.get() == generation) {
        val read = record.read(pcm, 0, pcm.size)
        // A non-positive read (no data or an error code) rechecks the generation, then backs off 5
        // ms.
        if (read <= 0) { if (ScreenAudioCapture.generation.get() != generation) break; Thread.sleep(5); continue }
        // received-signal meter, raw PCM, BEFORE any conversion (0 = true silence)
        for (i in 0 until read) { val q = pcm[i].toDouble(); dbgSum += q * q }
        reads++
        if (reads % 500 == 0) {
          // The RMS divides by the latest read's count times 500 as the sample total.
          Log.i("PeaceScreenAudio", "captured level " + Math.sqrt(dbgSum / (read * 500.0)).toInt() +
            " (0-32767), queue " + ScreenAudioCapture.queuedSamples.get())
          dbgSum = 0.0
        }

        // Same linear resample to the analysis rate as the music path.
        val step = 48000.0 / ScreenAudioCapture.sampleRate // capture runs at 48 kHz
        val produced = ArrayList<Float>(ScreenAudioCapture.sampleRate * read / 48000 + 2)
        var carryLocal = carry
        val hi = read - 1
        while (carryLocal < hi) {
          val j = floor(carryLocal).toInt(); val f = (carryLocal - j).toFloat()
          val a = if (j == -1) lastSample else pcm[j] / 32768f
          val b = pcm[j + 1] / 32768f
          produced.add(a + (b - a) * f)
          carryLocal += step
        }
        carry = carryLocal - read; lastSample = pcm[hi] / 32768f

        val merged = FloatArray(resampled.size + produced.size)
        System.arraycopy(resampled, 0, merged, 0, resampled.size)
        for (i in produced.indices) merged[resampled.size + i] = produced[i]
        val frameSize = ScreenAudioCapture.frameSize
        var offset = 0
        while (ScreenAudioCapture.generation.get() == generation && merged.size - offset >= frameSize) {
          ScreenAudioCapture.pendingFrames.add(ArrayOps.copyOfRange(offset, offset + frameSize, merged))
          ScreenAudioCapture.queuedSamples.addAndGet(frameSize)
          offset += frameSize
        }
        resampled = ArrayOps.copyOfRange(offset, merged.size, merged)

        // Trim the queue to at most half of sampleRate samples.
        while (ScreenAudioCapture.queuedSamples.get() > ScreenAudioCapture.sampleRate / 2) {
          val dropped = ScreenAudioCapture.pendingFrames.poll() ?: break
          ScreenAudioCapture.queuedSamples.addAndGet(-dropped.size)
        }
      }
    } catch (e: Throwable) {
      Log.w("PeaceScreenAudio", "screen sound capture stopped: $e")
    }
  }
}
