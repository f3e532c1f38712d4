// Stand-in for the export library's video effects, named under app.* (not served here). No frame
// is drawn here: each effect holds its settings for the encoder that would apply them.
package app.effect

import android.graphics.Bitmap
import android.text.SpannableString
import android.util.Pair

class Presets private constructor(val width: Int, val height: Int, val layout: Int) {
    companion object {
        fun scaleTo(width: Int, height: Int, layout: Int) = Presets(width, height, layout)
    }
}

class BrightnessEffect(val brightness: Float)

class OverlaySettings(val position: Pair<Float, Float>, val anchor: Pair<Float, Float>, val scale: Pair<Float, Float>)

class TextOverlay(val text: SpannableString, val settings: OverlaySettings)

class BitmapOverlay(val bitmap: Bitmap, val settings: OverlaySettings)

class OverlayEffect(val overlays: List<Any>)
