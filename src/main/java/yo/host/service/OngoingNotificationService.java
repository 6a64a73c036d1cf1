/*
 * Keeps an ongoing notification running as a foreground service, driven by a
 * NotificationController. onCreate builds the controller, shows its foreground notification at
 * once, then asks HostApp to load the model and continues in onHostLoad, which checks the
 * notification option, listens for option changes and starts the controller. Later start commands
 * are forwarded to the controller, but only after the model has loaded. The stopping and
 * isDestroyed flags keep shutdown idempotent and stop late callbacks from acting on a dead
 * service.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.BuildConfig;
import app.core.CrashReporter;
import app.host2.HostApp;
import app.prompt.Log2;
import app.wallpaper.NotificationOptions;

import app.ongoing.NotificationController;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.YoModel;

public class OngoingNotificationService extends Service {
    /**
     * Turns on the extra Log2 lines in this class.
     */
    public static boolean debug = false;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean running = false;
    /**
     * Set in onDestroy so that a model-load callback arriving afterwards returns early in
     * onHostLoad.
     */
    private boolean isDestroyed;
    /**
     * Set once by shutDown; after that, shutDown does nothing, onStartCommand returns
     * START_NOT_STICKY and the option listener ignores events.
     */
    private boolean stopping;
    private NotificationController serviceController;

    /**
     * This function is called after a model is loaded
     */
    private void onHostLoad() {
        boolean enabled = NotificationOptions.isEnabled();
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationService.onHostLoad(), enabled=" + enabled + ",myIsDestroyed=" + isDestroyed);
        }
        // The model loads asynchronously, so this callback can land after onDestroy.
        if (isDestroyed) return;
        if (!enabled) {
            shutDown();
            return;
        }
        // A listener registered twice would run shutDown twice on one change; debug builds throw,
        // others record the error and keep the single existing registration.
        if (YoModel.options.onChange.hasListener(optionsChangeListener)) {
            RuntimeException e = new RuntimeException("onOptionsChange added twice!");
            if (BuildConfig.debug) {
                throw e;
            }
            CrashReporter.recordException(e);
        }
        else {
            YoModel.options.onChange.add(optionsChangeListener);
        }
        // The controller starts only once the option is confirmed enabled and the change listener
        // is attached.
        this.serviceController.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
        }
        if (this.serviceController != null) {
            serviceController.stop();
        }
        this.serviceController = new NotificationController(this);
        // The foreground notification is posted before the model loads, so the service is
        // foreground without waiting for the load.
        this.serviceController.startForegroundNotification();
        HostApp.getInstance().loadModel(this::deferHostLoad);
    }

    @Override
    public void onDestroy() {
        Log2.logFormat("OngoingNotificationService", "onDestroy: stopping=%b", this.stopping);
        running = false;
        isDestroyed = true;
        // The controller is nulled here; onStartCommand and forwardCommand treat null as a stopped
        // service.
        if (this.serviceController != null) {
            serviceController.stop();
            serviceController = null;
        }
        // Runs even if onHostLoad never added the listener, for example when the service was
        // destroyed before the model loaded.
        YoModel.options.onChange.remove(this.optionsChangeListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (OngoingNotificationService.debug) {
           Log2.log("OngoingNotificationService.onStartCommand()" + intent);
        }
        if (stopping) {
            // START_NOT_STICKY keeps the system from recreating a service that is shutting itself
            // down.
            return START_NOT_STICKY;
        }
        if (this.serviceController == null) {
            return START_STICKY;
        }

        HostApp lifecycle = HostApp.getInstance();
        // forwardCommand checks the controller again, because the service may be destroyed while
        // the model loads.
        lifecycle.loadModel(() -> forwardCommand(intent));
        return START_STICKY;
    }

    /**
     * Fires on any option change and shuts down only when the notification option has become
     * disabled.
     */
    private final EventListener<Event2> optionsChangeListener = 
            new EventListener<Event2>(){
        @Override
        public void onEvent(Event2 event) {
            if (!NotificationOptions.isEnabled() && !OngoingNotificationService.this.stopping) {
                if (OngoingNotificationService.debug) {
                    Log2.log("OngoingNotificationService.onOptionsChange()");
                }
                OngoingNotificationService.this.shutDown();
            }
        }
    };

    /**
     * Stop the service
     */
    private void shutDown() {
        if (this.stopping) {
            return;
        }
        if (OngoingNotificationService.debug) {
            Log2.log("OngoingNotificationService.doStopService(): stopping foreground service");
        }

        stopping = true;
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void deferHostLoad() {
        onHostLoad();
    }

    private void forwardCommand(Intent intent) {
        if (this.serviceController == null) {
            if (OngoingNotificationService.debug) {
                Log2.log("OngoingNotificationService.onStartCommand(): service already stopped. Skipping command ...");
            }
            return;
        }
        this.serviceController.handleIntent(intent);
    }
}
