// Stand-in for the flutter-webrtc plugin (not served here): the processor chain on captured audio.
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();
}
