package com.ralnovan.peace_live

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Dart side of the running app: calls on "peace/native", and the calls native code makes. */
class DartSide(val controller: ActivityController<MainActivity>) {
    class Reply {
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
    }

    val activity: MainActivity get() = controller.get()
    val heard = CopyOnWriteArrayList<MethodCall>()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        messenger.setDartReceiver { _, call -> heard.add(call) }
    }

    fun call(method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
        val reply = Reply()
        messenger.sendFromDart("peace/native", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result; reply.done = true }
            override fun error(code: String, message: String?, details: Any?) { reply.error = "$code: $message"; reply.done = true }
            override fun notImplemented() { reply.notImplemented = true; reply.done = true }
        })
        check(idleUntil(timeoutMs) { reply.done }) { "no reply to $method" }
        return reply
    }

    fun heard(method: String) = heard.filter { it.method == method }.map { it.arguments }

    companion object {
        /** Launches the app, with [intent] as its launch intent when given. */
        fun launch(intent: Intent? = null) = DartSide(Robolectric.buildActivity(MainActivity::class.java, intent).setup())

        /** Runs the main looper, its clock 10 ms a step, until [done] or the timeout. */
        fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(2)
            }
        }
    }
}
