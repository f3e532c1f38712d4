/*
 * Draws a PNG overlay onto a tracked face by warping a triangle mesh. The mesh asset supplies
 * reference points, used as texture coordinates, and the triangle indices. Each render call maps
 * the current image points into surface space and uses them as vertex positions. Mesh data is read
 * once, on the first render, and a failed read disables the effect for good. The overlay texture
 * is rebuilt only when the effect name changes. render must fill warpedPoints before
 * triangleSignedArea reads it, because culling compares each triangle's surface winding with its
 * winding in the reference layout.
 */
package app.media2

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import kotlin.math.abs
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import org.webrtc.GlShader

/**
 * Draws an overlay texture over the detected face through a triangle mesh loaded from
 * face_mesh.bin. The mesh's reference points serve as texture coordinates, the tracked
 * face points as positions.
 *
 * Triangles whose winding disagrees with the face's overall orientation are culled before
 * rendering, so triangles folded over the head are not drawn.
 */
class FaceMeshEffect(private val context: Context) {
    private var uvBuffer: FloatBuffer? = null
    private var posBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    private var refPoints = FloatArray(0)
    /**
     * Three consecutive ranges (base, then mask, then contour), with three point indices per
     * triangle.
     */
    private var triangles = ShortArray(0)
    private var baseTriangleCount = 0
    private var maskTriangleCount = 0
    private var contourTriangleCount = 0
    /**
     * x,y pairs for 478 points in surface space, rewritten on every render; posBuffer is sized
     * from this array.
     */
    private val warpedPoints = FloatArray(478 * 2)
    private var fxTexture = 0
    /**
     * Set even when the texture fails to load, so a missing asset is not retried until the name
     * changes.
     */
    private var currentFx = ""
    private var shader: GlShader? = null
    private var loadFailed = false

    fun render(
        fxName: String,
        crop: Boolean,
        contours: Boolean,
        imagePoints: FloatArray,
        transform: FloatArray
    ) {
        // An empty name draws nothing and leaves the current texture in place.
        if (loadFailed || fxName.isEmpty()) return
        if (uvBuffer == null) {
            try {
                val bytes = context.assets.open("face_mesh.bin").use { it.readBytes() }
                // Layout: four little-endian ints (the point count and the three triangle counts),
                // then pointCount x,y floats, then three shorts per triangle. A truncated file
                // throws and is caught below.
                val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                val pointCount = bb.int
                baseTriangleCount = bb.int
                maskTriangleCount = bb.int
                contourTriangleCount = bb.int
                refPoints = FloatArray(pointCount * 2) { bb.float }
                triangles = ShortArray((baseTriangleCount + maskTriangleCount + contourTriangleCount) * 3) { bb.short }
                // The UV buffer is filled once; the position and index buffers are refilled every
                // frame.
                uvBuffer = ByteBuffer.allocateDirect(refPoints.size * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer().apply { put(refPoints); position(0) }
                posBuffer = ByteBuffer.allocateDirect(warpedPoints.size * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                indexBuffer = ByteBuffer.allocateDirect(triangles.size * 2).order(ByteOrder.nativeOrder())
                    .asShortBuffer()
                Log.i(
                    "PeaceBeauty",
                    "face mesh loaded: " + pointCount + " points, " +
                        baseTriangleCount + "+" + maskTriangleCount + "+" + contourTriangleCount + " triangles"
                )
            } catch (t: Throwable) {
                Log.w("PeaceBeauty", "face mesh failed", t)
                // Once this is set, every later render returns at the first line.
                loadFailed = true
                return
            }
        }
        if (currentFx != fxName) {
            if (fxTexture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(fxTexture), 0)
                fxTexture = 0
            }
            currentFx = fxName
            if (fxName.isNotEmpty()) {
                try {
                    val bitmap = context.assets.open("fx/$fxName.png").use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        val ids = IntArray(1)
                        GLES20.glGenTextures(1, ids, 0)
                        // Texture unit 4 is used for both loading and drawing, and unit 0 is
                        // restored afterwards.
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE4)
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
                        // Mipmapped minification relies on the glGenerateMipmap call after the
                        // upload.
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_LINEAR_MIPMAP_LINEAR
                        )
                        GLES20.glTexParameteri(
                            GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_LINEAR
                        )
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                        bitmap.recycle()
                        fxTexture = ids[0]
                        Log.i("PeaceBeauty", "face fx loaded: $fxName")
                    }
                } catch (t: Throwable) {
                    Log.w("PeaceBeauty", "face fx failed: $fxName", t)
                }
            }
        }
        if (fxTexture == 0) return
        // aPos * 2 - 1 maps positions in 0..1 to clip space -1..1. The sampled color is scaled by
        // uAlpha, which is set to 1.
        val sh = shader ?: GlShader(
            """
            attribute vec2 aPos;
            attribute vec2 aUv;
            varying vec2 vUv;
            void main() {
              gl_Position = vec4(aPos * 2.0 - 1.0, 0.0, 1.0);
              vUv = aUv;
            }
        """,
            """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uFx;
            uniform float uAlpha;
            void main() {
              gl_FragColor = texture2D(uFx, vUv) * uAlpha;
            }
        """
        ).also { shader = it }
        // Map image points to surface space through the inverse of the transform's 2D affine part
        val m00 = transform[0]
        // The matrix is read as column-major: the 2D linear part is at 0, 1, 4, 5 and the
        // translation is at 12, 13.
        val m01 = transform[4]
        val m10 = transform[1]
        val m11 = transform[5]
        val tx = transform[12]
        val ty = transform[13]
        val det = m00 * m11 - m01 * m10
        // A near-singular transform has no usable inverse, so nothing is drawn this frame.
        if (abs(det) < 1e-8f) return
        val i00 = m11 / det
        val i01 = -m01 / det
        val i10 = -m10 / det
        val i11 = m00 / det
        // Each point has the translation removed and is then multiplied by the inverse. With scale
        // 2, no rotation and translation (0.5, 0.5), image point (1.5, 0.5) gives u=1, v=0 and
        // surface point (0.5, 0).
        for (i in 0 until 478) {
            val u = imagePoints[i * 2] - tx
            val v = imagePoints[i * 2 + 1] - ty
            warpedPoints[i * 2] = i00 * u + i01 * v
            warpedPoints[i * 2 + 1] = i10 * u + i11 * v
        }
        val indices = indexBuffer!!
        indices.clear()
        // Face orientation sign from the base triangles
        var orient = 0.0
        for (t in 0 until baseTriangleCount) {
            orient += triangleSignedArea(t)
        }
        // Summing over the base triangles gives the overall winding, so a mirrored transform flips
        // the sign instead of culling everything. A zero sum counts as positive.
        val orientSign = if (orient >= 0) 1.0 else -1.0
        // A small negative tolerance keeps triangles whose area is zero or only rounding noise.
        val floor = -1e-7
        var indexCount = 0
        fun addTriangleIfFront(t: Int) {
            val a = triangleSignedArea(t)
            if (a * orientSign < floor) return
            indices.put(triangles[t * 3])
            indices.put(triangles[t * 3 + 1])
            indices.put(triangles[t * 3 + 2])
            indexCount += 3
        }
        // crop adds the mask range after the base range, and contours adds the contour range.
        // Example: with base 800, mask 100 and contour 50, crop off and contours on tests
        // triangles 0..799 and 900..949.
        val maskEnd = baseTriangleCount + if (crop) maskTriangleCount else 0
        for (t in 0 until maskEnd) {
            addTriangleIfFront(t)
        }
        if (contours) {
            val contourStart = baseTriangleCount + maskTriangleCount
            for (t in contourStart until contourStart + contourTriangleCount) {
                addTriangleIfFront(t)
            }
        }
        // Rewinds so glDrawElements reads from the start. indexCount, not the buffer limit, sets
        // how many indices are drawn.
        indices.position(0)
        if (indexCount == 0) return
        val pos = posBuffer!!
        pos.clear()
        pos.put(warpedPoints)
        pos.position(0)
        sh.useProgram()
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source color is added unweighted and the destination is scaled by one minus source
        // alpha, which is blending for premultiplied color.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fxTexture)
        GLES20.glUniform1i(sh.getUniformLocation("uFx"), 4)
        GLES20.glUniform1f(sh.getUniformLocation("uAlpha"), 1f)
        sh.setVertexAttribArray("aPos", 2, pos)
        sh.setVertexAttribArray("aUv", 2, uvBuffer!!)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Returns twice the signed area of triangle t in surface space. The value is negated when the
     * triangle's reference area is negative or NaN, so a positive result means its winding matches
     * the reference layout.
     */
    private fun triangleSignedArea(t: Int): Double {
        val a = triangles[t * 3].toInt()
        val b = triangles[t * 3 + 1].toInt()
        val c = triangles[t * 3 + 2].toInt()
        val ax = warpedPoints[a * 2]
        val ay = warpedPoints[a * 2 + 1]
        val bx = warpedPoints[b * 2]
        val by = warpedPoints[b * 2 + 1]
        val cx = warpedPoints[c * 2]
        val cy = warpedPoints[c * 2 + 1]
        val surface = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)
        val refArea = (refPoints[b * 2] - refPoints[a * 2]) * (refPoints[c * 2 + 1] - refPoints[a * 2 + 1]) -
            (refPoints[b * 2 + 1] - refPoints[a * 2 + 1]) * (refPoints[c * 2] - refPoints[a * 2])
        val flipped = !(refArea >= 0)
        return if (flipped) -surface.toDouble() else surface.toDouble()
    }
}
