// Stand-in for the flutter-webrtc plugin's local video track (not served here): each captured frame
// passes through the added processors in order, and the last one's frame is what the track sends.
package com.cloudwebrtc.webrtc.video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.VideoFrame;

public class LocalVideoTrack {
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final List<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        processors.remove(processor);
    }

    public VideoFrame onFrameCaptured(VideoFrame frame) {
        for (ExternalVideoFrameProcessing p : processors) frame = p.onFrame(frame);
        return frame;
    }
}
