/*
 * Bridges a Flutter method channel to the native screen-recording service and to several
 * PermissionUtils helpers. onAttachedToEngine creates the channel and routes calls to
 * onMethodCall. "bindScreenRecord" must come first: it creates the ScreenRecordEventHandler that
 * the start, stop and unbind calls use, and that handler sends events back over the same channel.
 * The Activity supplied by the ActivityAware callbacks is passed to the service binding and to
 * PermissionUtils. requestScreenCapture opens the system capture-consent screen, and
 * onActivityResult hands the resulting MediaProjection, or a failure code, to ScreenRecordService.
 */
package app.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.jacky.flutter_screen_recording.ScreenRecordService;

import app.common.log.LogUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * FlutterScreenRecordingPlugin
 */

public class FlutterScreenRecordingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,ActivityAware, PluginRegistry.ActivityResultListener {

  /**
   * Request code that pairs requestScreenCapture with onActivityResult.
   */
  private static final int TO_SCREEN_CAPTURE = 1132;

  public Activity activity=null;
  public MediaProjectionManager projectionManager;

  public MethodChannel methodChannel = null;

  public ScreenRecordEventHandler eventHandler;
  /**
   * Set by bindScreenRecord and cleared by unbindScreenRecord; null at all other times.
   */
  public static FlutterScreenRecordingPlugin instance;
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.jacky/flutter_screen_recording");
    methodChannel.setMethodCallHandler(this);
  }



  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler stops dispatch, but eventHandler keeps its own reference to this
    // channel until releaseChannel.
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
  }



  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    String callName=call.method;
    logMessage("onMethodCall:Name= "+callName);
    if(call.arguments!=null){
      logMessage("onMethodCall:Arguments=="+call.arguments);
    }
    switch (callName) {
      case "bindScreenRecord":{
        instance=this;
        // The argument is unboxed into a primitive, so a missing "self" throws
        // NullPointerException; the same applies to the int, long and boolean arguments of
        // startScreenRecord.
        boolean self = call.argument("self");
        // Each bind builds a new handler and replaces the previous eventHandler reference.
        eventHandler=new ScreenRecordEventHandler(methodChannel);
        if(self){
          eventHandler.bindRecordService(activity, ScreenRecordService.class);
        }else{
          eventHandler.bindDefaultRecordService(activity);
        }
        result.success(null);
      }
      break;
      case "startScreenRecord":{
        // Without an earlier bindScreenRecord, the call is only logged and answered.
        if (eventHandler != null) {
          String mp4Dir = call.argument("mp4Dir");
          int maxDuration = call.argument("maxRecordSecond");
          long startTime = call.argument("serverTime");
          // lockScreen is the inverse of checkSim, so checkSim true gives lockScreen false. record
          // is always passed as false.
          boolean lockScreen = !((boolean)call.argument("checkSim"));
          boolean record = false;
          int macState = call.argument("macState");
          String macDigest = call.argument("digest");
          eventHandler.startRecord(mp4Dir, maxDuration, startTime, record, lockScreen, macState, macDigest);
        } else {
          logMessage("screen service no connect.");
        }
        result.success(null);
      }
      break;
      case "stopScreenRecord":{
        if (eventHandler != null) {
          eventHandler.stopRecord();
        }
        result.success(null);
      }
      break;
      case "unbindScreenRecord":{
        if (eventHandler != null) {
          eventHandler.releaseChannel();
        }
        eventHandler = null;
        instance = null;
        result.success(null);
      }
      break;
      case "moveTaskToBack":{
        Boolean nonRoot=call.argument("nonRoot");
        // Returns false when no Activity is attached; a missing nonRoot counts as false.
        result.success(activity!=null&&activity.moveTaskToBack(nonRoot!=null&&nonRoot));
      }
      break;
      case "hasPackagesPermission":{
        result.success(PermissionUtils.hasPackagesPermission(activity));
      }
      break;
      case "requestPackagesPermission":{
        result.success(PermissionUtils.requestPackagesPermission(activity));
      }
      break;
      case "toBootManagerActivity":{
        Boolean noWayToSetting=call.argument("noWayToSetting");
        // noWayToSetting is passed on unchanged, so it may be null.
        result.success(PermissionUtils.toBootManagerActivity(activity,noWayToSetting));
      }
      break;
      case "isIgnoreBatteryOptimizations":{
        result.success(PermissionUtils.isIgnoringBatteryOptimizations(activity));
      }
      break;
      case "requestIgnoreBatteryOptimizations":{
        result.success(PermissionUtils.requestIgnoreBatteryOptimizations(activity));
      }
      break;
      default:
        result.notImplemented();
        break;
    }
  }

  public final void logMessage(String message) {
    LogUtil.debug(message);
  }


  public void requestScreenCapture(){
    // Uses activity directly, so this must be called while an Activity is attached.
    projectionManager= (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    Intent permissionIntent = projectionManager.createScreenCaptureIntent();
    activity.startActivityForResult(permissionIntent, TO_SCREEN_CAPTURE);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Any other request code returns false, leaving the result to other listeners.
    if (requestCode == TO_SCREEN_CAPTURE) {
      try {
        MediaProjection mediaProjection = null;
        if (projectionManager != null) {
          // getMediaProjection gives null unless the consent result was OK. Failure code 1
          // therefore covers both a denial and a missing manager, while code 6 marks an exception.
          mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
        }
        if (mediaProjection == null) {
          ScreenRecordService.onProjectionFailed(1);
        } else {
          ScreenRecordService.onProjectionGranted(mediaProjection);
        }
      } catch (Exception e) {
        ScreenRecordEventHandler.reportError(eventHandler, e);
        ScreenRecordService.onProjectionFailed(6);
      }
      // Clearing the manager means a later result with no new request reports failure 1.
      projectionManager = null;
      return true;
    }
    return false;
  }
  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // The new binding needs its own result-listener registration, which onAttachedToActivity
    // performs.
    onAttachedToActivity(binding);
  }

  /**
   * The old activity stays referenced until onReattachedToActivityForConfigChanges replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }
}
