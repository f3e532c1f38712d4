/*
 * Handles each landmarker result for the tracker. It updates a latency average and counters, and
 * drops the face after four empty results in a row. Otherwise it turns the first face into
 * features and stores them as a sample. The tracker's pending flag is cleared on every exit,
 * including early returns and caught errors.
 */
package app.media2

import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

class LiveResultListener(private val tracker: FaceMeshTracker) :
    OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> {
    override fun run(result: FaceLandmarkerResult, image: MPImage) {
        try {
            // Latency is clamped to 0..300 ms and folded into a moving average with weight 0.1.
            // For example, an average of 20 and a latency of 120 give 30.
            val latency = (SystemClock.uptimeMillis() - tracker.lastTimestamp)
                .coerceIn(0, 300).toFloat()
            tracker.averageLatencyMs += (latency - tracker.averageLatencyMs) * 0.1f
            tracker.resultCount++
            val faces = result.faceLandmarks()
            if (faces.isEmpty()) {
                // missedFaces counts consecutive results without a face. At 4, the face is
                // dropped and history is cleared under its own lock.
                tracker.missedFaces++
                if (tracker.missedFaces >= 4) {
                    if (tracker.ready) Log.i("PeaceBeauty", "face lost")
                    tracker.ready = false
                    synchronized(tracker.history) { tracker.history.clear() }
                }
                return
            }
            tracker.faceCount++
            tracker.missedFaces = 0
            val features = tracker.buildFrame(tracker.frameRotation, faces[0])
            // Null features store no sample and leave ready unchanged.
            if (features == null) return
            tracker.pushSample(tracker.lastFrameTime, features)
            if (!tracker.ready) Log.i("PeaceBeauty", "FACE FOUND (mesh)")
            tracker.ready = true
        } catch (t: Throwable) {
            tracker.message = "result: ${t.javaClass.simpleName} ${t.message}"
        } finally {
            tracker.pending.set(false)
        }
    }
}
