package yo.notification.temperatureleap;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prompt.Log2;

/**
 * Removes the temperature-leap notification when its day is over.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.debug("TemperatureLeapCancelNotificationReceiver", "onReceive");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 33 must match the id used when the temperature-leap notification is posted.
        notificationManager.cancel(33);
    }
}
