// Stand-in for the flutter-webrtc plugin's screen capturer (not served here): it holds the
// MediaProjection of the running screen capture and runs onSystemStop when the system ends it.
package com.cloudwebrtc.webrtc;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

public class OrientationAwareScreenCapturer {
    public static volatile MediaProjection activeProjection;
    public static volatile Runnable onSystemStop;

    public static void startCapture(MediaProjection projection) {
        activeProjection = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                activeProjection = null;
                Runnable stop = onSystemStop;
                if (stop != null) stop.run();
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
