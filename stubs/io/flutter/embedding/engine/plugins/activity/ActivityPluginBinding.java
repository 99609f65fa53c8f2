// Stands in for Flutter's engine: the plug-in's activity; its results go to each listener until one
// takes them.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that returns true, whereas Flutter's engine offers each
        // result to every listener.
        return listeners.stream().anyMatch(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }
}
