package app.main

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.activity2.ActivityResultController
import app.activity2.PermissionResultCallback
import app.activity2.WeatherIntents
import app.debug2.Localizer
import app.dialogs.RateDialog
import app.format.PreloadTask
import app.guides.InitialLocationSearchGuide
import app.holder.DeferredQueue
import app.host2.HostApp
import app.locationsearch.LocationSearchFragment
import app.permission.ui.PermissionKind
import app.permission.ui.PermissionUiController
import app.permission.ui.StoragePermissionWizard
import app.prompt.Log2
import app.prompt.SystemContext
import app.core.TimeUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.ThreadedTask
import yo.activity.ShareController
import yo.activity.YoActivityInputException
import yo.app.R
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.radar.RadarActivity
import app.radar.RadarFragment
import purchase.FullVersionLauncher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import app.weatherreport.ReportWeatherDialog

/**
 * The main screen: holds the landscape window ([FragmentHostController]) in its content view, and
 * the controllers of the screen's menu, dialogs, landscape organizer, alarm and update.
 */
class MainFragment : AlarmFragment() {
    lateinit var appWindow: FragmentHostController
        private set

    /**
     * The window under its other name.
     */
    val app: FragmentHostController
        get() = appWindow

    /**
     * Listeners told when the fragment's deferred work changes; the window re-dispatches them.
     */
    val deferredActions = DeferredQueue<Any>()

    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var fiveStarDialogController: RateDialog
        private set
    lateinit var testController: TestController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var supportController: ReportMailer
        private set
    var appUpdateController: AppUpdateController? = null
        private set
    val activityResultController = ActivityResultController()

    private lateinit var alarmController: MainAlarmController
    private lateinit var notificationIntentHandler: NotificationIntentHandler
    lateinit var permissionUiController: PermissionUiController
        private set
    private var rootView: View? = null
    private var busyCount = 0
    private var disposed = false

    /**
     * The landscape load running now, if any; a new import cancels it.
     */
    var landscapeLoadTask: Task2? = null

    /**
     * The time of the user's last touch of the screen, ms.
     */
    var lastTouchTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionUiController = PermissionUiController(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.main_fragment, container, false)
        rootView = root
        val input = ActivityInput()
        try {
            input.parseIntent(requireActivity().intent)
        } catch (e: YoActivityInputException) {
            // Bad intent input shows a toast, and the start goes on with its defaults.
            showLandscapeLoadError()
        }
        val window = FragmentHostController(this)
        appWindow = window
        window.rootView = root
        window.container = root.findViewById(R.id.main_content)
        window.activityInput = input

        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        overflowMenuController = OverflowMenuController(this)
        window.actionHandlers.moreAction = { overflowMenuController.open() }
        window.actionHandlers.searchAction = { openLocations() }
        fiveStarDialogController = RateDialog(this)
        testController = TestController(this)
        shareController = ShareController(this)
        supportController = ReportMailer(this)
        alarmController = MainAlarmController(this)
        notificationIntentHandler = NotificationIntentHandler(this)
        appUpdateController = AppUpdateController(this)
        activityResultController.registerListener(SETTINGS_REQUEST_CODE) { onSettingsResult(it.resultCode) }

        // the menu joins once the window has started, where its GL thread stands
        window.onStarted.add { SystemContext.getInstance().taskRunner.postAction(DeferredInitRunnable(this)) }
        // an alarm that launched the app rings here, as one arriving later does (onNewIntent)
        window.onStarted.add { requireActivity().intent.takeIf { it.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" }?.let { onAlarmIntent(it) } }
        // a notification's tap that launched the app shows its offer here (a landscape to open, an update)
        window.onStarted.add { requireActivity().intent.takeIf { NotificationKeys.isFirebaseNotificationIntent(it) }?.let { notificationIntentHandler.handleIntent(it) } }
        // a landscape that another app opened (a VIEW) shows here: a file is imported on the GL thread, a landscape uri opened
        input.dataUri?.let { uri ->
            if (uri.scheme == "content") window.onStarted.add { ThreadedTask(window.glThreadController, LandscapeImportTaskFactory(uri, this)).start() }
            else window.onStarted.add(OpenUriAfterLoadListener(this, uri))
        }
        window.startLoading()
        val preloadTask = PreloadTask(window)
        window.preloadTask = preloadTask
        preloadTask.start()
        input.locationId?.let { window.backStack.changeRootLocation(it) }
        return root
    }

    override fun onStart() {
        super.onStart()
        appWindow.onHostStart()
    }

    override fun onResume() {
        super.onResume()
        appWindow.resumeSession()
    }

    override fun onPause() {
        super.onPause()
        appWindow.pauseSession()
    }

    override fun onStop() {
        super.onStop()
        appWindow.onHostStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposed = true
        // the next start returns to home when this was long ago (PreloadTask.resolveStartLocation)
        GeneralSettings.setAppDestroyTimestamp(TimeUtils.currentTimeMillis())
        permissionUiController.clear()
        activityResultController.clearAll()
        overflowMenuController.detach()
        fiveStarDialogController.stopRating()
        appUpdateController?.dispose()
        alarmController.dispose()
        appWindow.backStack.dispose()
        landscapeOrganizerController.onDestroyView()
        appWindow.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultController.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18) appUpdateController?.onUpdateComplete(resultCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun isDisposed(): Boolean = disposed

    fun isActivityDestroyed(): Boolean = activity?.isDestroyed ?: true

    fun isAppReady(): Boolean = HostApp.getInstance().isModelFinished

    fun getThemedContext(): Context = ContextThemeWrapper(requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)

    /**
     * Shows the main screen's views once the window has started.
     */
    fun showViews() {
        rootView?.visibility = View.VISIBLE
    }

    /**
     * Marks the screen busy while an operation runs; each call is matched by [endOperation].
     */
    fun acquireBusy() {
        busyCount++
    }

    fun endOperation() {
        if (busyCount > 0) busyCount--
    }

    // The alarm, as MainActivity asks of its current fragment

    override fun isAlarmActive(): Boolean = alarmController.isAlarmServiceRunning

    override fun onAlarmIntent(intent: Intent) {
        alarmController.handleAlarmIntent(intent)
    }

    override fun onAlarmDismissed() {
        alarmController.releaseWakeResources()
    }

    override fun onAlarmPrompt(snoozed: Boolean) {
        if (!snoozed) alarmController.pauseAlarm()
    }

    // Permissions, forwarded here by the window

    fun requestPermissions(permissions: Array<String>, callback: PermissionResultCallback) {
        permissionUiController.requestPermissionsWithCallback(PERMISSIONS_REQUEST_CODE, permissions, callback)
    }

    fun requestStoragePermission(callback: PermissionResultCallback) {
        val wizard = StoragePermissionWizard(this, activityResultController)
        wizard.resultNotifier.add { result ->
            val granted = result == StoragePermissionWizard.WizardResult.OK
            callback.onResult(intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        }
        wizard.start(PermissionKind.SAVE_LANDSCAPE)
    }

    fun openSubscription(position: Int) {
        startActivity(WeatherIntents.fullVersionOffer(requireContext(), position, false, false))
    }

    // The menu's actions

    /**
     * Back closes the landscape organizer, else returns to the previous location; false leaves it
     * to the activity.
     */
    fun handleBackPressed(): Boolean = locationsBack() || landscapeOrganizerController.handleBackPressed() || appWindow.handleBackPressed()

    /** Back goes to the location search where it is open over the screen. */
    private fun locationsBack(): Boolean {
        val search = childFragmentManager.findFragmentById(R.id.location_search_container) as? LocationSearchFragment ?: return false
        search.back()
        return true
    }

    fun onOverflowMenuDismissed() {
        appWindow.restartTimers()
    }

    fun openLandscapeChooser() {
        landscapeOrganizerController.openOrganizer()
    }

    fun openSettings() {
        activityResultController.startFragmentForResult(SETTINGS_REQUEST_CODE, this, Intent(requireActivity(), SettingsActivity::class.java))
    }

    /**
     * The settings screen finishes with a code for an action it leaves to this screen.
     */
    private fun onSettingsResult(resultCode: Int) {
        when (resultCode) {
            1 -> FullVersionLauncher.open(requireActivity(), 0)
            5 -> supportController.sendDetailedReport()
            7 -> openLiveWallpaper()
            8 -> YoModel.ad.gdprController?.createTask()?.start()
            9 -> openAppRatePage()
            10 -> openRatingOrStore()
            11 -> showReportWeatherDialog()
        }
    }

    fun openWeatherSettings() {
        startActivity(Intent(requireActivity(), WeatherSettingsActivity::class.java))
    }

    fun openCurrentWeatherSettings() {
        startActivity(WeatherIntents.currentWeatherSettings(getHomeLocationInfo()?.id))
    }

    fun openRadar() {
        val info = checkNotNull(getHomeLocationInfo())
        val position = info.earthPosition
        val intent = Intent(requireActivity(), RadarActivity::class.java)
        intent.putExtras(RadarFragment.buildArguments(position.latitude.toDouble(), position.longitude.toDouble(),
            RadarFragment.locationCategoryOf(info), info.id))
        startActivity(intent)
    }

    /**
     * Shows the location search over the main screen; back closes it. While the first start's home
     * guide runs, it is the home search: the place picked there becomes the home.
     */
    fun openLocations() {
        val search = if ((appWindow.startupTutorials.currentGuide as? InitialLocationSearchGuide)?.isRunning == true) {
            LocationSearchFragment.newInstance(true, YoModel.isFree() && YoModel.remoteConfig.getBoolean("support_gdpr"))
        } else LocationSearchFragment.newPickerInstance()
        childFragmentManager.beginTransaction()
            .add(R.id.location_search_container, search)
            .addToBackStack(null)
            .commit()
    }

    fun openLiveWallpaper() {
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        val component = ComponentName(requireContext().packageName, "yo.wallpaper.Wallpaper")
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
        startActivity(intent)
    }

    fun showHelp() {
        startActivity(Intent(requireActivity(), AboutActivity::class.java))
    }

    fun openAppRatePage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName)))
    }

    fun openRatingOrStore() {
        openAppRatePage()
    }

    fun shareLandscape() {
        shareController.share()
    }

    /**
     * The HUD's report button calls this off the main thread.
     */
    fun showReportWeatherDialog() {
        activity?.runOnUiThread {
            if (!disposed && isAdded) ReportWeatherDialog().show(childFragmentManager, "reportWeather")
        }
    }

    fun getHomeLocationInfo(): LocationInfo? {
        val homeId = HostApp.getInstance().model.locationManager.resolveHomeId()
        return LocationInfoCollection.getOrNull(homeId)
    }

    // The window's and the deferred start's calls back

    fun performDeferredInit() {
        overflowMenuController.attach()
        testController.onStart()
    }

    /**
     * Tells the user that a landscape that another app opened can't be opened.
     */
    fun showLandscapeLoadError() {
        Toast.makeText(activity, Localizer.translate("Landscape load error"), Toast.LENGTH_SHORT).show()
    }

    fun onLoadFinish() {
        landscapeLoadTask = null
    }

    fun landscapeIdFromUri(uri: Uri): String = uri.toString()

    fun selectLandscape(landscapeId: String, keepScrollState: Boolean) {
        appWindow.openLandscape(landscapeId, keepScrollState)
    }

    fun updateMainInfo(info: LocationInfo) {
        Log2.info("MainFragment.updateMainInfo(), id=" + info.id)
        appWindow.landscapeSelectedEvent.dispatch(info)
    }

    fun onLandscapeOrganizerClosed() {
        endOperation()
    }

    fun handleTestPrompts() {
        testController.runTests()
    }

    companion object {
        @JvmField
        var debugLogging = false

        private const val PERMISSIONS_REQUEST_CODE = 2
        private const val SETTINGS_REQUEST_CODE = 1
    }
}
