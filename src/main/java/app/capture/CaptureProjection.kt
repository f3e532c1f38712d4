package app.capture

import android.media.AudioAttributes
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import android.os.Build

/** The playback-capture calls of API 29 that ScreenAudioCapture builds its configuration with. */
object CaptureProjection {
    fun prepare() = check(Build.VERSION.SDK_INT >= 29) { "audio playback capture needs API 29" }

    fun wrap(projection: MediaProjection) = AudioPlaybackCaptureConfiguration.Builder(projection)

    /** Sound that no usage is given for. */
    fun configure(builder: AudioPlaybackCaptureConfiguration.Builder) =
        builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)

    fun addMediaUsage(builder: AudioPlaybackCaptureConfiguration.Builder) =
        builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA)

    fun addGameUsage(builder: AudioPlaybackCaptureConfiguration.Builder) =
        builder.addMatchingUsage(AudioAttributes.USAGE_GAME)
}
