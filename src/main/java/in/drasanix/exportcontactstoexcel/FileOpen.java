/*
 * Posts Android notifications about export results, and can attach a tap action that reopens
 * MainActivity with the message and file path. Callers pass a title and text, and isOpen chooses
 * whether tapping does anything. showFailure builds on showNotification and also shows the same
 * text in a toast.
 */
package in.drasanix.exportcontactstoexcel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class FileOpen {
    static String channelId = "channel-01";
    static String channelName = "Channel Name";
    public static void showNotification(Context context, String title, String content, String path,
                                        boolean isOpen) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O onward a notification needs a channel. Creating one that already exists
        // with this id leaves it in place, so running this on every call is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher) // notification icon
                        .setContentTitle(title) // title for notification
                        .setContentText(content);// message for notification

        // When true, MainActivity receives the extras "msg" and "filepath" on tap. A null path is
        // passed through unchanged.
        if (isOpen) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("msg", content);
            intent.putExtra("filepath", path);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // Request code 0 means every call reuses one PendingIntent, and FLAG_UPDATE_CURRENT
            // swaps in the newest extras.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

        }
        // The fixed id 1 makes each new notification replace the one before it, so only one is
        // shown at a time.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Tells that an export failed, in a toast and in a notification with no tap action that
     * replaces the export's progress.
     */
    public static void showFailure(Context context, String title, String operation) {
        // For example, operation "Excel" gives "Excel Export Failed."
        String content = operation + " Export Failed.";
        showNotification(context, title, content, null, false);
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }
}
