/*
 * Checks whether a service with the given fully qualified class name is among the first 100
 * running services that ActivityManager reports, and returns true at the first match.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceTool {
    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(100);
        for (int i = 0; i < runningService.size(); i++) {
            if (className.equals(runningService.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
