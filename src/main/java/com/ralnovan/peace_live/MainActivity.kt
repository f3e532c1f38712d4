/*
 * Bridges Flutter and Android through one method channel, whose Dart calls go to
 * PeaceMethodCallHandler, which is handed this activity and calls its public methods. Beauty
 * processing, camera frame-rate pinning and screen-audio capture reach into the flutter-webrtc
 * plugin. The plugin is taken from this engine's registry first, then from its shared singleton,
 * and the camera internals are read by reflection through readField. The activity also runs
 * picture-in-picture, the live foreground service, gallery export, update download and install
 * through DownloadManager, notification channel setup, and a crash file that one run writes and
 * the next reads. Deep links arrive at onCreate as a pending link, or at onNewIntent, which
 * forwards them to Dart once the channel exists.
 */
package com.ralnovan.peace_live

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.Rational
import android.view.Display

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

import org.webrtc.Camera2Capturer

import app.media2.BeautyFilter
import app.media2.CrashLogHandler
import app.media2.VideoExporter
import app.media2.ScreenAudioCapture
import app.ops.CrashText
import app.ops.FileOps

/**
 * Native bridge to Flutter over the "peace/native" channel: the [BeautyFilter]
 * video processor on the local camera track, camera frame rate, picture-in-picture,
 * the live foreground service, gallery export, app updates and crash diagnostics.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * The filter currently attached to beautyTrack. In this file the two are set together in
     * setBeauty and cleared together in detachBeauty.
     */
    var beautyProcessor: BeautyFilter? = null
    var exporter: VideoExporter? = null
    /**
     * Null until configureFlutterEngine runs. Until then onNewIntent keeps links in pendingLink,
     * and the PiP and screen-stop callbacks send nothing.
     */
    var channel: MethodChannel? = null
    /**
     * Kept so later plugin lookups can query this engine's plugin registry before falling back to
     * the shared singleton.
     */
    var flutterEngine: FlutterEngine? = null
    /**
     * Launch URI string held for Dart. onCreate sets it, and to null when the launching intent has
     * no data. onNewIntent sets it only while the channel is unbound.
     */
    var pendingLink: String? = null
    var beautyTrack: com.cloudwebrtc.webrtc.video.LocalVideoTrack? = null
    var musicMixerAttached = false

    /**
     * Stores the engine for plugin lookups, then creates the channel and installs its handler.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        this.flutterEngine = flutterEngine

        // Dart must open a channel with this same name for its calls to arrive here.
        val ch = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "peace/native",
        )
        // Tell Dart when the system stops the screen capture.
        com.cloudwebrtc.webrtc.OrientationAwareScreenCapturer.onSystemStop =
            Runnable {
                // Any Throwable from invokeMethod is dropped, so the capturer's stop path never
                // fails because of this notice.
                try {
                    // Reads the channel field when the stop happens rather than capturing ch, so a
                    // null channel at that moment makes this a no-op.
                    channel?.invokeMethod("onMirrorStopped", null)
                } catch (_: Throwable) {
                }
            }
        channel = ch
        // Every Dart call on the channel is dispatched by PeaceMethodCallHandler, which is given
        // this activity to act on.
        ch.setMethodCallHandler(app.channel.PeaceMethodCallHandler(this))
    }

    /** Subscribes [ScreenAudioCapture] to the pipeline's audio processing controller. */
    fun attachAudioProcessor(): Boolean {
        // Idempotent: once attached, stay true without attaching twice.
        if (screenAudioAttached) return true
        // The plugin registered on this engine is preferred, then the shared singleton; with
        // neither, false is returned and nothing is attached.
        val plugin: FlutterWebRTCPlugin =
            (flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java)
                as? FlutterWebRTCPlugin)
                ?: FlutterWebRTCPlugin.sharedSingleton ?: return false
        // A throwing getAudioProcessingController counts as a null controller. That gives false
        // and leaves the flag clear, so a later call tries again.
        val audio = try {
            plugin.getAudioProcessingController()
        } catch (_: Throwable) {
            null
        }
        return if (audio != null) {
            // Adds the ScreenAudioCapture singleton as a post-processor on captured audio.
            audio.capturePostProcessing.addProcessor(ScreenAudioCapture)
            screenAudioAttached = true
            true
        } else {
            false
        }
    }

    /**
     * Set only by attachAudioProcessor in this file. Once it is true, attachAudioProcessor returns
     * true at once without adding the processor again.
     */
    var screenAudioAttached = false
    var savedMediaVolume = -1
    var raisedMediaVolume = -1

    // Tracks we currently hold the camera frame rate on.
    val heldCameraTracks: MutableSet<String> =
        java.util.Collections.synchronizedSet(HashSet<String>())

    /** True only if REQUEST_INSTALL_PACKAGES is declared in our manifest. */
    fun declaresInstallPermission(): Boolean {
        // Any failure from the package lookup is caught and reported as false.
        try {
            val requested = packageManager
                .getPackageInfo(packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions
            // requestedPermissions is null when the package requests none, which also yields
            // false.
            if (requested != null &&
                requested.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                return true
            }
        } catch (_: Throwable) {}
        return false
    }

    /**
     * Pins the AE target FPS range of the Camera2 session behind [trackId],
     * reached by reflection into flutter-webrtc's capturer.
     */
    fun holdCameraFps(trackId: String): Boolean {
        // An empty id cannot name a capturer, so it fails before any reflection.
        if (trackId.isEmpty()) return false
        val plugin: FlutterWebRTCPlugin =
            (flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java)
                as? FlutterWebRTCPlugin)
                ?: FlutterWebRTCPlugin.sharedSingleton ?: return false
        // Each reflective step returns false on a missing field or an unexpected type. Thrown
        // errors, such as a camera access error, land in the catch and also give false.
        return try {
            // plugin.methodCallHandler.getUserMediaImpl.getCapturerInfo(id)
            val impl =
                readField(plugin, "methodCallHandler")
                ?.let { readField(it, "getUserMediaImpl") } ?: return false
            // getCapturerInfo is found by public method lookup on the runtime class of the
            // user-media object. A null result means no capturer is registered for this track.
            val info = impl.javaClass
                .getMethod("getCapturerInfo", String::class.java)
                .invoke(impl, trackId) ?: return false
            val cap = readField(info, "capturer") ?: return false
            // Only a Camera2Capturer has the session fields read below; any other capturer gives
            // false.
            if (!Camera2Capturer::class.java.isInstance(cap)) return false
            // readField returns null both when the field is absent and when it holds null, so no
            // open session also ends here.
            val session = readField(cap, "currentSession") ?: return false
            val mgr = readField(cap, "cameraManager") as? CameraManager
                ?: return false
            val camSession =
                readField(session, "captureSession") as? CameraCaptureSession
                    ?: return false
            val device = readField(session, "cameraDevice") as? CameraDevice
                ?: return false
            val surface = readField(session, "surface") as? android.view.Surface
                ?: return false
            val handler = readField(session, "cameraThreadHandler") as? Handler
                ?: return false
            // fpsUnitFactor scales the stored frame rate. When it cannot be read, 1000 is assumed,
            // so a stored max of 30000 means 30 fps.
            val unit = (readField(session, "fpsUnitFactor") as? Int) ?: 1000
            val framerate = readField(session, "captureFormat")
                ?.let { readField(it, "framerate") } ?: return false
            // When max cannot be read, 30 times the unit is used, so the target becomes 30 fps.
            val fps = (readField(framerate, "max") as? Int) ?: (30 * unit)
            // Integer division: 30000 / 1000 = 30, or 30 / 1 = 30 when the unit is 1.
            val targetFps = fps / unit

            // Query which ranges the device actually supports.
            val chars = mgr.getCameraCharacteristics(device.id)
            // Without the device's supported ranges there is nothing valid to request, so it
            // fails.
            val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return false
            // Prefer a range topping out at the target with the highest floor.
            var bestRange: android.util.Range<Int>? = null
            for (r in ranges) {
                // Example: with ranges [15,30], [30,30] and [24,60] and a target of 30, both
                // [15,30] and [30,30] top out at 30. [30,30] wins by its higher floor, which asks
                // for a steady 30 fps.
                if (r.upper != null && r.upper == targetFps && (bestRange == null || r.lower > bestRange.lower)) {
                    bestRange = r
                }
            }
            if (bestRange == null) {
                // None tops out at the target: take the highest range instead.
                for (r in ranges) {
                    // Fallback ordering is highest upper bound, with ties broken by the higher
                    // floor. With a target of 25 and ranges [15,30] and [30,30], the pick is
                    // [30,30].
                    if (bestRange == null || r.upper > bestRange.upper || (r.upper == bestRange.upper && r.lower > bestRange.lower)) {
                        bestRange = r
                    }
                }
            }
            // Reached only when the device reports an empty range array.
            if (bestRange == null) return false

            // Re-issue the repeating request with the chosen range.
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // The new request replaces the capturer's repeating request outright, so auto control,
            // auto exposure and continuous video focus are set here rather than inherited.
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange)
            // Targets only the surface the capturer's session was configured with.
            builder.addTarget(surface)
            // The null callback means capture results are not observed. The handler is the
            // capturer's own camera thread.
            camSession.setRepeatingRequest(builder.build(), null, handler)
            // The track is recorded only after the request has been issued without error.
            heldCameraTracks.add(trackId)
            android.util.Log.i("PeaceBeauty", "holdCameraFps track=$trackId range=$bestRange topFps=$targetFps")
            true
        } catch (t: Throwable) {
            android.util.Log.w("PeaceBeauty", "holdCameraFps failed", t)
            false
        }
    }

    /** Save a recorded mp4 into the device Gallery (Movies/Peace Live). */
    fun saveVideoToGallery(path: String, name: String): Boolean {
        val src = File(path)
        // A missing source returns false before any MediaStore row or directory is created.
        if (!src.exists()) return false
        // API 29 and above go through MediaStore with a relative path. Older versions copy into
        // the public Movies directory and then rescan.
        if (Build.VERSION.SDK_INT >= 29) {
            val resolver = contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Peace Live")
                // IS_PENDING 1 hides the row from other apps while the bytes are written.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // insert returns null when the row cannot be created, which gives false.
            val uri = resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // Both streams are closed by use, even if the copy throws. A null output stream
            // returns false.
            resolver.openOutputStream(uri)?.use { out ->
                java.io.FileInputStream(src).use { it.copyTo(out) }
            } ?: return false
            // Clearing values makes the update change only IS_PENDING to 0, which publishes the
            // finished video.
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } else {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Peace Live")
            // The mkdirs result is ignored. An existing directory and a failed create both fall
            // through to the copy, which throws if the directory is unusable.
            dir.mkdirs()
            val dst = File(dir, name)
            // overwrite = true replaces an earlier file of the same name. A copy failure throws
            // out of this method rather than returning false.
            src.copyTo(dst, overwrite = true)
            val paths = arrayOf(dst.absolutePath)
            // Scanning the new path makes it visible in the gallery. The null callback means
            // completion is not observed.
            android.media.MediaScannerConnection.scanFile(
                this, paths, arrayOf("video/mp4"), null)
        }
        // true means the copy finished, not that the gallery has already indexed it.
        return true
    }

    /**
     * Attaches a [BeautyFilter] to the local video track [trackId] and applies
     * the given settings to it.
     */
    fun setBeauty(
        trackId: String,
        enabled: Boolean,
        smooth: Double,
        whiten: Double,
        warmth: Double,
        saturation: Double,
        mode: Int,
        slim: Double,
        eyeBig: Double,
        noseThin: Double,
        makeup: Double,
        brow: Double,
        liner: Double,
        lip: Double,
        blush: Double,
        lash: Double,
        lipRed: Double,
        lipGreen: Double,
        lipBlue: Double,
        stickerIndex: Int,
        lashStyle: Int,
        lutName: String,
    ): Boolean {
        // Same lookup as in holdCameraFps: this engine's plugin, then the shared singleton,
        // otherwise false.
        val plugin: FlutterWebRTCPlugin =
            (flutterEngine?.plugins?.get(FlutterWebRTCPlugin::class.java)
                as? FlutterWebRTCPlugin)
                ?: FlutterWebRTCPlugin.sharedSingleton ?: return false

        // Look up the track on this engine's plugin first, then on the shared one.
        val localTrack = plugin.getLocalTrack(trackId)
            ?: FlutterWebRTCPlugin.sharedSingleton?.takeIf { it !== plugin }?.getLocalTrack(trackId)
        // A track that is not a LocalVideoTrack, such as an audio track, is handled like a missing
        // one.
        val videoTrack = localTrack as? com.cloudwebrtc.webrtc.video.LocalVideoTrack
        android.util.Log.i("PeaceBeauty", "setBeauty track=$trackId found=${localTrack != null} type=${localTrack?.javaClass?.simpleName} enabled=$enabled effect=$stickerIndex")
        // With no video track, any filter on an earlier track is detached, so an unknown id also
        // turns beauty off.
        if (videoTrack == null) {
            detachBeauty()
            return false
        }

        // Identity comparison. A new filter is built only when the track object changes; repeated
        // calls on the same track reuse the filter and only update its settings.
        if (beautyTrack !== videoTrack) {
            // Detaching first removes the old filter from its track before the new one is
            // attached, so at most one filter is held.
            detachBeauty()
            val filter = BeautyFilter(applicationContext)
            videoTrack.addProcessor(filter)
            beautyProcessor = filter
            beautyTrack = videoTrack
        }
        // Doubles from Dart are narrowed to Float. The ints and the LUT name are passed through
        // unchanged.
        beautyProcessor?.apply {
            this.enabled = enabled
            smoothStrength = smooth.toFloat()
            whitenStrength = whiten.toFloat()
            this.warmth = warmth.toFloat()
            this.saturation = saturation.toFloat()
            this.mode = mode
            slimStrength = slim.toFloat()
            eyeBigStrength = eyeBig.toFloat()
            noseThinStrength = noseThin.toFloat()
            makeupStrength = makeup.toFloat()
            browStrength = brow.toFloat()
            linerStrength = liner.toFloat()
            lipStrength = lip.toFloat()
            blushStrength = blush.toFloat()
            lashStrength = lash.toFloat()
            this.lipRed = lipRed.toFloat()
            this.lipGreen = lipGreen.toFloat()
            this.lipBlue = lipBlue.toFloat()
            this.stickerIndex = stickerIndex
            this.lashStyle = lashStyle
            this.lutName = lutName
        }
        // true once the filter is attached and configured, whether or not enabled is set.
        return true
    }

    /**
     * Removes the filter from its track and clears both fields. It does nothing when no filter is
     * attached.
     */
    fun detachBeauty() {
        val p = beautyProcessor ?: return
        // The processor is taken off the track before its destroy is queued.
        beautyTrack?.removeProcessor(p)
        // Release the filter on its own handler.
        p.handler?.post { p.destroy() }
        // Clearing both fields makes the next setBeauty build a fresh filter, even for the same
        // track.
        beautyProcessor = null
        beautyTrack = null
    }

    /** Process exit reasons (Android 11+) and the Java crash saved last run. */
    fun collectDiagnostics(): java.util.HashMap<String, Any?> {
        // Keys appear only when there is data: "exits" on Android 11 and above, "java_crash" when
        // a crash file exists. An error at any step returns what was gathered so far.
        val out = java.util.HashMap<String, Any?>()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val am = getSystemService(android.app.ActivityManager::class.java)
                // At most 20 recent exit records for this package; pid 0 asks for all processes.
                val exits = am?.getHistoricalProcessExitReasons(
                    packageName, 0, 20) ?: emptyList()
                // Each record becomes a plain map so it can cross the method channel. A null
                // description becomes an empty string.
                out["exits"] = exits.map {
                    mapOf(
                        "reason" to it.reason,
                        "status" to it.status,
                        "importance" to it.importance,
                        "time" to it.timestamp,
                        "pss_kb" to it.pss,
                        "rss_kb" to it.rss,
                        "desc" to (it.description ?: ""),
                    )
                }
            }
            // Java crash our own handler captured last run (see onCreate).
            val f = java.io.File(filesDir, "last_crash.txt")
            if (f.exists()) {
                out["java_crash"] = CrashText.clip(FileOps.readText(f))
                // Deleted after being read, so each crash is reported once. If reading throws, the
                // file stays for the next call.
                f.delete()
            }
        } catch (_: Throwable) {}
        return out
    }

    // ── Auto picture-in-picture (background = floating theater on Android) ──────
    var pipEnabled = false

    /**
     * Stores the flag that onUserLeaveHint and buildPipParams read, then pushes fresh params so
     * the auto-enter setting follows it.
     */
    fun setAutoPipEnabled(on: Boolean) {
        pipEnabled = on
        // On Android 12+ the params also carry the autoEnter flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                // buildPipParams returns null only below API 26, which this branch already
                // excludes; the return just leaves the method.
                val params = buildPipParams() ?: return
                setPictureInPictureParams(params)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Fixed 9:16 portrait aspect; returns null below API 26.
     */
    fun buildPipParams(): android.app.PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val b = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16))
        // Auto-enter and seamless resize exist only on API 31 and above. Auto-enter copies
        // pipEnabled when the params are built, so they must be rebuilt whenever the flag changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(pipEnabled)
            b.setSeamlessResizeEnabled(true)
        }
        return b.build()
    }

    /**
     * Enters PiP by hand when the user leaves with the feature enabled and the device supports it;
     * any failure to enter is ignored.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter PiP on the home gesture when enabled.
        if (!pipEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        try {
            buildPipParams()?.let { enterPictureInPictureMode(it) }
        } catch (_: Throwable) {}
    }

    /**
     * Dart receives true on entering PiP and false on leaving. Nothing is sent before the channel
     * exists.
     */
    override fun onPictureInPictureModeChanged(
        isInPiP: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig)
        // Tell Dart when PiP mode changes.
        channel?.invokeMethod("onPip", isInPiP)
    }

    /**
     * Start the live foreground service, but only while the activity is
     * resumed; otherwise nothing is started here.
     */
    var startServiceOnResume = false

    /**
     * Does nothing unless the activity is at least RESUMED, since newer Android can refuse a
     * foreground-service start from the background. onResume calls again when startServiceOnResume
     * is set.
     */
    fun startLiveService() {
        if (!lifecycle.currentState.isAtLeast(
                androidx.lifecycle.Lifecycle.State.RESUMED)) {
            return
        }
        try {
            val svc = Intent(this, LiveForegroundService::class.java)
            // API 26 and above need startForegroundService; older versions use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc)
            } else {
                startService(svc)
            }
        } catch (e: Throwable) {
            // The failure is logged and swallowed, so callers cannot tell whether the service
            // started.
            android.util.Log.w("RalnoVan", "live service not started: $e")
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is not cleared here, so every resume starts the service again while it stays
        // set.
        if (startServiceOnResume) {
            startLiveService()
        }
    }

    /**
     * Opens the installer for a finished update download. Returns "started",
     * "need_permission" (prompting for it when [prompt] is set) or "missing".
     */
    fun installDownloadedUpdate(downloadId: Long, prompt: Boolean): String {
        // Without the manifest permission no install is attempted, and the result is "missing",
        // the same as an unknown download.
        if (declaresInstallPermission()) {
            // API 26 and above need the per-app unknown-sources grant; below that the check is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()) {
                if (!prompt) {
                    return "need_permission"
                }
                // Opens the system settings page for this package. The result stays
                // "need_permission", so the caller must call again after the user returns.
                startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:$packageName")))
                return "need_permission"
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Null when the download has not completed or the id is unknown; both end as
            // "missing".
            val apkUri = dm.getUriForDownloadedFile(downloadId)
            if (apkUri != null) {
                // NEW_TASK plus the read grant let the installer open the content URI from outside
                // this app.
                val intent = Intent("android.intent.action.VIEW")
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
                return "started"
            }
        }
        return "missing"
    }

    /** Status, progress and failure reason of an update download. */
    fun updateDownloadStatus(downloadId: Long): Map<String, Any> {
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A null cursor and an empty one both report "missing".
        val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
            ?: return mapOf("status" to "missing")
        cursor.use { c ->
            if (!c.moveToFirst()) {
                return mapOf("status" to "missing")
            }
            // Columns are looked up by their DownloadManager names; getColumnIndexOrThrow throws
            // if one is absent.
            val status = c.getInt(c.getColumnIndexOrThrow("status"))
            val bytes = c.getLong(c.getColumnIndexOrThrow("bytes_so_far"))
            val total = c.getLong(c.getColumnIndexOrThrow("total_size"))
            val reason = c.getInt(c.getColumnIndexOrThrow("reason"))
            // Pending and running both map to "running"; for example, STATUS_PENDING gives
            // "running".
            val state = when (status) {
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_SUCCESSFUL -> "done"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "running"
            }
            // Values are passed on as read. total can be -1 while the size is still unknown.
            return mapOf(
                "status" to state,
                "bytes" to bytes,
                "total" to total,
                "reason" to reason,
            )
        }
    }

    /**
     * Enqueues the update APK download, reusing an earlier download of the same
     * version unless it failed. Returns the download id, or -1 when installing
     * packages isn't declared.
     */
    fun downloadUpdate(url: String, version: String): Long {
        // Returns -1 without enqueuing anything when installs cannot be requested.
        if (!declaresInstallPermission()) {
            return -1L
        }
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Removes every character outside letters, digits, dot, underscore and hyphen, so "1.2.3
        // beta/2" becomes "1.2.3beta2" and the name stays inside the downloads folder.
        val safeVersion = Regex("[^0-9A-Za-z._-]").replace(version, "")
        val fileName = "RalnoVan-$safeVersion.apk"
        val prefs = getSharedPreferences("peace_update", Context.MODE_PRIVATE)
        // Download ids are stored per file name, so each version maps to one id; -1 means none is
        // recorded.
        val existing = prefs.getLong("id_$fileName", -1L)
        if (existing >= 0L) {
            // An existing download that is pending, running, paused or done is returned as it is.
            // Only a failed or vanished entry falls through to a fresh download.
            dm.query(DownloadManager.Query().setFilterById(existing))?.use { c ->
                if (c.moveToFirst() &&
                    c.getInt(c.getColumnIndexOrThrow("status")) != DownloadManager.STATUS_FAILED) {
                    return existing
                }
            }
            try {
                // Removing the old entry also deletes its file; errors are ignored.
                dm.remove(existing)
            } catch (_: Throwable) {}
        }
        try {
            // Deletes any leftover file with the target name, since the download is told to write
            // to that exact name.
            File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
        } catch (_: Throwable) {}
        // Allowed on metered and roaming networks, with a notification that stays after
        // completion.
        val id = dm.enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle("Peace Live update")
                .setDescription(version)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        )
        // The new id replaces the stored one for this file name.
        prefs.edit().putLong("id_$fileName", id).apply()
        return id
    }

    // ── Cold-start deep links ──────────────────────────────────────────────
    // Warm deliveries (app already running) come via onNewIntent below. On a
    // cold start, keep the launch URI here until Flutter asks for it.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate. Every create overwrites pendingLink, with null when the
        // intent has no data.
        val launchUri: android.net.Uri? = intent?.data
        pendingLink = launchUri?.toString()

        // Chain a Java crash writer that saves the trace to last_crash.txt,
        // read back by collectDiagnostics on the next run.
        if (!crashHandlerInstalled) {
            // Set before installing. Because the flag lives in the companion, a recreated activity
            // in the same process does not chain a second handler.
            crashHandlerInstalled = true
            try {
                val crashFile = java.io.File(filesDir, "last_crash.txt")
                // The previously installed default handler is passed to CrashLogHandler along with
                // the file.
                val prev = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(
                    CrashLogHandler(crashFile, prev))
            } catch (_: Throwable) {}
        }

        // Called only after the link is captured and the crash handler is installed.
        super.onCreate(savedInstanceState)

        // Prefer the highest refresh rate available at the current resolution.
        try {
            // API 30 and above use the activity's own display; older versions use the window
            // manager's default display.
            val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.display
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }
            if (display != null) {
                val modes: Array<Display.Mode>? = display.supportedModes
                if (modes != null) {
                    val current = display.mode
                    // Keeps only modes at the current physical resolution, so the switch changes
                    // refresh rate without resizing. At 1080x2400 with 60 and 120 Hz modes, 120 is
                    // chosen.
                    val best = modes.filter {
                        it.physicalWidth == current.physicalWidth &&
                            it.physicalHeight == current.physicalHeight
                    }.maxByOrNull { it.refreshRate }
                    if (best != null) {
                        // The 1 Hz margin skips switching between near-equal rates. With current
                        // at 60 and best at 90, 90 > 61, so the mode is requested.
                        if (best.refreshRate > current.refreshRate + 1.0f) {
                            val attrs = window.attributes
                            attrs.preferredDisplayModeId = best.modeId
                            // The attributes must be assigned back for the window to apply the
                            // preferred mode.
                            window.attributes = attrs
                            Log.i("PeaceSmooth",
                                "screen ${current.refreshRate} -> ${best.refreshRate} Hz")
                        }
                        // The frame-rate request is sent only on API 31 and above, and only once
                        // the decor view has a root surface control.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            window.decorView.rootSurfaceControl != null) {
                            window.decorView.setRequestedFrameRate(best.refreshRate)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w("PeaceSmooth", "refresh rate: $e")
        }

        // Channels. Required for the call notification on Android 8.0+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a NotificationManager, the return leaves onCreate. This is the last step, so
            // only channel setup is skipped.
            try {
                val nm = getSystemService(
                    android.app.NotificationManager::class.java) ?: return

                // One-time migration: a channel's sound can't change once the
                // channel exists, so the old call/message channels are deleted
                // before being recreated below.
                try {
                    val prefs = getSharedPreferences("peace_native", MODE_PRIVATE)
                    val ver = prefs.getInt("chan_sound_ver", 0)
                    // Any stored version below 3, including 0 on a fresh install, deletes both
                    // channels once; storing 3 stops the deletion from repeating.
                    if (ver < 3) {
                        try {
                            // Each delete has its own try, so a failure on one still lets the
                            // other run.
                            nm.deleteNotificationChannel(
                                PeaceMessagingService.CHANNEL_INCOMING_CALL)
                        } catch (_: Throwable) {}
                        try {
                            nm.deleteNotificationChannel(
                                PeaceMessagingService.CHANNEL_MESSAGES)
                        } catch (_: Throwable) {}
                        prefs.edit().putInt("chan_sound_ver", 3).apply()
                    }
                } catch (_: Throwable) {}

                // Raw-resource URIs for the bundled ring and msg sounds.
                val ringPath = "android.resource://$packageName/raw/ring"
                val ringUri = android.net.Uri.parse(ringPath)
                val msgUri = android.net.Uri.parse(
                    "android.resource://$packageName/raw/msg")
                // Ringtone usage for the call sound and plain notification usage for messages, so
                // the system plays each as that kind of sound.
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val msgAttrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                val call = android.app.NotificationChannel(
                    PeaceMessagingService.CHANNEL_INCOMING_CALL,
                    "Incoming calls",
                    android.app.NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Incoming voice / video calls"
                    enableVibration(true)
                    // A long, assertive pulse.
                    vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
                    // The ring sound is attached with the ringtone attributes built above.
                    setSound(ringUri, attrs)
                }

                val msg = android.app.NotificationChannel(
                    PeaceMessagingService.CHANNEL_MESSAGES,
                    "Messages",
                    android.app.NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "New messages"
                    enableVibration(true)
                    setSound(msgUri, msgAttrs)
                }

                // Low importance and no sound, so the ongoing status notification stays silent.
                val live = android.app.NotificationChannel(
                    PeaceMessagingService.CHANNEL_LIVE_ID,
                    "Live status",
                    android.app.NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Ongoing call/stream status"
                    setSound(null, null)
                }

                // For channels that already exist, this call does not change their sound, which is
                // why the migration above deletes them first.
                nm.createNotificationChannels(listOf(call, msg, live))
            } catch (_: Throwable) {}
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        // Warm deliveries (activity already running) come through here. Forward
        // the URI to Dart directly; if the channel isn't bound yet, keep it as
        // the pending link.
        val uri = intent.data
        // An intent without data forwards nothing and leaves pendingLink as it is.
        if (uri != null) {
            val str = uri.toString()
            val ch = channel
            // The link is stored only while the channel is missing. Once bound, links go straight
            // to Dart and pendingLink is not touched.
            if (ch != null) ch.invokeMethod("onLink", str) else pendingLink = str
        }
    }

    companion object {
        /**
         * Volatile so a write made in onCreate is seen from any thread that reads it.
         */
        @Volatile
        var crashHandlerInstalled = false

        /** Find a (possibly private) field anywhere up the class hierarchy via reflection. */
        @JvmStatic
        fun readField(obj: Any, name: String): Any? {
            // Walks up from the runtime class through each superclass, because getDeclaredField
            // sees only the fields declared on one class. A field declared in a base class is
            // found on a later step.
            var c: Class<*>? = obj.javaClass
            while (c != null) {
                try {
                    val f = c.getDeclaredField(name).apply { isAccessible = true }
                    // Returns the first match, so a subclass field hides a same-named field higher
                    // up. A missing field and a null value both give null.
                    return f.get(obj)
                } catch (_: NoSuchFieldException) {
                    // Only NoSuchFieldException moves up a level. Other reflection errors
                    // propagate to the caller, where holdCameraFps catches them.
                    c = c.superclass
                }
            }
            return null
        }

        /**
         * Current audio output route: "bluetooth", "wired" or "" for neither.
         * A Bluetooth output wins over a wired one.
         */
        @JvmStatic
        fun currentAudioRoute(manager: AudioManager): String {
            // The empty string means neither route. It is also what is returned if getDevices
            // throws.
            var route = ""
            try {
                for (device in manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    when (device.type) {
                        // Wired and USB outputs set "wired" only while nothing has been found, so
                        // they never replace "bluetooth".
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_USB_HEADSET -> if (route.isEmpty()) route = "wired"
                        // Bluetooth always overwrites, so device order does not matter: [USB
                        // headset, A2DP] and [A2DP, USB headset] both give "bluetooth".
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_BLE_SPEAKER -> route = "bluetooth"
                    }
                }
            } catch (_: Throwable) {}
            return route
        }
    }
}
