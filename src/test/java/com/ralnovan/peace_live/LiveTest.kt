/*
 * Drives the live foreground service, the in-app update download and install, and the audio
 * routing calls through RunningApp, with Robolectric shadows standing in for the system. Each test
 * launches the app, calls a named method with a map of arguments, and checks both its answer and
 * what the shadowed service, DownloadManager, PackageManager or AudioManager was told. Download
 * status, install permission, devices and volumes are set on the shadows between calls, so each
 * answer is checked against a known system state.
 */
package com.ralnovan.peace_live

import android.app.DownloadManager
import android.app.Notification
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theLiveServiceRunsWhileWantedAndResumed() {
        val app = RunningApp.launch()
        // Before the service runs, turning screen capture on answers false.
        assertEquals(false, app.call("liveServiceScreen", mapOf("on" to true)).value)
        app.call("startLiveService")
        val service = LiveForegroundService.running!!
        val shadow = shadowOf(service)
        val notification = shadow.lastForegroundNotification
        assertEquals(PeaceMessagingService.CHANNEL_LIVE_ID, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Started without screen capture, the service is not a media projection service.
        assertEquals(0, service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        // With the service running, switching capture on changes its foreground type to include
        // media projection.
        assertEquals(true, app.call("liveServiceScreen", mapOf("on" to true)).value)
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
        // From here startForeground throws, so switching capture off answers false and the call
        // does not fail.
        shadow.setThrowInStartForeground(SecurityException("no projection"))
        assertEquals(false, app.call("liveServiceScreen", mapOf("on" to false)).value)

        app.call("stopLiveService")
        // Stopping clears running, and the service stops itself.
        assertNull(LiveForegroundService.running)
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun theLiveServiceStartsOnlyWhenResumed() {
        val app = RunningApp.launch()
        // While paused, the start request has to wait.
        app.controller.pause()
        app.call("startLiveService")
        assertNull(LiveForegroundService.running)
        app.controller.resume()
        // After resume, the request held while paused is carried out.
        app.deliverServices()
        assertTrue(LiveForegroundService.running != null)
    }

    @Test
    fun anUpdateIsDownloadedOnceAndInstalled() {
        val app = RunningApp.launch()
        val dm = app.activity.getSystemService(DownloadManager::class.java)!!
        // The id of the DownloadManager request.
        val id = (app.call("updateStart", mapOf("url" to "https://updates.invalid/a.apk", "version" to "2.0 beta/1")).value as Number).toLong()
        assertEquals("https://updates.invalid/a.apk", shadowOf(shadowOf(dm).getRequest(id)).uri.toString())
        // The same url and version while the download runs give the same id, with no second
        // download.
        assertEquals(id, app.call("updateStart", mapOf("url" to "https://updates.invalid/a.apk", "version" to "2.0 beta/1")).value)
        assertEquals("running", (app.call("updateProgress", mapOf("id" to id)).value as Map<*, *>)["status"])
        // An unknown id answers a map with only status missing.
        assertEquals(mapOf("status" to "missing"), app.call("updateProgress", mapOf("id" to 999)).value)

        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_FAILED
        assertEquals("failed", (app.call("updateProgress", mapOf("id" to id)).value as Map<*, *>)["status"])
        // After a failure, starting again makes a new download.
        val again = (app.call("updateStart", mapOf("url" to "https://updates.invalid/a.apk", "version" to "2.0 beta/1")).value as Number).toLong()
        assertNotEquals(id, again)
        app.call("updateCancel", mapOf("id" to again))
        // A cancelled download is forgotten.
        assertEquals("missing", (app.call("updateProgress", mapOf("id" to again)).value as Map<*, *>)["status"])

        val pm = shadowOf(context.packageManager)
        pm.setCanRequestPackageInstalls(false)
        // With install permission off the call answers need_permission, and with openSettings
        // false no settings screen opens.
        assertEquals("need_permission", app.call("updateInstall", mapOf("id" to id, "openSettings" to false)).value)
        assertNull(shadowOf(app.activity).nextStartedActivity)
        // Leaving openSettings out opens the unknown-sources settings screen.
        assertEquals("need_permission", app.call("updateInstall", mapOf("id" to id)).value)
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app.activity).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        assertEquals("missing", app.call("updateInstall", mapOf("id" to 999)).value)
        // The failed first download cannot be installed and answers missing, like an unknown id.
        assertEquals("missing", app.call("updateInstall", mapOf("id" to id)).value)
        // A new version makes a new download, which the shadow then marks successful.
        val apk = (app.call("updateStart", mapOf("url" to "https://updates.invalid/a.apk", "version" to "2.1")).value as Number).toLong()
        shadowOf(shadowOf(dm).getRequest(apk)).status = DownloadManager.STATUS_SUCCESSFUL
        assertEquals("done", (app.call("updateProgress", mapOf("id" to apk)).value as Map<*, *>)["status"])
        // A successful download goes to an installer activity with the APK MIME type.
        assertEquals("started", app.call("updateInstall", mapOf("id" to apk)).value)
        assertEquals("application/vnd.android.package-archive", shadowOf(app.activity).nextStartedActivity.type)

        pm.getInternalMutablePackageInfo(context.packageName).requestedPermissions = arrayOf()
        // Once the package declares no permissions, updateStart answers -1 instead of an id.
        assertEquals(-1L, app.call("updateStart", mapOf("url" to "https://updates.invalid/b.apk", "version" to "3")).value)
    }

    /**
     * A fake device of one type, for the shadow's device lists.
     */
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun audioRoutes() {
        val app = RunningApp.launch()
        val am = app.activity.getSystemService(AudioManager::class.java)!!
        val audio = shadowOf(am)
        // With no output device the answer is an empty string.
        assertEquals("", app.call("headset").value)
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_USB_HEADSET)))
        assertEquals("wired", app.call("headset").value)
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), device(AudioDeviceInfo.TYPE_USB_DEVICE)))
        // Bluetooth outranks wired even when it is listed after it.
        assertEquals("bluetooth", app.call("headset").value)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true
        // routeState bundles the mode, the headset kind and the speaker flag.
        assertEquals(mapOf("mode" to AudioManager.MODE_IN_COMMUNICATION, "headset" to "bluetooth", "speaker" to true), app.call("routeState").value)
        assertEquals(true, app.call("speakerphoneOn").value)

        assertEquals(false, app.call("soundCardIn").value)
        audio.setInputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_MIC), device(AudioDeviceInfo.TYPE_LINE_ANALOG)))
        // A line analog input among the inputs counts as a sound card.
        assertEquals(true, app.call("soundCardIn").value)

        // Without a Bluetooth SCO communication device there is nothing to restore.
        assertEquals(false, app.call("btRestore").value)
        assertEquals(false, (app.call("btRoute").value as Map<*, *>)["present"])
        val headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        audio.setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), headset))
        val route = app.call("btRoute").value as Map<*, *>
        // The headset is present but not yet the communication device.
        assertEquals(true to false, route["present"] to route["active"])
        // btRestore makes the headset the active route.
        assertEquals(true, app.call("btRestore").value)
        assertEquals(true, (app.call("btRoute").value as Map<*, *>)["active"])
    }

    @Test
    fun mediaIsRaisedInCallsAndRestoredUnlessTouched() {
        val app = RunningApp.launch()
        val am = app.activity.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        app.call("mediaAudible", mapOf("on" to true))
        // Outside a call the media volume is left as it is.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // 85 % of the maximum, truncated: a maximum of 15 gives 12, from 12.75.
        val raised = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.85).toInt()
        assertEquals(true, app.call("mediaAudible", mapOf("on" to true)).value)
        assertEquals(raised, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        app.call("mediaAudible", mapOf("on" to false))
        // Turning it off restores the level saved when the volume was raised.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A level the user picked in between is kept.
        app.call("mediaAudible", mapOf("on" to true))
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        app.call("mediaAudible", mapOf("on" to false))
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // No saved level remains, so savedMediaVolume is negative.
        assertFalse(app.activity.savedMediaVolume >= 0)
    }
}
