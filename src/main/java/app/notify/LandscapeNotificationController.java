/*
 * Posts a system notification when new landscapes appear for the home location. start() subscribes
 * to location manager changes and to the home location's change events, and it throws after
 * recording crash keys if the home location cannot be found. Each home-location change asks which
 * landscapes still need announcing. If any do, the first one's thumbnail is loaded through Picasso
 * and all of them are marked notified. The loaded bitmap then becomes the big picture of a
 * notification that opens the main activity. The location listener moves the change subscription
 * when the home id changes.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.compat.PendingIntentKt;
import app.core.AnalyticsFacade;
import app.core.CrashReporter;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.main.MainActivityIntents;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.check.Assertions;
import app.wallpaper.NotificationOptions;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LandscapeNotificationController {
    private final Context context;
    /**
     * Created once on Android O and later and then reused, so the channel is registered only with
     * the first notification.
     */
    private NotificationChannel channel;
    private LocationInfo homeLocation;
    /**
     * Set in loadThumbnail(), then read and cleared after the notification is posted; a newer load
     * started before the bitmap arrives overwrites it.
     */
    private String lastLandscapeId;
    /**
     * Picasso holds targets weakly, so the target lives in a field; the failed and prepare
     * callbacks do nothing, so a failed load posts no notification.
     */
    private Target picassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            LandscapeNotificationController.this.showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    private EventListener locationChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            String homeLocationId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
            // Only when the resolved home id differs from the current one does the listener move
            // from the old location to the new one.
            if (!Assertions.areEqual(LandscapeNotificationController.this.homeLocation.getId(), homeLocationId)) {
                LandscapeNotificationController.this.homeLocation.onChange.removeListener(LandscapeNotificationController.this.notifyListener);
                LandscapeNotificationController.this.homeLocation = LocationInfoCollection.get(homeLocationId);
                LandscapeNotificationController.this.homeLocation.onChange.addListener(LandscapeNotificationController.this.notifyListener);
            }

        }
    };
    /**
     * Every change event of the home location leads to a check for landscapes to announce.
     */
    private EventListener notifyListener = (EventListener<Event>) event -> LandscapeNotificationController.this.handleLocationUpdate(event);

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }


    private void handleLocationUpdate(Event event) {

        // When the new-landscapes notification is switched off, landscapes are not marked as
        // notified, so they can still be reported later.
        if (!NotificationOptions.isLandscapeNotificationEnabled()) {
            return;
        }
        String homeLocationId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
        // An empty result means nothing is new, so no thumbnail is loaded and nothing is marked.
        String[] landscapesToNotify = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
        boolean notify = landscapesToNotify.length != 0;
        Log2.log("handleServerLocationInfoUpdate: notify=" + notify);
        if (notify) {
            this.loadThumbnail(landscapesToNotify);
            // Marking runs right after the load starts, so the landscapes count as notified even
            // if the thumbnail load later fails.
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
        }
    }

    private void loadThumbnail(final String[] landscapeIds) {
        // Only the first landscape gets a thumbnail; the caller calls this only with at least one
        // id.
        final String landscapeId = landscapeIds[0];
        final String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        this.lastLandscapeId = landscapeId;
        Picasso.get().load(url).into(this.picassoTarget);
    }


    private void showNotification(Bitmap bitmap) {
        Context context = SystemContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle bigPicturePictureStyle = new NotificationCompat.BigPictureStyle();
        String homeLocationId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo homeLocation = LocationInfoCollection.getOrNull(homeLocationId);
        // Without a resolvable home location the bitmap is dropped and lastLandscapeId stays set.
        if (homeLocation == null) {
            return;
        }
        // Below Android 12 (S), the title also names the home location and the round launcher
        // mipmap is drawn as the large icon.
        boolean isDisambiguationNeeded = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        String title = Localizer.translate("New landscape");
        if (isDisambiguationNeeded) {

            title = homeLocation.formatTitle() + ". " + Localizer.translate("New landscapes added");
        }
        bigPicturePictureStyle.setBigContentTitle(title);
        if (isDisambiguationNeeded) {
            Drawable drawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // The bitmap matches the drawable's intrinsic size and starts transparent, and the
            // drawable's bounds cover the whole canvas so it is drawn at full size.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(android.graphics.Color.TRANSPARENT);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bigPicturePictureStyle.bigLargeIcon(bmp);
        }
        bigPicturePictureStyle.bigPicture(bitmap);
        bigPicturePictureStyle.setBigContentTitle(title);
        builder.setStyle(bigPicturePictureStyle);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(title);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        String channelDescription = Localizer.translate("New landscapes added");
        String channelId = "landscapes";

        // Notification channels exist only from Android 8 (O); earlier versions skip the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = this.channel;
            if (channel == null) {
                channel = new NotificationChannel(channelId, (CharSequence)channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
                this.channel = channel;
                notificationManager.createNotificationChannel(channel);
            }

            builder.setChannelId(channelId);
        }

        Intent intent = MainActivityIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT makes a repeat notification reuse and update
        // the same pending intent.
        PendingIntent contentIntent = PendingIntentKt.getActivityPendingIntent(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // This replaces the content title set earlier, so the collapsed title is always this text
        // while the expanded view keeps the computed title.
        builder.setContentTitle(Localizer.translate("New landscapes added"));
        Notification notification = builder.build();


        Map<String, String> params = new HashMap<>();
        params.put("landscapeId", this.lastLandscapeId);
        AnalyticsFacade.logEvent("new_landscape_notification", params);

        Log2.log("new_landscape_notification, id=" + this.lastLandscapeId);
        this.lastLandscapeId = null;
        // The fixed id 31 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(31, notification);
    }

    public void start() {
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        locationManager.onChange.addListener(this.locationChangeListener);
        String homeLocationId = locationManager.resolveHomeId();

        LocationInfo homeLocation = LocationInfoCollection.getOrNull(homeLocationId);
        this.homeLocation = homeLocation;
        if (homeLocation != null) {
            homeLocation.onChange.addListener(this.notifyListener);
        } else {
            // The geo-location and home id keys are recorded before the exception, so crash
            // reports show the state that led to the missing location.
            CrashReporter.setBoolKey("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());

            CrashReporter.setStringKey("geoLocationInfo.locationId", locationManager.getGeoLocationInfo().getLocationId());
            CrashReporter.setStringKey("fixedHomeId", locationManager.getFixedHomeId());
            CrashReporter.setStringKey("homeLocationId", homeLocationId);
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
        }
    }
}
