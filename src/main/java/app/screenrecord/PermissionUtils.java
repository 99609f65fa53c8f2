/*
 * Opens the system settings screens a Flutter plug-in asks for and answers whether permissions are
 * held; every method gives false for a null activity. Screen requests funnel into one start
 * helper, so true means only that some activity was launched, never that the user agreed.
 */
package app.screenrecord;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * The permission and settings screens that the plug-in answers for; a null activity answers false.
 */
public final class PermissionUtils {
    /** Known auto-start manager screens: maker, package, activity. */
    private static final String[][] BOOT_MANAGERS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
    };

    public static boolean hasPackagesPermission(Activity activity) {
        return activity != null && activity.getPackageManager().canRequestPackageInstalls();
    }

    public static boolean requestPackagesPermission(Activity activity) {
        return start(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
    }

    /** The maker's auto-start manager, else this app's details when noWayToSetting is true. */
    public static boolean toBootManagerActivity(Activity activity, Boolean noWayToSetting) {
        if (activity == null) {
            return false;
        }
        for (String[] screen : BOOT_MANAGERS) {
            // The maker names are compared case-insensitively with Build.MANUFACTURER; when a
            // listed screen is missing, start returns false and the search goes on to the
            // fallback.
            if (screen[0].equalsIgnoreCase(Build.MANUFACTURER)
                    && start(activity, new Intent().setComponent(new ComponentName(screen[1], screen[2])))) {
                return true;
            }
        }
        // Boolean.TRUE.equals treats a null noWayToSetting as false, so no screen opens and false
        // is returned.
        return Boolean.TRUE.equals(noWayToSetting) && start(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    public static boolean isIgnoringBatteryOptimizations(Activity activity) {
        return activity != null && activity.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        return start(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    /** Lets a dialog show from a service. */
    public static int getDialogWindowType() {
        // Windows of this type can appear without an activity context.
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    private static boolean start(Activity activity, String action) {
        // The data names this app, e.g. package:app.screenrecord, so the settings screen opens on
        // its entry.
        return activity != null && start(activity, new Intent(action, Uri.parse("package:" + activity.getPackageName())));
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
