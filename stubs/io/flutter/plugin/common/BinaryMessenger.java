// Stands in for Flutter's engine, which no registry serves: carries method calls in-process between
// the plug-in and the host, which plays Dart's part.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Dart's side: receives what the plug-in invokes. */
    final MethodChannel.MethodCallHandler host;

    public BinaryMessenger(MethodChannel.MethodCallHandler host) {
        this.host = host;
    }

    /** A call from Dart's side. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Passes objects unencoded, unlike Flutter, whose messenger sends encoded ByteBuffer
        // messages.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
