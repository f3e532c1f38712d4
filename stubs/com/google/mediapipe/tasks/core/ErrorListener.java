// Stand-in for MediaPipe's ErrorListener (MediaPipe is not served here).
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
