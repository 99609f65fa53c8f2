/*
 * Checks the plug-in end to end through FlutterHost. It covers method answers with and without an
 * activity, the settings screens opened, device info, and the battery guard's states, dialogs and
 * toasts. It also compares whole recording sessions event by event. Each test starts from a fresh
 * host, since the field is built per test instance.
 */
package app.screenrecord;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    /**
     * The first event of every recording that starts.
     */
    private static final String STARTED = "onStartRecordingUI 开始录屏";
    private final FlutterHost host = new FlutterHost();
    private final List<String> ran = new ArrayList<>();
    /**
     * sure and stop log which guard callback ran; the battery test checks them in order at its
     * end.
     */
    private final Runnable sure = () -> ran.add("sure");
    private final Runnable stop = () -> ran.add("stop");

    private void assertOpened(String action) {
        // Takes the next started activity, so each check consumes one launch.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals("package:app.screenrecord", intent.getDataString());
    }

    private static void click(int button) {
        // Idling afterwards runs whatever the click listener posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        FlutterHost.idle();
    }

    private void start(int maxRecordSecond) {
        assertNull(host.call("startScreenRecord", "mp4Dir", "target/mp4", "maxRecordSecond", maxRecordSecond,
                "serverTime", 42L, "checkSim", false, "macState", 1, "digest", "d"));
    }

    private void bindAndStart(boolean self, int batteryLevel, int maxRecordSecond) {
        host.battery(batteryLevel);
        assertNull(host.call("bindScreenRecord", "self", self));
        start(maxRecordSecond);
    }

    private static String duration(int second) {
        // Pads a single zero, so it fits seconds 0 to 9 only: 12 would give 00:00:012.
        return "onDurationUI {duration=" + second + ", formatText=00:00:0" + second + "}";
    }

    @Test
    public void answersWhileAttachedAndFalseWithoutActivity() {
        assertEquals("notImplemented", host.call("noSuchMethod"));
        assertEquals(true, host.call("moveTaskToBack", "nonRoot", true));
        // Without an activity, these methods answer false rather than failing.
        host.plugin.onDetachedFromActivity();
        for (String method : new String[]{"moveTaskToBack", "hasPackagesPermission", "toBootManagerActivity"}) {
            assertEquals(method, false, host.call(method, "noWayToSetting", true));
        }
        host.plugin.onDetachedFromEngine(null);
        // After detaching from the engine, the call gets notImplemented.
        assertEquals("notImplemented", host.call("moveTaskToBack"));
    }

    @Test
    public void permissionAndSettingsScreens() {
        assertEquals(false, host.call("hasPackagesPermission"));
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, host.call("hasPackagesPermission"));
        assertEquals(true, host.call("requestPackagesPermission"));
        assertOpened(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals(false, host.call("isIgnoreBatteryOptimizations"));
        shadowOf(host.activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("app.screenrecord", true);
        assertEquals(true, host.call("isIgnoreBatteryOptimizations"));
        assertEquals(true, host.call("requestIgnoreBatteryOptimizations"));
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // No listed maker matches and noWayToSetting is absent, so nothing opens.
        assertEquals(false, host.call("toBootManagerActivity"));
        assertEquals(true, host.call("toBootManagerActivity", "noWayToSetting", true));
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        ShadowBuild.setManufacturer("Xiaomi");
        // With activity checking on, the maker screen is not registered yet, so start catches
        // ActivityNotFoundException and the call answers false.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals(false, host.call("toBootManagerActivity"));
        ComponentName screen = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(screen);
        assertEquals(true, host.call("toBootManagerActivity"));
        assertEquals(screen, shadowOf(host.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void deviceInfoAndResourceIds() {
        TelephonyManager telephony = host.activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        DeviceInfo info = new DeviceInfo(host.activity);
        assertEquals("46000", info.getSimOperator());
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, info.getNetworkType());
        // Without a TelephonyManager, the getters fall back to an empty operator and -1.
        info.telephonyManager = null;
        assertEquals("", info.getSimOperator());
        assertEquals(-1, info.getNetworkType());
        assertEquals(host.activity.getResources().getIdentifier("fourth", "id", "app.screenrecord"), ResourceIds.fourthId);
        assertEquals(host.activity.getResources().getIdentifier("recordDialog", "style", "app.screenrecord"), StyleResourceIds.styleId);
    }

    @Test
    public void batteryStateGuardAndToasts() {
        BatteryLevelReceiver receiver = new BatteryLevelReceiver(host.activity);
        // Pairs of level and expected state: 21 gives 1, 20 and 6 give 2, and 5 gives 3.
        int[] levelAndState = {21, 1, 20, 2, 6, 2, 5, 3};
        for (int i = 0; i < levelAndState.length; i += 2) {
            host.battery(levelAndState[i]);
            assertEquals(levelAndState[i + 1], receiver.getBatteryState());
        }
        // A charging status with no level reads as normal.
        host.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        FlutterHost.idle();
        assertEquals(BatteryLevelReceiver.BATTERY_NORMAL, receiver.getBatteryState());
        host.battery(10);
        receiver.startCaptureGuard(host.activity, sure, stop);
        // Refusing at level 10 runs stop, the first entry of ran.
        click(BUTTON_NEGATIVE);
        receiver.checkBatteryForCapture(host.activity, stop, null);
        // Two checks within the toast interval show one toast, and at level 10 neither check runs
        // stop.
        receiver.checkBatteryForCapture(host.activity, stop, null);
        assertEquals(1, ShadowToast.shownToastCount());
        // Moving the last toast back by more than 5000 ms lets the next check show a toast again.
        receiver.lastToastTime -= 5001;
        receiver.checkBatteryForCapture(host.activity, stop, null);
        assertEquals(2, ShadowToast.shownToastCount());
        host.battery(5);
        // Guarding from the application context gives an overlay dialog with only the positive
        // button at level 5.
        receiver.startCaptureGuard(host.activity.getApplication(), sure, stop);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        click(BUTTON_POSITIVE);
        // The positive click at level 5 ran stop, not sure.
        assertEquals(List.of("stop", "stop"), ran);
    }

    @Test
    public void recordsIntoMp4DirAfterConsentUntilStopped() {
        bindAndStart(true, 80, 0);
        // Consent is asked with request code 1132 once the battery is fine.
        assertEquals(1132, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        // Rotating between the request and the answer checks that the result still arrives through
        // the new binding.
        host.rotate();
        host.consent(FlutterHost.PROJECTION);
        host.seconds(2);
        // Reads the plug-in's eventHandler, then its service, then the recorder, by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(host.plugin.eventHandler, "service"), "recorder");
        assertEquals("target/mp4/42.mp4", shadowOf(recorder).getOutputPath());
        assertNull(host.call("stopScreenRecord"));
        // finish reports the shot before stop reports the reason, hence onTakeShotOkUI before
        // onStopRecordUI.
        assertEquals(List.of(STARTED, duration(1), duration(2), "onTakeShotOkUI 1", "onStopRecordUI 录屏已停止"), host.events);
    }

    @Test
    public void stopsAtMaxRecordSecondAndTellsWhenTheDialogCloses() {
        bindAndStart(true, 80, 2);
        host.consent(FlutterHost.PROJECTION);
        host.seconds(3);
        // With a limit of 2, the seconds counted down are 1 and 0; seconds(3) adds no third tick,
        // because the second tick finished the recording.
        assertEquals(List.of(STARTED, duration(1), "onCallbackUI 1", duration(2), "onCallbackUI 0", "onTakeShotOkUI 1"), host.events);
        host.dismissDialog();
        // The stop event, seventh in the list, comes only once the dialog closes.
        assertEquals("onStopRecordUI 已达到最长录制时间", host.events.get(6));
    }

    @Test
    public void recordsNothingWithoutBindOrConsent() {
        // Not bound yet, so the start is dropped and no consent is asked.
        start(0);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        bindAndStart(true, 80, 0);
        // A refusal ends with code 1; a projection that throws is reported through sendLog and
        // ends with code 6.
        host.consent(null);
        start(0);
        host.consent((proxy, method, args) -> {
            throw new IllegalStateException("no projection");
        });
        assertEquals(List.of("onStopRecordUI 录屏授权失败(1)", "sendLog no projection", "onStopRecordUI 录屏授权失败(6)"), host.events);
        // A result with another request code is not taken by the plug-in.
        assertFalse(host.binding.onActivityResult(7, Activity.RESULT_OK, null));
    }

    @Test
    public void lowBatteryAsksBeforeConsentAndCriticalStops() {
        // At level 10, consent waits for the positive answer to the battery dialog.
        bindAndStart(true, 10, 0);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        click(BUTTON_POSITIVE);
        host.consent(FlutterHost.PROJECTION);
        // Critical level during recording: the first tick's battery check stops it after one
        // second.
        host.battery(5);
        host.seconds(2);
        assertEquals(List.of(STARTED, duration(1), "onTakeShotOkUI 1", "onStopRecordUI 电量不足，录屏已停止"), host.events);
    }

    @Test
    public void defaultServiceRecordsAndRebindTellsWhereItStandsUntilUnbound() {
        // self false binds the service declared for ACTION_RECORD instead.
        bindAndStart(false, 80, 0);
        host.consent(FlutterHost.PROJECTION);
        host.seconds(1);
        host.call("bindScreenRecord", "self", true);
        // A second bind reports the running state: one second, no finished recordings.
        assertEquals("rebindService {duration=1, allShotSize=0, formatText=00:00:01}", host.events.get(2));
        assertNull(host.call("unbindScreenRecord"));
        host.seconds(2);
        // Once unbound, the service keeps recording but tells no one, so the event count stays 3.
        assertEquals(3, host.events.size());
    }
}
