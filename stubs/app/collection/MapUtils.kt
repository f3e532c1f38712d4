// Stand-in for the export library's map helper, named under app.* (not served here).
package app.collection

import app.tuple.MapEntry

object MapUtils {
    fun entriesToMap(vararg entries: MapEntry): Map<Any?, Any?> =
        LinkedHashMap<Any?, Any?>().apply { for (e in entries) put(e.key, e.value) }
}
