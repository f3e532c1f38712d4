/*
 * Robolectric tests for music played into a WebRTC call and for the screen's sound captured while
 * it is shared. Decoded music is queued as float frames in MusicAudioProcessor.pendingFrames, with
 * queuedSamples counting the queued samples. Each capture frame sent through the capture
 * post-processing takes music from that queue and adds it to the frame, scaled by the volume and
 * softly limited near full scale. A test first fixes the capture frame size by calling
 * MusicAudioProcessor.process directly, then starts music through the channel. Decoding runs on a
 * playback thread, so the tests poll with RunningApp.idleUntil until the queue has what they need.
 */
package com.ralnovan.peace_live

import android.media.MediaFormat
import android.media.projection.MediaProjection
import app.media2.MusicAudioProcessor
import app.media2.ScreenAudioCapture
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.OrientationAwareScreenCapturer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    /**
     * Cache folder where the fake music files are named.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir
    /**
     * The capture post-processing of the WebRTC plugin's shared instance; it throws if no plugin
     * has been created, so it is only used after launch.
     */
    private val capture get() = FlutterWebRTCPlugin.sharedSingleton!!.audioProcessingController.capturePostProcessing

    /** One 10 ms capture frame at 48 kHz through the capture post-processing; gives its floats. */
    private fun captureFrame(level: Float = 0f): FloatArray {
        // 480 native-order floats of 4 bytes each; the buffer is direct, like the buffers the
        // call's audio passes.
        val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
        // Absolute puts leave the position at 0, so process sees the whole frame.
        repeat(480) { buffer.putFloat(it * 4, level) }
        capture.process(1, 480, buffer)
        // The frame is read back from the same buffer, since process changes it in place.
        return FloatArray(480) { buffer.getFloat(it * 4) }
    }

    /** A music file of 48 kHz stereo PCM whose frames are [frames]; the decoder hands the PCM on. */
    private fun music(name: String, frames: ShortArray): String {
        val path = File(dir, name).path
        // Each frame is two equal shorts, left and right, so 4 bytes a frame.
        val pcm = ByteBuffer.allocate(frames.size * 4).order(ByteOrder.nativeOrder())
        frames.forEach { pcm.putShort(it); pcm.putShort(it) }
        // array() gives the whole backing array whatever the position, so all the PCM becomes the
        // track's data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw-test", 48000, 2), pcm.array())
        // The decoder for this made-up mime copies each input buffer to its output, so the decoded
        // PCM is exactly the track's bytes.
        ShadowMediaCodec.addDecoder("audio/raw-test", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        return path
    }

    @Test
    fun musicPlaysIntoTheCallAndTellsDartItsEnd() {
        val app = RunningApp.launch()
        // The call's capture runs at 48 kHz, in frames of 480 samples.
        MusicAudioProcessor.process(1, 480, ByteBuffer.allocate(480 * 4))
        // A ramp of 0.5 s whose every 10 ms frame starts at 0.
        val path = music("song.raw", ShortArray(24000) { (it % 480 * 8).toShort() })
        assertEquals(true, app.call("musicPlay", mapOf("path" to path, "title" to "Song", "volume" to 1.0)).value)
        assertEquals(mapOf("playing" to true, "paused" to false, "title" to "Song", "volume" to 1.0), app.call("musicState").value)
        // A second play of the same song; if both copies were mixed, the last sample below would
        // be near 100 + 2 * 3832.
        app.call("musicPlay", mapOf("path" to path, "title" to "Song", "volume" to 1.0))
        captureFrame()
        // Waits for three frames' worth of music (1440 samples), so the next capture frame surely
        // has some.
        RunningApp.idleUntil { MusicAudioProcessor.queuedSamples.get() >= 480 * 3 }
        // Mixed in once, though played twice: the music adds its samples at volume * 32767.
        val mixed = captureFrame(100f)
        assertEquals(100f, mixed[0], 0.5f)
        // Sample 479 of each ramp frame is 479 * 8 = 3832; at volume 1 it is scaled by
        // 32767/32768, giving about 3831.9 on top of the input's 100.
        assertEquals(100f + 479 * 8, mixed[479], 1f)
        app.call("musicPause")
        val queued = MusicAudioProcessor.queuedSamples.get()
        // Silent input stays exactly 0 while paused.
        assertEquals(0f, captureFrame()[300], 0f)
        // Paused, nothing is taken from the queue (the decoder may still add to it).
        assertTrue(MusicAudioProcessor.queuedSamples.get() >= queued)
        app.call("musicResume")
        app.call("musicVolume", mapOf("volume" to 0.5))
        assertEquals(0.5, (app.call("musicState").value as Map<*, *>)["volume"])
        // Feeds frames to drain the queue until the playback thread reports the end; each
        // idleUntil(50) { false } only runs the main looper for about 50 ms.
        while (MusicAudioProcessor.queuedSamples.get() > 0 || MusicAudioProcessor.playing) {
            captureFrame()
            RunningApp.idleUntil(50) { false }
        }
        assertTrue(RunningApp.idleUntil { app.heard("onMusicComplete").isNotEmpty() })
        // The end is announced exactly once.
        assertEquals(1, app.heard("onMusicComplete").size)
    }

    @Test
    fun aStoppedOrBrokenSongEnds() {
        val app = RunningApp.launch()
        app.call("musicPlay", mapOf("path" to File(dir, "none.mp3").path))
        assertTrue(RunningApp.idleUntil { app.heard("onMusicComplete").size == 1 })
        // 480000 frames at 48 kHz is ten seconds, long enough to still be playing when stopped.
        app.call("musicPlay", mapOf("path" to music("long.raw", ShortArray(480_000) { 1000 })))
        RunningApp.idleUntil { MusicAudioProcessor.queuedSamples.get() > 0 }
        app.call("musicStop")
        RunningApp.idleUntil { MusicAudioProcessor.playbackThread == null }
        // A stopped song says nothing more, and its queue is gone.
        RunningApp.idleUntil(300) { false }
        // Stopping adds no second onMusicComplete beyond the one from the missing file.
        assertEquals(1, app.heard("onMusicComplete").size)
        assertEquals(0, MusicAudioProcessor.queuedSamples.get())
        assertEquals(false, (app.call("musicState").value as Map<*, *>)["playing"])
    }

    @Test
    fun musicIsResampledToTheCaptureRate() {
        val app = RunningApp.launch()
        // Frames of 160 samples per 10 ms set a capture rate of 16 kHz.
        MusicAudioProcessor.process(1, 160, ByteBuffer.allocate(160 * 4))
        app.call("musicPlay", mapOf("path" to music("ramp.raw", ShortArray(4800) { (it * 4).toShort() })))
        RunningApp.idleUntil { MusicAudioProcessor.pendingFrames.isNotEmpty() }
        // 48 kHz to 16 kHz keeps every third sample of the mono mix.
        val first = MusicAudioProcessor.pendingFrames.peek()!!
        assertEquals(160, first.size)
        // Frame sample i of the output is input frame 3i, whose value is 3i * 4 = 12i on both
        // channels; the mono mix keeps 12i, divided by 32768. For example, sample 1 is 12 / 32768.
        assertEquals(List(160) { it * 12 / 32768f }, first.toList())
        app.call("musicStop")
    }

    @Test
    fun loudMixesAreSoftlyLimited() {
        // Resets the processor, then sets its state by hand with no song or thread behind it.
        MusicAudioProcessor.stop()
        MusicAudioProcessor.playing = true
        MusicAudioProcessor.volume = 1f
        MusicAudioProcessor.process(1, 4, ByteBuffer.allocate(16))
        MusicAudioProcessor.pendingFrames.add(floatArrayOf(0.25f, 0.5f, -1f, 1f))
        // Adding to pendingFrames directly doesn't count the samples, so the count is set to match
        // the four.
        MusicAudioProcessor.queuedSamples.set(4)
        val buffer = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder())
        floatArrayOf(0f, 20000f, -20000f, 32767f).forEachIndexed { i, v -> buffer.putFloat(i * 4, v) }
        MusicAudioProcessor.process(1, 4, buffer)
        val out = FloatArray(4) { buffer.getFloat(it * 4) }
        // 0 + 0.25 * 32767 = 8191.75 is below the 24576 knee, so it passes unchanged.
        assertEquals(8191.75f, out[0], 0.01f)
        // Above 24576 the excess x (in units of 8191) is bent to x / (1 + x).
        val x = (20000f + 16383.5f - 24576f) / 8191f
        // 20000 + 0.5 * 32767 = 36383.5, so x = 11807.5 / 8191 ≈ 1.44 and the output is about
        // 24576 + 8191 * 0.59 ≈ 29412.
        assertEquals(24576f + 8191f * x / (1 + x), out[1], 0.5f)
        // -20000 - 32767 = -52767 is bent the same way on the negative side, staying between
        // -24576 and -32767.
        assertEquals(-out[2] > 24576f && -out[2] < 32767f, true)
        assertTrue(out[3] < 32767f)
        assertEquals(0, MusicAudioProcessor.queuedSamples.get())
        MusicAudioProcessor.stop()
    }

    @Test
    @Config(shadows = [PlaybackCaptureShadow::class])
    fun screenSoundIsMixedInWhileTheScreenIsShared() {
        val app = RunningApp.launch()
        // Before any screen is shared, there is nothing to capture and the call gives false.
        assertEquals(false, app.call("screenAudio", mapOf("on" to true)).value)
        val projection = Mockito.mock(MediaProjection::class.java, Mockito.RETURNS_DEEP_STUBS)
        Mockito.`when`(projection.projection.canProjectAudio()).thenReturn(true)
        var stop: MediaProjection.Callback? = null
        // Keeps the callback the app registers on the projection, so the test can stop the
        // projection later.
        Mockito.doAnswer { stop = it.getArgument(0); null }.`when`(projection).registerCallback(any(), any())
        OrientationAwareScreenCapturer.startCapture(projection)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Every read gives 16384, half of full scale; the 5 ms sleep keeps the capture
                // thread from spinning.
                data.fill(16384, offset, offset + size)
                Thread.sleep(5)
                return size
            }
        })
        captureFrame()
        assertEquals(true, app.call("screenAudio", mapOf("on" to true)).value)
        // Turning it on a second time still gives true, and the check below shows the sound is not
        // mixed in twice.
        assertEquals(true, app.call("screenAudio", mapOf("on" to true)).value)
        // 0.7 * 32767 = 22936.9, so half-scale sound adds about 11468 to a silent frame.
        RunningApp.idleUntil { ScreenAudioCapture.queuedSamples.get() >= 480 }
        // Half scale sound, mixed in once at 0.7 of full scale.
        assertEquals(0.5f * 22936.9f, captureFrame()[200], 1f)

        app.call("screenAudio", mapOf("on" to false))
        RunningApp.idleUntil { !ScreenAudioCapture.capturing && ScreenAudioCapture.captureThread == null }
        // Once off and the thread is gone, silent frames stay exactly 0.
        assertEquals(0f, captureFrame()[200], 0f)

        stop!!.onStop()
        // The system stopping the projection makes the app tell Dart onMirrorStopped, with no
        // arguments.
        assertEquals(listOf(null), app.heard("onMirrorStopped"))
    }
}
