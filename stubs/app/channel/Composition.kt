// Stand-in for the export library's composition types, named under app.* (not served here).
package app.channel

import android.content.Context
import app.common.CompositorSettings
import app.common.MediaItem

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Any>) {
    companion object {
        val EMPTY = Effects(emptyList(), emptyList())
    }
}

class EditedMediaItem(
    val mediaItem: MediaItem,
    val removeAudio: Boolean,
    val removeVideo: Boolean,
    val frameRate: Int,
    val effects: Effects,
)

class EditedMediaItemBuilder(private val mediaItem: MediaItem) {
    var removeAudio = false
    var removeVideo = false
    var frameRate = -1
    var effects = Effects.EMPTY
    fun build() = EditedMediaItem(mediaItem, removeAudio, removeVideo, frameRate, effects)
}

class SequenceBuilder(private val items: List<EditedMediaItem>) {
    class Sequence(val items: List<EditedMediaItem>, val isLooping: Boolean)

    private var looping = false

    constructor(item: EditedMediaItem) : this(listOf(item))

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun build() = Sequence(items.toList(), looping)
}

class CompositionBuilder {
    class Composition(val sequences: List<Any>, val compositorSettings: CompositorSettings, val effects: Effects)

    var sequences: List<Any> = emptyList()
    var compositorSettings = CompositorSettings.DEFAULT
    var effects = Effects.EMPTY
    fun build() = Composition(sequences, compositorSettings, effects)
}

class EncoderSettings(
    val bitrate: Int,
    val bitrateMode: Int,
    val profile: Int,
    val level: Int,
    val iFrameIntervalSeconds: Float,
    val operatingRate: Int,
    val priority: Int,
    val repeatPreviousFrameIntervalUs: Long,
    val maxBFrames: Int,
    val temporalLayers: Int,
    val bitrateCap: Int,
)

class VideoEncoderBuilder private constructor(val context: Context, val base: VideoEncoderBuilder?) {
    var videoEncoderSettings: EncoderSettings? = base?.videoEncoderSettings

    constructor(context: Context) : this(context, null)

    /** An encoder factory made from a configured builder. */
    constructor(builder: VideoEncoderBuilder) : this(builder.context, builder)
}
