// Stand-in for a player internal named under app.dispatch (not served here); no job reaches it.
package app.dispatch

import app.media.TaskCommand

class AudioDispatcher(val handlerHolder: Any?) {
    var pendingCount = 0
    var currentValue: Any? = null
    val queue = ArrayList<TaskCommand>()
    fun enqueue(command: TaskCommand) { queue.add(command) }
    fun handleRequest(value: Int) { currentValue = value; pendingCount-- }
}
