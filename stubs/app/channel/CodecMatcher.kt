// Stand-in for the export library's codec matcher, named under app.* (not served here).
package app.channel

import android.media.MediaCodecInfo
import app.common.CodecConfig

object CodecMatcher {
    fun matches(info: MediaCodecInfo, mimeType: String?, config: CodecConfig): Boolean =
        mimeType != null && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
}

interface TaskStep {
    fun matchCodec(capability: MediaCodecInfo): Int
}
