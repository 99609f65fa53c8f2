/*
 * Tracks the battery percentage and charging status from battery-changed broadcasts and maps them
 * to three states that gate screen capture. The constructor registers the instance, so onReceive
 * keeps batteryLevel and batteryStatus current. getBatteryState reads those fields.
 * startCaptureGuard, used before capture, and checkBatteryForCapture, used during capture, act on
 * that state by running callbacks, showing a toast or opening a CommonDialog through
 * showBatteryDialog. The one dialog held in the dialog field is dismissed whenever a new one is
 * shown.
 */
package app.screenrecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

import app.common.CommonDialog;

public class BatteryLevelReceiver extends BroadcastReceiver {
    /**
     * Registration happens here, so broadcasts start as soon as the object exists. Until onReceive
     * first runs, batteryLevel and batteryStatus are both 0, which getBatteryState reads as
     * critical.
     */
    public BatteryLevelReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(this, filter);
    }

    /**
     * EXTRA_STATUS from the last broadcast, or -1 when the extra is absent.
     */
    public int batteryStatus;

    public CommonDialog dialog;

    /**
     * Time in milliseconds of the last low-battery toast; 0 lets the next low reading toast at
     * once.
     */
    public long lastToastTime;
    /**
     * Percentage from 0 to 100 computed in onReceive.
     */
    public int batteryLevel;

    /**
     * State codes returned by getBatteryState.
     */
    public static final int BATTERY_NORMAL=1;
    public static final int BATTERY_LOW=2;
    public static final int BATTERY_CRITICAL_LOW=3;
    /**
     * 开始取证
     * @param onWarningSure 继续取证
     * @param onStopCapture 结束取证
     */
    public void startCaptureGuard(Context ctx, Runnable onWarningSure, Runnable onStopCapture){
        // In the critical state the dialog's only button runs onStopCapture, so onWarningSure
        // never runs. With a null ctx no dialog is shown in the low or critical state, so neither
        // callback runs.
        switch (getBatteryState()) {
            case BATTERY_NORMAL:
                onWarningSure.run();
                break;
            case BATTERY_LOW:
                showBatteryDialog(ctx,"电量不足","当前电量不足20%，为防止您的证据丢失，电量达到5%时将自动停止当前取证，请及时充电",
                        "继续取证",onWarningSure,"结束取证",onStopCapture);
                break;
            case BATTERY_CRITICAL_LOW:
                showSimpleBatteryDialog(ctx,"电量不足","当前电量不足5%，为防止您的证据丢失，请充电后取证",onStopCapture);
                break;
        }
    }

    /**
     * 录制中检查电量：
     * 1.低于20%时，每5秒最多Toast提示一次，
     * 2.低于5%时，停止当前取证并弹窗提示。
     * @param onPause 结束取证
     * @param onContinue 弹窗确认后执行
     */
    public void checkBatteryForCapture(Context ctx,Runnable onPause,Runnable onContinue){
        switch (getBatteryState()) {
            case BATTERY_NORMAL:
                // Being back above 20% or charging resets the throttle, so a later drop into the
                // low state toasts immediately.
                this.lastToastTime = 0;//此之前恢复充电
                break;
            case BATTERY_LOW:
                // A null ctx skips the toast without touching lastToastTime.
                if(ctx==null) {
                    return;
                }
                long current=System.currentTimeMillis();
                // Example: a toast at 10000 ms blocks a check at 14000 ms (gap 4000) but not one
                // at 15001 ms.
                if(current-lastToastTime>5000){
                    Toast.makeText(ctx, "当前电量不足20%，为防止您的证据丢失，电量达到5%时将自动停止当前取证，请及时充电", Toast.LENGTH_SHORT).show();
                    this.lastToastTime = current;
                }
                break;
            case BATTERY_CRITICAL_LOW:
                // onPause runs even when ctx is null; in that case no dialog appears and
                // onContinue never runs. Each critical check opens a new dialog that replaces the
                // previous one.
                if(onPause!=null) {
                    onPause.run();
                }
                showSimpleBatteryDialog(ctx,"电量不足","当前电量不足5%，为防止您的证据丢失，本次取证已自动停止，请充电后取证",onContinue);
                break;
        }
    }

    /**
     * 状态商定
     * @return 1-正常/充电中，2-低电量，3-危机电量
     */
    public int getBatteryState() {
        // Charging wins at any level. Otherwise a level of 30 is normal, 20 and 6 are low, and 5
        // is critical.
        if(isStatusCharging()){
            return BATTERY_NORMAL;
        }
        if(this.batteryLevel>20){
            return BATTERY_NORMAL;
        }
        if(this.batteryLevel>5){
            return BATTERY_LOW;
        }
        return BATTERY_CRITICAL_LOW;
    }

    public final boolean isStatusCharging() {
        return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * Serves as the dismiss listener; it drops the reference so the next show has nothing left to
     * dismiss.
     */
    private void clearDialog(DialogInterface dialogInterface) {
        dialog = null;
    }

    public final void showBatteryDialog(Context ctx, CharSequence title, CharSequence message, String sureText, Runnable onSureMethod, String cancelText, Runnable onCancelMethod){
        if(ctx==null) {
            return;
        }
        if(dialog!=null){
            dialog.dismiss();
        }
        dialog = new CommonDialog();
        dialog.setTitle(title);
        dialog.setOnDismissListener(this::clearDialog);
        dialog.setMessage(message);
        // A non-null cancelText gives two buttons; a null one gives a single sureText button. Null
        // callbacks just let the button close the dialog.
        if(cancelText!=null) {
            dialog.setNegativeButton(cancelText,(dialog,which)->{
                if(onCancelMethod!=null){
                    onCancelMethod.run();
                }
            });
            dialog.setPositiveButton(sureText,(dialog,which)->{
                if(onSureMethod!=null){
                    onSureMethod.run();
                }
            });
        }else {
            dialog.setSingleButton(sureText, (dialog,which) -> {
                if (onSureMethod != null) {
                    onSureMethod.run();
                }
            });
        }
        // A non-Activity context takes its window type from PermissionUtils.getDialogWindowType. A
        // result of 0 keeps CommonDialog's default type.
        int windowType=0;
        if(!(ctx instanceof Activity)){
            windowType= PermissionUtils.getDialogWindowType();  //上层type
        }

        if(windowType !=0){
            dialog.setWindowType(windowType);
        }
        dialog.show(ctx);
    }

    public final void showSimpleBatteryDialog(Context ctx, CharSequence title, CharSequence message, Runnable onSureMethod){
        // Passing null as cancelText selects the single-button branch of showBatteryDialog.
        this.showBatteryDialog(ctx,title,message,"我知道了",onSureMethod,null,null);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing level counts as 0 and a missing scale as 100.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        batteryStatus =intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);

           // Integer division truncates. For example, level 9 with scale 200 gives 4 rather than
           // 4.5, which is the critical state.
           this.batteryLevel = level * 100 / scale;
    }
}
