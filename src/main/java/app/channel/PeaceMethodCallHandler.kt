/*
 * Routes Flutter method-channel calls to Android system services and to the hosting MainActivity:
 * window flags, battery and network checks, the live foreground service, camera beauty settings,
 * update downloads, media tasks, reel export, audio routing, screen-audio capture and music
 * mixing. onMethodCall switches on the method name. Simple queries reply at once, while muxing,
 * saving, thumbnails and music playback run on new threads that are given the MethodChannel.Result
 * and reply from there. State that must outlive one call is kept on the activity (pending link,
 * exporter, mixer flag, saved media volume) or on the MusicAudioProcessor object, so exportReel
 * then exportProgress, or musicPlay then musicPause, act on the same instance.
 */
package app.channel

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import app.audio.AudioCallback
import app.events.EventSource
import app.media2.MusicAudioProcessor
import app.media2.MusicPlayTask
import app.media2.MusicStopTask
import app.media2.ScreenAudioCapture
import app.media2.VideoExporter
import app.media2.VideoThumbsTask
import app.tasks.MuxTask
import app.tasks.SaveVideoTask
import app.tasks.SmallJpegTask
import app.util.CodecRanker
import app.util.ResultCallback
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.OrientationAwareScreenCapturer
import com.ralnovan.peace_live.LiveForegroundService
import com.ralnovan.peace_live.LiveScreenShare
import com.ralnovan.peace_live.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The wrapped object is typed Any and cast differently at each entry point: to TrackSink in
 * accept, to EventSource in invoke, and to MainActivity in onMethodCall. Whatever is passed in
 * must implement the type that the used entry point expects, or that entry point throws
 * ClassCastException.
 */
class PeaceMethodCallHandler(val activity: Any) : ResultCallback, CodecRanker, MethodChannel.MethodCallHandler {

    constructor(source: EventSource, session: EventSession) : this(source)

    /**
     * Forwards the value to the wrapped object's onResult. Both casts are unchecked at compile
     * time, so a wrong argument type fails here at run time.
     */
    override fun accept(e: Any) {
        (activity as TrackSink).onResult(e as PendingResult)
    }

    override fun invoke(listener: Any) {
        val stateListener = listener as StateListener
        (activity as EventSource).javaClass
        stateListener.javaClass
    }

    /**
     * Every branch either answers result itself or hands result to a task or exporter that answers
     * it later. Only method names not listed fall through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This cast runs before the switch, so a non-MainActivity host throws for every method
        // name, including unknown ones.
        val self = activity as MainActivity
        when (call.method) {
            "askBatteryExemption" -> {
                // Ask for the battery-optimization exemption unless already
                // granted. Returns whether the system dialog was shown.
                try {
                    val pm = self.getSystemService(android.content.Context.POWER_SERVICE)
                        as android.os.PowerManager
                    // The system dialog is launched only while the app is still subject to battery
                    // optimization.
                    if (!pm.isIgnoringBatteryOptimizations(self.packageName)) {
                        // The package: URI limits the request to this app's own package name.
                        val intent = Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${self.packageName}"),
                        )
                        self.startActivity(intent)
                        result.success(true) // dialog shown now
                    } else
                        result.success(false) // already exempted; nothing to do
                } catch (_: Throwable) {
                    // Any failure, such as no activity handling the settings intent, is reported
                    // as false, which the caller cannot tell apart from "already exempted".
                    result.success(false)
                }
            }
            "takeInitialLink" -> {
                // Hand the link that launched the app to Flutter, once. Null if none.
                result.success(self.pendingLink)
                // The value has already been passed to success, so clearing it afterwards only
                // affects later calls.
                self.pendingLink = null
            }
            "setSecure" -> {
                // Block screenshots / screen recording.
                if (call.argument<Boolean>("on") == true) {
                    self.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    self.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(null)
            }
            "setKeepAwake" -> {
                // Keep the screen on.
                if (call.argument<Boolean>("on") == true) {
                    self.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    self.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "isUnmetered" -> {
                // Is the active network unmetered? Any failure → false.
                var unmetered = false
                try {
                    val cm = self.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                        as android.net.ConnectivityManager
                    // When caps is null, for example with no active network, the result stays
                    // false.
                    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                    unmetered = caps != null &&
                        caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                } catch (_: Throwable) {
                    unmetered = false
                }
                result.success(unmetered)
            }
            "startLiveService" -> {
                // Keep the app alive while live; also restarted on each resume.
                self.startServiceOnResume = true
                // The flag is set before the start attempt, so the activity will try again on
                // resume even if this start does not take effect.
                self.startLiveService()
                result.success(null)
            }
            "stopLiveService" -> {
                // The flag is cleared before the stop attempt, so even if sending the stop intent
                // throws, the service is not restarted on the next resume.
                self.startServiceOnResume = false
                try {
                    val stop = LiveForegroundService.ACTION_STOP
                    val si = Intent(self, LiveForegroundService::class.java).setAction(stop)
                    // Stopping is requested by delivering ACTION_STOP to the service. A failure is
                    // swallowed and the caller still gets null.
                    self.startService(si)
                } catch (_: Throwable) { }
                result.success(null)
            }
            "holdCameraFps" -> {
                // Hold the camera at a stable capture rate.
                result.success(self.holdCameraFps(call.argument<String>("trackId") ?: ""))
            }
            "setBeauty" -> {
                // Each missing argument takes its default independently. For example, a call with
                // only trackId and enabled=true gets smooth 0.5, whiten 0.3, warmth 0, saturation
                // 1.05, all face and makeup amounts 0, and lip colour (0.80, 0.36, 0.44).
                val id = call.argument<String>("trackId") ?: ""
                val enabled = call.argument<Boolean>("enabled") ?: false
                val smooth = call.argument<Double>("smooth") ?: 0.5
                val whiten = call.argument<Double>("whiten") ?: 0.3
                val warmth = call.argument<Double>("warmth") ?: 0.0
                val saturation = call.argument<Double>("saturation") ?: 1.05
                val mode = call.argument<Int>("mode") ?: 0
                val slim = call.argument<Double>("slim") ?: 0.0
                val eyeBig = call.argument<Double>("eyeBig") ?: 0.0
                val noseThin = call.argument<Double>("noseThin") ?: 0.0
                val makeup = call.argument<Double>("makeup") ?: 0.0
                val brow = call.argument<Double>("brow") ?: 0.0
                val liner = call.argument<Double>("liner") ?: 0.0
                val lip = call.argument<Double>("lip") ?: 0.0
                val blush = call.argument<Double>("blush") ?: 0.0
                val lash = call.argument<Double>("lash") ?: 0.0
                val lipR = call.argument<Double>("lipR") ?: 0.80
                val lipG = call.argument<Double>("lipG") ?: 0.36
                val lipB = call.argument<Double>("lipB") ?: 0.44
                val effect = call.argument<Int>("effect") ?: 0
                val lashStyle = call.argument<Int>("lashStyle") ?: 0
                val lut = call.argument<String?>("lut") ?: ""
                // The 22 arguments are positional, and several share a type. Their order here must
                // match setBeauty's parameter list exactly, because a swap compiles without error.
                result.success(self.setBeauty(id, enabled, smooth, whiten, warmth, saturation, mode, slim, eyeBig, noseThin, makeup, brow, liner, lip, blush, lash, lipR, lipG, lipB, effect, lashStyle, lut))
            }
            "deviceInfo" -> {
                // Model, maker, OS release and the Android ID.
                val m = HashMap<String, Any>()
                try {
                    m["model"] = android.os.Build.MODEL ?: ""
                    m["maker"] = android.os.Build.MANUFACTURER ?: ""
                    m["release"] = android.os.Build.VERSION.RELEASE ?: ""
                    m["hw"] = android.provider.Settings.Secure.getString(
                        self.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
                } catch (_: Throwable) { /* fields are best-effort */ }
                result.success(m)
            }
            "setPip" -> {
                // Picture-in-picture on/off.
                self.setAutoPipEnabled(call.argument<Boolean>("on") ?: false)
                result.success(null)
            }
            "updateStart" -> {
                // In-app self-update: start the APK download.
                try {
                    // A missing url is passed as an empty string and a missing version as "new".
                    // Any exception becomes an error with code "update".
                    result.success(self.downloadUpdate(
                        call.argument<String>("url") ?: "",
                        call.argument<String>("version") ?: "new",
                    ))
                } catch (e: Throwable) {
                    result.error("update", e.message, null)
                }
            }
            "updateProgress" -> {
                // Poll a running download.
                try {
                    // The id is read as Number because the standard codec delivers small integers
                    // as Int and larger ones as Long. A missing id becomes -1.
                    val id = (call.argument<Number>("id") ?: -1).toLong()
                    result.success(self.updateDownloadStatus(id))
                } catch (e: Throwable) {
                    result.error("update", e.message, null)
                }
            }
            "updateCancel" -> {
                // Abort a download, deleting the partial file.
                try {
                    val dm = self.getSystemService(android.content.Context.DOWNLOAD_SERVICE)
                        as android.app.DownloadManager
                    // Errors are swallowed, so this call always answers null whether or not a
                    // download was removed.
                    dm.remove((call.argument<Number>("id") ?: -1).toLong())
                } catch (_: Throwable) { }
                result.success(null)
            }
            "updateInstall" -> {
                // Install a downloaded update.
                try {
                    val id = (call.argument<Number>("id") ?: -1).toLong()
                    // When the caller does not say, openSettings defaults to true.
                    val openSettings = call.argument<Boolean>("openSettings") ?: true
                    result.success(self.installDownloadedUpdate(id, openSettings))
                } catch (e: Throwable) {
                    result.error("update", e.message, null)
                }
            }
            "muxAv" -> {
                // Mux a video and an audio file into one output, off the main thread.
                val video = call.argument<String>("video") ?: ""
                // The audio path stays nullable and is passed to MuxTask as null rather than an
                // empty string. The reply comes from MuxTask, not from this branch.
                val audio = call.argument<String?>("audio")
                val out = call.argument<String>("out") ?: ""
                Thread(MuxTask(video, audio, out, self, result)).start()
            }
            "saveVideo" -> {
                // Save a video to the gallery, off the main thread.
                val path = call.argument<String>("path") ?: ""
                // The default file name embeds the current time in milliseconds, so names only
                // repeat within the same millisecond.
                val name = call.argument<String>("name")
                    ?: "RalnoVan_${System.currentTimeMillis()}.mp4"
                Thread(SaveVideoTask(self, path, name, result, 9)).start()
            }
            "smallJpeg" -> {
                // Small JPEG thumbnail, made off the main thread.
                val path = call.argument<String>("path") ?: ""
                val max = call.argument<Int>("max") ?: 360
                // The default longest side is 360. SmallJpegTask answers result from its own
                // thread.
                Thread(SmallJpegTask(path, max, self, result)).start()
            }
            "videoThumbs" -> {
                // Thumbnails across a clip, made off the main thread.
                val path = call.argument<String>("path") ?: ""
                val count = call.argument<Int>("count") ?: 6
                // Both bounds default to 0. Note that MuxTask-style argument order matters here:
                // toMs is passed before fromMs in the VideoThumbsTask constructor.
                val toMs = (call.argument<Int>("toMs") ?: 0).toLong()
                val fromMs = (call.argument<Int>("fromMs") ?: 0).toLong()
                val w = call.argument<Int>("width") ?: 120
                // The width defaults to 120 and the count to 6. VideoThumbsTask replies itself.
                Thread(VideoThumbsTask(path, toMs, fromMs, count, w, self, result)).start()
            }
            "exportReel" -> {
                // In-app reel export; the exporter is created lazily.
                var exporter = self.exporter
                // The exporter is created once and kept in the activity so exportProgress and
                // exportCancel reach the same instance.
                if (exporter == null) {
                    // The exporter is given the application context, not the activity itself.
                    exporter = VideoExporter(self.applicationContext)
                    self.exporter = exporter
                }
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as Map<String, Any?>
                exporter.export(args, result)
            }
            "exportProgress" -> {
                // Progress of a running export (-1 if none).
                val exporter = self.exporter
                // The result is -1 when there is no exporter or it has no transformer. Otherwise,
                // if getProgress(h) returns 2, the percent written into h is sent; for example, a
                // returned 2 with h.percent 40 sends 40, and any other return value sends 0.
                val tr = exporter?.transformer
                val pct = if (exporter != null && tr != null) {
                    val h = exporter.progress
                    if (tr.getProgress(h) == 2) h.percent else 0
                } else -1
                result.success(pct)
            }
            "exportCancel" -> {
                // Stop a running export.
                self.exporter?.release()
                result.success(null)
            }
            "exitInfo" -> {
                // Diagnostics snapshot about previous exits.
                result.success(self.collectDiagnostics())
            }
            "routeState" -> {
                // Snapshot of the call route: audio mode, headset, speakerphone.
                // Null on any audio-service exception.
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE)
                        as AudioManager
                    // The headset value comes from the same MainActivity.currentAudioRoute helper
                    // that the "headset" method uses, so the two methods agree.
                    result.success(mapOf(
                        "mode" to am.mode,
                        "headset" to MainActivity.currentAudioRoute(am),
                        "speaker" to am.isSpeakerphoneOn))
                } catch (_: Throwable) {
                    result.success(null)
                }
            }
            "headset" -> {
                // The attached headset, as reported by the shared detector.
                val am = self.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                result.success(MainActivity.currentAudioRoute(am))
            }
            "soundCardIn" -> {
                // Is an external audio input attached (wired/USB headset,
                // line-in, USB audio device or accessory)?
                var hasCard = false
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                    // The loop does not stop early: any one matching input device sets true. An
                    // empty list, or only built-in microphones, leaves the result false.
                    for (d in am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                        when (d.type) {
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_USB_HEADSET,
                            AudioDeviceInfo.TYPE_LINE_ANALOG,
                            AudioDeviceInfo.TYPE_LINE_DIGITAL,
                            AudioDeviceInfo.TYPE_USB_DEVICE,
                            AudioDeviceInfo.TYPE_USB_ACCESSORY -> hasCard = true
                        }
                    }
                } catch (_: Throwable) { }
                result.success(hasCard)
            }
            "btRoute" -> {
                // Whether a Bluetooth call device is present and whether call
                // audio currently goes to it, plus audio mode and speakerphone.
                val out = HashMap<String, Any?>()
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE)
                        as AudioManager
                    out["mode"] = am.mode
                    out["speaker"] = am.isSpeakerphoneOn
                    // On API 31 and later, both SCO and BLE headsets count. "active" reflects the
                    // device currently chosen for communication.
                    if (Build.VERSION.SDK_INT >= 31) {
                        val present = am.availableCommunicationDevices.any {
                            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        }
                        out["present"] = present
                        val cd = am.communicationDevice
                        out["active"] = cd != null && (
                            cd.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            cd.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
                    } else {
                        // Before API 31, "present" requires both that SCO is available off-call
                        // and that an SCO output device is listed. "active" is the SCO-on flag.
                        @Suppress("DEPRECATION")
                        val present = am.isBluetoothScoAvailableOffCall &&
                            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            }
                        out["present"] = present
                        @Suppress("DEPRECATION")
                        out["active"] = am.isBluetoothScoOn
                    }
                } catch (_: Throwable) { /* best-effort; absent keys = unknown */ }
                result.success(out)
            }
            "btRestore" -> {
                // Hand the call route back to the Bluetooth device.
                var done = false
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE)
                        as AudioManager
                    if (Build.VERSION.SDK_INT >= 31) {
                        val dev = am.availableCommunicationDevices.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        }
                        // On API 31 and later, success means a Bluetooth communication device was
                        // found and setCommunicationDevice returned true.
                        done = dev != null && am.setCommunicationDevice(dev)
                    } else {
                        @Suppress("DEPRECATION")
                        am.startBluetoothSco()
                        @Suppress("DEPRECATION")
                        am.isBluetoothScoOn = true
                        // On older APIs, true is reported as soon as both calls return without
                        // throwing. It does not wait for the SCO link to come up.
                        done = true
                    }
                } catch (_: Throwable) { }
                result.success(done)
            }
            "screenAudio" -> {
                // Mix the device's audio into the live. Returns whether the
                // audio processor attached and the capture started.
                if (call.argument<Boolean>("on") == true) {
                    // The projection is read before attaching and may be null. It is passed to
                    // startCapture regardless, and the log records whether it was present.
                    val projection = OrientationAwareScreenCapturer.activeProjection
                    val started: Boolean
                    var attached = false
                    try {
                        attached = self.attachAudioProcessor()
                    } catch (t: Throwable) {
                        Log.w("PeaceScreenAudio", "attach failed: $t")
                        attached = false
                    }
                    // Because of the short-circuit, capture is not started at all when attaching
                    // failed. An exception from startCapture is reported as false.
                    started = attached && try { ScreenAudioCapture.startCapture(projection) } catch (_: Throwable) { false }
                    Log.i("PeaceScreenAudio", "screenAudio on: attached=$attached projection=${projection != null} sdk=${android.os.Build.VERSION.SDK_INT} -> $started")
                    result.success(started)
                } else {
                    // Off: stop the capture off the UI thread.
                    Thread { ScreenAudioCapture.stopCapture() }.start()
                    result.success(false)
                }
            }
            "musicPlay" -> {
                // Play music into the call. The music mixer is registered once
                // on WebRTC's capture post-processing; the flag passed on says
                // whether it is attached.
                val mixerAttached: Boolean
                // musicMixerAttached ensures MusicAudioProcessor is added to capturePostProcessing
                // at most once; adding it twice would mix the music in twice.
                if (!self.musicMixerAttached) {
                    // The plugin is looked up first among the engine's registered plugins, then
                    // via the shared singleton. Either lookup may give null.
                    val pl = self.flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java)
                        as? FlutterWebRTCPlugin ?: FlutterWebRTCPlugin.sharedSingleton
                    // An exception while reading the controller is treated the same as having no
                    // controller.
                    val apc = try {
                        pl?.audioProcessingController
                    } catch (_: Throwable) {
                        null
                    }
                    // With no plugin or controller, it stays false so the next play tries to
                    // register again, and mixerAttached is false for this play.
                    if (apc != null) {
                        // MusicAudioProcessor is a single object, so the instance registered here
                        // is the one whose paused, volume and callback fields the other music
                        // methods change.
                        apc.capturePostProcessing.addProcessor(MusicAudioProcessor)
                        self.musicMixerAttached = true
                        mixerAttached = true
                        Log.i("PeaceMusic", "attach: music mixer registered on capturePostProcessing")
                    } else mixerAttached = false
                } else mixerAttached = true
                val path = call.argument<String>("path") ?: ""
                val title = call.argument<String>("title") ?: ""
                // The volume defaults to 0.8 and is converted from the codec's Double to Float.
                val volume = (call.argument<Double>("volume") ?: 0.8).toFloat()
                // The callback is replaced on every play, so only the latest AudioCallback is
                // held.
                MusicAudioProcessor.callback = AudioCallback(self, 3)
                // MusicPlayTask receives mixerAttached together with result and sends the reply
                // itself.
                Thread(MusicPlayTask(volume, mixerAttached, path, title, self, result)).start()
            }
            "musicState" -> {
                result.success(MusicAudioProcessor.getState())
            }
            "musicPause" -> {
                // This only sets the flag on the shared processor. It replies null whether or not
                // anything is playing.
                MusicAudioProcessor.paused = true
                result.success(null)
            }
            "musicResume" -> {
                MusicAudioProcessor.paused = false
                result.success(null)
            }
            "musicVolume" -> {
                // A call without "volume" resets the mix volume to 0.8 rather than leaving it
                // unchanged.
                MusicAudioProcessor.volume = (call.argument<Double>("volume") ?: 0.8).toFloat()
                result.success(null)
            }
            "musicStop" -> {
                // Stop playback off the platform thread.
                Thread(MusicStopTask(4)).start()
                // The reply is sent without waiting for MusicStopTask to run.
                result.success(null)
            }
            "liveServiceScreen" -> {
                // Tell the live foreground service whether the screen is shared;
                // returns the service's answer, false on failure.
                val shareOn = call.argument<Boolean>("on") ?: false
                val applied = try {
                    // Any exception from the update is reported as false.
                    LiveScreenShare.update(shareOn)
                } catch (_: Throwable) {
                    false
                }
                result.success(applied)
            }
            "speakerphoneOn" -> {
                // The current speakerphone state; true if it cannot be read.
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE)
                        as AudioManager
                    result.success(am.isSpeakerphoneOn)
                } catch (_: Throwable) {
                    result.success(true)
                }
            }
            "mediaAudible" -> {
                // While in communication mode, raise the media volume to 85% of
                // max; when turned off, restore the saved volume unless the user
                // changed it meanwhile.
                val on = call.argument<Boolean>("on") ?: false
                try {
                    val am = self.getSystemService(android.content.Context.AUDIO_SERVICE)
                        as AudioManager
                    if (on) {
                        // savedMediaVolume < 0 means nothing is saved, so the volume is raised at
                        // most once per on/off cycle, and only in communication mode. For example,
                        // with max 15 the target is 15 × 0.85 = 12.75, truncated to 12; with max 1
                        // it is max(1, 0) = 1.
                        if (self.savedMediaVolume < 0 && am.mode == AudioManager.MODE_IN_COMMUNICATION) {
                            val target = Math.max(1, (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.85).toInt())
                            val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                            // With current volume 7 and target 12, 7 is saved and the volume is
                            // raised to 12. With current volume 13, nothing is saved or changed,
                            // so a later "off" has nothing to restore.
                            if (current < target) {
                                self.savedMediaVolume = current
                                self.raisedMediaVolume = target
                                // Passing flags 0 sets the volume without showing the system
                                // volume UI.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                            }
                        }
                    } else if (self.savedMediaVolume >= 0) {
                        // The saved volume is restored only if the volume still equals the raised
                        // value. If the user moved it from 12 to 10, the 10 is kept.
                        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == self.raisedMediaVolume) {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, self.savedMediaVolume, 0)
                        }
                        // Both values are reset to the -1 sentinel whether or not a restore
                        // happened, so the next "on" can save again.
                        self.savedMediaVolume = -1
                        self.raisedMediaVolume = -1
                    }
                    // true means only that no exception occurred; it is also returned when nothing
                    // was changed.
                    result.success(true)
                } catch (_: Throwable) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }
}
