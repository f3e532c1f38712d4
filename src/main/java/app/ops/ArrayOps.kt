package app.ops

object ArrayOps {
    /** The samples of [array] from [from] up to, not including, [to]. */
    fun copyOfRange(from: Int, to: Int, array: FloatArray): FloatArray = array.copyOfRange(from, to)
}
