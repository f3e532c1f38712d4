package com.ralnovan.peace_live

/** Screen-share state for the live service. */
object LiveScreenShare {
    /** Tells the running live service whether the screen is shared; false when none runs. */
    @JvmStatic
    fun update(shareOn: Boolean): Boolean = LiveForegroundService.running?.setScreenShare(shareOn) ?: false
}
