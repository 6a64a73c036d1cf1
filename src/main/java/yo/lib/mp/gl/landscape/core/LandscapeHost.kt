/*
 * A display box that always holds exactly one Landscape, starting with a lazily built
 * SkyLandscape. Assigning landscape detaches and disposes the old one, keeping the default for
 * reuse. It then sizes, adds and, when possible, attaches the new one, matches its play state, may
 * run a short zoom intro and finally dispatches landscapeChanged. Layout and stage-added callbacks
 * attach the landscape once a width is known, and each stage addition creates and starts a new
 * TouchController, which is stopped on removal.
 */
package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.Rectangle
import sky.SkyLandscape
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeHost(val context: LandscapeContext) : ValidatedBox() {
    /**
     * Assigned in doStageAdded(); reading it before the host is on a stage throws.
     */
    lateinit var touchController: TouchController
        private set

    @JvmField
    var landscapeChanged = Signal<Event2>()

    /**
     * Dispatched when the landscape is tapped twice in quick succession (see TouchController); a
     * listener that handles it marks the event consumed.
     */
    val onDoubleTap = Signal<Event>()

    /**
     * Built on first use, kept across landscape switches, and disposed only in doDispose().
     */
    val defaultLandscape by lazy {
        val landscape = SkyLandscape()
        landscape.setupLandscape(context)
        landscape
    }

    var landscape: Landscape = defaultLandscape
        set(landscape) {
            // Assigning the same instance does nothing and dispatches no event.
            if (landscape == field) return

            val oldLandscape = field
            if (oldLandscape.isAttached()) {
                oldLandscape.detach()
                this.removeChild(oldLandscape)
            }
            // The default landscape is never disposed here, so resetLandscape() can put it back.
            if (oldLandscape != defaultLandscape) {
                oldLandscape.dispose()
            }

            // Width and height stay NaN until laid out; the viewport is set only when both are
            // known.
            if (!width.isNaN() && !height.isNaN()) {
                landscape.setViewport(width.toInt(), height.toInt())
            }

            val event = LandscapeChangeEvent()
            event.oldLandscape = oldLandscape
            event.newLandscape = landscape
            field = landscape
            this.addChild(landscape)

            // Attached now only when on a stage with a known width; otherwise doLayout() or
            // doStageAdded() attaches it later.
            if (stage != null && !width.isNaN()) {
                landscape.attach(landscape.getInfo())
            }

            landscape.setPlay(isContentPlay())

            if (isContentVisible()) {
                invalidate()
                apply()
            }

            val theme = landscape.getLandscapeView()
            if (!context.renderer.isStatic && theme.isTransformEnabled() && theme.content != null) {
                val transform = checkNotNull(theme.getTransform())
                val sourceTransform = LandscapeTransform(transform)
                val targetTransform = LandscapeTransform(sourceTransform)
                // The intro starts the view 5% larger and animates it back to its original
                // transform; it is skipped for static renderers and for views without content or
                // transform support.
                targetTransform.scale *= 1.05f
                theme.setTransform(targetTransform)
                theme.animateTransform(sourceTransform, 0.000625f)
            }
            landscape.onOpened()

            // Dispatched last, so listeners such as LandscapeController see the new landscape
            // fully installed.
            landscapeChanged.dispatch(event)
        }

    fun resetLandscape() {
        landscape = defaultLandscape
    }

    override protected fun doBeforeChildrenDispose() {
        context.setActive(false)
        if (landscape.isAttached()) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override protected fun doContentPlay(value: Boolean) {
        // The context is frozen exactly when content play is off.
        context.setFrozen(!value)
        landscape.setPlay(value)
    }

    override protected fun doContentVisible(value: Boolean) {
        if (value) invalidate()
    }

    override fun doDispose() {
        context.dispose()
        defaultLandscape.dispose()
        super.doDispose()
    }

    override protected fun doLayout() {
        // Hidden content skips layout; doContentVisible() invalidates it again when it becomes
        // visible.
        if (!isContentVisible()) return

        if (!width.isNaN() && !height.isNaN()) {
            landscape.setViewport(width.toInt(), height.toInt())
        }

        if (!landscape.isAttached() && !width.isNaN()) {
            landscape.attach(landscape.getInfo())
        }
        // Children are clipped to the host's bounds.
        clipRect = Rectangle(0f, 0f, width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()

        this.addChild(landscape)
        if (!landscape.isAttached() && !width.isNaN()) {
            landscape.attach(landscape.getInfo())
        }

        // A fresh TouchController is made on every stage addition and is stopped in
        // doStageRemoved().
        touchController = TouchController(this)
        touchController.start()
    }

    override fun doStageRemoved() {
        this.touchController.stop()
        if (landscape.isAttached()) {
            landscape.detach()
            this.removeChild(landscape)
        }
    }
}
