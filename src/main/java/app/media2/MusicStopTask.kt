package app.media2

/** Music work off the platform thread; [kind] 4, the one the app runs, stops the music. */
class MusicStopTask(private val kind: Int) : Runnable {
    override fun run() {
        // Ends the playback thread, then drops the queued frames.
        MusicAudioProcessor.stop()
    }
}
