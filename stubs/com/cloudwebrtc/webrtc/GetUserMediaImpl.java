// Stand-in for the flutter-webrtc plugin (not served here): the local captures, each a capturer and
// the video track that its frames pass through. Starting the capturer is the device's part.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.webrtc.VideoCapturer;

public class GetUserMediaImpl {
    public static class CapturerInfo {
        final VideoCapturer capturer;

        CapturerInfo(VideoCapturer capturer) {
            this.capturer = capturer;
        }
    }

    final Map<String, LocalVideoTrack> tracks = new ConcurrentHashMap<>();
    private final Map<String, CapturerInfo> capturers = new ConcurrentHashMap<>();

    LocalVideoTrack captureVideo(String trackId, VideoCapturer capturer) {
        capturers.put(trackId, new CapturerInfo(capturer));
        LocalVideoTrack track = new LocalVideoTrack();
        tracks.put(trackId, track);
        return track;
    }

    public CapturerInfo getCapturerInfo(String trackId) {
        return capturers.get(trackId);
    }
}
