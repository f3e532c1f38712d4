// Stand-in for the export library's key-value pair, named under app.* (not served here).
package app.tuple

data class MapEntry(val key: Any?, val value: Any?)
