/*
 * Shows one day of a forecast panel: a date title, a weather icon and a temperature, or for the
 * today tile a "Today" title with the weekday and date, plus a lock image on limited days. Content
 * is rebuilt lazily. Location weather changes, init, activation and invalidateContent set
 * isContentInvalid, and the next doLayout calls updateContent before it positions the underline
 * and recolors. Listening to location and touch events follows whether the tile has a parent and
 * is visible. A completed tap moves the panel's moment to this tile's day and notifies the panel.
 */
package yo.lib.gl.ui.forecastPanel

import app.weather.icon.WeatherIconSprite
import app.layout2.ColumnLayout
import app.layout2.RowLayout
import app.debug2.DateNames
import app.debug2.Localizer
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.HslConverter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnableContainer
import settings.AppSettings
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.DateFormat2
import app.core.TimeUtils
import units.UnitManager
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.floor

/**
 * The content is a LayoutContainer built on the column layout from createLayout. The panel
 * supplies the location, the shared moment, the icon textures, the scratch HSL object and the tap,
 * focus and visibility callbacks.
 */
class DayTile(private var panel: ForecastPanel) : SkinnableContainer(LayoutContainer(createLayout())) {
    /**
     * Reacts only when the delta covers everything or carries a weather change, and defers the
     * rebuild to the next layout. The casts assume a DeltaEvent holding a LocationDelta; any other
     * event would throw ClassCastException.
     */
    private val onLocationChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val locationDelta: LocationDelta = (value as DeltaEvent).delta as LocationDelta

            if (locationDelta.all || locationDelta.weather != null) {
                isContentInvalid = true
                invalidateAll()
            }
        }
    }

    /**
     * Both font styles must be assigned before doInit reads them, or the lateinit access throws.
     */
    lateinit var mediumFontStyle: FontStyle

    lateinit var smallFontStyle: FontStyle

    /**
     * Set through setSelectedSkin and returned by doPickSkin when the tile is selected or pressed.
     */
    private var selectedSkin: DisplayObject? = null
    private var selectedSkinRoundTop: DisplayObjectContainer? = null
    var lastTile: Boolean = false

    lateinit var titleLabel: TextField
        private set

    /**
     * When set, the forecast of the day is hidden and a lock is shown instead
     */
    var limitedDay: Boolean = false
    var firstTile: Boolean = false
    /**
     * The tile's day: GMT milliseconds pick the forecast interval, and local time drives titles
     * and the weekend check.
     */
    val moment: Moment = Moment()

    /**
     * Consumed and cleared by doLayout, which then calls updateContent.
     */
    private var isContentInvalid = false
    /**
     * Records whether the location and touch listeners are attached, so validateActivity adds and
     * removes them exactly once per transition.
     */
    private var isActive = false
    private var isSelected = false

    private lateinit var weatherIcon: WeatherIconSprite

    /**
     * A scratch number reused by findForecastTemperature, which returns its value.
     */
    private val tempYoNumber = YoNumber()

    lateinit var temperatureLabel: TextField
        private set

    private var weather: MomentWeather? = null

    private lateinit var selectionUnderline: Quad
    private lateinit var limitedWeatherStub: DisplayObject

    private var dragStartPoint: Point2? = null

    /**
     * Marks the event as bubbling before anything else, so ancestors still receive it even when
     * the panel is not interactive and the tile ignores it.
     */
    private val onMotionSignal = object : EventListener<InputEvent> {
        override fun onEvent(value: InputEvent) {
            val e = value as InputEvent
            e.bubbles = true
            if (!panel.isInteractive) return

            if (e.isStart())  {
                onTouchBegan(e)
            }
            else if (e.isMove()) {
                onTouchMove(e)
            } else if (e.isUp()) {
                onTouchEnd(e)
            }
        }
    }


    /**
     * The row inside the column that holds the icon, the temperature and the lock. The today tile
     * changes its top padding, and doLayout resets its spacing on every pass.
     */
    private lateinit var hackContentLayout: RowLayout

    var isToday = false
    var isTomorrow = false


    init {
        name = "dayTile"
        isInteractive = true
        buttonMode = true
    }


    /**
     * Today follows live time; any other day jumps the panel's moment to this tile's local time.
     * dispatchChanged runs before onTileTap, so moment listeners see the new day before the panel
     * handles the tap.
     */
    private fun action() {
        if (isToday) {
            panel.moment.goLive()
            panel.moment.dispatchChanged()
        } else {
            panel.moment.setLocalDay(moment.getCurrentLocalTime())
            panel.moment.dispatchChanged()
        }

        panel.onTileTap(this)
    }


    /**
     * Returns the atlas "lock" image tinted to 20% alpha; doInit creates it only for tiles that
     * are not today.
     */
    private fun createLimitedWeatherStub(): DisplayObject {
        val bd = CoreStage.instance.uiAtlas.requireImage("lock")
        val color = ColorTransforms.create()
        ColorTransforms.setAlpha(color, 0.2f)
        bd.setColorTransform(color)

        return bd
    }


    /**
     * Returns NaN for limited days or a missing interval, and that NaN hides the label. When there
     * is a next interval, the temperature is linearly interpolated by the fraction of the interval
     * elapsed at the moment. For example, an interval from 12:00 to 18:00 with the moment at 15:00
     * gives k2 = 0.5, halfway to the next interval's temperature.
     */
    private fun findForecastTemperature(interval: WeatherInterval?): Float {
        if (limitedDay) return Float.NaN

        if (interval == null) {
            return Float.NaN
        }

        val tempNumber = tempYoNumber
        tempNumber.setNumber(interval.weather.temperature)
        interval.next?.let {
            val k2 = (moment.getGmtMs() - interval.start).toFloat() / (interval.end - interval.start)
            tempNumber.interpolate(it.weather.temperature, k2)
        }

        return tempNumber.value
    }


    /**
     * Throws IllegalStateException when there is no current locale.
     */
    private fun formatTitle(momentLocalTime: Long): String {
        val timeLocale = checkNotNull(Localizer.getCurrentLocale())
        return DateNames.formatDate(momentLocalTime, Localizer.getLanguageCode(timeLocale))
    }

    private fun onTouchBegan(e: InputEvent) {
        dragStartPoint = Point2(e.x, e.y)
        isPressed = true
    }

    /**
     * Pressed state is cleared and the panel updates tile visibility even for a release off the
     * tile. An action then follows only on a hit and when the event type is not 3. If dragged
     * already cleared isPressed, nothing happens.
     */
    private fun onTouchEnd(e: InputEvent) {
        if (!isPressed) return

        isPressed = false
        panel.updateTileVisibility(this)
        if (!isHit()) return
        if (e.getEventType() == 3) return

        action()
    }

    private fun onTouchMove(e: InputEvent) {
    }

    private fun startTouchListening() {
        onMotion.add(onMotionSignal)
    }

    private fun stopTouchListening() {
        onMotion.remove(onMotionSignal)

    }

    /**
     * Returns early when the tile is off the stage, because colors come from the stage's
     * uiManager. The title uses the scheme's minorColor and alpha, and weekend days switch it to a
     * fixed color. The weekend branch writes into the panel's shared tempHsl, so that object is
     * not reserved for this tile. Focus overrides both labels with focusedColor at full opacity.
     */
    private fun updateColor() {

        if (stage == null) return

        val uiManager = requireStage().uiManager

        val n = moment.getCurrentLocalTime()
        val titleLabel = titleLabel
        var labelColor = uiManager.getColor("minorColor")
        val backgroundColor = uiManager.getColor("backgroundColor")
        var labelColorAlpha = uiManager.getFloat("alpha")

        if (panel.location.requireInfo().isWeekend(n)) {
            HslConverter.toHsl(backgroundColor, panel.tempHsl)
            val labelColor2 = labelColor
            HslConverter.toHsl(labelColor2, panel.tempHsl)
            panel.tempHsl.shiftLightness(0.02f)
            labelColor = 0xfedc8a
            panel.tempHsl.setSaturation(0.6f)
            panel.tempHsl.setLightness(0.9f)
        }

        if (isFocused) {
            labelColor = focusedColor
            labelColorAlpha = 1f
        }
        titleLabel.setColor(labelColor)
        titleLabel.setAlpha(labelColorAlpha)


        val temperatureLabel = temperatureLabel
        var temperatureLabelColor = uiManager.getColor("minorColor")
        var temperatureLabelAlpha = uiManager.getFloat("alpha")
        if (isFocused) {
            temperatureLabelColor = focusedColor
            temperatureLabelAlpha = 1f
        }
        temperatureLabel.setColor(temperatureLabelColor)
        temperatureLabel.setAlpha(temperatureLabelAlpha)

        // The icon is always white at 90% of the scheme alpha; for example, a scheme alpha of 0.8
        // gives 0.72.
        weatherIcon.color = 0xffffff
        weatherIcon.alpha = uiManager.getFloat("alpha") * 0.9f
    }

    private fun updateContent() {
        if (isToday) {
            updateTodayTile()
        } else {
            updateForecastTile()
        }
    }

    /**
     * Clearing weather first means a day with no interval shows no icon left over from a previous
     * update. This touches limitedWeatherStub, which exists only for tiles built as not today, so
     * isToday must not change after doInit.
     */
    private fun updateForecastTile() {
        val forecast: ForecastWeather = panel.location.weather.forecast
        weather = null
        val interval = forecast.findForecastIntervalForGmt(moment.getGmtMs())
        interval?.let {
            weather = it.weather
        }

        val n = moment.getCurrentLocalTime()
        val title = titleLabel
        title.setText(formatTitle(n))


        updateTemperatureLabel(interval)

        updateSkyImage()

        limitedWeatherStub.isVisible = limitedDay
        checkNotNull(content).invalidate()
        (limitedWeatherStub.parent as LayoutContainer).invalidate()
    }

    /**
     * The icon is hidden when the day is limited or has no weather. Otherwise it gets the new
     * weather and its scale is reset to 1.
     */
    private fun updateSkyImage() {
        val skyIconVisible = !limitedDay && weather != null
        if (!skyIconVisible) {
            weatherIcon.isVisible = false
            return
        }
        val weather = checkNotNull(weather)
        weatherIcon.setWeather(weather, false)
        weatherIcon.iconScale = 1f
        (weatherIcon.parent as UiControl).invalidate()
    }

    /**
     * The label is hidden for NaN or limited days. Non-metric unit systems get a degree sign
     * appended to the formatted value.
     */
    private fun updateTemperatureLabel(interval: WeatherInterval?) {
        val temperatureLabel = temperatureLabel
        val t = findForecastTemperature(interval)
        val visible = !t.isNaN() && !limitedDay
        temperatureLabel.setVisible(visible)
        if (!visible) {
            return
        }
        var text = UnitManager.format("temperature", t, false)
        if (!UnitManager.getUnitSystem().isMetric) {
            text += "°"
        }
        temperatureLabel.text = text
        (temperatureLabel.parent as UiControl).invalidate()
    }

    /**
     * The temperature label is reused for the date text. getDayOfWeek is treated as 1-based, so a
     * value of 1 selects twoLetterDayNames[0]. An empty short month list throws with the locale in
     * the message. For "fa" and "ar" the text is just the weekday and the day number. Top padding
     * is 2.5 × density, for example 5 at density 2.
     */
    private fun updateTodayTile() {
        val uiManager = requireStage().uiManager
        val density = uiManager.density
        titleLabel.text = Localizer.translate("Today")
        val calendar = moment.getCurrentLocalTime()
        val temperatureLabel = temperatureLabel
        val month = TimeUtils.getMonth(calendar)
        val weekDay = DateNames.twoLetterDayNames[TimeUtils.getDayOfWeek(calendar) - 1]
        val monthDay: String = TimeUtils.getDayOfMonth(calendar).toString() + ""
        if (DateNames.shortMonthNames.isEmpty()) {
            throw RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + Localizer.getCurrentLocale())
        }
        val monthName = DateNames.shortMonthNames[month]
        val timeLocale = checkNotNull(Localizer.getCurrentLocale())
        val localeName = Localizer.getLanguageCode(timeLocale)
        var temperatureText = DateFormat2.formatDayMonth(weekDay, monthName, monthDay, localeName)
        if ("fa" == localeName || "ar" == localeName) {
            temperatureText = "$weekDay $monthDay"
        }

        this.hackContentLayout.setPaddingTop(density * 2.5f)
        temperatureLabel.setX(0f)
        temperatureLabel.text = temperatureText
        weatherIcon.setVisible(false)
        (temperatureLabel.parent as UiControl).invalidate()
        checkNotNull(content).invalidate()
    }


    /**
     * The tile is active only when it has a parent and is visible, and nothing happens if that
     * state is unchanged. On activation the content is forced stale, because weather changes that
     * arrived while detached were missed.
     */
    private fun validateActivity() {
        val activityExpected = parent != null && isVisible
        if (isActive == activityExpected) {
            return
        }

        isActive = activityExpected
        if (isActive) {
            panel.location.onChange.add(onLocationChange)
            startTouchListening()
            isContentInvalid = true
            invalidateAll()
        } else {
            panel.location.onChange.remove(onLocationChange)
            stopTouchListening()
        }
    }

    /**
     * The location listener is removed only if it was attached; touch listening is stopped
     * unconditionally.
     */
    override fun doDispose() {
        if (isActive) {
            panel.location.onChange.remove(onLocationChange)
        }
        stopTouchListening()
        weather = null
    }

    /**
     * Font choice: today on a phone gets a medium title and a small temperature, and other days
     * get the opposite; tablets use medium for both. On non-desktop today tiles the temperature
     * pivot is floor(-5 × density), so density 1.5 gives -8. The underline is 3 × density tall at
     * 50% white and is added to the tile itself, outside the content.
     */
    override fun doInit() {
        val stage = requireStage()
        val uiManager = stage.uiManager

        val density = uiManager.getDensity()

        ((content as LayoutContainer).getLayout() as ColumnLayout).paddingTop = panel.topMargin.toFloat()

        var titleFontStyle = smallFontStyle
        if (isToday || AppSettings.DeviceType.isTablet()) {
            titleFontStyle = mediumFontStyle
        }
        val title = TextFieldFactory.create(stage.fontManager, titleFontStyle)
        title.name = "title"
        this.titleLabel = title
        val content = checkNotNull(content)
        content.addChild(title)

        val contentLayout = RowLayout()
        // Icon, temperature and lock stub are laid out in a row inside a nested container
        val hackContent = LayoutContainer(contentLayout)
        hackContent.name = "hc"
        contentLayout.setPaddingTop(0f)
        contentLayout.setPaddingBottom(0f)
        contentLayout.setCrossAlignment(2)
        hackContentLayout = contentLayout

        content.addChild(hackContent)

        val weatherIcon = WeatherIconSprite(panel.smallWeatherIconMc.subTextures)
        this.weatherIcon = weatherIcon
        weatherIcon.name = "sky_icon"
        hackContent.addChild(weatherIcon)

        var temperatureLabelFontStyle = smallFontStyle
        if (!isToday || AppSettings.DeviceType.isTablet()) {
            temperatureLabelFontStyle = mediumFontStyle
        }
        val temperatureLabel = TextFieldFactory.create(stage.fontManager, temperatureLabelFontStyle)
        temperatureLabel.name = "temperature"
        this.temperatureLabel = temperatureLabel

        if (isToday && !AppSettings.DeviceType.isDesktop()) {
            temperatureLabel.pivotY = floor(-5 * density)
        }
        hackContent.addChild(temperatureLabel)

        val selectionUnderline = Quad()
        this.selectionUnderline = selectionUnderline
        selectionUnderline.setColor(0xffffff)
        selectionUnderline.alpha = 0.5f
        selectionUnderline.height = density * 3
        addChild(selectionUnderline)

        if (!this.isToday) {
            val limitedWeatherStub = createLimitedWeatherStub()
            this.limitedWeatherStub = limitedWeatherStub
            hackContent.addChild(limitedWeatherStub)
        }

        isContentInvalid = true
        invalidateAll()
    }

    /**
     * Content is refreshed before measuring. Spacing is 4 × density, or 7 × density on non-desktop
     * landscape. The underline sits flush with the bottom edge at full width, and the y variable
     * is reused for both values.
     */
    override fun doLayout() {
        if (isContentInvalid) {
            isContentInvalid = false
            updateContent()
        }

        val stage = requireStage()

        val uiManager = stage.uiManager
        val density = uiManager.density

        var hackLayoutSpacing = 4f * density
        if (!AppSettings.DeviceType.isDesktop() && !stage.isPortraitOrientation) {
            hackLayoutSpacing = 7f * density
        }

        this.hackContentLayout.setSpacing(hackLayoutSpacing)

        var y = height
        selectionUnderline.y = y - selectionUnderline.height
        y = width
        selectionUnderline.width = y
        updateColor()
        super.doLayout()
    }

    /**
     * A pressed tile is treated as selected. The focused skin wins if present, then the round-top
     * selected skin when the panel is round-top, then the selected skin or the default.
     * checkNotNull throws if the chosen default is null.
     */
    override fun doPickSkin(): DisplayObject {
        var selected = selected
        val requestedSkin: DisplayObject?

        if (isPressed) {
            selected = true
        }

        val focusedSkinItem = focusedSkin
        if (isFocused && focusedSkinItem != null) {
            return focusedSkinItem
        }

        val selectedRoundTop = selectedSkinRoundTop
        val selectedSkinItem = selectedSkin


        if (selected && selectedRoundTop != null && panel.isRoundTop()) {
            return selectedRoundTop!!
        }

        requestedSkin = if (!selected || selectedSkinItem == null) defaultSkin else selectedSkinItem
        return checkNotNull(requestedSkin)
    }

    /**
     * The scheme listener is removed before super.doStageRemoved, while requireStage can still
     * reach the uiManager.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        validateActivity()
        requireStage().uiManager.schemeChange.add(onSchemeChange)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.schemeChange.remove(onSchemeChange)
        validateActivity()
        super.doStageRemoved()
    }

    /**
     * Clearing pressed here makes the following release return early, so a drag never triggers
     * action.
     */
    override fun dragged() {
        super.dragged()
        isPressed = false
    }

    /**
     * Lets the panel force a content rebuild on the next layout.
     */
    fun invalidateContent() {
        isContentInvalid = true
        invalidate()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            // The panel is notified after the focus state changes, so it reads the new value.
            super.isFocused = value
            panel.afterTileFocused(value)
        }

    /**
     * Repeated values are ignored; real changes recheck activity, which attaches or detaches the
     * listeners.
     */
    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) return
        super.setVisible(value)
        validateActivity()
    }

    /**
     * The underline is visible only while the tile is not selected. The setter touches the
     * lateinit selectionUnderline, so a real change before doInit throws.
     */
    var selected: Boolean
        get() = isSelected
        set(value) {
            if (isSelected == value) return
            isSelected = value
            selectionUnderline.setVisible(!value)
            invalidateAll()
        }

    fun setSelectedSkin(dob: DisplayObject) {
        if (this.selectedSkin === dob) return
        this.selectedSkin = dob
        invalidateSkin()
    }

    /**
     * Hidden tiles skip validation entirely.
     */
    override fun validate() {

        if (!isVisible()) {
            return
        }
        super.validate()
    }

    /**
     * Recolors immediately on a scheme change without waiting for layout.
     */
    private val onSchemeChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColor()
        }
    }

    companion object {
        /**
         * The column layout used for the tile content; doInit later sets its top padding from
         * panel.topMargin.
         */
        private fun createLayout(): ColumnLayout {
            var result = ColumnLayout()
            result.horizontalAlignment = 5
            result.verticalAlignment = 2
            return result
        }
    }
}
