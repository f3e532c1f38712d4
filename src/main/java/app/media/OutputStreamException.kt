/*
 * Defines an IOException subtype that passes message and cause through, builds a file-pair
 * message, or wraps an IndexOutOfBoundsException with a fixed out-of-space text.
 */
package app.media

import java.io.File
import java.io.IOException

open class OutputStreamException : IOException {
  constructor(message: String?, cause: Throwable?) : super(message, cause)
  constructor(message: String?) : super(message)
  constructor(cause: Throwable?) : super(cause)
// message reads "<from> -> <to>: <message>", the arrow part only when a target file is given
constructor(from: File, to: File?, message: String): super(buildString {
    append(from.toString())
    if (to != null) {
        append(" -> ")
        append(to)
    }
    append(": ")
    append(message)
})
  constructor() : super()

  constructor(cause: IndexOutOfBoundsException?) : super(
    "CodedOutputStream was writing to a flat byte array and ran out of space.",
    cause
  )
  /**
   * The caller's text is appended after the fixed one, so "tag" yields "...ran out of space.:
   * tag".
   */
  constructor(message: String, cause: IndexOutOfBoundsException?) : super("CodedOutputStream was writing to a flat byte array and ran out of space.: $message", cause)
}
