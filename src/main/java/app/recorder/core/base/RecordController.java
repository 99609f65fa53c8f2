/*
 * Starts and binds a record service in the same process, then registers itself as that service's
 * client once the connection arrives. Record commands go straight to the service, and they are
 * dropped with a warning until onServiceConnected has run. Unbinding detaches the client before
 * forgetting the service. Subclasses supply the RecordClient callbacks.
 */
package app.recorder.core.base;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.jacky.flutter_screen_recording.ScreenRecordService;

import app.common.log.LogUtil;

/**
 * Binds a record service and is its client: the calls go to the service once it has connected.
 */
public abstract class RecordController implements RecordClient, ServiceConnection {
    /** The default record service's action. */
    public static final String ACTION_RECORD = "app.recorder.action.RECORD";

    public Activity activity;
    private ScreenRecordService service;

    public void bindRecordService(Activity activity, Class<? extends Service> serviceClass) {
        bind(activity, new Intent(activity, serviceClass));
    }

    /** Binds the service that this app declares for ACTION_RECORD. */
    public void bindDefaultRecordService(Activity activity) {
        // Resolves the service this app declares and names its class in the intent, so start and
        // bind both reach that one service.
        Intent intent = new Intent(ACTION_RECORD).setPackage(activity.getPackageName());
        ServiceInfo info = activity.getPackageManager().resolveService(intent, 0).serviceInfo;
        bind(activity, intent.setClassName(info.packageName, info.name));
    }

    private void bind(Activity activity, Intent intent) {
        this.activity = activity;
        // Starting as well as binding keeps the service alive after unbindRecordService, so a
        // recording can outlive the client.
        activity.startService(intent);
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void startRecord(String mp4Dir, int maxRecordSecond, long serverTime, boolean record,
                            boolean lockScreen, int macState, String digest) {
        // The connection arrives asynchronously after bind, so a start issued right after binding
        // is dropped here.
        if (service == null) {
            LogUtil.warn("start: record service not connected");
            return;
        }
        service.startRecord(mp4Dir, maxRecordSecond, serverTime, record, lockScreen, macState, digest);
    }

    public void stopRecord() {
        if (service == null) {
            LogUtil.warn("stop: record service not connected");
            return;
        }
        service.stopRecord();
    }

    public void unbindRecordService() {
        // Needs an earlier bind call, which sets activity.
        activity.unbindService(this);
        if (service != null) {
            service.setClient(null);
            service = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for the in-process LocalBinder.
        service = ((ScreenRecordService.LocalBinder) binder).getService();
        service.setClient(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
