// Stand-ins for player internals named under app.media (not served here); no job reaches them.
package app.media

class MediaSourceId

class TrackInfo(val source: Any?, val trackIndex: Int, val info: Any?)

class ExportRequest(val item: Any?, val trackIndex: Int, val mode: Int)

fun interface ResultSink {
    fun deliver(trackIndex: Int, source: MediaSourceId?, request: ExportRequest?)
}

class TaskCommand(val kind: Int, val owner: Any?, val argument: Any?)
