package app.media2

/** The video effect of a look: every pixel's colour multiplied by a 4x4 column-major RGBA matrix. */
class ColorLookEffect(val matrix: FloatArray)
