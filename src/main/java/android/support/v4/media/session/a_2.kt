package android.support.v4.media.session

import com.ralnovan.peace_live.LiveForegroundService

/** Screen-share state for the live service. */
object a_2 {
    /** Tells the running live service whether the screen is shared; false when none runs. */
    @JvmStatic
    fun D(shareOn: Boolean): Boolean = LiveForegroundService.running?.setScreenShare(shareOn) ?: false
}
