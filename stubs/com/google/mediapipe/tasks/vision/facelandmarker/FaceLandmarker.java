// Stand-in for MediaPipe's FaceLandmarker (MediaPipe is not served here). No face model runs here:
// every detection answers that no face was found, through the result listener as the real task
// does in live-stream mode.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;

public class FaceLandmarker implements AutoCloseable {
    private final FaceLandmarkerOptions options;
    private volatile boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        if (options.runningMode == RunningMode.LIVE_STREAM && options.resultListener == null) {
            throw new IllegalArgumentException("The face landmarker is in the live stream mode, a user-defined result listener must be provided");
        }
        return new FaceLandmarker(options);
    }

    /**
     * Here the listener runs at once on the calling thread with an empty face list, and
     * timestampMs is ignored; MediaPipe runs the model on its own thread and rejects timestamps
     * that do not increase.
     */
    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("The face landmarker is closed");
        if (options.runningMode != RunningMode.LIVE_STREAM) throw new IllegalStateException("Not in live stream mode");
        options.resultListener.run(FaceLandmarkerResult.create(Collections.emptyList()), image);
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class FaceLandmarkerOptions {
        final RunningMode runningMode;
        final OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener;

        private FaceLandmarkerOptions(Builder b) {
            runningMode = b.runningMode;
            resultListener = b.resultListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener;

            public Builder setBaseOptions(BaseOptions options) {
                return this;
            }

            public Builder setRunningMode(RunningMode mode) {
                runningMode = mode;
                return this;
            }

            /**
             * This stub drops the face count and the confidence thresholds below, unlike
             * MediaPipe, which applies them to detection.
             */
            public Builder setNumFaces(int numFaces) {
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float confidence) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(float confidence) {
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                return this;
            }

            public Builder setResultListener(OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> listener) {
                resultListener = listener;
                return this;
            }

            public Builder setErrorListener(ErrorListener listener) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
