/*
 * Runs a screen recording as a bound, started service. startRecord stores the parameters and
 * passes through the battery guard. requestCapture then enters the foreground and asks the plug-in
 * for consent, whose outcome comes back through the static onProjection methods to the live
 * instance. record wires MediaRecorder to a virtual display and starts a one-second tick on the
 * main looper that reports the time, checks the battery and stops at the limit; every report goes
 * through tell.
 */
package com.jacky.flutter_screen_recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.recorder.core.base.RecordClient;
import app.screenrecord.BatteryLevelReceiver;
import app.screenrecord.FlutterScreenRecordingPlugin;
import app.screenrecord.ScreenRecordEventHandler;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Records the screen into mp4 files for its client, behind the battery guard and the consent.
 */
public class ScreenRecordService extends Service {
    /**
     * The live instance, set in onCreate and cleared in onDestroy; consent results that arrive
     * while it is null are dropped.
     */
    private static ScreenRecordService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel what postDelayed queued.
     */
    private final Runnable tick = this::tick;
    private BatteryLevelReceiver batteryReceiver;
    private RecordClient client;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private boolean recording;
    private int duration;
    /**
     * Counts finished recordings over the service's life and, unlike duration, is never reset.
     */
    private int allShotSize;

    private String mp4Dir;
    private int maxRecordSecond;
    private long serverTime;
    private boolean record;

    public class LocalBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    public static void onProjectionGranted(MediaProjection projection) {
        if (running != null) {
            running.record(projection);
        }
    }

    public static void onProjectionFailed(int code) {
        if (running != null) {
            // The code ends up in the reason, e.g. 1 gives text ending in (1).
            running.stop("录屏授权失败(" + code + ")");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        batteryReceiver = new BatteryLevelReceiver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        unregisterReceiver(batteryReceiver);
        running = null;
        super.onDestroy();
    }

    /** A client that connects while recording is told where the recording stands. */
    public void setClient(RecordClient client) {
        this.client = client;
        if (client != null && recording) {
            // After one second with nothing finished, this sends 0, 1 and 00:00:01.
            client.notifyRebindService(allShotSize, duration, formatText(duration));
        }
    }

    public void startRecord(String mp4Dir, int maxRecordSecond, long serverTime, boolean record,
                            boolean lockScreen, int macState, String digest) {
        this.mp4Dir = mp4Dir;
        this.maxRecordSecond = maxRecordSecond;
        this.serverTime = serverTime;
        this.record = record;
        batteryReceiver.startCaptureGuard(this, this::requestCapture, () -> stop("电量不足，未开始录屏"));
    }

    private void requestCapture() {
        // The channel must exist before the notification that uses it, and a media projection
        // needs a running foreground service.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("record", "录屏", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "record")
                .setSmallIcon(android.R.drawable.presence_video_online).build());
        if (FlutterScreenRecordingPlugin.instance == null) {
            stop("录屏插件未绑定");
            return;
        }
        FlutterScreenRecordingPlugin.instance.requestScreenCapture();
    }

    private void record(MediaProjection projection) {
        this.projection = projection;
        try {
            // Newer Android versions refuse createVirtualDisplay until a callback is registered,
            // even an empty one.
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
            new File(mp4Dir).mkdirs();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            recorder = new MediaRecorder();
            if (record) {
                // MediaRecorder needs its sources before the output format and its encoders after
                // it, hence the two separate audio steps.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (record) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            // The file is named by serverTime, e.g. 42 with dir target/mp4 gives
            // target/mp4/42.mp4.
            recorder.setOutputFile(new File(mp4Dir, serverTime + ".mp4").getPath());
            recorder.prepare();
            // The recorder's surface exists only after prepare, and start comes once the display
            // feeds it.
            display = projection.createVirtualDisplay("screen_record", metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            // recording is still false here, so the finish inside stop leaves the foreground
            // without counting a file.
            ScreenRecordEventHandler.reportError(client, e);
            release();
            stop("录屏启动失败");
            return;
        }
        recording = true;
        duration = 0;
        tell(c -> c.notifyStartRecordingUI("开始录屏"));
        handler.postDelayed(tick, 1000);
    }

    private void tick() {
        duration++;
        String text = formatText(duration);
        tell(c -> c.notifyDurationUI(duration, text));
        if (maxRecordSecond > 0) {
            tell(c -> c.notifyCallbackUI(maxRecordSecond - duration));
        }
        // The battery check may call stop, which clears recording; the return below then keeps the
        // tick from being posted again.
        batteryReceiver.checkBatteryForCapture(this, () -> stop("电量不足，录屏已停止"), null);
        if (!recording) {
            return;
        }
        // With maxRecordSecond 2, the first tick reports 1 left and reposts, and the second
        // reports 0 left and finishes.
        if (maxRecordSecond > 0 && duration >= maxRecordSecond) {
            finish();
            // No notifyStopRecordUI is sent here; the tests expect it only after the finish dialog
            // is dismissed.
            tell(c -> c.showFinishDialog("已录满" + text, "已达到最长录制时间", duration));
        } else {
            handler.postDelayed(tick, 1000);
        }
    }

    public void stopRecord() {
        stop("录屏已停止");
    }

    private void stop(String reason) {
        finish();
        tell(c -> c.notifyStopRecordUI(reason));
    }

    /** Leaves the foreground; stops a running recording, counts its file and tells the count. */
    private void finish() {
        // Leaves the foreground even when nothing is recording, as after a low battery refusal
        // before consent.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(tick);
        try {
            // stop throws a RuntimeException when no data was written; the error is reported and
            // the file is still counted.
            recorder.stop();
        } catch (RuntimeException e) {
            ScreenRecordEventHandler.reportError(client, e);
        }
        release();
        allShotSize++;
        tell(c -> c.notifyTakeShotOkUI(allShotSize));
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
        }
        if (display != null) {
            display.release();
        }
        // Callers reach this only after record has assigned projection.
        projection.stop();
    }

    private void tell(Consumer<RecordClient> event) {
        if (client != null) {
            event.accept(client);
        }
    }

    private static String formatText(int seconds) {
        // E.g. 3725 seconds gives 01:02:05: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, and 3725 % 60 =
        // 5.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
