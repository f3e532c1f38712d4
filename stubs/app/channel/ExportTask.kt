// Stand-in for the export library's export task, named under app.* (not served here). It is an
// encoder, and no encoder runs here: it encodes nothing and writes no file. Started with a
// composition and an output path, it reports through its listeners on the looper it was built on:
// an ExportError when an input file is missing, else, after progress steps of 10 % every 100 ms,
// completion with the composition's duration (clipped lengths and image durations of the main
// sequence).
package app.channel

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import app.progress.ProgressHolder
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture
import java.io.File

class ExportOutcome(val duration: Long)

class ExportError(message: String) : Exception(message)

/** An export's listener: told once how it ended. */
interface PendingResult {
    fun onCompleted(task: ExportTask, outcome: ExportOutcome)
    fun onError(task: ExportTask, outcome: ExportOutcome, error: ExportError)
}

class ExportTaskBuilder(val context: Context) {
    var videoMimeType: String? = null
    var audioMimeType: String? = null
    var encoderFactory: VideoEncoderBuilder? = null
    var modes: ImmutableList<Int> = ImmutableList.of()
    val listeners = ArrayList<PendingResult>()
    fun build() = ExportTask(Looper.myLooper() ?: Looper.getMainLooper(), listeners.toList())
}

class ExportTask(val looper: Looper, private val listeners: List<PendingResult>) {
    fun interface ExitListener {
        fun onFinished(reason: Int)
    }

    /** The running export: one progress step a run, then completion. */
    inner class Pipeline(private val durationMs: Long) : Runnable {
        override fun run() {
            percent += 10
            if (percent < 100) {
                handler.postDelayed(this, 100)
                return
            }
            pipeline = null
            val outcome = ExportOutcome(durationMs)
            future?.set(outcome)
            for (l in listeners) l.onCompleted(this@ExportTask, outcome)
        }

        fun stop() = handler.removeCallbacks(this)
    }

    private val handler = Handler(looper)
    private var percent = 0
    var composition: CompositionBuilder.Composition? = null
    var pipeline: Pipeline? = null
    var future: SettableFuture<ExportOutcome>? = null
    var exitListener: ExitListener? = null

    fun start(composition: CompositionBuilder.Composition, path: String) {
        check(Looper.myLooper() == looper) { "Export task accessed on the wrong thread" }
        this.composition = composition
        future = SettableFuture.create()
        val items = composition.sequences.flatMap { (it as SequenceBuilder.Sequence).items }
        val missing = items.mapNotNull { it.mediaItem.local?.uri?.path }.firstOrNull { !File(it).exists() }
        if (missing != null) {
            val error = ExportError("input not found: $missing")
            handler.post {
                future?.setException(error)
                for (l in listeners) l.onError(this, ExportOutcome(0), error)
            }
            return
        }
        pipeline = Pipeline(durationMs(composition.sequences[0] as SequenceBuilder.Sequence))
            .also { handler.post(it) }
    }

    private fun durationMs(sequence: SequenceBuilder.Sequence) = sequence.items.sumOf { item ->
        val local = item.mediaItem.local
        val clipping = item.mediaItem.clipping
        if (local != null && local.imageDurationMs != Long.MIN_VALUE + 1) {
            local.imageDurationMs
        } else {
            val endUs = if (clipping.endPositionUs != Long.MIN_VALUE) clipping.endPositionUs
                else sourceDurationMs(local?.uri?.path) * 1000
            (endUs - clipping.startPositionUs) / 1000
        }
    }

    private fun sourceDurationMs(path: String?): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        } finally {
            retriever.release()
        }
    }

    /** 2 while an export runs, with its percentage in [holder]; 0 when none runs. */
    fun getProgress(holder: ProgressHolder): Int {
        if (pipeline == null) return 0
        holder.value = percent
        return 2
    }

    fun getState(holder: ProgressHolder) = getProgress(holder)

    fun isAttached() = exitListener != null

    fun reset() {
        composition = null
        future = null
        percent = 0
    }
}
