/*
 * Turns the export task's two end callbacks into Dispatcher calls: success builds one with a
 * leading 0 and the outcome, failure one with the outcome and error, each invoked with this
 * holder.
 */
package app.media2

import app.channel.ExportError
import app.channel.ExportOutcome
import app.channel.ExportTask
import app.channel.PendingResult
import app.media.Dispatcher
import io.flutter.plugin.common.MethodChannel

/** The listener of one export: its end reaches Dispatcher, which answers [result]. */
class ExportHolder(val state: VideoExporter, val result: MethodChannel.Result, val path: String) : PendingResult {
    override fun onCompleted(task: ExportTask, outcome: ExportOutcome) {
        Dispatcher(0, task, outcome).invoke(this)
    }

    override fun onError(task: ExportTask, outcome: ExportOutcome, error: ExportError) {
        Dispatcher(task, outcome, error).invoke(this)
    }
}
