package com.ralnovan.peace_live

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Rational
import android.view.Display
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(RunningApp.launch().call("noSuchMethod").notImplemented)
    }

    @Test
    fun coldStartLinkIsTakenOnce() {
        val app = RunningApp.launch(Intent(Intent.ACTION_VIEW, Uri.parse("peace://room/7")))
        assertEquals("peace://room/7", app.call("takeInitialLink").value)
        assertNull(app.call("takeInitialLink").value)
        assertNull(RunningApp.launch().call("takeInitialLink").value)
    }

    @Test
    fun warmLinkReachesDart() {
        val app = RunningApp.launch()
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("peace://room/8")))
        app.controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(listOf("peace://room/8"), app.heard("onLink"))
    }

    @Test
    fun aCrashIsReportedOnTheNextStartOnce() {
        MainActivity.crashHandlerInstalled = false
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val app = RunningApp.launch()
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
            assertTrue(File(context.filesDir, "last_crash.txt").readText().contains("IllegalStateException: boom"))
            shadowOf(context.getSystemService(ActivityManager::class.java)!!)
                .addApplicationExitInfo(context.packageName, 4242, ApplicationExitInfo.REASON_CRASH, 1)
            app.controller.pause().stop().destroy()

            val next = RunningApp.launch()
            val info = next.call("exitInfo").value as Map<*, *>
            assertTrue((info["java_crash"] as String).contains("IllegalStateException: boom"))
            assertEquals(ApplicationExitInfo.REASON_CRASH, ((info["exits"] as List<*>).single() as Map<*, *>)["reason"])
            assertFalse(File(context.filesDir, "last_crash.txt").exists())
            assertFalse((next.call("exitInfo").value as Map<*, *>).containsKey("java_crash"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun notificationChannelsAreMadeAtStart() {
        RunningApp.launch()
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val call = nm.getNotificationChannel(PeaceMessagingService.CHANNEL_INCOMING_CALL)
        assertEquals(Uri.parse("android.resource://${context.packageName}/raw/ring"), call.sound)
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, call.audioAttributes.usage)
        assertEquals(listOf(0L, 800, 600, 800, 600, 800), call.vibrationPattern.toList())
        assertEquals(Uri.parse("android.resource://${context.packageName}/raw/msg"),
            nm.getNotificationChannel(PeaceMessagingService.CHANNEL_MESSAGES).sound)
        val live = nm.getNotificationChannel(PeaceMessagingService.CHANNEL_LIVE_ID)
        assertEquals(NotificationManager.IMPORTANCE_LOW, live.importance)
        assertNull(live.sound)
        assertEquals(3, context.getSharedPreferences("peace_native", Context.MODE_PRIVATE).getInt("chan_sound_ver", 0))
        // The bundled sounds are there for the channels to play.
        assertTrue(context.resources.getIdentifier("ring", "raw", context.packageName) != 0)
        assertTrue(context.resources.getIdentifier("msg", "raw", context.packageName) != 0)
    }

    @Test
    fun theHighestRefreshRateAtTheCurrentResolutionIsAsked() {
        val current = context.getSystemService(WindowManager::class.java)!!.defaultDisplay.mode
        val w = current.physicalWidth
        val h = current.physicalHeight
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(current.modeId, w, h, 60f), Display.Mode(7, w, h, 120f), Display.Mode(8, w * 2, h * 2, 144f))
        assertEquals(7, RunningApp.launch().activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun windowFlagsFollowOn() {
        val app = RunningApp.launch()
        for ((method, flag) in listOf("setSecure" to WindowManager.LayoutParams.FLAG_SECURE,
                "setKeepAwake" to WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)) {
            app.call(method, mapOf("on" to true))
            assertEquals(flag, app.activity.window.attributes.flags and flag)
            app.call(method, emptyMap<String, Any>())
            assertEquals(0, app.activity.window.attributes.flags and flag)
        }
    }

    @Test
    fun batteryExemptionIsAskedUnlessGranted() {
        val app = RunningApp.launch()
        assertEquals(true, app.call("askBatteryExemption").value)
        val asked = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${context.packageName}", asked.dataString)
        shadowOf(context.getSystemService(PowerManager::class.java)!!).setIgnoringBatteryOptimizations(context.packageName, true)
        assertEquals(false, app.call("askBatteryExemption").value)
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun networkAndDevice() {
        val app = RunningApp.launch()
        assertEquals(false, app.call("isUnmetered").value)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(true, app.call("isUnmetered").value)
        val info = app.call("deviceInfo").value as Map<*, *>
        assertEquals(android.os.Build.MODEL, info["model"])
        assertEquals(setOf("model", "maker", "release", "hw"), info.keys)
    }

    @Test
    fun pictureInPictureFollowsSetPip() {
        val app = RunningApp.launch()
        app.call("setPip", mapOf("on" to false))
        app.controller.userLeaving()
        assertFalse(app.activity.isInPictureInPictureMode)
        app.call("setPip", mapOf("on" to true))
        val params = app.activity.buildPipParams()!!
        assertEquals(Rational(9, 16), params.aspectRatio)
        assertTrue(params.isAutoEnterEnabled)
        app.controller.userLeaving()
        assertTrue(app.activity.isInPictureInPictureMode)
        app.activity.onPictureInPictureModeChanged(true, Configuration())
        app.activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(listOf(true, false), app.heard("onPip"))
    }
}
