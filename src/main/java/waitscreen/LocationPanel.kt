/*
 * Shows a wait-screen page with a location title, the current temperature and weather icon, and
 * the progress and label of the screen's current task. The page owns its own Location and a
 * MomentModel built on it. onAttach enables the moment and subscribes to moment, location and task
 * signals; onDetach undoes this, and onTaskChanged moves the task listeners when the screen's task
 * changes. Those events call updateTitle, reflectWeather, updateProgressBar and updateLoadingText,
 * which set text and visibility and call invalidate so that doLayout repositions everything.
 * selectLocation refreshes title and weather once the selection completes.
 */
package waitscreen

import app.core.Logger
import kotlin.math.floor
import app.debug2.Localizer
import rs.lib.mp.event.Event2 as BaseEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.ProgressIndicator
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.task.Task2
import settings.AppSettings
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.weather.icon.WeatherIconSprite
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Handles the weather information page
 */
class LocationPanel(screen: WaitScreen, locationManager: LocationManager) : WaitScreenPage(screen) {
    /**
     * Created by this page under a fixed name and disposed in doDispose.
     */
    private val location: Location
    private var iconView: WeatherIconSprite? = null
    private var moment: MomentModel
    private var titleText: TextField
    private var temperatureText: TextField
    private var headerText: TextField
    private var loadingText: TextField
    private var progressBar: ProgressIndicator
    private var weatherContainer: DisplayObjectContainer
    /**
     * Translated and shown as the title whenever the location has no info yet.
     */
    private var lastTitle: String = ""

    init {
        // The moment is built on this location, so it reports weather for whatever location gets
        // selected.
        val location = Location(locationManager, "progressWaitPage")
        moment = MomentModel(location, "WaitScreen")
        this.location = location
        val tff: TextFieldFactory = TextFieldFactory
        titleText = tff.createDefault(screen.mediumFontStyle)
        titleText.setMaxWidth(AppSettings.getUiScale() * 250)
        addChild(titleText)
        weatherContainer = DisplayObjectContainer()
        addChild(weatherContainer)
        temperatureText = tff.createDefault(screen.temperatureFontStyle)
        temperatureText.setText("?")
        // Temperature and, later, the icon live in weatherContainer, so hiding the container hides
        // both.
        weatherContainer.addChild(temperatureText)
        headerText = tff.createDefault(screen.mediumFontStyle)
        headerText.setText(Localizer.translate("YoWindow Weather"))
        headerText.setAlpha(0.7f)
        addChild(headerText)
        loadingText = tff.createDefault(screen.mediumFontStyle)
        loadingText.setAlpha(0.7f)
        addChild(loadingText)
        progressBar = ProgressIndicator()
        progressBar.setBarColor(0x498cc9)
        progressBar.setBackgroundColor(0x1f5d94)
        progressBar.setGap(0f)
        addChild(progressBar)
        setInteractive(true)
        // updateLoadingText needs screen.currentTask to be non-null; otherwise checkNotNull throws
        // during construction.
        updateLoadingText()
    }

    /**
     * Listeners are added before the refresh calls below, so the page shows current state and then
     * follows changes made while it was detached.
     */
    protected override fun onAttach() {
        invalidate()
        moment!!.setEnabled(true)
        moment!!.onChange.addListener(onMomentChanged)
        location.onChange.addListener(onLocationChanged)
        val task: Task2? = screen.currentTask
        if (task != null) {
            task.onProgressSignal.addListener(onTaskProgress)
            task.onLabelChangeSignal.addListener(onTaskLabel)
        }
        updateProgressBar()
        updateTitle()
        reflectWeather()
    }

    protected override fun onDetach() {
        moment!!.onChange.removeListener(onMomentChanged)
        location.onChange.removeListener(onLocationChanged)
        moment!!.setEnabled(false)
        val task: Task2? = screen.currentTask
        if (task != null) {
            task.onProgressSignal.removeListener(onTaskProgress)
            task.onLabelChangeSignal.removeListener(onTaskLabel)
        }
    }

    /**
     * Removing the previous task's listeners first keeps the bar and label bound to one task only.
     */
    protected override fun onTaskChanged(task: Task2?, previousTask: Task2?) {
        if (previousTask != null) {
            previousTask.onProgressSignal?.removeListener(onTaskProgress)
            previousTask.onLabelChangeSignal?.removeListener(onTaskLabel)
        }
        if (task != null) {
            task.onProgressSignal?.addListener(onTaskProgress)
            task.onLabelChangeSignal?.addListener(onTaskLabel)
        }
        updateProgressBar()
        invalidate()
    }

    protected override fun doDispose() {
        moment!!.dispose()
        location.dispose()
        super.doDispose()
    }

    /**
     * Stacks the title just above centre, then temperature and icon below it, and anchors the
     * progress bar to the bottom with the loading and header text above it. For example, with
     * height 800, density 2 and a title 40 tall, spacing is 16 and the title y is max(16, 400 - 40
     * - 16 - 128) = 216.
     */
    protected override fun doLayout() {
        val stage: Stage = requireStage()
        val density: Float = stage.uiManager.getDensity()
        val spacing = 8 * density
        var y: Float = 0.0f

        // title
        titleText.setX(floor(this.width / 2 - titleText.width / 2))
        y = Math.max(spacing, this.height / 2 - titleText.height - spacing - 64 * density)
        titleText.setY(floor(y))
        y += titleText.height

        // weather
        val showWeather = !(AppSettings.DeviceType.isPhone() && !stage.isPortraitOrientation)
        weatherContainer.setVisible(showWeather)
        if (weatherContainer.isVisible()) {
            // temperature
            if (temperatureText.getText() != "") {
                temperatureText.setX(floor(this.width / 2 - temperatureText.width / 2))
                y = y + spacing
                temperatureText.setY(floor(y))
                y += temperatureText.height
            }

            // weather icon
            val icon: WeatherIconSprite? = iconView
            if (icon != null && icon.isVisible()) {
                // Centring uses the width scaled by 1.4, which matches the scale applied just
                // below.
                icon.setX(floor(this.width / 2 - icon.width * 1.4f / 2))
                y = y + spacing
                icon.setY(floor(y))
                icon.setScaleX(1.4f)
                icon.setScaleY(1.4f)
                icon.setAlpha(0.8f)
                icon.height
            }
        }

        // progress bar and loading text
        val width: Float = this.width / 2 / 2
        val height: Float = 15 * density
        y = this.height - height
        progressBar.setX(width)
        progressBar.setY(y)
        progressBar.setSize(this.width / 2, spacing)

        // loading text
        y = y - loadingText.height - spacing
        loadingText.setX(floor(this.width / 2 - loadingText.width / 2))
        loadingText.setY(floor(y))
        y = y - headerText.height - spacing
        headerText.setX(floor(this.width / 2 - headerText.width / 2))
        headerText.setY(floor(y))
    }

    /**
     * Moves only the loading text after its label changes, using the same 8 * density gap above
     * the bar as doLayout. getStage must be non-null here, or checkNotNull throws.
     */
    private fun positionLoadingText() {
        val stage: Stage = checkNotNull(getStage())
        val density: Float = stage.uiManager.getDensity()
        val x: Float = floor(this.width / 2 - loadingText.width / 2)
        val y: Float = floor(progressBar.getY() - 8 * density - loadingText!!.height)
        loadingText.setX(x)
        loadingText.setY(y)
    }

    private fun updateLoadingText() {
        val defaultText: String = Localizer.translate("Loading") + "..."
        val task: Task2? = screen.currentTask
        val text: String? = checkNotNull(task).label
        // A task with no label shows the translated "Loading" followed by three dots.
        if (text == null) {
            loadingText!!.setText(defaultText)
        } else {
            loadingText!!.setText(text)
        }
    }

    private fun updateProgressBar() {
        val task: Task2? = screen.currentTask
        // A totalUnits of 0 hides the bar and returns before the division below.
        val visible = task != null && task.totalUnits != 0
        progressBar!!.setVisible(visible)
        if (!visible) {
            return
        }
        var units: Float = checkNotNull(task).units.toFloat()
        // Overshoot is clamped unless totalUnits is -1; for example, units 12 of 10 become 10,
        // which gives 100, and units 3 of 10 give 30.
        if (units > task!!.totalUnits && task!!.totalUnits != -1) {
            Logger.severe("units > totalUnits, units=" + units + ", totalUnits=" + task!!.totalUnits + ", task=" + task)
            units = task!!.totalUnits.toFloat()
        }
        val p: Float = units / task!!.totalUnits
        progressBar!!.setProgress(p * 100)
    }

    private fun reflectWeather() {
        // With no location id, clearing the temperature text makes doLayout skip it.
        val exists: Boolean = location.id != null
        if (!exists) {
            temperatureText.setText("")
            iconView?.setVisible(false)
            invalidate()
            return
        }
        // Weather is shown only when the temperature is a number and the weather has not expired;
        // the same flag drives both temperature and icon.
        val visible = !moment!!.weather.temperature.value.isNaN() && !moment!!.weather.isExpired
        temperatureText.setVisible(visible)
        if (visible) {
            val text: String = " " + WeatherUtil.formatTemperature(moment.weather, false, false)
            temperatureText.setText(text)
        }
        // The icon is created once, on the first call that has a location, and kept for the page's
        // lifetime.
        if (iconView == null) {
            val atlas: TextureAtlas = CoreStage.instance.uiAtlas
            val regions: Array<TextureRegion> = atlas.getRegions("weather_icons_large")
            iconView = WeatherIconSprite(regions)
            weatherContainer.addChild(iconView!!)
        }
        val icon: WeatherIconSprite? = iconView
        icon!!.setVisible(visible)
        if (visible) {
            icon!!.setWeather(moment.weather, moment.isNight())
        }
        invalidate()
    }

    private fun updateTitle() {
        val info: LocationInfo? = location.getInfo()
        if (info == null) {
            titleText.setText(Localizer.translate(lastTitle))
            return
        }
        var title: String = info.formatTitleWithSubtitle()
        // A stub location shows an empty title rather than its info.
        if (location.isStubLocation) {
            title = ""
        }
        titleText.setText(title)
    }

    fun selectLocation(id: String) {
        // The callback refreshes title and weather after the selection completes.
        location.select(id) {
            updateTitle()
            reflectWeather()
        }
    }

    fun resetLocation() {
        location.reset()
    }

    private val onMomentChanged: EventListener<BaseEvent> = object : EventListener<BaseEvent> {
        public override fun onEvent(value: BaseEvent) {
            reflectWeather()
        }
    }
    private val onLocationChanged: EventListener<Event> = object : EventListener<Event> {
        public override fun onEvent(value: Event) {
            updateTitle()
        }
    }
    private val onTaskProgress: EventListener<BaseEvent> = object : EventListener<BaseEvent> {
        public override fun onEvent(value: BaseEvent) {
            updateProgressBar()
        }
    }
    /**
     * A new label changes the text's width, so it is re-centred right after the update.
     */
    private val onTaskLabel: EventListener<BaseEvent> = object : EventListener<BaseEvent> {
        public override fun onEvent(value: BaseEvent) {
            updateLoadingText()
            positionLoadingText()
        }
    }
}
