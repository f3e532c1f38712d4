/*
 * A harness that runs the app under Robolectric as a device and its Dart side would. It wraps a
 * MainActivity that has been set up and sends calls into the "peace/native" channel as though they
 * came from Dart. Every call the app makes to Dart is recorded in heard. call sends a method,
 * drives the main looper with idleUntil until the reply arrives, then delivers any service intents
 * the app started, since Robolectric only queues them. The service controllers and the start
 * counter live in the companion, so all instances share them, and launch clears the controllers.
 * Camera registers a fake front camera with the shadow CameraManager and opens it through WebRTC's
 * Camera2Capturer.
 */
package com.ralnovan.peace_live

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Range
import android.util.Size
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.Camera2Capturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

/**
 * The app as it runs under Robolectric: its activity, the Dart side of the "peace/native" channel
 * (calls, and the calls that native code makes to Dart), and the device's part: starting services,
 * and a camera.
 */
class RunningApp(val controller: ActivityController<MainActivity>) {
    /**
     * Filled by exactly one of the result callbacks. Each callback sets done last, and done is
     * volatile, so once the polling loop sees done, value or error are visible as well.
     */
    class Reply {
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
    }

    val activity: MainActivity get() = controller.get()
    /**
     * Copy-on-write, so filtering iterates over a snapshot while calls keep arriving.
     */
    val heard = CopyOnWriteArrayList<MethodCall>()
    /**
     * Needs the Flutter engine that setup() created; the !! throws without it.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        // Every message the app sends to Dart is recorded here and never answered.
        messenger.setDartReceiver { _, call -> heard.add(call) }
    }

    /**
     * Throws IllegalStateException if no reply comes within timeoutMs. Services are delivered
     * after the reply, so any service the call started has already run its start command when call
     * returns.
     */
    fun call(method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
        val reply = send(method, args)
        check(idleUntil(timeoutMs) { reply.done }) { "no reply to $method" }
        deliverServices()
        return reply
    }

    /** Sends a call without waiting for its reply. */
    fun send(method: String, args: Any? = null): Reply {
        val reply = Reply()
        messenger.sendFromDart("peace/native", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result; reply.done = true }
            override fun error(code: String, message: String?, details: Any?) { reply.error = "$code: $message"; reply.done = true }
            override fun notImplemented() { reply.notImplemented = true; reply.done = true }
        })
        return reply
    }

    /**
     * Arguments of every recorded call to method, in arrival order; a call without arguments shows
     * as null, as in listOf(null).
     */
    fun heard(method: String) = heard.filter { it.method == method }.map { it.arguments }

    /** The system's part: each service intent the app sent reaches its service, made as needed. */
    fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Drains the started-service queue until it is empty, so intents sent during a start
            // command are delivered too.
            val intent = app.nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // One controller per service class, created at its first intent and reused for later
            // ones.
            val service = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            // startId grows across all services and all launches.
            service.withIntent(intent).startCommand(0, ++startId)
            // A service that stopped itself is destroyed and forgotten, so its next intent creates
            // a new instance.
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(type)?.destroy()
        }
    }

    /** The device's front camera with these AE ranges, capturing at 30 fps through the real Camera2 capturer. */
    class Camera(ranges: Array<Range<Int>>) {
        private val context = RuntimeEnvironment.getApplication()
        private val thread = SurfaceTextureHelper.create("camera", null)
        val capturer = Camera2Capturer(context, addCamera(ranges), null)

        init {
            capturer.initialize(thread, context, object : CapturerObserver {
                override fun onCapturerStarted(success: Boolean) {}
                override fun onCapturerStopped() {}
                override fun onFrameCaptured(frame: VideoFrame) {}
            })
            // 1280x720 at 30 fps matches the only output size the fake camera offers.
            capturer.startCapture(1280, 720, 30)
            // Waits until the capturer's currentSession field is set, meaning the session has
            // opened; the result is ignored, so a camera that never opens is not reported here.
            idleUntil { MainActivity.readField(capturer, "currentSession") != null }
        }

        /**
         * Always registers under id "0": a front camera with sensor orientation 270 whose stream
         * map offers only 1280x720 for SurfaceTexture output.
         */
        private fun addCamera(ranges: Array<Range<Int>>): String {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).apply {
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges)
                set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                val sizes = Mockito.mock(StreamConfigurationMap::class.java)
                Mockito.`when`(sizes.getOutputSizes(SurfaceTexture::class.java)).thenReturn(arrayOf(Size(1280, 720)))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes)
                set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
                set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf())
                set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf())
            }
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", chars)
            return "0"
        }

        /**
         * A 640x480 OES texture frame with texture id 7, an identity matrix, rotation 90 and the
         * given timestamp.
         */
        fun frame(timeNs: Long) = VideoFrame(
            TextureBufferImpl(640, 480, VideoFrame.TextureBuffer.Type.OES, 7, Matrix(), thread.handler, null, null), 90, timeNs)

        /** [frame] through [track] on the capture thread; gives what the track sends on. */
        fun push(track: LocalVideoTrack, frame: VideoFrame): VideoFrame {
            var out: VideoFrame? = null
            val done = CountDownLatch(1)
            // Runs on the camera's handler thread, where captured frames arrive; the latch blocks
            // the caller until the track has returned its result.
            thread.handler.post { out = track.onFrameCaptured(frame); done.countDown() }
            done.await()
            return out!!
        }
    }

    companion object {
        /**
         * Shared by every RunningApp in the process; launch clears the map but not startId.
         */
        private val services = HashMap<Class<out Service>, ServiceController<out Service>>()
        private var startId = 0

        /** Launches the app on a device with picture-in-picture, [intent] its launch intent. */
        fun launch(intent: Intent? = null): RunningApp {
            services.clear()
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
            // As on a device, data that isn't an image decodes to nothing.
            ShadowBitmapFactory.setAllowInvalidImageData(false)
            // setup() takes the activity through create, start and resume before the harness is
            // built.
            return RunningApp(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }

        /** Runs the main looper, its clock 10 ms a step, until [done] or the timeout. */
        fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
            // The deadline is in real time, while each step also advances the looper's clock by 10
            // ms.
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                // done is checked after each step, so at least one step runs even with a timeout
                // of 0.
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                // Real time for other threads, such as decoders or capture threads, to make
                // progress between steps.
                Thread.sleep(2)
            }
        }
    }
}
