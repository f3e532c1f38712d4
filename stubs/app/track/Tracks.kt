// Stand-ins for player internals named under app.track (not served here); no job reaches them.
package app.track

class AudioRequest(val value: Int)

class TrackEntry(val id: Any?, val entry: Any?)

class TrackHolder(val tracks: List<TrackEntry>, val eventLogger: EventLogger) {
    interface EventLogger {
        fun createEvent(): Any?
        fun send(event: Any?, type: Int, payload: Any?)
    }
}
