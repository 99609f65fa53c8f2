/*
 * Drives the plug-in under Robolectric the way Flutter's engine and Dart would. The constructor
 * attaches it to a messenger and an activity binding. call sends a method call and then waits for
 * the main looper. The other helpers fake battery broadcasts, the consent result, rotation and the
 * passing of time. Everything the plug-in sends back lands in events, which the tests compare, and
 * start walks through one full session.
 */
package app.screenrecord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start and the tests' host: attaches the plug-in as Flutter's engine does, calls it as Dart
 * does, and prints and keeps every reply and event. Start: mvn -q test -Dtest=FlutterHost
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    /** A granted projection. */
    public static final InvocationHandler PROJECTION = (proxy, method, args) -> null;

    /**
     * Each message the plug-in sends, as method name and arguments, in arrival order.
     */
    public final List<String> events = new ArrayList<>();
    public final FlutterScreenRecordingPlugin plugin = new FlutterScreenRecordingPlugin();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public ActivityPluginBinding binding = new ActivityPluginBinding(activity);
    private final BinaryMessenger messenger = new BinaryMessenger((call, result) -> events.add(print(call.method + " " + call.arguments)));

    public FlutterHost() {
        // Engine first, then activity, the order in which Flutter attaches a plug-in.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(binding);
    }

    @Test
    public void start() {
        call("moveTaskToBack", "nonRoot", true);
        call("noSuchMethod");
        call("hasPackagesPermission");
        call("requestPackagesPermission");
        call("toBootManagerActivity", "noWayToSetting", true);
        call("isIgnoreBatteryOptimizations");
        call("requestIgnoreBatteryOptimizations");
        battery(80);
        call("bindScreenRecord", "self", true);
        // With a three-second limit, seconds(3) below reaches the limit and leaves a finish dialog
        // to dismiss.
        call("startScreenRecord", "mp4Dir", "target/mp4", "maxRecordSecond", 3, "serverTime", 1765843200000L,
                "checkSim", true, "macState", 0, "digest", "example");
        consent(PROJECTION);
        seconds(3);
        dismissDialog();
        call("unbindScreenRecord");
    }

    public Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as flat key, value pairs; an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Stays no reply when the plug-in answers neither way before idle returns.
        Object[] reply = {"no reply"};
        messenger.send("com.jacky/flutter_screen_recording", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        idle();
        print(method + " " + arguments + " -> " + reply[0]);
        return reply[0];
    }

    public void battery(int level) {
        // Sticky, so receivers registered later read this level too.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        idle();
    }

    /** The consent screen answers: with the projection, or refused for null. */
    public void consent(InvocationHandler projection) {
        Intent data = new Intent();
        if (projection != null) {
            Binder token = new Binder();
            // Every IMediaProjection call on the token goes to the given handler; PROJECTION
            // answers null to all of them, and a throwing handler makes the projection fail.
            token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, projection), IMediaProjection.class.getName());
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        }
        // 1132 is the request code the plug-in uses for consent, as the tests check; without the
        // extra, the consent counts as refused.
        binding.onActivityResult(1132, Activity.RESULT_OK, data);
        idle();
    }

    public void rotate() {
        plugin.onDetachedFromActivityForConfigChanges();
        // The binding field is replaced, so a later consent goes through the new activity's
        // listeners.
        plugin.onReattachedToActivityForConfigChanges(binding = new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    public void seconds(int count) {
        // Advances the main looper's clock, running each one-second tick that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count));
    }

    public void dismissDialog() {
        // Fails if no AlertDialog has been shown.
        print("dialog " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " dismissed");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns its input so it can be used inside events.add.
     */
    private static String print(String line) {
        System.out.println(line);
        return line;
    }
}
