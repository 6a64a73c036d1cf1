/*
 * Shows push notifications from Firebase Cloud Messaging. onMessageReceived queues a
 * NotificationTask only for messages that carry a notification payload; that task waits on
 * HostApp's modelLoader, and MainThreadCallback then calls showNotification. showNotification
 * builds a notification that opens MainActivity with the message data as extras, adds an optional
 * bundled sound, creates its channel on first use on Android O and later, and posts everything
 * under one fixed id.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.compat.PendingIntentKt;
import app.core.Action2;
import app.core.BuildConfig;
import app.debug2.Localizer;
import app.prompt.Log2;
import app.prompt.SystemContext;

import java.util.Map;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Created once per service instance, on the first notification shown on Android O or later,
     * then reused.
     */
    private NotificationChannel channel;

    final void showNotification(RemoteMessage msg)
    {
        // getNotification() is non-null here because onMessageReceived queues only such messages.
        String title = msg.getNotification().getTitle();
        String text = msg.getNotification().getBody();
        String sound = msg.getNotification().getSound();
        Map<String,String> msgData = msg.getData();

        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Each data pair becomes a String extra that MainActivity can read when the notification
        // is tapped.
        for (Map.Entry<String, String> entry : msgData.entrySet()) i.putExtra(entry.getKey(), entry.getValue());

        // Request code 0 with FLAG_UPDATE_CURRENT means a newer message overwrites the extras of
        // any pending intent still waiting.
        PendingIntent pendingIntent = PendingIntentKt.getActivityPendingIntent(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Sound is left out of the defaults and set separately below.
        n.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        if (sound!=null)
        {
            // getIdentifier returns 0 when no raw resource has that name; the code then tries
            // chimes_notification, and if that is also 0 no sound is set.
            int soundId = this.getResources().getIdentifier(sound, "raw", this.getPackageName());
            if (soundId==0) soundId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            if (soundId!=0)
            {
                n.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId));
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel==null) {
                String channelId = "firebase";
                String channelName = Localizer.translate("News and discounts");
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            n.setChannelId(channel.getId());
        }

        // A fixed id means each new message replaces the one already shown instead of stacking.
        int id = 20;
        notificationManager.notify(id,n.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log2.log("YoFirebaseMessagingService.onMessageReceived()");
        // Data-only messages have no notification part and are ignored.
        if (message!=null && message.getNotification()!=null) {
            Action2 task = new NotificationTask(this, message);
            SystemContext lifecycle = SystemContext.getInstance();
            lifecycle.getTaskRunner().postRunnable(task);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // The token is logged only when BuildConfig.Gog is set.
        if (BuildConfig.Gog) {
            Log2.log("Firebase token or androidAppInstanceId=" + token);
        }
    }
}
