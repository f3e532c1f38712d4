/*
 * Turns each camera texture frame into a new texture frame through GL passes on the capture
 * thread: a copy through the camera's transform into an RGBA framebuffer, a beauty-shader pass
 * into a second framebuffer, and an optional sticker pass drawn over it. Settings are @Volatile
 * fields that drawBeauty uploads as uniforms on every frame. Face geometry comes from
 * FaceMeshTracker through the shared face array and feeds both the uniforms and the sticker. GL
 * objects are made lazily when first needed and resized to each frame; destroy() frees them, and a
 * later enabled frame builds them again.
 */
package app.media2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.media2.FaceMeshTracker.Companion.FRAME_SIZE
import app.media2.FaceMeshTracker.Companion.LANDMARK_OFFSET
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import com.google.mediapipe.framework.image.BitmapImageBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import org.webrtc.GlRectDrawer
import org.webrtc.GlShader
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.RendererCommon
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

/**
 * The beauty processor on the local camera track. While disabled, frames pass through unchanged.
 * Enabled, each texture frame is copied into the filter's own RGB texture, drawn with the beauty
 * shader into its output framebuffer, the sticker is drawn over the face by FaceMeshEffect, and a
 * new texture frame of that output goes on. A small read-back of the frame feeds the
 * FaceMeshTracker whenever it is not busy. All GL work runs on the capture thread, whose handler is
 * [handler].
 */
class BeautyFilter(context: Context) : LocalVideoTrack.ExternalVideoFrameProcessing {
    companion object {
        /** Sticker names by effect index: assets fx/NAME.png; 0 is none. */
        val STICKERS = arrayOf("", "cat", "glasses", "mask")
        // Width of the read-back that the face landmarker sees.
        private const val PROBE_WIDTH = 256
        /**
         * Used as the transform for the downscaled probe draw and for the sticker, since step 1
         * has already applied the camera texture's own transform.
         */
        private val IDENTITY = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }

        /**
         * The quad's 0..1 corners serve both as texture coordinates and, through aPos * 2 - 1, as
         * clip space; for example corner (1, 1) lands at (1, 1) and (0, 0) at (-1, -1).
         */
        private const val VERTEX = """
            attribute vec2 aPos;
            varying vec2 vTc;
            void main() {
              vTc = aPos;
              gl_Position = vec4(aPos * 2.0 - 1.0, 0.0, 1.0);
            }
        """

        // Face points and radii are in the frame's 0..1 texture space, as the tracker stores them.
        private const val FRAGMENT = """
            precision mediump float;
            varying vec2 vTc;
            uniform sampler2D uTex;
            uniform sampler2D uLut;
            uniform vec2 uTexel;
            uniform float uSmooth;
            uniform float uWhiten;
            uniform float uWarmth;
            uniform float uSaturation;
            uniform int uMode;
            uniform float uLutOn;
            uniform float uFace;
            uniform vec4 uBox;
            uniform vec4 uEyes;
            uniform float uEyeR;
            uniform vec3 uNose;
            uniform vec4 uMouth;
            uniform vec4 uCheeks;
            uniform float uCheekR;
            uniform vec4 uJaw[8];
            uniform float uSlim;
            uniform float uEyeBig;
            uniform float uNoseThin;
            uniform float uMakeup;
            uniform float uBrow;
            uniform float uLiner;
            uniform float uLip;
            uniform float uBlush;
            uniform float uLash;
            uniform vec3 uLipColor;
            uniform int uLashStyle;

            // 1 inside radius r of c, falling smoothly to 0 at its edge.
            float spot(vec2 p, vec2 c, float r) {
              return 1.0 - smoothstep(0.0, 1.0, length(p - c) / max(r, 1e-4));
            }

            vec2 magnify(vec2 p, vec2 c, float r, float k) {
              vec2 d = p - c;
              float t = length(d) / max(r, 1e-4);
              return t < 1.0 ? c + d * (1.0 - k * (1.0 - t * t)) : p;
            }

            // Where the output pixel takes its colour from: face shaping moves the samples.
            vec2 shape(vec2 p) {
              if (uFace < 0.5) return p;
              p = magnify(p, uEyes.xy, uEyeR * 2.0, uEyeBig * 0.3);
              p = magnify(p, uEyes.zw, uEyeR * 2.0, uEyeBig * 0.3);
              // A thinner nose: samples near the nose come from further out to the sides.
              vec2 dn = p - uNose.xy;
              float tn = length(dn) / max(uNose.z * 1.6, 1e-4);
              if (tn < 1.0) p.x = uNose.x + dn.x * (1.0 + uNoseThin * 0.35 * (1.0 - tn * tn));
              // A slimmer face: near each jaw sample, pixels come from further out, away from the
              // face's axis, which draws the jaw line inwards.
              for (int i = 0; i < 8; i++) {
                vec4 j = uJaw[i];
                if (j.x == 0.0 && j.y == 0.0) continue;
                vec2 d = p - j.xy;
                float t = length(d) / max(uBox.z * 0.6, 1e-4);
                if (t < 1.0) p += (j.xy - j.zw) * uSlim * 0.12 * (1.0 - t * t);
              }
              return p;
            }

            // A 16-level LUT laid out as 16 tiles of 16x16 side by side: red across a tile, green
            // down it, blue picks the tile.
            vec3 lut(vec3 c) {
              float b = c.b * 15.0;
              float b0 = floor(b);
              float b1 = min(b0 + 1.0, 15.0);
              vec2 uv = vec2((c.r * 15.0 + 0.5) / 256.0, (c.g * 15.0 + 0.5) / 16.0);
              vec3 s0 = texture2D(uLut, uv + vec2(b0 / 16.0, 0.0)).rgb;
              vec3 s1 = texture2D(uLut, uv + vec2(b1 / 16.0, 0.0)).rgb;
              return mix(s0, s1, b - b0);
            }

            void main() {
              vec2 q = shape(vTc);
              vec3 c = texture2D(uTex, q).rgb;
              // Mode 0 applies the skin effects to the whole frame, mode 1 to the face only.
              float skin = 1.0;
              if (uMode == 1) skin = uFace * spot(q, uBox.xy, max(uBox.z, uBox.w) * 1.1);
              // Smoothing: neighbours of a close colour are averaged in (a small bilateral blur).
              vec3 sum = c;
              float weight = 1.0;
              for (int x = -2; x <= 2; x++) {
                for (int y = -2; y <= 2; y++) {
                  vec3 s = texture2D(uTex, q + vec2(float(x), float(y)) * uTexel * 2.0).rgb;
                  float w = 1.0 - smoothstep(0.05, 0.25, distance(s, c));
                  sum += s * w;
                  weight += w;
                }
              }
              c = mix(c, sum / weight, clamp(uSmooth, 0.0, 1.0) * skin);
              // Whitening lifts the tones towards white, most in the mid tones.
              c = mix(c, 1.0 - (1.0 - c) * (1.0 - c), clamp(uWhiten, 0.0, 1.0) * skin);
              // Warmth moves the balance towards red (positive) or blue (negative).
              c += vec3(0.08, 0.02, -0.08) * uWarmth;
              float luma = dot(c, vec3(0.299, 0.587, 0.114));
              c = mix(vec3(luma), c, uSaturation);
              c = clamp(c, 0.0, 1.0);
              if (uLutOn > 0.5) c = lut(c);
              if (uFace > 0.5 && uMakeup > 0.0) {
                vec2 eyeMid = (uEyes.xy + uEyes.zw) * 0.5;
                vec2 up = normalize(eyeMid - uMouth.xy + vec2(1e-5));
                // Lips in the chosen colour, keeping their shading.
                float lips = 1.0 - smoothstep(0.7, 1.0, length((q - uMouth.xy) / max(uMouth.zw, vec2(1e-4))));
                c = mix(c, uLipColor * (0.55 + 0.6 * luma), lips * uLip * uMakeup);
                // Blush on both cheeks.
                float cheeks = max(spot(q, uCheeks.xy, uCheekR), spot(q, uCheeks.zw, uCheekR));
                c = mix(c, c * vec3(1.0, 0.72, 0.78), cheeks * uBlush * uMakeup * 0.6);
                float brows = max(spot(q, uEyes.xy + up * uEyeR * 1.7, uEyeR * 1.2), spot(q, uEyes.zw + up * uEyeR * 1.7, uEyeR * 1.2));
                c *= 1.0 - brows * uBrow * uMakeup * 0.35;
                // Liner is a dark ring round each eye; lashes darken its upper half, thicker or
                // winged by style (0 natural, 1 bold, 2 winged).
                float lashWidth = 0.12 + 0.08 * float(uLashStyle == 1);
                for (int e = 0; e < 2; e++) {
                  vec2 eye = e == 0 ? uEyes.xy : uEyes.zw;
                  vec2 d = q - eye;
                  float t = length(d) / max(uEyeR, 1e-4);
                  float ring = smoothstep(0.75, 0.9, t) * (1.0 - smoothstep(0.9, 1.05, t));
                  float upper = step(0.0, dot(d, up));
                  float lash = smoothstep(0.85, 0.95, t) * (1.0 - smoothstep(0.95, 0.95 + lashWidth * 2.0, t)) * upper;
                  if (uLashStyle == 2) lash = max(lash, spot(q, eye + (eye - eyeMid) * 0.35 + up * uEyeR * 0.4, uEyeR * 0.35));
                  c *= 1.0 - ring * uLiner * uMakeup * 0.6;
                  c *= 1.0 - lash * uLash * uMakeup * 0.7;
                }
              }
              gl_FragColor = vec4(c, 1.0);
            }
        """
    }

    @Volatile var enabled = false
    @Volatile var smoothStrength = 0.5f
    @Volatile var whitenStrength = 0.3f
    @Volatile var warmth = 0f
    @Volatile var saturation = 1f
    @Volatile var mode = 0
    @Volatile var slimStrength = 0f
    @Volatile var eyeBigStrength = 0f
    @Volatile var noseThinStrength = 0f
    @Volatile var makeupStrength = 0f
    @Volatile var browStrength = 0f
    @Volatile var linerStrength = 0f
    @Volatile var lipStrength = 0f
    @Volatile var blushStrength = 0f
    @Volatile var lashStrength = 0f
    /**
     * Lip colour as RGB in 0..1; the shader scales it by 0.55 + 0.6 * luma, so with luma 0.5 the
     * colour is drawn at 0.85 of these values.
     */
    @Volatile var lipRed = 0.8f
    @Volatile var lipGreen = 0.36f
    @Volatile var lipBlue = 0.44f
    /**
     * Only values 1 to STICKERS.size - 1 draw a sticker; 0 or anything out of range draws none.
     */
    @Volatile var stickerIndex = 0
    @Volatile var lashStyle = 0
    /**
     * A change here makes lutTexture() drop the old texture and load the new one on the next
     * enabled frame.
     */
    @Volatile var lutName = ""
    /** The capture thread's handler, known from the first frame on. */
    @Volatile var handler: Handler? = null

    private val context = context.applicationContext
    private var tracker: FaceMeshTracker? = null
    private var effect: FaceMeshEffect? = null
    /**
     * Filled by tracker.sampleAt: indices 0 to 52 become the shader's face uniforms in drawBeauty,
     * and the tail from LANDMARK_OFFSET is copied into facePoints for the sticker.
     */
    private val face = FloatArray(FRAME_SIZE)
    private val facePoints = FloatArray(FRAME_SIZE - LANDMARK_OFFSET)
    // The camera's texture and the filter's own each have a drawer, so neither rebuilds its shader per frame.
    private var copier: GlRectDrawer? = null
    private var scaler: GlRectDrawer? = null
    private var shader: GlShader? = null
    /**
     * Source, output and probe are resized on every frame by framebuffer() and kept between
     * frames.
     */
    private var source: GlTextureFrameBuffer? = null
    private var output: GlTextureFrameBuffer? = null
    private var probe: GlTextureFrameBuffer? = null
    private var probePixels: ByteBuffer? = null
    /**
     * Used only when the incoming buffer is not a TextureBufferImpl with its own converter.
     */
    private var converter: YuvConverter? = null
    /**
     * GL texture name of the loaded LUT, 0 when there is none.
     */
    private var lutTexture = 0
    /**
     * The name that lutTexture belongs to; it starts equal to lutName's default, so nothing is
     * loaded until lutName changes.
     */
    private var loadedLut = ""
    /**
     * Four x, y vertices in a direct, native-order buffer as GL requires: (0,0), (1,0), (0,1),
     * (1,1), one triangle strip over the whole viewport.
     */
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)); position(0) }

    override fun onFrame(frame: VideoFrame): VideoFrame {
        // Frames without a texture buffer, such as I420 ones, go out untouched.
        val buffer = frame.buffer as? VideoFrame.TextureBuffer ?: return frame
        if (handler == null) {
            // Captured even while disabled, so the handler is known before the filter is first
            // enabled.
            handler = (buffer as? TextureBufferImpl)?.toI420Handler ?: Looper.myLooper()?.let { Handler(it) }
        }
        if (!enabled) return frame
        val w = buffer.width
        val h = buffer.height
        val drawer = copier ?: GlRectDrawer().also { copier = it }
        // 1. The camera texture, through its transform, into the filter's own RGB texture.
        val src = framebuffer(source, w, h).also { source = it }
        val texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.transformMatrix)
        // Camera textures are usually external OES textures, which need the OES drawer; anything
        // else is drawn as a plain 2D texture.
        if (buffer.type == VideoFrame.TextureBuffer.Type.OES) {
            drawer.drawOes(buffer.textureId, texMatrix, w, h, 0, 0, w, h)
        } else {
            drawer.drawRgb(buffer.textureId, texMatrix, w, h, 0, 0, w, h)
        }
        val faceTracker = tracker ?: FaceMeshTracker(context).also { tracker = it }
        // Must run before the output is bound: feed binds the probe framebuffer, and
        // framebuffer(output) below rebinds the output as the target.
        feed(faceTracker, src, frame, w, h)
        // 2. The beauty pass into the output.
        val out = framebuffer(output, w, h).also { output = it }
        // Its result gates face shaping, makeup and the sticker for this frame.
        val hasFace = faceTracker.sampleAt(frame.timestampNs, face)
        drawBeauty(src.textureId, hasFace, w, h)
        // 3. The sticker over the face.
        if (hasFace && stickerIndex in 1 until STICKERS.size) {
            val fx = effect ?: FaceMeshEffect(context).also { effect = it }
            System.arraycopy(face, LANDMARK_OFFSET, facePoints, 0, facePoints.size)
            fx.render(STICKERS[stickerIndex], true, false, facePoints, IDENTITY)
        }
        // Back to the default framebuffer, so later GL work on this thread does not draw into the
        // output.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        val yuv = (buffer as? TextureBufferImpl)?.yuvConverter ?: converter ?: YuvConverter().also { converter = it }
        // Identity transform, as the output is already in the frame's orientation; with a null
        // release callback the texture stays the filter's and is drawn over by the next frame.
        val result = TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.RGB, out.textureId, Matrix(), handler, yuv, null)
        // Rotation and timestamp are kept, so downstream timing and orientation match the input
        // frame.
        return VideoFrame(result, frame.rotation, frame.timestampNs)
    }

    /** [fb] (made when null) sized to w x h and bound as the target, with its viewport. */
    private fun framebuffer(fb: GlTextureFrameBuffer?, w: Int, h: Int): GlTextureFrameBuffer {
        val target = fb ?: GlTextureFrameBuffer(GLES20.GL_RGBA)
        // GlTextureFrameBuffer reallocates its texture only when the size changes.
        target.setSize(w, h)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.frameBufferId)
        GLES20.glViewport(0, 0, w, h)
        return target
    }

    /** Hands a small RGBA copy of the frame to the face landmarker unless it is still busy. */
    private fun feed(tracker: FaceMeshTracker, src: GlTextureFrameBuffer, frame: VideoFrame, w: Int, h: Int) {
        // No landmarker yet means the frame simply goes without detection.
        val landmarker = tracker.faceLandmarker ?: return
        // A busy tracker makes this frame skip detection; frames are dropped, not queued.
        if (tracker.isBusy()) return
        // Set before any work; the result and error listeners, or the catch below, clear it again.
        tracker.pending.set(true)
        try {
            val pw = PROBE_WIDTH
            // Height keeps the frame's aspect: 1280x720 gives 256 * 720 / 1280 = 144; max(1, ...)
            // keeps a very flat frame from giving 0.
            val ph = max(1, h * pw / w)
            probe = framebuffer(probe, pw, ph)
            (scaler ?: GlRectDrawer().also { scaler = it }).drawRgb(src.textureId, IDENTITY, w, h, 0, 0, pw, ph)
            // The read-back buffer is reused while the probe size stays the same.
            val pixels = probePixels?.takeIf { it.capacity() == pw * ph * 4 }
                ?: ByteBuffer.allocateDirect(pw * ph * 4).order(ByteOrder.nativeOrder()).also { probePixels = it }
            // Rewound so glReadPixels writes from the buffer's start.
            pixels.rewind()
            // Reads from the probe framebuffer, which is still bound.
            GLES20.glReadPixels(0, 0, pw, ph, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            val bitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
            // An ARGB_8888 bitmap stores its pixels as RGBA bytes, the order glReadPixels
            // produced.
            bitmap.copyPixelsFromBuffer(pixels)
            // What LiveResultListener reads when the result comes.
            tracker.frameWidth = w
            tracker.frameHeight = h
            tracker.frameRotation = frame.rotation
            tracker.lastFrameTime = frame.timestampNs
            // Uptime milliseconds only increase, which gives each detection a later timestamp than
            // the one before.
            tracker.lastTimestamp = SystemClock.uptimeMillis()
            landmarker.detectAsync(BitmapImageBuilder(bitmap).build(), tracker.lastTimestamp)
        } catch (t: Throwable) {
            tracker.message = "detect: ${t.javaClass.simpleName} ${t.message}"
            // Clearing pending lets the next frame try again after a failure.
            tracker.pending.set(false)
        }
    }

    private fun drawBeauty(texture: Int, hasFace: Boolean, w: Int, h: Int) {
        val sh = shader ?: GlShader(VERTEX, FRAGMENT).also { shader = it }
        sh.useProgram()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Unit 0 holds the filter's copy of the camera frame.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(sh.getUniformLocation("uTex"), 0)
        // May delete or create a texture, so it runs before unit 1 is bound.
        val lut = lutTexture()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lut)
        GLES20.glUniform1i(sh.getUniformLocation("uLut"), 1)
        // A LUT that failed to load, or no LUT name, leaves lut() unused in the shader.
        GLES20.glUniform1f(sh.getUniformLocation("uLutOn"), if (lut != 0) 1f else 0f)
        // One texel; the shader samples a 5x5 grid at 2-texel steps, reaching 4 texels each way,
        // so at 1280 wide that is 4 / 1280 of the width.
        GLES20.glUniform2f(sh.getUniformLocation("uTexel"), 1f / w, 1f / h)
        GLES20.glUniform1f(sh.getUniformLocation("uSmooth"), smoothStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uWhiten"), whitenStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uWarmth"), warmth)
        GLES20.glUniform1f(sh.getUniformLocation("uSaturation"), saturation)
        // Mode 0 gives skin weight 1 everywhere; mode 1 weights smoothing and whitening by a spot
        // around the box centre, and 0 when there is no face.
        GLES20.glUniform1i(sh.getUniformLocation("uMode"), mode)
        // Face values are uploaded every frame; with uFace 0 the shader skips shaping and makeup.
        GLES20.glUniform1f(sh.getUniformLocation("uFace"), if (hasFace) 1f else 0f)
        GLES20.glUniform4f(sh.getUniformLocation("uBox"), face[0], face[1], face[2], face[3])
        GLES20.glUniform4f(sh.getUniformLocation("uEyes"), face[4], face[5], face[6], face[7])
        GLES20.glUniform1f(sh.getUniformLocation("uEyeR"), face[8])
        GLES20.glUniform3f(sh.getUniformLocation("uNose"), face[9], face[10], face[11])
        GLES20.glUniform4f(sh.getUniformLocation("uMouth"), face[12], face[13], face[14], face[15])
        GLES20.glUniform4f(sh.getUniformLocation("uCheeks"), face[16], face[17], face[18], face[19])
        GLES20.glUniform1f(sh.getUniformLocation("uCheekR"), face[20])
        // Eight vec4 jaw entries from face[21] to face[52]; the shader skips an entry whose x and
        // y are both 0.
        GLES20.glUniform4fv(sh.getUniformLocation("uJaw"), 8, face, 21)
        // Near each jaw point within 0.6 * uBox.z, samples shift by (xy - zw) * slim * 0.12 * (1 -
        // t * t), strongest at the point itself.
        GLES20.glUniform1f(sh.getUniformLocation("uSlim"), slimStrength)
        // Eyes are magnified within twice the eye radius with k = strength * 0.3; at strength 1 a
        // sample at the eye centre comes from 0.7 of its distance, so the centre looks about 1.43
        // times larger.
        GLES20.glUniform1f(sh.getUniformLocation("uEyeBig"), eyeBigStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uNoseThin"), noseThinStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uMakeup"), makeupStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uBrow"), browStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uLiner"), linerStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uLip"), lipStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uBlush"), blushStrength)
        GLES20.glUniform1f(sh.getUniformLocation("uLash"), lashStrength)
        GLES20.glUniform3f(sh.getUniformLocation("uLipColor"), lipRed, lipGreen, lipBlue)
        GLES20.glUniform1i(sh.getUniformLocation("uLashStyle"), lashStyle)
        sh.setVertexAttribArray("aPos", 2, quad)
        // Covers the whole viewport that framebuffer() set to w x h.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Unbinds the LUT on unit 1, then the frame on unit 0, leaving unit 0 active for the
        // drawing that follows.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /** The texture of the LUT named by lutName (assets lut/NAME.png), 0 for none; loaded once per name. */
    private fun lutTexture(): Int {
        // Read once, so the check and the load below use the same name.
        val name = lutName
        if (name == loadedLut) return lutTexture
        if (lutTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
        lutTexture = 0
        // Recorded before loading, so a name that fails is not retried on every frame.
        loadedLut = name
        if (name.isEmpty()) return 0
        try {
            val bitmap = context.assets.open("lut/$name.png").use { BitmapFactory.decodeStream(it) } ?: return 0
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            // The shader's lut() expects a 256x16 image of 16 tiles; linear filtering blends red
            // and green between cells, and the shader blends blue between two tiles, e.g. blue 0.5
            // gives b = 7.5, half tile 7 and half tile 8.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            // Clamping keeps samples at the image's edges from wrapping to the opposite side.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // Recycled once GL holds its own copy of the pixels.
            bitmap.recycle()
            lutTexture = ids[0]
        } catch (t: Throwable) {
            // The texture stays 0, so uLutOn is 0 until lutName changes.
            Log.w("PeaceBeauty", "lut failed: $name", t)
        }
        return lutTexture
    }

    /** Frees what the filter made; runs on the capture thread. */
    fun destroy() {
        copier?.release()
        scaler?.release()
        shader?.release()
        source?.release()
        output?.release()
        probe?.release()
        converter?.release()
        if (lutTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
        // Cleared so that the next enabled frame makes everything anew.
        copier = null
        scaler = null
        shader = null
        source = null
        output = null
        probe = null
        converter = null
        lutTexture = 0
        // Reset so that the next lutTexture() call reloads the current LUT.
        loadedLut = ""
        tracker?.let {
            // A landmarker still being built is closed as soon as it is ready.
            it.released = true
            it.executor.execute(LandmarkerTask(it, 0))
            // shutdown() lets the queued task run but takes no further work.
            it.executor.shutdown()
        }
        // The next enabled frame builds a fresh tracker.
        tracker = null
    }
}
