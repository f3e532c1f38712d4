/*
 * Exercises the reel export end to end under Robolectric: each test launches the app, sends
 * exportReel with a map of parts and options, and checks the reply, the exportProgress value and
 * the composition given to the export task. The export task is the stub that encodes nothing, so
 * input files only need to exist, and its progress rises 10 points every 100 ms until it
 * completes. composition() returns while an export is still running, so the test cancels it before
 * building the next one.
 */
package com.ralnovan.peace_live

import android.graphics.Bitmap
import app.audio.VolumeMap
import app.channel.SequenceBuilder
import app.effect.BrightnessEffect
import app.effect.OverlayEffect
import app.effect.Presets
import app.media2.ColorLookEffect
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir
    /**
     * Holds plain text, not video: the stub export task only checks that an input path exists.
     */
    private val clip = File(dir, "clip.mp4").apply { writeText("video") }
    /**
     * A decodable PNG, used both as an image part and as the watermark.
     */
    private val photo = File(dir, "photo.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private val song = File(dir, "song.m4a").apply { writeText("music") }
    private val out = File(dir, "reel.mp4").path

    /**
     * Extra pairs are added with Map.plus, so one keyed out or parts replaces the default. The
     * default reel is a 3 s cut of the clip (1000 to 4000 ms) plus a 2 s image, 5000 ms in all.
     */
    private fun reel(vararg extra: Pair<String, Any?>) = mapOf(
        "out" to out,
        "parts" to listOf(
            mapOf("path" to clip.path, "startMs" to 1000, "endMs" to 4000),
            mapOf("path" to photo.path, "kind" to "image", "durationMs" to 2000),
        ),
    ) + extra

    @Test
    fun aReelIsExportedWithItsProgress() {
        val app = RunningApp.launch()
        // -1 means no export is running.
        assertEquals(-1, app.call("exportProgress").value)
        val reply = app.send("exportReel", reel())
        // Waits for at least three 10-point steps, so the check below sees an export in progress
        // rather than one not yet begun or already done.
        RunningApp.idleUntil { (app.call("exportProgress").value as Int) >= 30 }
        val progress = app.call("exportProgress").value as Int
        assertTrue(progress in 30..90)
        assertTrue(RunningApp.idleUntil { reply.done })
        // 3000 ms from the clip's cut plus 2000 ms from the image, as a Long.
        assertEquals(mapOf("ok" to true, "path" to out, "durationMs" to 5000L), reply.value)
        // Once the export completes, progress goes back to -1.
        assertEquals(-1, app.call("exportProgress").value)
    }

    @Test
    fun aCancelledExportStops() {
        val app = RunningApp.launch()
        val reply = app.send("exportReel", reel())
        RunningApp.idleUntil { (app.call("exportProgress").value as Int) > 0 }
        // Cancelled after the first step, while the export is still running.
        app.call("exportCancel")
        assertEquals(-1, app.call("exportProgress").value)
        RunningApp.idleUntil(500) { reply.done }
        // After a cancel the reply is never answered, with neither success nor error.
        assertEquals(false, reply.done)
    }

    @Test
    fun badSetupsAndMissingInputsFail() {
        val app = RunningApp.launch()
        // Uses call, not send, because each invalid request is answered at once with ok false and
        // an error text.
        fun error(args: Map<String, Any?>) = (app.call("exportReel", args).value as Map<*, *>).let {
            assertEquals(false, it["ok"]); it["error"] as String
        }
        // An x of 1.5 is refused, while 0.5 and -0.5 pass in theCompositionFollowsTheReel.
        error(reel("texts" to listOf(mapOf("text" to "hi", "x" to 1.5))))
        // A zero image duration is refused, though an image with no duration at all is accepted in
        // the last composition check.
        error(mapOf("out" to out, "parts" to listOf(mapOf("path" to photo.path, "kind" to "image", "durationMs" to 0))))
        // A missing input fails, and the message names the file.
        assertTrue(error(mapOf("out" to out, "parts" to listOf(mapOf("path" to File(dir, "gone.mp4").path, "endMs" to 10)))).contains("gone.mp4"))
        // None of the failures leaves an export running.
        assertEquals(-1, app.call("exportProgress").value)
    }

    /**
     * Returns as soon as the export task holds a composition, without waiting for the export to
     * end. The cast is needed because the stub's Composition keeps its sequences as List<Any>.
     */
    private fun composition(app: RunningApp, args: Map<String, Any?>): List<SequenceBuilder.Sequence> {
        app.send("exportReel", args)
        RunningApp.idleUntil { app.activity.exporter?.transformer != null }
        @Suppress("UNCHECKED_CAST")
        return app.activity.exporter!!.transformer!!.composition!!.sequences as List<SequenceBuilder.Sequence>
    }

    @Test
    fun theCompositionFollowsTheReel() {
        val app = RunningApp.launch()
        val sequences = composition(app, reel("music" to song.path, "musicVolume" to 0.4, "originalVolume" to 0.5,
            "brightness" to 0.2, "look" to "mono", "texts" to listOf(mapOf("text" to " hi ", "x" to 0.5, "y" to -0.5)),
            "watermark" to photo.path))
        // The first sequence holds the reel's parts in order: the clip, then the image.
        val (video, image) = sequences[0].items
        // The music loops under the clips, which play once.
        assertEquals(listOf(false, true), sequences.map { it.isLooping })
        // Milliseconds become microseconds: 1000 ms is 1_000_000 us.
        assertEquals(1_000_000L to 4_000_000L, video.mediaItem.clipping.let { it.startPositionUs to it.endPositionUs })
        assertEquals(2000L, image.mediaItem.local!!.imageDurationMs)
        val effects = video.effects.videoEffects
        // The effects come in this order. Scaling is always there, brightness 0.2 adds
        // BrightnessEffect, look mono adds ColorLookEffect, and text or watermark adds
        // OverlayEffect.
        assertEquals(listOf(Presets::class, BrightnessEffect::class, ColorLookEffect::class, OverlayEffect::class), effects.map { it::class })
        // Two overlays: the text and the watermark bitmap.
        assertEquals(2, (effects[3] as OverlayEffect).overlays.size)
        // The output is scaled to 720 by 1280.
        assertEquals(720 to 1280, (effects[0] as Presets).let { it.width to it.height })
        // curves is keyed by input channel count. The two-channel curve's first gain, channel 0 to
        // output 0, carries originalVolume 0.5.
        assertEquals(0.5f, (video.effects.audioProcessors.single() as VolumeMap).curves[2]!!.gains[0])
        // An image part has no sound, so it gets no volume processor.
        assertTrue(image.effects.audioProcessors.isEmpty())
        // The music is clipped to the parts' 5 s, at its own volume, without video.
        val music = sequences[1].items.single()
        // The music ends at the parts' total, 5 s as 5_000_000 us.
        assertEquals(5_000_000L, music.mediaItem.clipping.endPositionUs)
        assertTrue(music.removeVideo)
        // The music's one-channel curve carries musicVolume 0.4.
        assertEquals(0.4f, (music.effects.audioProcessors.single() as VolumeMap).curves[1]!!.gains[0])
        app.call("exportCancel")

        // An original volume of 0 drops the clip's audio track. Look normal adds no effect, which
        // leaves only the scaling.
        val silent = composition(app, reel("music" to song.path, "originalVolume" to 0.0, "look" to "normal"))
        assertTrue(silent[0].items[0].removeAudio)
        assertEquals(listOf(Presets::class), silent[0].items[0].effects.videoEffects.map { it::class })
        app.call("exportCancel")
        // Without music the clips keep their sound as it is.
        val plain = composition(app, reel("originalVolume" to 0.3))
        // With no music there is no second sequence.
        assertEquals(1, plain.size)
        assertTrue(plain[0].items[0].effects.audioProcessors.isEmpty())
        // exportCancel answers with a null value.
        assertNull(app.call("exportCancel").value)
        // A clip without an end leaves the music unclipped.
        val open = composition(app, reel("music" to song.path) + ("parts" to listOf(mapOf("path" to clip.path, "startMs" to 1000),
            mapOf("path" to photo.path, "kind" to "image"))))
        // Long.MIN_VALUE is the stub clipping's default end, the same value the clip's own unset
        // end has.
        assertEquals(Long.MIN_VALUE, open[1].items.single().mediaItem.clipping.endPositionUs)
        app.call("exportCancel")
    }
}
