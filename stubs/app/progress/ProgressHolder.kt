// Stand-in for the export library's progress holder, named under app.* (not served here).
package app.progress

class ProgressHolder {
    var value = 0
    val percent: Int get() = value
}
