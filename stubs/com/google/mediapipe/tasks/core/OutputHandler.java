// Stand-in for MediaPipe's OutputHandler (MediaPipe is not served here): the listener type through
// which a live-stream task hands on each result with its input image.
package com.google.mediapipe.tasks.core;

public class OutputHandler {
    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
