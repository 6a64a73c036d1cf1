/*
 * Builds and shows the main screen's overflow popup menu and runs the command picked in it. open()
 * calls buildItems() to fill the shared items list from build flags, remote settings, the home
 * location, the license state and wallpaper support, then shows that list in a PopupWindow through
 * OverflowMenuAdapter. onItemClick finds the tapped entry by list position and dispatches on its
 * item id, while onClick handles the refresh, alarm and surprise buttons. attach() must run before
 * the menu is used, because it creates the debug and surprise dialogs and subscribes to weather
 * changes on the GL thread; detach() removes those subscriptions.
 */
package app.main

import android.annotation.SuppressLint
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import app.ads.RewardedVideoController
import app.compat.DeviceUtils
import app.core.AnalyticsFacade
import app.core.ThreadUtils as AppThreads
import app.core.BuildConfig
import app.core.CrashReporter
import app.debug2.Localizer
import settings.AppSettings
import app.dialogs.PaidFeatureDialog
import app.host2.HostApp
import app.prompt.AnalyticsCategories
import app.prompt.Log2
import app.prompt.SystemContext
import purchase.FullVersionLauncher
import app.core.TimeUtils
import util.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("RtlHardcoded")
class OverflowMenuController(
  val fragment: MainFragment) : View.OnClickListener {
    /**
     * Set by attach() and cleared by detach(); while it is null, updateCloudiness does nothing and
     * command 15 posts nothing.
     */
    private var glThreadController: ThreadController? = null
    private var popupWindow: PopupWindow? = null
    private lateinit var debugMenuController: DebugMenuDialog
    private lateinit var surpriseMenuController: SurpriseMenuController
    /**
     * Starts at 0, so the first configuration event (for example portrait, value 1) counts as a
     * change and closes an open popup.
     */
    private var orientation = 0
    /**
     * True only after the weather listener has been added on the GL thread, so detach() removes it
     * only when it was actually added.
     */
    private var weatherListening = false
    /**
     * Written through setCloudy on the background thread and read by isCloudy().
     */
    private var cloudy = false
    /**
     * Filled by buildItems() and given to the adapter; onItemClick indexes it by the adapter
     * position, so it must not change while the popup is shown.
     */
    private val items = ArrayList<SurpriseMenuItem>()

    private val orientationListener = object : EventListener<ConfigurationChangeEvent?> {
        override fun onEvent(e: ConfigurationChangeEvent?) {
            val old = orientation
            // we listen to main activity change event to dismiss overflow menu
            // but we dismiss only when orientation property really changed
            orientation = checkNotNull(e).configuration.orientation
            // Other configuration changes, such as locale or night mode, leave the popup open.
            if (orientation == old) return
            if (popupWindow != null) {
                dismiss()
            }
        }
    }

    val activity: MainActivity
        get() = fragment.mainActivity

    private val itemClickListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }

    private val chatUrl: String?
        get() {
            // Resolves the home location to its city id and strips the prefix that stripGnOrNull
            // handles; a null id matches none of the cases below.
            val cityId = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(YoModel.locationManager.resolveHomeId()))
            // chat links for specific cities
            if ("498817" == cityId) {
                return "https://t.me/joinchat/PLACEHOLDER_A"
            }
            if ("524901" == cityId) {
                return "https://t.me/joinchat/PLACEHOLDER_B"
            }
            if ("703448" == cityId) {
                return "https://t.me/joinchat/PLACEHOLDER_C"
            }
            // Any other home city has no chat link, and openChat then records an error and opens
            // nothing.
            return null
        }

    init {
        // Registered for the controller's whole life and removed only in detach().
        activity.configChanges.add(orientationListener)
    }

    /**
     * Rebuilds the menu from scratch on each call. The order of the adds below is the order on
     * screen, and each entry's first argument is the command id that onItemClick dispatches on.
     */
    private fun buildItems() {
        val configuration: Configuration = fragment.requireActivity().resources.configuration
        val orientation = configuration.orientation
        val remoteConfig = HostApp.getInstance().settings

        items.clear()
        var item: SurpriseMenuItem

        // The Test and Debug entries appear together whenever either debug flag is set.
        if (BuildConfig.DEBUG || DebugOptions.isDebugMode) {
            item = SurpriseMenuItem(101, -1, "Test")
            item.emoji = "\uD83D\uDE80"
            items.add(item)
        }

        if (DebugOptions.isDebugMode || BuildConfig.DEBUG) {
            item = SurpriseMenuItem(102, -1, "Debug")
            item.emoji = "\uD83C\uDF5E"
            items.add(item)
        }

        if (BuildConfig.PRO_FEATURES) {
            if (BuildConfig.STORE_SHOTS) {
                item = SurpriseMenuItem(14, -1, Localizer.translate("Store shots"))
                items.add(item)
            }
            if (BuildConfig.VIDEO_CAPTURE) {
                item = SurpriseMenuItem(15, -1, Localizer.translate("Video capture"))
                items.add(item)
            }
        }

        // Locations is offered only on tablets held in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppSettings.DeviceType.isTablet()) {
            item = SurpriseMenuItem(
                21, R.drawable.ic_location_city_grey_24dp,
                Localizer.translate("Locations")
            )
            items.add(item)
        }
        if (remoteConfig.getBoolean("show_landscape_menu_item")) {
            item = SurpriseMenuItem(
                17, R.drawable.ic_landscape_gray600_24dp,
                Localizer.translate("Landscape")
            )
            items.add(item)
        }
        item = SurpriseMenuItem(20, R.drawable.ic_cloud_queue_grey_24dp, Localizer.translate("Weather"))
        items.add(item)

        // radar/map
        val homeInfo: LocationInfo? = fragment.getHomeLocationInfo()

        var isUsa = homeInfo?.isUsa() ?: false
        val isForecaRadarEnabled = remoteConfig.getBoolean("foreca_radar_enabled")
        // Radar or map is offered when the remote flag allows it or the home location is in the
        // USA; Amazon builds never show it.
        var isRadarMapAvailable = isForecaRadarEnabled || isUsa

        if (YoModel.store == Store.AMAZON) {
            isRadarMapAvailable = false
        }
        var radarMapIcon: Int = R.drawable.ic_map_grey600_24dp
        var radarMapTitle = Localizer.translate("Map")
        // Only the icon and title depend on the country. For example, a non-USA home in a listed
        // country with the remote flag off gets the Radar title, but no entry is added because
        // isRadarMapAvailable is false.
        if (isUsa || homeInfo != null && LocationConstants.isForecaRadarCountry(homeInfo.countryId)) {
            radarMapIcon = R.drawable.ic_radar_grey600_24dp
            radarMapTitle = Localizer.translate("Radar")
        }
        if (isRadarMapAvailable) {
            item = SurpriseMenuItem(12, radarMapIcon, radarMapTitle)
            items.add(item)
        } // if isRadarAvailable

        val settingsTitle = Localizer.translate("Options")

        item = SurpriseMenuItem(
            1, R.drawable.ic_settings_vector_grey600_24dp,
            if (settingsTitle == "Options") "Settings" else settingsTitle
        )
        items.add(item)
        items.add(SurpriseMenuItem.createSeparator())

        item = SurpriseMenuItem(2, R.drawable.ic_share_grey600_24dp, Localizer.translate("Share"))
        items.add(item)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && YoModel.store != Store.AMAZON) {
            var canHandleWallpapers: Boolean
            val wallpaperManager = WallpaperManager.getInstance(fragment.activity)
            if (wallpaperManager != null) {
                var info: WallpaperInfo? = null
                try {
                    info = wallpaperManager.wallpaperInfo
                } catch (ignored: java.lang.Exception) {
                }
                // The wallpaper entry is hidden while this app's wallpaper service is the live
                // wallpaper and an activity is resumed.
                val isWallpaperInUse = info != null && "yo.wallpaper.Wallpaper" == info.serviceName &&
                        HostApp.getInstance().hasResumedActivities()
                val component = ComponentName(fragment.requireActivity().getPackageName(), "yo.wallpaper.Wallpaper")
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
                // The entry also needs an activity that can handle the live-wallpaper chooser
                // intent for this app's component.
                val handleIntent = DeviceUtils.canHandleIntent(fragment.requireActivity(), intent)
                canHandleWallpapers = !isWallpaperInUse && handleIntent
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed) {
                        canHandleWallpapers = false
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported()) {
                        canHandleWallpapers = false
                    }
                } catch (ignored: java.lang.Exception) {
                    canHandleWallpapers = false
                }
                if (canHandleWallpapers) {
                    item = SurpriseMenuItem(
                        5, R.drawable.ic_now_wallpaper_grey600_24dp,
                        Localizer.translate("Set As Wallpaper")
                    )
                    items.add(item)
                }
            }
        } // android version is equal or gt JELLY_BEAN

        if (!YoModel.avoidStoreLinking) {
            val generalOptions = GeneralOptions
            // Rate is shown while rating is still required, or while an earlier rate click has not
            // yet expired.
            if (generalOptions.isRateRequired || !generalOptions.isRateClickedExpired) {
                val label = Localizer.translate("Rate YoWindow")
                items.add(SurpriseMenuItem(10, R.drawable.ic_heart_outline_grey600_24dp, label))
            }
        }

        items.add(SurpriseMenuItem(11, R.drawable.ic_ambulance, Localizer.translate("Problem?")))

        val model = YoModel
        val licenseManager = model.licenseManager
        // The full-version entry is shown to free users outside the trial, and never in store-shot
        // or video-capture builds.
        if (licenseManager.isFree() && !licenseManager.isTrial()) {
            if (! (BuildConfig.STORE_SHOTS || BuildConfig.VIDEO_CAPTURE )) {
                val tags =
                    arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
                // One of the four phrases is picked at random each time the menu is built; the
                // untranslated phrase is kept in tag so the click event can report which one was
                // shown.
                val index: Int = RandomUtils.index(tags.toList())
                val tag = tags[index]
                val translatedTag: String = Localizer.translate(tag)
                val item1 = SurpriseMenuItem(18, 2, R.drawable.ic_yowindow_circle_icon, translatedTag)
                item1.tag = tag
                val discountPercent = model.remoteConfig.discountPercent
                // With a non-zero discount and an active free model, the title becomes the sale
                // text, for example "Sale! 30% off" when discountPercent is 30, and the entry gets
                // a separator.
                if (discountPercent != 0L && HostApp.getInstance().freeModel.isActive) {
                    val title: String = Localizer.format("Sale! {0}% off", discountPercent.toString())
                    item1.title = title
                    item1.endTime = 4281313536L
                    item1.startTime = 4294967295L
                    item1.separator = true
                }
                items.add(item1)
            }
        }

        val notificationText = remoteConfig.getString("overflow_notification_text")
        // A missing or empty notification text means no notification entry is added.
        if ("" == notificationText || notificationText == null) {
            return
        }
        val isAd = !remoteConfig.getBoolean("overflow_notification_not_ad")
        // The notification counts as an ad unless the remote flag says otherwise, and ads are not
        // shown to users who hold a non-free license.
        if (isAd && !licenseManager.isFree()) {
            return
        }
        val overflowNotificationIcon: Int = if (isAd) 2 else 0
        items.add(SurpriseMenuItem(16, overflowNotificationIcon, R.drawable.ic_yowindow_24, Localizer.translate(notificationText)))
    }

    /**
     * The popup reference is cleared, but the fragment is notified on every call, even when no
     * popup was held.
     */
    private fun dismiss() {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
            popupWindow = null
        }
        fragment.onOverflowMenuDismissed()
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val remoteConfig = HostApp.getInstance().settings
        val item = items[position]
        // Entries of kind 1 do nothing and leave the popup open.
        if (item.kind == 1) return
        val yoModel = YoModel
        val licenseManager = yoModel.licenseManager
        val commandId = item.itemId
        val appWindow = fragment.appWindow

        if (commandId == 12) {
            // Unlimited, trial and pro builds open the radar directly; everyone else goes through
            // the paid-feature dialog below.
            if (licenseManager.isUnlimited || licenseManager.isTrial() || BuildConfig.PRO_FEATURES) {
                fragment.openRadar()
            } else {
                val now = TimeUtils.currentTimeMillis()
                val options = GeneralOptions
                var lastUseTimestamp = options.radarLastUseTimestamp
                if (BuildConfig.DEBUG) options.radarTrialDaysLeft = 0
                var daysLeft = options.radarTrialDaysLeft
                // Uses up one trial day per call when the last use is recorded and falls on a
                // different day. For example, 3 days left and a last use one day ago store 2.
                if (daysLeft != 0 && TimeUtils.deltaDays(lastUseTimestamp, now) != 0.toLong() && lastUseTimestamp != 0L) {
                    daysLeft--
                    options.radarTrialDaysLeft = daysLeft
                }
                val dialog = PaidFeatureDialog(fragment, "${Localizer.translate("Radar")}/${Localizer.translate("Map")}",
                        Localizer.translate("See where rain and clouds are moving."),
                        3)
                dialog.imageResId = R.drawable.radar_preview
                dialog.setImageSource("http://cdn.example/img/forever/radar_preview", "ru")
                dialog.notNowVisible = false
                dialog.trialDaysLeft = daysLeft
                if (daysLeft < 0) {
                    CrashReporter.setIntKey("daysLeft", daysLeft)
                    CrashReporter.recordException((Exception("daysLeft < 0")))
                }
                if (BuildConfig.DEBUG) {
                    lastUseTimestamp = 0L
                }
                // The rewarded video is prepared unless the last use was within the last 30
                // minutes. For example, with 2 days left and a last use 10 minutes ago nothing is
                // prepared, but a last use 2 hours ago prepares the video.
                if ((daysLeft > 0 && !BuildConfig.DEBUG || !TimeUtils.isSet(lastUseTimestamp)) &&
                    !((now - lastUseTimestamp).toDouble() > (30 * 60 * 1000).toDouble())
                ) {

                } else {
                    dialog.initRewardedVideo()
                }
                // The radar opens only from the dialog's callback, which first stores the time of
                // this use for the trial checks above.
                dialog.show { run {
                        options.radarLastUseTimestamp = now
                        fragment.openRadar()
                    }
                }
            }
        }
        // The radar command has no case here, so after the dialog is shown the popup is simply
        // dismissed below.
        when (commandId) {
            14 -> appWindow.getScreenshotController().showShotMenu()
            15 -> if (glThreadController != null) {
                // Screenshot capture has to run on the GL thread, so the call is posted there.
                glThreadController!!.post {
                    appWindow.getScreenshotController().takeNext()
                }
            }
            17 -> {
                val value1 = HashMap<String, String>()
                value1.put("name", "menu_open_landscape")
                AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, value1)
                fragment.landscapeOrganizerController.openOrganizer()
            }
            21 -> fragment.openLocations()
            20 -> fragment.openWeatherSettings()
            1 -> fragment.openSettings()
            2 -> this.shareApp()
            4 -> updateWeather()
            10 -> {
                val value = HashMap<String, String>()
                value.put("name", "menu_rate")
                AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, value)

                val generalOptions = GeneralOptions
                val now = TimeUtils.currentTimeMillis()
                generalOptions.rateClickedGmt = now
                // When the remote five-star flag is off, the rating or store page opens directly
                // instead of the five-star dialog.
                if (!remoteConfig.getBoolean("five_star_trick")) {
                    fragment.openRatingOrStore()
                    return
                }
                fragment.fiveStarDialogController.show()
            }
            5 -> {
                val value = HashMap<String, String>()
                value.put("name", "menu_open_wallpaper")
                AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, value)
                fragment.openLiveWallpaper()
            }
            16 -> {
                val url = remoteConfig.getString("overflow_notification_url")
                // A missing URL makes the tap do nothing, and a URL that no app can open shows an
                // error toast.
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData((Uri.parse(url)))
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            11 -> fragment.showHelp()
            18 -> {
                // A discount opens the sale screen even when the free model is inactive, which is
                // the case where buildItems kept the plain title.
                if (yoModel.remoteConfig.discountPercent != 0L) {
                    FullVersionLauncher.openSale(fragment.requireActivity(), false)
                } else {
                    val value2 = HashMap<String, String>()
                    value2.put("label", item.tag ?: "")
                    AnalyticsFacade.logEvent("menu_buy_unlimited_click", value2)
                    FullVersionLauncher.open(fragment.requireActivity(), 0)
                }
            }
            22 -> {
                openChat()
            }

            101 -> fragment.testController.runTests()
            102 -> debugMenuController.show()
        }
        // Closes the popup after every handled command, including ids that match no case.
        dismiss()
        return
    }

    private fun shareApp() {
        val value = HashMap<String, String>()
        value.put("name", "menu_share")
        AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, value)
        fragment.shareLandscape()
    }

    private fun updateWeather() {
        Log2.info("OverflowMenuController.onUpdateWeather()")
        val value = HashMap<String, String>()
        value.put("name", "menu_update_weather")
        AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, value)
        fragment.appWindow.refreshWeather()
    }

    private fun onPopupDismissed() {
        dismiss()
    }

    /**
     * chatUrl depends on the current home location, so it is read again on each call.
     */
    private fun openChat() {
        val url = chatUrl
        if (url == null) {
            CrashReporter.recordException(IllegalStateException("chat url is null"))
            return
        }
        DeviceUtils.openUrl(url)
    }

    /**
     * Reads the sky on the window's thread (skipped once it is disposed) and hands the result to
     * the background thread so the flag is written there.
     */
    private fun updateCloudiness() {
        // Returns at once after detach(), because detach() clears the controller.
        val glThreadController = glThreadController ?: return
        if (glThreadController.isDisposed()) return
        val sky = fragment.appWindow.glModel.momentModel.weather.sky
        val clouds = sky.clouds
        val value = clouds.value
        // Only the three listed cloud values count as cloudy; anything else, including an unset
        // value, stores false.
        val isCloudy = value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
        AppThreads.getBackgroundThread().post { setCloudy(isCloudy) }
    }

    /**
     * Runs on each weather change and recomputes the cloudy flag.
     */
    private val weatherListener = object: EventListener<Event2> {
        override fun onEvent(e: Event2) {
            updateCloudiness()
        }
    }

    /**
     * Must run before open(), onItemClick or onClick, since they use the dialogs created here.
     */
    fun attach() {
        val appWindow1 = fragment.appWindow
        // Both dialogs are created again on each attach.
        debugMenuController = DebugMenuDialog(appWindow1)
        surpriseMenuController = SurpriseMenuController(this)
        val appWindow = appWindow1
        val taskRunner = appWindow.glThreadController
        taskRunner.post {
            val t = glThreadController
            if (t != null && t.isDisposed()) return@post
            updateCloudiness()
            weatherListening = true
            appWindow.glModel.momentModel.weather.onChange.add(weatherListener)
        }
        // Assigned after posting, so the posted block may see either null or this controller when
        // checking whether the thread is disposed.
        glThreadController = taskRunner

    }

    /**
     * Undoes attach() and removes the configuration listener; it does not close an open popup.
     */
    fun detach() {
        activity.configChanges.remove(this.orientationListener)
        if (weatherListening) {
            weatherListening = false
            fragment.appWindow.glModel.momentModel.weather.onChange.remove(weatherListener)
        }
        glThreadController = null
    }

    /**
     * Opens the alarm list activity.
     */
    fun openAlarmSettings() {
        Log2.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.launch(activity)
    }

    /**
     * Items are rebuilt before the open-popup check, so a second call while the popup is shown
     * only logs a warning.
     */
    fun open() {
        Log2.info("OverflowMenuController.open()")
        buildItems()
        if (popupWindow != null) {
            Log2.warn("Popup menu is already open")
            return
        }
        // Runs pending work in the shared task runner before the menu view is created.
        SystemContext.getInstance().taskRunner.flush()
        val inflater = fragment.layoutInflater
        val view: View = inflater.inflate(R.layout.overflow_menu_layout, null)
        view.findViewById<View>(R.id.refresh).setOnClickListener(this)
        view.findViewById<View>(R.id.alarm).setOnClickListener(this)
        view.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val listView = view.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(
                activity,
                items)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(itemClickListener)
        // Measures every row to find the widest one; the list is made 5% wider, so a 200 px
        // maximum gives a 210 px list.
        val width: Int = Companion.measureMaxWidth(fragment.requireActivity(), adapter)
        val marginValue = 1.05f
        listView.layoutParams.width = (width * marginValue).toInt()
        val popupWindow1 = PopupWindow(fragment.activity)
        popupWindow1.contentView = view
        popupWindow1.setWidth(500)
        popupWindow1.setHeight(500)
        // A focusable popup that is outside-touchable closes on a touch outside it or on the back
        // key, and either way onDismiss runs.
        popupWindow1.isFocusable = true
        popupWindow1.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow1.isOutsideTouchable = true
        popupWindow1.elevation = 8f
        popupWindow1.setWindowLayoutMode(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow1.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                onPopupDismissed()
            }
        })
        val anchor = fragment.requireActivity().findViewById<View>(R.id.main_content)
        val d = 4
        // A 4 dp inset converted to pixels; at a density of 2.5 the popup sits 10 px from the top
        // corner.
        val margin = (d * fragment.appWindow.glView.stage.uiManager.density).toInt()
        popupWindow1.animationStyle = R.style.PopupAnimation
        try {
            // Anchors the popup to the top-right corner, or to the top-left in right-to-left
            // locales.
            popupWindow1.showAtLocation(anchor, (
                    (if (Localizer.rightToLeft) Gravity.LEFT else Gravity.RIGHT) or Gravity.TOP), margin, margin)
        } catch (e: Exception) {
            // If the popup cannot be shown, the error is only logged and the popup is still
            // stored.
            Log2.error(e)
        }
        popupWindow = popupWindow1
        // The rewarded-video state is reset each time the menu opens.
        RewardedVideoController.reset()
    }

    fun setCloudy(isCloudy: Boolean) {
        cloudy = isCloudy
    }

    fun isCloudy(): Boolean {
        return cloudy
    }

    override fun onClick(view: View) {
        // Each header button closes the popup before it acts.
        when {
            view.id == R.id.refresh -> {
                dismiss()
                updateWeather()
            }
            view.id == R.id.alarm -> {
                dismiss()
                openAlarmSettings()
            }
            view.id == R.id.surprise -> {
                dismiss()
                surpriseMenuController.showMenu()
            }
        }
    }

    companion object {
        /**
         * Returns the widest measured row in pixels, or 0 for an empty adapter.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val maxCount = adapter.getCount()
            var v: View? = null
            var maxWidth = 0
            val container = FrameLayout(context)
            for (i in 0..<maxCount) {
                // Passes back the previous row as the convertView so the adapter can reuse it, and
                // uses a throwaway FrameLayout as the parent.
                v = adapter.getView(i, v, container)
                // Both measure specs are 0, which is an unspecified spec, so each row reports the
                // width it wants.
                v!!.measure(0, 0)
                val width = v.getMeasuredWidth()
                if (width > maxWidth) {
                    maxWidth = width
                }
            }
            return maxWidth
        }
    }
}
