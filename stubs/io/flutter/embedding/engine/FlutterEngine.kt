// Stand-in for Flutter's FlutterEngine (the Flutter embedding is the host and is not served here):
// no Dart runs; the engine holds the messenger that the Dart side talks through and the plugin
// registry.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PluginRegistry(private val engine: FlutterEngine) {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (plugins.containsKey(plugin.javaClass)) return
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(engine)
        }

        fun get(type: Class<out FlutterPlugin>): FlutterPlugin? = plugins[type]
    }

    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(this)
}
