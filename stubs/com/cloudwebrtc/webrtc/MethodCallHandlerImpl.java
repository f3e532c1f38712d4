// Stand-in for the flutter-webrtc plugin (not served here): the handler of the plugin's own Dart
// calls, reduced to the capture part that the app reaches.
package com.cloudwebrtc.webrtc;

class MethodCallHandlerImpl {
    final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();
}
