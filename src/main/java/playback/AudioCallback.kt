package playback

/** Told when the music's decode reaches its end. */
interface AudioCallback {
    fun onComplete()
}
