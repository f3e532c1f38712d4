package app.media2

import com.google.mediapipe.tasks.core.ErrorListener

/** Records a face-landmarker error on the tracker and frees it for the next frame. */
class LiveErrorListener(private val tracker: FaceMeshTracker) : ErrorListener {
    override fun onError(e: RuntimeException) {
        tracker.message = "error: ${e.javaClass.simpleName} ${e.message}"
        tracker.pending.set(false)
    }
}
