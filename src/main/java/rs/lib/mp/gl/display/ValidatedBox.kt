package rs.lib.mp.gl.display

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.util.FadeMath
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sizeable

/**
 * A container display object which handles own bounds, validate, resize.
 */
open class ValidatedBox : DisplayObjectContainer(), Sizeable {

	/**
	 * Fired when width or height change
	 */
	@JvmField
	var onResize = Signal<Any?>()

	/**
	 * Fired when "play" value changes
	 */
	@JvmField
	var onPlayChange = Signal<Any?>()

	/**
	 * Fired from validate method at the end (after all layout was performed)
	 */
	val onAfterLayout by lazy { Signal<Event2>() }

	/**
	 * Indicates whether layout should be done now
	 */
	private var isContentVisible = false
	private var isContentPlay = false
	@JvmField
	protected var wasResized = false
	@JvmField
	protected var isInvalidateOnContentVisible = true
	private var isClipToBounds = false
	private var isValid = true
	private val clipRectangle: Rectangle by lazy { Rectangle() }
	private var _width = Float.NaN
	private var _height = Float.NaN
	private var isPlay = true

	override var height: Float
		get() = _height
		set(value) {
			setSize(_width, value)
		}


	override var width: Float
		get() { return _width}
		set(value) {
			setSize(value, _height)
		}

	/**
	 * Repeated calls with almost-equal sizes are no-ops and dispatch no onResize.
	 */
	override fun setSize(newWidth: Float, newHeight: Float) {
		if (FadeMath.almostEquals(_width, newWidth) && FadeMath.almostEquals(_height, newHeight)) return
		if (BuildConfig.DEBUG && newHeight < 0) {
			CrashReporter.recordException(IllegalStateException("height is less than zero"))
		}
		wasResized = true
		_width = newWidth
		_height = newHeight
		// A hit rectangle is created only for interactive boxes; an existing one is resized in
		// place.
		if (isInteractive && hitRect == null) {
			hitRect = Rectangle(0f, 0f, newWidth, newHeight)
		}
		val hr: Rectangle? = hitRect
		hr?.width = newWidth
		hr?.height = newHeight
		// Layout is invalidated only while content is visible; a hidden box relayouts when it
		// becomes visible, via setContentVisible.
		if (isContentVisible()) invalidate()
		onResize.dispatch(null)
	}

	override fun setVisible(value: Boolean) {
		if (isVisible == value) return
		super.setVisible(value)
		validateContentVisible()
	}

	private fun validateChildrenContentPlay () {
		var i = 0
		val n = children.size
		// Counter is bumped before use so child i-1 is read; a disposed child is skipped.
		while (i < n) {
			i++
			val child = getChildAt(i - 1)
			if (child is ValidatedBox) {
				if (child.isDisposed) continue
				child.validateContentPlay()
			}
		}
	}

	private fun validateChildrenContentVisible () {
		var i = 0
		val n = children.size
		while (i < n) {
			i++
			val child = getChildAt(i - 1)
			if (child is ValidatedBox) {
				if (child.isDisposed) continue
				child.validateContentVisible()
			}
		}
	}

	/**
	 * Content play requires content visibility, own play flag and, under a ValidatedBox parent,
	 * the parent's content play.
	 */
	private fun validateContentPlay () {
		var play = isContentVisible() && isPlay
		if (parent is ValidatedBox) {
			play = play && (parent as ValidatedBox).isContentPlay
		}
		if (isContentPlay == play) return
		setContentPlay(play)
		validateChildrenContentPlay()
	}

	/**
	 * Visible only when self is visible, attached, on stage and, under a ValidatedBox parent, the
	 * parent's content is visible.
	 */
	private fun validateContentVisible () {
		var visible = isVisible && parent != null && isOnStage()
		if (parent is ValidatedBox) {
			visible = visible && (parent as ValidatedBox).isContentVisible()
		}
		if (isContentVisible() == visible) return
		// Own flag is set before children are walked, because children read the parent's
		// isContentVisible(); play is revalidated afterwards since it depends on visibility.
		setContentVisible(visible)
		validateChildrenContentVisible()
		validateContentPlay()
	}

	fun apply() {
		validate()
	}

	override fun doDispose() {
		setContentVisible(false)
	}

	/**
	 * Visibility is revalidated before play because play reads the visibility just computed.
	 */
	override fun doStageAdded() {
		validateContentVisible()
		validateContentPlay()
	}

	override fun doStageRemoved() {
		validateContentVisible()
		validateContentPlay()
	}

	/**
	 * Place descendant layout calls here.
	 */
	protected open fun doLayout() {}

	/**
	 * Place content play here to easily track changes.
	 * The content play could be changed from visible to non visible.
	 * @param value New play value
	 */
	protected open fun doContentPlay(value: Boolean) {}

	/**
	 * This method will be called whenever content
	 * visible flag changes. Content visibility indicates
	 * whether this box contents is visible.
	 * Layout is invalidated (doLayout call)
	 * when this method called with "true", unless
	 * invalidateOnContentVisible flag is set to false.
	 */
	protected open fun doContentVisible(value: Boolean) {}

	protected open fun doValidate() {
		if (isContentVisible()) {
			doLayout()
			wasResized = false
			onAfterLayout.dispatch(null)
		}
		if (isClipToBounds) {
			clipRectangle.setRect(0f, 0f, width, height)
			clipRect = clipRectangle
		}
	}

	/**
	 * Marks the box invalid and schedules its validation by the stage box manager.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	fun invalidate() {
		isValid = false
		// Off stage the box stays marked invalid; it validates when the stage later calls validate
		// on it.
		if (!isOnStage()) return

		requireStage().boxManager.invalidateBox(this)
	}

	protected fun isContentPlay(): Boolean {
		return isContentPlay
	}

	/**
	 * Returns content visibility.
	 * It is set by container when the container visibility,
	 * its parent visibility or stage added status change.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	open fun isContentVisible(): Boolean {
		return isContentVisible
	}

	fun isPlay(): Boolean {
		return isPlay
	}

	fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
		if (newWidth.isNaN()) {
			Logger.severe("width is NaN, skipped")
			return
		}
		if (newHeight.isNaN()) {
			Logger.severe("height is NaN, skipped")
			return
		}
		if (FadeMath.almostEquals(x, newX) && FadeMath.almostEquals(y, newY) &&
				FadeMath.almostEquals(_width, newWidth) && FadeMath.almostEquals(_height, newHeight)) return
		x = newX
		y = newY
		setSize(newWidth, newHeight)
	}

	fun setBounds(bounds: Rectangle) {
		setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
	}

	/**
	 * Forces the container to clip all draws inside his bounds.
	 * Inner method used is clipRect.
	 */
	fun setClipToBounds(value: Boolean) {
		if (isClipToBounds == value) return
		isClipToBounds = value
		invalidate()
	}

	protected fun setContentPlay(value: Boolean) {
		if (isContentPlay == value) return
		isContentPlay = value
		doContentPlay(value)
	}

	/**
	 * This method is called when content
	 * visible flag changes.
	 * All display objects should check the flag
	 * before starting heavy operations and drawing.
	 */
	protected open fun setContentVisible(value: Boolean) {
		if (isContentVisible == value) return
		isContentVisible = value
		doContentVisible(value)
		if (value && isInvalidateOnContentVisible) {
			invalidate()
		}
	}

	fun setPlay(value: Boolean) {
		if (isPlay == value) return
		isPlay = value
		onPlayChange.dispatch()
		validateContentPlay()
	}

	fun validate() {
		if (!isOnStage()) return
		threadController.checkThread()
		// isValid is set before the NaN width check, so a box with unset width is treated as
		// validated and skips doValidate.
		if (isValid || isDisposed) return
		isValid = true
		if (_width.isNaN()) {
			return
		}
		doValidate()
	}
}
