/*
 * Turns one face's landmark list into a fixed 1009-float frame and keeps a short, smoothed,
 * time-stamped history of such frames that callers can sample at any timestamp. buildFrame works
 * out face box, eye, nose, mouth, cheek and jaw geometry in upright image space through landmarkX
 * and landmarkY. It then maps each result back into the frame's rotation with rotatePoint.
 * pushSample blends each new frame toward the previous one and appends it, and sampleAt
 * interpolates between the stored frames around a timestamp. Every shown access to the history
 * deque synchronizes on it, and sampleAt answers only once ready is set.
 */
package app.media2

import android.content.Context
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FaceMeshTracker(context: Context) {
    companion object {
        /**
         * Holds 21 summary floats, then 32 jaw-sample floats, then 478 landmark x,y pairs: 21 + 32
         * = 53, which is LANDMARK_OFFSET, and 53 + 956 = 1009.
         */
        const val FRAME_SIZE = 1009
        // First index of the per-landmark coordinate pairs in a frame
        const val LANDMARK_OFFSET = 53
        /**
         * These 36 indices set the face box in buildFrame, and their lower, outer members supply
         * the jaw samples.
         */
        val LANDMARK_INDICES = arrayListOf(
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323,
            361, 288, 397, 365, 379, 378, 400, 377, 152, 148,
            176, 149, 150, 136, 172, 58, 132, 93, 234, 127,
            162, 21, 54, 103, 67, 109,
        )
        // X of a landmark in upright image space for the given normalized rotation
        fun landmarkX(landmarks: List<NormalizedLandmark>, rotation: Int, index: Int): Float = when (rotation) {
            90 -> 1f - landmarks[index].y()
            180 -> 1f - landmarks[index].x()
            270 -> landmarks[index].y()
            else -> landmarks[index].x()
        }
        // Y of a landmark in upright image space for the given normalized rotation
        fun landmarkY(landmarks: List<NormalizedLandmark>, rotation: Int, index: Int): Float = when (rotation) {
            90 -> landmarks[index].x()
            180 -> 1f - landmarks[index].y()
            270 -> 1f - landmarks[index].x()
            else -> landmarks[index].y()
        }
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val dx = x1 - x2
            val dy = y1 - y2
            return sqrt(dx * dx + dy * dy)
        }
    }
    val context = context.applicationContext
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Reported by isBusy.
     */
    val pending = AtomicBoolean(false)
    /**
     * sampleAt returns false until this is set.
     */
    @Volatile var ready = false
    @Volatile var frameWidth = 1
    @Volatile var frameHeight = 1
    /**
     * Pairs of timestamp and frame, oldest first, capped at 12 entries. Timestamps are in
     * nanoseconds, since pushSample divides gaps by 1e9.
     */
    val history = ArrayDeque<Pair<Long, FloatArray>>()
    @Volatile var averageLatencyMs = 70f
    @Volatile var status = "not ready"
    @Volatile var message = ""
    @Volatile var faceLandmarker: FaceLandmarker? = null
    @Volatile var released = false
    @Volatile var frameRotation = 0
    @Volatile var lastFrameTime = 0L
    @Volatile var lastTimestamp = 0L
    var startTime = 0L
    var missedFaces = 0
    var sampleCount = 0
    var retryCount = 0
    @Volatile var resultCount = 0
    @Volatile var faceCount = 0
    var lastUpdate = 0L
    /**
     * Construction hands LandmarkerTask to the single-thread executor, so it runs off the caller's
     * thread and ahead of anything queued there later.
     */
    init { executor.execute(LandmarkerTask(this, 1)) }

    // Maps a point from upright image space back into the rotated frame
    fun rotatePoint(rotation: Int, x: Float, y: Float): FloatArray = when ((rotation % 360 + 360) % 360) {
        90 -> floatArrayOf(y, 1f - x)
        180 -> floatArrayOf(1f - x, 1f - y)
        270 -> floatArrayOf(1f - y, x)
        else -> floatArrayOf(x, y)
    }

    // Builds a frame: face box, eyes, nose, mouth, cheeks, jaw samples, then all landmark coordinates
    fun buildFrame(rotation: Int, landmarks: List<NormalizedLandmark>): FloatArray? {
        // With at least 468 landmarks, every index used below up to 467 is in range. Indices past
        // that are checked against the size first.
        if (landmarks.size < 468) return null
        val normalized = (rotation % 360 + 360) % 360
        val frame = FloatArray(FRAME_SIZE)
        var maxX = 0f
        var minX = 1f
        var minY = 1f
        var maxY = 0f
        for (index in LANDMARK_INDICES) {
            val x = landmarkX(landmarks, normalized, index)
            val y = landmarkY(landmarks, normalized, index)
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        val centerX = (minX + maxX) * 0.5f
        val centerY = (minY + maxY) * 0.5f
        val halfWidth = (maxX - minX) * 0.5f
        val halfHeight = (maxY - minY) * 0.5f
        val rotated = rotation % 180 != 0
        // This is 1 for unrotated frames; for a rotated 640x480 frame it is 480 / 640 = 0.75. It
        // scales the eye, nose and cheek radii below, and max keeps the divisor above zero.
        val aspect = (if (rotated) frameHeight else frameWidth).toFloat() / max(frameWidth, 1)
        val center = rotatePoint(rotation, centerX, centerY)
        frame[0] = center[0]
        frame[1] = center[1]
        // When the angle is an odd multiple of 90, upright width becomes frame height, so the half
        // extents swap.
        frame[2] = if (rotated) halfHeight else halfWidth
        frame[3] = if (rotated) halfWidth else halfHeight
        // Indices 473 and 468 are used only when the list extends past them. With exactly 468
        // landmarks the eye points fall back to 263 and 33.
        val firstEye = if (landmarks.size > 473) 473 else 263
        val secondEye = if (landmarks.size > 468) 468 else 33
        val firstEyePoint = rotatePoint(rotation, landmarkX(landmarks, normalized, firstEye), landmarkY(landmarks, normalized, firstEye))
        val secondEyePoint = rotatePoint(rotation, landmarkX(landmarks, normalized, secondEye), landmarkY(landmarks, normalized, secondEye))
        frame[4] = firstEyePoint[0]
        frame[5] = firstEyePoint[1]
        frame[6] = secondEyePoint[0]
        frame[7] = secondEyePoint[1]
        // The eye radius is the span from landmark 33 to 133, times 0.62 and aspect.
        frame[8] = distance(
            landmarkX(landmarks, normalized, 33), landmarkY(landmarks, normalized, 33),
            landmarkX(landmarks, normalized, 133), landmarkY(landmarks, normalized, 133),
        ) * 0.62f * aspect
        val nose = rotatePoint(rotation, landmarkX(landmarks, normalized, 1), landmarkY(landmarks, normalized, 1))
        frame[9] = nose[0]
        frame[10] = nose[1]
        frame[11] = distance(
            landmarkX(landmarks, normalized, 129), landmarkY(landmarks, normalized, 129),
            landmarkX(landmarks, normalized, 358), landmarkY(landmarks, normalized, 358),
        ) * 0.5f * aspect
        // The mouth center mixes two pairs: x is the midpoint of 61 and 291, and y is the midpoint
        // of 13 and 14.
        val mouth = rotatePoint(
            rotation,
            (landmarkX(landmarks, normalized, 291) + landmarkX(landmarks, normalized, 61)) * 0.5f,
            (landmarkY(landmarks, normalized, 14) + landmarkY(landmarks, normalized, 13)) * 0.5f,
        )
        frame[12] = mouth[0]
        frame[13] = mouth[1]
        val mouthHalfWidth = distance(
            landmarkX(landmarks, normalized, 61), landmarkY(landmarks, normalized, 61),
            landmarkX(landmarks, normalized, 291), landmarkY(landmarks, normalized, 291),
        ) * 0.5f
        val mouthHalfHeight = distance(
            landmarkX(landmarks, normalized, 0), landmarkY(landmarks, normalized, 0),
            landmarkX(landmarks, normalized, 17), landmarkY(landmarks, normalized, 17),
        ) * 0.5f
        frame[14] = if (rotated) mouthHalfHeight else mouthHalfWidth
        frame[15] = if (rotated) mouthHalfWidth else mouthHalfHeight
        // Cheek points are pushed 12% further from the center line and lowered by 4% of the half
        // height. For example, x 0.30 with centerX 0.50 ends at 0.30 - 0.20 * 0.12 = 0.276.
        val cheekOffset = 0.04f * halfHeight
        val leftCheekX = landmarkX(landmarks, normalized, 50)
        val leftCheek = rotatePoint(
            rotation,
            (landmarkX(landmarks, normalized, 50) - centerX) * 0.12f + leftCheekX,
            landmarkY(landmarks, normalized, 50) + cheekOffset,
        )
        val rightCheekX = landmarkX(landmarks, normalized, 280)
        val rightCheek = rotatePoint(
            rotation,
            (landmarkX(landmarks, normalized, 280) - centerX) * 0.12f + rightCheekX,
            landmarkY(landmarks, normalized, 280) + cheekOffset,
        )
        frame[16] = leftCheek[0]
        frame[17] = leftCheek[1]
        frame[18] = rightCheek[0]
        frame[19] = rightCheek[1]
        // Both cheeks share one radius, 0.34 of the half width.
        frame[20] = 0.34f * halfWidth * aspect
        // Face-oval points on the lower, outer part of the face, split by side
        val lower = LANDMARK_INDICES.filter {
            // Keeps points below a line set 10% of the half height above center (y grows downward)
            // that also lie more than 15% of the half width off the center line.
            landmarkY(landmarks, normalized, it) > centerY - 0.1f * halfHeight &&
                abs(landmarkX(landmarks, normalized, it) - centerX) > 0.15f * halfWidth
        }
        val left = lower.filter { landmarkX(landmarks, normalized, it) < centerX }
            .sortedWith(compareBy<Int> { landmarkY(landmarks, normalized, it) })
        val right = lower.filter { landmarkX(landmarks, normalized, it) > centerX }
            .sortedWith(compareBy<Int> { landmarkY(landmarks, normalized, it) })
        // Each side writes 4 samples of 4 floats, so 21 + 2 * 16 ends at 53. An empty side skips
        // its 16 floats, which keep the array's zero default.
        var offset = 21
        for (side in listOf(left, right)) {
            for (step in 0 until 4) {
                if (side.isEmpty()) {
                    offset += 4
                } else {
                    // Picks evenly spread entries from the side sorted top to bottom. With 7
                    // entries, steps 0..3 pick 0, 2, 4 and 6; with 2 entries, integer division
                    // gives 0, 0, 0, 1.
                    val index = side[if (side.size == 1) 0 else (side.size - 1) * step / 3]
                    val point = rotatePoint(rotation, landmarkX(landmarks, normalized, index), landmarkY(landmarks, normalized, index))
                    // The axis point sits on the face's center line at the sample's height and is
                    // stored beside it.
                    val axis = rotatePoint(rotation, centerX, landmarkY(landmarks, normalized, index))
                    frame[offset] = point[0]
                    frame[offset + 1] = point[1]
                    frame[offset + 2] = axis[0]
                    frame[offset + 3] = axis[1]
                    offset += 4
                }
            }
        }
        // At most 478 pairs are written; with a shorter list the remaining slots stay zero.
        val count = min(landmarks.size, 478)
        for (index in 0 until count) {
            val point = rotatePoint(rotation, landmarkX(landmarks, normalized, index), landmarkY(landmarks, normalized, index))
            val position = index * 2
            frame[position + LANDMARK_OFFSET] = point[0]
            frame[position + LANDMARK_OFFSET + 1] = point[1]
        }
        return frame
    }

    fun isReady() = ready
    fun isBusy() = pending.get()
    /**
     * Returns 0 while no frame is stored.
     */
    fun getLatestTimestamp(): Long {
        synchronized(history) { return history.peekLast()?.first ?: 0L }
    }
    /**
     * The caller's array is stored and rewritten in place, so the caller must not reuse it
     * afterwards.
     */
    fun pushSample(timestamp: Long, samples: FloatArray) {
        synchronized(history) {
            val previous = history.peekLast()
            if (previous != null) {
                val seconds = (timestamp - previous.first) / 1e9f
                // Smoothing runs only for gaps above 0 and under 0.3 s; otherwise the frame is
                // stored as given.
                if (seconds > 0f && seconds < 0.30f) {
                    val last = previous.second
                    val dx = samples[0] - last[0]
                    val dy = samples[1] - last[1]
                    // Speed is box-center movement in face half-widths per second. Moving 0.001
                    // with half width 0.1 over 0.033 s gives about 0.3, so alpha is about 0.35 +
                    // 0.27 = 0.62; ten times that motion pushes alpha to 1 and skips smoothing.
                    val speed = sqrt(dx * dx + dy * dy) / max(samples[2], 1e-3f) / seconds
                    val alpha = (0.35f + speed * 0.9f).coerceIn(0.35f, 1f)
                    if (alpha < 1f) {
                        // Summary and jaw floats move alpha of the way from the last frame toward
                        // the new one.
                        for (index in 0 until LANDMARK_OFFSET) {
                            samples[index] = last[index] + alpha * (samples[index] - last[index])
                        }
                        for (index in LANDMARK_OFFSET until FRAME_SIZE step 2) {
                            val vx = samples[index] - last[index]
                            val vy = samples[index + 1] - last[index + 1]
                            // Each landmark gets at least alpha, raised by 16 times its own
                            // movement in half widths. A point that moved 0.005 with half width
                            // 0.1 adds 0.8 and passes through unsmoothed.
                            val blend = (alpha + 16f * sqrt(vx * vx + vy * vy) / max(samples[2], 1e-3f)).coerceIn(alpha, 1f)
                            samples[index] = last[index] + blend * vx
                            samples[index + 1] = last[index + 1] + blend * vy
                        }
                    }
                }
            }
            history.addLast(timestamp to samples)
            // Only the 12 newest frames are kept.
            while (history.size > 12) history.removeFirst()
        }
    }
    fun sampleAt(timestamp: Long, output: FloatArray): Boolean {
        if (!ready) return false
        synchronized(history) {
            if (history.isEmpty()) return false
            var before: Pair<Long, FloatArray>? = null
            var after: Pair<Long, FloatArray>? = null
            // before is the last entry at or before the timestamp, and after is the first entry
            // after it. This assumes history is in ascending time order.
            for (entry in history) {
                if (entry.first > timestamp) { after = entry; break }
                before = entry
            }
            if (before != null && after != null) {
                val lo = before.first
                val hi = after.first
                // Entries at 100 and 200 with timestamp 150 give t = 0.5. output must hold at
                // least FRAME_SIZE floats.
                val t = ((timestamp - lo).toFloat() / (hi - lo).toFloat()).coerceIn(0f, 1f)
                val a = before.second
                val b = after.second
                for (index in 0 until FRAME_SIZE) {
                    output[index] = a[index] + t * (b[index] - a[index])
                }
            } else {
                // Outside the stored span the nearest end is held and never extrapolated. after
                // is non-null here because history is not empty.
                val fallback = before ?: after!!
                System.arraycopy(fallback.second, 0, output, 0, FRAME_SIZE)
            }
            return true
        }
    }
}
