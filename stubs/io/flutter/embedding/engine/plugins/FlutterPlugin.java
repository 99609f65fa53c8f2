// Stands in for Flutter's engine: what the engine calls on a plug-in it attaches.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Flutter's real binding also carries the application context.
     */
    class FlutterPluginBinding {
        private final BinaryMessenger messenger;

        public FlutterPluginBinding(BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}
