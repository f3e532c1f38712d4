// Stand-in for the export library's time helper, named under app.* (not served here).
package app.util

object TimeUtil {
    /** Milliseconds to microseconds; the unset and end-of-source markers pass unchanged. */
    fun msToUs(ms: Long): Long =
        if (ms == Long.MIN_VALUE || ms == Long.MIN_VALUE + 1) ms else ms * 1000
}
