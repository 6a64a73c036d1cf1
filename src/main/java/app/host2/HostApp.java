/*
 * Boots and runs the app-wide host object: start builds the single HostApp, whose constructor sets
 * global flags and services, then registers a screen on/off receiver, activity lifecycle callbacks
 * and the ongoing notification controller. The model is loaded later through loadModel or
 * modelLoader. Loading creates one HostLoadTask, and its finish runs onModelLoaded, which wires
 * the save, options and location listeners, starts the notifiers and posts checkPrerequisites.
 * setModel must assign the LocationSync before that load finishes, because onModelLoaded throws
 * without it. Activity start/stop counts, screen broadcasts and configuration changes then reach
 * listeners through the DeferredQueue signals.
 */
package app.host2;

import alarm.StatsCollector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ads.AdConfig;
import app.ads.InterstitialAdController;
import app.ads.AdRequest;
import app.ads.RewardedVideoOwner;
import adapi.AdFactory;
import app.ads.AdServices;
import kotlinx.coroutines.Deferred;
import app.base.BaseFragment;
import base.BaseSettings;
import bitmap.ConsoleLogger;
import cache.PortraitFlag;
import clock.ClockProvider;
import app.compat.ConfigurationKt;
import app.compat.DeviceUtils;
import compliance.Compliance;
import adapi.ConsentController;
import app.core.Action2;
import app.core.AnalyticsService;
import app.core.AnalyticsFacade;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.core.CrashReportingService;
import app.core.Waitable;
import app.core.LogBuffer;
import debug.DebugHelper;
import settings.AppSettings.DeviceType;
import app.widget.download.WeatherDownloadScheduler;
import free.FreeModel;
import app.bitmap2.BitmapLoadTask;
import app.notify.LandscapeNotificationController;
import location.LocationMonitor;
import app.main.MainFragment;
import yo.activity.ShareController;
import app.host.HostLoadTask;
import app.host.LocationSync;
import notification.OngoingNotificationController;
import notifier.WeatherNotifier;
import options.BillingFactory;
import app.wallpaper.NotificationOptions;
import signin.SignInClient;
import app.permission.ui.ContextPermissionChecker;
import photo.WidgetEvents;
import app.wallpaper.preload.WallpaperController;
import app.landscape2.LandscapeRegistry;
import app.remoteconfig.RemoteConfigController;
import app.services.SignInClientAccess;
import app.services.AppServices;
import app.services.DynamicLinks;
import app.holder.DeferredQueue;
import startup.StartupSettings;
import storage2.LandscapeStorage;
import app.prompt.DisplayFlags;
import app.prompt.Log2;
import prompt.RemoteConfigProvider;
import app.prompt.SystemContext;
import app.time.range.TemperatureLeapNotificationController;
import app.time.IdleTimer;
import app.core.TimeUtils;
import app.util.GeoUtils;
import app.util.StringUtils;
import wakelock.AlarmLog;
import wakelock.AlarmActivityRegistry;
import app.widgetconfig.WidgetHost;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.host.YoWindowApplication;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertisingModel;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.Options;
import yo.lib.mp.model.options.OptionsLoadTask;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * Keeps one host in the static instance field. Many collaborators are built in onModelLoaded
 * rather than in the constructor, so getters such as getWeatherNotifier, getStatsCollector,
 * getWidgetEvents and getWeatherDownloadScheduler return null until the model load has finished.
 */
public class HostApp {
    /**
     * Assigned by the constructor and never cleared here, so each start call replaces the previous
     * host.
     */
    public static HostApp instance;
    /**
     * Set in the constructor just before initialisation, and read by the closing "Host.init(),
     * ms=" log to report elapsed milliseconds.
     */
    public static long startTime;
    private final YoWindowApplication application;
    public AdFactory adServices;
    public AnalyticsService analytics;
    public ServiceFactory platformFactory;
    private DataSync dataSync;
    private boolean debugTracing;
    private WeatherDownloadScheduler weatherDownloadScheduler;
    private Notifications notifications;
    private StatsCollector statsCollector;
    private SessionTracker sessionTracker;
    /**
     * Stays 0 until onActivityStopped is called with isChangingActivity true, then holds
     * TimeUtils.nowGmt() from that moment.
     */
    private long lastActiveTime;
    /**
     * Adapter for code that waits on the model: isReady mirrors isModelFinished, and whenReady
     * goes through loadModel, which either runs the action at once or queues it for the load's
     * finish.
     */
    public Waitable modelLoader;
    private boolean launched;
    private LocationSync model;
    private HostLoadTask modelLoadTask;
    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * not defined.
     */
    private Set<OrientationListener> orientationListeners;
    private OngoingNotificationController ongoingNotificationController;
    /**
     * Groups every pending weather save, options save and location write task. It is created in
     * onModelLoaded, before any of the listeners that add to it are registered.
     */
    private TaskGroup workTask;
    private WeatherNotifier weatherNotifier;
    /**
     * Created on the first finished options save and then reused; each tick refreshes the widgets.
     */
    private IdleTimer debounceTimer;
    private TemperatureLeapNotificationController temperatureNotifier;
    private WidgetUpdater widgetUpdater;
    private FreeModel freeModel;
    /**
     * Last screen state reported to listeners, so the receiver can dispatch only real transitions.
     */
    private boolean screenOn;
    private WidgetHost widgetHost;
    private RemoteConfigController settings;
    /**
     * uiMode from the configuration seen last; its night bits are compared against each new
     * configuration.
     */
    private int uiMode;
    private BroadcastReceiver screenReceiver;
    private WidgetEvents widgetEvents;
    /**
     * Service id last passed to createWeatherSource; locationOptionsListener compares against it
     * so the monitor's service is replaced only when the id changes.
     */
    private String locationServiceId;
    private EventListener onTaskEvent;
    private EventListener locationOptionsListener;
    private EventListener weatherSaveListener;
    private EventListener optionsSaveListener;
    private EventListener<Event2> writeTransactionListener;
    private EventListener workFinishListener;
    private EventListener<Event2> startEventListener;
    /**
     * Counts activities between onActivityStarted and onActivityStopped; resumeSignals fires on
     * the 0→1 and 1→0 transitions.
     */
    private int resumeCount;
    public CrashReportingService crashReporter;
    /**
     * Dispatched both when the first activity starts and when the last one stops; listeners tell
     * the two apart through hasResumedActivities.
     */
    public DeferredQueue resumeSignals;
    public DeferredQueue screenOnSignals;
    public DeferredQueue screenOffSignals;
    public DeferredQueue sessionCallbacks;
    private LocaleManager localeManager;
    /**
     * Non-null when verifyFloatMath fails; the constructor then skips its main setup block.
     */
    public Exception initError;
    public DeferredQueue configSignals;
    private int orientation;
    private boolean paused;
    private boolean shuttingDown;
    public boolean firstLaunch;
    private boolean loadTracing;
    private LandscapeNotificationController landscapeNotifier;
    private ActivityCallbacks activityCallbacks;
    public AppStats appStats;

    private HostApp(YoWindowApplication application) {
        // Remote config updates carry a payload that is ignored; each one just re-applies the
        // weather settings.
        this.onTaskEvent = o -> this.updateWeatherSettings(o);
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On screen-on the state is re-read from DeviceUtils rather than assumed. A signal
                // fires only when that state differs from the stored one: stored false and device
                // true gives screenOnSignals, and stored true with device true gives nothing.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    boolean screenOn = DeviceUtils.isScreenOn(HostApp.this.getContext());
                    if (HostApp.this.screenOn != screenOn) {
                        HostApp.this.screenOn = screenOn;
                        if (screenOn) {
                            HostApp.this.screenOnSignals.dispatch(null);
                        } else {
                            HostApp.this.screenOffSignals.dispatch(null);
                        }
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Acts only if the stored state is on, so repeated screen-off broadcasts
                    // dispatch screenOffSignals once.
                    if (HostApp.this.screenOn) {
                        HostApp.this.screenOn = false;
                        HostApp.this.screenOffSignals.dispatch(null);
                    }
                }
            }
        };
        this.locationOptionsListener = new EventListener() {
            @Override
            public void onEvent(Object event) {
                // On API levels below S, every options change also asks the ongoing notification
                // to refresh, even when the location service id below is unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    HostApp.this.ongoingNotificationController.requestOptionsUpdate();
                }

                // The debug override wins over the store default. When the resulting id equals the
                // stored one, the method returns before anything else is touched.
                String serviceId = DebugOptions.INSTANCE.getLocationServiceId();
                if (serviceId == null) {
                    serviceId = HostApp.getDefaultLocationServiceId();
                }
                if (Intrinsics.areEqual(HostApp.this.locationServiceId, serviceId)) {
                    return;
                }
                HostApp.this.locationServiceId = serviceId;
                LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
                GeoLocationMonitor locationMonitor = locationManager.getGeoLocationMonitor();
                // Goes through getInstance().getModel(), so a model must already be assigned by
                // setModel when options change.
                locationMonitor.setLocationService(HostApp.this.platformFactory.createWeatherSource(HostApp.this.application, HostApp.this.locationServiceId));
            }
        };
        this.weatherSaveListener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 ev) {
                // Casts without checking, so each event delivered here must be a TaskEvent.
                Task2 task = ((TaskEvent) ev).getTask();
                HostApp.this.workTask.add(task);
            }
        };
        this.optionsSaveListener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 ev) {
                Task2 task = ((TaskEvent) ev).getTask();
                HostApp.this.workTask.add(task);
                // Options saves also arm workFinishListener. addOnce drops it after this task's
                // finish, so each save triggers exactly one widget refresh cycle.
                task.onFinishSignal.addOnce(HostApp.this.workFinishListener);
            }
        };
        this.writeTransactionListener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 ev) {
                Task2 task = ((TaskEvent) ev).getTask();
                HostApp.this.workTask.add(task);
            }
        };
        this.workFinishListener = new EventListener<Event2>() {
            private void onTimerTick(Event2 action) {
                HostApp.this.widgetUpdater.refresh();
            }

            @Override
            public void onEvent(Event2 ev) {
                // The timer is built lazily on the first finished options save, so hosts that
                // never save options never create it.
                if (HostApp.this.debounceTimer == null) {
                    HostApp.this.debounceTimer = new IdleTimer(20000L, 1);
                    HostApp.this.debounceTimer.onTick.addListener(event2 -> this.onTimerTick(event2));
                }
                // Restart the delay so that the widgets refresh once after a burst of saves
                HostApp.this.debounceTimer.stop();
                HostApp.this.debounceTimer.start();
            }
        };
        this.startEventListener = (EventListener<Event2>) event -> ignoreEvent(event);
        // Both methods call getInstance() at call time rather than capturing this, so they follow
        // whichever host is current.
        this.modelLoader = new Waitable() {
            @Override
            public boolean isReady() {
                return HostApp.getInstance().isModelFinished();
            }

            @Override
            public void whenReady(Action2 action) {
                HostApp.getInstance().loadModel(action);
            }
        };
        // The signal queues are created before any receiver or callback that dispatches into them
        // is registered.
        this.sessionCallbacks = new DeferredQueue();
        this.resumeSignals = new DeferredQueue();
        this.screenOnSignals = new DeferredQueue();
        this.screenOffSignals = new DeferredQueue();
        this.configSignals = new DeferredQueue();
        this.platformFactory = new ServiceFactory();
        this.appStats = new AppStats();
        this.adServices = AdServices.get();
        this.resumeCount = 0;
        this.paused = false;
        this.lastActiveTime = 0;
        this.launched = false;
        this.orientationListeners = new HashSet<>();
        this.debugTracing = false;
        this.loadTracing = false;
        this.firstLaunch = false;

        // Assigned before the analytics, crash reporter and SystemContext set-up, so getInstance
        // already works in callbacks triggered during the rest of construction.
        instance = this;
        this.application = application;

        // With isTest false, each "true ^ BuildConfig.isTest" below evaluates to true, and
        // StartupSettings.debugMode becomes false.
        BuildConfig.isTest = false;

        // Analytics and crash reporting are installed first so the later resource checks can
        // report through CrashReporter.recordException.
        this.analytics = this.platformFactory.createAnalytics();
        AnalyticsFacade.install(this.analytics);

        this.crashReporter = this.platformFactory.createCrashlytics();
        CrashReporter.install(this.crashReporter);

        SystemContext.initialize(this.application);
        // Must run before BuildConfig.isDebug and isBeta are derived below, since those read
        // Version.RELEASE and YoModel.store, which configureModel sets.
        configureModel();

        startTime = System.currentTimeMillis();
        // debugTracing is set false earlier in this constructor, so this trace and its stop call
        // are skipped.
        if (this.debugTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        // When the NaN check fails, the whole block up to the Picasso set-up is skipped.
        // Orientation, settings, localeManager and the controllers then stay unset, while the
        // free-edition ad set-up after the block still runs.
        this.initError = verifyFloatMath();
        if (this.initError == null) {
            // Portrait is the fallback when resources or configuration are missing; uiMode then
            // keeps its default of 0.
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
            Resources resources = this.application.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    this.orientation = configuration.orientation;
                    this.uiMode = resources.getConfiguration().uiMode;
                } else {
                    CrashReporter.recordException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            } else {
                CrashReporter.recordException(new IllegalStateException("myApplication.getResources() is null"));
            }
            // Worked through with configureModel's values: RELEASE is true, so isDebug = true ^
            // true = false. Store is BETA, so isBeta is true even though this is a release build.
            BuildConfig.isDebug = true ^ Version.RELEASE;
            BuildConfig.isBeta = YoModel.store == Store.BETA || !Version.RELEASE;

            MainFragment.debugLogging = true ^ BuildConfig.isTest;
            BaseSettings.debug = true ^ BuildConfig.isTest;
            BaseFragment.DEBUG = true ^ BuildConfig.isTest;
            StartupSettings.debugMode = BuildConfig.isTest;
            WallpaperController.verbose = true;
            AlarmLog.enabled = true;
            ConsoleLogger.enabled = true;

            if (BuildConfig.isDebug) {
                configureDebugFlags();
            }

            // With isBeta true from the values above, the log buffer is switched on.
            if (BuildConfig.isBeta) {
                LogBuffer.enabled = true;
            }

            // The provider looks up the current host on each call rather than holding this one, so
            // sign-in clients come from whichever host is installed.
            AppServices.signInClientAccess = new SignInClientAccess() {
                @Override
                public SignInClient provide(Activity activity) {
                    return HostApp.getInstance().platformFactory.createPermissionHelper(activity);
                }
            };
            AppServices.dynamicLinks = new DynamicLinks() {
                @Override
                public Deferred<Uri> resolve(String link) {
                    return ShareController.instance.resolveUri(link);
                }
            };

            AppServices.fileProviderAuthority = "yo.app.fileprovider";
            // Scoped storage is chosen on API level Q and above.
            AppServices.scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (BuildConfig.isBeta) Log2.logf("Host", "init: using scoped storage %b", AppServices.scopedStorage);
            AppServices.permissionChecker = new ContextPermissionChecker(application);
            AppServices.portraitFlag = new PortraitFlag(application);

            // With isDebug and isTest both false as derived above, Log2 output is switched off
            // here.
            Log2.isEnabled = BuildConfig.isDebug || BuildConfig.isTest;

            if (BuildConfig.isBeta) {
                enableServiceDebug();
            }
            OngoingNotificationService.debug = true;

            Log2.getLogSignal().subscribe(startEventListener);
            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
            this.localeManager = new LocaleManager();

            // FreeModel exists only in the free edition; otherwise freeModel stays null.
            // onModelLoaded starts it under the same YoModel.isFree check.
            if (YoModel.isFree()) {
                FreeModel freeModel = new FreeModel();
                this.freeModel = freeModel;
            }

            // The Options object is published on YoModel with its load task attached; nothing here
            // starts that task.
            Options options = new Options();
            YoModel.options = options;
            options.loadTask = new OptionsLoadTask(options);

            AdConfig.adProvider = adServices;
            // Memory figures are converted from bytes to megabytes by dividing by 1048576 (1024 ×
            // 1024). For example, a maxMemory of 268435456 bytes is logged as 256MB.
            String msg = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + (Runtime.getRuntime().maxMemory() / 1048576) + "MB, memory consumed: " + (Runtime.getRuntime().totalMemory() / 1048576) + "MB, flavor: unlimitedBeta";
            if (!BuildConfig.isTest) {
                Log2.info(msg + ", arch: " + System.getProperty("os.arch"));
            }

            AppServices.mapFactory = this.platformFactory.createMapFactory();

            // One remote config source feeds both the host's RemoteConfigController and
            // YoModel.remoteConfig, so both read the same values.
            RemoteConfigProvider remoteConfigSource = this.platformFactory.createRemoteConfigSource();
            this.settings = new RemoteConfigController(remoteConfigSource);
            YoModel.remoteConfig = new YoRemoteConfig(remoteConfigSource);

            AppServices.landscapeStorage = new LandscapeStorage();
            // The landscape storage is in use: landscapes go to the storage folder the user grants.
            AppServices.ready = true;
            this.activityCallbacks = new ActivityCallbacks();
            this.application.registerActivityLifecycleCallbacks(this.activityCallbacks);
            this.ongoingNotificationController = new OngoingNotificationController();
            AppServices.ongoingNotificationController = this.ongoingNotificationController;
            this.sessionTracker = new SessionTracker();
            this.sessionTracker.start();

            // The stored screen state is read before the receiver is registered, so the first
            // broadcast is compared against the real state rather than the default false.
            this.screenOn = DeviceUtils.isScreenOn(application.getApplicationContext());
            IntentFilter screenFilters = new IntentFilter();
            screenFilters.addAction(Intent.ACTION_SCREEN_ON);
            screenFilters.addAction(Intent.ACTION_SCREEN_OFF);
            application.getApplicationContext().registerReceiver(this.screenReceiver, screenFilters);

            AlarmService.debug = BuildConfig.isDebug;
            AlarmStateManager.debug = BuildConfig.isDebug;
            // Forwards each alarm state triple to analytics as an event with "action" and "label"
            // parameters under the given category.
            AlarmStateManager.listener = (s4, s5, s6) -> sendAnalyticsEvent(s4, s5, s6);
            AlarmActivityRegistry.register(MainActivity.class);
            ClockProvider.registerProvider("yo.app.deskclock.provider");

            if (this.debugTracing) {
                Debug.stopMethodTracing();
            }

            // The name of the first missing resource is stored on SystemContext. Later,
            // onModelLoaded tolerates a load error only when it is set, and checkPrerequisites
            // skips starting services.
            String failedResource = checkIconResources();
            if (failedResource != null) {
                SystemContext.failedToLoadResources = failedResource;
                Log2.log("Host", "init: failedToLoadResources!");
            }

            // Picasso allows setSingletonInstance to be called only once, and only before the
            // first Picasso.get(); this constructor runs once for each start call.
            Picasso.setSingletonInstance(new Picasso.Builder(application).build());
            Log2.info("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
        }

        // The ad unit for each owner is picked by store, then by BuildConfig.isTest. With isTest
        // false here, the non-test ids are used.
        if (YoModel.isFree()) {
            ConsentController consentController = AdConfig.adProvider.create();
            YoAdvertisingModel adc = YoModel.ad;
            adc.gdprController = consentController;
            adc.rewardedVideoOwner = new RewardedVideoOwner((YoModel.store == Store.HUAWEI ? (BuildConfig.isTest ? "testx9dtjwj8hp" : "<huawei-rewarded-video-ad-id>") : (BuildConfig.isTest ? "ca-app-pub-3940256099942544/5224354917" : "<rewarded-video-ad-unit-id>")), consentController);
            adc.interstitialOwner = new InterstitialAdController((YoModel.store == Store.HUAWEI ? (BuildConfig.isTest ? "testb4znbuh3n2" : "<huawei-interstitial-ad-id>") : "<interstitial-ad-unit-id>"), consentController);
            adc.nativeSplashOwner = new AdRequest((YoModel.store == Store.HUAWEI ? (BuildConfig.isTest ? "testy63txaom86" : "<huawei-native-splash-ad-id>") : "<native-splash-ad-unit-id>"), consentController);
            // freeModel is non-null only when the main set-up block ran, so a failed NaN check
            // also skips installing the billing model.
            if (this.freeModel != null) {
                YoModel.INSTANCE.getLicenseManager().billingModel = BillingFactory.INSTANCE.create();
            }
        }
    }

    /**
     * The default location service id depends only on the store: Store.HUAWEI gets its own id, and
     * every other store gets the other one.
     */
    public static String getDefaultLocationServiceId() {
        return YoModel.store.equals(Store.HUAWEI) ? "huawei_fused" : "google_fused";
    }

    /**
     * Throws until start has constructed the host; use isInitialized to check first.
     */
    public static HostApp getInstance() {
        HostApp instancie = instance;
        if (instancie == null) {
            throw new IllegalStateException("ourInstance is null");
        }

        return instancie;
    }

    /**
     * Sets the same flag that the constructor also sets unconditionally afterwards.
     */
    private void enableServiceDebug() {
        OngoingNotificationService.debug = true;
    }

    /**
     * Called only when BuildConfig.isDebug is true.
     */
    private void configureDebugFlags() {
        BuildConfig.strictChecks = false;
        Log2.verboseEnabled = false;
        Log2.detailedEnabled = false;
        RemoteConfigController.testMode = false;
        Log2.consoleEnabled = true;
    }

    /**
     * The store is assigned twice and the second assignment wins, so YoModel.store is BETA when
     * the constructor derives isBeta.
     */
    private void configureModel() {
        YoModel.edition = Edition.UNLIMITED;
        Version.RELEASE = true;
        YoModel.store = Store.PLAY_STORE;

        YoModel.store = Store.BETA;

        // When invoked, registers all native landscapes with LandscapeRegistry; returning null
        // stands for Kotlin's Unit.
        YoModel.landscapeRepo.loadNativeLandscapeInfos = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                LandscapeRegistry.INSTANCE.registerAll();
                return null;
            }
        };
    }

    /**
     * Every call builds a new host, which overwrites instance.
     */
    public static void start(YoWindowApplication application) {
        new HostApp(application);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Wraps action and label into a parameter map so AnalyticsFacade.logEvent receives them under
     * the given category.
     */
    private static void sendAnalyticsEvent(String category, String action, String label) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("label", label);
        AnalyticsFacade.logEvent(category, map);
    }

    private void updateWeatherSettings(Object value) {
        applyWeatherSettings();
    }

    /**
     * Supplies the client id that LocationServer requests use, through paramsProvider set in
     * onModelLoaded.
     */
    private static String getClientId() {
        return GeneralSettings.getClientId();
    }

    /**
     * A failed token fetch is logged as an error except on emulators, where it is dropped
     * silently; a success logs the token.
     */
    private static void onFirebaseToken(Task task) {
        if (!task.isSuccessful()) {
            if (DeviceUtils.isEmulator()) return;
            Log2.error("Firebase.getInstanceId failed: " + task.getException());
            return;
        }
        Log2.info("Firebase token: " + task.getResult());
    }

    /**
     * Runs from the task runner after onModelLoaded returns. If a resource failed to load, neither
     * the ongoing notification nor the weather download scheduler is started, which also keeps
     * isLaunched false.
     */
    private Unit checkPrerequisites() {
        if (SystemContext.failedToLoadResources != null) {
            return null;
        }
        this.ongoingNotificationController.start();
        this.weatherDownloadScheduler.start();
        return null;
    }

    private void onModelLoadFinished(TaskEvent event) {
        onModelLoaded(event.getTask());
    }

    private static void runCallback(Action2 action, Event2 event) {
        action.run();
    }

    /**
     * Posts the action to the task runner instead of running it inside the finish signal, so it
     * runs after the signal's own dispatch completes.
     */
    private static void notifyWorkFinished(Function0 action, Event2 event) {
        Log2.info("myWorkWatcher.onFinishSignal()");
        SystemContext.getInstance().getTaskRunner().post(action);
    }

    /**
     * Posts the action right away if every grouped save has finished; otherwise it waits once for
     * the group's finish. It needs workTask, which exists only after onModelLoaded.
     */
    private Unit checkWorkFinished(Function0 action) {
        Log2.info("myWorkWatcher.isFinished()=" + this.workTask.isFinished());
        if (this.workTask.isFinished()) {
            SystemContext.getInstance().getTaskRunner().post(action);
            return null;
        }
        this.workTask.onFinishSignal.addOnceListener(event -> notifyWorkFinished(action, event));
        return null;
    }

    /**
     * Runs once when the HostLoadTask finishes and wires the rest of the app in order: the work
     * group, remote config, licensing, weather and option listeners, location service, notifiers,
     * and finally the posted prerequisite check.
     */
    private void onModelLoaded(Task2 task) {
        HostLoadTask loadTask = (HostLoadTask) task;
        // A load error is fatal unless it was caused by missing resources; in that case the method
        // returns and nothing below is wired.
        if (loadTask.getError() != null) {
            if (SystemContext.failedToLoadResources == null) {
                throw new IllegalStateException(loadTask.getError().toString());
            }
            return;
        }

        Log2.info("Host.onLoad(), launchCount=" + GeneralSettings.getActivitySessionCount() + ", this=" + this);
        GeoUtils.flushWorker();
        LocationSync model = this.model;
        // setModel must have been called before the load finished, or this throws.
        if (model == null) {
            throw new IllegalStateException("myModel is null");
        }

        if (this.loadTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        long t = System.currentTimeMillis();
        // The GMT correction is applied before any later step reads the time.
        TimeUtils.setGmtCorrection(GeneralOptions.INSTANCE.getGmtCorrectionMinutes());

        // Tracks upgrades: with a stored 100 and a current 101, the stored code becomes 101 and
        // the remote config download timestamp is reset. On a first install the stored code is -1,
        // so it is only saved. A versionCode of -1 skips both.
        long version = DeviceType.versionCode();
        int oldVersion = GeneralSettings.getLastVersionCode();
        if (version != -1 && version != oldVersion) {
            GeneralSettings.setLastVersionCode((int) version);
            if (oldVersion != -1) {
                RemoteConfigController.resetDownloadTimestamp();
            }
        }

        // Must exist before the save and write listeners below are registered, because they add
        // their tasks to it.
        this.workTask = new TaskGroup();
        this.workTask.setWatcher(true);
        LocationServer.paramsProvider = () -> getClientId();

        if (BuildConfig.isDebug) {
            DebugHelper.init(this.application);
        }

        // The token fetch runs only in debug builds and never for Store.HUAWEI.
        if (BuildConfig.isDebug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> onFirebaseToken(task1));
        }
        boolean isNativeCrashDevice = false;

        // A failure while reading the license state is recorded and does not abort the load.
        try {
            AnalyticsFacade.setParameter("subscription_powered", StringUtils.boolToString(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        // Below Lollipop on that manufacturer, the asset loader for bitmaps is turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && "MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER)) {
            isNativeCrashDevice = true;
        }

        Log2.info("isNativeCrashDevice=" + isNativeCrashDevice);
        BitmapLoadTask.Companion.setUseAssetLoader(!isNativeCrashDevice);
        // The controller is started and subscribed first, then the current values are applied
        // once; later updates arrive through onTaskEvent.
        this.settings.start();
        this.settings.updateSignal.subscribe(onTaskEvent);
        applyWeatherSettings();

        if (YoModel.isFree()) {
            freeModel.start();
        }

        dataSync = new DataSync();
        dataSync.start();

        YoModel.INSTANCE.getLicenseManager().start();

        // Weather cache save tasks join workTask, so checkWork waits for them.
        WeatherManager.getCache().onSaveTaskLaunch.add(weatherSaveListener);
        // Each weather load checks the location digests, the server time and the first home's providers.
        new WeatherLoadHandler().register();

        LocationManager locationManager = this.model.getLocationManager();
        // widgetUpdater must exist before optionsSaveListener is added, because its finish timer
        // calls widgetUpdater.refresh.
        this.widgetUpdater = new WidgetUpdater();
        this.notifications = new Notifications();
        this.notifications.start();
        YoModel.options.onChange.add(locationOptionsListener);
        YoModel.options.onSaveTaskLaunch.add(optionsSaveListener);
        locationManager.repository.getWriteTransactionTask().onStartSignal.add(writeTransactionListener);
        // Same id rule as locationOptionsListener. Storing the id here means the listener reacts
        // only to a later change.
        this.locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
        if (this.locationServiceId == null) {
            this.locationServiceId = getDefaultLocationServiceId();
        }
        LocationMonitor locationService = this.platformFactory.createWeatherSource(this.application, this.locationServiceId);
        locationManager.getGeoLocationMonitor().setLocationService(locationService);

        // displayed is true only when temperature notifications are available and enabled, and the
        // system allows notifications; the result is logged to analytics either way.
        boolean displayed = false;
        if (NotificationOptions.isAvailable() && NotificationOptions.temperature.isEnabled() && NotificationManagerCompat.from(SystemContext.getInstance().getContext()).areNotificationsEnabled()) {
            displayed = true;
        }
        Map<String, String> params = new HashMap<>();
        params.put("displayed", StringUtils.boolToString(displayed));
        AnalyticsFacade.logEvent("temperature_notification", params);

        locationManager.selectLocation("#home", true);
        // weatherDownloadScheduler has to exist before checkPrerequisites runs; that call is posted later in
        // this method, not run inline.
        this.weatherDownloadScheduler = new WeatherDownloadScheduler();
        YoModel.start();
        // The model starts with the location infos no location refers to purged.
        model.purgeUnusedLocations();

        if (BuildConfig.isDebug) {
            setupDebugWeather();
        }
        boolean isDebug = BuildConfig.isDebug;
        this.widgetEvents = new WidgetEvents();
        // getWidgetHost creates the host on first use if nothing has asked for it yet.
        getWidgetHost().onHostReady();

        this.landscapeNotifier = new LandscapeNotificationController(this.application);
        // With background work disabled, each notifier is constructed but not started. The weather
        // worker and the "temperature_change_check" unique work are cancelled so earlier schedules
        // stop.
        if (!DisplayFlags.backgroundWorkDisabled) {
            this.landscapeNotifier.start();
        }
        this.statsCollector = new StatsCollector();

        this.weatherNotifier = new WeatherNotifier(this.application);
        if (DisplayFlags.backgroundWorkDisabled) {
            WeatherUpdateWorker.cancel(this.application);
        } else {
            this.weatherNotifier.start();
        }
        this.temperatureNotifier = new TemperatureLeapNotificationController(this.application);
        if (DisplayFlags.backgroundWorkDisabled) {
            WorkManager.getInstance(this.application).cancelUniqueWork("temperature_change_check");
        } else {
            this.temperatureNotifier.start();
        }
        // Posted rather than called, so it runs after onModelLoaded has fully returned.
        SystemContext.getInstance().getTaskRunner().post(() -> checkPrerequisites());

        if (this.loadTracing) {
            Debug.stopMethodTracing();
        }
    }

    /**
     * Reads three remote config values: the transient weather radius, the internet-access lock and
     * the first-home provider flag. It uses model, so it must not run before setModel.
     */
    private void applyWeatherSettings() {
        model.getLocationManager().setTransientWeatherRadiusMeters(settings.getLong("transient_weather_radius_meters"));
        Compliance.setInternetAccessLocked(settings.isInternetAccessLocked());
        WeatherManager.firstHomeProviderIsDefault = settings.getBoolean("first_home_weather_provider_is_default");
    }

    // Sanity check of the runtime's NaN handling
    private Exception verifyFloatMath() {
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    // Returns the name of the first resource that can't be loaded, or null if all are present
    private String checkIconResources() {
        // failedResource is updated before each check, so an exception returns the name of the
        // check in progress. For example, a throw while loading the third drawable returns
        // "weatherIcon".
        String failedResource = "settings";
        try {
            if (ContextCompat.getDrawable(this.application, yo.app.R.drawable.ic_settings_grey600_24dp) == null) {
                return failedResource;
            }

            failedResource = "ic_yowindow";
            if (ContextCompat.getDrawable(this.application, yo.app.R.drawable.ic_yowindow) == null) {
                return failedResource;
            }
            failedResource = "weatherIcon";
            if (ContextCompat.getDrawable(this.application, yo.app.R.drawable.weather_icons_color_large_01) == null) {
                return failedResource;
            }
            failedResource = "temperatureIcon";
            if (ContextCompat.getDrawable(this.application, yo.app.R.drawable.t0) == null) {
                return failedResource;
            }
        } catch (Exception e) {
            return failedResource;
        }

        // getIdentifier returns 0 when no raw resource has that name in the app's package.
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
            return "uiAtlas";
        }

        return null;
    }

    private void setupDebugWeather() {
        createDebugWeather();
    }

    /**
     * Installs a fresh MomentWeather as YoModel.debugWeather; it is called only from onModelLoaded
     * in debug builds.
     */
    private void createDebugWeather() {
        MomentWeather weather = new MomentWeather();
        YoModel model = YoModel.INSTANCE;
        YoModel.debugWeather = weather;
    }

    public StatsCollector getStatsCollector() {
        return this.statsCollector;
    }

    public SessionTracker getSessionTracker() {
        return this.sessionTracker;
    }

    public FreeModel getFreeModel() {
        return this.freeModel;
    }

    public Context getContext() {
        return this.application;
    }

    public WeatherDownloadScheduler getWeatherDownloadScheduler() {
        return this.weatherDownloadScheduler;
    }

    public LocaleManager getLocaleManager() {
        return this.localeManager;
    }

    public LocationSync getModel() {
        return this.model;
    }

    public OngoingNotificationController getOngoingNotificationController() {
        return this.ongoingNotificationController;
    }

    public WeatherNotifier getWeatherNotifier() {
        return this.weatherNotifier;
    }

    public RemoteConfigController getSettings() {
        return this.settings;
    }

    public TemperatureLeapNotificationController getTemperatureNotifier() {
        return this.temperatureNotifier;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    /**
     * Created on first call and reused afterwards, so callers before onModelLoaded get the same
     * instance later.
     */
    public WidgetHost getWidgetHost() {
        if (this.widgetHost == null) {
            this.widgetHost = new WidgetHost(this.application);
        }
        return this.widgetHost;
    }

    public WidgetEvents getWidgetEvents() {
        return this.widgetEvents;
    }

    /**
     * The model can be assigned only once; a second call throws. It must run before onModelLoaded,
     * which requires it.
     */
    public void setModel(LocationSync model) {
        Log2.info("Host.init(), model=" + model);
        if (this.model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        this.model = model;
        Log2.info("Host.init(), myModel=" + this.model + ", this=" + this);
    }

    /**
     * False until loadModel has created the task and that task reports finished.
     */
    public boolean isModelFinished() {
        Task2 task = this.modelLoadTask;
        return task != null && task.isFinished();
    }

    /**
     * True only once checkPrerequisites has started the ongoing notification controller.
     */
    public boolean isLaunched() {
        return this.ongoingNotificationController.getStarted();
    }

    /**
     * True while at least one activity is started, as counted by onActivityStarted and
     * onActivityStopped.
     */
    public boolean hasResumedActivities() {
        return this.resumeCount != 0;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * True once the process is ending (the application's onTerminate).
     */
    public boolean isShuttingDown() {
        return this.shuttingDown;
    }

    public void onTerminate() {
        this.shuttingDown = true;
    }

    /**
     * Locale handling runs first. Orientation listeners are told only when the orientation
     * actually changes; true means portrait, and any other orientation value means false.
     */
    public void onConfigurationChanged(Configuration config) {
        Log2.log("Host", "onConfigurationChanged");
        this.localeManager.onConfigurationChanged(config);
        int orientation = config.orientation;
        if (orientation != this.orientation) {
            this.orientation = orientation;

            for (OrientationListener orientationListener : this.orientationListeners) {
                orientationListener.onOrientationChanged(config.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

        // Compares the night bits of the stored uiMode with the new configuration. For example,
        // stored NIGHT_NO and new NIGHT_YES counts as a change: uiMode is updated, all widgets
        // redraw and configSignals fires. The log prints the new state, !nightMode.
        boolean nightMode = ((this.uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean nightModeChanged = nightMode != ConfigurationKt.isNightMode(config);
        if (nightModeChanged) {
            Log2.logf("Host", "nightModeChanged: %b", !nightMode);
            this.uiMode = config.uiMode;
            getWidgetHost().updateAll();
            this.configSignals.dispatch(null);
        }
    }

    public void removeOrientationListener(OrientationListener value) {
        this.orientationListeners.remove(value);
    }

    /**
     * Creates and starts the load task on the first call only, routing its finish to
     * onModelLoaded. If the task has already finished, the callback runs synchronously. Otherwise
     * the callback is added once to the finish signal. A null callback just triggers or returns
     * the load.
     */
    public HostLoadTask loadModel(Action2 callback) {
        GeoUtils.flushWorker();
        if (this.modelLoadTask == null) {
            this.modelLoadTask = new HostLoadTask();
            this.modelLoadTask.onFinishCallback = event -> onModelLoadFinished(event);
            this.modelLoadTask.start();
        }
        if (this.modelLoadTask.isFinished()) {
            if (callback != null) {
                callback.run();
            }
            return this.modelLoadTask;
        }
        if (callback != null) {
            modelLoadTask.onFinishSignal.addOnceListener(event -> runCallback(callback, event));
        }
        // Starts the task if it has not been started yet.
        if (!this.modelLoadTask.isStarted()) {
            this.modelLoadTask.start();
        }
        return this.modelLoadTask;
    }

    /**
     * Defers the check to the task runner. The callback is then posted again once workTask has
     * finished, so it never runs synchronously inside this call.
     */
    public void checkWork(Function0<Unit> callback) {
        SystemContext.getInstance().getTaskRunner().post(() -> checkWorkFinished(callback));
    }

    private static void ignoreEvent(Event2 e) {
    }

    /**
     * A stop that is part of an activity switch records lastActiveTime. Each stop decrements the
     * count, and reaching 0 dispatches resumeSignals.
     */
    public void onActivityStopped(boolean isChangingActivity) {
        if (isChangingActivity) {
            this.lastActiveTime = TimeUtils.nowGmt();
        }
        int i = this.resumeCount - 1;
        this.resumeCount = i;
        if (i == 0) {
            this.resumeSignals.dispatch(null);
        }
    }

    /**
     * Only the first started activity (count going from 0 to 1) dispatches resumeSignals; further
     * starts just increment the count.
     */
    public void onActivityStarted() {
        int i = this.resumeCount + 1;
        this.resumeCount = i;
        if (i == 1) {
            this.resumeSignals.dispatch(null);
        }
    }

    /**
     * Both resume and pause are idempotent: they only flip the paused flag, and repeated calls are
     * ignored.
     */
    public void resume() {
        if (!this.paused) {
            return;
        }
        this.paused = false;
    }

    public void pause() {
        if (this.paused) {
            return;
        }
        this.paused = true;
    }

    /**
     * Receives true when the new configuration is portrait, and false for any other orientation.
     */
    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    /**
     * Registers a listener for orientation changes reported by onConfigurationChanged; a duplicate
     * add leaves one entry.
     */
    public void addOrientationListener(OrientationListener value) {
        this.orientationListeners.add(value);
    }

    public ActivityCallbacks getActivityCallbacks() {
        return this.activityCallbacks;
    }
}
