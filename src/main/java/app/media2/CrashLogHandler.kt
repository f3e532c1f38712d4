/*
 * Records an uncaught exception, with the time in milliseconds and the thread name, to logFile,
 * replacing the file's contents. It then hands the exception to the handler it replaced.
 */
package app.media2

import app.ops.CrashText
import com.ralnovan.peace_live.MainActivity
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Writes an uncaught exception's stack trace to a file, then passes the exception on to the
 * previous handler.
 */
class CrashLogHandler(
    private val logFile: File,
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        MainActivity.crashHandlerInstalled
        try {
            val writer = StringWriter()
            throwable.printStackTrace(PrintWriter(writer))
            // Any failure while formatting or writing is swallowed, so the previous handler below
            // still runs.
            logFile.writeText(
                System.currentTimeMillis().toString() + " [" + thread.name + "] " +
                    CrashText.clip(writer.toString()),
                Charsets.UTF_8
            )
        } catch (ignored: Throwable) {
        }
        previousHandler?.uncaughtException(thread, throwable)
    }
}
