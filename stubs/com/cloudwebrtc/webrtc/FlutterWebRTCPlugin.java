// Stand-in for the flutter-webrtc plugin (not served here): a plain plugin that holds the local
// video tracks of its captures and the audio processing controller of its capture path.
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import org.webrtc.VideoCapturer;

public class FlutterWebRTCPlugin implements FlutterPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl();
    private final AudioProcessingController audioProcessingController = new AudioProcessingController();

    @Override
    public void onAttachedToEngine(FlutterEngine engine) {
        sharedSingleton = this;
    }

    public LocalVideoTrack getLocalTrack(String trackId) {
        return methodCallHandler.getUserMediaImpl.tracks.get(trackId);
    }

    /** A capture by [capturer] under [trackId]: the track that its frames pass through. */
    public LocalVideoTrack captureVideo(String trackId, VideoCapturer capturer) {
        return methodCallHandler.getUserMediaImpl.captureVideo(trackId, capturer);
    }

    public AudioProcessingController getAudioProcessingController() {
        return audioProcessingController;
    }
}
