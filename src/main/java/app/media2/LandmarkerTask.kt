/*
 * Runs one lifecycle step for a tracker's landmarker. Mode 0 closes and clears the current
 * instance. Any other mode builds a live-stream instance for one face, trying GPU and then CPU and
 * stopping at the first one that builds. Results and errors go to listener objects bound to the
 * tracker. If both delegates fail, status becomes UNAVAILABLE and message keeps the last failure.
 */
package app.media2

import android.util.Log
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

/** Task that closes the FaceLandmarker (mode 0) or creates it (any other mode). */
class LandmarkerTask(private val tracker: FaceMeshTracker, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) {
            try {
                // Errors from close are ignored, so the field below is cleared regardless.
                tracker.faceLandmarker?.close()
            } catch (ignored: Throwable) {
            }
            tracker.faceLandmarker = null
            return
        }
        for (delegate in listOf(
            Delegate.GPU,
            Delegate.CPU
        )) {
            try {
                val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder().setModelAssetPath("face_landmarker.task")
                            .setDelegate(delegate).build()
                    )
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.5f)
                    .setMinFacePresenceConfidence(0.5f)
                    .setMinTrackingConfidence(0.5f)
                    .setResultListener(LiveResultListener(tracker))
                    .setErrorListener(LiveErrorListener(tracker))
                    .build()
                val instance = FaceLandmarker.createFromOptions(tracker.context, options)
                // When tracker.released is true, the new instance is closed and not stored. Either
                // way, no further delegate is tried.
                if (tracker.released) {
                    instance.close()
                } else {
                    tracker.faceLandmarker = instance
                    tracker.status = "ready on $delegate"
                    Log.i("PeaceBeauty", "mesh tracker ready on $delegate")
                }
                return
            } catch (e: Throwable) {
                // Walks to the deepest cause, stopping at a throwable that names itself as its
                // cause, so the underlying reason is reported next to the outer one.
                var root: Throwable = e
                while (root.cause != null && root.cause !== root) {
                    root = root.cause!!
                }
                tracker.message =
                    "build $delegate: ${e.javaClass.simpleName} ${e.message} | root: ${root.message}"
                Log.w("PeaceBeauty", "mesh tracker $delegate failed", e)
            }
        }
        // Reached only when every delegate threw, since a successful build returns early.
        tracker.status = "UNAVAILABLE"
    }
}
