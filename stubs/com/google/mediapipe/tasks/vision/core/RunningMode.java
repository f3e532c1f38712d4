// Stand-in for MediaPipe's RunningMode (MediaPipe is not served here).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
