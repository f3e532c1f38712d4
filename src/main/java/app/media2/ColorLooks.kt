package app.media2

/** Colour matrices (4x4, column-major, RGBA) of the reel looks. */
object ColorLooks {
    /** The matrix of [look]; null for "normal" and for names that aren't looks. */
    @JvmStatic
    fun matrix(look: String): FloatArray? = when (look) {
        "mono" -> floatArrayOf(
            0.299f, 0.299f, 0.299f, 0f,
            0.587f, 0.587f, 0.587f, 0f,
            0.114f, 0.114f, 0.114f, 0f,
            0f, 0f, 0f, 1f,
        )
        "warm" -> scale(1.1f, 1.0f, 0.85f)
        "cool" -> scale(0.9f, 1.0f, 1.12f)
        "fade" -> scale(0.9f, 0.9f, 0.9f).also { for (i in 12..14) it[i] = 0.08f }
        else -> null
    }

    private fun scale(r: Float, g: Float, b: Float) = floatArrayOf(
        r, 0f, 0f, 0f,
        0f, g, 0f, 0f,
        0f, 0f, b, 0f,
        0f, 0f, 0f, 1f,
    )
}
