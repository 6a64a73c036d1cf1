/*
 * Broadcast receiver that dismisses the notification with id 32 through the system
 * NotificationManager. Posting must have used the same id for the cancel to match.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prompt.Log2;

public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.debug("CancelNotificationReceiver", "onReceive");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(32);
    }

}
