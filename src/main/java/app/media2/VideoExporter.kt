/*
 * Turns an argument map from a Flutter method channel into an edited-media composition and starts
 * exporting it to the file at out. export reads size, fit, brightness, look, texts, a watermark,
 * media parts and an optional music track. It builds one main sequence of image and clipped video
 * items that share the same video effect chain, and adds a looping audio-only music sequence cut
 * to the summed part length. It then sets up H.264 and AAC encoding and starts the task with an
 * ExportHolder listener that gets this exporter, the channel result and the output path. release
 * stops a running task and must run on that task's looper thread.
 */
package app.media2

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.Pair

import app.audio.VolumeCurve
import app.audio.VolumeMap
import app.channel.CompositionBuilder
import app.channel.EditedMediaItem
import app.channel.EditedMediaItemBuilder
import app.channel.Effects
import app.channel.EncoderSettings
import app.channel.ExportTask
import app.channel.ExportTaskBuilder
import app.channel.SequenceBuilder
import app.channel.VideoEncoderBuilder

import app.common.Clipping
import app.common.ClippingBuilder
import app.common.CompositorSettings
import app.common.Defaults
import app.common.DrmBuilder
import app.common.DrmConfiguration
import app.common.ExportRequest
import app.common.LiveConfigBuilder
import app.common.LocalConfiguration
import app.common.MediaItem
import app.common.MediaMeta
import app.common.MimeTypes

import app.effect.BitmapOverlay
import app.effect.BrightnessEffect
import app.effect.OverlayEffect
import app.effect.OverlaySettings
import app.effect.Presets
import app.effect.TextOverlay

import app.progress.ProgressHolder
import app.util.TimeUtil

import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Collections

import kotlin.math.abs

class VideoExporter(val context: Context) {
    /**
     * Set in export just before start so that release can reach the running task; cleared by
     * release or when setup fails.
     */
    var transformer: ExportTask? = null
    val progress = ProgressHolder()

    companion object {
        /**
         * VolumeMap สำหรับเสียง 1 และ 2 ช่อง ที่คูณทุกค่าในเมทริกซ์ด้วย [gain]
         */
        @JvmStatic
        fun createVolumeMap(gain: Float): VolumeMap {
            val m = VolumeMap()
            // Covers mono and stereo input by taking the ch-in, ch-out curve and multiplying every
            // entry, so with gain 0.5 an entry of 1.0 becomes 0.5 and zero entries stay zero.
            for (ch in 1..2) {
                val curve = VolumeCurve.of(ch, ch)
                val scaled = FloatArray(curve.gains.size) { i -> curve.gains[i] * gain }
                val c = VolumeCurve(curve.key, curve.mode, scaled)
                // Curves are stored by key, so a later curve with the same key replaces an earlier
                // one.
                m.curves[c.key] = c
            }
            return m
        }
    }

    fun release() {
        val t = transformer ?: return
        // Calling from any other thread throws before any state is touched.
        if (Looper.myLooper() != t.looper) {
            throw IllegalStateException("Transformer is accessed on the wrong thread.")
        }
        var stateWhenReleased = -1
        // Without a pipeline nothing is running, so resetting the task is enough.
        if (t.pipeline == null) {
            t.reset()
        } else {
            try {
                // If stop throws, the finally block still reads the state and notifies the
                // listener, but the exception then propagates, so the future cancel, reset and
                // clearing below are skipped.
                t.pipeline!!.stop()
            } finally {
                val holder = ProgressHolder()
                // The state is read after stop; holder.value is passed as the reason only when the
                // state is 2, and otherwise -1 is passed.
                stateWhenReleased = t.getState(holder)
                t.pipeline = null
                if (t.isAttached()) {
                    val reason = if (stateWhenReleased == 2) holder.value else -1
                    // checkNotNull throws if the task reports being attached but has no exit
                    // listener.
                    Preconditions.checkNotNull(t.exitListener).onFinished(reason)
                }
            }

            val future = t.future
            if (future != null && !future.isDone) {
                // cancel(false) does not interrupt a thread that is already running the work.
                future.cancel(false)
            }
            t.reset()
        }

        this.transformer = null
    }

    fun export(args: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            // A missing or non-string out throws here, and the catch below reports it.
            val out: String = args["out"] as String
            // Any earlier file at out is removed first; File.delete just returns false when there
            // is nothing to remove.
            File(out).delete()
            val w = (args["width"] as? Int) ?: 720
            val h = (args["height"] as? Int) ?: 1280
            // Only the exact string "fit" selects mode 0; a missing or other value selects 1.
            val fit = if (args["fit"] as? String == "fit") 0 else 1
            val brightness = (args["brightness"] as? Number)?.toFloat() ?: 0f
            val look = (args["look"] as? String) ?: "normal"
            val music = args["music"] as? String
            val musicVolume = (args["musicVolume"] as? Number)?.toFloat() ?: 1f
            // Both volumes default to 1, which leaves music and original sound unscaled.
            val originalVolume = (args["originalVolume"] as? Number)?.toFloat() ?: 1f

            @Suppress("UNCHECKED_CAST")
            val parts = args["parts"] as List<Map<String, Any?>>
            @Suppress("UNCHECKED_CAST")
            val texts = (args["texts"] as? List<Map<String, Any?>>) ?: emptyList()

            // 1) ข้อความซ้อนบนวิดีโอ
            val overlays = ArrayList<Any>()
            for (t in texts) {
                // Entries whose text is missing, not a string or blank after trimming are skipped.
                val raw = (t["text"] as? String)?.trim() ?: continue
                if (raw.isEmpty()) continue
                // One space of padding on each side makes the spans, including the background,
                // reach a little past the glyphs.
                val content = " $raw "
                val sb = SpannableString(content)
                // The default colour is opaque white in ARGB.
                val color = (t["color"] as? Number)?.toInt() ?: 0xFFFFFFFF.toInt()
                val size = (t["size"] as? Number)?.toInt() ?: 46
                sb.setSpan(ForegroundColorSpan(color), 0, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(AbsoluteSizeSpan(size), 0, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Only a Boolean true turns the background on, and it is semi-transparent black.
                if (t["bg"] == true) {
                    sb.setSpan(BackgroundColorSpan(0x99000000.toInt()), 0, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val x = (t["x"] as? Number)?.toFloat() ?: 0f
                val y = (t["y"] as? Number)?.toFloat() ?: 0f
                val anchor = Defaults.overlayAnchor
                val scale = Defaults.overlayScale
                // ตำแหน่งต้องอยู่ในช่วง -1..1
                Preconditions.checkArgument(-1.0f <= x && x <= 1.0f)
                Preconditions.checkArgument(-1.0f <= y && y <= 1.0f)
                val position = Pair.create(x, y)
                overlays.add(TextOverlay(sb, OverlaySettings(position, anchor, scale)))
            }

            // 2) ลายน้ำ
            val wmPath = args["watermark"] as? String
            if (wmPath != null) {
                // decodeFile returns null for a missing or unreadable file, and the watermark is
                // then skipped without an error.
                val bmp = BitmapFactory.decodeFile(wmPath)
                if (bmp != null) {
                    val scale = Defaults.overlayScale
                    val anchor = Pair.create(1.0f, -1.0f)
                    val position = Pair.create(0.93f, -0.78f)
                    overlays.add(BitmapOverlay(bmp, OverlaySettings(position, anchor, scale)))
                }
            }

            // 3) ลำดับของเอฟเฟ็กต์ (จากบนลงล่าง)
            val videoEffects = ArrayList<Any>()
            // Scaling to w by h is always the first effect; the other effects are added only when
            // their settings call for them.
            videoEffects.add(
                Presets.scaleTo(
                    w,
                    h,
                    fit
                )
            )
            // Brightness values within 0.001 of zero add no effect.
            if (abs(brightness) > 0.001f) videoEffects.add(BrightnessEffect(brightness))
            // ใส่เอฟเฟ็กต์ปรับสีเมื่อ look มีเมทริกซ์สี
            ColorLooks.matrix(look)?.let { videoEffects.add(ColorLookEffect(it)) }
            // All texts and the watermark go into one overlay effect placed after the colour
            // effects.
            if (overlays.isNotEmpty()) videoEffects.add(OverlayEffect(ImmutableList.copyOf(overlays)))

            val audioEffects = ArrayList<Any>()
            // The original-sound volume map is built only when music is requested and
            // originalVolume is below 0.999; without music, clips keep full sound whatever
            // originalVolume says.
            if (music != null && originalVolume < 0.999f) {
                audioEffects.add(createVolumeMap(originalVolume))
            }

            // 4) คลิปวิดีโอและรูปภาพ; totalMs = ความยาวรวมของคลิป (มิลลิวินาที)
            val items = ArrayList<EditedMediaItem>()
            var totalMs = 0L
            for (p in parts) {
                // Each part needs a string path; a missing path throws and fails the export.
                val uri = Uri.fromFile(File(p["path"] as String))
                if (p["kind"] == "image") {
                    // Images last 3000 ms unless durationMs is given, and the total stays unknown
                    // once a video without an end has made it so.
                    val d = (p["durationMs"] as? Number)?.toLong() ?: 3000L
                    if (totalMs != Long.MIN_VALUE) totalMs += d
                    val clipping = ClippingBuilder()
                    val drm = DrmBuilder()
                    val live = LiveConfigBuilder()
                    val request = ExportRequest.EMPTY
                    // Zero or negative durations throw; the constant on the right is the only
                    // other value accepted.
                    Preconditions.checkArgument(d > 0L || d == -9223372036854775807L)
                    val local = if (uri != null) LocalConfiguration(
                        uri,
                        null,
                        if (drm.scheme != null) DrmConfiguration(drm) else null,
                        Collections.emptyList(),
                        ImmutableList.of(),
                        d
                    ) else null
                    val media = MediaItem("", clipping.build(), local, live.build(), MediaMeta.EMPTY, request)
                    val item = EditedMediaItemBuilder(media)
                    // Image items get a fixed 30 fps and only the video effects, with no audio
                    // effects.
                    item.frameRate = 30
                    item.effects = Effects(ImmutableList.of(), ImmutableList.copyOf(videoEffects))
                    items.add(item.build())
                } else {
                    // A missing startMs starts at 0, and a missing endMs leaves the clip
                    // open-ended as Long.MIN_VALUE.
                    val s = (p["startMs"] as? Number)?.toLong() ?: 0L
                    val e = (p["endMs"] as? Number)?.toLong() ?: Long.MIN_VALUE
                    // totalMs sums all clip lengths. For example, a clip from 1000 to 4000 ms plus
                    // a 3000 ms image gives 6000. A clip without an end makes it Long.MIN_VALUE
                    // (unknown), and the music is then not clipped.
                    totalMs = if (e == Long.MIN_VALUE || totalMs == Long.MIN_VALUE) Long.MIN_VALUE else totalMs + e - s
                    val drm = DrmBuilder()
                    val live = LiveConfigBuilder()
                    val request = ExportRequest.EMPTY
                    val clipping = ClippingBuilder()
                    val startUs = TimeUtil.msToUs(s)
                    // A negative start time throws and aborts the export.
                    Preconditions.checkArgument(startUs >= 0L)
                    clipping.startPositionUs = startUs
                    val endUs = TimeUtil.msToUs(e)
                    Preconditions.checkArgument(endUs == Long.MIN_VALUE || endUs >= 0L)
                    clipping.endPositionUs = endUs
                    val clippingUpon = Clipping(clipping).buildUpon()
                    val local = if (uri != null) LocalConfiguration(
                        uri,
                        null,
                        if (drm.scheme != null) DrmConfiguration(drm) else null,
                        Collections.emptyList(),
                        ImmutableList.of(),
                        -9223372036854775807L
                    ) else null
                    val media = MediaItem("", clippingUpon.build(), local, live.build(), MediaMeta.EMPTY, request)
                    val item = EditedMediaItemBuilder(media)
                    // With music and originalVolume at or below 0.001, the clip's sound is dropped
                    // instead of being scaled.
                    item.removeAudio = music != null && originalVolume <= 0.001f
                    item.effects = Effects(ImmutableList.copyOf(audioEffects), ImmutableList.copyOf(videoEffects))
                    items.add(item.build())
                }
            }
            val sequences = ArrayList<Any>()
            val mainSeq = SequenceBuilder(items).build()
            sequences.add(mainSeq)

            // 5) แทร็กเพลง ตัดให้ยาวเท่าความยาวรวมของคลิป
            if (music != null && File(music).exists()) {
                val drm = DrmBuilder()
                val live = LiveConfigBuilder()
                val request = ExportRequest.EMPTY
                val uri = Uri.fromFile(File(music))
                val clipping = ClippingBuilder()
                // The summed part length in milliseconds becomes the music's end position in
                // microseconds.
                val endUs = TimeUtil.msToUs(totalMs)
                Preconditions.checkArgument(endUs == Long.MIN_VALUE || endUs >= 0L)
                clipping.endPositionUs = endUs
                val clippingUpon = Clipping(clipping).buildUpon()
                val local = if (uri != null) LocalConfiguration(
                    uri,
                    null,
                    if (drm.scheme != null) DrmConfiguration(drm) else null,
                    Collections.emptyList(),
                    ImmutableList.of(),
                    -9223372036854775807L
                ) else null
                val media = MediaItem("", clippingUpon.build(), local, live.build(), MediaMeta.EMPTY, request)
                val audioOnly = EditedMediaItemBuilder(media)
                // Only the music's audio is kept from this item.
                audioOnly.removeVideo = true
                // The music volume map is always applied, even when musicVolume is 1.
                audioOnly.effects = Effects(ImmutableList.of(createVolumeMap(musicVolume)), ImmutableList.of())
                // Looping repeats the music when it is shorter than the clips.
                sequences.add(SequenceBuilder(audioOnly.build()).apply { setLooping(true) }.build())
            }

            val compositionBuilder = CompositionBuilder()
            Preconditions.checkArgument(
                sequences.isNotEmpty(),
                "The composition must contain at least one EditedMediaItemSequence."
            )
            compositionBuilder.sequences = ImmutableList.copyOf(sequences)
            compositionBuilder.compositorSettings = CompositorSettings.DEFAULT
            compositionBuilder.effects = Effects.EMPTY
            val composition = compositionBuilder.build()

            // 6) ตัวแปลง H.264 video + AAC audio
            val encoderBuilder = VideoEncoderBuilder(context)
            encoderBuilder.videoEncoderSettings =
                EncoderSettings(3_000_000, 1, -1, -1, 1.0f, -1, -1, -1L, -1, -1, -1)
            val videoEncoderFactory = VideoEncoderBuilder(encoderBuilder)
            val tb = ExportTaskBuilder(context)
            // Each MIME type is normalized and then checked, and a failed check throws into the
            // catch below.
            val videoMime = MimeTypes.normalize("video/avc")
            Preconditions.checkArgument(MimeTypes.isVideo(videoMime), "Not a video MIME type: %s", videoMime)
            tb.videoMimeType = videoMime
            val audioMime = MimeTypes.normalize("audio/mp4a-latm")
            Preconditions.checkArgument(MimeTypes.isAudio(audioMime), "Not an audio MIME type: %s", audioMime)
            tb.audioMimeType = audioMime
            tb.encoderFactory = videoEncoderFactory
            tb.modes = ImmutableList.of(0)
            // The listener gets the channel result and the output path together with this
            // exporter.
            tb.listeners.add(ExportHolder(this, result, out))
            // transformer is assigned before start, so the catch clears it if start throws.
            transformer = tb.build()
            transformer!!.start(composition, out)
        } catch (e: Throwable) {
            Log.e("PeaceReel", "export setup failed", e)
            transformer = null
            // Setup failures go back through success, not error, as a map with ok set to false and
            // the exception message or a fallback text.
            result.success(
                mapOf("ok" to false, "error" to (e.message ?: "export failed"))
            )
        }
    }
}
