/*
 * Robolectric tests that drive the app's media calls on the "peace/native" channel and check their
 * replies: muxing a clip with a music file, saving a clip to the gallery, shrinking an image to
 * JPEG, and taking video thumbnails. Each test launches a fresh RunningApp and calls through
 * app.call, which waits for the reply. Fake tracks and frames are registered on Robolectric's
 * media shadows, and track samples are plain strings, so a muxed file reads back as the text of
 * the tracks that were copied into it.
 */
package com.ralnovan.peace_live

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaFilesTest {
    /**
     * Cache folder of the test application; every file the tests name or create lives here.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /**
     * Registers one fake track for path on the shadow extractor, with bytes as its sample data; a
     * mime starting with "video/" gets a 640x360 video format and any other mime a 48 kHz stereo
     * audio format.
     */
    private fun track(path: String, mime: String, bytes: String) {
        val format = if (mime.startsWith("video/")) MediaFormat.createVideoFormat(mime, 640, 360)
            else MediaFormat.createAudioFormat(mime, 48000, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes.toByteArray())
    }

    @Test
    fun muxAvTakesTheVideoTrackAndTheAudioFilesSound() {
        val app = RunningApp.launch()
        val video = File(dir, "v.mp4").path
        val music = File(dir, "m.m4a").path
        val out = File(dir, "out.mp4")
        track(video, "video/avc", "VIDEO")
        // A second track on the same clip stands for the camera's own sound, which must be left
        // out when a music file is given.
        track(video, "audio/mp4a-latm", "CAMERA-SOUND")
        track(music, "audio/mp4a-latm", "MUSIC")
        assertEquals(true, app.call("muxAv", mapOf("video" to video, "audio" to music, "out" to out.path)).value)
        assertEquals("VIDEOMUSIC", out.readText())
        // With audio null the clip's own sound is kept, so the output holds both of the clip's
        // tracks.
        assertEquals(true, app.call("muxAv", mapOf("video" to video, "audio" to null, "out" to out.path)).value)
        assertEquals("VIDEOCAMERA-SOUND", out.readText())
        // No tracks are registered for this path, so the mux fails; its error reads "code:
        // message" and the code begins with "mux".
        val missing = app.call("muxAv", mapOf("video" to File(dir, "none.mp4").path, "audio" to music, "out" to out.path))
        assertTrue(missing.error!!.startsWith("mux:"))
    }

    @Test
    fun saveVideoPutsTheFileInTheGallery() {
        val app = RunningApp.launch()
        // The clip's text is its whole content, so the gallery stream can be compared with it.
        val clip = File(dir, "clip.mp4").apply { writeText("clip") }
        // The gallery here: the row the app inserts is written to this stream.
        val gallery = shadowOf(app.activity.contentResolver)
        val written = java.io.ByteArrayOutputStream()
        // The copy reaches written only if the row the app inserts comes back as id 1 under the
        // video collection.
        gallery.registerOutputStream(android.net.Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), written)
        assertEquals(true, app.call("saveVideo", mapOf("path" to clip.path, "name" to "Reel.mp4")).value)
        assertEquals("clip", written.toString())
        // There must be exactly one insert, carrying the given name and the app's gallery folder.
        val row = gallery.insertStatements.single().contentValues
        assertEquals("Reel.mp4" to "Movies/Peace Live", row.getAsString(MediaStore.Video.Media.DISPLAY_NAME) to row.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        // After the copy, exactly one update sets IS_PENDING back to 0.
        assertEquals(0, gallery.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        // A missing source gives false rather than an error reply, even with no name.
        assertEquals(false, app.call("saveVideo", mapOf("path" to File(dir, "none.mp4").path)).value)
    }

    /**
     * Writes a blank w by h PNG into the cache folder and returns its file.
     */
    private fun image(name: String, w: Int, h: Int) = File(dir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun smallJpegShrinksTheLongerSideAndNeverEnlarges() {
        val app = RunningApp.launch()
        // Decodes the returned JPEG and gives its size; a null reply gives null. For example,
        // 800x600 with max 200 scales by 200/800 to 200x150.
        fun size(path: String, max: Int): Pair<Int, Int>? =
            (app.call("smallJpeg", mapOf("path" to path, "max" to max)).value as ByteArray?)
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { it.width to it.height }
        assertEquals(200 to 150, size(image("wide.png", 800, 600).path, 200))
        assertEquals(150 to 200, size(image("tall.png", 600, 800).path, 200))
        assertEquals(80 to 60, size(image("small.png", 80, 60).path, 200))
        // launch turns off Robolectric's acceptance of invalid image data, so this text fails to
        // decode and the call gives null.
        assertNull(size(File(dir, "none.jpg").apply { writeText("not an image") }.path, 200))
    }

    @Test
    fun videoThumbsSpreadOverTheClip() {
        val app = RunningApp.launch()
        val clip = File(dir, "c.mp4").path
        // The clip lasts 3000 ms, and frames exist only at the microsecond times below.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        for (us in listOf(0L, 1_000_000L, 2_000_000L, 1_500_000L, 1_750_000L)) {
            ShadowMediaMetadataRetriever.addFrame(clip, us, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
        }
        // Later keys of args override "path", which is how the last check points at a missing
        // file. A 640x360 frame at width 120 is expected as 120x67, since 360 * 120 / 640 = 67.5
        // is rounded down.
        fun thumbs(args: Map<String, Any>) = (app.call("videoThumbs", mapOf("path" to clip) + args).value as List<*>)
            .map { (it as ByteArray).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) }.let { t -> t.width to t.height } }
        // toMs 0 is the clip's end: 0, 1000 and 2000 ms.
        assertEquals(List(3) { 120 to 67 }, thumbs(mapOf("count" to 3, "width" to 120)))
        // [1500, 2000] in two steps: 1500 and 1750 ms.
        assertEquals(2, thumbs(mapOf("count" to 2, "fromMs" to 1500, "toMs" to 2000)).size)
        // A clip without metadata gives an empty list, not an error.
        assertEquals(emptyList<Any>(), thumbs(mapOf("path" to File(dir, "none.mp4").path)))
    }
}
