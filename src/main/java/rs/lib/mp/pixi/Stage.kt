/*
 * Serves as the root display container of a renderer, one per thread: construction registers it
 * under the creating thread's id so getCurrent can find it, and doDispose removes that entry.
 * Input arrives through handleTouchEvent, handleScrollEvent and handleScaleEvent, which forward to
 * signals and, for touches, to the touch dispatcher. setSize keeps width, height and orientation
 * and signals onResize, while a twelve-hour idle timer drives onHalfDayTick. Children added or
 * removed directly get their stage root set or cleared, and the managers are created lazily on
 * first use.
 */
package rs.lib.mp.pixi

import app.core.TimeUtils
import app.landscape.core.FontManager
import app.time.IdleTimer
import java.util.HashMap
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.BoxManager
import rs.lib.mp.gl.ui.UiManager

abstract class Stage(
  renderer: RenderStage
) : DisplayObjectContainer() {
  var renderer: RenderStage
  val onGlScroll: Signal<ScrollEvent> = Signal<ScrollEvent>()
  val onGlScale: Signal<ScaleEvent> = Signal<ScaleEvent>()

  /**
   * Every touch the stage gets, before its display objects handle it.
   */
  val onTouch: Signal<InputEvent> = Signal<InputEvent>()
  /**
   * Identifies the creating thread; getCurrent returns this stage only on that thread.
   */
  val threadId: Long = TimeUtils.currentThreadId()
  private val tickHalfDay: EventListener<Event> = object : EventListener<Event> {
    override fun onEvent(event: Event) {
      onHalfDayTick.dispatch(null)
    }
  }
  var v: FloatArray
  var v1: FloatArray
  var v2: FloatArray
  @JvmField
  var onResize: Signal<Any?> = Signal<Any?>()
  var onKey: Signal<Any?> = Signal<Any?>()
  var onHalfDayTick: Signal<Any?> = Signal<Any?>()
  private val halfDayTimer: IdleTimer

  init {
    this.renderer = renderer
    v = ColorTransforms.create()
    v1 = ColorTransforms.create()
    v2 = ColorTransforms.create()

    ourThreadToInstance.put(threadId, this)
    this.setStage(this)
    // 3,600,000 ms times 12 is 43,200,000 ms, or twelve hours.
    halfDayTimer = IdleTimer(3600000L * 12L)
    halfDayTimer.signal.add(tickHalfDay)
    halfDayTimer.start()
    isInteractive = true
  }

  /**
   * 1 when portrait, 2 otherwise.
   */
  val orientation: Int
    get() = if (isPortraitOrientation) {
      1
    } else {
      2
    }

  override fun addChild(child: DisplayObject) {
    super.addChild(child)
    child.setStageRoot(this)
  }

  override fun addChildAt(child: DisplayObject, index: Int) {
    super.addChildAt(child, index)
    child.setStageRoot(this)
  }

  open fun doCreateInteractionManager(): TouchDispatcher {
    return TouchDispatcher(this)
  }

  open fun doCreateRsBoxManager(): BoxManager {
    return BoxManager(this)
  }

  abstract fun doCreateFontManager(): FontManager

  open fun doCreateUiManager(): UiManager {
    return UiManager(this)
  }

  protected override fun doDispose() {
    // Removes the registry entry only if it still maps to this stage, so a newer stage on the same
    // thread stays registered. Reading the lazy managers here creates any not yet used.
    ourThreadToInstance.remove(threadId, this)
    fontManager.dispose()
    uiManager.dispose()
    boxManager.stop()
    halfDayTimer.signal.removeListener(tickHalfDay)
    halfDayTimer.dispose()
  }

  fun handleScaleEvent(glEvent: ScaleEvent) {
    this.onGlScale.dispatch(glEvent)
  }

  fun handleScrollEvent(rsScrollEvent: ScrollEvent) {
    this.onGlScroll.dispatch(rsScrollEvent)
  }

  fun handleTouchEvent(rsEvent: InputEvent, time: Long) {
    // Touch listeners see the event before the touch dispatcher handles it.
    onTouch.dispatch(rsEvent)
    interactionManager.handleEvent(rsEvent, time)
  }

  override fun removeChild(child: DisplayObject) {
    super.removeChild(child)
    child.setStageRoot(null)
  }

  fun setSize(newWidth: Int, newHeight: Int) {
    // Unchanged sizes return early so onResize fires only on real changes; width <= height counts
    // as portrait, so 1080 x 1920 and a square are both portrait.
    if (this.width == newWidth && this.height == newHeight) {
      return
    }
    this.width = newWidth
    this.height = newHeight
    this.isPortraitOrientation = newWidth <= newHeight
    this.onResize.dispatch(null)
  }

  override fun updateTransform() {
    for (i in children.indices) {
      (children.get(i)).updateTransform()
    }
  }

  /**
   * Only fontManager goes through a doCreate factory; the other managers are constructed directly
   * on first read.
   */
  val interactionManager: TouchDispatcher by lazy { TouchDispatcher(this) }

  val boxManager: BoxManager by lazy { BoxManager(this) }

  val fontManager: FontManager by lazy { doCreateFontManager() }

  val uiManager: UiManager by lazy { UiManager(this) }

  val backgroundColorArray: FloatArray = floatArrayOf(0f, 0f, 0f)

  var backgroundColor = 0
    set(color) {
      field = color
      // Splits 0xRRGGBB into 0..1 floats; 0xFF8000 gives 1.0, about 0.502 and 0.0.
      backgroundColorArray[0] = ((color shr 16) and 0xff) / 255f
      backgroundColorArray[1] = ((color shr 8) and 0xff) / 255f
      backgroundColorArray[2] = (color and 0xff) / 255f
    }

  var height: Int = 0
    private set
  var width: Int = 0
    private set
  var isPortraitOrientation: Boolean = false

  interface Factory {
    fun create(renderer: RenderStage): Stage
  }

  companion object {

    private val ourThreadToInstance = HashMap<Long, Stage>()

    /**
     * Throws IllegalStateException when no stage is registered for the calling thread.
     */
    fun getCurrent(): Stage {
      return checkNotNull(ourThreadToInstance.get(TimeUtils.currentThreadId()))
    }
  }
}
