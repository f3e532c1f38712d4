// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is the host and is not served
// here). It carries method calls between the Dart side and the platform channels as objects, not
// encoded bytes. The Dart side is whoever drives the app here: the start example or a test. As in
// the real engine, handlers run on the main thread, and replies and calls to Dart are refused from
// any other thread.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side's ear: each call that native code makes to Dart. */
    public interface DartReceiver {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dart;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void setDartReceiver(DartReceiver receiver) {
        dart = receiver;
    }

    void sendToDart(String channel, MethodCall call) {
        ensureMainThread();
        DartReceiver receiver = dart;
        if (receiver != null) receiver.onCall(channel, call);
    }

    /**
     * A call from Dart: it runs on the main thread through the channel's handler, and [reply] hears
     * its one answer; a channel without a handler answers notImplemented.
     */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            Reply once = new Reply(reply);
            if (handler == null) once.notImplemented();
            else handler.onMethodCall(call, once);
        });
    }

    static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Flutter channels must be used on the main thread, not on " + Thread.currentThread().getName());
        }
    }

    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean done;

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        private void answer() {
            ensureMainThread();
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override public void success(Object result) {
            answer();
            target.success(result);
        }

        @Override public void error(String code, String message, Object details) {
            answer();
            target.error(code, message, details);
        }

        @Override public void notImplemented() {
            answer();
            target.notImplemented();
        }
    }
}
