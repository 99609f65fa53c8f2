/*
 * Forwards recording-UI events from the RecordController base to Dart by invoking named methods on
 * a Flutter channel, with an integer, string or map as arguments. sendToChannel is the only
 * outlet; once releaseChannel nulls the channel, every event is logged as a warning instead.
 * showFinishDialog shows a native dialog, and dismissing it sends onStopRecordUI.
 */
package app.screenrecord;

import android.content.DialogInterface;

import app.common.CommonDialog;
import app.common.log.LogUtil;
import app.recorder.core.base.RecordClient;
import app.recorder.core.base.RecordController;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 录屏服务要反馈录屏时的UI
 */
public class ScreenRecordEventHandler extends RecordController {
    /**
     * Null after releaseChannel.
     */
    public MethodChannel channel = null;

    public ScreenRecordEventHandler(MethodChannel channel) {
        this.channel = channel;
    }

    /**
     * The message reaches Dart only when client is a ScreenRecordEventHandler. Any other client,
     * or null, is just logged.
     */
    public static void reportError(RecordClient client, Exception e) {
        e.printStackTrace();
        sendErrorLog(client, e.getMessage());
    }
    public static void sendErrorLog(RecordClient client, String errorMessage) {
        // instanceof is false for null, so a null client takes the logging branch.
        if (client instanceof ScreenRecordEventHandler) {
            ((ScreenRecordEventHandler) client).sendToChannel("sendLog", errorMessage);
        } else {
            LogUtil.error(errorMessage);
        }
    }
@Override
    public void notifyStartRecordingUI(String reason) {
        sendToChannel("onStartRecordingUI", reason);
    }
@Override
    public void notifyStopRecordUI(String reason) {
        sendToChannel("onStopRecordUI", reason);
    }
@Override
    public void notifyCallbackUI(int second) {
        sendToChannel("onCallbackUI", second);
    }
@Override
    public void notifyDurationUI(int duration, String formatText) {
        // Several values travel as a single map argument keyed by name.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("duration", duration);
        arguments.put("formatText", formatText);
        sendToChannel("onDurationUI", arguments);
    }
@Override
    public void notifyTakeShotOkUI(int allShotSize) {
        sendToChannel("onTakeShotOkUI", allShotSize);
    }
@Override
    public void notifyRebindService(int allShotSize, int duration, String formatText) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("allShotSize", allShotSize);
        arguments.put("duration", duration);
        arguments.put("formatText", formatText);
        sendToChannel("rebindService", arguments);
    }

    /**
     * reason is captured by the dismiss listener set in showFinishDialog.
     */
    private void handleStopDialog(String reason, DialogInterface dialog) {
        notifyStopRecordUI(reason);
    }
@Override
    public void showFinishDialog(String message, String reason, int duration) {
        CommonDialog dialog = new CommonDialog();
        dialog.setMessage(message);
        dialog.setTitle("自动完成");
        // Back-press and outside-touch cancel are blocked, and the stop event is sent only through
        // the dismiss listener.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dialogInterface -> handleStopDialog(reason, dialogInterface));
        dialog.setSingleButton("我知道了", null);
        dialog.show(activity);
    }
    /**
     * 关闭flutter端的channel
     */
    public void releaseChannel(){
        // Unbinds the service first, then drops the channel so later events are only logged.
        unbindRecordService();
        this.channel = null;
    }

    public final void sendToChannel(String method, Object arguments) {
        // A local copy makes the null check and the invoke use the same reference even if
        // releaseChannel runs in between.
        MethodChannel channel = this.channel;
        if (channel == null) {
            LogUtil.warn("JavaEventChannel send failure...");
            return;
        }
        channel.invokeMethod(method, arguments);
    }
}
