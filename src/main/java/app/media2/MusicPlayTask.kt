package app.media2

import android.app.Activity
import app.audio.AudioWorker
import io.flutter.plugin.common.MethodChannel

/**
 * Starts the music at [path]: stops what plays, sets title and volume, starts the decode thread of
 * the new generation, then replies [mixerAttached] (whether the music goes into the call) on the
 * main thread.
 */
class MusicPlayTask(
    private val volume: Float,
    private val mixerAttached: Boolean,
    private val path: String,
    private val title: String,
    private val activity: Activity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        MusicAudioProcessor.stop()
        MusicAudioProcessor.title = title
        MusicAudioProcessor.volume = volume
        MusicAudioProcessor.playing = true
        val thread = Thread(AudioWorker(MusicAudioProcessor.generation.get(), 3, path), "peace-music")
        MusicAudioProcessor.playbackThread = thread
        thread.start()
        activity.runOnUiThread { result.success(mixerAttached) }
    }
}
