/*
 * Abstract base for the wallpaper's display tree. initLandscape builds a LandscapeHost and a
 * WallpaperLandscapeController from the engine's landscape context. It then adds the landscape
 * container, a HUD with the location title and landscape panel, and listeners for panel
 * visibility, panel resize and sun/moon deltas, and only after that lets subclasses add their own
 * children through initChildren. Changes to visibility, hidden state and the panel all call
 * invalidate, so layout is redone on a later pass. The dark glass and top cover overlays are
 * created lazily on first access.
 */
package app.wallpaper.view

import app.animation.ObjectProperties
import app.animation2.ObjectAnimator
import app.core.TimeUtils
import app.debug.NanoMonitor
import app.debug.SkyDebugger
import app.gl.render.TopCoverRenderable
import app.hud.LandscapePanel
import app.display.DpiInfo
import app.observable.LandscapeContext
import app.ui.scheme.UiSchemeController
import app.util.FadeMath
import input.ClippedStageView
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.wallpaper.Wallpaper.WallpaperEngine

abstract class WallpaperLandscapeView(engine: WallpaperEngine) : ValidatedBox() {
    protected lateinit var skyBackground: SkyDebugger
    @JvmField protected var layoutPadding = 0
    @JvmField var engine: WallpaperEngine = engine
    /**
     * Set in initLandscape; getLandscapeContext and getLandscape throw before that call because
     * the lateinit fields are still unset.
     */
    lateinit var landscapeController: WallpaperLandscapeController
    private lateinit var landscapeHost: LandscapeHost
    @JvmField protected var visible = false
    protected lateinit var hud: UiControl
    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var locationTitleView: LocationTitleView
    private var hidden = false
    @JvmField protected var darkGlass: ColorRect? = null
    @JvmField protected var landscapeCamera: ClippedStageView? = null
    protected lateinit var nanoMonitor: NanoMonitor
    private var topCover: TopCoverRenderable? = null
    private var isInitialized = false
    @JvmField protected var container: DisplayObjectContainer = DisplayObjectContainer()
    @JvmField protected var densityBucket = 0
    private lateinit var uiSchemeController: UiSchemeController
    private var yTween: ObjectAnimator? = null
    /**
     * Last target y passed to setCoverY, so a repeated call with the same target is ignored.
     */
    private var coverY = 0f
    private val bottomCover = ColorRect()

    /**
     * Vertices 0 and 1 are fully transparent and vertices 2 and 3 are opaque black (-16777216 is
     * ARGB 0xFF000000), so the cover shades from clear to black.
     */
    init {
        bottomCover.name = "bottom_cover"
        val cover = bottomCover
        cover.setVertexColor(0, 0)
        cover.setVertexColor(1, 0)
        cover.setVertexColor(2, -16777216)
        cover.setVertexColor(3, -16777216)
    }


    /**
     * Listeners and the UI scheme controller exist only after initLandscape, so the isInitialized
     * check keeps disposal away from unset lateinit fields.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized) {
            landscapePanel.onVisibleChange.remove(visibleChangeListener)
            landscapePanel.onResize.remove(resizeListener)
            getLandscapeContext().deltaEvents.remove(sunMoonListener)
            uiSchemeController.dispose()
        }
        if (isInitialized) landscapeController.dispose()
    }

    protected abstract fun initChildren()

    fun getLandscapeContext(): LandscapeContext = landscapeController.context

    fun getLandscape(): Landscape = landscapeHost.landscape

    fun setVisible2(value: Boolean) {
        if(this.visible == value) return
        this.visible = value
        invalidate()
    }

    /**
     * Moves the container to y in one of three ways. It jumps at once when the renderer needs a
     * render, then calls the renderer's onInit. It also jumps at once on the first animated call,
     * which creates a 250 ms y animator. Later calls retarget that animator and restart it.
     */
    protected fun setCoverY(y: Float) {
        if (coverY == y) return
        coverY = y
        val renderer = requireStage().renderer
        if (renderer.needsRender()) {
            container.y = y
            renderer.onInit()
            return
        }
        var yCoverTween = yTween
        if (yCoverTween == null) {
            yCoverTween = ObjectProperties.yProperty(container)
            yCoverTween.setDuration(250)
            yTween = yCoverTween
            container.y = y
            return
        }
        yCoverTween.setFloatValues(y)
        // A running animation is cancelled first so the restart begins toward the new target.
        if (yCoverTween.isRunning()) yCoverTween.cancel()
        yCoverTween.start()
    }

    fun setHidden(value: Boolean) {
        if(hidden == value) return
        hidden = value
        invalidate()
    }

    /**
     * Needs the view to be attached to a stage, because requireStage and checkNotNull(stage) are
     * called here. isInitialized is set right after the controller loads, and the panel and
     * sun/moon listeners are added before initChildren, so subclasses see a complete HUD.
     */
    fun initLandscape(landscape: Landscape) {
        val landscapeHost = LandscapeHost(engine.landscapeContext)
        this.landscapeHost = landscapeHost
        val landscapeController =
            WallpaperLandscapeController(engine, landscapeHost, engine.landscapeContext)
        this.landscapeController = landscapeController
        landscapeController.load(landscape)
        // Alarm events from the controller open the alarm list activity.
        landscapeController.alarmEvents.add(OpenAlarmListAction)
        isInitialized = true
        addChild(this.container)
        skyBackground = SkyDebugger(landscapeController.context)

        TimeUtils.getBackgroundThread().post { isDisposed }

        nanoMonitor = NanoMonitor(requireStage().renderer)
        densityBucket = DpiInfo.densityBucket

        container.addChild(this.landscapeHost)

        hud = UiControl()
        addChild(hud)
        locationTitleView = LocationTitleView(this)
        DisplayUtil.nestChild(hud, locationTitleView, true)

        val alternateCamera =
            ClippedStageView().also {
                it.setOverlay(landscapeHost)
            }
        // Kept in landscapeCamera for subclasses; it overlays the landscape host.
        this.landscapeCamera = alternateCamera

        landscapePanel = AlternateLandscapeView(landscapeHost)
        hud.addChild(landscapePanel)
        landscapePanel.onVisibleChange.add(visibleChangeListener)
        landscapePanel.onResize.add(resizeListener)

        getLandscapeContext().deltaEvents.add(sunMoonListener)

        initChildren()

        uiSchemeController = UiSchemeController(checkNotNull(stage).uiManager, this.landscapeHost)
        uiSchemeController.start()

        threadController.flush()
    }

    private val visibleChangeListener: EventListener<Event2?> = EventListener { invalidate() }

    private val resizeListener: EventListener<Event2?> = EventListener { invalidate() }

    /**
     * Returns false for null. Otherwise it returns true only for the two ids listed, and a
     * landscape without info makes checkNotNull throw.
     */
    protected fun isSkyLandscape(landscape: Landscape?): Boolean {
        if (landscape == null) {
            return false
        }
        val landscapeId = checkNotNull(landscape.getInfo()).id
        return "com.yowindow.sky" == landscapeId ||
                "com.yowindow.ocean" == landscapeId
    }

    /**
     * FadeMath.mapRange maps the sun elevation from the range 3 to 5 onto an alpha from 0 to 1.
     */
    protected fun updateDarkGlassAlpha(darkGlass: ColorRect) {
        darkGlass.setAlpha(
            FadeMath.mapRange(
                getLandscapeContext().getAstro().sunMoonState.sun.elevation.toFloat(),
                3f,
                5f,
                0f,
                1f
            )
        )
    }

    /**
     * Each sun/moon delta refreshes the glass alpha, but only after darkGlass_ has created the
     * glass.
     */
    private val sunMoonListener: EventListener<DeltaEvent> = EventListener {
        if (darkGlass != null) {
            updateDarkGlassAlpha(darkGlass!!)
        }
    }

    /**
     * Glass over stage to make it darker
     */
    protected val darkGlass_: ColorRect
        get() {
            // Created on first access and cached in darkGlass. All four vertices get ARGB
            // 0x60000000, a uniform, partly transparent black.
            var cover = darkGlass
            if (cover == null) {
                cover = ColorRect()
                darkGlass = cover
                cover.name = "darkGlass"
                val alpha = 0x60000000
                cover.setVertexColor(0, alpha)
                cover.setVertexColor(1, alpha)
                cover.setVertexColor(2, alpha)
                cover.setVertexColor(3, alpha)
            }
            return cover
        }

    protected val topCover_: TopCoverRenderable
        get() {
            // Created once and cached in topCover, so later reads return the same instance.
            var cover = topCover
            if (cover == null) {
                cover = TopCoverRenderable()
                topCover = cover
                cover.name = "top_cover"
            }
            return cover
        }
}
