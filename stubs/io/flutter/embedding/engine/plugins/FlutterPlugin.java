// Stand-in for Flutter's FlutterPlugin (the Flutter embedding is the host and is not served here).
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterEngine engine);
}
