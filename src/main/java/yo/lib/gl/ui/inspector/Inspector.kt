/*
 * Base for paged inspector controls swiped by a SwipeController. Init builds a row-layout
 * container and stacks the optional skin, the container and the crumb bar; while on stage it
 * follows the UI manager's scheme changes, refreshing text color and alpha before the
 * doSchemeChange hook. Subclasses supply the temperature text and time label.
 */
package yo.lib.gl.ui.inspector

import app.layout2.RowLayout
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.SwipeController
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.LayoutContainer
import app.landscape.core.TextField
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.mp.model.location.moment.MomentModel

abstract class Inspector(@JvmField var momentModel: MomentModel) : UiControl() {
    @JvmField
    var skin: DisplayObjectContainer? = null
    @JvmField
    protected var isProviderOnFrontPage = false
    var textAlpha = 0f
        private set
    var onAction = Signal<Any>()
    @JvmField
    var onPageChange = Signal<Any>()
    val swipeController = SwipeController()
    private var isCrumbBarVisible = true

    @JvmField
    var allowClip = true

    /**
     * Created on first access, from doInit or setCrumbBarVisible.
     */
    val crumbBar by lazy { CrumbBar() }

    protected lateinit var scrolledContainer: LayoutContainer
    @JvmField
    protected var pages: MutableList<UiControl> = ArrayList()
    @JvmField
    protected var helperRect = Rectangle()
    @JvmField
    protected var flowRowCount = 5
    var textColor = 0xffffff
        private set

    private val onSchemeChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateColor()
            doSchemeChange()
        }
    }

    fun isCrumbBarVisible() = isCrumbBarVisible

    fun setCrumbBarVisible(value: Boolean) {
        // Unchanged values return early so the crumb bar is not nested again.
        if (isCrumbBarVisible == value) return
        isCrumbBarVisible = value
        DisplayUtil.nest(this, crumbBar, value)
    }

    private fun updateColor() {
        // Needs a stage, so it runs only from doStageAdded and the scheme listener.
        val uiManager = requireStage().uiManager
        textColor = uiManager.getColor("color")
        textAlpha = uiManager.getFloat("alpha")
    }

    override fun doDispose() {
        // The controller is disposed only once init has run.
        if (isInitialized) {
            swipeController.dispose()
        }
    }

    override fun doInit() {
        scrolledContainer = LayoutContainer(RowLayout())
        scrolledContainer.name = "container"
        scrolledContainer.skipInvisible = false
        swipeController.enabled = true



        // Skin goes in first so it lies beneath the container and crumb bar.
        skin?.let { addChild(it) }

        addChild(scrolledContainer)

        // Later visibility changes go through setCrumbBarVisible.
        if (isCrumbBarVisible) {
            addChild(crumbBar)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Colors are read before subscribing, so they are set even if no scheme change comes.
        updateColor()
        requireStage().uiManager.schemeChange.add(onSchemeChange)
        swipeController.attach(this)
    }

    override fun doStageRemoved() {
        // Undoes doStageAdded's subscription and attachment before the base handling.
        requireStage().uiManager.schemeChange.remove(onSchemeChange)
        swipeController.detach()
        super.doStageRemoved()
    }

    protected abstract fun doGetTemperatureTxt(): TextField?

    protected abstract fun doGetTimeLabel(): TimeLabel?

    val selectedPageIndex: Int
        get() = swipeController.index

    /**
     * Each read calls the subclass hook anew.
     */
    val temperatureTxt: TextField?
        get() = doGetTemperatureTxt()

    val timeLabel: TimeLabel?
        get() = doGetTimeLabel()

    protected open fun doSchemeChange() {}
}
