/*
 * Routes several unrelated callback interfaces through one class whose constructor triple picks
 * the behavior: codec ranking, result delivery, a synchronization critical section, packet-list
 * processing, player disposal and task-step handling. Most of the logic sits in invoke, where kind
 * 5 records a track update from a player event, kind 7 reports a failed export and other kinds
 * report a successful export through the holder's result. Owner and argument must have the types
 * the chosen branch casts to, or a ClassCastException follows.
 */
package app.media

import android.media.MediaCodecInfo
import android.util.Log
import app.analytics.PlayerEvent
import app.analytics.PlayerSnapshot
import app.channel.CodecMatcher
import app.channel.ExportError
import app.channel.ExportOutcome
import app.channel.ExportTask
import app.channel.TaskStep
import app.collection.MapUtils
import app.common.CodecConfig
import app.media2.ExportHolder
import app.tuple.MapEntry
import app.util.CodecRanker
import app.util.ResultCallback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.common.base.Preconditions
import com.google.mediapipe.framework.Packet
import com.google.mediapipe.framework.PacketListCallback
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.core.TaskRunner
import com.google.mediapipe.tasks.core.logging.TasksStatsLogger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.videoplayer.VideoPlayer
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

// Shared callback object; [kind] selects which body runs and how [owner] and [argument] are read.
class Dispatcher(@JvmField val kind: Int, @JvmField val owner: Any?, @JvmField val argument: Any?) : CodecRanker, SynchronizationGuard.CriticalSection<Any?>, PacketListCallback, VideoPlayer.DisposeHandler, ResultCallback, TaskStep {
  /**
   * Builds a kind-7 instance with the task as owner and the error as argument, so invoke takes the
   * failure branch; the composition parameter is not stored.
   */
  constructor(pending: ExportTask?, composition: ExportOutcome?, outcome: ExportError?) : this(7, pending, outcome)

  override fun matchCodec(capability: MediaCodecInfo): Int {
    val config = Preconditions.checkNotNull(argument as CodecConfig?)
    // Returns 0 when CodecMatcher accepts the capability for the owner string and config,
    // otherwise Int.MAX_VALUE; a null argument makes checkNotNull throw first.
    return if (CodecMatcher.matches(capability, owner as String?, config)) 0 else Int.MAX_VALUE
  }

  override fun accept(value: Any) {
    val holder = value as ResultSink
    val snapshot = owner as TrackInfo
    val event = snapshot.trackIndex
    val player = argument as ExportRequest?
    holder.deliver(event, snapshot.source as MediaSourceId?, player)
  }

  override fun execute(): Any? {
    return when (kind) {
      // Kind 1 passes the argument as an iterable; every other kind goes to h with the argument as
      // a map.
      1 -> Uploader.e(owner as Uploader?, argument as Iterable<*>?)
      else -> Uploader.h(owner as Uploader?, argument as HashMap<*, *>?)
    }
  }

  override fun invoke(p1: Any?) {
    when (kind) {
      5 -> {
        val req = owner as PlayerSnapshot
        val track = p1 as PlayerEvent
        val source = req.source
        // With no source the event is left unchanged.
        if (source != null) {
          val event = argument as ExportRequest
          val item = Preconditions.checkNotNull(event.item)
          val id = Preconditions.checkNotNull(source)
          val info = track.describer.describe(req.type, id)
          val update = TrackInfo(item, event.trackIndex, info)
          // Modes 0 and 2 both fill mainTrack; any mode outside 0 to 3 drops the built update.
          when (event.mode) {
            0, 2 -> track.mainTrack = update
            1 -> track.altTrack = update
            3 -> track.extraTrack = update
          }
        }
      }
      7 -> {
        // A null composition throws here, before the task is cleared, so no result is sent.
        Preconditions.checkNotNull((owner as ExportTask).composition)
        val holder = p1 as ExportHolder
        val error = argument as ExportError
        // The exporter's task is cleared before the result is sent, on failure as on success.
        holder.state.transformer = null
        Log.e("PeaceReel", "export failed", error)
        // A null error message falls back to the same text that was logged.
        val message = error.message ?: "export failed"
        holder.result.success(MapUtils.entriesToMap(MapEntry("ok", false), MapEntry("error", message)))
      }
      else -> {
        // Reached for every kind other than 5 and 7, so the argument must be an ExportOutcome; the
        // reply carries ok true, the holder path and the outcome duration under durationMs.
        Preconditions.checkNotNull((owner as ExportTask).composition)
        val holder = p1 as ExportHolder
        val outcome = argument as ExportOutcome
        holder.state.transformer = null

        holder.result.success(MapUtils.entriesToMap(
          MapEntry("ok", true),
          MapEntry("path", holder.path),
          MapEntry("durationMs", outcome.duration),
        ))
      }
    }
  }

  override fun onDispose() {
    VideoPlayerPlugin.a(owner as BinaryMessenger?, argument as String?)
  }

  override fun process(packets: List<Packet>) {
    TaskRunner.a(owner as OutputHandler?, argument as TasksStatsLogger?, packets)
  }
}
