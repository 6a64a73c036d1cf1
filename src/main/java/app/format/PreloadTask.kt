/*
 * Runs app startup as a chain of child tasks. doInit waits three turns of the main queue, then
 * afterIdleWait turns on sound and waits for the host model. When the model is loaded,
 * completeLoad attaches the GL surface, picks the start location and runs the ad and consent
 * checks, in that order. Each of these steps adds a task: idle wait, host loaded, surface
 * checkpoint, location download, splash ad. The surface checkpoint is completed by the GL
 * surface-created callback. createMainLoadTask separately builds location auto-detection, which
 * may first wait for a permission request.
 */
package app.format

import android.content.Intent
import android.opengl.GLSurfaceView
import android.widget.RelativeLayout
import ads.AdConfig
import app.ads.AdRequest
import app.ads.NativeSplashAdLoadTask
import app.compat.DeviceInfo
import app.compat.DeviceUtils
import app.core.AnalyticsFacade
import app.core.AppHolder
import app.core.BuildConfig
import app.core.Logger
import app.core.ThreadUtils as Threads
import app.host2.HostApp
import app.main.NotificationKeys
import network.NetworkMonitor
import app.permission.LocationPermissions
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import settings.AppSettings
import app.ui.skins.ToolbarSkin
import app.graphics.math.SoundManager
import app.debugpanel.AppGlView
import view.GlView
import app.startup.StartupController
import app.startup.StartupBase
import app.host.LocationSync
import app.activity2.PermissionResultCallback
import app.gl.render.UiTheme
import app.core.TimeUtils
import app.debug.AppSurfaceView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class PreloadTask(val awin: LandscapeContentFragment) : StartupController(awin) {

    /**
     * Assigned only in createMainLoadTask when the onboarding has not been seen on Marshmallow or
     * later, so it must not be read on any other path.
     */
    private lateinit var firstLocationPermissionTask: ActionTask

    /**
     * Set by createSurface; createStage and doFinish depend on it, and doFinish checks
     * isInitialized because finishing can happen before the surface exists.
     */
    lateinit var glSurfaceView: AppSurfaceView
    private lateinit var hostLoadedTask: ActionTask

    /**
     * Holds the consent task started in runPostSplashChecks, or null when no consent controller is
     * set.
     */
    private var loadTask: Task2? = null
    /**
     * Non-null only from createSurface until the first surface-created callback completes it; a
     * null value there marks a repeated callback.
     */
    private var surfaceTask: Task2? = null

    init {
        name = "MainActivity.preload task"
    }

    /**
     * [GLSurfaceView] init finished.
     */
    private val surfaceCreatedListener = object : EventListener<Event2> {
        // Removes itself first, so later surface recreations do not rerun stage setup.
        override fun onEvent(event: Event2) {
            glSurfaceView.onSurfaceCreated.remove(this)
            if (StartupBase.isDebug) {
                Logger.info("win.preload.onGLSurfaceCreated()")
            }
            Logger.info(DeviceInfo.getDeviceInfo())

            // immediately pass GL thread reference to this guy
            window.glThreadController = glSurfaceView.threadController

            setupStage()
            // The checkpoint is completed on the main thread, not on the GL thread that delivered
            // the event.
            Threads.getMainThread().runOnThread {
                if (surfaceTask == null) {
                    Logger.severe("onGLSurfaceCreated() called for the second time")
                    return@runOnThread
                }
                if (isCancelled) return@runOnThread
                surfaceTask?.done()
                surfaceTask = null
            }
        }
    }

    private val locationDetectListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Attached with addOnce in createIpLocationTask, so it runs for a single finish only.
            val task: LocationInfoDownloadTask = (event as TaskEvent).task as LocationInfoDownloadTask
            onLocationInfoKnown(task.info)
        }
    }

    private val locationDownloadListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val task: LocationInfoDownloadTask = (event as TaskEvent).task as LocationInfoDownloadTask
            val locationManager = YoModel.locationManager
            // Registered with add rather than addOnce, so it unregisters itself here.
            task.onFinishSignal.remove(this)
            // On failure or cancel, the selection made in downloadLocationInfo stays, and that
            // selected id is loaded instead.
            if (task.isCancelled || task.error != null) {
                val id = locationManager.selectedId
                loadLandscapeForLocation(id)
                return
            }
            // The id from the downloaded info replaces the selection; it can differ from the id
            // passed in, for example when "#home" was resolved.
            val id = checkNotNull(task.info).id
            locationManager.selectLocation(id)
            loadLandscapeForLocation(id)
        }
    }


    private val gdprFinishListener = Task2.TaskFinishCallback { event ->
        if (awin.getLocationPermissionController() == null) return@TaskFinishCallback
        val task: Task2 = event.task
        // Elapsed seconds as a float, for example startMs 2500 ms ago gives 2.5.
        Logger.info("gdprTaskSec=" + (TimeUtils.currentTimeMillis() - task.startMs) / 1000.0f)
        awin.startBanner()
    }

    private fun afterIdleWait(event: TaskEvent) {
        // A cancelled or failed idle wait stops the startup chain here, so no surface or location
        // work begins.
        if (!event.task.isSuccess) return

        configureSound()

        hostLoadedTask = ActionTask()
        // Added before loadModel starts, so this startup task stays open until completeLoad marks
        // it done.
        add(hostLoadedTask)
        HostApp.getInstance().loadModel {
            if (isCancelled) return@loadModel
            completeLoad()
        }

    }

    private fun createIpLocationTask(): Task2? {
        val locationManager = YoModel.locationManager
        val locationInfo = locationManager.ipLocationInfo
        if (locationInfo != null) {
            // A known IP location is reported at once, and a fresh ActionTask is returned in place
            // of a detection task.
            onLocationInfoKnown(LocationInfoCollection.get(locationInfo.locationId!!))
            val t = ActionTask()
            t.name = "App.createIpLocationDetectTask()"
            return t
        }
        val task = locationManager.ipLocationDetectTask
            ?: return null
        task.onFinishSignal.addOnce(locationDetectListener)
        return task
    }

    private fun configureSound() {
        window.soundEnabled = true
        window.soundManager = SoundManager("sound")
    }

    private fun completeLoad() {
        // The surface comes first, so the stage and the checkpoint exist before location loading
        // and consent checks run.
        createSurface()
        resolveStartLocation()
        runPostSplashChecks()
        awin.onHostLoaded()
        hostLoadedTask.done()
    }

    private fun runPostSplashChecks() {
        val activityInput = awin.activityInput
        val remoteConfig = HostApp.getInstance().settings

        // A consent controller is created only for free users with the remote flag on;
        // checkNotNull throws if no ad provider is set.
        if (YoModel.isFree() && remoteConfig.getBoolean("support_gdpr")) {
            val controller = checkNotNull(AdConfig.adProvider).create()
            awin.setLocationPermissionController(controller)
        }
        val licenseManager = YoModel.licenseManager
        // Free, non-trial users on release builds only; debug-log builds and tablets skip both the
        // splash ad and the consent task below.
        if (licenseManager.isFree() && !licenseManager.isTrial() && !BuildConfig.isDevBuild && !BuildConfig.isTestBuild) {
            if (!BuildConfig.DEBUG_LOG && !AppSettings.isTablet()) {
                if (window.startType == 1 && remoteConfig.shouldShowPostSplashInterstitial() && !GeneralOptions.toSkipPostSplashInterstitial && activityInput.isLauncherStart) {
                    val intent: Intent = awin.activity.intent
                    if (!NotificationKeys.isFirebaseNotificationIntent(intent)) {
                        //register a special "splash" ad that gets created only if the network is connected
                        if (NetworkMonitor.isConnected && awin.isPsiDisplayDue()) {
                            awin.setSplashAdPending(true)
                            val timeoutSec = remoteConfig.getLong("psi_load_timeout_sec")
                            val task = NativeSplashAdLoadTask(YoModel.ad.nativeSplashOwner as AdRequest)
                            task.name = "psi"
                            // The remote value is in seconds, for example 8 gives 8000 ms.
                            task.timeoutMillis = timeoutSec * 1000
                            add(task, true)
                        }
                    }
                }
                val controller = awin.getLocationPermissionController()
                // Without a consent controller the banner starts at once; otherwise
                // gdprFinishListener starts it after the consent task finishes.
                if (controller == null) {
                    awin.startBanner()
                    return
                }

                controller.prepare()
                val task = controller.createTask()
                task.onFinishCallback = gdprFinishListener
                task.start()
                loadTask = task
            }
        }
    }

    private fun createSurface() {
        // -1 is MATCH_PARENT, so the surface fills the container unless a build override sets a
        // fixed size.
        val width = -1
        val height = -1
        val lp = RelativeLayout.LayoutParams(width, height)
        if (BuildConfig.overrideWidth != -1) {
            lp.width = BuildConfig.overrideWidth
        }
        if (BuildConfig.overrideHeight != -1) {
            lp.height = BuildConfig.overrideHeight
        }
        this.glSurfaceView = AppSurfaceView(awin)
        if (BuildConfig.debugRender) {
            glSurfaceView.renderer.stage = awin.glView.stage
            glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS or GLSurfaceView.DEBUG_CHECK_GL_ERROR)
        }
        awin.container.addView(glSurfaceView, lp)
        val checkpoint = ActionTask()
        checkpoint.name = "Surface Created"
        // Started and added before the listener is attached, so the startup chain waits for the GL
        // surface-created callback.
        checkpoint.start()
        add(checkpoint)
        surfaceTask = checkpoint
        glSurfaceView.onSurfaceCreated.add(surfaceCreatedListener)
    }

    private fun resolveStartLocation() {

        val locationManager = YoModel.locationManager
        val locationId = awin.activityInput.locationId
        // An id passed in the activity input takes precedence over the stored selection and the
        // home rules below.
        if (locationId != null) {
            downloadLocationInfo(locationId)
            return
        }

        // explicit home app start has higher priority
        if (awin.startType == 2){
            locationManager.selectLocation("#home",true)
        }
        var id = locationManager.selectedId

        if ("#home" == id) {
            // Home is chosen but has no fixed location, so no landscape is loaded here and
            // onLocationMissing handles it.
            if (locationManager.fixedHomeId == null) {
                onLocationMissing()
                return
            }
        }
        loadLandscapeForLocation(id)

        val appDestroyTimestamp = GeneralSettings.getAppDestroyTimestamp()
        // The landscape load above has already started for the old selection; only the stored
        // selection returns to home. For example, a destroy 3 minutes (180000 ms) ago exceeds the
        // 120000 ms limit.
        if (appDestroyTimestamp != 0L && TimeUtils.currentTimeMillis() - appDestroyTimestamp > 120000) {
            // user have not restarted for more than 2 minutes
            // so we return to home.
            locationManager.selectLocation("#home", true)
            locationManager.apply()
        }
    }

    /**
     * Selects the given location and downloads its info if it is not known yet.
     */
    private fun downloadLocationInfo(id: String) {

        val locationManager = YoModel.locationManager

        // Throws if the id cannot be resolved, which ends startup before anything is selected.
        val resolvedId = checkNotNull(locationManager.resolveId(id))
        // The second argument is true only for "#home", the same flag used by the other home
        // selections in this class.
        locationManager.selectLocation(id, ("#home" == id))
        locationManager.apply()

        var info = LocationInfoCollection.getOrNull(resolvedId)
        // Cached info skips the download, and loading starts at once.
        if (info != null) {
            loadLandscapeForLocation(id)
            return
        }

        val t = ServerLocationInfoRequest(resolvedId)
        t.clientItem = "app"

        val task = LocationInfoDownloadTask(t)

        task.onFinishSignal.add(locationDownloadListener)
        // The download becomes a child task; locationDownloadListener selects its result and loads
        // the landscape.
        add(task, true)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        val idleWaitTask = ActionTask()
        // afterIdleWait receives the finish event and continues the chain only on success.
        idleWaitTask.onFinishCallbackFun = ::afterIdleWait
        add(idleWaitTask)

        // the idle wait finishes after three turns of the main thread queue
        Threads.getMainThread().post {
            Threads.getMainThread().post {
                Threads.getMainThread().post {
                    // A cancel during the three posts leaves the idle task unfinished.
                    if (isCancelled) {
                        return@post
                    }
                    idleWaitTask.done()
                }
            }
        }
    }

    override fun createStage(): GlView {
        // Reads glSurfaceView, so it is valid only after createSurface has run.
        return AppGlView(awin, glSurfaceView)
    }

    override fun createMainLoadTask(): Task2? {
        val f = AnalyticsFacade
        f.logEvent("create_location_autodetect_task", null)
        val context = AppHolder.context
        val locationManager = YoModel.locationManager
        val isLocationServiceReady =
            DeviceUtils.isLocationServiceEnabled(context)
        // Either an unavailable provider or disabled device location service sends startup down
        // the fallback path.
        if (!locationManager.geoLocationMonitor.locationService.isAvailable() || !isLocationServiceReady) {
            // Only start type 3 falls back to IP detection; any other start runs no location task.
            val isGeoLocationMode = (window.startType == 3)
            return if (isGeoLocationMode) createIpLocationTask() else {
                f.logEvent("location_detection_unavailable", null)
                null
            }
        }
        f.logEvent("location_detection_available", null)
        val task = CompositeTask()
        task.name = "GeoLocation auto-detect composite"
        val isFirstTimeCall =
            !GeneralSettings.isLocationOnboardingSeen() && DeviceUtils.isMarshmallowOrLater
        if (isFirstTimeCall) {
            firstLocationPermissionTask = ActionTask()
            firstLocationPermissionTask.name = "App.myFirstLocationPermissionTask"
            task.add(firstLocationPermissionTask)
        }
        // "successive" is passed with the detect task, which is added after the permission task
        // when that exists.
        task.add(createLocationDetectTask(), false, "successive")
        if (isFirstTimeCall) {
            firstLocationPermissionTask.start()
            val permissions = LocationPermissions.requiredPermissions()
            launchStuckTimer.start()
            // Set while the permission dialog is shown and cleared in the callback. The result
            // codes are not read, so the detect task goes on whether or not permission is granted.
            timerStopped = true
            awin.requestPermissions(permissions, object : PermissionResultCallback() {
                override fun onResult(ts: IntArray) {
                    timerStopped = false
                    firstLocationPermissionTask.done()
                }
            })
        }
        return task
    }

    override fun createUiStyle(): ToolbarSkin {
        // Reads window.glView.stage, so the stage must exist before this is called.
        return UiTheme(window.glView.stage.uiManager)
    }
}
