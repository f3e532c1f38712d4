// Stand-in for the export library's media item types, named under app.* (not served here).
package app.common

import android.net.Uri
import android.util.Pair

class ClippingBuilder {
    var startPositionUs = 0L
    var endPositionUs = Long.MIN_VALUE
    fun build() = Clipping(this)
}

class Clipping(builder: ClippingBuilder) {
    val startPositionUs = builder.startPositionUs
    val endPositionUs = builder.endPositionUs
    fun buildUpon() = ClippingBuilder().also { it.startPositionUs = startPositionUs; it.endPositionUs = endPositionUs }
}

class DrmBuilder {
    var scheme: java.util.UUID? = null
}

class DrmConfiguration(builder: DrmBuilder) {
    val scheme = builder.scheme
}

/** Live playback settings; an export has none, so the builder is its own result. */
class LiveConfigBuilder {
    fun build() = this
}

class ExportRequest private constructor() {
    companion object {
        val EMPTY = ExportRequest()
    }
}

class MediaMeta private constructor() {
    companion object {
        val EMPTY = MediaMeta()
    }
}

class LocalConfiguration(
    val uri: Uri,
    val mimeType: String?,
    val drm: DrmConfiguration?,
    val streamKeys: List<Any>,
    val subtitles: List<Any>,
    val imageDurationMs: Long,
)

class MediaItem(
    val mediaId: String,
    val clipping: Clipping,
    val local: LocalConfiguration?,
    val live: LiveConfigBuilder,
    val meta: MediaMeta,
    val request: ExportRequest,
)

object Defaults {
    val overlayAnchor: Pair<Float, Float> = Pair.create(0f, 0f)
    val overlayScale: Pair<Float, Float> = Pair.create(1f, 1f)
}

class CompositorSettings private constructor() {
    companion object {
        val DEFAULT = CompositorSettings()
    }
}

object MimeTypes {
    fun normalize(mimeType: String) = mimeType.trim().lowercase()
    fun isVideo(mimeType: String) = mimeType.startsWith("video/")
    fun isAudio(mimeType: String) = mimeType.startsWith("audio/")
}

class CodecConfig
