/*
 * Builds and lays out a phone HUD on top of a landscape view. buildViews creates the controllers
 * and puts the header, forecast panel, time bar and time indicator into the hud container. It then
 * posts a task that applies HUD visibility and subscribes to option changes. doLayout stacks the
 * header, panel and time bar from the top and puts the inspector folder below them. It then fills
 * a left column and a right column, tracking their running tops in leftY and rightY and the lowest
 * point reached in contentBottom. That value becomes the hud height and, in portrait, the start of
 * the info flow. Listeners and controllers are released before children are disposed, but only if
 * the screen was preloaded.
 */
package screen.phone

import app.format.LandscapeContentFragment
import app.core.Action2
import app.core.BuildConfig
import app.guide.ScreenHeaderBar
import app.hud.AlarmPromptController
import app.hud.LocationTextWidget
import app.hud.BaseHudView
import app.hud.PrecipitationChanceController
import app.hud.TimeBarController
import app.hud.ForecastPanelHolder
import app.hud.HudLayout
import app.hud.LiveButtonController
import app.hud.ReportWeatherButton
import app.hud.RestoreViewController
import app.hud.RestoreViewButton
import app.hud.TimeIndicatorHolder
import app.debug2.Localizer
import app.startup.LocationModel
import app.main.MainFragment
import app.prompt.Log2
import app.prompt.SystemContext
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.ui.LayoutContainer
import settings.AppSettings
import app.social.SocialLinkBar
import app.landscape.core.TextField
import app.debug.InspectorHudController
import app.debug.NanoMonitor
import app.gl.render.SmoothGradientCover
import football.BadgeContainer
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The two fields are created lazily in doLayout and then kept: later layouts only toggle their
 * visibility and never remove them.
 */
class AppPhoneScreen(app: LandscapeContentFragment) : BaseHudView(app) {
    /**
     * Exists only after a layout where the more button was allowed. Its controllerListener is
     * detached and the field cleared in doBeforeChildrenDispose.
     */
    private var moreButton: Button2? = null
    /**
     * Created on the first layout with landscapeMode 2 and a non-night moment, then only shown or
     * hidden.
     */
    private var restoreViewButton: RestoreViewButton? = null

    /**
     * Subscribed by the task posted from buildViews and unsubscribed by a task posted on dispose.
     * The isDisposed guard covers a change that arrives after disposal but before that removal
     * task has run.
     */
    private val optionsListener: EventListener<Event2> =
        EventListener<Event2> { _ ->
            if (isDisposed()) return@EventListener
            // Visibility is reapplied first, and a screen invalidate is then queued on the same
            // threadController.
            applyHudVisibility()
            threadController.postAction(InvalidateTask(this@AppPhoneScreen))
        }

    /**
     * Attached to the more button's onAction. It defers opening the overflow menu to the task
     * runner.
     */
    private val controllerListener: EventListener<Event2?> = ControllerEventListener(app)

    /**
     * The visibility value is read from the options at call time, while setHudVisible runs later
     * on threadController. That is why the posted action checks disposal again.
     */
    private fun applyHudVisibility() {
        // The HUD shows once the tutorial is complete, or always in skipTutorial or preview
        // builds.
        val visible: Boolean = GeneralOptions.isTutorialComplete || BuildConfig.skipTutorial || BuildConfig.isPreview
        threadController.postAction(object : Action2 {
            override fun run() {
                if (isDisposed()) return
                setHudVisible(visible)
            }
        })
    }

    /**
     * The order of addChild sets the stacking order: timeBarContainer goes in first, and doLayout
     * later inserts the inspector folder at its index.
     */
    override fun buildViews() {
        header = ScreenHeaderBar(this)
        forecastPanelController = ForecastPanelHolder(window)
        reportWeatherButton = ReportWeatherButton(window)
        precipitationChanceController = PrecipitationChanceController(this)
        val model: MomentModel = landscapeModel.momentModel
        val inspector: PhoneInspector = PhoneInspector(model)
        val temperatureIndicator: TemperatureIndicator = TemperatureIndicator(model)
        inspectorFolderController = InspectorHudController(this, inspector, temperatureIndicator)
        infoFlowController = HudLayout(this)
        liveButtonController = LiveButtonController(this)
        timeIndicatorController = TimeIndicatorHolder(this)
        restoreLandscapeViewButtonController = RestoreViewController(this)
        timeBarController = TimeBarController(window)
        alarmPromptController = AlarmPromptController(this)
        timeBarContainer = Container()
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(forecastPanelController.getOrCreatePanel())
        hud.addChild(timeBarController.requestView())
        hud.addChild(timeIndicatorController.getOrCreateIndicator())
        // Swipe index 1 means the HUD starts swiped away because UiOptions hides it; 0 means it
        // starts visible.
        val hidden: Int = if (!UiOptions.hud.isVisible) 1 else 0
        hud.swipeController.index = hidden
        // Subscribing is deferred to the task runner, so the screen can be disposed before this
        // runs; the guard then skips both steps.
        SystemContext.getInstance().taskRunner.post(object : Function0<Unit> {
            override fun invoke() {
                if (isDisposed()) return
                applyHudVisibility()
                YoModel.options.onChange.add(optionsListener)
            }
        })
    }

    /**
     * Everything disposed here is created in buildViews, so teardown is skipped unless
     * isPreloaded.
     */
    protected override fun doBeforeChildrenDispose() {
        if (isPreloaded) {
            header.dispose()
            forecastPanelController.disposePanel()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            reportWeatherButton.dispose()
            // The location widget exists only if doLayout created it. reloadListener was added
            // only when the widget was interactive, hence the hasListener check.
            val arrow: LocationTextWidget? = locationText
            if (arrow != null) {
                if (arrow.actionListeners.hasListener(reloadListener)) arrow.actionListeners.removeListener(reloadListener)
                arrow.dispose()
            }
            // Removal goes through the same task runner that added the listener in buildViews.
            SystemContext.getInstance().taskRunner.post(object : Function0<Unit> {
                override fun invoke() {
                    YoModel.options.onChange.remove(optionsListener)
                }
            })
            // The more button itself is a hud child. Here only its listener link and this
            // reference are dropped.
            val moreButton: Button2? = this.moreButton
            if (moreButton != null) {
                moreButton.onAction.remove(controllerListener)
                this.moreButton = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * One full geometry pass, in fixed order. Each block reads running values left by the earlier
     * ones (top, leftY, rightY, contentBottom, overlayY), so moving a block changes the positions
     * of everything after it.
     */
    override fun doLayout() {
        val isRtl: Boolean = Localizer.isRightToLeft

        val stage: Stage = stage ?: throw IllegalStateException("Required value was null.")
        val location: LocationModel = window.glModel

        val visible: Boolean = UiOptions.hud.isVisible
        val uiManager: UiManager = stage.uiManager
        val scale: Float = uiManager.getScale()
        val width: Float = width
        val height: Float = height
        // A NaN or zero size logs the error and returns early, so every child keeps its previous
        // position.
        if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
            Log2.error("AppPhoneScreen.doLayout(), width=" + width + ", height=" + height)
            return
        }
        // With scale 2 the gap is 8 and the margin 4. Both are also stored on the screen's fields.
        val gap: Float = 4 * scale
        val centerDivisor: Float = 2.0f
        val margin: Float = centerDivisor * scale
        this.gap = gap
        this.margin = margin
        val shape: Shape = background
        // The background is resized only while it is attached.
        if (shape.parent != null) shape.setSize(width, height)
        val header: ScreenHeaderBar? = this.header
        // window.landscapeMode 2 hides the header, forecast panel and time bar. In that mode the
        // inspector is anchored from the bottom instead.
        val showHeader: Boolean = stage.isPortraitOrientation && window.landscapeMode != 2
        if (header != null) header.setVisible(showHeader)
        // top grows by the height of each visible top bar. For example, a scale of 2.5 gives a
        // header of floor(140) = 140, so the forecast panel starts at y 140.
        var top: Float = 0.0f
        if (showHeader) {
            header!!.setX(0.0f)
            header.setY(Math.floor(0.0f.toDouble()).toFloat())
            header.setSize(width, Math.floor(56.0 * scale).toFloat())
            top = 0.0f + header.height
        }
        // Unlike the header and time bar, the forecast panel does not depend on orientation; only
        // landscapeMode 2 hides it.
        val showForecast: Boolean = window.landscapeMode != 2
        val panel: ForecastPanel? = forecastPanelController.getOrCreatePanel()
        if (panel != null) panel.setVisible(showForecast)
        if (showForecast) {
            forecastPanelController.panel.setRoundTop(stage.isPortraitOrientation)
            panel!!.width = width
            panel.validate()
            panel.setX(0.0f)
            panel.setY(Math.floor(top.toDouble()).toFloat())
            top = top + panel.height
        }
        val showTimeBar: Boolean = stage.isPortraitOrientation && window.landscapeMode != 2
        val bar: TimeBar? = timeBarController.requestView()
        if (bar != null) bar.setVisible(showTimeBar)
        if (showTimeBar) {
            bar!!.width = width
            bar.validate()
            bar.setX(0.0f)
            bar.setY(Math.floor(top.toDouble()).toFloat())
            top = top + bar.height
        }
        // In mode 2 the inspector starts one screen-width above the bottom edge. For a 1080 × 1920
        // view that is y 840; otherwise it sits under the top bars.
        var inspectorTop: Float = if (window.landscapeMode == 2) height - width else top
        val baseTop: Int = inspectorTop.toInt()
        val folderY: Float = inspectorTop + gap
        // Running top of the left column (folder, arrow, time indicator, panel)
        var leftY: Int = folderY.toInt()
        val folder: InspectorFolder = inspectorFolderController.getFolder()
        // The folder is attached once, at the index of timeBarContainer in the hud children.
        if (folder.parent == null) {
            val indexOf: Int = hud.children.indexOf(timeBarContainer)
            DisplayUtil.nestChild(hud, folder, true, indexOf)
        }
        // wasResized marks the folder as rotated on every layout that follows a size change.
        if (wasResized) folder.markRotated()
        folder.setVisible(true)
        // The folder takes input when the HUD is hidden or the screen is in portrait, but never in
        // landscapeMode 2.
        folder.setInteractive((!visible || stage.isPortraitOrientation) && window.landscapeMode != 2)

        val fullView: Inspector = folder.fullView
        fullView.setCrumbBarVisible(window.landscapeMode != 2)

        fullView.apply()

        // The temperature indicator can expand only in portrait, with the HUD visible and
        // landscapeMode 0.
        val expandable: Boolean = stage.isPortraitOrientation && visible && window.landscapeMode == 0
        val indicator: TemperatureIndicator = inspectorFolderController.getTemperatureIndicator()
        indicator.isExpandable = expandable
        indicator.validate()
        folder.width = width
        folder.setStageHorizontalMargin(margin.toInt())
        folder.validate()
        folder.setX(0.0f)
        folder.setY(folderY)
        val folderBottom: Float = folder.getY() + folder.height
        // When the folder is open, the left column starts one gap below it, and inspectorTop moves
        // to its bottom for the refresh switch target.
        if (folder.isOpen()) {
            leftY = (folderBottom + gap).toInt()
            inspectorTop = folderBottom
        }
        // This becomes the hud swipe height. Example: baseTop 300, scale 2 and portrait with
        // extraTopMargin give 300 + 300 = 600.
        var weatherAlertMargin = baseTop

        if (BuildConfig.extraTopMargin) {
            weatherAlertMargin += ((if (stage.isPortraitOrientation) 150 else 120) * scale).toInt()
        }
        hud.setSwipeHeight(weatherAlertMargin.toFloat())
        // Both bottoms start at the folder's bottom edge and only grow as items are placed.
        var timeIndicatorBottom: Int = folderBottom.toInt()
        var contentBottom: Float = timeIndicatorBottom.toFloat()
        val mode: Int = window.landscapeMode
        // Running top of the right column (live, overlay, more and info buttons)
        var rightY: Int = (folderBottom + gap).toInt()
        // By De Morgan this is landscapeMode 2 or non-portrait orientation.
        val showArrow: Boolean = !(mode != 2 && stage.isPortraitOrientation)

        // The widget is created once. Its interactivity and reloadListener are fixed at creation
        // by the landscapeMode seen then.
        if (showArrow && locationText == null) {
            val arrow: LocationTextWidget = LocationTextWidget(window)
            // the HUD's own colour and alpha, as the TV's location widget takes them
            arrow.setColorKey("color")
            arrow.setAlphaKey("alpha")
            arrow.setMinWidth(20 * scale)
            arrow.height = 32 * scale
            arrow.setInteractive(window.landscapeMode == 0)
            if (arrow.isInteractive()) arrow.actionListeners.addListener(reloadListener)
            hud.addChild(arrow)
            locationText = arrow
        }

        var leftCursor: Float = leftY.toFloat()

        val arrowDisplay: LocationTextWidget? = locationText
        if (arrowDisplay != null) {
            arrowDisplay.setVisible(showArrow)
            if (showArrow) {
                // A missing theme throws instead of leaving the text unstyled.
                val arrow: LocationTextWidget = locationText ?: throw IllegalStateException("Required value was null.")
                val txt: TextField = arrow.getTxt()
                val theme: UiStyleRegistry? = uiManager.getTheme()
                if (theme != null) txt.style = theme.fontStyle
                else throw IllegalStateException("Required value was null.")
                val arrowX: Float = Math.floor(margin.toDouble()).toFloat()
                arrowDisplay.validate()
                arrowDisplay.setX(Math.floor(arrowX.toDouble()).toFloat())
                arrowDisplay.setY(leftCursor)
                arrow.setCurrentY(leftCursor)
                // The left cursor moves below the location widget, and leftY follows it.
                leftCursor = leftCursor + arrowDisplay.height + gap
                leftY = leftCursor.toInt()
                arrowDisplay.apply()
            }
        }
        val timeIndicator: TimeIndicator = timeIndicatorController.getOrCreateIndicator()
        timeIndicator.setVisible(true)
        timeIndicator.validate()
        // With the folder closed, the time indicator sits below the location widget and can push
        // contentBottom down. With it open, the indicator's y returns to top, under the bars.
        if (!folder.isOpen()) {
            timeIndicatorBottom = (timeIndicator.height + leftCursor).toInt()
            val indicatorBottom: Float = timeIndicatorBottom.toFloat()
            if (indicatorBottom > contentBottom) contentBottom = indicatorBottom
        } else {
            leftCursor = top
        }
        val timeIndicatorX: Float
        // With the HUD visible and the folder open, the indicator is parked fully left of x 0, by
        // its width plus 30 × scale. Otherwise leftY drops below it; in RTL leftY keeps the larger
        // of its current value and that.
        if (visible && folder.isOpen()) {
            timeIndicatorX = -timeIndicator.width - 30 * scale
        } else {
            leftY = if (isRtl) leftY.coerceAtLeast((timeIndicatorBottom + gap).toInt()) else (timeIndicatorBottom + gap).toInt()
            timeIndicatorX = margin
        }
        timeIndicator.setX(timeIndicatorX.toInt().toFloat())
        timeIndicator.setY(leftCursor.toInt().toFloat())

        // The refresh switch is centred horizontally and targets inspectorTop.
        val background: DisplayObject = refreshSwitchController.getOrCreateIndicator()
        if (background.parent == null) hud.addChild(background)
        val centerX: Float = width / centerDivisor
        refreshSwitchController.setTargetPosition(centerX.toInt().toFloat(), inspectorTop)
        // The restore button appears only in landscapeMode 2 and only while the moment model is
        // not night.
        val showRestoreButton: Boolean = window.landscapeMode == 2 && !location.momentModel.isNight()
        if (showRestoreButton && restoreViewButton == null) {
            val button: RestoreViewButton = RestoreViewButton(this)
            hud.addChild(button)
            restoreViewButton = button
        }
        val restoreButton: RestoreViewButton? = restoreViewButton
        if (restoreButton != null) {
            restoreButton.setVisible(showRestoreButton)
            if (showRestoreButton) {
                val buttonX: Float = Math.floor(margin.toDouble()).toFloat()
                // The button stacks below the current content bottom plus a gap, and contentBottom
                // then moves to the button's lower edge.
                val buttonY: Float = Math.floor(contentBottom.toDouble() + gap).toFloat()
                restoreButton.validate()
                restoreButton.setX(Math.floor(buttonX.toDouble()).toFloat())
                restoreButton.setY(buttonY)
                contentBottom = buttonY + restoreButton.height
                restoreButton.apply()
            }
        }
        // leftX starts at the margin. The more button later moves it to its own x, which the info
        // button then uses in RTL.
        var leftX: Float = Math.floor(margin.toDouble()).toFloat()
        val panelDisplay: UiControl = liveButtonController.container
        val panelContent: UiControl = liveButtonController.liveButton
        if (panelDisplay.parent == null) hud.addChild(panelDisplay)
        panelDisplay.validate()
        // In LTR the live button slides between the margin and fully off the left edge, 3 × scale
        // beyond its width. In RTL it mirrors this against the right edge.
        liveButtonController.setOnX(if (isRtl) (width - panelContent.width - margin).toInt() else leftX.toInt())
        liveButtonController.setOffX((if (isRtl) width + 3 * scale else -panelContent.width - 3 * scale).toInt())
        liveButtonController.updateVisibility()
        // The live button takes the left column's current top; panelBottom is truncated to an
        // integer.
        val panelY: Float = leftY.toFloat()
        panelDisplay.setY(panelY.toInt().toFloat())
        val panelBottom: Float = (panelDisplay.height + panelY + gap).toInt().toFloat()
        if (panelBottom > contentBottom) contentBottom = panelBottom
        // The precipitation view, when visible, is the first item in the right column. It sits at
        // the right margin in LTR and at leftX in RTL.
        val liveDisplay: UiControl = precipitationChanceController.view
        if (liveDisplay.isVisible()) {
            if (liveDisplay.parent == null) hud.addChild(liveDisplay)
            liveDisplay.validate()
            liveDisplay.setX((if (isRtl) leftX.toInt() else (width - liveDisplay.width - margin).toInt()).toFloat())
            val liveY: Float = rightY.toFloat()
            liveDisplay.setY(liveY)
            rightY = (liveY + liveDisplay.height + gap).toInt()
            val liveBottom: Float = rightY.toFloat()
            if (liveBottom > contentBottom) contentBottom = liveBottom
        }
        // The restore-view control uses the same right-column stacking, with a shown x inside the
        // margin and a hidden x just past the edge.
        val overlayButton: Button2 = restoreLandscapeViewButtonController.view
        if (restoreLandscapeViewButtonController.isShown()) {
            if (overlayButton.parent == null) hud.addChild(overlayButton)
            overlayButton.validate()
            restoreLandscapeViewButtonController.setShownX(if (isRtl) leftX.toInt() else (width - overlayButton.width - margin).toInt())
            restoreLandscapeViewButtonController.setHiddenX((if (isRtl) -overlayButton.width else width).toInt())
            val overlayButtonY: Float = rightY.toFloat()
            overlayButton.setY(overlayButtonY)
            rightY = (overlayButtonY + overlayButton.height + gap).toInt()
            val overlayBottom: Float = rightY.toFloat()
            if (overlayBottom > contentBottom) contentBottom = overlayBottom
        }
        // In landscape, the info flow starts at the live button's y. In portrait, topOffset is set
        // later to contentBottom.
        if (!stage.isPortraitOrientation) topOffset = panelY
        // The more button appears only in landscape, with role other than 2 and landscapeMode 0.
        val showMoreButton: Boolean = !stage.isPortraitOrientation && window.role != 2 && window.landscapeMode == 0
        var button: Button2? = moreButton
        if (showMoreButton) {
            if (button == null) {
                button = Button2()
                val uiAtlas: TextureAtlas = CoreStage.instance.uiAtlas
                button.onAction.add(controllerListener)
                hud.addChild(button)
                button.setIcon(Bitmap2(uiAtlas.findRegion("ic_more_vert_white_24dp")))
                button.setPaddingLeft(gap)
                button.setPaddingRight(gap)
                moreButton = button
            }
            button.validate()
            val buttonY: Float = rightY.toFloat()
            // The result is max(buttonY, panelBottom, contentBottom). For example, buttonY 300,
            // panelBottom 320 and contentBottom 310 give 320.
            contentBottom = buttonY.coerceAtLeast(panelBottom).toInt().toFloat().coerceAtLeast(contentBottom)
            rightY = (button.height + buttonY + gap).toInt()
            // leftX now holds the more button's x, right-aligned inside the margin.
            leftX = width - margin - button.width
            button.setX(leftX.toInt().toFloat())
            button.setY(buttonY.toInt().toFloat())
        }
        if (button != null) button.setVisible(showMoreButton)
        val infoButton: ReportWeatherButton = reportWeatherButton
        if (infoButton.isVisible()) {
            if (infoButton.parent == null) hud.addChild(infoButton)
            infoButton.validate()
            // In LTR the info button is right-aligned. In RTL it sits at leftX, which is either
            // the margin or the more button's x.
            infoButton.setX(if (!isRtl) width - infoButton.width - margin else leftX)
            val infoButtonY: Float = rightY.toFloat()
            infoButton.setY(infoButtonY)
            rightY = (infoButtonY + infoButton.height + gap).toInt()
            val infoBottom: Float = rightY.toFloat()
            if (infoBottom > contentBottom) contentBottom = infoBottom
        }
        // A visible debug panel spans the full width at the right column's current top.
        val layout: LayoutContainer? = debugPanelController.panel
        if (layout != null && layout.isVisible()) {
            layout.setX(0.0f)
            layout.setY(rightY.toFloat())
            layout.width = width
            val layoutBottom: Float = (rightY + (layout.height + gap).toInt()).toFloat()
            if (layoutBottom > contentBottom) contentBottom = layoutBottom
        }
        if (stage.isPortraitOrientation) topOffset = contentBottom
        // Overlays below the HUD stack from topOffset. The info flow comes first, then the alarm
        // panel 12 × scale lower, and overlayY tracks the bottom of each.
        var overlayY: Float = topOffset
        val headerView: DisplayObject? = infoFlowController.flowContainer
        if (headerView != null) {
            if (headerView.parent == null) hud.addChild(headerView)
            infoFlowController.layoutPanels(overlayY)
            overlayY = overlayY + infoFlowController.flowContainer.height
        }
        val alarmLayout: LayoutContainer? = parallaxPanelController.panel
        if (alarmLayout != null && alarmLayout.isVisible()) {
            alarmLayout.setX(0.0f)
            alarmLayout.setY(12 * scale + overlayY)
            overlayY = overlayY + alarmLayout.height + gap
        }
        // The hud is sized to the lowest item placed in either column.
        hud.setSize(width, contentBottom)
        // Its visibility also requires landscapeMode 0, but its position and reserved height
        // depend only on showSocialBar.
        val showSocialBar: Boolean = stage.isPortraitOrientation && !GeneralOptions.isImmersiveMode && !BuildConfig.skipTutorial && !BuildConfig.isPreview
        val socialBar: SocialLinkBar = copyrightBar
        if (socialBar.parent == null) {
            socialBar.height = 22 * scale
            addChild(socialBar)
        }
        socialBar.setVisible(showSocialBar && window.landscapeMode == 0)

        var socialBarHeight: Float = 0.0f
        if (showSocialBar) {
            socialBar.width = width
            socialBar.validate()
            socialBar.setX(0.0f)
            val socialBarY: Float = Math.floor(height.toDouble() - socialBar.height).toFloat()
            socialBar.setY(socialBarY)
            socialBarHeight = socialBar.height + 0.0f
        }
        val nanoMonitorVisible: Boolean = DebugOptions.isNanoMonitorVisible
        val nanoMonitor: NanoMonitor = this.nanoMonitor
        if (nanoMonitorVisible && nanoMonitor.parent == null) addChild(nanoMonitor)
        nanoMonitor.setVisible(nanoMonitorVisible)
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // The nano monitor sits at half the height, or just below the live button if that is
            // lower. overlayY follows it, which moves the prompt below.
            overlayY = Math.max(panelY + gap, height / 2.0f)
            nanoMonitor.setY(overlayY)
        }
        val infoFlowDisplay: UiControl? = alarmPromptController.view
        if (infoFlowDisplay != null) {
            if (infoFlowDisplay.isVisible()) {
                if (infoFlowDisplay.parent == null) addChild(infoFlowDisplay)
                if (infoFlowDisplay.isVisible()) {
                    infoFlowDisplay.validate()
                    val infoX: Float = (centerX - infoFlowDisplay.width / centerDivisor).toInt().toFloat()
                    // The prompt sits a quarter of the way down the free space between overlayY
                    // and the social bar, but never above overlayY plus a gap. Example: height
                    // 2000, bar 50, overlayY 800 and prompt 200 give 237.5 + 800, which is placed
                    // at 1037.
                    val infoY: Float = (height - socialBarHeight - overlayY - infoFlowDisplay.height) * 1 / 4.0f + overlayY
                    val minInfoY: Float = overlayY + gap
                    val clampedInfoY: Float = if (infoY <= minInfoY) minInfoY else infoY
                    infoFlowDisplay.setX(infoX)
                    infoFlowDisplay.setY(clampedInfoY.toInt().toFloat())
                }
            } else {
                // A hidden prompt is detached from its parent rather than kept invisible.
                val parent: Container? = infoFlowDisplay.parent
                if (parent != null) parent.removeChild(infoFlowDisplay)
            }
        }
        val inset: Float = 0.0f
        val funBottom: Float = inset + height - socialBarHeight
        // Fun mode is forced off on tablets in landscape; otherwise it follows the haveFun option.
        val funModeOn: Boolean = if (AppSettings.isTablet() && !stage.isPortraitOrientation) false else if (GeneralOptions.haveFun.isEnabled) true else false
        val funView: BadgeContainer = eventBox
        // The badge container is started only when it is first attached.
        if (funModeOn && funView.parent == null) {
            addChild(funView)
            eventBox.start()
        }
        funView.setVisible(funModeOn)
        if (funModeOn) {
            funView.validate()
            funView.setY(funBottom - funView.height)
        }
        // Both context values scale with the UI scale, and lightStrength is zero outside portrait.
        val sceneTop: Float = if (stage.isPortraitOrientation) 260 * scale else 0.0f
        landscapeHost.context.lightStrength = sceneTop
        landscapeHost.context.eggCount = (273 * scale).toInt()
        window.landscapeMode
        val landscapeView: LandscapeHost = landscapeHost
        val landscapeWidth: Float = width - 0
        val fullHeight: Float = (height - 0.0f).toInt() - 2.0f * inset
        // The landscape view keeps the social bar's height free only in landscapeMode 0.
        val landscapeHeight: Float = if (window.landscapeMode == 0) fullHeight - socialBarHeight else fullHeight
        val landscapeOffset: Float = inset + 0.0f
        landscapeView.setBounds(landscapeOffset, landscapeOffset, landscapeWidth, landscapeHeight)
        landscapeView.apply()
        threadController.flush()
        val box: ValidatedBox? = gameView
        if (box != null) box.setBounds(0.0f, 0.0f, width, height)
        // The cover's nesting follows funModeOn. When fun mode is on, it is tinted and placed
        // directly under the landscape view's bottom edge, 82 × scale tall.
        if (BuildConfig.showBottomCover) {
            val cover: SmoothGradientCover = getBottomCover()
            DisplayUtil.nest(this, cover, funModeOn)
            if (funModeOn) {
                ColorTransforms.setTint(cover.requestColorTransform(), 0, 1.0f)
                cover.applyColorTransform()
                cover.setSize(width.toInt(), (scale * 82.0f).toInt())
                cover.setX(0.0f)
                cover.setY(landscapeView.getY() + landscapeView.height)
            }
        }
    }

    /**
     * Queued by optionsListener so that the invalidate runs on threadController.
     */
    private inner class InvalidateTask(private val screen: AppPhoneScreen) : Action2 {
        override fun run() {
            screen.invalidate()
        }
    }

    /**
     * Opening is deferred to the task runner. The cast of app.fragment to MainFragment throws
     * ClassCastException if it holds another type.
     */
    private inner class ControllerEventListener(private val app: LandscapeContentFragment) : EventListener<Event2?> {
        override fun onEvent(e: Event2?) {
            SystemContext.getInstance().taskRunner.post(ControllerUpdateTask(app))
        }

        private inner class ControllerUpdateTask(private val app: LandscapeContentFragment) : Function0<Unit> {
            override fun invoke() {
                val fragment: MainFragment = app.fragment as MainFragment
                fragment.overflowMenuController.open()
            }
        }
    }
}
