// Stand-in for the Flutter engine's BinaryMessenger: delivers channel traffic in-process instead of
// through the Dart VM. The Dart side is whoever sets the DartSide listener (the app's start, a test).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What the platform side sends towards Dart: invokeMethod calls and event-channel messages. */
    public interface DartSide {
        void onMessage(String channel, String kind, Object value);
    }

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    DartSide dartSide;

    public void setDartSide(DartSide dartSide) { this.dartSide = dartSide; }

    public java.util.Set<String> channels() {
        java.util.Set<String> names = new java.util.TreeSet<>(methodHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    /** Sends a Dart call; false when no handler is registered on that channel. */
    public boolean invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }

    /** Dart's listen (or cancel, with a null sink) on an event channel; false when nobody streams there. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        if (sink == null) handler.onCancel(arguments); else handler.onListen(arguments, sink);
        return true;
    }

    void toDart(String channel, String kind, Object value) {
        if (dartSide != null) dartSide.onMessage(channel, kind, value);
    }
}
