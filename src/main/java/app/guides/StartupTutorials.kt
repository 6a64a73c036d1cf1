/*
 * Picks the startup guide or tutorial to run. startFirstGuide may be called only once; it walks an
 * ordered list of conditions, starts the first guide whose condition holds and returns. Some steps
 * continue through finish listeners: the location search leads to the time-swipe guide, that one
 * to the inspector tutorial, and the inspector tutorial to the landscape-discovery guide. The
 * inspectorStarted flag is shared by the direct path and the listener path, so the inspector
 * tutorial starts at most once. Helper dialogs and small nested guides that show a dialog or
 * another screen's controller sit alongside.
 */
package app.guides

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.compat.DeviceUtils
import app.core.AnalyticsFacade
import app.core.AppHolder
import app.core.BuildConfig
import app.core.Logger
import app.debug2.Localizer
import app.format.LandscapeContentFragment
import app.host2.HostApp
import app.main.MainFragment
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import app.startup.AppWindow
import app.startup.GuideController
import app.core.TimeUtils
import app.util.StringUtils
import app.wallpaper.NotificationOptions
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.app.R
import app.tutorial.Tutorial
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class StartupTutorials(win: AppWindow) : GuideController(win) {
    /**
     * Set by both startFirstGuide and firstSwipeListener; once true, further attempts only log an
     * error.
     */
    private var inspectorStarted = false
    private var firstGuideStarted = false

    /**
     * The window must be a LandscapeContentFragment whose fragment is a MainFragment, or either
     * cast throws.
     */
    val activityHost: MainFragment
        get() = (window as LandscapeContentFragment).fragment as MainFragment

    /**
     * Runs when InitialLocationSearchGuide finishes; a cancelled search ends the chain and nothing
     * else starts.
     */
    private val fixedHomeGuideListener = object : EventListener<Tutorial> {
        override fun onEvent(event: Tutorial) {
            // The cancellation flag is read before dispose() so that the check below uses the
            // value from before disposal.
            val canceled = event.isCancelled
            event.dispose()
            if (canceled) return

            if (!DisplayFlags.guidesDisabled && !GeneralOptions.isTutorialComplete) {
                Logger.info("Initial TimeSwipeGuide()")
                val guide = TimeSwipeGuide(this@StartupTutorials)
                guide.autoStart = true
                // The started guide hands off to firstSwipeListener when it finishes, continuing
                // the chain.
                guide.onFinish.add(firstSwipeListener)
                startGuide(guide)
            }
        }
    }

    /**
     * Does nothing while a swipe tutorial is already current; otherwise starts a modal one at the
     * default HUD step.
     */
    override fun show() {
        if (currentGuide is SwipeTutorialController) return

        val guide = SwipeTutorialController(this)
        guide.setStep(TutorialHudSwipeController.defaultMode)
        guide.isModal = true
        startGuide(guide)
    }

    /**
     * Runs after the time-swipe guide. It prefers the inspector tutorial while it is unfinished
     * and the inspector is hidden; otherwise it starts landscape discovery, unless the user has
     * already tapped the landscape button or picked a landscape.
     */
    private val firstSwipeListener = object : EventListener<Tutorial> {
        override fun onEvent(event: Tutorial) {
            val canceled = event.isCancelled
            event.dispose()
            if (canceled) return

            val options = GeneralOptions

            if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
                if (inspectorStarted) {
                    Log2.error("Inspector tutorial was already started")
                    return
                }
                inspectorStarted = true
                val guide = InspectorTutorialGuide(this@StartupTutorials)
                guide.onFinish.add(inspectorListener)
                startGuide(guide)
                return
            }

            if (options.wasLandscapeButtonTapped || options.wasAnyLandscapeSelected) {
                return
            }

            val gdb = LandscapeDiscoveryGuide(this@StartupTutorials)
            startGuide(gdb)
        }
    }

    /**
     * The positive button opens the given landscape id through the app window with a false flag;
     * the dialog has no negative button and closes on cancel.
     */
    fun showOpenDialog(title: String?, message: String?, landscapeId: String?) {
        val factory = AlertDialog.Builder(activityHost.activity)
        factory.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(Localizer.translate("Open"),
                DialogInterface.OnClickListener { dialog, which -> activityHost.appWindow.openLandscape(landscapeId, false) })
        val dialog = factory.create()
        dialog.show()
    }

    /**
     * The Update button goes to activityHost.openAppRatePage.
     */
    fun showUpdateDialog(title: String?) {
        val message = Localizer.translate("You need to update YoWindow")
        val b = AlertDialog.Builder(activityHost.activity)
        b.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
            .setPositiveButton(Localizer.translate("Update"),
                DialogInterface.OnClickListener { dialog, which -> activityHost.openAppRatePage() })
        val dialog = b.create()
        dialog.show()
    }

    /**
     * Each branch below that starts a guide returns, so at most one guide starts per call; branch
     * order is priority order.
     */
    fun startFirstGuide() {
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        firstGuideStarted = true

        val model = activityHost.appWindow
        // The flag is already set at this point, so a call that stops here cannot be repeated
        // later.
        if (model.hasOpenNativeWindows) return

        val locationManager = HostApp.instance.model.locationManager
        // Without a fixed home, the location search runs first, and the rest of startup is left to
        // fixedHomeGuideListener.
        if (locationManager.fixedHomeId == null) {
            val guide = InitialLocationSearchGuide(this)
            guide.onFinish.add(fixedHomeGuideListener)
            startGuide(guide)
            return
        }

        // Checked only after the location step, so the location search still runs when guides are
        // disabled.
        if (DisplayFlags.guidesDisabled) return

        val options = GeneralOptions

        if (!options.isTutorialComplete) {
            Logger.info("First TimeSwipeGuide()")
            val guide = TimeSwipeGuide(this)
            guide.onFinish.add(firstSwipeListener)
            startGuide(guide)
            return
        }

        if (!UiOptions.hud.isVisible && !options.isTutorialSwipeDownComplete) {
            val guide = SwipeTutorialController(this)
            guide.setStep(TutorialHudSwipeController.defaultMode)
            guide.isModal = true
            startGuide(guide)
            return
        }

        if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            if (inspectorStarted) {
                Log2.error("Inspector Tutorial was already started")
                return
            }

            inspectorStarted = true
            val guide = InspectorTutorialGuide(this)
            guide.onFinish.add(inspectorListener)
            startGuide(guide)
            return
        }

        // The consent task is started without returning, so the chain goes on to the next checks.
        if (HostApp.instance.getSettings().getBoolean("support_gdpr")) {
            val permission = activityHost.appWindow.getLocationPermissionController()
            if (permission != null && !permission.hasConsent()) {
                permission.createTask().start()
            }
        }

        var homeId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCollection.get(homeId)

        // run is inline, so the return inside is a return from startFirstGuide.
        run {
            var millis = TimeUtils.localNow(homeInfo.timeZone)
            if (homeInfo.isNotableDate(millis, 4) && options.haveFun.isEnabled && !PelsaLixOptions.pelsaLixModel.isWelcomeSeen) {
                val guide = PelsaLixGuide(this)
                startGuide(guide)
                return
            }
        }

        // When notifications are not allowed, pending landscapes are marked as notified so this
        // branch does not fire again.
        val model2 = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId)
        if (model2.isNotEmpty()) {
            if (NotificationOptions.canNotify()) {
                startGuide(NewLandscapesGuide(this))
                return
            } else {
                LocationLandscapeUtil.markAllLandscapesNotified(homeId)
            }
        }

        // If it cannot notify, the pending flag is cleared for the same reason as the branch
        // above.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (NotificationOptions.canNotify()) {
                val guide = NewLandscapesGuide(this)
                guide.launchOnStart = true
                startGuide(guide)
                return
            } else {
                GeneralSettings.setNewLandscapesNotificationPending(false)
            }
        }

        if (!options.wasLandscapeButtonTapped && !options.wasAnyLandscapeSelected) {
            val gdb = LandscapeDiscoveryGuide(this)
            startGuide(gdb)
            return
        }

        // This analytics event is logged on every call that gets this far, whether or not the
        // warning is shown.
        var installedOnExternalStorage = DeviceUtils.isInstalledOnExternalStorage(AppHolder.instance.getContext())
        val event2data = HashMap<String, String>()
        event2data.put("action", StringUtils.boolToString(installedOnExternalStorage))
        AnalyticsFacade.logEvent("externalStorage", event2data)
        if (options.toShowExternalStorageAlert && installedOnExternalStorage) {
            startGuide(ExternalStorageWarningGuide(this))
            return
        }

        // && binds tighter than ||, so the last clause reads (session count < 15 && not debug). A
        // release build at session 10 with no swipe progress takes the promo branch; at session 20
        // it falls to the swipe tutorial in the else branch.
        if ((options.wasHudSwipedUp && options.wasHudSwipedDown) || options.isTutorialSwipeDownComplete || options.isTutorialSwipeDownCancelled
                || GeneralSettings.getActivitySessionCount() < 15 && !BuildConfig.isDebug) {
            var ts = TimeUtils.nowGmt()
            var psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
            // False when the timestamp is unset. With psi at 100000 and now at 130000 the gap is
            // 30000 < 60000, so true, and the rate guide is held back.
            var showedLessMinuteAgo = !TimeUtils.isUnset(psiDisplayTimestamp) && (ts - psiDisplayTimestamp < 60000)
            // Requiring 25 or more sessions means that, outside debug builds, this guide is
            // reachable only through the swipe flags of the outer condition.
            if (!YoModel.avoidStoreLinking && options.isRateRequired && YoModel.isFree() && GeneralSettings.getActivitySessionCount() >= 25 && !showedLessMinuteAgo) {
                startGuide(HomeScreenGuide(this))
                return
            }

            if (showUpdatePromoIfNeeded()) return

            var isDaylight = homeInfo.isDaylight(TimeUtils.nowGmt())
            if (!options.wasPhotoLandscapeMade) {
                var threshold = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
                // A threshold of -1 switches the offer off; otherwise it waits until the session
                // count reaches the threshold, and only in home daylight.
                if (threshold != -1L && GeneralSettings.getActivitySessionCount() >= threshold && isDaylight) {
                    startGuide(PhotoLandscapeGuide(this))
                    return
                }
            }

            var m = YoModel
            if (m.remoteConfig.discountPercent > 0 && m.licenseManager.isFree() && HostApp.instance.freeModel.isSaleAvailable()) {
                var ts = TimeUtils.nowGmt()
                var lastSaleTime = options.lastSaleDate
                // 2592000000 ms is 30 days
                var novel = lastSaleTime == 0L || lastSaleTime + 2592000000L < ts
                if (novel) {
                    options.lastSaleDate = ts
                    GeneralOptions.setNextOfferLaunchCount("sale", 0)
                    GeneralOptions.setOfferLaunchDelta("sale", 4)
                }
                var threshold = GeneralOptions.getNextOfferLaunchCount("sale")
                if (threshold != -1L && GeneralSettings.getActivitySessionCount() >= threshold) {
                    startGuide(SaleDialogController(this))
                    return
                }
            }

            if (BackgroundLocationGuide.shouldShow(activityHost.activity)) {
                startGuide(BackgroundLocationGuide(this))
                return
            }

            if (AlarmNotificationGuide.isAlarmNotificationNeeded(activityHost.requireContext())) {
                startGuide(AlarmNotificationGuide(this))
                return
            }

            var threshold = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
            if (TemperatureNotificationPromo.shouldShow()
                    && threshold != -1L
                    && GeneralSettings.getActivitySessionCount() >= threshold) {
                startGuide(TemperatureNotificationPromo(this))
                return
            }

            // When notifications are disabled for the app, ExactAlarmPromo is started as a modal
            // guide.
            if (!DeviceUtils.areNotificationsEnabled(activityHost.requireContext())) {
                var guide = ExactAlarmPromo(this)
                guide.isModal = true
                startGuide(guide)
                return
            }

            if (AndroidQMigrationGuide.shouldShow(activityHost.activity)) {
                startGuide(AndroidQMigrationGuide(this))
                return
            }

            if (activityHost.appUpdateController != null
                    && FlexibleAppUpdateGuide.needUpdate()) {
                startGuide(FlexibleAppUpdateGuide(this))
                return
            }

            // Applies only to installs whose recorded version code is below 1078 that have not
            // seen the promo.
            if (options.installVersionCode < 1078 && !options.wasOpenAnyLandscapeSeen) {
                startGuide(OpenAnyLandscapePromo(this))
                return
            }

            if (!GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
                startGuide(FixWeatherButtonGuide(this))
                return
            }

        } else {
            // Without a swipe action and past the early-session window, a plain swipe tutorial
            // starts with no step set and not modal.
            startGuide(SwipeTutorialController(this))
        }
    }

    /**
     * The checkbox starts checked. OK stores its state into toShowExternalStorageAlert, so
     * unticking it stops future warnings; cancelling leaves the option unchanged.
     */
    private fun buildExternalStorageDialog() {
        var myLayout = View.inflate(activityHost.activity, R.layout.alert_check_box, null)
        var cb: CheckBox = myLayout.findViewById(R.id.alert_checkbox)
        cb.setChecked(true)
        cb.setText(Localizer.translate("Show again"))

        var factory = AlertDialog.Builder(activityHost.activity)
        var message = Localizer.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
        var title = Localizer.translate("YoWindow installed on an external storage.")
        factory.setMessage(message).setView(myLayout).setCancelable(true).setTitle(title)
                .setPositiveButton("OK",
                        DialogInterface.OnClickListener { dialog, which ->
                            GeneralOptions.toShowExternalStorageAlert = cb.isChecked
                        })
        var dialog = factory.create()
        dialog.show()
    }

    /**
     * Finishes right after showing the dialog, so the guide does not wait for the user's answer.
     */
    private inner class ExternalStorageWarningGuide(host: StartupTutorials) : Guide(host) {
        override fun onLaunch() {
            buildExternalStorageDialog()
            finish()
        }
    }

    /**
     * Ignores the event and works on currentGuide, which it disposes and clears itself; if no
     * guide is current it logs and stops.
     */
    private val inspectorListener = object : EventListener<Tutorial> {
        override fun onEvent(event: Tutorial) {
            val guide = currentGuide
            if (guide == null) {
                Logger.severe("Inspector tutorial was interrupted")
                return
            }

            val canceled = guide.isCancelled
            guide.dispose()
            currentGuide = null
            if (canceled) return

            val options = GeneralOptions
            if (options.wasLandscapeButtonTapped || options.wasAnyLandscapeSelected) return

            val gdb = LandscapeDiscoveryGuide(this@StartupTutorials)
            startGuide(gdb)
        }
    }


    /**
     * ourInstance records the live instance; creating a second one only logs an error and replaces
     * it. Launch shows the five-star dialog and finishes at once.
     */
    class HomeScreenGuide(host: StartupTutorials) : Guide(host) {

        init {
            if (ourInstance != null) {
                Log2.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun doFinish() {
            super.doFinish()
            ourInstance = null
        }

        override fun onLaunch() {
            val host = (screen as LandscapeContentFragment).fragment as MainFragment
            host.fiveStarDialogController.show()
            finish()
        }

        companion object {
            private var ourInstance: HomeScreenGuide? = null
        }
    }

    /**
     * On launch it posts to the GL thread controller, skips the work if already cancelled,
     * subscribes anchorListener to the inspector tutorial's finished signal and starts that
     * tutorial.
     */
    class InspectorTutorialGuide(host: StartupTutorials) : Guide(host) {

        init {
            if (ourInstance != null) {
                Log2.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun doFinish() {
            super.doFinish()
            ourInstance = null
        }

        override fun onLaunch() {
            screen.glThreadController.post {
                if (this.isCancelled) {
                    return@post
                }
                var host = this.screen as LandscapeContentFragment
                var hub = host.inspectorTutorial
                hub.finishedSignal.addListener(anchorListener)
                hub.start()
            }
        }

        /**
         * Unsubscribes itself, then posts finish() through the task runner instead of calling it
         * from inside the signal callback.
         */
        private val anchorListener = object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                if (isCancelled) {
                    return
                }

                var host = this@InspectorTutorialGuide.screen as LandscapeContentFragment
                var hub = host.inspectorTutorial
                hub.finishedSignal.removeListener(this)
                SystemContext.getInstance().taskRunner.post {
                    // Cancellation is checked again in the posted block, since the guide can be
                    // cancelled between posting and running.
                    if (isCancelled) {
                        return@post
                    }

                    if (isCancelled) {
                        return@post
                    }

                    finish()
                }
            }
        }

        companion object {
            private var ourInstance: InspectorTutorialGuide? = null
        }
    }

    /**
     * Returns true only when it has started a guide. It skips if this update was already seen or
     * if installVersionCode is above 1045.
     */
    private fun showUpdatePromoIfNeeded(): Boolean {
        val landscapeId = "com.yowindow.ocean"
        // The same key is checked with wasFeatureSeen and assigned to the guide's featureId.
        val id = landscapeId + "-update"
        val options = GeneralOptions
        if (options.wasFeatureSeen(id) || options.installVersionCode > 1045) return false
        val guide = NewLandscapeOfferItem(this, landscapeId, R.drawable.ocean_promo_512)
        guide.setCaptionText(Localizer.translate("Updated"))
        // The cast throws if the collection does not return a LandscapeInfo, and the next line
        // throws if the manifest has no name.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val title = info.manifest.name ?: throw IllegalStateException("Required value was null.")
        guide.setTitle(Localizer.translate(title) + " - " + Localizer.translate("Updated"))
        guide.setSummary("\uD83D\uDC33⛵\uD83D\uDEF3️ " + Localizer.translate("Fish and ships"))
        guide.featureId = id
        startGuide(guide)
        return true
    }

}
