/*
 * Shows the moment model's temperature as centred text over a skin, which switches between the
 * default and transparent skins, with an optional expand triangle on the left. While on stage it
 * listens for moment, unit-system and colour-scheme changes and refreshes the text or colours.
 * Listeners are added in doStageAdded and removed in doStageRemoved. fontStyle must be set before
 * doInit, which creates both the text field and the mark. A 16 ms idle timer makes the mark's
 * alpha blink while the expand hint is visible.
 */
package yo.lib.gl.ui

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.SkinnableContainer
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.time.IdleTimer
import units.UnitManager
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Temperature indicator.
 */
class TemperatureIndicator(private val momentModel: MomentModel) : SkinnableContainer(null) {

    @JvmField
    val onExpandableChange = Signal<Any>()
    private var isTransparent: Boolean = false

    fun setTransparent(isTransparent: Boolean) {
        if (this.isTransparent == isTransparent) return
        this.isTransparent = isTransparent
        invalidateSkin()
    }

    private var transparentSkin: DisplayObjectContainer? = null

    fun setTransparentSkin(dob: DisplayObjectContainer) {
        if (transparentSkin == dob) return
        transparentSkin = dob
        invalidateSkin()
    }

    lateinit var fontStyle: FontStyle
    lateinit var txt: TextField
        private set

    /**
     * Whether to show the triangle indicating that the indicator can be expanded.
     */
    var isExpandable: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // expandMark exists only after doInit. Before that, update applies the value when the
            // indicator is added to the stage.
            if (isInitialized) expandMark.isVisible = value
            invalidateSkin()
            onExpandableChange.dispatch(null)
        }
    private lateinit var expandMark: DisplayObject
    private val highlightPeriod = 1500
    private var highlightTimer: IdleTimer? = null
    private var isExpandHintVisible = false

    fun setExpandHintVisible(isExpandHintVisible: Boolean) {
        if (this.isExpandHintVisible == isExpandHintVisible) return
        this.isExpandHintVisible = isExpandHintVisible
        // The timer is created lazily on first use, with its tick listener attached once. Later
        // calls only start or stop it.
        if (highlightTimer == null) {
            highlightTimer = IdleTimer(16)
            highlightTimer!!.onTick.addListener(tickHighlight)
        }
        if (isExpandHintVisible) {
            highlightTimer!!.start()
        } else {
            highlightTimer!!.stop()
            // Hand the mark's alpha back to the colour scheme once the blinking ends.
            if (isInitialized && stage != null) updateColor()
        }
    }

    init {
        name = "TemperatureIndicator"
    }

    private val tickHighlight = EventListener<Event> {
        if (!isExpandHintVisible) return@EventListener
        if (!isInitialized) return@EventListener
        val ms = checkNotNull(highlightTimer).getTimeMs()
        // Forms a triangle wave over 1500 ms. Alpha is 1 at 0 ms, 0.5 at 375 ms, 0 at 750 ms and
        // back to 1 at 1500 ms.
        var alpha = Math.abs((ms % highlightPeriod) / highlightPeriod.toFloat() - 0.5f) * 2 * 1f
        expandMark.alpha = alpha
    }

    private fun update() {
        val temperature = WeatherUtil.formatTemperature(momentModel.weather, false, false)
        txt.setText(temperature)
        updateColor()
        expandMark.isVisible = isExpandable
        invalidate()
    }

    /**
     * Text colour and alpha come from the scheme keys "color" and "alpha". The mark's alpha is
     * skipped while the hint blinks so the timer keeps control of it.
     */
    private fun updateColor() {
        val stage = requireStage()
        val uiManager = stage.uiManager
        val color = uiManager.getColor("color")
        val alpha = uiManager.getFloat("alpha")
        txt.setColor(color)
        txt.alpha = alpha
        expandMark.setColor(0xffffff)
        if (!isExpandHintVisible) expandMark.setAlpha(alpha)
    }

    override fun doDispose() {
        super.doDispose()
        if (highlightTimer != null) highlightTimer!!.dispose()
        // Nulling the timer means a later setExpandHintVisible call would build a fresh timer.
        highlightTimer = null
    }

    override fun doInit() {
        // Reads the lateinit fontStyle, which throws if it was never assigned.
        var txt = TextFieldFactory.createDefault(fontStyle)
        addChild(txt)
        this.txt = txt

        val ca = CoreStage.instance
        val am = ca.uiAtlas
        val expandMark = am.requireImage("left-expand-triangle")
        expandMark.setColor(0xffffff)
        expandMark.isVisible = false
        addChild(expandMark)
        this.expandMark = expandMark
    }

    override fun doLayout() {
        if (isInvalidSkin) updateSkin()
        // Centres the text with floor. A width of 100 and text width of 37 give x = floor(31.5) =
        // 31.
        txt.x = Math.floor((width / 2 - txt.width / 2).toDouble()).toFloat()
        txt.y = Math.floor((height / 2 - txt.height / 2).toDouble()).toFloat()
        val stage = requireStage()
        val uiManager = stage.uiManager
        val scale = uiManager.getScale()
        // The mark sits 4 UI-scale units from the left and is vertically centred on actualHeight.
        // The skin is stretched to the full actual size.
        expandMark.x = Math.floor((4 * scale).toDouble()).toFloat()
        expandMark.y = Math.floor((actualHeight / 2 - DisplayUtil.getHeightOf(expandMark) / 2).toDouble()).toFloat()
        DisplayUtil.setSizeOf(skin, actualWidth, actualHeight)
    }

    override fun doPickSkin(): DisplayObject? {
        var default = defaultSkin
        // If transparent is set but setTransparentSkin was never called, no skin is picked.
        return if (isTransparent) transparentSkin else default
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val ui = requireStage().uiManager
        ui.schemeChange.addListener(onSchemeChange)

        momentModel.onChange.addListener(onMomentModelChange)
        UnitManager.onChange.addListener(onUnitSystemChange)
        // Runs after subscribing, so the display reflects the current weather, units and scheme as
        // soon as it appears.
        update()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val ui = requireStage().uiManager
        ui.schemeChange.removeListener(onSchemeChange)

        momentModel.onChange.removeListener(onMomentModelChange)
        UnitManager.onChange.removeListener(onUnitSystemChange)
    }

    private val onMomentModelChange = EventListener { event: Event2 ->
        val delta = (event as DeltaEvent).delta as MomentModelDelta
        // Only deltas flagged all or weather trigger a refresh. Other moment changes are ignored.
        if (delta.all || delta.weather) update()
    }

    private val onUnitSystemChange = EventListener { _: Event ->
        getThreadController().post({ update() })
    }

    private val onSchemeChange = EventListener { _: Any? ->
        updateColor()
    }
}
