/*
 * Logs the type and message extras of a notification_cancelled broadcast and ignores any other
 * action.
 */
package space.soldenix.soldenix_smb_explore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the delete intent of ExploreNotification.notify1.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_cancelled".equals(intent.getAction())) {
            // A missing type shows as -1 and a missing message as null.
            Log.d("####NotificationBroadcastReceiver",
                    "type:" + intent.getIntExtra("type", -1) + ", message:" + intent.getStringExtra("message"));
        }
    }
}
