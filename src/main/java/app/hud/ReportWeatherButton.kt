/*
 * Shows a HUD button that opens the weather report dialog. It appears only for the "#home"
 * location, for a role other than 2 or 3, when user weather options allow it, and when neither the
 * build nor the device is restricted. updateVisibilityState works out that flag. It runs once
 * after the button joins a stage and again on each location or options change, and then posts
 * applyVisibility, which also checks HUD overlay and swipe state. Pressing the button logs, marks
 * the feature seen and opens the dialog on a background thread.
 */
package app.hud

import app.core.AnalyticsFacade
import app.core.TimeUtils
import app.format.LandscapeContentFragment
import app.main.MainFragment
import app.prompt.SystemContext
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import settings.AppSettings
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UserWeatherOptions

class ReportWeatherButton(val app: LandscapeContentFragment) : Button2() {

    /**
     * Cached result of the last eligibility check; applyVisibility combines it with the current
     * HUD state.
     */
    private var visible = false

    val weatherListener = EventListener<Event2?> { updateVisibilityState() }
    private val optionsListener = EventListener<Event2?> { updateVisibilityState() }

    init {
        isInteractive = true
        hitEnabled = true
        setIcon(CoreStage.instance.uiAtlas.requireImage("report_weather"))
        setHudReadConflict(app.landscapeView.getHud().hudReadConflict)
    }

    private fun updateVisibilityState() {
        val isHomeLocation = YoModel.locationManager.selectedId == "#home"
        visible = app.role != 3 && app.role != 2 &&
                UserWeatherOptions.isReportButtonVisibleForButton() && isHomeLocation &&
                !SystemContext.isRestrictedBuild && !SystemContext.isRestrictedDevice

        // The flag is applied later on the thread controller, and the isDisposed check skips it if
        // the button was disposed in the meantime.
        threadController.post {
            if (isDisposed) return@post
            applyVisibility()
        }
    }

    private fun applyVisibility() {
        val landscapeView = app.landscapeView.getHud()
        val transformation = landscapeView.hud.swipeController.state

        // Swipe state 1 hides the button even when the flag is true.
        val isLocked = transformation == 1

        setVisible(visible && landscapeView.overlayState() == 0 && !isLocked)
    }

    /**
     * Reapplies the cached flag against the current overlay and swipe state without re-reading
     * location or options.
     */
    fun refreshVisibility() {
        applyVisibility()
    }

    override fun doInit() {
        val stage = checkNotNull(this.stage)
        val scale = stage.uiManager.scale
        // With a UI scale of 2 this gives 80 px on large screens and 52 px otherwise.
        val size = if (AppSettings.DeviceType.isLargeScreen()) (40 * scale).toInt() else (26 * scale).toInt()
        setMinWidth(size.toFloat())
        setMinHeight(size.toFloat())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The first check and the listener registration run together on the task runner, and
        // neither happens if the button is disposed before the task runs.
        SystemContext.getInstance().taskRunner.post {
            if (isDisposed) return@post
            updateVisibilityState()

            YoModel.locationManager.onChange.add(weatherListener)
            YoModel.options.onChange.add(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        SystemContext.getInstance().taskRunner.post {
            YoModel.locationManager.onChange.remove(weatherListener)
            YoModel.options.onChange.remove(optionsListener)
        }
    }

    override fun onButtonHook() {
        TimeUtils.getBackgroundThread().post {
            AnalyticsFacade.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            // If app.fragment is null, the event is still logged but no dialog opens.
            val hostFragment = app.fragment as MainFragment?
            hostFragment?.showReportWeatherDialog()
        }
    }
}
