package app.guides

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.compat.DeviceUtils
import app.compat.NotificationUtils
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
import app.startup.StartupWindow
import app.startup.TutorialBase
import app.core.TimeUtils
import app.util.StringUtils
import app.wallpaper.NotificationOptions
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.guide.Guide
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

/**
 * Runs the startup guide sequence. At most one guide is queued per pass, and each step returns as
 * soon as it adds one, so the order of the checks sets their priority.
 */
class StartupTutorials(win: StartupWindow) : TutorialBase(win) {
    private var inspectorStarted = false
    private var firstGuideStarted = false

    val activityHost: MainFragment
        get() = (host as LandscapeContentFragment).fragment as MainFragment

    private val fixedHomeGuideListener = object : EventListener<Guide?> {
        override fun onEvent(event: Guide?) {
            // Aborted and finished guides both arrive here; the guide is disposed either way, and
            // only a normal finish moves on to the next guide.
            val canceled = (event as Guide).isAborted
            event.dispose()
            if (canceled) return

            // The fixed-home guide runs before these flags are checked in startFirstGuide, so they
            // are checked again here before the time swipe guide is chained.
            if (!DisplayFlags.guidesDisabled && !GeneralOptions.isTutorialComplete) {
                Logger.info("Initial TimeSwipeGuide()")
                val guide = TimeSwipeGuide(this@StartupTutorials)
                guide.autoStart = true
                guide.onFinishSignal.add(firstSwipeListener)
                addGuide(guide)
            }
        }
    }

    override fun showSwipeDownGuideIfNeeded() {
        // Keeps a second swipe-down guide from being stacked on one that is already current.
        if (currentGuide is SwipeDownGuide) return

        val guide = SwipeDownGuide(this)
        guide.position = GuidePosition.createDefault()
        guide.isModal = true
        addGuide(guide)
    }

    private val firstSwipeListener = object : EventListener<Guide?> {
        override fun onEvent(event: Guide?) {
            val canceled = (event as Guide).isAborted
            event.dispose()
            if (canceled) return

            val options = GeneralOptions

            // The inspector step is shared with startFirstGuide; the inspectorStarted flag stops
            // it from being queued twice within this instance.
            if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
                if (inspectorStarted) {
                    Log2.error("Inspector tutorial was already started")
                    return
                }
                inspectorStarted = true
                val guide = InspectorTutorialGuide(this@StartupTutorials)
                guide.onFinishSignal.add(inspectorListener)
                addGuide(guide)
                return
            }

            // The guide dialog is offered only to users who have never opened or picked a
            // landscape.
            if (options.wasLandscapeButtonTapped || options.wasAnyLandscapeSelected) {
                return
            }

            val gdb = GuideDialogBuilder(this@StartupTutorials)
            addGuide(gdb)
        }
    }

    fun showOpenDialog(title: String?, message: String?, landscapeId: String?) {
        val factory = AlertDialog.Builder(activityHost.activity)
        factory.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(Localizer.translate("Open"),
                DialogInterface.OnClickListener { dialog, which -> activityHost.appWindow.openLandscape(landscapeId, false) })
        val dialog = factory.create()
        dialog.show()
    }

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
     * May be called only once per instance; a second call throws. The flag is set before the early
     * returns, so a pass that shows nothing still counts.
     */
    fun startFirstGuide() {
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        firstGuideStarted = true

        val model = activityHost.appWindow
        if (model.overlayController.isOpen()) return

        val locationManager = HostApp.instance.model.locationManager
        // Without a fixed home, the fixed-home guide comes first, and its listener continues the
        // chain when it finishes.
        if (locationManager.fixedHomeId == null) {
            val guide = FixedHomeGuide(this)
            guide.onFinishSignal.add(fixedHomeGuideListener)
            addGuide(guide)
            return
        }

        if (DisplayFlags.guidesDisabled) return

        val options = GeneralOptions

        if (!options.isTutorialComplete) {
            Logger.info("First TimeSwipeGuide()")
            val guide = TimeSwipeGuide(this)
            guide.onFinishSignal.add(firstSwipeListener)
            addGuide(guide)
            return
        }

        if (!UiOptions.hud.isVisible && !options.isTutorialSwipeDownComplete) {
            val guide = SwipeDownGuide(this)
            guide.position = GuidePosition.createDefault()
            guide.isModal = true
            addGuide(guide)
            return
        }

        if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            if (inspectorStarted) {
                Log2.error("Inspector Tutorial was already started")
                return
            }

            inspectorStarted = true
            val guide = InspectorTutorialGuide(this)
            guide.onFinishSignal.add(inspectorListener)
            addGuide(guide)
            return
        }

        // The consent request does not return, so a guide below may still be queued in the same
        // pass.
        if (HostApp.instance.getSettings().isEnabled("support_gdpr")) {
            val permission = activityHost.appWindow.consentController
            if (permission != null && permission.isConsentRequired()) {
                permission.requestConsent(activityHost)
            }
        }

        var homeId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCollection.get(homeId)

        run {
            var millis = TimeUtils.localNow(homeInfo.timeZone)
            // The egg hunt guide is shown only on the matching notable date in the home location's
            // local time, with fun enabled and the welcome not yet seen.
            if (homeInfo.isNotableDate(millis, 4) && options.haveFun.isEnabled && !PelsaLixOptions.pelsaLixModel.isWelcomeSeen) {
                val guide = PelsaLixGuide(this)
                addGuide(guide)
                return
            }
        }

        val model2 = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId)
        // When notifications are blocked, the landscapes are marked as notified so that the same
        // list is not offered again on every start.
        if (model2.isNotEmpty()) {
            if (NotificationOptions.canNotify()) {
                addGuide(NewLandscapesGuide(this))
                return
            } else {
                LocationLandscapeUtil.markAllLandscapesNotified(homeId)
            }
        }

        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (NotificationOptions.canNotify()) {
                val guide = NewLandscapesGuide(this)
                guide.instant = true
                addGuide(guide)
                return
            } else {
                // The pending flag is cleared for the same reason when notifications are blocked.
                GeneralSettings.isNewLandscapesNotificationPending() = false
            }
        }

        if (!options.wasLandscapeButtonTapped && !options.wasAnyLandscapeSelected) {
            val gdb = GuideDialogBuilder(this)
            addGuide(gdb)
            return
        }

        var installedOnExternalStorage = DeviceUtils.isInstalledOnExternalStorage(AppHolder.instance.getContext())
        val event2data = HashMap<String, String>()
        // Logged on every pass that gets this far, whether or not the alert is then shown.
        event2data.put("action", StringUtils.boolToString(installedOnExternalStorage))
        AnalyticsFacade.logEvent("externalStorage", event2data)
        if (options.toShowExternalStorageAlert && installedOnExternalStorage) {
            addGuide(ExternalStorageWarningGuide(this))
            return
        }

        // Promos run only after the HUD swipe tutorial is done or skipped, or during the first 15
        // sessions in non-debug builds. Otherwise a swipe-down guide is queued instead.
        if ((options.wasHudSwipedUp && options.wasHudSwipedDown) || options.isTutorialSwipeDownComplete || options.isTutorialSwipeDownCancelled
                || GeneralSettings.getActivitySessionCount() < 15 && !BuildConfig.isDebug) {
            var ts = TimeUtils.nowGmt()
            var psiDisplayTimestamp = AdsSettings.psiDisplayTimestamp
            // A timestamp set under 60000 ms (one minute) ago blocks the rate prompt, so it does
            // not follow directly after another display.
            var showedLessMinuteAgo = !TimeUtils.isUnset(psiDisplayTimestamp) && (ts - psiDisplayTimestamp < 60000)
            if (!YoModel.avoidStoreLinking && options.isRateRequired && YoModel.isFree() && GeneralSettings.getActivitySessionCount() >= 25 && !showedLessMinuteAgo) {
                addGuide(HomeScreenGuide(this))
                return
            }

            if (showUpdatePromoIfNeeded()) return

            var isDaylight = homeInfo.isDaylight(TimeUtils.nowGmt())
            if (!options.wasPhotoLandscapeMade) {
                var threshold = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
                // A threshold of -1 disables the offer; otherwise the offer waits until the
                // session count reaches it.
                if (threshold != -1L && GeneralSettings.getActivitySessionCount() >= threshold && isDaylight) {
                    addGuide(PhotoLandscapeGuide(this))
                    return
                }
            }

            var m = YoModel
            if (m.remoteConfig.discountPercent > 0 && m.getLicenseManager().isFree && HostApp.instance.freeModel.isSaleAvailable()) {
                var ts = TimeUtils.nowGmt()
                var lastSaleTime = options.lastSaleDate
                // 2592000000 ms is 30 days
                var novel = lastSaleTime == 0L || lastSaleTime + 2592000000L < ts
                // A new sale period starts when no sale date is stored or the last one is over 30
                // days old. The threshold is then reset to 0, so the promo can show on this very
                // pass.
                if (novel) {
                    options.lastSaleDate = ts
                    GeneralOptions.setNextOfferLaunchCount("sale", 0)
                    GeneralOptions.setOfferLaunchDelta("sale", 4)
                }
                var threshold = GeneralOptions.getNextOfferLaunchCount("sale")
                if (threshold != -1L && GeneralSettings.getActivitySessionCount() >= threshold) {
                    addGuide(SalePromo(this))
                    return
                }
            }

            if (BackgroundLocationGuide.shouldShow(activityHost.activity)) {
                addGuide(BackgroundLocationGuide(this))
                return
            }

            if (AppSettings.shouldShow(activityHost.context)) {
                addGuide(AppSettings(this))
                return
            }

            var threshold = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
            if (TemperatureNotificationPromo.isAvailable()
                    && threshold != -1L
                    && GeneralSettings.getActivitySessionCount() >= threshold) {
                addGuide(TemperatureNotificationPromo(this))
                return
            }

            // Queued whenever notifications are disabled, so it comes before every check below it.
            if (!NotificationUtils.areNotificationsEnabled(activityHost.requireContext())) {
                var guide = ExactAlarmPromo(this)
                guide.isModal = true
                addGuide(guide)
                return
            }

            if (AndroidQMigrationGuide.shouldShow(activityHost.activity)) {
                addGuide(AndroidQMigrationGuide(this))
                return
            }

            if (activityHost.appUpdateController != null
                    && FlexibleAppUpdateGuide.needUpdate()) {
                addGuide(FlexibleAppUpdateGuide(this))
                return
            }

            // Only installs first made before version code 1078 get this promo.
            if (options.installVersionCode < 1078 && !options.wasOpenAnyLandscapeSeen) {
                addGuide(OpenAnyLandscapePromo(this))
                return
            }

            if (!GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
                addGuide(ReportWeatherButtonGuide(this))
                return
            }

        } else {
            addGuide(SwipeDownGuide(this))
        }
    }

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

    private inner class ExternalStorageWarningGuide(host: StartupTutorials) : StartupGuide(host) {
        override fun onActivate() {
            buildExternalStorageDialog()
            // The dialog is shown and the guide finishes at once, so the dialog outlives the
            // guide.
            finish()
        }
    }

    private val inspectorListener = object : EventListener<Guide?> {
        override fun onEvent(event: Guide?) {
            // The guide is read from currentGuide, not from the event; a null here means the
            // tutorial was replaced or cleared.
            val guide = currentGuide
            if (guide == null) {
                Logger.severe("Inspector tutorial was interrupted")
                return
            }

            val canceled = guide.isAborted
            guide.dispose()
            // Cleared by hand so that the guide dialog added below is not blocked by the disposed
            // guide.
            currentGuide = null
            if (canceled) return

            val options = GeneralOptions
            if (options.wasLandscapeButtonTapped || options.wasAnyLandscapeSelected) return

            val gdb = GuideDialogBuilder(this@StartupTutorials)
            addGuide(gdb)
        }
    }


    /**
     * ourInstance only tracks the live instance. A duplicate is logged, not refused, and the newer
     * one wins.
     */
    class HomeScreenGuide(host: StartupTutorials) : StartupGuide(host) {

        init {
            if (ourInstance != null) {
                Log2.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun onDeactivate() {
            super.onDeactivate()
            ourInstance = null
        }

        override fun onActivate() {
            val host = (window as LandscapeContentFragment).fragment as MainFragment
            host.fiveStarDialogController.open()
            finish()
        }

        companion object {
            private var ourInstance: HomeScreenGuide? = null
        }
    }

    class InspectorTutorialGuide(host: StartupTutorials) : StartupGuide(host) {

        init {
            if (ourInstance != null) {
                Log2.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun onDeactivate() {
            super.onDeactivate()
            ourInstance = null
        }

        override fun onActivate() {
            // Deferred and then checked for cancellation, because the guide may be cancelled
            // before the callback runs.
            window.threadController.runLater {
                if (this.cancelled) {
                    return@runLater
                }
                var host = this.window as LandscapeContentFragment
                var hub = host.dayNightHandler
                hub.onStateChange.addListener(anchorListener)
                hub.start()
            }
        }

        private val anchorListener = object : EventListener<Event2?> {
            override fun onEvent(event: Event2?) {
                if (cancelled) {
                    return
                }

                var host = this@InspectorTutorialGuide.window as LandscapeContentFragment
                var hub = host.dayNightHandler
                // Removed on the first state change, so the guide reacts only once.
                hub.onStateChange.removeListener(this)
                // finish() is posted rather than called inside the event dispatch, and is checked
                // again for an abort or cancel made in the meantime.
                SystemContext.instance.taskRunner.post {
                    if (isAborted) {
                        return@post
                    }

                    if (cancelled) {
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

    private fun showUpdatePromoIfNeeded(): Boolean {
        val landscapeId = "com.yowindow.ocean"
        val id = landscapeId + "-update"
        val options = GeneralOptions
        // Shown only once, and only to installs first made at version code 1045 or lower.
        if (options.wasFeatureSeen(id) || options.installVersionCode > 1045) return false
        val guide = LandscapeUpdatePromo(this, landscapeId, R.drawable.ocean_promo_512)
        guide.setCaptionText(Localizer.translate("Updated"))
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // A landscape without a manifest name throws here instead of showing a blank title.
        val title = info.manifest.name ?: throw IllegalStateException("Required value was null.")
        guide.setTitle(Localizer.translate(title) + " - " + Localizer.translate("Updated"))
        guide.setSummary("\uD83D\uDC33⛵\uD83D\uDEF3️ " + Localizer.translate("Fish and ships"))
        guide.setPromoId(id)
        addGuide(guide)
        return true
    }

}
