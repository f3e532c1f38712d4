package app.ops

import java.io.File

object FileOps {
    /** The whole text of [file], read as UTF-8. */
    @JvmStatic
    fun readText(file: File): String = file.readText(Charsets.UTF_8)
}
