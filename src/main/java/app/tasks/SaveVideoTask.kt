package app.tasks

import android.util.Log
import com.ralnovan.peace_live.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Saves a video to the gallery off the main thread and replies whether it was saved, on the main
 * thread. [kind] 9 is the gallery save, the one this task runs.
 */
class SaveVideoTask(
    private val activity: MainActivity,
    private val path: String,
    private val name: String,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val saved = try {
            activity.saveVideoToGallery(path, name)
        } catch (e: Throwable) {
            Log.w("PeaceGallery", "save failed: $e")
            false
        }
        activity.runOnUiThread { result.success(saved) }
    }
}
