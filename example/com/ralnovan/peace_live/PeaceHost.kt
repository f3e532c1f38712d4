package com.ralnovan.peace_live

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjection
import android.net.Uri
import android.util.Range
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.OrientationAwareScreenCapturer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host's part in a try of the app: launches MainActivity under Robolectric (-Dlink=URI as the
 * launch intent's data), then runs each line of -Dcalls=FILE: a channel call (the method, then its
 * arguments as a JSON object) or one of the host's events: @link URI, @leave, @pip on|off,
 * @mirror-stop, @crash TEXT, @restart. It prints each call with its reply, and each call that native
 * code makes to Dart. As the device: a screen capture runs from the start, so that @mirror-stop can
 * end it, and the front camera's capture is the local track "camera", which gets a frame after
 * each line.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackCaptureShadow::class])
class PeaceHost {
    @Test
    fun run() {
        val link = System.getProperty("link")
        var app = RunningApp.launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        var told = 0
        val projection = Mockito.mock(MediaProjection::class.java, Mockito.RETURNS_DEEP_STUBS)
        Mockito.`when`(projection.projection.canProjectAudio()).thenReturn(true)
        val onStop = ArrayList<MediaProjection.Callback>()
        Mockito.doAnswer { onStop.add(it.getArgument(0)); null }
            .`when`(projection).registerCallback(any(), any())
        OrientationAwareScreenCapturer.startCapture(projection)
        // WebRTC's own log stays quiet: its camera statistics would report the camera frozen, as no
        // real frames reach its texture here.
        webrtcLog.level = java.util.logging.Level.OFF
        val camera = RunningApp.Camera(arrayOf(Range(15, 30), Range(30, 30)))
        val track = FlutterWebRTCPlugin.sharedSingleton!!.captureVideo("camera", camera.capturer)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val head = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (head) {
                "@link" -> app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                "@leave" -> app.controller.userLeaving().pause()
                "@pip" -> app.activity.onPictureInPictureModeChanged(rest == "on", Configuration())
                "@mirror-stop" -> onStop.forEach { it.onStop() }
                "@crash" -> {
                    Thread { throw RuntimeException(rest) }.apply { start(); join() }
                    shadowOf(app.activity.getSystemService(ActivityManager::class.java))
                        .addApplicationExitInfo(app.activity.packageName, 1, ApplicationExitInfo.REASON_CRASH, 1)
                }
                "@restart" -> {
                    app.controller.pause().stop().destroy()
                    app = RunningApp.launch()
                    told = 0
                }
                else -> {
                    val reply = app.call(head, if (rest.isEmpty()) null else plain(JSONObject(rest)))
                    println("< " + when {
                        reply.notImplemented -> "not implemented"
                        reply.error != null -> "error ${reply.error}"
                        else -> show(reply.value)
                    })
                }
            }
            camera.push(track, camera.frame(System.nanoTime()))
            RunningApp.idleUntil(200) { false }
            while (told < app.heard.size) app.heard[told++].let { println("<- ${it.method} ${show(it.arguments)}") }
        }
    }

    private val webrtcLog = java.util.logging.Logger.getLogger("org.webrtc.Logging")

    private fun plain(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "bytes(${v.size})"
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }
}
