/*
 * Builds and lays out the TV version of the HUD on top of BaseHudView. buildViews runs first and
 * creates the sub-controllers, the forecast panel, the time bar, a row of TV action buttons and
 * the time indicator, then subscribes to option changes. doLayout runs after it on every pass and
 * stacks these views top to bottom with a running y, then sizes the HUD and places the overlay
 * views. setHudProgress slides the button row using the start and target X that doLayout stores,
 * and doBeforeChildrenDispose disposes the sub-controllers and removes the option listener.
 */
package app.tv.screen

import app.format.LandscapeContentFragment
import app.core.BuildConfig
import app.core.CrashReporter
import app.debug.InspectorHudController
import football.BadgeContainer
import app.host2.HostApp
import app.hud.BaseHudView
import app.hud.ForecastPanelHolder
import app.hud.HudLayout
import app.hud.LiveButtonController
import app.hud.LocationTextWidget
import app.hud.PrecipitationChanceController
import app.hud.TimeBarController
import app.hud.TimeIndicatorHolder
import kotlin.math.max
import app.layout2.RowLayout
import app.debug2.Localizer
import app.main.DebugMenuDialog
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.ui.LayoutContainer
import app.host.LocationSync
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.tv.TvFragment

/**
 * Fields such as hud, window, margin, locationText and the *Controller properties are inherited
 * from BaseHudView, and this class assigns most of them in buildViews.
 */
class TvScreenController(app: LandscapeContentFragment) : BaseHudView(app) {

    /**
     * sideMargin and topMargin are set once in buildViews and reused by every layout pass.
     */
    private var sideMargin = 0
    private var topMargin = 0
    private var spacing = 0f

    /**
     * This is assigned only in buildViews, so calling doLayout or setHudProgress before buildViews
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * Both X values are written by doLayout and read by setHudProgress; the start value is the
     * negative width of the row, which puts it fully off the left edge.
     */
    private var tvButtonsStartX = 0f
    private var tvButtonsTargetX = 0f
    /**
     * This holds 2.5% of the screen size; its y value also sets the eventBox gap from the bottom
     * edge.
     */
    private val offset = Point2(0f, 0f)

    /**
     * Option changes only post an invalidate through threadController, so the layout reruns on
     * that thread and not on the thread that fired the event.
     */
    private val optionsChangeListener = EventListener<Event2> { threadController.post { invalidate() } }
    /**
     * The dialog is built lazily, so it is created only when the debug button is first tapped.
     */
    private val debugMenuDialog: DebugMenuDialog by lazy { DebugMenuDialog(app) }

    override fun buildViews() {
        val stage = requireStage()
        hud.setSwipeAttached(true)
        val uiScale = stage.uiManager.scale
        // For example, a 1920-pixel-wide screen gives offset.x 48; with uiScale 2, margin is 16,
        // so sideMargin becomes 48.
        offset.x = DisplayFlags.screenWidth() * 0.025f
        offset.y = DisplayFlags.screenHeight() * 0.025f
        margin = 8 * uiScale
        spacing = 8 * uiScale
        // The margins come from the uiScale-based spacing and 2.5% of the screen size, combined by
        // taking the larger, and truncated to whole pixels.
        sideMargin = max(margin, offset.x).toInt()
        topMargin = max(spacing, offset.y).toInt()

        timeBarController = TimeBarController(window)
        timeIndicatorController = TimeIndicatorHolder(this)
        val inspector = ClassicInspector(window.glModel.momentModel)
        inspector.allowClip = LocationSync.localesEnabled
        inspector.isInteractive = true
        val temperatureIndicator = TemperatureIndicator(window.glModel.momentModel)
        inspectorFolderController = InspectorHudController(this, inspector, temperatureIndicator)
        infoFlowController = HudLayout(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)

        // This empty container is added before the time bar, and doLayout inserts the inspector
        // folder at its index in hud's children.
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        val timeBar = timeBarController.requestView()
        hud.addChild(timeBar)

        forecastPanelController = ForecastPanelHolder(window)
        val forecastPanel = forecastPanelController.getOrCreatePanel()
        hud.addChild(forecastPanel)

        // The panel is fixed width with a side margin of 0, because doLayout applies sideMargin
        // itself through the panel's x and width.
        val ui = forecastPanelController.panel
        ui.timeBar = timeBarController.view
        ui.isFixedWidth = true
        ui.topMargin = (10 * uiScale).toInt()
        ui.sideMargin = 0
        ui.showSideFields = false

        val layout = RowLayout()
        layout.setSpacing(margin)
        tvButtons = LayoutContainer(layout)
        hud.addChild(tvButtons)

        // Each button below follows the same pattern. It is hidden when landscapeMode is 2, and
        // its action is posted to taskRunner instead of running inside the click listener.
        val atlas = CoreStage.instance.uiAtlas
        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            val bitmap = Bitmap2(atlas.findRegion("landscape"))
            bitmap.color = 0x00ffffff
            button.setIcon(bitmap)
            button.setHudReadConflict(hudReadConflict)
            tvButtons.addChild(button)
            if (window.landscapeMode == 2) button.isVisible = false
            button.onAction.add(EventListener<Event2?> {
                // The location id is read when the click happens; if it is null, the listener
                // throws before anything is posted.
                val locationId = window.glModel.location.id ?: throw IllegalStateException("Required value was null.")
                SystemContext.getInstance().taskRunner.post {
                    val landscape = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                    (window.fragment as TvFragment).openLandscapeOrganizer(landscape)
                }
            })
        }

        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            button.setIcon(Bitmap2(atlas.findRegion("reload")))
            button.setHudReadConflict(hudReadConflict)
            tvButtons.addChild(button)
            if (window.landscapeMode == 2) button.isVisible = false
            button.onAction.add(EventListener<Event2?> {
                SystemContext.getInstance().taskRunner.post { window.refreshWeather() }
            })
        }

        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            button.setIcon(Bitmap2(atlas.findRegion("tv-settings")))
            button.setHudReadConflict(hudReadConflict)
            tvButtons.addChild(button)
            if (window.landscapeMode == 2) button.isVisible = false
            button.onAction.add(EventListener<Event2?> {
                SystemContext.getInstance().taskRunner.post { (window.fragment as TvFragment).rootFragment.openSettings() }
            })
        }

        run {
            // The overflow button exists only in debug builds, so the row holds three or four
            // buttons.
            if (BuildConfig.isDebug) {
                val button = Button2()
                button.name = "tv-button"
                button.init()
                button.setIcon(Bitmap2(atlas.findRegion("ic_more_vert_white_24dp")))
                button.setHudReadConflict(hudReadConflict)
                tvButtons.addChild(button)
                if (window.landscapeMode == 2) button.isVisible = false
                button.onAction.add(EventListener<Event2?> {
                    SystemContext.getInstance().taskRunner.post { debugMenuDialog.show() }
                })
            }
        }

        val timeIndicator = timeIndicatorController.getOrCreateIndicator()
        hud.addChild(timeIndicator)

        // The swipe starts on index 1 when the HUD option is off and on index 0 when it is on.
        hud.swipeController.index = if (!UiOptions.hud.isVisible) 1 else 0
        // The listener is added through taskRunner.execute, and doBeforeChildrenDispose removes it
        // through the same runner.
        SystemContext.getInstance().taskRunner.execute { YoModel.options.onChange.add(optionsChangeListener) }
    }

    /**
     * A null fragment is reported to CrashReporter rather than thrown. A null rootFragment does
     * nothing; otherwise a fixed home id leads to showHome, and its absence leads to
     * showLocations.
     */
    override fun showMainScreen() {
        val fragment = window.fragment as TvFragment?
        if (fragment == null) {
            CrashReporter.report(IllegalStateException("fragment is null on TV unexpectedly"))
            return
        }
        val rootFragment = fragment.rootFragment
        val fixedHome = HostApp.instance.model.locationManager.fixedHomeId != null
        if (rootFragment != null) {
            if (fixedHome) rootFragment.showHome()
            else rootFragment.showLocations()
        }
    }

    override fun doBeforeChildrenDispose() {
        // The click listener is removed before disposing, and the field is cleared so a later
        // layout would build a fresh LocationTextWidget.
        if (locationText != null) {
            locationText!!.actionListeners.removeListener(reloadListener)
            locationText!!.dispose()
            locationText = null
        }
        // Every sub-controller built in buildViews is disposed here before super runs.
        forecastPanelController.disposePanel()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.dispose()
        SystemContext.getInstance().taskRunner.execute { YoModel.options.onChange.remove(optionsChangeListener) }
        super.doBeforeChildrenDispose()
    }

    /**
     * If width or height is zero, the pass logs and returns before any view is positioned.
     */
    override fun doLayout() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val isRtl = Localizer.rightToLeft
        val uiScale = stage.uiManager.scale
        val hudVisible = UiOptions.hud.isVisible
        val width = width
        val height = height
        if (width == 0f || height == 0f) {
            Log2.log("AppTabletScreenController.afterPreload(), stage.width=$width, stage.height=$height")
            return
        }
        var x: Float
        var y = Math.floor(topMargin.toDouble()).toFloat()
        val forecastPanel = forecastPanelController.getOrCreatePanel()
        forecastPanel.isVisible = true
        forecastPanel.setRoundTop(false)
        // With uiScale 2, the panel height is 160 and minCellWidth is floor(228 + 20) = 248.
        forecastPanel.height = Math.floor(80 * uiScale.toDouble()).toInt().toFloat()
        forecastPanel.width = width - 2 * sideMargin
        forecastPanel.minCellWidth = Math.floor((114 * uiScale + 10 * uiScale).toDouble()).toFloat()
        forecastPanel.validate()
        forecastPanel.x = sideMargin.toFloat()
        forecastPanel.y = Math.floor(y.toDouble()).toFloat()
        y += forecastPanel.height

        val timeBar = timeBarController.view
        timeBar.isVisible = true
        // The time bar's own side margin is 20 * uiScale larger than the screen side margin.
        timeBar.sideMargin = sideMargin.toFloat() + 20 * uiScale
        timeBar.width = width - 2 * sideMargin
        timeBar.validate()
        timeBar.x = sideMargin.toFloat()
        timeBar.y = Math.floor(y.toDouble()).toFloat()
        y += timeBar.height
        // The bottom of the time bar is saved, because the info panels are later placed relative
        // to it rather than to the running y.
        val timeBarBottom = y
        hud.setSwipeHeight(y)

        // When the HUD is hidden the top panel is moved above the screen edge
        if (!hudVisible) {
            // Here x holds a vertical offset for animatePanelY. With y 300 and uiScale 2, it is
            // floor(-300 - 1) = -301, or -1101 when hideHudFurther subtracts another 400 *
            // uiScale.
            x = Math.floor(-y - 0.5 * uiScale).toFloat()
            if (BuildConfig.hideHudFurther) x -= 400 * uiScale
        } else {
            x = 0f
        }
        animatePanelY(x)

        val folder = inspectorFolderController.getFolder()
        // The folder is nested only on the first pass, at timeBarContainer's index in hud's
        // children.
        if (folder.parent == null) {
            val i = hud.children.indexOf(timeBarContainer)
            DisplayUtil.nestChild(hud, folder, true, i)
        }
        folder.isVisible = true
        // The temperature indicator can expand only when the HUD is visible and the inspector
        // option is off.
        val allowInspectorExpandTransition = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.getTemperatureIndicator().isExpandable = allowInspectorExpandTransition
        folder.width = width
        folder.setStageHorizontalMargin(sideMargin)
        folder.validate()
        folder.x = 0f
        // The folder's y is not floored, but the running y that follows is.
        folder.y = spacing + y
        x = sideMargin.toFloat()
        y = (Math.floor(y.toDouble() + spacing)).toFloat()

        // The widget is created lazily on the first layout and reused on later passes. It is only
        // clickable outside displayMode 2.
        if (locationText == null) {
            val locationText = LocationTextWidget(window)
            locationText.setColorKey("color")
            locationText.setAlphaKey("alpha")
            locationText.height = 53 * uiScale
            locationText.isInteractive = window.landscapeMode != 2
            locationText.setMinWidth(225 * uiScale)
            locationText.actionListeners.addListener(reloadListener)
            hud.addChild(locationText)
            this.locationText = locationText
        }
        // After the block above, the field is always set, so this check only unwraps it.
        val locationText = this.locationText ?: throw IllegalStateException("Required value was null.")
        locationText.isVisible = true
        locationText.validate()
        locationText.x = Math.floor(x.toDouble()).toFloat()
        locationText.setCurrentY(y)
        y += (locationText.height + spacing)
        x = sideMargin.toFloat()

        val indicator = timeIndicatorController.getOrCreateIndicator()
        indicator.isVisible = true
        indicator.validate()
        indicator.x = Math.floor(x.toDouble()).toFloat()
        indicator.y = Math.floor(y.toDouble()).toFloat()
        y += indicator.height

        // The buttons slide in from the left edge as the HUD appears
        tvButtonsTargetX = sideMargin.toFloat()
        (tvButtons as LayoutContainer).validate()
        tvButtonsStartX = -DisplayUtil.getWidthOf(tvButtons)
        x = tvButtonsTargetX
        // With the HUD hidden, the row starts off-screen, and setHudProgress moves it in later.
        if (!hudVisible) x = tvButtonsStartX
        val tvButtonsY = (Math.floor(y.toDouble() + spacing)).toFloat()
        tvButtons.x = Math.floor(x.toDouble()).toFloat()
        tvButtons.y = tvButtonsY
        y = tvButtonsY + DisplayUtil.getHeightOf(tvButtons)
        // dy starts at the bottom of the button row, before the trailing spacing.
        var dy = y
        y += spacing

        var leftX = sideMargin.toFloat()
        y = Math.floor(y.toDouble()).toFloat()

        val liveButton = liveButtonController.liveButton
        val liveButtonContainer = liveButtonController.container
        if (liveButtonContainer.parent == null) {
            hud.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // In RTL layouts, the container is right-aligned with a margin gap; otherwise it starts at
        // leftX.
        x = if (isRtl) width - liveButtonContainer.width - margin else leftX
        liveButtonController.setOnX(x.toInt())
        // The off position lies 4 * uiScale beyond the right edge in RTL layouts, or one button
        // width plus 4 * uiScale left of zero otherwise.
        liveButtonController.setOffX((if (isRtl) width + 4 * uiScale else -liveButton.width - 4 * uiScale).toInt())
        liveButtonController.updateVisibility()
        liveButtonContainer.y = y
        // y is truncated to an int before the floored height plus spacing is added, so the
        // live-button block advances y by whole pixels.
        y = (y.toInt() + Math.floor((liveButtonContainer.height + spacing).toDouble()).toInt()).toFloat()

        // dy tracks the lowest extent the HUD must cover and later becomes the HUD container's
        // height. Here it takes the larger of the button-row bottom and the running y.
        dy = if (dy > y) dy else y
        // prefHeight is the y just below the live button, and the precipitation container is
        // placed there.
        val prefHeight = y

        val pcpContainer = precipitationChanceController.container
        if (pcpContainer.isVisible) {
            if (pcpContainer.parent == null) {
                hud.addChild(pcpContainer)
            }
            pcpContainer.validate()
            x = if (isRtl) width - pcpContainer.width - margin else leftX
            val pcY = prefHeight
            pcpContainer.x = Math.floor(x.toDouble()).toFloat()
            pcpContainer.y = pcY
            // The new y is truncated after the container height and spacing are added.
            y = (prefHeight.toInt() +
                    pcpContainer.height
                    + spacing).toInt().toFloat()

            dy = if (dy > y) dy else y
        }

        // The info flow starts 20 * uiScale below the time bar, no matter how far the running y
        // has advanced.
        var infoY = timeBarBottom + 20 * uiScale

        val infoContainer = infoFlowController.flowContainer
        if (infoContainer != null) {
            if (infoContainer.parent == null) {
                hud.addChild(infoContainer)
            }
            infoFlowController.layoutPanels(infoY)
        }

        val debugSprite = debugPanelController.panel
        if (debugSprite != null && debugSprite.isVisible) {
            debugSprite.x = 0f
            debugSprite.y = infoY
            infoY += debugSprite.height
        }

        // The HUD takes the full width and stops at dy, the lowest extent recorded above.
        hud.setSize(width, dy)

        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // The monitor sits below the stacked content but never above the vertical middle of
            // the screen.
            nanoMonitor.y = max(y + spacing, height / 2f)
        }

        val eventBox: BadgeContainer = this.eventBox
        if (eventBox.parent == null) {
            addChild(eventBox)
            // start is called only when the box is first attached, not on every layout.
            eventBox.start()
        }
        eventBox.isVisible = true
        eventBox.validate()
        eventBox.x = sideMargin.toFloat()
        // The box is bottom-aligned; for example, a height of 1080, a box height of 100 and an
        // offset.y of 27 give y = 953.
        eventBox.y = 0 + height - 0 - eventBox.height - offset.y

        val landscapeHost = this.landscapeHost
        landscapeHost.context.topMargin = 100 * uiScale
        // The landscape bounds span the full width and a height one pixel short, truncated to
        // whole pixels.
        landscapeHost.setBounds(0f, 0f, width, (height - 1).toInt().toFloat())
    }

    /**
     * Progress 0 puts the button row at tvButtonsStartX and 1 puts it at tvButtonsTargetX. For
     * example, with a row width of 200 and sideMargin 48, progress 0.5 gives -200 + 248 * 0.5 =
     * -76.
     */
    override fun setHudProgress(progress: Float) {
        super.setHudProgress(progress)

        tvButtons.x = tvButtonsStartX + (tvButtonsTargetX - tvButtonsStartX) * progress
    }
}
