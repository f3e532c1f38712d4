// Stand-ins for player internals named under app.channel (not served here); no job reaches them.
package app.channel

interface EventSession

interface StateListener

interface TrackSink {
    fun onResult(result: PendingResult)
}
