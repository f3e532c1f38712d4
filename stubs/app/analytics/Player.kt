// Stand-ins for player internals named under app.analytics (not served here); no job reaches them.
package app.analytics

import app.media.TrackInfo

class PlayerSnapshot(val source: Any?, val type: Int)

class PlayerEvent(val describer: Describer) {
    fun interface Describer {
        fun describe(type: Int, source: Any): Any?
    }

    var mainTrack: TrackInfo? = null
    var altTrack: TrackInfo? = null
    var extraTrack: TrackInfo? = null
}
