/*
 * Reads the carrier code, network type and device serial. Each read catches any exception and
 * returns a fixed fallback: "" for the operator, -1 for the network type and "no-serial" for the
 * serial. getImei returns "no-imei" without reading anything. The TelephonyManager is looked up
 * once, in the constructor.
 */
package app.screenrecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.common.log.LogUtil;

public class DeviceInfo {
    public TelephonyManager telephonyManager;
    public DeviceInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 运营商信息,由运营商的运营商代码MCC和移动网络代码MNC的组成，即getSimOperator()取得的是mcc+mnc
     */
    public String getSimOperator(){
        // Any exception, including one from a null telephonyManager, ends in the empty-string
        // fallback below.
        try{
            return telephonyManager.getSimOperator();
        }catch (Exception e){
            Log.d("",e.getMessage());
        }
        return "";
    }
    /**
     * 当前的网络类型。返回类型为int型，获取失败时返回-1。
     */
    @SuppressLint("MissingPermission")
    public int getNetworkType() {
        try {
            return telephonyManager.getNetworkType();
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
        return -1;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei() {
        return "no-imei";
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceSerial() {
        try {
            // Build.getSerial, used from API 26, throws SecurityException without the phone-state
            // permission. That exception is caught here and yields "no-serial".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            LogUtil.errorWithTag("", e.getMessage());
            return "no-serial";
        }
    }
}
