/*
 * Builds and lays out the tablet HUD over the landscape view: buildViews creates the controllers
 * and adds the header, forecast panel, time bar and time indicator to the hud, and doLayout then
 * positions everything for the current size. Layout stacks the top bars into a running y and
 * places the inspector below them. A column of buttons follows, tracked by nextY, while bottom
 * records the lowest edge and sizes the hud. Option changes re-check HUD visibility and post a new
 * layout to the thread controller. The listener is attached after the build and removed when a
 * preloaded screen is disposed.
 */
package tablet

import app.format.LandscapeContentFragment
import app.core.Action2
import app.core.BuildConfig
import app.core.TimeUtils.getBackgroundThread
import app.debug.InspectorHudController
import app.guide.ScreenHeaderBar
import app.hud.AlarmPromptController
import app.hud.BaseHudView
import app.hud.ForecastPanelHolder
import app.hud.HudLayout
import app.hud.LiveButtonController
import app.hud.PrecipitationChanceController
import app.hud.ReportWeatherButton
import app.hud.RestoreViewController
import app.hud.TimeBarController
import app.hud.TimeIndicatorHolder
import kotlin.math.floor
import kotlin.math.max
import app.debug2.Localizer
import app.prompt.Log2
import app.prompt.SystemContext
import app.host.LocationSync
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

class TabletScreen(
    app: LandscapeContentFragment
) : BaseHudView(app) {
    /**
     * Events that arrive after disposal do nothing.
     */
    private val optionsListener = EventListener<Event2> {
        if (isDisposed) return@EventListener

        updateHudVisibility()
        // The invalidate is posted rather than called, and it is queued after the visibility
        // action that updateHudVisibility has just posted.
        threadController.postAction(object: Action2 {
            override fun run() {
                invalidate()
            }
        })
    }

    private fun updateHudVisibility() {
        // The HUD shows once the tutorial is complete, and always in test and demo builds; the
        // flag is read on the calling thread but applied only inside the posted action.
        val hudVisible = GeneralOptions.isTutorialComplete || BuildConfig.isTest || BuildConfig.isDemo
        threadController.postAction(object: Action2 {
            override fun run() {
                // The screen may be disposed between posting and running, so the check is repeated
                // inside the action.
                if (isDisposed) return

                setHudVisible(hudVisible)
            }
        })
    }

    /**
     * timeBarContainer is the first child added to the hud; doLayout later nests the inspector at
     * its index.
     */
    override fun buildViews() {
        header = ScreenHeaderBar(this)
        forecastPanelController = ForecastPanelHolder(window)
        timeBarController = TimeBarController(window)
        timeIndicatorController = TimeIndicatorHolder(this)
        val momentModel = landscapeModel.momentModel
        // The landscape model must already hold a momentModel here; otherwise the !! throws.
        val inspector = ClassicInspector(momentModel!!)
        inspector.allowClip = LocationSync.localesEnabled
        inspector.isInteractive = true
        val tempIndicator = TemperatureIndicator(momentModel)
        inspectorFolderController = InspectorHudController(this, inspector, tempIndicator)
        infoFlowController = HudLayout(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        restoreLandscapeViewButtonController = RestoreViewController(this)
        reportWeatherButton = ReportWeatherButton(window)
        alarmPromptController = AlarmPromptController(this)
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer!!)
        hud.addChild(header)
        hud.addChild(forecastPanelController.getOrCreatePanel())
        hud.addChild(timeBarController.requestView())
        hud.addChild(timeIndicatorController.getOrCreateIndicator())
        // When UiOptions hides the HUD, the swipe controller starts at index 1; otherwise it
        // starts at 0.
        val swipeEnabled = !UiOptions.hud.isVisible
        hud.swipeController.index = if (swipeEnabled) 1 else 0
        // Visibility setup and listener registration are deferred to the task runner, and the
        // disposed check covers a screen that is torn down before the task runs.
        SystemContext.getInstance().taskRunner.post {
            if (isDisposed) return@post

            updateHudVisibility()
            YoModel.options.onChange.addListener(optionsListener)
        }
    }

    override fun doBeforeChildrenDispose() {
        // Controller disposal and listener removal happen only when isPreloaded; the removal is
        // posted to the background thread rather than done inline.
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
            getBackgroundThread().post { YoModel.options.onChange.removeListener(optionsListener) }
        }
        super.doBeforeChildrenDispose()
    }

    override fun doLayout() {
        // Layout needs the stage for the UI scale and orientation, and throws
        // IllegalStateException when there is none.
        val stage = stage ?: error("Required value was null.")
        val rtl = Localizer.isRightToLeft
        val scale = stage.uiManager.scale
        window.refreshLayout()
        val hudVisible = UiOptions.hud.isVisible
        val w = width
        val h = height
        // A zero width or height leaves nothing to place, so layout logs and returns before any
        // child is positioned.
        if (w == 0f || h == 0f) {
            Log2.log("AppTabletScreenController.afterPreload(), stage.width=$w, stage.height=$h")
            return
        }
        val margin = 4f * scale
        this.margin = margin
        gap = margin
        val bg = background
        if (bg.parent != null) {
            bg.setSize(w, h)
        }
        val headerBar = header
        // landscapeMode 2 hides the header, forecast panel and time bar together, so y stays 0 and
        // the inspector starts one margin from the top.
        val showHeader = window.landscapeMode != 2
        headerBar?.isVisible = showHeader
        // y accumulates the height of each visible top bar, and each bar is placed at floor(y);
        // for example, a 64 header, a 100 forecast panel and a 40 time bar end y at 204.
        var y = if (showHeader) {
            headerBar!!.x = 0f
            headerBar.y = floor(0.0).toFloat()
            headerBar.setSize(w, floor(64.0 * scale).toFloat())
            0f + headerBar.height
        } else 0f

        val forecastPanel = forecastPanelController.getOrCreatePanel()
        val showForecast = window.landscapeMode != 2
        forecastPanel?.isVisible = showForecast
        if (showForecast) {
            forecastPanelController.panel.setRoundTop(stage.isPortraitOrientation)
            forecastPanel.width = w
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = floor(y.toDouble()).toFloat()
            y += forecastPanel.height
        }

        val timeBar = timeBarController.requestView()
        val showTimeBar = window.landscapeMode != 2
        timeBar?.isVisible = showTimeBar
        if (showTimeBar) {
            timeBar!!.width = w
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(y.toDouble()).toFloat()
            y += timeBar.height
        }
        // With BuildConfig.hasHeader, another 90 scaled pixels are reserved above the content;
        // contentTop also becomes the hud's swipe height.
        val contentTop = if (BuildConfig.hasHeader) 90f * scale + y else y
        hud.setSwipeHeight(contentTop)
        var inspectorView = inspectorFolderController.getFolder()
        // The inspector is nested only once, at the index of timeBarContainer among the hud's
        // children; later layouts reuse it.
        if (inspectorView.parent == null) {
            val index = hud.children.indexOf(timeBarContainer!!)
            DisplayUtil.nestChild(hud, inspectorView, true, index)
        }
        // After a resize, the inspector is marked as rotated before it is measured.
        if (wasResized) {
            inspectorView.markRotated()
        }
        inspectorView.isVisible = true
        // The temperature indicator can expand only while the HUD is shown and UiOptions hides the
        // inspector.
        val hasTemperatureIndicator = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.getTemperatureIndicator().isExpandable = hasTemperatureIndicator
        inspectorView.width = w
        inspectorView.setStageHorizontalMargin(margin.toInt())
        inspectorView.validate()
        inspectorView.x = 0f
        // The inspector and the time indicator share a top edge one margin below the top bars; for
        // example, y 204 with margin 8 gives 212.
        val inspectorY = y + margin
        inspectorView.y = inspectorY
        // Lowest edge of the content placed in the container so far
        var bottom = inspectorView.y + inspectorView.height
        // With the HUD hidden, the inspector no longer counts toward the hud's height, so only
        // items placed below can raise bottom.
        if (!hudVisible) {
            bottom = 0f
        }
        // nextY is an integer cursor for the button column, starting one margin below contentTop.
        var nextY = (contentTop + margin).toInt()
        val timeIndicator = timeIndicatorController.getOrCreateIndicator()
        if (timeIndicator != null) {
            timeIndicator.isVisible = true
        }
        timeIndicator!!.validate()
        timeIndicator.x = floor(margin.toDouble()).toFloat()
        val timeIndicatorY = floor(inspectorY.toDouble()).toFloat()
        timeIndicator.y = timeIndicatorY
        val timeIndicatorBottom = timeIndicatorY + timeIndicator.height
        // In left-to-right layouts the column starts under the time indicator: an indicator at 212
        // that is 60 tall, with margin 8, gives nextY 280. Right-to-left layouts keep the
        // contentTop start.
        if (!rtl) {
            nextY = (timeIndicatorBottom + margin).toInt()
        }
        if (timeIndicatorBottom > bottom) {
            bottom = timeIndicatorBottom
        }
        val temperatureControl = refreshSwitchController.getOrCreateIndicator()
        if (temperatureControl.parent == null) {
            hud.addChild(temperatureControl)
        }
        val centerX = w / 2f
        val timeIndicatorExtent = timeIndicatorController.indicator.x + timeIndicatorController.indicator.width
        // When y is above the inspector view's lower edge plus one margin, the switch is centred
        // between the time indicator's right edge and the inspector view's x. For example, edge
        // 100, margin 8 and view x 300 give (100+8+300-8)/2 = 200. Otherwise the switch sits at
        // the screen centre.
        val temperatureControlFits = y < inspectorView.view.y + inspectorView.view.height + margin
        val temperatureControlX = if (temperatureControlFits) ((timeIndicatorExtent + margin + inspectorView.view.x - margin) / 2f) else centerX
        refreshSwitchController.setTargetPosition(floor(temperatureControlX.toDouble()).toFloat(), floor(y.toDouble()).toFloat())

        val reportWeatherButton = reportWeatherButton
        // Each optional column item follows the same steps: it is added once, validated so it can
        // be measured, and placed at nextY. nextY then advances by its height plus the margin, and
        // bottom is raised if the column now reaches lower.
        if (reportWeatherButton.isVisible) {
            if (reportWeatherButton.parent == null) {
                hud.addChild(reportWeatherButton)
            }
            reportWeatherButton.validate()
            // Right-to-left layouts align the column to the right edge, at w minus the width minus
            // the margin.
            reportWeatherButton.x = if (rtl) w - reportWeatherButton.width - margin else floor(margin.toDouble()).toFloat()
            val buttonY = nextY.toFloat()
            reportWeatherButton.y = buttonY
            nextY = (buttonY + reportWeatherButton.height + margin).toInt()
            if (nextY > bottom) bottom = nextY.toFloat()
        }
        val leftX = floor(margin.toDouble()).toFloat()
        val liveButtonContainer = liveButtonController.container
        val liveButton = liveButtonController.liveButton
        if (liveButtonContainer.parent == null) {
            hud.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // The live button slides between an on x at the column edge and an off x just outside the
        // screen: left of 0, or right of w in right-to-left layouts.
        liveButtonController.setOnX(if (rtl) (w - liveButtonContainer.width - margin).toInt() else leftX.toInt())
        liveButtonController.setOffX((if (rtl) w + margin else -liveButton.width - margin).toInt())
        liveButtonController.updateVisibility()
        // Unlike the optional items, the live button container always takes a slot in the column,
        // whatever updateVisibility decides.
        liveButtonContainer.y = nextY.toFloat()
        nextY += (liveButtonContainer.height + margin).toInt()
        if (nextY > bottom) bottom = nextY.toFloat()

        val precipitationChanceControl = precipitationChanceController.view
        if (precipitationChanceControl.isVisible) {
            if (precipitationChanceControl.parent == null) {
                hud.addChild(precipitationChanceControl)
            }
            precipitationChanceControl.validate()
            precipitationChanceControl.x = floor((if (rtl) w - precipitationChanceControl.width - margin else leftX).toDouble()).toFloat()
            precipitationChanceControl.y = nextY.toFloat()
            nextY = (nextY + precipitationChanceControl.height + margin).toInt()
            if (nextY > bottom) bottom = nextY.toFloat()
        }
        val restoreButton: Button2 = restoreLandscapeViewButtonController.view
        if (restoreLandscapeViewButtonController.isShown()) {
            if (restoreButton.parent == null) {
                hud.addChild(restoreButton)
            }
            restoreButton.validate()
            restoreLandscapeViewButtonController.setShownX((if (rtl) w - restoreButton.width - margin else leftX).toInt())
            // The hidden x puts the restore button entirely off screen, on the side the column is
            // aligned to.
            restoreLandscapeViewButtonController.setHiddenX(if (rtl) w.toInt() else -restoreButton.width.toInt())
            restoreButton.y = nextY.toFloat()
            nextY = (nextY + restoreButton.height + margin).toInt()
            if (nextY > bottom) bottom = nextY.toFloat()
        }
        // topOffset and the info flow panels both start at the inspector's top edge.
        topOffset = inspectorY
        val layoutContainer1 = infoFlowController.flowContainer
        if (layoutContainer1 != null) {
            if (layoutContainer1.parent == null) {
                hud.addChild(layoutContainer1)
            }
            infoFlowController.layoutPanels(inspectorY)
            val flowHeight = infoFlowController.flowContainer.height
        }
        // The debug and parallax panels stack under the inspector through panelY, separately from
        // the button column.
        var panelY = inspectorView.y + inspectorView.height
        val debugPanel = debugPanelController.panel
        if (debugPanel != null && debugPanel.isVisible) {
            debugPanel.x = 0f
            debugPanel.y = panelY
            debugPanel.width = w
            panelY += debugPanel.height + margin
        }
        val parallaxPanel = parallaxPanelController.panel
        if (parallaxPanel != null && parallaxPanel.isVisible) {
            parallaxPanel.x = 140f * scale
            parallaxPanel.y = 12f * scale + panelY
            panelY += parallaxPanel.height + margin
        }
        // The hud covers the full width and reaches down to bottom, the lowest edge any placed
        // item reached.
        hud.setSize(w, bottom)
        val options = GeneralOptions
        val copyrightVisible = !options.isImmersiveMode && !BuildConfig.isTest && !BuildConfig.isDemo
        val copyrightBar = copyrightBar
        if (copyrightVisible && copyrightBar.parent == null) {
            copyrightBar.height = 32f * scale
            copyrightBar.setBackgroundEnabled(true)
            addChild(copyrightBar)
        }
        copyrightBar.isVisible = copyrightVisible
        var bottomBar = 0f
        if (copyrightVisible) {
            copyrightBar.width = w
            copyrightBar.validate()
            copyrightBar.x = 0f
            copyrightBar.y = this.height - copyrightBar.height
            bottomBar = 0f + copyrightBar.height
        }
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nm = nanoMonitor
        if (nanoMonitorVisible && nm.parent == null) {
            addChild(nm)
        }
        nm.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            nm.validate()
            // The nano monitor sits at least halfway down the screen, or lower when the button
            // column reaches further; panelY follows it so the alarm prompt lands beneath it.
            panelY = max(nextY + margin, h / 2f)
            nm.y = panelY
        }
        val alarmPromptView = alarmPromptController.view
        if (alarmPromptView != null) {
            if (alarmPromptView.isVisible) {
                if (alarmPromptView.parent == null) {
                    addChild(alarmPromptView)
                }
                if (alarmPromptView.isVisible) {
                    alarmPromptView.validate()
                    val promptX = floor((centerX - alarmPromptView.width / 2f).toDouble()).toFloat()
                    // The prompt sits a quarter of the way into the free space between panelY and
                    // the bottom bar, never closer than one margin below panelY. For example, h
                    // 1000, bottomBar 64, panelY 500 and height 100 give (1000-64-500-100)/4 + 500
                    // = 584.
                    val promptY = (h - bottomBar - panelY - alarmPromptView.height) * 1 / 4f + panelY
                    val minY = panelY + margin
                    val clampedY = if (promptY <= minY) minY else promptY
                    alarmPromptView.x = promptX
                    alarmPromptView.y = floor(clampedY.toDouble()).toFloat()
                }
            } else {
                // A hidden prompt is detached from its parent, not just made invisible.
                val parent = alarmPromptView.parent
                if (parent != null) {
                    parent.removeChild(alarmPromptView)
                }
            }
        }
        // The event box is started only when it is first added; later layouts just toggle its
        // visibility and keep it resting on the bottom bar.
        val eventBoxVisible = options.haveFun.isEnabled
        val eventBox = eventBox
        if (eventBoxVisible && eventBox.parent == null) {
            addChild(eventBox)
            eventBox.start()
        }
        eventBox.isVisible = eventBoxVisible
        if (eventBoxVisible) {
            eventBox.validate()
            eventBox.y = 0f + this.height - bottomBar - eventBox.height
        }
        val landscapeView = window.landscapeView
        val landscapeViewHost = landscapeView.landscapeHost
        val landscapeViewContext = landscapeViewHost.context
        // The light strength is 219 scaled pixels, and eggCount takes its integer part, which is
        // 438 at scale 2.
        val lightStrength = 219f * scale
        landscapeViewContext.lightStrength = lightStrength
        landscapeViewContext.eggCount = lightStrength.toInt()
        // The landscape host fills the whole screen, and the game view, when there is one, copies
        // the host's size.
        landscapeViewHost.setBounds(0f, 0f, w, (this.height - 0f).toInt().toFloat())
        val gameView = gameView
        gameView?.setBounds(0f, 0f, landscapeViewHost.width, landscapeViewHost.height)
    }
}
