package com.ralnovan.peace_live

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.util.Range
import app.media2.FaceMeshTracker
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.isNull
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class BeautyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val plugin get() = FlutterWebRTCPlugin.sharedSingleton!!

    @Test
    fun holdCameraFpsSetsTheRangeThatTopsOutAtTheCaptureRate() {
        val app = RunningApp.launch()
        val capturer = RunningApp.Camera(arrayOf(Range(15, 30), Range(30, 30), Range(24, 60))).capturer
        plugin.captureVideo("cam", capturer)
        val session = MainActivity.readField(capturer, "currentSession")!!
        val spy = Mockito.spy(MainActivity.readField(session, "captureSession") as CameraCaptureSession)
        session.javaClass.getDeclaredField("captureSession").apply { isAccessible = true }.set(session, spy)

        assertEquals(true, app.call("holdCameraFps", mapOf("trackId" to "cam")).value)
        val request = ArgumentCaptor.forClass(CaptureRequest::class.java)
        Mockito.verify(spy).setRepeatingRequest(request.capture(), isNull(), any())
        assertEquals(Range(30, 30), request.value.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
        assertTrue("cam" in app.activity.heldCameraTracks)
    }

    @Test
    fun holdCameraFpsRefusesWhatIsNoCamera2Capture() {
        val app = RunningApp.launch()
        plugin.captureVideo("screen", Mockito.mock(VideoCapturer::class.java))
        for (id in listOf("", "unknown", "screen")) {
            assertEquals(false, app.call("holdCameraFps", mapOf("trackId" to id)).value)
        }
    }

    @Test
    fun setBeautyFiltersTheTracksFramesAndFeedsTheTracker() {
        val app = RunningApp.launch()
        val camera = RunningApp.Camera(arrayOf(Range(30, 30)))
        val track = plugin.captureVideo("cam", camera.capturer)
        val on = mapOf("trackId" to "cam", "enabled" to true, "smooth" to 0.8, "effect" to 2, "lut" to "identity", "lipR" to 0.9)
        assertEquals(true, app.call("setBeauty", on).value)
        val filter = app.activity.beautyProcessor!!
        assertEquals(0.8f, filter.smoothStrength)
        assertEquals(0.9f, filter.lipRed)
        assertEquals(2, filter.stickerIndex)

        // The first frame makes the tracker, which builds its landmarker on its own thread.
        camera.push(track, camera.frame(500_000))
        val tracker = MainActivity.readField(filter, "tracker") as FaceMeshTracker
        RunningApp.idleUntil { tracker.faceLandmarker != null }
        val input = camera.frame(1_000_000)
        val out = camera.push(track, input)
        assertNotSame(input, out)
        val buffer = out.buffer as VideoFrame.TextureBuffer
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, buffer.type)
        assertEquals(640 to 480, buffer.width to buffer.height)
        assertEquals(90, out.rotation)
        // The landmarker saw the frame (and, with no model here, no face in it).
        assertEquals(640, tracker.frameWidth)
        assertEquals(90, tracker.frameRotation)
        assertEquals(1_000_000L, tracker.lastFrameTime)
        assertTrue(tracker.resultCount > 0)
        assertFalse(tracker.isBusy())

        assertEquals(true, app.call("setBeauty", mapOf("trackId" to "cam", "enabled" to false)).value)
        assertSame(filter, app.activity.beautyProcessor)
        val plain = camera.frame(2_000_000)
        assertSame(plain, camera.push(track, plain))

        // An unknown track detaches the filter, which frees what it made on the capture thread.
        assertEquals(false, app.call("setBeauty", mapOf("trackId" to "gone")).value)
        assertEquals(null, app.activity.beautyProcessor)
        assertSame(plain, camera.push(track, plain))
        RunningApp.idleUntil { tracker.released && tracker.executor.isTerminated }
        assertEquals(null, tracker.faceLandmarker)
    }

    private fun frame(x: Float, landmarkX: Float) = FloatArray(1009).also {
        it[0] = x; it[1] = 0.5f; it[2] = 0.2f; it[3] = 0.25f; it[53] = landmarkX
    }

    @Test
    fun trackerSmoothsSlowMovesAndInterpolatesBetweenFrames() {
        val tracker = FaceMeshTracker(context)
        tracker.pushSample(0L, frame(0.5f, 0.5f))
        // 0.002 in 0.1 s is a slow move (speed 0.1 box widths a second): alpha 0.44, and the
        // landmark, moving as far, 0.44 + 16 * 0.002 / 0.2 = 0.6.
        tracker.pushSample(100_000_000L, frame(0.502f, 0.502f))
        // After a gap of 0.3 s or more nothing is blended.
        tracker.pushSample(500_000_000L, frame(0.6f, 0.6f))
        val out = FloatArray(1009)
        assertFalse("no face yet", tracker.sampleAt(50_000_000L, out))
        tracker.ready = true
        assertTrue(tracker.sampleAt(100_000_000L, out))
        assertEquals(0.50088f, out[0], 1e-6f)
        assertEquals(0.5012f, out[53], 1e-6f)
        tracker.sampleAt(50_000_000L, out)
        assertEquals(0.50044f, out[0], 1e-6f)
        tracker.sampleAt(500_000_000L, out)
        assertEquals(0.6f, out[0], 1e-6f)
        // Outside the kept span the nearest frame is held.
        tracker.sampleAt(900_000_000L, out)
        assertEquals(0.6f, out[0], 1e-6f)
        tracker.sampleAt(-5L, out)
        assertEquals(0.5f, out[0], 1e-6f)
    }

    @Test
    fun theFaceIsLostAfterFourResultsWithoutOne() {
        val tracker = FaceMeshTracker(context)
        val listener = app.media2.LiveResultListener(tracker)
        val image = com.google.mediapipe.framework.image.BitmapImageBuilder(
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)).build()
        fun result(count: Int) = com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult.create(
            if (count == 0) emptyList() else listOf(List(count) {
                com.google.mediapipe.tasks.components.containers.NormalizedLandmark.create(0.3f + 0.4f * (it % 7) / 6, 0.2f + 0.6f * (it % 11) / 10)
            }))
        tracker.lastFrameTime = 42L
        tracker.pending.set(true)
        listener.run(result(478), image)
        assertTrue(tracker.ready)
        assertEquals(42L, tracker.getLatestTimestamp())
        assertFalse(tracker.isBusy())
        // Too few landmarks make no frame and change nothing.
        tracker.lastFrameTime = 43L
        listener.run(result(400), image)
        assertEquals(42L, tracker.getLatestTimestamp())
        repeat(3) { listener.run(result(0), image) }
        assertTrue(tracker.ready)
        listener.run(result(0), image)
        assertFalse(tracker.ready)
        assertEquals(0L, tracker.getLatestTimestamp())
    }

    @Test
    fun theStickerMeshDropsTrianglesFoldedAgainstTheFace() {
        val effect = app.media2.FaceMeshEffect(context)
        val mesh = java.nio.ByteBuffer.wrap(context.assets.open("face_mesh.bin").readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val count = mesh.int
        val triangles = mesh.int
        mesh.position(16)
        val points = FloatArray(count * 2) { mesh.float }
        val indices = ShortArray(triangles * 3) { mesh.short }
        val identity = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
        fun drawn(points: FloatArray): List<Short> {
            effect.render("cat", false, false, points, identity)
            val buffer = MainActivity.readField(effect, "indexBuffer") as java.nio.ShortBuffer
            return List(buffer.capacity()) { buffer.get(it) }
        }
        assertEquals(indices.toList(), drawn(points))
        // A mirrored face keeps every triangle.
        assertEquals(indices.toList(), drawn(FloatArray(points.size) { if (it % 2 == 0) 1f - points[it] else points[it] }))
        // The chin point pulled up past the nose folds its two triangles over the face.
        val chin = 152
        val folded = points.copyOf().also { it[chin * 2 + 1] = 0.3f }
        val kept = indices.toList().chunked(3).filter { chin !in it.map(Short::toInt) }.flatten()
        assertEquals(kept, drawn(folded).take(kept.size))
    }
}
