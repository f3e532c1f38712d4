package com.ralnovan.peace_live

import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjection
import android.net.Uri
import com.cloudwebrtc.webrtc.OrientationAwareScreenCapturer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner

/**
 * The host's part in a try of the app: launches MainActivity under Robolectric (-Dlink=URI as the
 * launch intent's data), then runs each line of -Dcalls=FILE: a channel call (the method, then its
 * arguments as a JSON object) or one of the host's events: @link URI, @leave, @pip on|off,
 * @mirror-stop, @crash TEXT, @restart. It prints each call with its reply, and each call that native
 * code makes to Dart. A screen capture runs from the start, so that @mirror-stop can end it.
 */
@RunWith(RobolectricTestRunner::class)
class PeaceHost {
    @Test
    fun run() {
        val link = System.getProperty("link")
        var app = RunningApp.launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        var told = 0
        val projection = Mockito.mock(MediaProjection::class.java)
        val onStop = ArrayList<MediaProjection.Callback>()
        Mockito.doAnswer { onStop.add(it.getArgument(0)); null }
            .`when`(projection).registerCallback(any(), any())
        OrientationAwareScreenCapturer.startCapture(projection)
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
                "@crash" -> Thread { throw RuntimeException(rest) }.apply { start(); join() }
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
            RunningApp.idleUntil(200) { false }
            while (told < app.heard.size) app.heard[told++].let { println("<- ${it.method} ${show(it.arguments)}") }
        }
    }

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
