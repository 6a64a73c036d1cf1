/*
 * Shows the weather update status for a moment model as a fading label. The label can read
 * updating, an error, no weather, expired, or the last update time, with station details under it
 * and a change button when a personal station looks out of order. The background thread owns the
 * tracking of the current weather task and the network listener, and every UI change is posted to
 * threadController, where update() rebuilds all visible state from the model. Listeners are
 * registered in doStageAdded and removed in doStageRemoved. A touch release on the panel
 * dispatches either onSettingsRequest or onErrorClick.
 */
package app.weather.icon

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.TimeUtils
import app.debug2.Localizer
import app.landscape.core.ExpiryPolicy
import network.NetworkMonitor
import app.layout2.ColumnLayout
import app.layout2.RowLayout
import app.time.IdleTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.gl.ui.RsTheme
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskWrapper
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnableContainer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Starts hidden with alpha 0, and the lateinit children exist only after doInit, so update() must
 * not run before initialization.
 */
class WeatherStatePanel(private val momentModel: MomentModel): SkinnableContainer(LayoutContainer(createDefaultStyle())) {
    private lateinit var labelButton: Button2
    private lateinit var reloadButton: Button2
    private lateinit var detailsButton: Button2
    private lateinit var changeButton: Button2
    private lateinit var horizontalContainer: LayoutContainer
    private var isManualUpdate = false
    /**
     * Each tick re-runs update(), and until isElapsed() is true, update() shows neither the error
     * text nor the update time.
     */
    private var timer: IdleTimer = IdleTimer(1000L, 1)
    private lateinit var pencilIcon: Bitmap2
    private lateinit var smallPencilIcon: Bitmap2
    /**
     * Set to true when a new weather task is tracked and back to false when it finishes, always on
     * the UI thread.
     */
    private var isUpdating: Boolean = false
    /**
     * Refreshed from ExpiryPolicy after each task finish; while true, the "Weather expired" branch
     * in update() is skipped.
     */
    private var ignoreExpiry: Boolean = false
    private var isOnline: Boolean = false
    /**
     * Kept from the last update() so that onTouchEnd can decide whether a release dispatches
     * onErrorClick.
     */
    private var lastError: RsError? = null
    private var myCurrentWeatherTask: TaskGroup? = null
    /**
     * Reads the network state on the notifying thread, then applies it and redraws on the UI
     * thread.
     */
    private val onNetworkChange = EventListener<Any> {
        val online = NetworkMonitor.isOnline()
        threadController.post {
            isOnline = online
            update()
        }
    }
    /**
     * isDisposed is checked because the panel can be disposed between the button press and the
     * moment the posted block runs.
     */
    private val onReloadAction = EventListener<Event2?> {
        TimeUtils.getBackgroundThread().post {
            if (isDisposed) return@post
            momentModel.requestWeatherIfNeeded()
        }
    }
    /**
     * Only full or weather-related model changes trigger a redraw.
     */
    private val onMomentModelChange = EventListener<Event2> {
        val delta = (it as DeltaEvent).data as MomentModelDelta
        if (delta.all || delta.weather) {
            update()
        }
    }
    /**
     * Runs on the background thread, the same thread that reads and writes myCurrentWeatherTask in
     * doStageAdded and doStageRemoved. UI state is changed only through threadController.post.
     */
    private val onNewWeatherTask = EventListener<Event2> {
        TimeUtils.getBackgroundThread().checkThread()
        if (myCurrentWeatherTask != null) {
            CrashReporter.recordException(IllegalStateException("myCurrentWeatherTask is not null"))
        }
        val task = (it as NewTaskEvent).task as TaskGroup
        // A task that has already finished will never fire onFinishSignal, so tracking it would
        // leave isUpdating stuck at true.
        if (task.isFinished()) return@EventListener
        myCurrentWeatherTask = task
        task.onProgressSignal.add(onWeatherTaskProgress)
        task.onFinishSignal.add(onWeatherTaskFinish)
        threadController.post {
            isUpdating = true
            update()
        }
    }

    /**
     * Declared as an object expression, not a lambda, so that `this` is the listener itself and it
     * can remove itself from onFinishSignal.
     */
    private val onWeatherTaskFinish: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(e: Event2) {
            val task = myCurrentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            myCurrentWeatherTask?.let {
                it.onFinishSignal.remove(this)
                it.onProgressSignal.remove(onWeatherTaskProgress)
            }
            myCurrentWeatherTask = null
            // The manual flag is computed on the background thread from the finished task tree
            // before the UI state is posted.
            val manual = containsManualRequest(task)
            threadController.post {
                isUpdating = false
                isManualUpdate = manual
                update()
            }
            ignoreExpiry = ExpiryPolicy.isExpiryIgnored()
        }
    }
    /**
     * Has no body; it is added and removed together with the finish listener.
     */
    private val onWeatherTaskProgress = EventListener<Event2> { }
    @JvmField
    var onSettingsRequest = Signal<String>()
    @JvmField
    var onErrorClick = Signal<Any>()
    private val onTimerTick = EventListener<Event2> { update() }
    /**
     * Marks every motion event handled: start presses, move only re-evaluates the press against
     * the hit area, and up resolves the tap.
     */
    private val onMotionEvent = EventListener<RsMotionEvent> {
        (it as RsMotionEvent).setHandled(true)
        when {
            it.isStart() -> onTouchBegan(it)
            it.isMove() -> handlePressReset()
            it.isUp() -> onTouchEnd(it)
        }
    }
    /**
     * When false, the reload button, error messages and expired messages are all suppressed.
     */
    @JvmField
    var showWarnings: Boolean = true
    private var isExpanded = false

    /**
     * Remains invisible and transparent until update() finds content and sets the target alpha to
     * 1.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        setAlpha(0f)
    }

    override fun doDispose() {
        timer.dispose()
        super.doDispose()
    }

    /**
     * Builds the label and reload buttons in a row container, and the change and details buttons
     * directly in the root column; the pencil icon is full scale on the change button and 0.8
     * scale on the details button when expanded.
     */
    override fun doInit() {
        val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
        val theme = uiManager.theme as RsTheme
        val atlas = checkNotNull(CoreStage.instance.uiAtlas)
        val pencilIcon = atlas.requireImage("pencil")
        this.pencilIcon = pencilIcon
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)
        this.smallPencilIcon = atlas.requireImage("pencil").also {
            it.setScaleX(0.8f)
            it.setScaleY(0.8f)
        }
        val rowLayout = RowLayout()
        rowLayout.setMainAlignment(2)
        val horizontalContainer = LayoutContainer(rowLayout)
        // Lets a hidden reload button take no space in the row.
        horizontalContainer.skipInvisible = true
        this.horizontalContainer = horizontalContainer
        val rootContainer = checkNotNull(content)
        rootContainer.addChild(horizontalContainer)

        Button2().apply {
            hitEnabled = true
            name = "yo-transparent-button"
            setAlphaStyle("alpha")
            setColorStyle("color")
            init()
            ensureLabel().setText("")
            labelButton = this
            // The child buttons are not interactive; press handling is done by the panel's own
            // motion listener.
            isInteractive = false
            horizontalContainer.addChild(this)
            validate()
        }

        val scale = uiManager.getScale()
        Button2().apply {
            hitEnabled = true
            setAlphaStyle("alpha")
            setColorStyle("color")
            reloadButton = this
            name = "yo-transparent-button"
            onAction.add(onReloadAction)
            setIcon(atlas.requireImage("reload"))
            setPivotX(0f * scale)
            setPivotY(0f * scale)
            // Keeps the reload icon tappable at a minimum of 44 scaled units in each direction.
            minTouchHeight = 44 * scale
            minTouchWidth = 44 * scale
            horizontalContainer.addChild(this)
        }

        Button2().apply {
            hitEnabled = true
            name = "yo-transparent-button"

            setAlphaStyle("alpha")
            setColorStyle("color")
            init()
            setPaddingTop(0f)
            setMinHeight(0f)
            ensureLabel().setText(Localizer.translate("Change"))
            setIcon(pencilIcon)
            setAlignment(2)
            isInteractive = false
            changeButton = this
            validate()
            rootContainer.addChild(this)
            isVisible = false
        }

        Button2().apply {
            name = "yo-transparent-button"
            hitEnabled = true
            setAlphaStyle("alpha")
            setColorStyle("color")
            init()
            setPaddingTop(0f)
            setMinHeight(0f)
            ensureLabel().setStyle(theme.smallFontStyle)
            ensureLabel().setMaxWidth(300 * scale)
            isInteractive = false
            setAlignment(1)
            detailsButton = this
            isVisible = false
            validate()
            rootContainer.addChild(this)
        }
    }

    /**
     * Weather task pickup and the network listener are set up on the background thread, because a
     * task may already be running before onNewTask is subscribed.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()

        val scale = stage?.uiManager?.getScale() ?: throw NullPointerException("stage is null")
        (horizontalContainer.getLayout() as RowLayout).setSpacing(10 * scale)
        timer.onTick.add(onTimerTick)
        timer.start()
        onMotion.add(onMotionEvent)
        momentModel.onChange.add(onMomentModelChange)
        momentModel.location.weather.onNewTask.add(onNewWeatherTask)


        TimeUtils.getBackgroundThread().post {
            if (isDisposed) return@post

            this.isOnline = NetworkMonitor.isOnline()
            NetworkMonitor.onChange.add(onNetworkChange)

            // Adopts a weather task that is already in progress so that its finish still resets
            // the panel.
            myCurrentWeatherTask = momentModel.location.weather.weatherTask
            myCurrentWeatherTask?.let {
                it.onFinishSignal.add(onWeatherTaskFinish)
                it.onProgressSignal.add(onWeatherTaskProgress)
            }

            threadController.post {
                update()
            }
        }

        // Draws at once with the current state; the posted update after the background step then
        // refreshes isOnline and the task state.
        update()
    }

    /**
     * Task and network detachment is posted to the same background thread that owns
     * myCurrentWeatherTask, while model, timer and motion listeners are removed here on the UI
     * thread.
     */
    override fun doStageRemoved() {
        TimeUtils.getBackgroundThread().post {
            NetworkMonitor.onChange.remove(onNetworkChange)
            myCurrentWeatherTask?.let {
                it.onFinishSignal.remove(onWeatherTaskFinish)
                it.onProgressSignal.remove(onWeatherTaskProgress)
                myCurrentWeatherTask = null
            }
        }

        momentModel.onChange.remove(onMomentModelChange)
        momentModel.location.weather.onNewTask.remove(onNewWeatherTask)
        timer.onTick.remove(onTimerTick)

        onMotion.remove(onMotionEvent)
        super.doStageRemoved()
    }

    /**
     * Repeated assignments of the same value are ignored; a real change refreshes the skin and the
     * panel through reflectPress.
     */
    override var isPressed: Boolean
        get() = super.isPressed
        set(pressed) {
            if (super.isPressed == pressed) return

            super.isPressed = pressed
            reflectPress()
        }

    fun getLastError(): RsError? {
        return lastError
    }

    /**
     * Toggles the panel's interactivity and the small pencil icon; the isInitialized check guards
     * the lateinit detailsButton.
     */
    fun setExpanded(expanded: Boolean) {
        if (isExpanded == expanded) return

        isExpanded = expanded
        isInteractive = expanded

        if (isInitialized) {
            detailsButton.setIcon(if (expanded) smallPencilIcon else null)
        }
    }
    fun cancelPress() {
        isPressed = false
    }

    fun update() {
        threadController.checkThread()

        val model = momentModel
        val momentWeather = model.weather
        val location = model.location.resolveCityInfo()
        var isCurrent = momentWeather.source == "current"
        var error: RsError? = momentWeather.getError()
        var isExpired = momentWeather.isExpired
        // For substituted weather, the source, error and expiry are taken from the original
        // weather, so the real source's problems are reported.
        if (momentWeather.isSubstituted) {
            val originalWeather = momentWeather.originalWeather
            isCurrent = originalWeather.source == "current"
            error = originalWeather.error
            isExpired = originalWeather.isExpired
        }

        var stationInfo: StationInfo? = null
        // Station info is used only for current weather, falling back to the server's station when
        // the location has none.
        if (isCurrent) {
            stationInfo = location?.stationInfo
            if (stationInfo == null) {
                stationInfo = location?.serverInfo?.stationInfo
            }
        }
        // Example: a personal station, online, with expired data and no error gives true, and the
        // change button can then appear.
        val isBadStation = stationInfo != null && stationInfo.isPws() && isOnline && (error != null || isExpired)


        // The reload button shows only when idle, online, with warnings on and an error whose id
        // is not "internetAccessLocked".
        reloadButton.setVisible(!isUpdating && error != null && isOnline && showWarnings && error.getId() != "internetAccessLocked")
        horizontalContainer.invalidateAll()

        lastError = error
        var errorMessage: String? = null
        if (error != null) {
            val s = error.getMessageText() ?: "Update error"
            errorMessage = Localizer.translate(s)
        }


        val isLiveMoment = model.moment.isLive()
        val label = checkNotNull(labelButton.getLabel())
        var isError = false
        var isDebug = false
        var withContent = false

        // The branches run in priority order: updating, error, no weather, expired, update time.
        // For example, with an error but the timer not yet elapsed and fresh weather present, no
        // branch sets content and the panel fades out.
        if (isUpdating) {
            label.setText("${Localizer.translate("Updating weather")}...")
            labelButton.setIcon(null)
            withContent = true
        } else if (error != null && showWarnings && error.getId() != "internetAccessLocked" && timer.isElapsed()) {
            label.setText(Localizer.translate(errorMessage ?: "Update error"))
            isError = true
            withContent = true
        } else if (!momentWeather.have) {
            var labelText = Localizer.translate("No weather")
            if (!isOnline) labelText = Localizer.translate("No connection")
            label.setText(labelText)
            withContent = true

        } else if (isExpired && showWarnings && !ignoreExpiry) {
            var s = Localizer.translate("Weather expired")
            if (momentWeather.isSubstituted) s = Localizer.translate("Forecast displayed")
            label.setText(if (isBadStation) Localizer.translate("Station is out of order") else s)
            withContent = true
            isDebug = true
        } else if (timer.isElapsed()) {
            label.setText(WeatherUtil.formatUpdateTime(momentWeather, isLiveMoment))
            withContent = true
        } else if (BuildConfig.debug) withContent = isPressed
        labelButton.isVisible = true

        // Shown only for a bad station whose error or expired message is on screen, labelled with
        // the station name when one is known.
        changeButton.isVisible = (isBadStation && (isError || isDebug))
        if (changeButton.isVisible) {
            if (stationInfo != null) {
                changeButton.setText(stationInfo.name)
            } else {
                changeButton.setText(Localizer.translate("Change"))
            }
        }

        // Nothing to show and already hidden, so the layout work is skipped.
        if (!withContent && !isVisible) return

        // The details are hidden only while updating offline without an error.
        val visible = !(isUpdating && error == null && !isOnline)

        if (detailsButton.isVisible != visible) {
            detailsButton.isVisible = visible
            checkNotNull(content).invalidate()
            invalidate()
        }

        if (visible) {
            var title = ""
            // Example: simpleId "A1", name "Central" on a non-personal station gives "Airport A1 -
            // Central"; when the id equals the name, only the name is used.
            if (momentWeather.source == "current") {
                if (stationInfo?.name != null) {
                    val name = stationInfo.name
                    title = name ?: ""
                    if (name != null) {
                        val id: String? = stationInfo.simpleId
                        if (id != null && id != name) {
                            title = id + " - " + name
                        }
                        if (!stationInfo.isPws()) {
                            val airport = Localizer.translate("Airport")
                            title = "$airport $title"
                        }
                    }
                }
            }
            if (stationInfo != null && isDebug) {
                // Adds the observation time, using the original weather's update time when
                // substituted, only when the expired branch ran.
                val value = WeatherUtil.formatUpdateTimeWhen(if (momentWeather.isSubstituted) momentWeather.originalWeather.updateTime else momentWeather.updateTime.value)
                title += "\n" + Localizer.translate("Observed") + " " + value
            }
            // When offline with weather present, this text replaces any station title.
            if (!isOnline && momentWeather.have) {
                title = Localizer.translate("No connection")
            }
            detailsButton.ensureLabel().setText(title)
            // An empty title hides the details row even when visible was true.
            detailsButton.isVisible = title != ""
            detailsButton.invalidate()
            invalidate()
        }

        // Resets alpha to 0 so that a hidden panel fades in from transparent toward the target
        // alpha.
        if (withContent && !isVisible) {
            setAlpha(0f)
        }
        setTargetAlpha(if (withContent) 1f else 0f)

        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        validate()
    }


    private fun onTouchBegan(e: RsMotionEvent) {
        if (e.consumed) return

        isPressed = true
    }
    /**
     * A release inside the panel, not consumed elsewhere, opens station settings if the change
     * button is shown, or otherwise reports an error click; the press is cleared in every case.
     */
    private fun onTouchEnd(e: RsMotionEvent) {
        if (isPressed && isHit() && !e.consumed) {
            if (changeButton.isVisible) {
                onSettingsRequest.dispatch("currentSettings")
            } else if (lastError != null) {
                onErrorClick.dispatch(null)
            }
        }
        isPressed = false

    }
    /**
     * The pressed skin shows only while the pointer is still over the panel; update() runs because
     * debug builds use isPressed to decide content.
     */
    private fun reflectPress() {
        val pressed = isPressed && isHit()
        (skin as? IPressable)?.setPressed(pressed)
        update()
    }

    /**
     * Recursively walks the task tree, unwrapping TaskWrapper targets and treating every other
     * non-group leaf as a WeatherLoadTask. Example: [wrapper→load(manual=false),
     * group[load(manual=true)]] gives true, and an empty group gives false.
     */
    private fun containsManualRequest(group: TaskGroup) : Boolean {
        var result = false
        for (child in group.children) {
            val task = if (child is TaskWrapper) child.target ?: throw NullPointerException("task.target is null") else child
            val taskResult = if (task is TaskGroup) containsManualRequest(task) else (task as WeatherLoadTask).request.manual
            if (taskResult) result = true
        }
        return result
    }
    /**
     * Movement does not cancel the press; it only re-checks the hit area through reflectPress.
     */
    private fun handlePressReset() {
        reflectPress()
    }

    companion object {
        /**
         * Supplies the root column layout used as the container's default style.
         */
        private fun createDefaultStyle(): ColumnLayout {
            val style = ColumnLayout()
            style.horizontalAlignment = 5
            return style
        }
    }
}
