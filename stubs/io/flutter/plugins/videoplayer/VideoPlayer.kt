// Stand-ins for the video_player plugin's internals (not served here); no job reaches them.
package io.flutter.plugins.videoplayer

import io.flutter.plugin.common.BinaryMessenger

class VideoPlayer {
    fun interface DisposeHandler {
        fun onDispose()
    }
}

object VideoPlayerPlugin {
    @JvmStatic
    fun a(messenger: BinaryMessenger?, textureId: String?) {
        throw UnsupportedOperationException("no video player runs here")
    }
}
