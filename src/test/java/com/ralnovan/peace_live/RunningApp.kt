package com.ralnovan.peace_live

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * The app as it runs under Robolectric: its activity, the Dart side of the "peace/native" channel
 * (calls, and the calls that native code makes to Dart) and the system's part in starting services.
 */
class RunningApp(val controller: ActivityController<MainActivity>) {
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
        deliverServices()
        return reply
    }

    fun heard(method: String) = heard.filter { it.method == method }.map { it.arguments }

    /** The system's part: each service intent the app sent reaches its service, made as needed. */
    fun deliverServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val service = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(type)?.destroy()
        }
    }

    companion object {
        private val services = HashMap<Class<out Service>, ServiceController<out Service>>()
        private var startId = 0

        /** Launches the app on a device with picture-in-picture, [intent] its launch intent. */
        fun launch(intent: Intent? = null): RunningApp {
            services.clear()
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
            // As on a device, data that isn't an image decodes to nothing.
            ShadowBitmapFactory.setAllowInvalidImageData(false)
            return RunningApp(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }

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
