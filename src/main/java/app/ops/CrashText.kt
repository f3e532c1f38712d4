package app.ops

/** Crash text as it is kept and reported. */
object CrashText {
    private const val MAX_CHARS = 16_000

    /** The text without surrounding blank space, cut to its first MAX_CHARS characters. */
    @JvmStatic
    fun clip(text: String): String = text.trim().take(MAX_CHARS)
}
