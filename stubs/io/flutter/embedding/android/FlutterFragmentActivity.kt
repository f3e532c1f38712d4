// Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is the host and is not
// served here): onCreate makes the engine and hands it to configureFlutterEngine, which registers
// the plugins as Flutter's generated registrant would; `lifecycle` follows the activity's states.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.CopyOnWriteArrayList

open class FlutterFragmentActivity : Activity(), LifecycleOwner {
    private val states = object : Lifecycle() {
        var state = State.INITIALIZED
        val observers = CopyOnWriteArrayList<LifecycleObserver>()
        override val currentState: State get() = state
        // An observer added here hears only later events, and only a LifecycleEventObserver is
        // told. androidx's LifecycleRegistry brings a new observer up to the current state and
        // also serves DefaultLifecycleObserver.
        override fun addObserver(observer: LifecycleObserver) { observers.add(observer) }
        override fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }
    }
    override val lifecycle: Lifecycle get() = states

    private fun moveTo(event: Lifecycle.Event) {
        states.state = event.targetState
        for (o in states.observers) (o as? LifecycleEventObserver)?.onStateChanged(this, event)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(FlutterWebRTCPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine())
        moveTo(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() { super.onStart(); moveTo(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); moveTo(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { moveTo(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { moveTo(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() { moveTo(Lifecycle.Event.ON_DESTROY); super.onDestroy() }
}
