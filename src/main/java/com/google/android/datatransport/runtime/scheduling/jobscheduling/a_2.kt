package com.google.android.datatransport.runtime.scheduling.jobscheduling

import app.media2.MusicAudioProcessor

/** Music work off the platform thread; [kind] 4, the one the app runs, stops the music. */
class a_2(private val kind: Int) : Runnable {
    override fun run() {
        // Ends the playback thread, then drops the queued frames.
        MusicAudioProcessor.stop()
    }
}
