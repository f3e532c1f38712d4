package U3

import java.io.File

object b_2 {
    /** The whole text of [file], read as UTF-8. */
    @JvmStatic
    fun G(file: File): String = file.readText(Charsets.UTF_8)
}
