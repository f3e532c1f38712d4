package app.audio

import com.ralnovan.peace_live.MainActivity

/** Tells Dart, on the main thread, that the music ended. [kind] 3 is the music's end. */
class AudioCallback(private val activity: MainActivity, private val kind: Int) : playback.AudioCallback {
    override fun onComplete() {
        activity.runOnUiThread { activity.channel?.invokeMethod("onMusicComplete", null) }
    }
}
