/*
 * Posts a fixed download-progress notification on the "chat" channel. Tapping it opens
 * MainActivity, and dismissing it sends a broadcast to NotificationBroadcastReceiver. The
 * constructor creates both channels on Android 8.0 and later, where a notification needs an
 * existing channel to show.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import space.soldenix.soldenix_smb_explore.MainActivity;
import space.soldenix.soldenix_smb_explore.NotificationBroadcastReceiver;
import space.soldenix.soldenix_smb_explore.R;

public class ExploreNotification {
    private ExploreTool exploreTool;
    NotificationManager notificationManager;

    public ExploreNotification(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
        notificationManager = (NotificationManager) exploreTool.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels must exist before notify on API 26 and later. Creating a channel again with an
        // existing id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("subscribe", "订阅消息", NotificationManager.IMPORTANCE_DEFAULT);
        }

    }

    public void notify1(){
        Intent intentCancel = new Intent(exploreTool.activity, NotificationBroadcastReceiver.class);
        intentCancel.setAction("notification_cancelled");
        intentCancel.putExtra("type", 3);
        intentCancel.putExtra("message", "message" );

        // FLAG_ONE_SHOT lets each PendingIntent fire only once. Both intents use request code 0,
        // but one is a broadcast and the other an activity, so they do not replace each other.
        PendingIntent pendingIntentCancel = PendingIntent.
                getBroadcast(exploreTool.activity, 0, intentCancel, PendingIntent.FLAG_ONE_SHOT);

        Intent intent = new Intent(exploreTool.activity, MainActivity.class);
        intent.putExtra("title", "通知标题");
        intent.putExtra("message", "通知内容。。。。。。");
        PendingIntent pendingIntent = PendingIntent.getActivity(exploreTool.activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The progress bar is determinate and shown half full, at 50 of 100.
        Notification notification = new NotificationCompat.Builder(exploreTool.activity, "chat")
                .setContentTitle("正在下载")
                .setProgress( 100, 50,false)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_explore)
                .setLargeIcon(BitmapFactory.decodeResource(exploreTool.activity.getResources(), R.drawable.ic_explore))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntentCancel)
                .build();
        // Assigning flags replaces whatever flags build() set with FLAG_NO_CLEAR alone, so
        // clearing all notifications does not remove this one.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // The fixed id 1 makes later calls replace this notification instead of adding another.
        notificationManager.notify(1, notification);

    }

    /**
     * This is only called behind the SDK check in the constructor, because NotificationChannel
     * exists only from API 26.
     */
    @TargetApi(26)
    private void createNotificationChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        notificationManager.createNotificationChannel(channel);
    }

}
