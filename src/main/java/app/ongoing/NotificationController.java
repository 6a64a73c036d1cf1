/*
 * Keeps an ongoing weather notification posted for a foreground service.
 * startForegroundNotification posts a blank placeholder and puts the service in the foreground.
 * start then builds a WeatherHolder for the home location, wires broadcasts, screen on/off
 * signals, config, options and moment-change listeners, and posts the first real notification.
 * Later events funnel into updateNotificationQuietly, which rebuilds the whole notification
 * through NotificationBuilder and reposts it under the same id from getNotificationId. Tapping a
 * forecast item moves the holder's Moment and stores selectedItemId, and a five-minute IdleTimer
 * later returns the Moment to live; stop undoes start's registrations and cancels the
 * notification, and start throws if called twice without stop.
 */
package app.ongoing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.compat.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.host2.HostApp;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import app.time.IdleTimer;

import app.core.AnalyticsFacade;

import app.wallpaper.NotificationOptions;
import app.remoteconfig.RemoteConfigController;
import app.core.BuildConfig;
import app.core.CrashReporter;

import app.prompt.DisplayFlags;
import app.prompt.Log2;
import app.prompt.SystemContext;

import app.core.TimeUtils;

import app.check.Assertions;

import settings.AppSettings;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

public class NotificationController {
	/**
	 * Static so the id is logged at most once per process, across controller instances.
	 */
	private static boolean notificationLogged;
    /**
     * Set true after each notify of this id and false after cancelNotification; it is static, so
     * every instance shares it.
     */
    public static boolean notificationShown;
    private boolean updateIgnored = false;
    /**
     * Id of the forecast item the user tapped, passed to NotificationBuilder on each rebuild;
     * resetToLiveListener sets it back to 0 when the display returns to live.
     */
    private int selectedItemId = 0;
    /**
     * Holds the placeholder passed to startForeground; cleared in stop.
     */
    private Notification notification;
    private NotificationChannel channel;
    private OngoingNotificationService service;
    /**
     * Created in start and nulled in stop; its tick returns the Moment to live after a forecast
     * item was chosen.
     */
    private IdleTimer refreshTimer;
    /**
     * Non-null only between start and stop, so start and stop both use it as the started flag.
     */
    private WeatherHolder weatherHolder;

    public NotificationController(OngoingNotificationService service) {
        super();
        this.service = service;
    }

    /**
     * Derives the id from the app version code, so it changes with the version: version code 1234
     * gives 30 + 1234 = 1264. Any negative version code falls back to 30 and, when checksEnabled,
     * is also recorded as an exception. The context argument is not read.
     */
    public static int getNotificationId(Context context) {
        long versionCode = AppSettings.Companion.getVersionCode();
        int id = 30 + (int)versionCode;
        if (versionCode < 0) id = 30;
        if (!notificationLogged) {
            Log2.logFormat("OngoingNotificationController", "buildNotificationId: vc=%d, nid=%d", versionCode, id);
            notificationLogged = true;
        }
        if (BuildConfig.checksEnabled && versionCode < 0) {
            Exception e = new IllegalStateException("Invalid version code - " + versionCode);
            CrashReporter.recordException(e);
        }
        return id;
    }

    /**
     * Static so it can cancel without a controller instance; it cancels by the same
     * getNotificationId value every notify uses, so only this notification is removed.
     */
    public static void cancelNotification(Context context) {
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationController.cancelNotification()");
        }
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(getNotificationId(context));
        notificationShown = false;
    }

    /**
     * Registers the low-importance channel "prima" that every notification here is built for, with
     * badge and sound switched off so repeated refreshes make no sound and add no badge. Called
     * only on API 26+, where channels exist.
     */
    private NotificationChannel createNotificationChannel() {
        NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = service.getResources().getString(R.string.temperature_in_status_bar);

        NotificationChannel result = new NotificationChannel("prima", name, NotificationManager.IMPORTANCE_LOW);
        result.setShowBadge(false);
        result.setSound(null, null);

        nm.createNotificationChannel(result);
        return result;
    }

    private EventListener<Event2> optionsListener = e->onOptionsChanged(e);
        /**
         * Reposts the notification after any options change, unless the notification option is
         * off.
         */
        private void onOptionsChanged(Event2 e) {
            if (!NotificationOptions.isEnabled()) {
                Log2.logTagged("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
                return;
            }
	
	        updateNotificationQuietly();
        }
	
	/**
	 * Reapplied whenever remote config updates. Auto-update of current weather is on when
	 * background download is forbidden or the config flag
	 * schedule_downloads_when_foreground_service_2 is off; forecast also needs the forecast
	 * option. start applies the same rule at startup.
	 */
	private EventListener<Object> weatherOptionsListener = new EventListener<Object>() {
		@Override public void onEvent(Object e) {
			RemoteConfigController remoteConfig = HostApp.getInstance().getSettings();
			LocationWeather weather = weatherHolder.getLocation().weather;
			CurrentWeather current = weather.current;
			ForecastWeather forecast = weather.forecast;
			boolean isDownloadForbidden = remoteConfig.isBackgroundDownloadForbidden() || !remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
			current.setAutoUpdate(isDownloadForbidden);
			forecast.setAutoUpdate(isDownloadForbidden && NotificationOptions.isForecastEnabled());
		}
	};
	
    /**
     * Reacts only to deltas that touch all, weather, day or location, so other moment changes
     * cause no rebuild.
     */
    private EventListener<Event2> momentListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            MomentModelDelta delta = (MomentModelDelta)((Event)e).data;
            if(delta.all || delta.weather || delta.day || delta.location) {
                Moment moment = weatherHolder.getMoment();
                // Copies the moment model's time zone onto the Moment the notification is built
                // from, then dispatches so that Moment's listeners see the new zone before the
                // rebuild.
                moment.setTimeZone(weatherHolder.getMomentModel().moment.getTimeZone());
                moment.dispatchChanged();

                if (!NotificationOptions.isEnabled()) {
                    Log2.logTagged("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
                    return;
                }

                updateNotificationQuietly();
            }
        }
    };

    /**
     * Runs when refreshTimer ticks after a forecast selection. It clears the selection, returns
     * the Moment to live and rebuilds, so the notification shows the present again.
     */
    private final EventListener<Event2> resetToLiveListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            logDebug("onResetToLiveTick: ");
            selectedItemId = 0;
            Moment moment = weatherHolder.getMoment();
            moment.goLive();
            moment.dispatchChanged();

            updateNotificationQuietly();
        }
    };

    private void logDebug(String format, Object... args) {
        Log2.log("OngoingNotificationController::" + String.format(format, args));
    }

    /**
     * Handles a tap on a forecast item. The extras pick a day ("date"), an exact local time
     * ("time"), or neither, which returns to live; parse results of 0 count as not given, and date
     * wins when both are set. Returns true when a required extra was missing and no rebuild
     * happened, false after a rebuild.
     */
    private boolean handleForecastItemSelected(Intent intent) {
        long time = System.currentTimeMillis();
        String locationId = intent.getStringExtra("locationId");
        // The assertion is backed by an explicit check, so a missing location id is recorded and
        // the handler stops before the Moment is touched.
        Assertions.assertNotNull(locationId, "Ouch!");
        if (locationId == null) {
            CrashReporter.recordException(new IllegalArgumentException("location id NOT set"));
            return true;
        }

        long day = TimeUtils.parseTime(intent.getStringExtra("date"));
        long localTime = TimeUtils.parseTime(intent.getStringExtra("time"));
        Moment moment = weatherHolder.getMoment();
        if (day != 0L) {
            // Moves to the day only if it differs from the current one or the day part is not
            // "day"; tapping the day already shown in its "day" part leaves the Moment as is.
            if (TimeUtils.deltaDays(moment.getLocalTime(), day) != 0L || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(day);
            }
        }
        else if (localTime != 0L) {
            if (moment.getLocalTimeMs() != localTime) {
                moment.setLocalTime(localTime);
            }
        }
        else if (!moment.isLive()) {
            moment.goLive();
        }

        Assertions.assertTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        if (!intent.hasExtra("extra_item_id")) {
            CrashReporter.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }
        // -1 is what getIntExtra falls back to when the extra is absent or not an int; the
        // assertion below checks for it.
        selectedItemId = intent.getIntExtra("extra_item_id", -1);
        Assertions.assertFalse(selectedItemId == -1, "Ouch!");

        moment.dispatchChanged();

        if (Log2.verbose) {
            Log2.logFormat("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - time);
        }

        // A non-live Moment restarts the idle timer, so the reset to live comes 300000 ms after
        // the last tap. Going back to live stops any pending reset.
        if (!moment.isLive()) {
            refreshTimer.reset();
            refreshTimer.start();
        }
        else if (refreshTimer.isRunning()) {
            refreshTimer.stop();
        }

        updateNotificationQuietly();
        return false;
    }

    /**
     * Registered on the application context in start and unregistered in stop.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logDebug("onReceive: intent=%s", intent);
            onBroadcastReceived(intent);
        }
    };

    /**
     * Dispatches by action, and UPDATE also clears HostApp.firstLaunch before rebuilding.
     * Block-state broadcasts rebuild only on unblocking: an app-level unblock rebuilds, and a
     * channel unblock rebuilds only for channel "prima". Blocking needs no repost.
     */
    private void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            HostApp.getInstance().firstLaunch = false;
            updateNotificationQuietly();
            return;
        }

        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            handleForecastItemSelected(intent);
            return;
        }

        // An app block-state broadcast then falls through to the channel check below, which cannot
        // match its action, so handling ends here.
        if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action)) {
            boolean blocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
            if (!blocked) {
                updateNotificationQuietly();
            }
        }

        if (NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action)) {
            String channelId = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
            boolean channelBlocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
            if (!"prima".equals(channelId)) {
                return;
            }
            if (!channelBlocked) {
                updateNotificationQuietly();
                return;
            }
        }
    }

    /**
     * On screen on, clears the download delay and forces a load of current weather, and of
     * forecast when that option is on. Each load happens only if config allows background weather
     * for the provider of the last response.
     */
    private EventListener<Event2> weatherRefreshListener = new EventListener<Event2>() {

            @Override
            public void onEvent(Event2 e) {
		        RemoteConfigController remoteConfig = HostApp.getInstance().getSettings();
                CurrentWeather current = weatherHolder.getLocation().weather.current;
                current.setDownloadDelay(0);
                if (remoteConfig.isBackgroundWeatherAllowed(current.getLastResponseProviderId())) {
                    current.loadWeather(true);
                }
                if (NotificationOptions.isForecastEnabled()) {
                    ForecastWeather forecast = weatherHolder.getLocation().weather.forecast;
                    forecast.setDownloadDelay(0);
                    if (remoteConfig.isBackgroundWeatherAllowed(forecast.getLastResponseLongtermProviderId())) {
                        forecast.loadWeather(true);
                    }
                }
            }

        };

    /**
     * Rebuilds the notification whenever HostApp fires a config signal.
     */
    private EventListener<Event2> updateListener = new EventListener<Event2>() {

        @Override
        public void onEvent(Event2 e) {
            updateNotificationQuietly();
        }

    };

    /**
     * On screen off, applies the remote-config delay "limit_background_weather_delay_ms" to
     * current and, if enabled, forecast downloads, under the same per-provider check as the
     * screen-on listener, which sets the delay back to 0.
     */
    private EventListener<Event2> downloadDelayListener = new EventListener<Event2>() {

            public void onEvent(Event2 e) {
				RemoteConfigController remoteConfig = HostApp.getInstance().getSettings();
				long limitBackgroundWeatherDelayMs = remoteConfig.getLong("limit_background_weather_delay_ms");
                CurrentWeather current = weatherHolder.getLocation().weather.current;
	            if (remoteConfig.isBackgroundWeatherAllowed(current.getLastResponseProviderId())) {
		            current.setDownloadDelay(limitBackgroundWeatherDelayMs);
	            }
                if (NotificationOptions.isForecastEnabled()) {
                    ForecastWeather forecast = weatherHolder.getLocation().weather.forecast;
	                if (remoteConfig.isBackgroundWeatherAllowed(forecast.getLastResponseLongtermProviderId())) {
		                forecast.setDownloadDelay(limitBackgroundWeatherDelayMs);
	                }
                }
            }

        };

    /**
     * Posts a blank, minimum-priority, secret placeholder so a notification exists for
     * startForeground before any weather is loaded. It uses the same id, so the first
     * updateNotification replaces it in place.
     */
    private Notification postInitialStubNotification() {
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationController.postInitialStubNotification()");
        }
        NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
        // setPriority matters on API 16 to 25; from API 26 on, the channel importance governs
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        b.setCategory(Notification.CATEGORY_STATUS);
        b.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        b.setAutoCancel(false);
        b.setOnlyAlertOnce(false);
        b.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId("prima");
        }

        RemoteViews rv = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);
        b.setContent(rv);
        b.setSmallIcon(R.drawable.ic_yowindow_transparent);
        b.setContentTitle("YoWindow");
        b.setContentText("");
        Notification notification = b.build();
        nm.notify(getNotificationId(service), notification);
        notificationShown = true;
        return notification;
    }

    /**
     * Every listener and receiver goes through here, so a build failure is recorded instead of
     * being thrown into the event dispatcher or the broadcast receiver.
     */
    private void updateNotificationQuietly() {
        try {
            updateNotification();
        } catch (NotificationBuildException e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * When DisplayFlags.isMiui is set, calls setCustomizedIcon(true) through reflection on the
     * notification's extraNotification field. Any reflection failure is swallowed and the
     * notification is posted without it.
     */
    private void applyMiuiCustomizedIcon(Notification notification)
    {
        if (!DisplayFlags.isMiui)
            return;
        try
        {
            Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = extraNotificationField.get(notification);
            Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Method method = miuiNotificationClass.getMethod("setCustomizedIcon", boolean.class);
            method.invoke(extraNotification, true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rebuilds the full notification from the current state and posts it. Each call creates a
     * fresh NotificationBuilder, so nothing from the previous build carries over.
     */
    @SuppressWarnings("deprecation")
    private Notification updateNotification() throws NotificationBuildException {
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationController.updateNotification()");
        }

        // While SystemContext.label is set, nothing is built or posted and null is returned.
        if (SystemContext.label != null) {
            return null;
        }

        long time = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
        // PRIORITY_MIN when the status bar icon option is off, else PRIORITY_HIGH.
        int priority = !NotificationOptions.statusBarIcon.isEnabled() ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_HIGH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setPriority(priority);
        }
        b.setCategory(Notification.CATEGORY_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId("prima");
        }

        // Public when the lock-screen option is on, or always below API 21, otherwise secret.
        b.setVisibility(NotificationOptions.isVisibleOnLockScreen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);

        // NotificationBuilder fills the content from weatherHolder; the forecast flag and
        // selectedItemId must be set before apply so the tapped item is drawn.
        NotificationBuilder notificationBuilder = new NotificationBuilder(service, weatherHolder);

        notificationBuilder.setForecastEnabled(NotificationOptions.isForecastEnabled());
        notificationBuilder.setSelectedItemId(selectedItemId);

        notificationBuilder.apply(b);

        b.setAutoCancel(false);
        b.setOnlyAlertOnce(false);
        b.setOngoing(true);

        Notification notification;
        // A NullPointerException from build is turned into the checked NotificationBuildException,
        // so callers have to handle it.
        try {
            notification = b.build();
        } catch (NullPointerException e) {
            throw new NotificationBuildException();
        }

        applyMiuiCustomizedIcon(notification);

        if (Log2.verbose) {
            Log2.logFormat("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - time);
        }


        // Compares the actual delivery state (app notifications and channel "prima" both enabled)
        // with the stored blocked flag and acts only on a change. Becoming blocked resets the next
        // offer for "temperatureNotificationMissing", and becoming unblocked logs
        // temperature_notification_recovered. The new flag is then stored, so each transition acts
        // once.
        boolean notificationsEnabled = DeviceUtils.areNotificationsEnabled(service);
        boolean channelEnabled = DeviceUtils.isNotificationChannelEnabled(service, "prima");
        boolean enabled = notificationsEnabled && channelEnabled;
        boolean notificationBlocked = !enabled;
        if (NotificationOptions.isBlocked() != notificationBlocked) {
            if (notificationBlocked) {
                GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
            }
            else {
                AnalyticsFacade.logEvent("temperature_notification_recovered", null);
            }
            NotificationOptions.setBlocked(notificationBlocked);
        }

        long notifyStart = System.currentTimeMillis();
        int notificationId = getNotificationId(service);
        // Posting still goes ahead when the option is off; the mismatch is only recorded.
        Assertions.assertTrue(NotificationOptions.isEnabled(), "Disabled!");
        if (!NotificationOptions.isEnabled()) {
            CrashReporter.recordException(new RuntimeException("Notification is disabled in settings"));
        }

        nm.notify(notificationId, notification);
        notificationShown = true;

        Log2.logFormat("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - notifyStart);
        return notification;
    }

    /**
     * Undoes start. It cancels the notification, removes the moment listener and switches
     * auto-update off before disposing the holder, then releases the receiver, HostApp signals,
     * options and config listeners and the timer. After it, start may be called again.
     */
    public void stop() {
        // if controller not in the "started" state, there is nothing to stop
        if (weatherHolder == null) {
            return;
        }

        cancelNotification(service);
        notification = null;
        LocationWeather weather = weatherHolder.getLocation().weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        weatherHolder.getMomentModel().onChange.removeListener(momentListener);
        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);
        weatherHolder.dispose();
        weatherHolder = null;

        service.getApplicationContext().unregisterReceiver(intentReceiver);
        HostApp.getInstance().screenOnSignals.remove(weatherRefreshListener);
        HostApp.getInstance().screenOffSignals.remove(downloadDelayListener);

        HostApp.getInstance().configSignals.remove(updateListener);

        YoModel.options.onChange.removeListener(optionsListener);
	    HostApp.getInstance().getSettings().updateSignal.remove(weatherOptionsListener);
        refreshTimer.onTick.removeListener(resetToLiveListener);
        refreshTimer.stop();
        refreshTimer = null;
    }

    /**
     * Must come before start on API 26+, because the channel has to exist before the placeholder
     * is posted. startForeground gets the same id that later updates reuse.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }

        Notification notification = postInitialStubNotification();

        this.notification = notification;

        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationController.onCreate(), before startForeground()");
        }

        int notificationId = getNotificationId(service);
        service.startForeground(notificationId, notification);
    }

    /**
     * Only the UPDATE action is acted on here; a null intent is ignored.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("yo.notification.UPDATE".equals(intent.getAction())) {
            updateNotificationQuietly();
        }
    }

    /**
     * While SystemContext.label is set, returns early and leaves the controller unstarted;
     * otherwise it throws if already started.
     */
    public void start() {
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationController.start()");
        }
        if (SystemContext.label != null) {
            return;
        }

        if(weatherHolder != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }
        weatherHolder = new WeatherHolder();
        Location location = weatherHolder.getLocation();
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = weatherHolder.getMomentModel();

        //register receivers for notification callback
        IntentFilter i = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        i.addAction("yo.notification.UPDATE");
        i.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
        i.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
        service.getApplicationContext().registerReceiver(intentReceiver, i);

        HostApp.getInstance().screenOnSignals.add(weatherRefreshListener);
        HostApp.getInstance().screenOffSignals.add(downloadDelayListener);

        HostApp.getInstance().configSignals.add(updateListener);

        momentModel.onChange.addListener(momentListener);

        // Points the holder's location at "#home" before the weather setup below, so the cache
        // loads and updaters act on that location.
        location.select("#home");
	    RemoteConfigController remoteConfig = HostApp.getInstance().getSettings();
	    // Cached current and forecast weather are loaded first only on Lollipop or later with
	    // schedule_downloads_when_foreground_service_2 on, so the notification starts from cached
	    // data.
	    boolean allowSchedulingDownloadsWhenForegound = DeviceUtils.isLollipopOrLater && remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
		if (!BuildConfig.weatherUpdatesDisabled) {
			if (allowSchedulingDownloadsWhenForegound) {
				LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
				locationManager.updateWeatherFromCache(location.getId(), "current");
				locationManager.updateWeatherFromCache(location.getId(), "forecast");
			}
			// The same rule weatherOptionsListener applies: auto-update is on when background
			// download is forbidden or the scheduling flag is off. Both updaters are marked
			// background and given the long retry intervals.
			boolean isAutoUpdate = !(!remoteConfig.isBackgroundDownloadForbidden() && remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2"));
			WeatherUpdater currentUpdater = current.getAutoUpdater();
			currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			currentUpdater.background = true;
			current.setAutoUpdate(isAutoUpdate);
			WeatherUpdater forecastUpdater = forecast.getAutoUpdater();
			forecastUpdater.background = true;
			forecastUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecast.setAutoUpdate(isAutoUpdate && NotificationOptions.isForecastEnabled());
		}

        // Called directly rather than through updateNotificationQuietly, with the same recording
        // on failure; this first build replaces the placeholder.
        try {
            updateNotification();
        } catch (NotificationBuildException e) {
            CrashReporter.recordException(e);
        }

        // 300000 ms is five minutes of idle time before a chosen forecast item reverts to live.
        final long RESET_TO_LIVE_MS = 300000;
        refreshTimer = new IdleTimer(RESET_TO_LIVE_MS, 1);
        refreshTimer.onTick.addListener(resetToLiveListener);

        YoModel.options.onChange.addListener(optionsListener);
	
	    remoteConfig.updateSignal.add(weatherOptionsListener);
    }

    /**
     * Checked exception thrown when building the Notification fails with a NullPointerException;
     * it carries no message or cause.
     */
    private class NotificationBuildException extends Exception {}
}
